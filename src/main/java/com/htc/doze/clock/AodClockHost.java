/*
 * Drives an always-on doze clock screen. Each refresh formats the local time into string fields,
 * and in travel mode the home time as well. It pushes them into an AodClockView as digital text, a
 * date line or analog hands, then redraws up to four notification icons. Travel mode and both time
 * zones are fixed at construction, from location content providers and from whether the world
 * clock package is enabled. In always-on mode, every fifth refresh moves the layout by a fixed
 * step and saves the top margin through DozeSettings. The view's Refresher calls notifyClient,
 * which reports to a callback that notifyState installs and pauseUi clears, both under lock.
 */
package com.htc.doze.clock;

import android.app.Notification;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.htc.doze.DozeLog;
import com.htc.doze.DozeUi;
import com.htc.doze.battery.BatteryController;
import com.htc.doze.util.DozeSettings;
import com.htc.doze.view.AodClockView;
import com.htc.lib2.weather.WeatherLocation;
import com.htc.lib2.weather.WeatherUtility;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;

public class AodClockHost implements DozeUi
{
    /**
     * Handed to AodClockView so the view can signal the host. refresh only forwards to
     * notifyClient, so it reaches the client only while a callback is set and always-on is off.
     */
    public class Refresher
    {
        public void refresh()
        {
            AodClockHost.this.notifyClient();
        }
    }

    /**
     * Set by notifyState and cleared by pauseUi. Every access in this class happens under lock, so
     * notifyClient never calls a callback that pauseUi has already dropped.
     */
    DozeUi.Callback callback;
    private final Context context;
    /**
     * Home-time strings, written only for the home calendar (isStartTime false) and shown only by
     * updateHomeClockText in the dual-clock path.
     */
    private String homeAmPm;
    private String homeCity;
    private String homeDate;
    private String homeHour;
    private String homeMinute;
    private String homeTimeZone;
    private boolean dozing;
    private AodClockView clockView;
    private final ArrayList<DozeUi.Listener> listeners;
    /**
     * start holds the local-zone calendar, end holds the home-zone one, and name is the date
     * pattern both are formatted with. The same Calendar objects are reused on every refresh.
     */
    private CalendarRange range;
    /**
     * Doze state as of the last syncDozeState. traceDozing receives it before the sync, so it sees
     * the previous state.
     */
    private boolean wasDozing;
    private boolean travelEnabled;
    /**
     * Local-time strings built by formatDate and formatTime. The update methods reshape localDate
     * in place, but while range.start is set, formatDate rebuilds it before they run on each
     * refresh.
     */
    private String localAmPm;
    private String localCity;
    private String localDate;
    private String localHour;
    private String localMinute;
    private String localTimeZone;
    private AodNotificationListener notificationMonitor;
    /**
     * Counts refreshes in always-on mode. Starting at -1 makes the first counted refresh 0, so the
     * first slide happens on the sixth such refresh and later ones on every fifth.
     */
    private int minutesSinceSlide;
    /**
     * Together these form the slide state: down while the first descent lasts, up while climbing
     * back, and both false for later descents, which the last branch of slideLayout handles.
     */
    private boolean slidingDown;
    private boolean slidingUp;
    /**
     * Pixel step of the first descent and of every later move, set by computeSlideSteps.
     */
    private int slideStep;
    private int slideStepOther;
    private DozeSettings marginPrefs;
    /**
     * Guards every access to callback in this class.
     */
    private final Object lock;

    public AodClockHost(Context context)
    {
        listeners = new ArrayList<>();
        travelEnabled = false;
        lock = new Object();

        this.context = context;
        marginPrefs = new DozeSettings(context);
        notificationMonitor = new AodNotificationListener(context);
        // Must run before the view is built and before the calendars below, because it sets
        // travelEnabled and both time-zone ids they use.
        checkTravelClock();
        clockView = new AodClockView(context, travelEnabled, new Refresher());
        range = new CalendarRange();
        // Date pattern that gives, for example, "Mon, Jan 5"; formatDate upper-cases it to "MON,
        // JAN 5", and the later reshaping splits on its ", " and its spaces.
        range.name = "EE, MMM d";
        // Local calendar in the local zone, home calendar in the home zone. An empty or unknown
        // home id makes TimeZone.getTimeZone return GMT.
        range.start = Calendar.getInstance(TimeZone.getTimeZone(localTimeZone));
        range.end = Calendar.getInstance(TimeZone.getTimeZone(homeTimeZone));
        slidingDown = true;
        slidingUp = false;
        // Begin in the first-descent state, with the slide counter one refresh before zero.
        minutesSinceSlide = -1;
        computeSlideSteps();
        // Restores the saved margin, so the layout resumes where the last slide left it.
        setLayoutMarginTop(clockView.mainLayout, marginPrefs.getLayoutMarginTop());
    }

