/*
 * Wraps one partial wake lock, which keeps the CPU running with the screen off, behind acquire and
 * release calls. Each call logs and returns instead of acting when the lock is missing, already
 * held or not held. Repeated acquires therefore hold the lock once, and a single release frees it.
 * destroy releases the lock and drops the reference, after which acquire and release only log.
 */
package com.htc.doze.battery;

import android.content.Context;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

public class PowerWakeLock {
    private PowerManager.WakeLock wakeLock = null;
    private String name = null;

    /**
     * Rejects a null context and a null or empty name. If no PowerManager is returned, wakeLock
     * stays null and every later call just logs.
     */
    public PowerWakeLock(Context context, String classname) {
        if (context == null) {
            throw new IllegalArgumentException("null context");
        }
        if (classname == null) {
            throw new IllegalArgumentException("null mName");
        }
        if (TextUtils.isEmpty(classname)) {
            throw new IllegalArgumentException("empty mName");
        }
        name = classname;
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, classname);
        } else {
            Log.e("PowerWakeLock", "power manager is null by " + name, new Exception());
        }
    }

    /**
     * Exception-safe acquire
     */
    public void acquire() {
        Log.d("PowerWakeLock", "acquirePower " + name);
        if (wakeLock == null) {
            Log.e("PowerWakeLock", "null mWakeLock " + name, new Exception());
            return;
        } else if (wakeLock.isHeld()) {
            Log.e("PowerWakeLock", "mWakeLock " + name + "already hold", new Exception());
            return;
        }
        wakeLock.acquire();
    }

    /**
     * Exception-safe release
     */
    public void release() {
        Log.d("PowerWakeLock", "releasePower " + name);
        if (wakeLock == null) {
            Log.e("PowerWakeLock", "null mWakeLock " + name, new Exception());
            return;
        } else if (wakeLock.isHeld() == false) {
            Log.e("PowerWakeLock", "mWakeLock " + name + " not hold", new Exception());
            return;
        }
        wakeLock.release();
    }

    /**
     * This function should be called before the object being released!
     */
    public void destroy() {
        Log.d("PowerWakeLock", "destroy " + name);
        release();
        wakeLock = null;
    }
}
