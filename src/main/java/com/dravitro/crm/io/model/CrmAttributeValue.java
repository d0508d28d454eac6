/*
 * Holds one attribute value, and each typed constructor fills exactly one of four fields. The
 * fields are boxed, so unset ones stay null, and Gson, configured without serializeNulls, leaves
 * them out of the JSON.
 */
package com.dravitro.crm.io.model;

import android.text.format.Time;

public class CrmAttributeValue {
    public String stringValue;
    public Double doubleValue;
    public Long longValue;
    public Long dateValue;

    public CrmAttributeValue() {

    }

    public CrmAttributeValue(String value) {
        stringValue = value;
    }

    public CrmAttributeValue(double value) {
        doubleValue = value;
    }

    public CrmAttributeValue(long value) {
        longValue = value;
    }

    /**
     * Stores the date as epoch milliseconds from toMillis(true), not as a Time, so GsonFactory's
     * Time adapter is not involved.
     */
    public CrmAttributeValue(Time value) {
        dateValue = value.toMillis(true);
    }

    @Override
    public String toString() {
        return "CrmAttributeValue{" +
                "stringValue='" + stringValue + '\'' +
                ", doubleValue=" + doubleValue +
                ", longValue=" + longValue +
                ", dateValue=" + dateValue +
                '}';
    }
}
