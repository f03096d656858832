package com.htc.lib2.weather;

/**
 * Stand-in for the maker's weather library, which no registry serves: one stored location, as
 * WeatherUtility reads it. A value that the row lacks reads as "".
 */
public class WeatherLocation {
    String name = "";
    String code = "";
    String timezoneId = "";
    String latitude = "";
    String longitude = "";

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getTimezoneId() {
        return timezoneId;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }
}
