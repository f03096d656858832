/*
 * Builds AodClockHost under Robolectric at a fixed wall clock and reads the texts and visibility
 * of its AodClockView. A test makes a new host after changing the clock style or the world clock
 * package, and refresh fills in the time, date and notification icons. Notifications go in through
 * the host's own listener, reached by reflection. The travel clock reads its home city from a
 * provider registered under the weather library's authority.
 */
package com.htc.doze.clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;

import com.htc.doze.util.DozeSettings;
import com.htc.doze.view.AodClockView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class AodClockHostTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void everyClockStyleBuildsWithItsFontsAndShowsTheTimeIn12Or24HourForm() {
        // 13:07 in the default zone gives a two-digit hour in 24-hour form and 1 PM in 12-hour
        // form.
        setWallClock(TimeZone.getDefault(), 13, 7);
        Settings.System.putString(app.getContentResolver(), "time_12_24", "24");
        AodClockHost host = new AodClockHost(app);
        AodClockView view = (AodClockView) host.getView();
        host.refresh();
        assertEquals("13", view.currentHourText.getText().toString());
        assertEquals("07", view.currentMinuteText.getText().toString());
        assertEquals("", view.currentAmPmText.getText().toString());
        // 24-hour form leaves the AM/PM text empty, and the default style shows the date as
        // weekday and day.
        assertEquals("WED 16", view.currentDateText.getText().toString());

        Settings.System.putString(app.getContentResolver(), "time_12_24", "12");
        host.refresh();
        assertEquals("01", view.currentHourText.getText().toString());
        assertEquals("PM", view.currentAmPmText.getText().toString());

        for (int style = 1; style <= 3; style++) {
            new DozeSettings(app).setClockStyle(style);
            host = new AodClockHost(app);
            view = (AodClockView) host.getView();
            host.refresh();
            // Only styles 2 and 3 have an analog face, while all three show the weekday, month and
            // day.
            assertEquals(style >= 2, view.analogClockView != null);
            assertEquals("WED, DEC 16", view.currentDateText.getText().toString());
        }

        // Chinese dates join the month and day: style 1 as text, style 2 beside its analog face.
        Locale.setDefault(Locale.CHINA);
        for (int style = 1; style <= 2; style++) {
            new DozeSettings(app).setClockStyle(style);
            host = new AodClockHost(app);
            host.refresh();
            assertEquals("周三,12月16", ((AodClockView) host.getView()).currentDateText.getText().toString());
        }
    }

    @Test
    public void showsOneIconPerPackageAndPlusNPastFour() throws Exception {
        AodClockHost host = new AodClockHost(app);
        AodClockView view = (AodClockView) host.getView();
        // The shadow of the host's own listener feeds it notifications, as the system would.
        AodNotificationListener listener = listener(host);
        for (String pkg : new String[] { "a", "b", "b" }) {
            // Three notifications come from two packages. The second one from b adds no icon, so
            // icon 1 shows and icon 2 stays gone.
            shadowOf(listener).addActiveNotification(pkg, 1, notification());
        }
        host.refresh();
        assertEquals(View.VISIBLE, view.statusbarIcons[1].getVisibility());
        assertEquals(View.GONE, view.statusbarIcons[2].getVisibility());
        assertEquals(View.GONE, view.statusbarMoreText.getVisibility());

        for (String pkg : new String[] { "c", "d", "e", "f" }) {
            shadowOf(listener).addActiveNotification(pkg, 1, notification());
        }
        host.refresh();
        assertEquals(View.VISIBLE, view.statusbarIcons[2].getVisibility());
        assertEquals(View.GONE, view.statusbarIcons[3].getVisibility());
        // Six packages are now active: icon 2 shows, icon 3 stays gone, and the +3 text stands for
        // the packages left over.
        assertEquals("+3", view.statusbarMoreText.getText().toString());
        assertEquals(View.VISIBLE, view.statusbarMoreText.getVisibility());
    }

    @Test
    public void travelClockShowsOnlyForAnotherHomeZoneWithTheWorldClockEnabled() {
        // Registers Locations under the authority of WeatherUtility.LOCATION_URI, so loadLocations
        // queries it.
        Robolectric.setupContentProvider(Locations.class, "com.htc.lib2.weather");
        // 09:05 in Tokyo, the zone the provider gives the world clock's home city.
        setWallClock(TimeZone.getTimeZone("Asia/Tokyo"), 9, 5);
        Settings.System.putString(app.getContentResolver(), "time_12_24", "24");
        // With no world clock package installed, the host builds no travel clock, so its home hour
        // text is null.
        assertNull(((AodClockView) new AodClockHost(app).getView()).homeHourText);

        installWorldClock(false);
        // A package that is installed but disabled counts as absent.
        assertNull(((AodClockView) new AodClockHost(app).getView()).homeHourText);

        installWorldClock(true);
        AodClockHost host = new AodClockHost(app);
        AodClockView view = (AodClockView) host.getView();
        host.refresh();
        // The home city is shown in upper case, with its time in Tokyo's zone.
        assertEquals("TOKYO", view.homeLocationText.getText().toString());
        assertEquals("09", view.homeHourText.getText().toString());
        assertEquals("05", view.homeMinuteText.getText().toString());
    }

    /**
     * The weather locations that the world clock stores: its home city is Tokyo.
     */
    public static class Locations extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor rows = new MatrixCursor(new String[] { "name", "code", "timezoneId", "latitude", "longitude" });
            // WeatherUtility passes the app name as the only selection argument. Only the world
            // clock's home key gets the Tokyo row; any other key gets an empty cursor.
            if ("com.htc.android.worldclock.home".equals(args[0])) {
                // Values follow the column order above, and the column names are the ones
                // WeatherUtility reads.
                rows.addRow(new Object[] { "Tokyo", "JAXX0085", "Asia/Tokyo", "35.68", "139.69" });
            }
            return rows;
        }

        /**
         * Only queries are used, and the other operations do nothing.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private void installWorldClock(boolean enabled) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.htc.android.worldclock";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        // Only this flag differs between the two installs, and it alone turns the travel clock on.
        info.applicationInfo.enabled = enabled;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private Notification notification() {
        // The small icon, made from a 4 by 4 bitmap, is what the host shows for each package.
        Icon icon = Icon.createWithBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        return new Notification.Builder(app, "aod").setSmallIcon(icon).build();
    }

    private static AodNotificationListener listener(AodClockHost host) throws ReflectiveOperationException {
        // Reads the private notificationMonitor field by name, so renaming that field breaks these
        // tests.
        Field field = AodClockHost.class.getDeclaredField("notificationMonitor");
        field.setAccessible(true);
        return (AodNotificationListener) field.get(host);
    }

    /**
     * Wednesday 16 December 2026 at hour:minute in zone; Robolectric's clock only moves forward.
     */
    private static void setWallClock(TimeZone zone, int hour, int minute) {
        Calendar time = Calendar.getInstance(zone);
        // clear zeroes the seconds and milliseconds, so the clock sits exactly on the minute.
        time.clear();
        time.set(2026, Calendar.DECEMBER, 16, hour, minute);
        SystemClock.setCurrentTimeMillis(time.getTimeInMillis());
    }
}
