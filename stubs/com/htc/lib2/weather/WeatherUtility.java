package com.htc.lib2.weather;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

/**
 * Stand-in for the maker's weather library, which no registry serves: reads the weather
 * locations that each app has stored, from the rows that the provider at LOCATION_URI gives
 * (columns app, name, code, timezoneId, latitude, longitude).
 */
public class WeatherUtility {
    public static final Uri LOCATION_URI = Uri.parse("content://com.htc.lib2.weather/location");

    /**
     * The locations stored for app, in the provider's order; none when there is no provider.
     */
    public static WeatherLocation[] loadLocations(ContentResolver resolver, String app) {
        Cursor c = resolver.query(LOCATION_URI, null, "app=?", new String[] { app }, null);
        if (c == null) {
            return new WeatherLocation[0];
        }
        try {
            WeatherLocation[] locations = new WeatherLocation[c.getCount()];
            for (int i = 0; c.moveToNext(); i++) {
                locations[i] = CursorToWeatherLocation(c);
            }
            return locations;
        } finally {
            c.close();
        }
    }

    public static Cursor getLocationListByCode(ContentResolver resolver, String code) {
        return resolver.query(LOCATION_URI, null, "code=?", new String[] { code }, null);
    }

    public static WeatherLocation CursorToWeatherLocation(Cursor c) {
        WeatherLocation location = new WeatherLocation();
        location.name = read(c, "name");
        location.code = read(c, "code");
        location.timezoneId = read(c, "timezoneId");
        location.latitude = read(c, "latitude");
        location.longitude = read(c, "longitude");
        return location;
    }

    private static String read(Cursor c, String column) {
        int index = c.getColumnIndex(column);
        String value = index < 0 ? null : c.getString(index);
        return value == null ? "" : value;
    }
}
