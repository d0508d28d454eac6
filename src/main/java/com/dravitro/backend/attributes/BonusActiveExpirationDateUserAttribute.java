/*
 * Date attribute sent under bonus_active_expiration_date, with setting and building inherited from
 * DateUserAttribute.
 */
package com.dravitro.backend.attributes;

public class BonusActiveExpirationDateUserAttribute extends DateUserAttribute {

    public static final String NAME = "bonus_active_expiration_date";

    @Override
    protected String getName() {
        return NAME;
    }
}
