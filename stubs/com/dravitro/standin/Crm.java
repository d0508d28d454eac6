package com.dravitro.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The CRM part of the stand-in server: users, sessions, attributes (SET replaces, ADD adds),
 * events, purchases and the user settings of the data file.
 */
final class Crm {

    static JsonObject handle(StandInServer s, String path, String sessionId, JsonObject body) {
        if (path.equals("/user/create")) {
            final String login = body.get("login").getAsString();
            JsonObject customer = s.customers.get(login);
            if (customer == null) {
                customer = new JsonObject();
                customer.addProperty("customer_id", UUID.randomUUID().toString());
                s.customers.put(login, customer);
                s.attributes.put(customer.get("customer_id").getAsString(), new HashMap<String, JsonObject>());
            }
            customer.add("user_info", body.get("user_info"));
            final JsonObject response = session(s, customer);
            response.add("customer_id", customer.get("customer_id"));
            return reply(200, "", response);
        }
        if (path.equals("/login")) {
            final JsonObject customer = body.has("login") ? s.customers.get(body.get("login").getAsString()) : null;
            return customer == null ? reply(401, "Unknown login", null) : reply(200, "", session(s, customer));
        }
        final String customerId = sessionId == null ? null : s.sessions.get(sessionId);
        if (customerId == null) {
            return reply(401, "Unknown session", null);
        }
        final Map<String, JsonObject> attrs = s.attributes.get(customerId);
        final JsonObject response = new JsonObject();
        switch (path) {
            case "/user/update":
                for (JsonElement op : StandInServer.array(body, "user_attributes")) {
                    update(attrs, op.getAsJsonObject());
                }
                break;
            case "/user/attributes":
                final JsonArray list = new JsonArray();
                final JsonArray names = StandInServer.array(body, "names");
                for (Map.Entry<String, JsonObject> attr : attrs.entrySet()) {
                    if (names.size() == 0 || names.contains(new com.google.gson.JsonPrimitive(attr.getKey()))) {
                        final JsonObject item = new JsonObject();
                        item.addProperty("name", attr.getKey());
                        item.add("value", attr.getValue());
                        list.add(item);
                    }
                }
                response.add("attrs", list);
                break;
            case "/user/offers":
                response.add("user_settings", s.dataJson("user_settings.json"));
                break;
            case "/event":
                s.events.add(body);
                break;
            case "/events":
                for (JsonElement event : StandInServer.array(body, "events")) {
                    s.events.add(event.getAsJsonObject());
                }
                break;
            case "/purchase":
                s.purchases.add(body);
                break;
            case "/ping":
                break;
            default:
                return null;
        }
        return reply(200, "", response);
    }

    /**
     * SET replaces the value. ADD adds to a number and appends an id to a space-separated string.
     */
    private static void update(Map<String, JsonObject> attrs, JsonObject op) {
        final JsonObject attr = op.getAsJsonObject("attr");
        final String name = attr.get("name").getAsString();
        final JsonObject value = attr.getAsJsonObject("value");
        final JsonObject old = attrs.get(name);
        if (!"ADD".equals(op.get("op").getAsString()) || old == null) {
            attrs.put(name, value);
        } else if (value.has("long_value")) {
            old.addProperty("long_value", old.get("long_value").getAsLong() + value.get("long_value").getAsLong());
        } else if (value.has("double_value")) {
            old.addProperty("double_value", old.get("double_value").getAsDouble() + value.get("double_value").getAsDouble());
        } else if (value.has("string_value")) {
            final String before = old.has("string_value") ? old.get("string_value").getAsString() : "";
            old.addProperty("string_value", (before.isEmpty() ? "" : before + " ") + value.get("string_value").getAsString());
        } else {
            attrs.put(name, value);
        }
    }

    private static JsonObject session(StandInServer s, JsonObject customer) {
        final String session = UUID.randomUUID().toString();
        s.sessions.put(session, customer.get("customer_id").getAsString());
        final JsonObject response = new JsonObject();
        response.addProperty("session_id", session);
        return response;
    }

    private static JsonObject reply(int status, String message, JsonObject response) {
        final JsonObject reply = new JsonObject();
        reply.addProperty("statusCode", status);
        reply.addProperty("message", message);
        if (response != null) {
            reply.add("response", response);
        }
        return reply;
    }
}
