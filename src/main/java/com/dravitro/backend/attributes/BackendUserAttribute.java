/*
 * Base for CRM user attributes. Each subclass supplies an update operation and a named attribute
 * value, and build() pairs them into one CrmUserAttributeOp. post() sends that single op through
 * CrmManager.saveUserAttributes. Static helpers convert between a space-separated id string and an
 * id array.
 */
package com.dravitro.backend.attributes;

import android.text.TextUtils;

import com.dravitro.crm.CrmManager;
import com.dravitro.crm.io.model.CrmUserAttribute;
import com.dravitro.crm.io.model.CrmUserAttributeOp;
import com.dravitro.crm.io.model.CrmValueUpdateOp;

import java.util.ArrayList;
import java.util.List;

abstract class BackendUserAttribute {

    private static final String SEPARATOR = " ";

    /**
     * Splits on single spaces, then trims and lowercases each chunk and drops empty ones, so " A
     * b " gives [a, b] and a blank string gives an empty array. idList must not be null.
     */
    public static String[] getAsArray(String idList) {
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
     * Does the reverse of getAsArray: it joins ids with one space, so [a, b] becomes "a b", and an
     * empty list gives an empty string.
     */
    public static String buildValue(List<String> ids) {
        return ids.size() == 0 ? "" : TextUtils.join(SEPARATOR, ids);
    }

    /**
     * Builds the op from the current state at call time, so setters must run before post.
     */
    public void post(CrmManager crmManager) {
        crmManager.saveUserAttributes(new CrmUserAttributeOp[]{build()});
    }

    public CrmUserAttributeOp build() {
        return new CrmUserAttributeOp(getValueUpdateOp(), buildAttribute());
    }

    protected abstract CrmValueUpdateOp getValueUpdateOp();

    protected abstract CrmUserAttribute buildAttribute();
}
