/*
 * Builds a DozeController and all of its collaborators from a DozeService. It fetches the sensor
 * and alarm services from the application context and creates one clock host, which is also
 * registered on the service. It also creates settings objects, a Handler and a delayed wake lock,
 * which are shared across the pieces it builds. The event source chains the service through
 * WrappedDozeEventListener, DozeSensorSelector and DozeSourceBuilder. The controller is built
 * first because every trigger takes it, and the triggers are attached afterwards through
 * setTriggers.
 */
package com.htc.doze;

import android.app.AlarmManager;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;

import com.htc.doze.DozeController.DozeEventSource;
import com.htc.doze.DozeController.DozeTrigger;
import com.htc.doze.clock.AodClockHost;
import com.htc.doze.util.DelayedWakeLock;
import com.htc.doze.util.DozeSettings;
import com.htc.doze.util.WakeLocker;

public class DozeComponentFactory {

    public DozeComponentFactory() {
    }

    public DozeController createDozeController(DozeService dozeService) {
        Context context = dozeService.getApplicationContext();
        SensorManager sensorManager = context.getSystemService(SensorManager.class);
        AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
        AodClockHost aodClockHost = new AodClockHost(context);
        // The same AodClockHost instance acts as the service's clock host, the listener's DozeUi
        // and the UI passed to both UI triggers.
        dozeService.setClockHost(aodClockHost);
        DozeSettings settings = new DozeSettings(context);
        DozeSettingsProvider settingsProvider = new DozeSettingsProvider(context);
        // A no-argument Handler binds to the Looper of the calling thread, so this must run on a
        // thread that has one.
        Handler handler = new Handler();
        // One wake lock, tagged "Doze", is shared by the controller and every trigger that takes a
        // WakeLocker.
        DelayedWakeLock dozeWakeLock = new DelayedWakeLock(handler, WakeLocker.create(context, "Doze"));
        // The resulting source feeds the controller and is also passed to the screen-state and
        // light triggers.
        DozeEventSource eventSource = DozeSourceBuilder.build(DozeSensorSelector.select( new WrappedDozeEventListener(
                dozeService, aodClockHost), settingsProvider), settingsProvider);

        DozeController machine = new DozeController(eventSource, settings, dozeWakeLock);
        // Both UI triggers get the same host and alarm manager; the AodUiController one returns
        // early from transitions unless the machine is in AOD mode.
        DozeTrigger[] triggers = new DozeTrigger[] {
                new DozeAlarmTrigger(handler, machine, alarmManager),
                createTriggers(context, sensorManager, aodClockHost, alarmManager, settings, settingsProvider, handler, dozeWakeLock, machine),
                createTimeoutUi(context, aodClockHost, dozeWakeLock, machine, handler, alarmManager),
                createAodController(context, aodClockHost, dozeWakeLock, machine, handler, alarmManager),
                createScreenStateTrigger(eventSource),
                createLightTrigger(context, eventSource, sensorManager, handler)
        };
        machine.setTriggers(triggers);
        return machine;
    }

    private DozeTrigger createScreenStateTrigger(DozeEventSource eventSource ) {
      return new DozeStateSwitch(eventSource);
    }

    private DozeTrigger createLightTrigger(Context context, DozeEventSource eventSource, 
                                           SensorManager sensorManager, Handler handler) {
      Sensor sensor = SensorLookup.findSensor(sensorManager, "android.sensor.light");
      return new DozeLightTrigger(context, eventSource, sensorManager, sensor, handler);
    }

    /**
     * Reorders its parameters into the DozeTriggers constructor order and always passes true as
     * the final argument.
     */
    private DozeTriggers createTriggers(Context context, SensorManager sensorManager, DozeUi ui, 
                                          AlarmManager alarmManager, DozeSettings dozeSettings, 
                                          DozeSettingsProvider dozeSettingsProvider, Handler handler, 
                                          WakeLocker dozeWakeLock, DozeController machine) {
      return new DozeTriggers(context, machine, ui, 
                               alarmManager, dozeSettings, 
                               dozeSettingsProvider, sensorManager, handler, dozeWakeLock, true);
    }

    /**
     * This is a plain DozeUiBase, the same base class that AodUiController extends.
     */
    private DozeTrigger createTimeoutUi(Context context, DozeUi aodClockHost, 
                                    WakeLocker dozeWakeLock, DozeController machine, 
                                    Handler handler, AlarmManager alarmManager) {
      return new DozeUiBase(context, alarmManager, machine, dozeWakeLock, aodClockHost, handler);
    }

    private DozeTrigger createAodController(Context context, DozeUi aodClockHost, 
                                            WakeLocker dozeWakeLock, DozeController machine, 
                                            Handler handler, AlarmManager alarmManager) {
      return new AodUiController(context, alarmManager, machine, dozeWakeLock, aodClockHost, handler);
    }

}
