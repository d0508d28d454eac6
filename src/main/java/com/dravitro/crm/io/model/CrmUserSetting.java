package com.dravitro.crm.io.model;

import com.google.gson.JsonObject;

/**
 * Settings entry parsed from a server reply; settings stays a raw Gson JsonObject so its inner
 * shape is not fixed, and param is 0 when absent.
 */
public class CrmUserSetting {
    public String id;
    public String name;
    public JsonObject settings;
    public int param;
    public String type;

    @Override
    public String toString() {
        return "CrmUserSetting{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", settings=" + settings +
                ", param=" + param +
                ", type='" + type + '\'' +
                '}';
    }
}
