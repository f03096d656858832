package com.htc.doze.util;

/**
 * Runs a task and then releases the wake locker that wrapWithWakeLock acquired before the task was
 * handed out.
 */
final class ReleasingRunnable implements Runnable {
  private final WakeLocker wakeLock;
  private final Runnable task;

  private ReleasingRunnable(Runnable task, WakeLocker wakeLock) {
    this.task = task;
    this.wakeLock = wakeLock;
  }

  public static Runnable of(Runnable task, WakeLocker wakeLock) {
    return new ReleasingRunnable(task, wakeLock);
  }

  @Override
  public void run() {
    try {
      task.run();
    } finally {
      wakeLock.release();
    }
  }
}
