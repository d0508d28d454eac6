/*
 * Base for attributes that carry a single android Time, sent with SET under the name a subclass
 * returns from getName. The no-argument and millisecond setters both convert to a Time and end in
 * set(Time).
 */
package com.dravitro.backend.attributes;

import android.text.format.Time;

import com.dravitro.crm.io.model.CrmAttributeValue;
import com.dravitro.crm.io.model.CrmUserAttribute;
import com.dravitro.crm.io.model.CrmValueUpdateOp;

public abstract class DateUserAttribute extends BackendUserAttribute {

    private Time value;

    /**
     * Uses the current wall-clock time in epoch milliseconds.
     */
    public DateUserAttribute set() {
        return set(System.currentTimeMillis());
    }

    public DateUserAttribute set(long time) {
        // Time.set(long) fills the fields from epoch milliseconds, using the new Time's default
        // timezone.
        Time value = new Time();
        value.set(time);
        return set(value);
    }

    public DateUserAttribute set(Time value) {
        this.value = value;
        return this;
    }

    @Override
    protected CrmUserAttribute buildAttribute() {
        return new CrmUserAttribute(getName(), new CrmAttributeValue(value));
    }

    @Override
    protected CrmValueUpdateOp getValueUpdateOp() {
        return CrmValueUpdateOp.SET;
    }

    protected abstract String getName();
}
