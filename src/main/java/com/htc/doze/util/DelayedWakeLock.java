/*
 * Wraps a wake locker so that acquiring takes effect at once, but each release is posted 100 ms
 * later on the handler, keeping the device awake briefly after work ends.
 */
package com.htc.doze.util;

import android.os.Handler;

public class DelayedWakeLock extends WakeLocker {
  private final Handler handler;
  private final WakeLocker wakeLock;
  private final Runnable releaseTask;

  public DelayedWakeLock(Handler handler, WakeLocker wakeLock) {
    this.handler = handler;
    this.wakeLock = wakeLock;
    releaseTask = ReleaseTask.of(this.wakeLock);
  }

  @Override
  public void acquire() {
    wakeLock.acquire();
  }

  @Override
  public void release() {
    // Each call posts its own release task; nothing merges or cancels them.
    handler.postDelayed(releaseTask, 100);
  }

  @Override
  public Runnable runWithLock(Runnable r) {
    return wrapWithWakeLock(this, r);
  }
}
