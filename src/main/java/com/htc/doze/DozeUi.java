/*
 * Interface the doze controllers use to drive the on-screen clock: init, reset and refresh; sleep,
 * wake, pause and resume; an AOD value setter; listeners; and notifyState with a one-method
 * Callback.
 */
package com.htc.doze;

import android.view.View;

public interface DozeUi {
    public interface Listener {
    }

    public interface Callback {
        void onComplete();
    }

    void setAodValue(int value);

    void reset();

    void refresh();

    boolean isAodEnabled();

    void addListener(Listener listener);

    void removeListener(Listener listener);

    void notifyState(Callback callback, int state);

    View getView();

    void setSleep(boolean sleep);

    void sleepUi();

    void wakeUi();

    void pauseUi();

    void resumeUi();

    void onInit();
}
