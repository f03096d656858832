/*
 * Brings DozeService up and down under Robolectric without the system dream manager. start
 * registers a proxy dream manager, creates the service and attaches it through its binder, then
 * runs the main looper so that the proxy's startDreamActivity call builds and sets up the dream
 * activity. stop detaches through the same binder interface.
 */
package com.htc.doze;

import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IRemoteCallback;
import android.os.RemoteException;
import android.service.dreams.DreamActivity;
import android.service.dreams.DreamService;
import android.service.dreams.IDreamManager;
import android.service.dreams.IDreamService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.Proxy;

/**
 * Starts and stops DozeService as Android's dream manager does: it binds the dream, attaches it
 * with dozing allowed, and starts the dream activity whose window the dream shows.
 */
final class DreamHost {

    private DreamHost() {}

    static DozeService start() throws RemoteException {
        // A dynamic proxy answers every IDreamManager call. Only startDreamActivity does anything,
        // and every call returns null.
        IDreamManager manager = (IDreamManager) Proxy.newProxyInstance(DreamHost.class.getClassLoader(),
                new Class<?>[] { IDreamManager.class }, (proxy, method, args) -> {
                    if (method.getName().equals("startDreamActivity")) {
                        ActivityController<DreamActivity> activity =
                                Robolectric.buildActivity(DreamActivity.class, (Intent) args[0]);
                        // The system starts the dream activity with its own dream theme.
                        activity.get().setTheme(com.android.internal.R.style.Theme_Dream);
                        activity.setup();
                    }
                    return null;
                });
        // Registered under DREAM_SERVICE so that the dream finds this proxy when it looks up its
        // manager.
        ShadowServiceManager.addBinderService(DreamService.DREAM_SERVICE, IDreamManager.class, manager);
        DozeService service = Robolectric.buildService(DozeService.class).create().get();
        dream(service).attach(new Binder(), true, false, new IRemoteCallback.Stub() {
            @Override
            public void sendResult(Bundle data) {
            }
        });
        // Runs the main-looper work that attach queued, so the dream activity started through the
        // proxy exists by the time start returns.
        ShadowLooper.idleMainLooper();
        return service;
    }

    static void stop(DozeService service) throws RemoteException {
        dream(service).detach();
        ShadowLooper.idleMainLooper();
    }

    private static IDreamService dream(DozeService service) {
        // onBind gives the dream's binder, and asInterface wraps it so that attach and detach are
        // called as the dream manager calls them.
        return IDreamService.Stub.asInterface(service.onBind(new Intent()));
    }
}
