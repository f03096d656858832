package com.htc.doze;

/**
 * One shared instance; running it just delegates to DozeUiBase.runPosted().
 */
final class DozeStopRunnable implements Runnable {

  private static final DozeStopRunnable INSTANCE = new DozeStopRunnable();

  private DozeStopRunnable() {}

  public static Runnable getInstance() {
    return INSTANCE;
  }

  public void run() {
    DozeUiBase.runPosted();
  }

}
