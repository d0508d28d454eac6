/*
 * Holds one string key with its string value.
 */
package com.dravitro.crm.io.model;

public class CrmKeyValue {
    public String key;
    public String value;

    public CrmKeyValue(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
