/*
 * Server reply whose payload carries an array of user attribute records, alongside the inherited
 * status fields.
 */
package com.dravitro.crm.io.response;

import com.dravitro.crm.io.model.CrmUserAttribute;

public class GetUserAttributesCrmResponse extends CrmResponse {

    public Payload response;

    public static class Payload {

        public CrmUserAttribute attrs[];

    }

}
