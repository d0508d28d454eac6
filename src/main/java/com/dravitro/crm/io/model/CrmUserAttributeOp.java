package com.dravitro.crm.io.model;

/**
 * Pairs an attribute with a SET or ADD operation; the two-argument constructor takes op first and
 * attr second.
 */
public class CrmUserAttributeOp {
    public CrmUserAttribute attr;
    public CrmValueUpdateOp op;

    public CrmUserAttributeOp() {
    }

    public CrmUserAttributeOp(CrmValueUpdateOp op, CrmUserAttribute attr) {
        this.attr = attr;
        this.op = op;
    }
}
