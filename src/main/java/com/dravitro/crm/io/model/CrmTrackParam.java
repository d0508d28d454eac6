package com.dravitro.crm.io.model;

import java.io.Serializable;

/**
 * Holds one named string parameter; it implements Serializable so Java serialization can carry it.
 */
public class CrmTrackParam implements Serializable {
    public String name;
    public String value;

    public CrmTrackParam(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
