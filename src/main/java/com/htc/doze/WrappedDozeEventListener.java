/*
 * An event source wrapper that first runs the base class's onEvent for each event, then passes the
 * same int to DozeUi.setAodValue.
 */
package com.htc.doze;

import com.htc.doze.DozeController.DozeEventSource;
import com.htc.doze.DozeController.DozeEventSource.DozeEventBase;

public class WrappedDozeEventListener extends DozeEventBase {

    private final DozeUi ui;

    public WrappedDozeEventListener(DozeEventSource upstream, DozeUi ui) {
        super(upstream);
        this.ui = ui;
    }

    @Override
    public void onEvent(int event) {
        super.onEvent(event);
        ui.setAodValue(event);
    }

}
