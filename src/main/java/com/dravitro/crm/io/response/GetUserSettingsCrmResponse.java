/*
 * Server reply whose payload carries an array of user setting records, alongside the inherited
 * status fields.
 */
package com.dravitro.crm.io.response;

import com.dravitro.crm.io.model.CrmUserSetting;

public class GetUserSettingsCrmResponse extends CrmResponse {

    public Payload response;

    public static class Payload {

        public CrmUserSetting userSettings[];

    }
}
