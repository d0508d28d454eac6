/*
 * Counter attribute whose name comes from the constructor and is lowercased when built. It either
 * sets an absolute count with SET or sends an increment with ADD.
 */
package com.dravitro.backend.attributes;

import com.dravitro.crm.io.model.CrmAttributeValue;
import com.dravitro.crm.io.model.CrmUserAttribute;
import com.dravitro.crm.io.model.CrmValueUpdateOp;

public class SleepModesUserAttribute extends BackendUserAttribute {

    private final String name;
    private CrmValueUpdateOp updateOp = CrmValueUpdateOp.SET;
    /**
     * Under ADD this is the delta sent, so two increase calls on a new object send ADD 2.
     */
    private long value = 0;

    public SleepModesUserAttribute(String name) {
        this.name = name;
    }

    public SleepModesUserAttribute increase() {
        updateOp = CrmValueUpdateOp.ADD;
        ++value;
        return this;
    }

    /**
     * Switches to SET, but a later increase builds on sleeps: set(5) then increase() sends ADD 6.
     */
    public SleepModesUserAttribute set(long sleeps) {
        updateOp = CrmValueUpdateOp.SET;
        value = sleeps;
        return this;
    }

    @Override
    protected CrmUserAttribute buildAttribute() {
        return new CrmUserAttribute(buildName(), new CrmAttributeValue(value));
    }

    private String buildName() {
        // name must not be null.
        return name.toLowerCase();
    }

    @Override
    protected CrmValueUpdateOp getValueUpdateOp() {
        return updateOp;
    }
}
