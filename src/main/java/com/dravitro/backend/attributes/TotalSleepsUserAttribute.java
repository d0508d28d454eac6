/*
 * Counter sent under total_sleeps, either as an absolute value with SET or as a delta with ADD
 * that increase accumulates.
 */
package com.dravitro.backend.attributes;

import com.dravitro.crm.io.model.CrmAttributeValue;
import com.dravitro.crm.io.model.CrmUserAttribute;
import com.dravitro.crm.io.model.CrmValueUpdateOp;

public class TotalSleepsUserAttribute extends BackendUserAttribute {

    private CrmValueUpdateOp updateOp = CrmValueUpdateOp.SET;
    /**
     * Three increase calls on a new object send ADD 3, while set(4) followed by one increase sends
     * ADD 5.
     */
    private long value = 0;

    public TotalSleepsUserAttribute increase() {
        updateOp = CrmValueUpdateOp.ADD;
        ++value;
        return this;
    }

    public TotalSleepsUserAttribute set(long sleeps) {
        updateOp = CrmValueUpdateOp.SET;
        value = sleeps;
        return this;
    }

    @Override
    protected CrmUserAttribute buildAttribute() {
        return new CrmUserAttribute("total_sleeps", new CrmAttributeValue(value));
    }

    @Override
    protected CrmValueUpdateOp getValueUpdateOp() {
        return updateOp;
    }
}
