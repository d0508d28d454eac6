/*
 * Sends the voucher types string under trophit_voucher_types with SET, replacing the stored value
 * on each post.
 */
package com.dravitro.backend.attributes;

import com.dravitro.crm.io.model.CrmAttributeValue;
import com.dravitro.crm.io.model.CrmUserAttribute;
import com.dravitro.crm.io.model.CrmValueUpdateOp;

public class TrophitVoucherTypesUserAttribute extends BackendUserAttribute {

    public static final String NAME = "trophit_voucher_types";
    /**
     * Null until set is called, and buildAttribute wraps it unchanged.
     */
    private String value;

    /**
     * The argument is sent exactly as given and returns this for chaining.
     */
    public TrophitVoucherTypesUserAttribute set(String bonusId) {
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
