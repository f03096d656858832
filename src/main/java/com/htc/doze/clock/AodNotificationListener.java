/*
 * Runs a notification listener that is created in-process with a Context rather than bound by the
 * system. The static block looks up the hidden registerAsSystemService and
 * unregisterAsSystemService methods by reflection. The constructor attaches the context and
 * registers, and onDestroy unregisters. If a lookup fails, its Method stays null and that step is
 * skipped without error.
 */
package com.htc.doze.clock;

import android.content.ComponentName;
import android.content.Context;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.htc.doze.DozeLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class AodNotificationListener extends NotificationListenerService {

    private final Context context;
    private static Method registerMethod = null;
    private static Method unregisterMethod = null;

    static {
        try {
            registerMethod = NotificationListenerService.class.getDeclaredMethod("registerAsSystemService", Context.class, ComponentName.class, int.class);
            unregisterMethod = NotificationListenerService.class.getDeclaredMethod("unregisterAsSystemService");
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    public AodNotificationListener(Context context) {
        this.context = context;
        registerService(this.context);
    }

    @Override
    public void onDestroy() {
        unregisterService();
    }

    @Override
    public StatusBarNotification[] getActiveNotifications() {
        // Returns null instead of throwing when the framework call fails, so callers must handle a
        // null array.
        StatusBarNotification[] sbns = null;
        try {
            sbns = super.getActiveNotifications();
        } catch (Exception e) {
            DozeLog.logError("AodNotificationService: " + e.toString());
        }
        return sbns;
    }

    @Override
    public StatusBarNotification[] getActiveNotifications(String[] key) {
        return super.getActiveNotifications(key);
    }

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn, RankingMap ranking) {
        super.onNotificationPosted(sbn, ranking);
    }

    private void registerService(Context context) {
        // The base context is attached before registering, since this listener is not created by
        // the system and otherwise has none.
        attachBaseContext(context);
        if (registerMethod != null) {
            ComponentName cn = new ComponentName(context.getPackageName(), getClass().getCanonicalName());
            try {
                // Passes this service itself as the Context, its own class as the component and -1
                // as the int argument. Failures are only printed.
                registerMethod.invoke(this, this, cn, -1);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }

    private void unregisterService() {
        if (unregisterMethod != null) {
            try {
                unregisterMethod.invoke(this);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }

}
