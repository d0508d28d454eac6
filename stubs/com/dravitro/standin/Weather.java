/*
 * Picks the recorded place nearest the requested coordinates. The day of year modulo that place's
 * number of recorded days picks the day that stands for today, so readings repeat by calendar date
 * instead of being live like a real weather service's.
 */
package com.dravitro.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * The weather part of the stand-in server: current weather and the daily forecast of the observed
 * place nearest to the requested one, from the observations data file (imperial units).
 */
final class Weather {

    static JsonObject handle(StandInServer s, String path, String query) {
        final Map<String, String> params = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            final int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        // A missing lat or lon throws a NullPointerException here instead of giving an error
        // reply, and any query parameter other than lat, lon and cnt is ignored.
        final JsonObject place = nearest(s.dataJson("weather_observations.json").getAsJsonArray(),
                Double.parseDouble(params.get("lat")), Double.parseDouble(params.get("lon")));
        final JsonArray days = place.getAsJsonArray("days");
        final Calendar noon = Calendar.getInstance();
        noon.set(Calendar.HOUR_OF_DAY, 12);
        noon.set(Calendar.MINUTE, 0);
        noon.set(Calendar.SECOND, 0);
        final int today = noon.get(Calendar.DAY_OF_YEAR);
        final JsonObject reply = new JsonObject();
        if (path.equals("weather")) {
            final JsonObject day = days.get(today % days.size()).getAsJsonObject();
            final int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            reply.addProperty("dt", System.currentTimeMillis() / 1000);
            reply.add("name", place.get("name"));
            final JsonObject sys = new JsonObject();
            sys.add("country", place.get("country"));
            reply.add("sys", sys);
            reply.add("weather", condition(day));
            final JsonObject main = new JsonObject();
            main.add("temp", day.get(hour >= 7 && hour < 19 ? "day" : "night"));
            main.add("pressure", day.get("pressure"));
            main.add("humidity", day.get("humidity"));
            reply.add("main", main);
            final JsonObject wind = new JsonObject();
            wind.add("speed", day.get("speed"));
            wind.add("deg", day.get("deg"));
            reply.add("wind", wind);
        } else if (path.equals("forecast/daily")) {
            final JsonObject city = new JsonObject();
            city.add("name", place.get("name"));
            city.add("country", place.get("country"));
            reply.add("city", city);
            final JsonArray list = new JsonArray();
            final int count = params.containsKey("cnt") ? Integer.parseInt(params.get("cnt")) : days.size();
            for (int i = 0; i < count; i++) {
                final JsonObject day = days.get((today + i) % days.size()).getAsJsonObject();
                final JsonObject item = new JsonObject();
                item.addProperty("dt", noon.getTimeInMillis() / 1000 + i * 86400L);
                final JsonObject temp = new JsonObject();
                temp.add("day", day.get("day"));
                temp.add("night", day.get("night"));
                item.add("temp", temp);
                item.add("pressure", day.get("pressure"));
                item.add("humidity", day.get("humidity"));
                item.add("weather", condition(day));
                item.add("speed", day.get("speed"));
                item.add("deg", day.get("deg"));
                list.add(item);
            }
            reply.add("list", list);
        } else {
            // An unknown path gives null here rather than an error response.
            return null;
        }
        return reply;
    }

    private static JsonObject nearest(JsonArray places, double lat, double lon) {
        JsonObject best = null;
        double bestDistance = Double.MAX_VALUE;
        for (JsonElement element : places) {
            final JsonObject place = element.getAsJsonObject();
            final double dLat = place.get("lat").getAsDouble() - lat;
            final double dLon = place.get("lon").getAsDouble() - lon;
            if (dLat * dLat + dLon * dLon < bestDistance) {
                bestDistance = dLat * dLat + dLon * dLon;
                best = place;
            }
        }
        return best;
    }

    private static JsonArray condition(JsonObject day) {
        final JsonObject weather = new JsonObject();
        weather.add("id", day.get("id"));
        weather.add("main", day.get("main"));
        weather.add("description", day.get("description"));
        final JsonArray list = new JsonArray();
        list.add(weather);
        return list;
    }
}
