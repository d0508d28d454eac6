/*
 * Holds a single bonus id and always sends it with SET under bonus_active_id, replacing whatever
 * value the CRM held.
 */
package com.dravitro.backend.attributes;

import com.dravitro.crm.io.model.CrmAttributeValue;
import com.dravitro.crm.io.model.CrmUserAttribute;
import com.dravitro.crm.io.model.CrmValueUpdateOp;

public class BonusActiveUserAttribute extends BackendUserAttribute {

    public static final String NAME = "bonus_active_id";
    /**
     * Stays null until set is called; buildAttribute wraps whatever is current, null included.
     */
    private String value;

    /**
     * Returns this so the call can chain straight into post or build.
     */
    public BonusActiveUserAttribute set(String bonusId) {
        this.value = bonusId;
        return this;
    }

    @Override
    protected CrmUserAttribute buildAttribute() {
        return new CrmUserAttribute(NAME, new CrmAttributeValue(value));
    }

    @Override
    protected CrmValueUpdateOp getValueUpdateOp() {
        return CrmValueUpdateOp.SET;
    }
}
