/*
 * A single shared Runnable whose run calls DozeUiBase.runPosted, so the same object can be posted
 * repeatedly.
 */
package com.htc.doze;

final class DozeTickRunnable implements Runnable {

  private static final DozeTickRunnable INSTANCE = new DozeTickRunnable();

  private DozeTickRunnable() {}

  public static Runnable getInstance() {
    return INSTANCE;
  }

  public void run() {
    DozeUiBase.runPosted();
  }

}
