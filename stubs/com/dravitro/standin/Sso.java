package com.dravitro.standin;

import com.google.gson.JsonObject;

import java.util.UUID;

/**
 * The SSO part of the stand-in server: device registration and deletion, user registration and
 * e-mail or Facebook login.
 */
final class Sso {

    static JsonObject handle(StandInServer s, String path, JsonObject body) {
        final JsonObject reply = new JsonObject();
        if (path.equals("/device/register")) {
            final String deviceId = UUID.randomUUID().toString();
            s.devices.put(deviceId, body);
            reply.addProperty("device_id", deviceId);
        } else if (path.startsWith("/device/") && path.endsWith("/delete")) {
            if (s.devices.remove(path.substring(8, path.length() - 7)) == null) {
                return status(404, "Unknown device");
            }
        } else if (!body.has("device_id") || !s.devices.containsKey(body.get("device_id").getAsString())) {
            return status(404, "Unknown device");
        } else if (path.equals("/user/register")) {
            final String email = body.get("email").getAsString();
            if (s.ssoUsers.containsKey(email)) {
                return status(409, "E-mail already registered");
            }
            body.addProperty("id", UUID.randomUUID().toString());
            s.ssoUsers.put(email, body);
            reply.add("id", body.get("id"));
        } else if (path.equals("/user/login")) {
            final JsonObject user = s.ssoUsers.get(body.get("email").getAsString());
            if (user == null || !user.get("password").equals(body.get("password"))) {
                return status(401, "Wrong e-mail or password");
            }
            reply.add("id", user.get("id"));
        } else if (path.equals("/user/login_facebook")) {
            final String key = "facebook:" + body.get("access_token").getAsString();
            if (!s.ssoUsers.containsKey(key)) {
                final JsonObject user = new JsonObject();
                user.addProperty("id", UUID.randomUUID().toString());
                s.ssoUsers.put(key, user);
            }
            reply.add("id", s.ssoUsers.get(key).get("id"));
        } else {
            return null;
        }
        reply.addProperty("status", 200);
        reply.addProperty("message", "");
        return reply;
    }

    private static JsonObject status(int status, String message) {
        final JsonObject reply = new JsonObject();
        reply.addProperty("status", status);
        reply.addProperty("message", message);
        reply.addProperty("error_reason", message);
        return reply;
    }
}
