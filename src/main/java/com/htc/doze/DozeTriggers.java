/*
 * Turns sensor callbacks, proximity changes and broadcasts into requests on the doze state machine
 * and the doze UI host. Sensor events enter through onSensor. It either resumes the UI while
 * pulses are blocked or calls requestPulse, whose asynchronous proximity result drops the request
 * or passes it on to dozeMachine.requestPulse. onTransition runs on each state change. It
 * registers the broadcast receiver and host listener on INITIALIZED, switches the sensor
 * controller's AOD and proximity modes, and undoes the registration on FINISH. The pulsePending
 * flag is shared between requestPulse and the proximity callback it starts.
 */
package com.htc.doze;

import android.app.AlarmManager;
import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.SystemClock;

import com.htc.doze.DozeController.DozeMode;
import com.htc.doze.DozeController.DozeTrigger;
import com.htc.doze.util.DozeSettings;
import com.htc.doze.util.Preconditions;
import com.htc.doze.util.Reflection;
import com.htc.doze.util.ThreadChecks;
import com.htc.doze.util.WakeLocker;

import java.util.function.IntConsumer;

/**
 * Translates external events to doze state changes.
 */
public class DozeTriggers implements DozeTrigger {

    /**
     * Read once at construction through the reflection helper and used both to build the
     * receiver's filter and to match incoming intents.
     */
    private final String userSwitchAction = Reflection.getStaticString("android.content.Intent", "ACTION_USER_SWITCHED");
    final Context context;
    private final DozeController dozeMachine;
    private final DozeSettings dozeSettings;
    private final DozeSettingsProvider dozeParameters;
    private final SensorManager sensorManager;
    private final Handler handler;
    private final WakeLocker wakeLock;
    private final boolean dozeEnabled;
    private final SensorController sensorController;
    private final TriggerReceiver triggerReceiver = new TriggerReceiver();
    private final UiModeManager uiModeManager;
    final DozeUi dozeHost;

    /**
     * Set by requestPulse before a proximity check and cleared by its callback, so a second
     * request arriving meanwhile is traced as dropped instead of starting another check.
     */
    boolean pulsePending;
    /**
     * The same instance is added on INITIALIZED and removed on FINISH, so removal matches the
     * registered listener.
     */
    private DozeUi.Listener hostCallback = new DozeUi.Listener() {};
    /**
     * Elapsed-realtime of the last pick-up that reached the pulse path; starts at 0, so the first
     * pick-up is compared against time since boot.
     */
    private long lastSensorTime;

    public DozeTriggers(Context context,
            DozeController dozeMachine,
            DozeUi dozeHost,
            AlarmManager alarmManager,
            DozeSettings dozeSettings,
            DozeSettingsProvider dozeParameters,
            SensorManager sensorManager,
            Handler handler,
            WakeLocker wakeLock,
            boolean dozeEnabled) {
        this.context = context;
        this.dozeMachine = dozeMachine;
        this.dozeHost = dozeHost;
        this.dozeSettings = dozeSettings;
        this.dozeParameters = dozeParameters;
        this.sensorManager = sensorManager;
        this.handler = handler;
        this.wakeLock = wakeLock;
        this.dozeEnabled = dozeEnabled;
        // Sensor triggers are forwarded to onSensor and proximity state changes to onProxChanged,
        // so all decisions stay in this class.
        this.sensorController = new SensorController(context, alarmManager, this.sensorManager, dozeParameters, dozeSettings, wakeLock, new SensorController.SensorCallback() {
            @Override
            public void onSensor(int reason, boolean performedProxCheck, float x, float y) {
                DozeTriggers.this.onSensor(reason, performedProxCheck, x, y);
            }
        }, value -> onProxChanged(value));
        uiModeManager = context.getSystemService(UiModeManager.class);
    }

    /**
     * Delivers one of FORCED, FAR, NEAR or 0 to consumer: FORCED skips the sensor, a cached
     * controller state is mapped without waiting, and otherwise a one-shot ProxCheck reads the
     * sensor asynchronously.
     */
    private void checkProximity(final IntConsumer consumer, boolean forced, final int reason) {
        final Boolean state = sensorController.getProximityState();
        if (forced) {
            consumer.accept(ProxCheck.FORCED);
        } else if (state != null) {
            consumer.accept(state ? ProxCheck.FAR : ProxCheck.NEAR);
        } else {
            // Start time is taken only for a live check so the trace can record how long the
            // sensor took to answer.
            final long start = SystemClock.uptimeMillis();
            new ProxCheck() {
                @Override
                public void onResult(int result) {
                    final long end = SystemClock.uptimeMillis();
                    DozeLog.traceProximityResult(context, result == ProxCheck.NEAR, end - start, reason);
                    consumer.accept(result);
                }
            }.startCheck();
        }
    }