    /**
     * True when the default locale's ISO 3 language code contains "zh"; this selects the joined
     * date form.
     */
    private boolean isChineseLocale()
    {
        String displayLanguage = Locale.getDefault().getISO3Language();

        Log.d("AodClockHost", "system display language = " + displayLanguage);

        if (displayLanguage.contains("zh")) return true;
        else return false;
    }

    /**
     * Date line for the analog styles (style above 1). The AM/PM label is set here too, because
     * the digital texts are not updated on that path.
     */
    private void updateLocalDateText()
    {
        clockView.currentAmPmText.setText(localAmPm);

        // Example: "MON, JAN 5" becomes "MON,JAN5". The date must contain ", ", or index 1 is out
        // of range.
        if (isChineseLocale()) {
            // Rewrites localDate in place, joining the words after the first ", " without spaces.
            localDate = localDate.split(", ")[0] + ","
                    + localDate.split(", ")[1].replace(" ", "");
        }

        Log.d("AodClockHost", "show current date = " + localDate);

        clockView.currentDateText.setText(localDate);
    }

    private void setClockTime(long timestamp)
    {
        clockView.analogClockView.setClockCalendar(timestamp);
    }

    /**
     * Digital path: sets hour, minute and AM/PM, then reshapes localDate according to the style
     * before showing it.
     */
    private void updateLocalClockText()
    {
        clockView.currentHourText.setText(localHour);
        clockView.currentMinuteText.setText(localMinute);
        clockView.currentAmPmText.setText(localAmPm);

        if ((AodClockView.getClockStyle() == 0) && !travelEnabled) {
            // Style 0 on a single clock keeps the weekday and day number. "MON, JAN 5" splits to
            // "MON" and, on single spaces, to "5", giving "MON 5"; replaceAll strips any
            // non-digits such as a trailing comma.
            localDate = localDate.split(", ")[0] + " "
                    + localDate.split(" ")[2].replaceAll("\\D+", "");
        } else if ((AodClockView.getClockStyle() == 1) && isChineseLocale()) {
            // Style 1 under a Chinese locale joins month and day with no spaces, as the analog
            // path does.
            localDate = localDate.split(", ")[0] + ","
                    + localDate.split(", ")[1].replace(" ", "");
        }

        // Arabic and Persian formats get a leading space; formatTime likewise pads digits with a
        // trailing space in these locales.
        if (isArabicLocale()) localDate = " " + localDate;

        Log.d("AodClockHost", "show current date = " + localDate);

        clockView.currentDateText.setText(localDate);

    }

    private void updateHomeClockText()
    {
        clockView.homeHourText.setText(homeHour);
        clockView.homeMinuteText.setText(homeMinute);
        clockView.homeAmPmText.setText(homeAmPm);
        clockView.homeDateText.setText(homeDate);
    }

    private void updateCityNames()
    {
        clockView.currentLocationText.setText(localCity);
        clockView.homeLocationText.setText(homeCity);
    }

    /**
     * Dual-clock path: both hour sets, the home date and both city labels. The local-date
     * reshaping in updateLocalClockText still applies.
     */
    private void updateClocks()
    {
        updateLocalClockText();
        updateHomeClockText();
        updateCityNames();
    }

    /**
     * Both passes use 117 scaled by the view's resolution multiplier and truncated, so a
     * multiplier of 1.5 gives 175 px.
     */
    private void computeSlideSteps()
    {
        float multiplier = clockView.getUiResMultiplier();
        slideStep = ((int) (multiplier * 117.0F));
        slideStepOther = ((int) (multiplier * 117.0F));
        Log.d("AodClockHost", "Layout > sliding unit for (first, other) pass = (" + slideStep + ", " + slideStepOther + ")");
    }

