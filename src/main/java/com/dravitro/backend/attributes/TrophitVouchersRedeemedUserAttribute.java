/*
 * Voucher attribute that adds one id under trophit_vouchers_redeemed, with ADD behaviour inherited
 * from its base class.
 */
package com.dravitro.backend.attributes;

public class TrophitVouchersRedeemedUserAttribute extends TrophitVauchersAttribute {

    public static final String NAME = "trophit_vouchers_redeemed";

    @Override
    protected String getName() {
        return NAME;
    }
}
