package com.htc.doze;

import android.service.dreams.DreamService;

import com.htc.doze.DozeController.DozeEventSource;
import com.htc.doze.DozeController.DozeMode;
import com.htc.doze.clock.AodClockHost;

/**
 * The dream that Android binds as the app's doze screen. It runs the doze part that
 * DozeComponentFactory builds and takes the screen state that its event chain sends. When the
 * machine reaches FINISH, the chain's finish() is DreamService.finish(), which ends the dream.
 */
public class DozeService extends DreamService implements DozeEventSource {

    DozeController machine;
    AodClockHost clockHost;

    @Override
    public void onCreate() {
        super.onCreate();
        machine = new DozeComponentFactory().createDozeController(this);
    }

    public void setClockHost(AodClockHost clockHost) {
        this.clockHost = clockHost;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        setContentView(clockHost.getView());
    }

    @Override
    public void onDreamingStarted() {
        super.onDreamingStarted();
        startDozing();
        machine.requestState(DozeMode.INITIALIZED);
    }

    @Override
    public void onDreamingStopped() {
        super.onDreamingStopped();
        machine.requestState(DozeMode.FINISH);
    }

    @Override
    public void onEvent(int state) {
        setDozeScreenState(state);
    }
}
