/*
 * Drives the doze UI host in a timeout-based pulse mode. onTransition reacts to state changes by
 * starting pulses, pausing or resetting the host, and scheduling or cancelling a time tick aligned
 * to the next minute. A pulse sets the pulsing flag and posts timeoutRunnable, which requests
 * DOZE_PULSE_DONE after timeoutSeconds unless the host's completion callback pushes it back. Each
 * tick refreshes the host, posts a runnable under the wake lock and schedules the next tick.
 */
package com.htc.doze;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import com.htc.doze.DozeController.DozeMode;
import com.htc.doze.DozeController.DozeTrigger;
import com.htc.doze.util.AlarmTimeout;
import com.htc.doze.util.DozeSettings;
import com.htc.doze.util.Reflection;
import com.htc.doze.util.WakeLocker;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Shows the doze UI in timeout mode.
 */
public class DozeUiBase implements DozeTrigger {

    /**
     * Pulse timeout in seconds; rescheduleTimeout turns 15 into a 15000 ms handler delay.
     */
    private static int timeoutSeconds = 15;

    protected final AlarmTimeout timeTickAlarm;
    protected final DozeUi dozeHost;
    protected final DozeController dozeMachine;
    protected final WakeLocker dozeWakeLock;
    protected long lastTickTime = 0L;
    protected DozeSettings settings;
    protected final Handler handler;
    private final Context context;
    /**
     * True from startPulse until the timeout fires or the machine leaves DOZE_PULSING.
     */
    private boolean pulsing = false;

