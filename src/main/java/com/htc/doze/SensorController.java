/*
 * Registers and unregisters two sensor listeners from flags that callers set: proximity while
 * aodActive is set and proximity monitoring is not, and the pick-up gesture while
 * setProximityEnabled(true) holds. Each setter, and reset, reruns updateListeners, which compares
 * the wanted state with the registered state. Proximity readings go to proxCallback as FAR or
 * NEAR. Pick-up events must pass a hold flag and a debounce before they reach callback under the
 * wake lock.
 */
package com.htc.doze;

import android.app.AlarmManager;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

import com.htc.doze.util.DozeSettings;
import com.htc.doze.util.WakeLocker;

import java.util.function.Consumer;

/**
 * The sensors that DozeTriggers listens to: the proximity sensor while the always-on clock is
 * active, and the pick-up gesture while pulses may start.
 */
public class SensorController {

    public interface SensorCallback {
        void onSensor(int reason, boolean performedProxCheck, float x, float y);
    }

    /**
     * Passed as the reason of every pick-up report.
     */
    static final int REASON_PICK_UP = 3;

    private final SensorManager sensorManager;
    private final DozeSettingsProvider settingsProvider;
    private final WakeLocker wakeLock;
    private final SensorCallback callback;
    private final Consumer<Boolean> proxCallback;
    private boolean aodActive;
    private boolean proxSuspended;
    private boolean pickUpEnabled;
    /**
     * Starts false, so reports pass until setPulsing(false) is called.
     */
    private boolean holdingReports;
    private boolean proxRegistered;
    private boolean pickUpRegistered;
    /**
     * null while the proximity listener is not registered.
     */
    private Boolean proximityState;
    private float proxMaxRange;
    /**
     * The elapsedRealtime before which pick-up events are dropped; the initial 0 lets the first
     * one through.
     */
    private long nextPickUpTime;

    /**
     * Reports FAR as true and NEAR as false.
     */
    private final SensorEventListener proxListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // For example, with a maximum range of 5, a reading of 5 is FAR (true) and 0 is NEAR
            // (false).
            proximityState = event.values[0] >= proxMaxRange;
            proxCallback.accept(proximityState);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    private final SensorEventListener pickUpListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            long now = SystemClock.elapsedRealtime();
            // A dropped event does not move nextPickUpTime, so only accepted events start a new
            // debounce window.
            if (holdingReports || now < nextPickUpTime) {
                return;
            }
            // With a 1,000 ms debounce, an event accepted at 5,000 ms blocks every event before
            // 6,000 ms.
            nextPickUpTime = now + settingsProvider.getPickupDebounceMs();
            // A gesture has no screen position.
            wakeLock.runWithLock(() -> callback.onSensor(REASON_PICK_UP, false, -1, -1)).run();
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    public SensorController(Context context, AlarmManager alarmManager, SensorManager sensorManager,
            DozeSettingsProvider settingsProvider, DozeSettings settings, WakeLocker wakeLock,
            SensorCallback callback, Consumer<Boolean> proxCallback) {
        this.sensorManager = sensorManager;
        this.settingsProvider = settingsProvider;
        this.wakeLock = wakeLock;
        this.callback = callback;
        this.proxCallback = proxCallback;
    }

    /**
     * The last proximity reading, true for FAR; null when unknown or not listening.
     */
    public Boolean getProximityState() {
        return proximityState;
    }

    public void setAodActive(boolean active) {
        aodActive = active;
        updateListeners();
    }

    /**
     * While a proximity check holds its own listener, this one is suspended.
     */
    public void setProximityMonitoring(boolean monitoring) {
        proxSuspended = monitoring;
        updateListeners();
    }

    public void setProximityEnabled(boolean enabled) {
        pickUpEnabled = enabled;
        updateListeners();
    }

    /**
     * false holds the pick-up reports, true lets them through.
     */
    public void setPulsing(boolean pulsing) {
        // Does not touch the listeners; it only sets the filter in pickUpListener.
        holdingReports = !pulsing;
    }

    /**
     * Unregisters both listeners whatever the flags say and clears the registered flags, so
     * updateListeners registers again from scratch, including a listener whose earlier
     * registration failed.
     */
    public void reset() {
        sensorManager.unregisterListener(proxListener);
        sensorManager.unregisterListener(pickUpListener);
        proxRegistered = false;
        pickUpRegistered = false;
        holdingReports = false;
        updateListeners();
    }

    public void onUserSwitched() {
        reset();
    }

    private void updateListeners() {
        Sensor proximity = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        if (proximity != null) {
            // Read before registering, so proxListener compares readings against the current
            // sensor's range.
            proxMaxRange = proximity.getMaximumRange();
        }
        proxRegistered = listen(proxListener, proxRegistered, aodActive && !proxSuspended, proximity);
        if (!proxRegistered) {
            // Clears the reading whenever proximity is not registered, so getProximityState
            // returns null while not listening.
            proximityState = null;
        }
        pickUpRegistered = listen(pickUpListener, pickUpRegistered, pickUpEnabled,
                SensorLookup.findSensor(sensorManager, "android.sensor.pick_up_gesture"));
    }

    /**
     * Registers or unregisters listener as on asks; returns whether it is registered now.
     */
    private boolean listen(SensorEventListener listener, boolean registered, boolean on, Sensor sensor) {
        if (on && !registered && sensor != null) {
            // The result of registerListener becomes the new flag, so a failed registration stays
            // false and is retried on the next update.
            return sensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
        if (!on && registered) {
            sensorManager.unregisterListener(listener);
            return false;
        }
        return registered;
    }
}