    /**
     * Moves the layout one step per call between the top (margin 0) and the lowest position that
     * fits, room = screenHeight - layoutHeight. With room 1000 and step 117, the first descent
     * goes 117, 234, ... 819. At 936 less than a step would remain, so the margin jumps to 1000
     * and the state turns to climbing.
     */
    private void slideLayout(RelativeLayout layout)
    {
        int i = clockView.screenHeight - clockView.layoutHeight;
        int j = getLayoutMarginTop(layout);

        if (slidingDown) {
            j += slideStep;

            if (i - j < slideStep) {
                slidingDown = false;
                slidingUp = true;
            } else {
                i = j;
            }
        } else if (slidingUp) {
            // Climbing goes 883, 766, ... until the result drops below one step. The margin then
            // snaps to 0 and both flags are cleared.
            i = j - slideStepOther;
            if (i < slideStepOther) {
                slidingUp = false;
                i = 0;
            }
        } else {
            // Later descents use this branch. As in the first descent, reaching the bottom sets
            // the margin to room and switches back to climbing.
            j += slideStepOther;
            if (i - j < slideStepOther) {
                slidingUp = true;
            } else {
                i = j;
            }
        }
        // Saved before it is applied, so the constructor and onInit can restore the same margin.
        marginPrefs.setLayoutMarginTop(i);
        setLayoutMarginTop(layout, i);
    }

    private int getLayoutMarginTop(RelativeLayout layout)
    {
        // Assumes the layout's params are margin params; the cast throws otherwise.
        ViewGroup.MarginLayoutParams lps = (ViewGroup.MarginLayoutParams) layout.getLayoutParams();
        Log.d("AodClockHost", "Layout > get MarginTop = " + lps.topMargin);
        return lps.topMargin;
    }

    private void setLayoutMarginTop(RelativeLayout layout, int marginTop)
    {
        Log.d("AodClockHost", "Layout > set MarginTop = " + marginTop);
        ViewGroup.MarginLayoutParams lps = (ViewGroup.MarginLayoutParams) layout.getLayoutParams();
        lps.setMargins(0, marginTop, 0, 0);
        layout.setLayoutParams(lps);
    }

    /**
     * Uses one timestamp for both text and hands. Styles 0 and 1 show digital text; higher styles
     * show the date line plus the analog hands.
     */
    private void updateSingleClock()
    {
        Calendar cal;
        long now = System.currentTimeMillis();
        if (range.start != null) {
            cal = range.start;
            cal.setTimeInMillis(now);
            updateClock(cal, range.name, true);
        }

        if (AodClockView.getClockStyle() <= 1) {
            updateLocalClockText();
        } else {
            updateLocalDateText();
            setClockTime(now);
        }
    }

    /**
     * Both calendars take the same instant, so the two clocks differ only by their time zones.
     */
    private void updateDualClocks()
    {
        Calendar cal;
        long now = System.currentTimeMillis();
        if (range.start != null) {
            cal = range.start;
            cal.setTimeInMillis(now);
            updateClock(cal, range.name, true);
        }

        if (range.end != null) {
            cal = range.end;
            cal.setTimeInMillis(now);
            updateClock(cal, range.name, false);
        }

        updateClocks();
    }

    /**
     * Travel mode needs a non-empty home zone that differs from the local zone, and a world clock
     * package that is installed and enabled. If the package is missing, travel mode is off.
     */
    private void checkTravelClock()
    {
        loadLocationInfo();

        try {
            ApplicationInfo info =
                    context.getPackageManager().getApplicationInfo("com.htc.android.worldclock", 0);
            Log.d("AodClockHost", "HTC Clock enabled = " + info.enabled);

            if (homeTimeZone.isEmpty() || homeTimeZone.equals(localTimeZone) || !info.enabled)
                travelEnabled = false;
            else travelEnabled = true;

            Log.d("AodClockHost", "TravelClock enabled = " + travelEnabled);
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("AodClockHost", "HTC Clock not found!");
            travelEnabled = false;
        }
    }

