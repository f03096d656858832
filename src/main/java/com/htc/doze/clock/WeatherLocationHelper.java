/*
 * Fills a weather location's longitude and latitude from the first provider row matching its code.
 * If no row matches, both values stay unchanged; if any exception occurs, both are set to "0". The
 * cursor is closed in the finally block either way.
 */
package com.htc.doze.clock;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.htc.lib2.weather.WeatherLocation;
import com.htc.lib2.weather.WeatherUtility;

public class WeatherLocationHelper {
        public static void fillLongLatitude(Context context, WeatherLocation wl) {
                Cursor c = null;
                ContentResolver cr = context.getContentResolver();
                try{
                        c = WeatherUtility.getLocationListByCode(cr, wl.getCode());
                        // getCount and moveToFirst both guard against an empty result before the
                        // row is read.
                        if ((c != null) && (c.getCount() > 0) && c.moveToFirst()) {
                                WeatherLocation otherWl = WeatherUtility.CursorToWeatherLocation(c);
                                wl.setLongitude(otherWl.getLongitude());
                                wl.setLatitude(otherWl.getLatitude());
                        }
                }catch(Exception e){
                        Log.w("WeatherUtils", "setLongLatitude: e = " + e.toString());
                        wl.setLongitude("0");
                        wl.setLatitude("0");
                }finally{
                        if(c != null && !c.isClosed())
                                c.close();
                }
        }
}