    public DozeUiBase(Context context, AlarmManager alarmManager,
            DozeController machine, WakeLocker wakeLock, DozeUi host, Handler handler) {
        this.context = context;
        this.dozeMachine = machine;
        this.dozeWakeLock = wakeLock;
        this.dozeHost = host;
        this.handler = handler;
        settings = new DozeSettings(this.context);
        // The alarm calls onTimeTick on handler, the same thread that runs the pulse timeout.
        timeTickAlarm = new AlarmTimeout(alarmManager, () -> onTimeTick(), "doze_time_tick", handler);
    }

    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Skips when the pulse already ended, so DOZE_PULSE_DONE is not requested twice.
            if (pulsing) {
                pulsing = false;
                dozeMachine.requestState(DozeMode.DOZE_PULSE_DONE);
            }
        }
    };

    private void rescheduleTimeout() {
        // Removing before posting keeps at most one timeout pending, so each reschedule restarts
        // the full 15 s.
        if (pulsing) {
            handler.removeCallbacks(timeoutRunnable);
            handler.postDelayed(timeoutRunnable, timeoutSeconds * 1000);
        }
    }

    private void startPulse(int reason) {
        // A second request while already pulsing is only logged; the running timeout is not
        // extended.
        if (!dozeMachine.isPulseBlocked()) {
            if (!pulsing) {
                dozeMachine.requestState(DozeMode.DOZE_PULSING);
                pulsing = true;
                DozeLog.logDebug("DozeUi: TIMEOUT= " + timeoutSeconds);
                rescheduleTimeout();
                // Each completion reported by the host restarts the timeout, keeping the pulse
                // visible while the user interacts.
                dozeHost.notifyState(new DozeUi.Callback() {

                    @Override
                    public void onComplete() {
                        DozeLog.logDebugIfEnabled("DozeUi: onTouch... update timeout..");
                        rescheduleTimeout();
                    }
                }, reason);
            } else {
                DozeLog.logDebug("DozeUi: pulsing again...");
            }
        }
    }

    @Override
    public void onTransition(DozeMode oldState, DozeMode newState) {
        // When pulses are blocked, neither the switch nor cancelTimeout runs, so pulsing and any
        // pending timeout stay as they were.
        if (dozeMachine.isPulseBlocked()) {
            return;
        }

        DozeLog.logDebugIfEnabled("DozeUi: timeout ui transitionTo..");
        switch(newState) {
        case INITIALIZED: {
            dozeHost.onInit();
            break;
        }
        case DOZE_REQUEST_PULSE: {
            dozeHost.setSleep(true);
            startPulse(dozeMachine.getPulseReason());
            scheduleTimeTick();
            break;
        }
        case DOZE_AOD_PAUSING: {
            scheduleTimeTick();
            break;
        }
        case DOZE_PULSE_DONE: {
            dozeHost.setSleep(false);
            dozeHost.pauseUi();
            cancelTimeTick();
            break;
        }
        case DOZE: {
            cancelTimeTick();
            break;
        }
        case FINISH: {
            dozeHost.reset();
            cancelTimeTick();
            break;
        }
        // These states are only logged as errors in timeout mode, and the UI is left untouched.
        case UNINITIALIZED:
        case DOZE_AOD:
        case DOZE_AOD_PAUSED:
        case DOZE_PULSING:
        case DOZE_REQUEST_SLEEP: {
            DozeLog.logError("Timeout mode should no have this state: " + newState);
            break;
        }
        default:
            break;
        }

        // Runs after every handled transition, so leaving DOZE_PULSING always drops its pending
        // timeout and ends the pulse.
        cancelTimeout(oldState);
    }

    private void cancelTimeout(DozeMode oldState) {
        switch(oldState) {
        case DOZE_PULSING: {
            handler.removeCallbacks(timeoutRunnable);
            pulsing = false;
            break;
        }
        default:
            break;
        }
    }

    private void scheduleTimeTick() {
        // Together with DO_NOT_REPLACE, an existing tick is kept, so repeated pulses do not move
        // the next tick.
        if (timeTickAlarm.isScheduled()) {
            return;
        }
        // At 10:15:42.300 the next minute is 10:16:00.000, giving a delay of 17700 ms.
        long delta = nextMinuteMillis(System.currentTimeMillis()) - System.currentTimeMillis();
        timeTickAlarm.schedule(delta, AlarmTimeout.DO_NOT_REPLACE);
        lastTickTime = SystemClock.elapsedRealtime();
    }

    protected void cancelTimeTick() {
        // A tick cancelled while still scheduled is checked as missed first, using the time since
        // it was scheduled.
        if (timeTickAlarm.isScheduled()) {
            logMissedTick();
            timeTickAlarm.cancel();
        }
    }

    protected void logMissedTick() {
        final long delay = SystemClock.elapsedRealtime() - lastTickTime;
        // Only delays over 90000 ms, 1.5 minutes since the last tick was scheduled or fired, are
        // reported.
        if (delay > 1.5 * 60 * 1000) { // 1.5 min
            String delayString = (String) Reflection.invokeStaticVarArgs("android.text.format.Formatter", "formatShortElapsedTime",
                    new Object[]{context, delay});
            DozeLog.traceMessage(delayString);
            DozeLog.logError("DozeMachine: Missed AOD time tick by " + delayString);
        }
    }

    protected long nextMinuteMillis(long now) {
        // Clears seconds and milliseconds, then adds one minute, so an exact minute boundary such
        // as 10:16:00.000 yields 10:17:00.000.
        final Calendar c = GregorianCalendar.getInstance();
        c.setTimeInMillis(now);
        c.set(Calendar.MILLISECOND, 0);
        c.set(Calendar.SECOND, 0);
        c.add(Calendar.MINUTE, 1);
        return c.getTimeInMillis();
    }

    /**
     * Holds nothing: the tick posts it only to hold the wake lock while the handler runs it.
     */
    static void runPosted() {
    }

    protected void onTimeTick() {
        DozeLog.logDebug("DozeUi: onTimeTick");
        logMissedTick();
        dozeHost.refresh();
        // The tick runnable runs on the handler while holding the doze wake lock.
        handler.post(dozeWakeLock.runWithLock(DozeTickRunnable.getInstance()));
        // Chains the next tick so ticks keep firing once per minute until DOZE, DOZE_PULSE_DONE or
        // FINISH cancels them.
        scheduleTimeTick();
    }

}
