/*
 * Returns the first sensor in the full sensor list whose string type equals the given one, or null
 * when none matches.
 */
package com.htc.doze;

import android.hardware.Sensor;
import android.hardware.SensorManager;

final class SensorLookup {

    private SensorLookup() {}

    /**
     * The sensor whose string type is type, or null.
     */
    static Sensor findSensor(SensorManager sensorManager, String type) {
        for (Sensor sensor : sensorManager.getSensorList(Sensor.TYPE_ALL)) {
            if (type.equals(sensor.getStringType())) {
                return sensor;
            }
        }
        return null;
    }
}
