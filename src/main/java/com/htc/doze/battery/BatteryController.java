/*
 * Keeps one shared receiver for battery-change broadcasts and turns each broadcast into five
 * values: level percent, plugged, charging, timeout and unsupported charger. It pushes them to
 * registered listeners only when at least one value changed. getInstance creates the single
 * instance, whose constructor builds a partial wake lock and registers the receiver; release tears
 * both down. onReceive holds the wake lock while it parses the intent, stores the values through
 * updateState and calls the listeners, so the device stays awake until they return. A listener
 * added later is handed the stored values at once.
 */
package com.htc.doze.battery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.util.Log;

import java.util.ArrayList;

public class BatteryController extends BroadcastReceiver {

    /**
     * Shared instance, set by getInstance and cleared by release; after a release, the next
     * getInstance builds a new one and registers the receiver again.
     */
    private static BatteryController instance = null;
    private PowerWakeLock wakeLock = null;
    /**
     * Counts registrations so the receiver is registered only on the step from 0 to 1 and
     * unregistered only on the step from 1 to 0.
     */
    private int refCount = 0;
    private ArrayList<BatteryListener> listeners = new ArrayList<BatteryListener>();
    /**
     * Stored state starts as level -1 with all flags false, so listeners added before the first
     * broadcast receive exactly these values.
     */
    private int level = -1;
    private boolean plugged = false;
    private boolean charging = false;
    private boolean timeout = false;
    private boolean unsupported = false;

    public interface BatteryListener {
        public void onBatteryChanged(int level, boolean plugged, boolean charging, boolean timeout, boolean unsupported);
    }

    private BatteryController(Context context) {
        wakeLock = new PowerWakeLock(context, "AOD_BatteryController");
        registerReceiver(context);
    }

    private void destroy(Context context) {
        if (wakeLock != null) {
            wakeLock.destroy();
            wakeLock = null;
        }
        listeners.clear();
        unregisterReceiver(context);
    }

    public synchronized static BatteryController getInstance(Context context) {
        if (instance == null) {
            instance = new BatteryController(context);
        }
        return instance;
    }

    /**
     * Takes the wake lock first so that destroy has a held lock to let go: destroy calls
     * PowerWakeLock.destroy, which releases it. Then the listeners are cleared and the receiver is
     * unregistered.
     */
    public synchronized void release(Context context) {
        if (instance != null) {
            instance.wakeLock.acquire();
            instance.destroy(context);
            instance = null;
        }
    }

    private void registerReceiver(Context context) {
        Log.d("BatteryController", "registerReceiver + " + refCount);
        if (refCount++ <= 0) {
            IntentFilter iff = new IntentFilter();
            iff.addAction(Intent.ACTION_BATTERY_CHANGED);
            context.registerReceiver(this, iff);
        }
    }

    private void unregisterReceiver(Context context) {
        Log.d("BatteryController", "unRegisterReceiver + " + refCount);
        if (refCount != 0 && --refCount == 0) {
            context.unregisterReceiver(this);
        }
    }

    public void addListener(BatteryListener listener) {
        if (listener != null) {
            // A listener already in the list is ignored, so none is called twice per change; a new
            // one gets the current stored state straight away.
            if (listeners.indexOf(listener) <= -1) {
                listeners.add(listener);
                listener.onBatteryChanged(level, plugged, charging, timeout, unsupported);
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        boolean doAction = false;

        // Held for the whole method; both exits below release it.
        wakeLock.acquire();

        Log.d("BatteryController", "onReceive : " + action);

        if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
            // Converts the raw level to a percent of the reported scale, truncating: level 45 with
            // scale 50 gives 100*45/50 = 90. A missing scale counts as 100.
            int batteryLevel = (int) (100f * intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) / intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100));
            boolean batteryPlugged = (intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0);

            int health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH,
                    BatteryManager.BATTERY_HEALTH_UNKNOWN);
            int batteryStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS,
                    BatteryManager.BATTERY_STATUS_UNKNOWN);

            boolean batteryCharging = batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING;
            // bit 2 of support_extension flags a charging timeout
            int support_extension = intent.getIntExtra("support_extension", 0);
            // Shift and test the low bit: support_extension 4 or 6 gives 1, 3 gives 0.
            int doTimeout = ((support_extension >> 2) % 2 > 0)?1:0;
            boolean tUnsupported = intent.getBooleanExtra("unsupport_charger", false);
            boolean tTimeout = false;

            // An unknown status, cold or overheat health, or the extension bit each mark a timeout
            // and force plugged to false, whatever the plug extra said.
            if(batteryStatus == BatteryManager.BATTERY_STATUS_UNKNOWN){
                    tTimeout = true;
                    batteryPlugged = false;
            }else
            if (health == BatteryManager.BATTERY_HEALTH_COLD || health == BatteryManager.BATTERY_HEALTH_OVERHEAT
                    || doTimeout > 0){
                    tTimeout = true;
                    batteryPlugged = false;
            }else{
                    tTimeout = false;
            }
            // An unsupported charger takes precedence: it clears timeout and forces plugged false,
            // so listeners never see timeout and unsupported both true.
            if (tUnsupported) {
                    batteryPlugged = false;
                    tUnsupported = true;
                    tTimeout = false;
            } else {
                    tUnsupported = false;
            }

            Log.i("BatteryController"
                    , "(lvl,plug,charging)=("+batteryLevel+","+((batteryPlugged)?"T":"f")+","+((batteryCharging)?"T":"f")+") "
                    + "[status,health,timeout,unsupprt]=["+batteryStatus+","+health+","+((doTimeout > 0)?"T":"f")+","+((tUnsupported)?"T":"f")+"]");

            // True only if some stored value differed, so identical repeat broadcasts notify no
            // one.
            doAction = updateState(batteryLevel, batteryPlugged, batteryCharging, tTimeout, tUnsupported);
        }

        // With no listeners the new state is still stored, so a listener added later receives it.
        if (listeners == null || listeners.size() == 0) {
            wakeLock.release();
            return;
        }

        if (doAction) {
            for (BatteryListener listener : listeners) {
                if (listener != null) {
                    listener.onBatteryChanged(level, plugged, charging, timeout, unsupported);
                }
            }
        }
        wakeLock.release();
    }

    /**
     * update all elements status
     * @param l new battery level
     * @param p plugged
     * @param c charging
     * @param t timeout
     * @param unsup unsupported charger
     * @return result
     */
    private boolean updateState(int l, boolean p, boolean c, boolean t, boolean unsup) {
        // Compares all five arguments and copies each one that differs, then reports whether any
        // did. Because none is skipped, the fields always match the latest broadcast.
        boolean result = false;

        if (l != level) {
            level = l;
            result = true;
        }
        if (p != plugged) {
            plugged = p;
            result = true;
        }
        if (c != charging) {
            charging = c;
            result = true;
        }
        if (t != timeout) {
            timeout = t;
            result = true;
        }
        if (unsup != unsupported) {
            unsupported = unsup;
            result = true;
        }

        return result;
    }
}
