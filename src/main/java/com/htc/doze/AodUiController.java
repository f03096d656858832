/*
 * Runs the always-on display clock for the doze state machine. Transitions are handled only while
 * the machine reports AOD mode: some modes schedule a time-tick alarm, others cancel it, and
 * INITIALIZED sets up the host and checks the sleep window. Each tick checks the window again and
 * may request DOZE_REQUEST_SLEEP or DOZE_AOD. When not sleeping, a tick refreshes the host, posts
 * under the wake lock and schedules the next tick. Transitions and ticks share the currentMode and
 * sleeping fields.
 */
package com.htc.doze;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import com.htc.doze.DozeController.DozeMode;
import com.htc.doze.util.AlarmTimeout;
import com.htc.doze.util.WakeLocker;

public class AodUiController extends DozeUiBase {

  DozeTimeTracker timeTracker = new DozeTimeTracker(settings);
  private DozeMode currentMode;
  boolean sleeping = false;

  public AodUiController(Context context, AlarmManager alarmManager, DozeController machine, WakeLocker wakeLock, DozeUi ui, Handler handler) {
    super(context, alarmManager, machine, wakeLock, ui, handler);
  }

  @Override public void onTransition(DozeMode oldState, DozeMode newState) {
    // Outside AOD mode the transition is dropped entirely, so currentMode and sleeping keep their
    // previous values.
    if (!dozeMachine.isAodMode()) {
      return;
    }
    DozeLog.logDebugIfEnabled("DozeUiAOD: AOD ui transitionTo..");
    // This is set before the switch because scheduleTimeTick reads it to choose the delay.
    currentMode = newState;
    switch (newState) {
    case DOZE:
      cancelTimeTick();
      break;
    case DOZE_REQUEST_PULSE:
    case DOZE_PULSE_DONE:
    case DOZE_PULSING:
    case UNINITIALIZED:
      // These states are only logged here; updateSleeping below still runs.
      DozeLog.logError("Timeout mode should no have this state: " + newState);
      break;
    case DOZE_AOD:
    case DOZE_AOD_PAUSING:
    case DOZE_REQUEST_SLEEP:
      scheduleTimeTick();
      break;
    case DOZE_AOD_PAUSED:
        cancelTimeTick();
        break;
    case FINISH:
      dozeHost.reset();
      cancelTimeTick();
      break;
    case INITIALIZED:
      dozeHost.setSleep(true);
      dozeHost.onInit();
      checkSleepTime();
      break;
    default:
      break;
    }
    updateSleeping(newState);
  }

  /**
   * Only DOZE_REQUEST_SLEEP sets this; every other mode that gets past the AOD check clears it.
   */
  private void updateSleeping(DozeMode newState) {
    if (newState == DozeMode.DOZE_REQUEST_SLEEP)
      sleeping = true;
    else
      sleeping = false;
  }

  private void scheduleTimeTick() {
    // An alarm that is already pending is left alone, so repeated AOD transitions do not move the
    // next tick.
    if (timeTickAlarm.isScheduled())
      return;
    long when = 0L;
    if (currentMode == DozeMode.DOZE_REQUEST_SLEEP) {
      // The tracker gives an absolute wall-clock time. If it is 5000 ms away the delay is 5000; if
      // it is already past, the tick fires after 1000 ms.
      when = timeTracker.getNextTimeToTimeTick() - System.currentTimeMillis();
      if (when < 0L)
        when = 1000L;
    } else {
      when = nextMinuteMillis(System.currentTimeMillis()) - System.currentTimeMillis();
    }
    timeTickAlarm.schedule(when, AlarmTimeout.DO_NOT_REPLACE);
    // The delay is computed from wall-clock time, but this timestamp is taken from the
    // elapsed-realtime clock.
    lastTickTime = SystemClock.elapsedRealtime();
  }

  private void checkSleepTime() {
    boolean isSleepTime = timeTracker.isSleepTime();
    DozeLog.logDebug("DozeUiAOD: isSleepTime =" + isSleepTime + ", mNextTimeToTimeTick= " + timeTracker.getNextTimeToTimeTick() + ", reason= " +timeTracker.reason);
    // Leaving the sleep window only wakes the UI when the mode is DOZE_REQUEST_SLEEP; in any other
    // mode nothing is requested.
    if (isSleepTime) {
      dozeHost.sleepUi();
      dozeMachine.requestState(DozeMode.DOZE_REQUEST_SLEEP);
    } else if (currentMode == DozeMode.DOZE_REQUEST_SLEEP) {
      dozeHost.wakeUi();
      dozeMachine.requestState(DozeMode.DOZE_AOD);
    }
  }

  @Override protected void onTimeTick() {
    checkSleepTime();
    // While sleeping, no refresh happens and nothing is rescheduled here; in that state the tick
    // is scheduled by the transition into DOZE_REQUEST_SLEEP.
    if(sleeping)
      DozeLog.logDebug("DozeUiAOD: Sleeping...");
    else {
      DozeLog.logDebug("DozeUiAOD: onTimeTick");
      logMissedTick();
      dozeHost.refresh();
      // The runnable itself is empty; the post exists for the runWithLock wrapper placed around
      // it.
      handler.post(dozeWakeLock.runWithLock(AodTickRunnable.getInstance()));
      scheduleTimeTick();
    }
  }

}
