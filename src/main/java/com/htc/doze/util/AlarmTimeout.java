/*
 * Wraps one exact, one-shot AlarmManager alarm and tracks whether it is pending, so callers can
 * schedule, replace or cancel it without keeping their own flag. schedule uses the mode to decide
 * what happens to a pending alarm, then arms the alarm with this object as its callback. onAlarm
 * clears the flag and forwards the call to the wrapped listener.
 */
package com.htc.doze.util;

import android.app.AlarmManager;
import android.os.Handler;
import android.os.SystemClock;

public class AlarmTimeout implements AlarmManager.OnAlarmListener {
  private final String tag;
  private final AlarmManager alarmManager;
  private final AlarmManager.OnAlarmListener listener;
  private final Handler handler;

  /**
   * True from a successful schedule until cancel or delivery; onAlarm ignores callbacks while it
   * is false.
   */
  private boolean scheduled;

  public AlarmTimeout(AlarmManager alarmManager, AlarmManager.OnAlarmListener listener,
                      String tag, Handler handler) {
    this.alarmManager = alarmManager;
    this.listener = listener;
    this.tag = tag;
    this.handler = handler;
  }

  public void schedule(long delayMillis, int mode) {
    // With an alarm pending, REPLACE_EXISTING cancels it first, DO_NOT_REPLACE returns and keeps
    // the earlier fire time, and THROW_IF_EXISTING throws. Any other mode throws
    // IllegalArgumentException even when nothing is pending.
    switch (mode) {
      case REPLACE_EXISTING:
        if (scheduled) {
          cancel();
        }

        break;

      case DO_NOT_REPLACE:
        if (scheduled) {
          return;
        }
        break;

      case THROW_IF_EXISTING:
        if (scheduled) {
          throw new IllegalStateException(tag + " timeout is already scheduled");
        }
        break;

      default:
        throw new IllegalArgumentException("Illegal mode: " + mode);
    }

    // ELAPSED_REALTIME_WAKEUP counts from boot, including sleep, and wakes the device; a delay of
    // 5000 fires about five seconds from now, delivered on the handler's thread.
    alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delayMillis, tag, this, handler);
    scheduled = true;
  }

  public boolean isScheduled() {
    return scheduled;
  }

  public void cancel() {
    if (scheduled) {
      alarmManager.cancel(this);
      scheduled = false;
    }
  }

  @Override
  public void onAlarm() {
    if (scheduled) {
      // Cleared before calling the listener so the listener can schedule again in any mode.
      scheduled = false;
      listener.onAlarm();
    }
  }

  public static final int THROW_IF_EXISTING = 0;
  public static final int DO_NOT_REPLACE = 1;
  public static final int REPLACE_EXISTING = 2;
}
