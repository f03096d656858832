/*
 * Drives SensorController with fake sensors and records what it reports: the reason of each
 * pick-up report and each proximity value. One test covers how pick-up reports are held back, and
 * the other covers how a proximity check takes the sensor away from the listener.
 */
package com.htc.doze;

import static com.htc.doze.DozeServiceTest.addSensor;
import static com.htc.doze.DozeServiceTest.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.htc.doze.util.WakeLocker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SensorControllerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Integer> pickUps = new ArrayList<>();
    private final List<Boolean> proximity = new ArrayList<>();
    /**
     * The pick-up callback keeps only the reason, and the proximity callback keeps each reported
     * value.
     */
    private final SensorController controller = new SensorController(app, null,
            app.getSystemService(SensorManager.class), new DozeSettingsProvider(app), null,
            WakeLocker.create(app, "test"), (reason, checked, x, y) -> pickUps.add(reason), proximity::add);

    @Test
    public void pickUpReportsAreDebouncedAndHeldWhilePulsing() {
        Sensor pickUp = addSensor(25);
        controller.setProximityEnabled(true);
        send(pickUp, 1f);
        send(pickUp, 1f);
        // Two quick events give one report, with reason 3.
        assertEquals(List.of(3), pickUps);

        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        controller.setPulsing(false);
        send(pickUp, 1f);
        // Even a second later, with pulsing turned off, no new report comes. Only reset lets the
        // next event through.
        assertEquals(1, pickUps.size());
        controller.reset();
        send(pickUp, 1f);
        assertEquals(2, pickUps.size());
    }

    @Test
    public void proximityListenerStopsWhileACheckHoldsTheSensor() {
        Sensor sensor = addSensor(Sensor.TYPE_PROXIMITY);
        controller.setAodActive(true);
        send(sensor, 0f);
        // A reading of 0 comes through as false, and the state getter returns the same value.
        assertEquals(List.of(false), proximity);
        assertFalse(controller.getProximityState());

        controller.setProximityMonitoring(true);
        // While monitoring holds the sensor, the state reads null and readings don't reach the
        // listener.
        assertNull(controller.getProximityState());
        send(sensor, 5f);
        assertEquals(1, proximity.size());
        controller.setProximityMonitoring(false);
        send(sensor, 5f);
        // Once monitoring ends, the listener gets readings again, so the reading of 5 arrives as
        // true.
        assertEquals(List.of(false, true), proximity);
    }
}
