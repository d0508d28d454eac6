/*
 * Voucher attribute that adds one id under trophit_vouchers_available, using the ADD logic
 * inherited from its base.
 */
package com.dravitro.backend.attributes;

public class TrophitVouchersAvailableUserAttribute extends TrophitVauchersAttribute {

    public static final String NAME = "trophit_vouchers_available";

    @Override
    protected String getName() {
        return NAME;
    }

}
