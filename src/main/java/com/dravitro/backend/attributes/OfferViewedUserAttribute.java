/*
 * Appends one offer id to viewed_offers and always uses ADD, so each post contributes only the id
 * most recently given to add.
 */
package com.dravitro.backend.attributes;

import com.dravitro.crm.io.model.CrmAttributeValue;
import com.dravitro.crm.io.model.CrmUserAttribute;
import com.dravitro.crm.io.model.CrmValueUpdateOp;

public class OfferViewedUserAttribute extends BackendUserAttribute {

    public static final String NAME = "viewed_offers";
    private String value;

    /**
     * Replaces any earlier pending id rather than collecting several, so call post between ids to
     * add more than one.
     */
    public OfferViewedUserAttribute add(String offerId) {
        this.value = offerId;
        return this;
    }

    @Override
    protected CrmUserAttribute buildAttribute() {
        return new CrmUserAttribute(NAME, new CrmAttributeValue(value));
    }

    @Override
    protected CrmValueUpdateOp getValueUpdateOp() {
        return CrmValueUpdateOp.ADD;
    }
}
