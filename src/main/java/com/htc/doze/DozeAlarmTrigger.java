/*
 * Arms a ten-second alarm each time the doze machine enters DOZE_AOD_PAUSING. When the alarm fires
 * it requests DOZE_AOD_PAUSED, so the pause ends the clock only if nothing moved the machine on
 * first.
 */
package com.htc.doze;

import android.app.AlarmManager;
import android.os.Handler;

import com.htc.doze.DozeController.DozeMode;
import com.htc.doze.DozeController.DozeTrigger;
import com.htc.doze.util.AlarmTimeout;

/**
 * Ends a pause: once the machine has stayed in DOZE_AOD_PAUSING for PAUSE_DELAY_MS, it goes to
 * DOZE_AOD_PAUSED.
 */
class DozeAlarmTrigger implements DozeTrigger {

    private static final long PAUSE_DELAY_MS = 10 * 1000;
    private final AlarmTimeout pauseTimeout;

    DozeAlarmTrigger(Handler handler, DozeController machine, AlarmManager alarmManager) {
        pauseTimeout = new AlarmTimeout(alarmManager,
                () -> machine.requestState(DozeMode.DOZE_AOD_PAUSED), "doze_pause", handler);
    }

    @Override
    public void onTransition(DozeMode oldState, DozeMode newState) {
        if (newState == DozeMode.DOZE_AOD_PAUSING) {
            pauseTimeout.schedule(PAUSE_DELAY_MS, AlarmTimeout.DO_NOT_REPLACE);
        } else {
            // Any other state, FINISH included, drops a pending alarm, so it cannot request PAUSED
            // after the pause was left.
            pauseTimeout.cancel();
        }
    }
}
