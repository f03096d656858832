package com.htc.doze.util;

/**
 * A runnable that releases the given wake locker when run, so the release can be posted to a
 * handler and happen later.
 */
final class ReleaseTask implements Runnable {
  private final WakeLocker wakeLock;

  private ReleaseTask(WakeLocker wakeLock) {
    this.wakeLock = wakeLock;
  }

  public static Runnable of(WakeLocker wakeLock) {
    return new ReleaseTask(wakeLock);
  }

  @Override
  public void run() {
    wakeLock.release();
  }
}