    /**
     * Only a pick-up goes through the debounce logging below. While pulses are blocked, no pulse is
     * requested and the UI is only resumed.
     */
    final void onSensor(final int reason, final boolean performedProxCheck, final float x, final float y) {
        boolean withinDebounce = false;
        final boolean isPickup;
        if (reason == SensorController.REASON_PICK_UP) {
            isPickup = true;
        } else {
            isPickup = false;
        }
        DozeLog.logDebug("DozeTriggers: onSensor isPickup= " + isPickup);

        // While pulses are blocked, a NEAR result leaves the UI paused; FAR, FORCED or a failed
        // check (0) resume it.
        if (dozeMachine.isPulseBlocked()) {
            checkProximity(result -> {
                if (result != ProxCheck.NEAR) {
                    dozeHost.resumeUi();
                }
            }, performedProxCheck, reason);
        } else {
            requestPulse(reason, performedProxCheck);

            if (isPickup) {
                // Debounce only affects tracing, not the pulse already requested. With a 1000 ms
                // debounce, pick-ups at 5000 and 5600 ms give 600 < 1000, so the second is traced
                // as within the debounce.
                long now = SystemClock.elapsedRealtime();
                // withinDebounce is set when the gap in elapsed realtime since lastSensorTime is
                // below the pick-up debounce.
                if (now - lastSensorTime < dozeParameters.getPickupDebounceMs()) {
                    withinDebounce = true;
                }
                DozeLog.tracePickupWakeUp(context, withinDebounce);
                lastSensorTime = now;
            }
        }
    }

    /**
     * state true means far, matching checkProximity's mapping, so touchable is true when something
     * is near.
     */
    private void onProxChanged(boolean state) {
        boolean touchable = !state;
        final DozeMode machineState = dozeMachine.getState();
        final boolean paused = machineState == DozeMode.DOZE_AOD_PAUSED;
        final boolean pausing = machineState == DozeMode.DOZE_AOD_PAUSING;
        final boolean aod = machineState == DozeMode.DOZE_AOD;
        if (machineState == DozeMode.DOZE_PULSING) {
            DozeLog.logDebug("DozeTriggers: Prox changed, ignore touch = " + touchable);
        }
        // Far while AOD is paused or pausing: the host is refreshed before AOD is requested again
        // so it does not show stale content.
        if (state && (paused || pausing)) {
            DozeLog.logDebug("DozeTriggers: Prox FAR, unpausing AOD");
            dozeHost.refresh();
            dozeMachine.requestState(DozeMode.DOZE_AOD);
        } else if (touchable && aod) {
            DozeLog.logDebug("DozeTriggers: Prox NEAR, pausing AOD");
            dozeMachine.requestState(DozeMode.DOZE_AOD_PAUSING);
        }
    }

    @Override
    public void onTransition(DozeMode oldState, DozeMode newState) {
        switch (newState) {
        case INITIALIZED:
            triggerReceiver.register(this.context);
            dozeHost.addListener(hostCallback);
            maybeFinish();
            break;
        // newState is DOZE_AOD here, so the argument is true; execution continues into the DOZE
        // case.
        case DOZE_AOD:
            sensorController.setAodActive(newState != DozeMode.DOZE);
            // fall through
        case DOZE:
            // The first doze state after INITIALIZED skips the reset; later entries into DOZE or
            // DOZE_AOD reset the controller.
            if (oldState != DozeMode.INITIALIZED) {
                sensorController.reset();
            }
            sensorController.setProximityEnabled(true);
            break;
        // Paused AOD stays marked active but stops proximity listening.
        case DOZE_AOD_PAUSED:
        case DOZE_AOD_PAUSING:
            sensorController.setAodActive(true);
            sensorController.setProximityEnabled(false);
            break;
        case DOZE_PULSING:
            sensorController.setPulsing(false);
            break;
        // Reverses the INITIALIZED registrations and turns off proximity and AOD sensing.
        case FINISH:
            triggerReceiver.unregister(this.context);
            dozeHost.removeListener(hostCallback);
            sensorController.setProximityEnabled(false);
            sensorController.setAodActive(false);
            break;
        default:
            break;
        }
    }

    /**
     * Requests FINISH right after initialization when the device is in car mode or the host
     * reports AOD enabled.
     */
    private void maybeFinish() {
        final boolean carMode = uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR;
        if (carMode || dozeHost.isAodEnabled()) {
            dozeMachine.requestState(DozeMode.FINISH);
        }
    }

    /**
     * Must run on the main thread. pulsePending stays true from the start of the proximity check
     * until NEAR or continuePulseRequest clears it, so overlapping requests are only traced.
     */
    private void requestPulse(int reason, boolean performedProxCheck) {
        ThreadChecks.checkMainThread();
        dozeHost.resumeUi();
        // A new check starts only when none is pending, doze is enabled and the machine is in DOZE
        // or DOZE_AOD; with doze disabled the request is dropped silently.
        if (!pulsePending && dozeEnabled && isDozing()) {
            pulsePending = true;
            // The check is forced, skipping the sensor, when the settings do not require a
            // proximity check before pulsing or the caller already performed one.
            checkProximity(result -> {
                if (result == ProxCheck.NEAR) {
                    pulsePending = false;
                    return;
                }
                continuePulseRequest(reason);
            }, !dozeParameters.isProximityCheckBeforePulse() || performedProxCheck, reason);
        } else if (dozeEnabled) {
            DozeLog.tracePulseDropped(context, pulsePending, dozeMachine.getState(), false);
        }
    }

