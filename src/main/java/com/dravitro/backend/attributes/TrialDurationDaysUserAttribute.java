/*
 * Sends a whole number of trial days under trial_duration_days using SET.
 */
package com.dravitro.backend.attributes;

import com.dravitro.crm.io.model.CrmAttributeValue;
import com.dravitro.crm.io.model.CrmUserAttribute;
import com.dravitro.crm.io.model.CrmValueUpdateOp;

public class TrialDurationDaysUserAttribute extends BackendUserAttribute {

    public static final String NAME = "trial_duration_days";
    /**
     * Only set exists here, so this always stays SET.
     */
    private CrmValueUpdateOp updateOp = CrmValueUpdateOp.SET;
    /**
     * An object posted without calling set sends 0.
     */
    private long value = 0;

    /**
     * Returns this so the call chains into post or build.
     */
    public TrialDurationDaysUserAttribute set(long days) {
        updateOp = CrmValueUpdateOp.SET;
        value = days;
        return this;
    }

    @Override
    protected CrmUserAttribute buildAttribute() {
        return new CrmUserAttribute(NAME, new CrmAttributeValue(value));
    }

    @Override
    protected CrmValueUpdateOp getValueUpdateOp() {
        return updateOp;
    }
}
