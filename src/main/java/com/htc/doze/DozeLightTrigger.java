/*
 * Listens to the light sensor only while the machine is in DOZE_AOD and turns the screen off or
 * back to doze as readings cross 1 lux. Leaving DOZE_AOD unregisters the listener, so light has no
 * effect in other states.
 */
package com.htc.doze;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.view.Display;

import com.htc.doze.DozeController.DozeEventSource;
import com.htc.doze.DozeController.DozeMode;
import com.htc.doze.DozeController.DozeTrigger;

/**
 * While the always-on clock shows, turns the screen off in darkness (below 1 lux) and back on
 * when light comes back.
 */
class DozeLightTrigger implements DozeTrigger, SensorEventListener {

    private final DozeEventSource eventSource;
    private final SensorManager sensorManager;
    private final Sensor lightSensor;
    private final Handler handler;
    private boolean listening;
    private boolean dark;

    DozeLightTrigger(Context context, DozeEventSource eventSource, SensorManager sensorManager,
            Sensor lightSensor, Handler handler) {
        this.eventSource = eventSource;
        this.sensorManager = sensorManager;
        this.lightSensor = lightSensor;
        this.handler = handler;
    }

    @Override
    public void onTransition(DozeMode oldState, DozeMode newState) {
        // With no light sensor the listener is never registered, and the screen is left to the
        // other triggers.
        boolean listen = newState == DozeMode.DOZE_AOD && lightSensor != null;
        if (listen && !listening) {
            sensorManager.registerListener(this, lightSensor, SensorManager.SENSOR_DELAY_NORMAL, handler);
        } else if (!listen && listening) {
            sensorManager.unregisterListener(this);
            // Cleared so the next registration starts as not dark: its first dark reading is sent,
            // a first bright one is not.
            dark = false;
        }
        listening = listen;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // values[0] is the light level in lux, so 0.5 counts as dark and 40 as not.
        boolean nowDark = event.values[0] < 1f;
        if (nowDark != dark) {
            dark = nowDark;
            eventSource.onEvent(dark ? Display.STATE_OFF : Display.STATE_DOZE);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