    /**
     * The local name defaults to the time-zone provider's name for the device zone. If the first
     * location from the location service has a name, it replaces both the name and the zone; when
     * that location has no zone, the device zone is kept.
     */
    private void loadLocationInfo()
    {
        String former = "";
        String latter = "";
        String curTimeZone = Calendar.getInstance().getTimeZone().getID();

        String localTimeZoneName = queryTimeZoneName(context, curTimeZone);
        if (localTimeZoneName == null) {
            Log.w("AodClockHost", "queryTimeZoneName return null!");
            localTimeZoneName = "";
        }

        WeatherLocation[] localLocations =
                WeatherUtility.loadLocations(context.getContentResolver(),
                "com.htc.htclocationservice");
        if (localLocations != null && localLocations.length != 0) {
            former = localLocations[0].getName();
            if (!TextUtils.isEmpty(former)) {
                latter = localLocations[0].getTimezoneId();
                if (TextUtils.isEmpty(latter)) {
                    latter = curTimeZone;
                }
            }
        }
        // An empty name, from either no locations or a nameless first one, keeps the device zone
        // and its looked-up name.
        if (TextUtils.isEmpty(former)) {
            Log.w("AodClockHost", "HTC WeatherUtility not found!");
        } else {
            localTimeZoneName = former;
            curTimeZone = latter;
        }

        String homeTimeZoneName = "";
        String homeTimeZoneId = "";
        WeatherLocation[] homeLocations =
                WeatherUtility.loadLocations(context.getContentResolver(),
                "com.htc.android.worldclock.home");

        // The home city comes only from the first world-clock home entry. With no entry, both home
        // values stay empty and travel mode ends up off.
        if ((homeLocations != null) && (homeLocations.length > 0)) {
            homeTimeZoneId = homeLocations[0].getTimezoneId();
            homeTimeZoneName = homeLocations[0].getName();

            // Missing coordinates trigger a repair. A missing city code is first looked up for the
            // home zone; if that finds nothing, the home zone, name and code fall back to a fixed
            // default zone. The coordinates are filled afterwards.
            if (homeLocations[0].getLatitude().equals("")
                    || homeLocations[0].getLongitude().equals("")) {
                if (homeLocations[0].getCode().equals("")) {
                    Log.w("AodClockHost", "city code not found, reset default city code");
                    String defaultCityCode = queryTimeZoneCityCode(context, homeTimeZoneId);

                    if (TextUtils.isEmpty(defaultCityCode)) {
                        homeTimeZoneId = "Asia/Taipei";
                        homeTimeZoneName = queryTimeZoneName(context, homeTimeZoneId);
                        defaultCityCode = queryTimeZoneCityCode(context, homeTimeZoneId);
                    }

                    homeLocations[0].setCode(defaultCityCode);
                }
                WeatherLocationHelper.fillLongLatitude(context, homeLocations[0]);
            }
        }

        if (homeTimeZoneName == null) {
            Log.w("AodClockHost", "homeCityName is null ");
            homeTimeZoneName = "";
        }

        // Both city names are shown upper-cased.
        homeCity = homeTimeZoneName.toUpperCase();
        homeTimeZone = homeTimeZoneId;
        localCity = localTimeZoneName.toUpperCase();
        localTimeZone = curTimeZone;
    }

    /**
     * Picks the name column by user locale: Chinese in CN or SG reads "zh", in TW or HK reads
     * "zhTW", and other languages read their language code. If that column is absent, "en" is
     * used. If the query fails or finds no row, the Java time-zone display name is returned
     * instead.
     */
    public static String queryTimeZoneName(Context context, String timeZone)
    {
        String localSelection = "timezoneId=?";
        Cursor c = null;
        String result = null;
        Locale userLocale = context.getResources().getConfiguration().locale;
        String language = userLocale.getLanguage();
        String country = userLocale.getCountry();
        String selectColumn = language;
        if ("zh".equals(language)) {
            if ("CN".equals(country))
                selectColumn = "zh";
            else if ("TW".equals(country))
                selectColumn = "zhTW";
            else if ("HK".equals(country))
                selectColumn = "zhTW";
            else if ("SG".equals(country))
                selectColumn = "zh";
        }

        try {
            c = context.getContentResolver().query(AlarmClockContract.Timezone.CONTENT_URI, null,
                    localSelection, new String[] { timeZone }, null);
        } catch (Exception e) {
            Log.w("AodClockHost", "queryTimeZoneName: fail e = " + e.toString());
        }

        if (null != c) {
            if ((c.getCount() > 0) && (c.moveToFirst())) {
                int colIndex = c.getColumnIndex(selectColumn);
                if (colIndex < 0) {
                    colIndex = c.getColumnIndex("en");
                }
                if (colIndex >= 0) {
                    result = c.getString(colIndex);
                }
            }
            if (!c.isClosed()) {
                c.close();
            }
        }

        return result == null ? TimeZone.getTimeZone(timeZone).getDisplayName() : result;
    }

