/*
 * Robolectric tests that run DozeService through DreamHost, feed it sensor readings through the
 * shadow sensor manager, and move the main looper's clock to fire handler delays and alarms. Each
 * test then checks the machine state, the doze screen state, the clock view and the pending
 * alarms. setUp puts every test at 12:00:30 on Wednesday 16 December 2026. Tests write settings
 * such as always-on before DreamHost.start().
 */
package com.htc.doze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.htc.doze.DozeController.DozeMode;
import com.htc.doze.battery.BatteryController;
import com.htc.doze.util.DozeSettings;
import com.htc.doze.view.AodClockView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DozeServiceTest {

    private Application app;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // Lets alarms that the dream schedules fire when advance() moves the clock past them; the
        // pause, tick and wake tests depend on it.
        ShadowAlarmManager.setAutoSchedule(true);
        // Noon, inside the default always-on schedule (07:00 to 22:00 every day).
        setWallClock(16, 12, 0);
    }

    @After
    public void releaseBattery() {
        // @After runs even when a test fails, so the battery controller is released after each
        // one.
        BatteryController.getInstance(app).release(app);
    }

    @Test
    public void dreamDozesInTimeoutModeAndShowsTheClockInAlwaysOnModeUntilItStops() throws Exception {
        DozeService service = DreamHost.start();
        assertEquals(DozeMode.DOZE, service.machine.getState());
        // Timeout mode starts in DOZE with nothing shown, so the screen is off.
        assertEquals(Display.STATE_OFF, service.getDozeScreenState());
        DreamHost.stop(service);

        setAlwaysOn(true);
        service = DreamHost.start();
        AodClockView clock = (AodClockView) service.clockHost.getView();
        // With always-on set, INITIALIZED passes on to DOZE_AOD and the screen dozes with the
        // clock visible.
        assertEquals(DozeMode.DOZE_AOD, service.machine.getState());
        assertEquals(Display.STATE_DOZE, service.getDozeScreenState());
        assertTrue(clock.isAttachedToWindow());
        assertEquals(1f, clock.getAlpha(), 0f);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 57)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        // Delivers the broadcast before the battery text is read, so level 57 shows as 57%.
        ShadowLooper.idleMainLooper();
        assertEquals("57%", clock.batteryPercentText.getText().toString());
        // The alarm pending while the clock shows is the next minute tick.
        assertNotNull(alarms.peekNextScheduledAlarm());

        DreamHost.stop(service);
        // Stopping reaches FINISH and must leave no alarm and no registered receiver behind.
        assertEquals(DozeMode.FINISH, service.machine.getState());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());

        // Releasing again through a reference that is already released does nothing.
        BatteryController battery = BatteryController.getInstance(app);
        // Neither call may throw.
        battery.release(app);
        battery.release(app);
    }

    @Test
    public void pulseRunsTheProximityCheckShowsTheClockAndEndsAfterFifteenQuietSeconds() throws Exception {
        Sensor proximity = addSensor(Sensor.TYPE_PROXIMITY);
        Sensor pickUp = addSensor(25);
        DozeService service = DreamHost.start();
        View clock = service.clockHost.getView();

        app.sendBroadcast(new Intent("com.htc.doze.pulse"));
        ShadowLooper.idleMainLooper();
        // A NEAR reading during the check before the pulse keeps the machine in DOZE.
        send(proximity, 0f);
        assertEquals(DozeMode.DOZE, service.machine.getState());

        send(pickUp, 1f);
        // The FAR reading after a pick-up lets the pulse start.
        send(proximity, 5f);
        assertEquals(DozeMode.DOZE_PULSING, service.machine.getState());
        assertEquals(1f, clock.getAlpha(), 0f);
        assertEquals(Display.STATE_DOZE, service.getDozeScreenState());
        TextView hour = clock.findViewById(R.id.text_current_clock_hour);
        assertNotEquals("", hour.getText().toString());

        // Timeline: the touch at 10 s restarts the 15 s timeout, so at 20 s the pulse is still on
        // and at 25 s it ends. Without the touch it would have ended at 15 s.
        advance(10_000);
        long now = SystemClock.uptimeMillis();
        clock.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        advance(10_000);
        assertEquals(DozeMode.DOZE_PULSING, service.machine.getState());
        advance(5_000);
        // DOZE_PULSE_DONE moves on by itself, so the machine is back in DOZE.
        assertEquals(DozeMode.DOZE, service.machine.getState());
        assertEquals(0f, clock.getAlpha(), 0f);
        assertEquals(Display.STATE_OFF, service.getDozeScreenState());
        DreamHost.stop(service);
    }

    @Test
    public void alwaysOnMinuteTicksRefreshTheClockAndEveryFifthSlidesIt() throws Exception {
        setAlwaysOn(true);
        DozeService service = DreamHost.start();
        AodClockView clock = (AodClockView) service.clockHost.getView();
        int margin = new DozeSettings(app).getLayoutMarginTop();

        for (int minute = 1; minute <= 5; minute++) {
            long tick = alarms.peekNextScheduledAlarm().triggerAtTime;
            // Cleared so the assertion passes only if the tick wrote the minute again.
            clock.currentMinuteText.setText("");
            advance(tick - SystemClock.elapsedRealtime());
            // Starting at 12:00:30, tick k lands at 12:0k, so the minute text reads 01 to 05.
            assertEquals(String.format("%02d", minute), clock.currentMinuteText.getText().toString());
            assertTrue(alarms.peekNextScheduledAlarm().triggerAtTime > tick);
            // The top margin is unchanged for ticks 1 to 4 and differs only after the fifth.
            assertEquals(minute == 5, margin != new DozeSettings(app).getLayoutMarginTop());
        }
        DreamHost.stop(service);
    }

    @Test
    public void proximityPausesTheAlwaysOnClockAndBringsItBack() throws Exception {
        Sensor proximity = addSensor(Sensor.TYPE_PROXIMITY);
        setAlwaysOn(true);
        DozeService service = DreamHost.start();
        AodClockView clock = (AodClockView) service.clockHost.getView();

        send(proximity, 0f);
        // NEAR while the clock shows starts a pause rather than ending the clock at once.
        assertEquals(DozeMode.DOZE_AOD_PAUSING, service.machine.getState());
        advance(10_000);
        assertEquals(DozeMode.DOZE_AOD_PAUSED, service.machine.getState());
        assertEquals(Display.STATE_OFF, service.getDozeScreenState());
        // No tick is pending while paused.
        assertNull(alarms.peekNextScheduledAlarm());

        clock.currentMinuteText.setText("");
        send(proximity, 5f);
        assertEquals(DozeMode.DOZE_AOD, service.machine.getState());
        assertEquals(Display.STATE_DOZE, service.getDozeScreenState());
        // FAR resumes DOZE_AOD and writes the minute at once, without waiting for a tick.
        assertNotEquals("", clock.currentMinuteText.getText().toString());
        assertNotNull(alarms.peekNextScheduledAlarm());
        DreamHost.stop(service);
    }

    @Test
    public void carModeEndsTheDozeAndUserSwitchRegistersTheSensorsAgain() throws Exception {
        UiModeManager uiMode = app.getSystemService(UiModeManager.class);
        // In car mode the dream ends itself at once: the machine is already in FINISH when start
        // returns.
        shadowOf(uiMode).setCurrentModeType(Configuration.UI_MODE_TYPE_CAR);
        DozeService inCar = DreamHost.start();
        assertEquals(DozeMode.FINISH, inCar.machine.getState());
        assertTrue(ended(inCar));
        shadowOf(uiMode).setCurrentModeType(Configuration.UI_MODE_TYPE_NORMAL);

        Sensor pickUp = addSensor(25);
        // Every listener registration fails while the dream starts, so the pick-up sensor is
        // registered only by the user-switch reset below.
        sensors().setForceListenersToFail(true);
        DozeService service = DreamHost.start();
        sensors().setForceListenersToFail(false);
        app.sendBroadcast(new Intent(Intent.ACTION_USER_SWITCHED));
        ShadowLooper.idleMainLooper();
        send(pickUp, 1f);
        assertEquals(DozeMode.DOZE_PULSING, service.machine.getState());
        assertFalse(ended(service));

        // Entering car mode during the dream ends it too.
        app.sendBroadcast(new Intent(UiModeManager.ACTION_ENTER_CAR_MODE));
        ShadowLooper.idleMainLooper();
        assertEquals(DozeMode.FINISH, service.machine.getState());
        assertTrue(ended(service));
    }

    /** The dream has ended itself when its dream activity is finishing. */
    private static boolean ended(DozeService service) {
        return ((Activity) service.getWindow().getContext()).isFinishing();
    }

    @Test
    public void screenStateFollowsTheStatesAndTheLightSensor() throws Exception {
        Sensor light = addSensor(Sensor.TYPE_LIGHT);
        Sensor proximity = addSensor(Sensor.TYPE_PROXIMITY);
        setAlwaysOn(true);
        DozeService service = DreamHost.start();
        assertEquals(Display.STATE_DOZE, service.getDozeScreenState());

        // 0.5 lux is below the 1 lux threshold and 40 is above it.
        send(light, 0.5f);
        assertEquals(Display.STATE_OFF, service.getDozeScreenState());
        send(light, 40f);
        assertEquals(Display.STATE_DOZE, service.getDozeScreenState());

        send(light, 0.5f);
        send(proximity, 0f);
        advance(10_000);
        assertEquals(Display.STATE_OFF, service.getDozeScreenState());
        // While paused the light listener is not registered, so bright light does not turn the
        // screen on; only FAR does.
        send(light, 40f);
        assertEquals(Display.STATE_OFF, service.getDozeScreenState());
        send(proximity, 5f);
        assertEquals(Display.STATE_DOZE, service.getDozeScreenState());
        DreamHost.stop(service);
    }

    @Test
    public void alwaysOnSleepsOutsideTheScheduleAndWakesAtItsStart() throws Exception {
        setAlwaysOn(true);
        // 06:00:30 on the 17th, with the default start of 07:00 and an end set to 07:02, is
        // outside the window.
        setWallClock(17, 6, 0);
        new DozeSettings(app).setHourlyEnd(wallClock(17, 7, 2));
        DozeService service = DreamHost.start();
        assertEquals(DozeMode.DOZE_REQUEST_SLEEP, service.machine.getState());
        assertEquals(Display.STATE_OFF, service.getDozeScreenState());
        // Robolectric's elapsed and wall clocks are one clock: the wake alarm is at 07:00.
        long wake = alarms.peekNextScheduledAlarm().triggerAtTime;
        assertEquals(wallClock(17, 7, 0), wake);

        advance(wake - SystemClock.elapsedRealtime());
        // At 07:00 the window opens and the clock returns.
        assertEquals(DozeMode.DOZE_AOD, service.machine.getState());
        assertEquals(Display.STATE_DOZE, service.getDozeScreenState());
        // Two minutes later it is 07:02 and the window has closed, so the next wake is 07:00 on
        // the 18th.
        advance(2 * 60_000);
        assertEquals(DozeMode.DOZE_REQUEST_SLEEP, service.machine.getState());
        assertEquals(wallClock(18, 7, 0), alarms.peekNextScheduledAlarm().triggerAtTime);
        DreamHost.stop(service);
    }

    @Test
    public void neverSleepsWithTheScheduleOffOrInTimeoutMode() throws Exception {
        setWallClock(17, 6, 0);
        DozeService service = DreamHost.start();
        // Timeout mode ignores the schedule, even outside its window.
        assertEquals(DozeMode.DOZE, service.machine.getState());
        DreamHost.stop(service);

        setAlwaysOn(true);
        new DozeSettings(app).setScheduleEnabled(false);
        service = DreamHost.start();
        // With the schedule off, always-on shows the clock at 06:00 as well.
        assertEquals(DozeMode.DOZE_AOD, service.machine.getState());
        DreamHost.stop(service);
    }

    /**
     * Sets the wall clock to hour:minute:30 on that day of December 2026 (the 16th is a
     * Wednesday). Robolectric's clock only moves forward.
     */
    static void setWallClock(int day, int hour, int minute) {
        // The extra 30 s leaves the next minute boundary 30 s away.
        SystemClock.setCurrentTimeMillis(wallClock(day, hour, minute) + 30_000);
    }

    static long wallClock(int day, int hour, int minute) {
        Calendar time = Calendar.getInstance();
        // clear() zeroes seconds and milliseconds, so the result falls exactly on the minute in
        // the default time zone.
        time.clear();
        time.set(2026, Calendar.DECEMBER, day, hour, minute);
        return time.getTimeInMillis();
    }

    private void setAlwaysOn(boolean on) {
        // Stored in Settings.Secure; tests set it before DreamHost.start().
        Settings.Secure.putInt(app.getContentResolver(), "doze_always_on", on ? 1 : 0);
    }

    static Sensor addSensor(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        // With a maximum range of 5, a reading of 5 is FAR and 0 is NEAR.
        shadowOf(sensor).setMaximumRange(5f);
        sensors().addSensor(sensor);
        return sensor;
    }

    static void send(Sensor sensor, float value) {
        sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] { value }).build(), sensor);
        // Runs posted work so the assertions see the effects of the event.
        ShadowLooper.idleMainLooper();
    }

    private static ShadowSensorManager sensors() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class));
    }

    private static void advance(long millis) {
        // Moves the clock forward by millis and runs every handler message and alarm that falls
        // due in that span.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }
}
