/*
 * Reads and writes doze settings. Most values live in a private preferences file, while the
 * doze-enabled and always-on flags come from secure system settings. All setters share one editor
 * and call apply, so a new value is visible to getters at once and is written to disk in the
 * background. The hour bounds default to "HH:mm" text but are written back as millisecond strings,
 * and parseTime accepts both forms.
 */
package com.htc.doze.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.htc.doze.DozeLog;

import java.util.Calendar;

public class DozeSettings {
    Context context;
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    public DozeSettings(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences("DozeServicePrefs", Context.MODE_PRIVATE);
        this.editor = prefs.edit();
    }

    private boolean isAlwaysOnEnabledForUser(int user) {
        // Calls the hidden Settings.Secure.getIntForUser through reflection with a default of 0
        // for this user; only a stored 1 counts as enabled.
        int alwaysOnEnabled = (int) Reflection.invokeStaticWithResolver(
                "android.provider.Settings$Secure",
                "getIntForUser",
                context.getContentResolver(),
                "doze_always_on",
                0,
                user);
        DozeLog.logDebug("AmbientDisplayConfiguration: alwaysOnEnabled result= " + alwaysOnEnabled);
        return alwaysOnEnabled == 1;
    }

    public boolean isAlwaysOnEnabled() {
        return isAlwaysOnEnabledForUser(currentUserId);
    }

    public boolean isAvailable() {
        return true;
    }

    public int getTimeoutSeconds() {
        return prefs.getInt("key_timeout_seconds", 15);
    }

    public void setTimeoutSeconds(int timeoutSeconds) {
        editor.putInt("key_timeout_seconds", timeoutSeconds);
        editor.apply();
    }

    public boolean isScheduleEnabled() {
        return prefs.getBoolean("key_set_schedule", true);
    }

    public void setScheduleEnabled(boolean enabled) {
        editor.putBoolean("key_set_schedule", enabled);
        editor.apply();
    }

    public int getDozeEnabled() {
        // Defaults to 1 when the key has never been set, so doze reads as on.
        return Settings.Secure.getInt(context.getContentResolver(), "doze_enabled", 1);
    }

    public void setDozeEnabled(boolean enabled) {
        // Writing secure settings needs WRITE_SECURE_SETTINGS; without it the platform throws
        // SecurityException.
        Settings.Secure.putInt(context.getContentResolver(), "doze_enabled", enabled ? 1 : 0);
    }

    public long getHourlyStart() {
        return parseTime(prefs.getString("key_hourly_start", "07:00"));
    }

    public void setHourlyStart(long time) {
        // Stored as a decimal millisecond string rather than "HH:mm"; parseTime reads this form
        // back with Long.parseLong.
        editor.putString("key_hourly_start", String.valueOf(time));
        editor.apply();
    }

    public long getHourlyEnd() {
        return parseTime(prefs.getString("key_hourly_end", "22:00"));
    }

    public void setHourlyEnd(long time) {
        editor.putString("key_hourly_end", String.valueOf(time));
        editor.apply();
    }

    public int getDays() {
        return prefs.getInt("key_days", 127);
    }

    public void setDays(int days) {
        editor.putInt("key_days", days);
        editor.apply();
    }

    public int getClockStyle() {
        return prefs.getInt("key_choose_clock_style", 0);
    }

    public void setClockStyle(int style) {
        editor.putInt("key_choose_clock_style", style);
        editor.apply();
    }

    public int getLayoutMarginTop() {
        return prefs.getInt("key_layout_margin_top", 180);
    }

    public void setLayoutMarginTop(int margin) {
        editor.putInt("key_layout_margin_top", margin);
        editor.apply();
    }

    /**
     * Text with a colon becomes today's date at that hour and minute in the default zone, with
     * seconds and milliseconds zeroed: "07:00" gives today at 07:00:00.000. Text without a colon
     * is read as epoch milliseconds, as the setters store it, so a saved time keeps its original
     * date.
     */
    private long parseTime(String timeString) {
        String[] parts = timeString.split(":");
        if(parts!=null && parts.length>1) {
            final Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0]));
            calendar.set(Calendar.MINUTE, Integer.parseInt(parts[1]));
            calendar.set(Calendar.MILLISECOND, 0);
            calendar.set(Calendar.SECOND, 0);
            return calendar.getTimeInMillis();
        }else{
            return Long.parseLong(timeString);
        }
    }

    /**
     * Read once at class load from UserHandle.USER_CURRENT via reflection; getStaticInt yields 0
     * if the field cannot be read.
     */
    private final static int currentUserId = Reflection.getStaticInt("android.os.UserHandle", "USER_CURRENT");
}
