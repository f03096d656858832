/*
 * Abstracts a wake lock so callers can acquire it, release it or wrap work in it. create builds
 * one around a partial PowerManager wake lock, which keeps the CPU running while the screen may
 * turn off. wrapWithWakeLock acquires the lock when it wraps the runnable, not when the runnable
 * runs, and the returned runnable releases it after the task. A wrapped runnable that is never run
 * therefore leaves the lock held.
 */
package com.htc.doze.util;

import android.content.Context;
import android.os.PowerManager;

public abstract class WakeLocker {

  public abstract void acquire();

  public abstract void release();

  /** Execute the runnable with the wakelock, and release the wakelock when finish. */
  public abstract Runnable runWithLock(Runnable r);

  public static WakeLocker create(Context context, String tag) {
    return WakeLocker.fromWakeLock(newWakeLock(context, tag));
  }

  public static PowerManager.WakeLock newWakeLock(Context context, String tag) {
    final PowerManager pm = context.getSystemService(PowerManager.class);
    return pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
  }

  public static Runnable wrapWithWakeLock(WakeLocker wakeLock, Runnable r) {
    wakeLock.acquire();
    return ReleasingRunnable.of(r, wakeLock);
  }


  /** Returns a base implementation of WakeLocker wrapping a physical wake lock */
  public static WakeLocker fromWakeLock(final PowerManager.WakeLock w) {
    return new WakeLocker() {
      @Override
      public void acquire() {
        w.acquire();
      }

      @Override
      public void release() {
        // The isHeld check turns an extra release into a no-op instead of the exception
        // PowerManager.WakeLock throws when it is released while not held.
        if (w.isHeld()) {
          w.release();
        }
      }

      @Override
      public Runnable runWithLock(Runnable r) {
        return wrapWithWakeLock(this, r);
      }
    };
  }
}