    /**
     * Returns the "code" column of the first row for the zone. It returns "" when the query fails,
     * gives no cursor or no row, or lacks that column. The cursor is closed in every case.
     */
    private static String queryTimeZoneCityCode(Context context, String timezoneId)
    {

        String localSelection = "timezoneId=?";
        Cursor cur = null;
        String cityCode = "";
        try {
            cur = context.getContentResolver().query(AlarmClockContract.Timezone.CONTENT_URI, null,
                    localSelection, new String[] { timezoneId },
                    null);

            if (cur != null) {
                cur.moveToFirst();
                if (cur.getCount() > 0) {
                    int colIndex = cur.getColumnIndex("code");
                    if (colIndex >= 0) {
                        cityCode = cur.getString(colIndex);
                    }
                }
            }
        } catch (Exception e) {
            Log.w("AodClockHost", "queryTimeZoneCityCode: fail e = " + e.toString());
        } finally {
            if (null != cur && !cur.isClosed()) {
                cur.close();
            }
        }
        return cityCode;
    }

    /**
     * Stores the calendar back into range (start for local, end for home) along with the pattern,
     * then fills the matching date and time fields.
     */
    private void updateClock(Calendar cal, String pattern, boolean isStartTime)
    {
        if (isStartTime) {
            range.start = cal;
        } else {
            range.end = cal;
        }
        range.name = pattern;
        formatDate(cal, pattern, isStartTime);
        formatTime(cal, isStartTime);
    }

    /**
     * Upper-cases the formatted date into localDate or homeDate; a null format result leaves the
     * old value.
     */
    private void formatDate(Calendar cal, String pattern, boolean isStartTime)
    {
        CharSequence dateFormatted = DateFormat.format(pattern, cal);

        if (dateFormatted != null) {
            Log.d("AodClockHost", dateFormatted.toString());

            if (isStartTime) localDate = dateFormatted.toString().toUpperCase();
            else homeDate = dateFormatted.toString().toUpperCase();
        }
    }

    /**
     * Uses the FORMAT-category locale, unlike isChineseLocale, which uses the default locale.
     */
    private boolean isArabicLocale()
    {
        String displayLanguage = Locale.getDefault(Locale.Category.FORMAT).getLanguage();

        Log.d("AodClockHost", "system display language = " + displayLanguage);

        if (displayLanguage.equals("ar") || displayLanguage.equals("fa")) return true;
        else return false;
    }

    /**
     * In 12-hour mode Calendar.HOUR gives 0 at noon and midnight, which is shown as 12, so 00:05
     * becomes "12" and "05". Both fields are zero-padded to two digits, and Arabic and Persian add
     * a trailing space, so 7 becomes "07 ".
     */
    private void formatTime(Calendar cal, boolean isStartTime)
    {
        String hour;
        String minute;
        String format;

        boolean is24Hour = DateFormat.is24HourFormat(context);
        int intMin = cal.get(Calendar.MINUTE);
        int intHour = is24Hour ? cal.get(Calendar.HOUR_OF_DAY) : cal.get(Calendar.HOUR);

        if (!is24Hour && intHour == 0) intHour = 12;

        if (isArabicLocale()) format = "%02d ";
        else format = "%02d";

        hour = String.format(format, intHour);
        minute = String.format(format, intMin);

        Log.d("AodClockHost", "time formatted = " + hour + ":" + minute + ", is local time = "
                + isStartTime);

        if (isStartTime) {
            localHour = hour;
            localMinute = minute;
        } else {
            homeHour = hour;
            homeMinute = minute;
        }

        formatAmPm(cal, isStartTime, is24Hour);
    }

