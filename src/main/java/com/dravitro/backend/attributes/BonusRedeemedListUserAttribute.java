/*
 * Updates bonus_redeemed_id_list either by appending one id or by replacing the whole list,
 * depending on which of add and set was called last.
 */
package com.dravitro.backend.attributes;

import com.dravitro.crm.io.model.CrmAttributeValue;
import com.dravitro.crm.io.model.CrmUserAttribute;
import com.dravitro.crm.io.model.CrmValueUpdateOp;

public class BonusRedeemedListUserAttribute extends BackendUserAttribute {

    public static final String NAME = "bonus_redeemed_id_list";
    private String value;
    /**
     * ADD by default; add and set each overwrite both this and value, so the later call decides
     * the operation.
     */
    private CrmValueUpdateOp updateOp = CrmValueUpdateOp.ADD;

    public BonusRedeemedListUserAttribute add(String bonusId) {
        updateOp = CrmValueUpdateOp.ADD;
        this.value = bonusId;
        return this;
    }

    /**
     * idList is passed through unchanged; buildValue produces this space-separated form, for
     * example "a b" from [a, b].
     */
    public BonusRedeemedListUserAttribute set(String idList) {
        updateOp = CrmValueUpdateOp.SET;
        this.value = idList;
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