    /**
     * Only DOZE and DOZE_AOD count; pulsing or paused states do not allow a new pulse.
     */
    private boolean isDozing() {
        return dozeMachine.getState() == DozeMode.DOZE || dozeMachine.getState() == DozeMode.DOZE_AOD;
    }

    /**
     * Called after an asynchronous check, so the dozing state is tested again because it may have
     * changed while waiting; pulsePending is cleared first so the drop trace records false.
     */
    private void continuePulseRequest(int reason) {
        pulsePending = false;
        if (!isDozing()) {
            DozeLog.tracePulseDropped(context, pulsePending, dozeMachine.getState(), false);
        } else {
            dozeMachine.requestPulse(reason);
        }
    }

    /**
     * Listens for the pulse action, car mode entry and user switch; each action is matched on its
     * own.
     */
    private class TriggerReceiver extends BroadcastReceiver {
        private boolean registered;

        public TriggerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.htc.doze.pulse".equals(intent.getAction())) {
                DozeLog.logDebug("DozeTriggers: Received pulse intent");
                // Broadcast pulses pass false for performedProxCheck, so they get a proximity
                // check when the settings require one.
                requestPulse(0, false);
            }
            if (UiModeManager.ACTION_ENTER_CAR_MODE.equals(intent.getAction())) {
                dozeMachine.requestState(DozeMode.FINISH);
            }
            if (userSwitchAction.equals(intent.getAction())) {
                sensorController.onUserSwitched();
            }
        }

        public void register(Context context) {
            // Guards against registering twice when INITIALIZED is seen again.
            if (!registered) {
                final IntentFilter filter = new IntentFilter("com.htc.doze.pulse");
                filter.addAction(UiModeManager.ACTION_ENTER_CAR_MODE);
                filter.addAction(userSwitchAction);
                context.registerReceiver(this, filter);
                registered = true;
            }
        }

        public void unregister(Context context) {
            // Unregistering a receiver that is not registered throws on Android, so the flag
            // guards FINISH without a prior INITIALIZED.
            if (registered) {
                context.unregisterReceiver(this);
                registered = false;
            }
        }
    }

    /**
     * A single-use proximity reading: startCheck may run once per instance, and exactly one result
     * reaches onResult, from the sensor event, the timeout or a missing sensor. 0 means no reading
     * and is treated as not NEAR by the callers.
     */
    abstract class ProxCheck implements SensorEventListener, Runnable {

        public static final int FORCED = 3;
        public static final int FAR = 2;
        public static final int NEAR = 1;
        private static final int TIMEOUT_DELAY_MS = 500;
        private boolean sensorRegistered;
        private boolean finished;
        private float maxRange;

        protected abstract void onResult(int result);

        public void startCheck() {
            Preconditions.checkState(!finished && !sensorRegistered);
            Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            // Without a proximity sensor the result is 0 at once, and no wake lock or listener is
            // taken.
            if (sensor == null) {
                DozeLog.logDebug("DozeTriggers: ProxCheck: No sensor found");
                finishCheck(0);
                return;
            }
            sensorController.setProximityMonitoring(true);
            maxRange = sensor.getMaximumRange();
            // Events arrive on handler, and the same handler runs this object as a 500 ms timeout,
            // so the sensor event and the timeout both run on one thread.
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL, 0, handler);
            handler.postDelayed(this, TIMEOUT_DELAY_MS);
            wakeLock.acquire(); // held until unregister sensor
            sensorRegistered = true;
        }

        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            if (sensorEvent.values.length == 0) {
                DozeLog.logDebug("DozeTriggers: ProxCheck: Event has no values!");
                finishCheck(0);
                return;
            }
            DozeLog.logDebug("DozeTriggers: ProxCheck: Event: value=" + sensorEvent.values[0] + " max=" + maxRange);
            // Any value below the sensor's maximum range counts as near: with max 5.0, a reading
            // of 0.0 gives NEAR and 5.0 gives FAR.
            finishCheck(sensorEvent.values[0] < maxRange ? ProxCheck.NEAR : ProxCheck.FAR);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {
        }

        @Override
        public void run() {
            DozeLog.logDebug("DozeTriggers: ProxCheck: No event received before timeout");
            finishCheck(0);
        }

        private void finishCheck(int result) {
            // Makes late calls harmless, such as a timeout that fires after the event already
            // finished the check.
            if (finished) {
                return;
            }
            // The lock was acquired only if the sensor was registered, so release is tied to that
            // same flag.
            boolean needToReleaseWakeLock = sensorRegistered;
            if (sensorRegistered) {
                handler.removeCallbacks(this);
                sensorManager.unregisterListener(this);
                sensorController.setProximityMonitoring(false);
                sensorRegistered = false;
            }

            // report the result before releasing the wake lock
            onResult(result);
            // Releasing after onResult keeps the device awake while the consumer requests the
            // pulse.
            if (needToReleaseWakeLock) {
                wakeLock.release();
            }
            finished = true;
        }

    }

}
