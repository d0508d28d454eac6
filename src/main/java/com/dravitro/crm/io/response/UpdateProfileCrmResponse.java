/*
 * Reply that carries only the inherited status code and message.
 */
package com.dravitro.crm.io.response;

public class UpdateProfileCrmResponse extends CrmResponse {
}
