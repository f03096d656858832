/*
 * Opens the always-on display screen under Robolectric and checks its two mode rows, the schedule
 * checkbox, the start and end time rows and the days dialog against what they save. Raw keys in
 * Settings.Secure and Settings.System set the always-on flag and the 12- or 24-hour format before
 * the screen opens. DozeSettings reads back what the screen stored.
 */
package com.htc.doze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import com.htc.doze.util.DozeSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class TimeSetActivityTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    /**
     * Reads and writes the same stored values the screen uses, so a test can check what a click
     * saved.
     */
    private final DozeSettings settings = new DozeSettings(RuntimeEnvironment.getApplication());

    @Test
    public void opensWithOneRadioRowPerModeAndTheStoredModeChecked() {
        // Turning always-on on makes row 1 the checked row and leaves the schedule rows enabled.
        Settings.Secure.putInt(resolver, "doze_always_on", 1);
        Settings.System.putString(resolver, "time_12_24", "24");
        TimeSetActivity activity = open();

        assertEquals("Always-on display", activity.getActionBar().getTitle());
        assertEquals(2, list(activity).getChildCount());
        assertFalse(radio(activity, 0).isChecked());
        assertTrue(radio(activity, 1).isChecked());
        assertEquals("Always on", ((TextView) row(activity, 1).findViewById(R.id.title_always)).getText());
        // Nothing sets a start, end or days here, so these texts show the defaults: 07:00 to 22:00
        // on all seven days.
        assertEquals("07:00", text(activity, R.id.start_time));
        assertEquals("22:00", text(activity, R.id.end_time));
        assertEquals("Sun,Mon,Tue,Wed,Thu,Fri,Sat", text(activity, R.id.days_sub_title));
        assertTrue(activity.findViewById(R.id.start_ll).isEnabled());
    }

    @Test
    public void opensOnTheTimeoutRowWhenAlwaysOnIsOffWhateverTimeoutIsStored() {
        // A timeout of -1 is what the always-on row saves, yet with the always-on flag unset, row
        // 0 is still checked. The flag, not the timeout, picks the row.
        settings.setTimeoutSeconds(-1);
        TimeSetActivity activity = open();
        assertTrue(radio(activity, 0).isChecked());
        assertFalse(radio(activity, 1).isChecked());
    }

    @Test
    public void choosingARowSavesItsTimeoutAndAlwaysOnFlagAndEnablesTheScheduleOnlyForAlwaysOn() {
        TimeSetActivity activity = open();
        // The always-on flag is unset by default, so the schedule checkbox starts disabled.
        assertFalse(activity.findViewById(R.id.set_schedule_check).isEnabled());

        row(activity, 1).performClick();
        // Runs 250 ms of main-looper work so that anything the click queued has run before the
        // checks.
        ShadowLooper.idleMainLooper(250, java.util.concurrent.TimeUnit.MILLISECONDS);
        // The always-on row stores a timeout of -1 and the flag 1. The timeout row below stores 15
        // and 0.
        assertEquals(-1, settings.getTimeoutSeconds());
        assertEquals(1, Settings.Secure.getInt(resolver, "doze_always_on", -1));
        assertTrue(activity.findViewById(R.id.set_schedule_check).isEnabled());
        assertTrue(activity.findViewById(R.id.days_ll).isEnabled());
        assertFalse(radio(activity, 0).isChecked());

        row(activity, 0).performClick();
        assertEquals(15, settings.getTimeoutSeconds());
        assertEquals(0, Settings.Secure.getInt(resolver, "doze_always_on", -1));
        assertFalse(activity.findViewById(R.id.set_schedule_check).isEnabled());
        assertFalse(activity.findViewById(R.id.days_ll).isEnabled());

        // RecyclerView may bind row 1's holder to row 0; that must not replay row 1's choice.
        ShadowLooper.idleMainLooper(250, java.util.concurrent.TimeUnit.MILLISECONDS);
        list(activity).getAdapter().bindViewHolder(list(activity).getChildViewHolder(row(activity, 1)), 0);
        assertEquals(0, Settings.Secure.getInt(resolver, "doze_always_on", -1));
    }

    @Test
    public void scheduleRowTogglesAndSavesItsCheckBoxAndTheTimeAndDayRows() {
        Settings.Secure.putInt(resolver, "doze_always_on", 1);
        TimeSetActivity activity = open();
        CheckBox check = activity.findViewById(R.id.set_schedule_check);

        // The schedule starts checked, so the first click clears it and disables the time and day
        // rows along with it.
        activity.findViewById(R.id.display_set_schedule_layout).performClick();
        assertFalse(check.isChecked());
        assertFalse(settings.isScheduleEnabled());
        assertFalse(activity.findViewById(R.id.start_ll).isEnabled());
        assertFalse(activity.findViewById(R.id.days_sub_title).isEnabled());

        activity.findViewById(R.id.display_set_schedule_layout).performClick();
        assertTrue(settings.isScheduleEnabled());
        assertTrue(activity.findViewById(R.id.end_ll).isEnabled());
    }

    @Test
    public void startAndEndRowsPickATimeThatIsSavedAndShownIn12Or24HourForm() {
        Settings.System.putString(resolver, "time_12_24", "12");
        TimeSetActivity activity = open();

        pickTime(activity, R.id.start_ll, 22, 30);
        // 12-hour text puts AM or PM right after the minutes, with no space.
        assertEquals("10:30PM", text(activity, R.id.start_time));
        Calendar start = Calendar.getInstance();
        // The start is stored as a time in milliseconds. Only its hour and minute in the default
        // zone are checked.
        start.setTimeInMillis(settings.getHourlyStart());
        assertEquals(22, start.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, start.get(Calendar.MINUTE));

        // The format setting is read again when the end time is shown, so the end row uses 24-hour
        // text even though the screen opened in 12-hour form.
        Settings.System.putString(resolver, "time_12_24", "24");
        pickTime(activity, R.id.end_ll, 6, 5);
        assertEquals("06:05", text(activity, R.id.end_time));
    }

    @Test
    public void daysDialogSavesTheChosenDaysAndRefusesNone() {
        TimeSetActivity activity = open();
        AlertDialog dialog = openDays(activity);
        // Items count from Sunday at 0, so tapping 0 and 6 clears Sunday and Saturday from the
        // default seven days.
        tapDay(dialog, 0);
        tapDay(dialog, 6);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        // Item i maps to bit i. Monday to Friday are bits 1 to 5, which is 0b0111110, or 62.
        assertEquals(0b0111110, settings.getDays());
        assertEquals("Mon,Tue,Wed,Thu,Fri", text(activity, R.id.days_sub_title));

        dialog = openDays(activity);
        // Clearing the remaining five days leaves none. OK then shows a toast, keeps the dialog
        // open and leaves the stored days as they were.
        for (int day = 1; day <= 5; day++) {
            tapDay(dialog, day);
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("You must choose one day", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertEquals(0b0111110, settings.getDays());
    }

    @Test
    public void upButtonLeavesTheScreen() {
        TimeSetActivity activity = open();
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    private static TimeSetActivity open() {
        // setup takes the activity through create, start and resume and makes it visible, so the
        // list has laid out its rows.
        return Robolectric.buildActivity(TimeSetActivity.class).setup().get();
    }

    private static void pickTime(TimeSetActivity activity, int rowId, int hour, int minute) {
        activity.findViewById(rowId).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
    }

    private static AlertDialog openDays(TimeSetActivity activity) {
        activity.findViewById(R.id.days_ll).performClick();
        ShadowLooper.idleMainLooper();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void tapDay(AlertDialog dialog, int day) {
        // Position and id are both the day index, and no item view is passed.
        dialog.getListView().performItemClick(null, day, day);
    }

    private static RecyclerView list(TimeSetActivity activity) {
        return activity.findViewById(R.id.display_list);
    }

    private static android.view.View row(TimeSetActivity activity, int position) {
        // A child index matches the adapter position only while every row is on screen and the
        // list is not scrolled, as holds for these two rows.
        return list(activity).getChildAt(position);
    }

    private static RadioButton radio(TimeSetActivity activity, int position) {
        return row(activity, position).findViewById(R.id.radioButton);
    }

    private static String text(TimeSetActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
