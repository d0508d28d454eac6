/*
 * Server reply whose payload returns both a session id and a customer id.
 */
package com.dravitro.crm.io.response;

public class SignUpCrmResponse extends CrmResponse {

    public Payload response;

    public static class Payload {

        public String sessionId;

        public String customerId;

    }

}
