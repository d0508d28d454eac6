/*
 * Base for voucher attributes that append one id with ADD under the name a subclass returns from
 * getName. It also offers getVoucherIds, which splits a space-separated id string exactly as
 * BackendUserAttribute.getAsArray does.
 */
package com.dravitro.backend.attributes;

import android.text.TextUtils;

import com.dravitro.crm.io.model.CrmAttributeValue;
import com.dravitro.crm.io.model.CrmUserAttribute;
import com.dravitro.crm.io.model.CrmValueUpdateOp;

import java.util.ArrayList;

public abstract class TrophitVauchersAttribute extends BackendUserAttribute {

    private static final String SEPARATOR = " ";
    private String value;

    /**
     * Skips blank chunks left by repeated spaces and lowercases each id, so "X  y" gives [x, y]
     * and "  " gives an empty array. A null idList throws a NullPointerException.
     */
    public static String[] getVoucherIds(String idList) {
        String[] ids;
        if (idList.contains(SEPARATOR)) {
            ArrayList<String> idsList = new ArrayList<String>();
            String[] chunks = idList.split(SEPARATOR);
            for (String chunk : chunks) {
                String id = chunk.trim().toLowerCase();
                if (!TextUtils.isEmpty(id))
                    idsList.add(id);
            }
            ids = idsList.toArray(new String[idsList.size()]);
        } else {
            String trim = idList.trim().toLowerCase();
            ids = TextUtils.isEmpty(trim) ? new String[0] : new String[]{trim};
        }
        return ids;
    }

    /**
     * Only the last id passed before build or post is sent, and the call returns this for
     * chaining.
     */
    public TrophitVauchersAttribute add(String bonusId) {
        this.value = bonusId;
        return this;
    }

    @Override
    protected CrmUserAttribute buildAttribute() {
        return new CrmUserAttribute(getName(), new CrmAttributeValue(value));
    }

    @Override
    protected CrmValueUpdateOp getValueUpdateOp() {
        return CrmValueUpdateOp.ADD;
    }

    protected abstract String getName();
}
