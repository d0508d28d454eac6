/*
 * Reply to a device deletion, using the inherited status checks with no data check.
 */
package com.dravitro.social.io.response;

public class DeleteDeviceSsoResponse extends SsoResponse {
}