    /**
     * In 24-hour mode the label is cleared, and it stays empty for digital styles or travel mode.
     * A single analog clock skips the early return, so it still gets "AM" or "PM" in 24-hour mode.
     */
    private void formatAmPm(Calendar cal, boolean isStartTime, boolean is24Hour)
    {
        if (is24Hour) {
            if (isStartTime) localAmPm = "";
            else homeAmPm = "";

            if ((AodClockView.getClockStyle() <= 1) || travelEnabled) {
                Log.d("AodClockHost", "show 24 hour format = true");
                return;
            }
        }

        String amOrPm = (cal.get(Calendar.AM_PM) == Calendar.AM) ? "AM" : "PM";

        Log.d("AodClockHost", "AM or PM = " + amOrPm + ", is local time = " + isStartTime);

        if (isStartTime) localAmPm = amOrPm;
        else homeAmPm = amOrPm;
    }

    /**
     * Rebuilds the icon row from scratch: it hides everything first, then shows one white-tinted
     * small icon per distinct package. The package is read from the text after "pkg=" in the first
     * word of the notification's toString. Entries with no notification, small icon or drawable
     * are skipped.
     */
    private void showNotifications(StatusBarNotification[] activeNotifications)
    {
        hideNotifications();

        if (null != activeNotifications) {
            int notiCount = 0;
            HashSet<String> pkgSet = new HashSet<>(4);

            for (StatusBarNotification nextNoti : activeNotifications) {
                if (null == nextNoti) continue;

                Log.d("AodClockHost", nextNoti.toString().split(" ")[0].replace("(", " > "));

                Notification noti = nextNoti.getNotification();
                if ((null == noti) || (noti.getSmallIcon() == null)) continue;

                WeakReference<Icon> iconRef =
                        new WeakReference<>(noti.getSmallIcon().setTint(Color.WHITE));
                if (iconRef.get() == null) continue;

                Drawable iconTint = iconRef.get().loadDrawable(context);
                if (iconTint == null) continue;

                // Duplicate packages are skipped before counting, so the count is of distinct
                // packages.
                if (!pkgSet.add(nextNoti.toString().split(" ")[0].split("pkg=")[1])) continue;

                notiCount++;
                // Only the first four distinct packages get a slot; later ones still raise the
                // count for the overflow label.
                if (notiCount <= 4) {
                    ImageView notiIcon = clockView.statusbarIcons[(notiCount - 1)];
                    if (notiIcon == null) {
                        Log.w("AodClockHost", "notification > ImageView not found, index = "
                                + notiCount);
                        continue;
                    }
                    notiIcon.setVisibility(View.VISIBLE);
                    notiIcon.setImageDrawable(iconTint);
                    notiIcon.setImageLevel(noti.iconLevel);
                }

                iconTint.setCallback(null);
            }

            Log.d("AodClockHost", "notification > count \uff1d" + notiCount);

            // With more than four, three icons stay and the fourth slot gives way to "+n", so six
            // packages show three icons and "+3".
            if (notiCount > 4) {

                clockView.statusbarMoreText.setText(String.format("+%d", notiCount - 3));
                clockView.statusbarMoreText.setVisibility(View.VISIBLE);
                clockView.statusbarIcons[3].setVisibility(View.GONE);

            } else if (notiCount >= 1) {
                // With one to four, the last shown icon loses the 12 dp end margin that
                // hideNotifications gives every slot.
                ViewGroup.MarginLayoutParams lps =
                        (ViewGroup.MarginLayoutParams) clockView.statusbarIcons[(notiCount - 1)]
                                .getLayoutParams();
                lps.setMarginEnd(0);
                clockView.statusbarIcons[(notiCount - 1)].setLayoutParams(lps);
            } else {
                hideNotifications();
                if (notiCount < 0) {
                    Log.e("AodClockHost", "notification > IndexOutOfBounds!");
                }
            }

        }
    }

    /**
     * Clears each slot's drawable, restores its 12 dp end margin and hides it, then hides the
     * overflow label.
     */
    private void hideNotifications()
    {
        for (ImageView iv : clockView.statusbarIcons) {
            iv.setImageDrawable(null);
            ViewGroup.MarginLayoutParams lps = (ViewGroup.MarginLayoutParams) iv.getLayoutParams();
            lps.setMarginEnd(clockView.dpToPx(12));
            iv.setLayoutParams(lps);
            iv.setVisibility(View.GONE);
        }

        clockView.statusbarMoreText.setVisibility(View.GONE);
    }

    /**
     * Reads the secure setting "doze_always_on"; a missing value counts as off.
     */
    private boolean isAlwaysOnEnabled()
    {
        return Settings.Secure.getInt(context.getContentResolver(), "doze_always_on", 0) == 1;
    }

