package com.dravitro.crm.io.model;

import android.text.format.Time;

/**
 * Pairs a name with a CrmAttributeValue. Each typed constructor wraps its argument so only the
 * matching value field is set. Example: new CrmUserAttribute("level", 30) with an int literal
 * chooses the long overload, because widening to long is preferred over double, so longValue
 * becomes 30.
 */
public class CrmUserAttribute {
    public String name;
    public CrmAttributeValue value;

    /**
     * Leaves both fields null; Gson can use this no-arg constructor when reading.
     */
    public CrmUserAttribute() {
    }

    public CrmUserAttribute(String name, String value) {
        this(name, new CrmAttributeValue(value));
    }

    public CrmUserAttribute(String name, double value) {
        this(name, new CrmAttributeValue(value));
    }

    public CrmUserAttribute(String name, long value) {
        this(name, new CrmAttributeValue(value));
    }

    public CrmUserAttribute(String name, Time value) {
        this(name, new CrmAttributeValue(value));
    }

    public CrmUserAttribute(String name, CrmAttributeValue value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String toString() {
        return "CrmUserAttribute{" +
                "name='" + name + '\'' +
                ", value=" + value +
                '}';
    }
}
