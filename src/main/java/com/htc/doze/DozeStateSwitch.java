/*
 * Maps each doze state to a display state and sends it to the event source on every transition.
 * UNINITIALIZED, INITIALIZED and FINISH send nothing and leave the screen state as it was.
 */
package com.htc.doze;

import android.view.Display;

import com.htc.doze.DozeController.DozeEventSource;
import com.htc.doze.DozeController.DozeMode;
import com.htc.doze.DozeController.DozeTrigger;

/**
 * Sends the screen state that each doze state needs: off while nothing shows, doze while the
 * clock shows.
 */
class DozeStateSwitch implements DozeTrigger {

    private final DozeEventSource eventSource;

    DozeStateSwitch(DozeEventSource eventSource) {
        this.eventSource = eventSource;
    }

    @Override
    public void onTransition(DozeMode oldState, DozeMode newState) {
        // Every entry into a state is sent, even when the old and new states ask for the same
        // screen state.
        switch (newState) {
        case DOZE:
        case DOZE_AOD_PAUSED:
        case DOZE_PULSE_DONE:
        case DOZE_REQUEST_SLEEP:
            eventSource.onEvent(Display.STATE_OFF);
            break;
        case DOZE_AOD:
        case DOZE_AOD_PAUSING:
        case DOZE_REQUEST_PULSE:
        case DOZE_PULSING:
            eventSource.onEvent(Display.STATE_DOZE);
            break;
        default:
            break;
        }
    }
}
