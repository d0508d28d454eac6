/*
 * Checked exception thrown when the sensor service or a needed sensor cannot be obtained or
 * registered.
 */
package com.dravitro.smartalarm.motion;

public class SensorException extends Exception {

    public SensorException(String detailMessage) {
        super(detailMessage);
    }
}
