package com.htc.doze;

import com.htc.doze.DozeController.DozeEventSource;
import com.htc.doze.DozeController.DozeEventSource.DozeEventBase;

/**
 * The sensor selection in front of the event chain; every event goes on to the given source.
 */
final class DozeSensorSelector {

    private DozeSensorSelector() {}

    static DozeEventSource select(DozeEventSource source, DozeSettingsProvider settingsProvider) {
        return new DozeEventBase(source);
    }
}
