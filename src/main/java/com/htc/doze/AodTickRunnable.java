package com.htc.doze;

final class AodTickRunnable implements Runnable {

  /**
   * One shared instance, since it holds no state to keep apart.
   */
  private static final AodTickRunnable INSTANCE = new AodTickRunnable();

  private AodTickRunnable() {}

  public static Runnable getInstance() {
    return INSTANCE;
  }

  // Intentionally empty; only posted through the wake lock.
  public void run() {}

}