    @Override
    public View getView()
    {
        return clockView;
    }

    /**
     * Registers the view as a battery listener on every call, but only a change into dozing logs,
     * refreshes and syncs the state. When always-on is off, any slid margin is reset to the view's
     * default and saved.
     */
    @Override
    public void onInit()
    {
        Log.d("AodClockHost", "start dozing");
        Log.d("AodClockHost", "add battery callback");
        BatteryController.getInstance(context).addListener(clockView);

        if (!dozing) {
            dozing = true;
            DozeLog.traceDozing(context, wasDozing);
            refresh();
            syncDozeState();
        }

        if (!isAlwaysOnEnabled() && (marginPrefs.getLayoutMarginTop() != clockView.marginTop)) {
            Log.d("AodClockHost", "layout > reset layout marginTop to default value");
            marginPrefs.setLayoutMarginTop(clockView.marginTop);
            setLayoutMarginTop(clockView.mainLayout, clockView.marginTop);
        }
    }

    /**
     * Releases the battery controller; only a change out of dozing logs and syncs the state.
     */
    @Override
    public void reset()
    {
        Log.d("AodClockHost", "stop dozing");
        Log.d("AodClockHost", "remove battery callback");
        BatteryController.getInstance(context).release(context);

        if (dozing) {
            dozing = false;
            DozeLog.traceDozing(context, wasDozing);
            syncDozeState();
        }
    }

    /**
     * One doze time tick: updates the clocks for the current mode and redraws the notification
     * icons. In always-on mode it also advances the slide counter, sliding and restarting at 0
     * when the counter reaches 5.
     */
    @Override
    public void refresh()
    {
        Log.d("AodClockHost", "doze time tick");
        if (travelEnabled) updateDualClocks();
        else updateSingleClock();

        StatusBarNotification[] activeNotifications = notificationMonitor.getActiveNotifications();
        showNotifications(activeNotifications);

        if (isAlwaysOnEnabled()) {
            minutesSinceSlide += 1;
            Log.d("AodClockHost", "Layout > " + Integer.toString(5 - minutesSinceSlide)
                    + " min left to slide");

            if (minutesSinceSlide == 5) {
                Log.d("AodClockHost", "Layout > sliding right now");
                minutesSinceSlide = 0;
                slideLayout(clockView.mainLayout);
                Log.d("AodClockHost", "Layout > " + Integer.toString(5 - minutesSinceSlide)
                        + " min left to slide");
            }
        }
    }

    private void onDozeStateChanged()
    {
    }

    /**
     * Records the current state for the next traceDozing call.
     */
    private void syncDozeState()
    {
        wasDozing = dozing;
        onDozeStateChanged();
    }

    @Override
    public void addListener(DozeUi.Listener listener)
    {
        listeners.add(listener);
    }

    @Override
    public void removeListener(DozeUi.Listener listener)
    {
        listeners.remove(listener);
    }

    @Override
    public boolean isAodEnabled()
    {
        return false;
    }

    /**
     * Reports completion only when always-on is off. The lock keeps pauseUi from clearing the
     * callback between the null check and the call.
     */
    private void notifyClient()
    {
        if (!isAlwaysOnEnabled()) {
            synchronized (lock) {
                if (callback != null) {
                    callback.onComplete();
                }
            }
        }
    }

    /**
     * Installs the callback and refreshes at once; state is not read.
     */
    @Override
    public void notifyState(Callback callback, int state)
    {
        synchronized (lock) {
            this.callback = callback;
        }
        this.refresh();
    }

    @Override
    public void setAodValue(int i)
    {
    }

    /**
     * sleep true makes the view opaque; false makes it fully transparent.
     */
    @Override
    public void setSleep(boolean sleep)
    {
        DozeLog.logDebug("AodClockHost: view transparent = " + !sleep);
        clockView.setAlpha(sleep ? 1.0F : 0.0F);
    }

    /**
     * Drops the callback, so notifyClient reports nothing until notifyState sets a new one.
     */
    @Override
    public void pauseUi()
    {
        synchronized (lock) {
            callback = null;
        }
    }

    @Override
    public void resumeUi()
    {
    }

    @Override
    public void wakeUi()
    {
    }

    @Override
    public void sleepUi()
    {
    }
}
