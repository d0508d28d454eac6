package com.dravitro.crm.io.model;

/**
 * Gson writes these by constant name, "SET" or "ADD"; the field naming policy does not change enum
 * names.
 */
public enum CrmValueUpdateOp {
    SET, ADD
}
