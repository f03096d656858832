package com.htc.doze;

import com.htc.doze.DozeController.DozeEventSource;
import com.htc.doze.DozeController.DozeEventSource.DozeEventBase;

/**
 * The event source that every trigger shares; every event goes on to the given source.
 */
final class DozeSourceBuilder {

    private DozeSourceBuilder() {}

    static DozeEventSource build(DozeEventSource source, DozeSettingsProvider settingsProvider) {
        return new DozeEventBase(source);
    }
}
