/*
 * Server reply whose payload holds the session id issued on login.
 */
package com.dravitro.crm.io.response;

public class LoginCrmResponse extends CrmResponse {

    public Payload response;

    public static class Payload {

        public String sessionId;

    }

}
