// Stand-in for the weather web APIs (DarkSky, AccuWeather) and the subscription backend, which
// can't be reached here: a small HTTP server on 127.0.0.1. It answers
//   /forecast/{key}/{lat},{lon}                          (DarkSky forecast: currently, hourly, daily)
//   /locations/v1/cities/geoposition/search?q={lat},{lon}  (AccuWeather location by coordinates)
//   /currentconditions/v1/{location}                     (AccuWeather current conditions)
//   /forecasts/v1/daily/{n}day/{location}                (AccuWeather daily forecast)
//   /forecasts/v1/hourly/{n}hour/{location}              (AccuWeather hourly forecast)
// and hands /api/validate/subscription to SubscriptionBackendHandler. A key that the starter did
// not give is refused (DarkSky 403, AccuWeather 401), so the caller moves on to its next key. The
// weather is computed from the coordinates, the time of the request and the requested language
// (a few languages; English for the others): temperature from latitude, season and hour, the
// condition from a hash of place and six-hour block, the rest from the condition. Units are SI
// (DarkSky) and metric or imperial as asked (AccuWeather).
//
// Starting: new StubApiServer(port, keys).start(), or new StubApiServer(keys) for the port of the
// WEATHER_API_URL environment variable when set, else a free one; getUrl() tells where it listens,
// stop() ends it. From a shell: java ... org.lansaza.stubs.server.StubApiServer KEY [KEY...]
package org.lansaza.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubApiServer {

    // Conditions, in the order of the tables below.
    private static final int CLEAR = 0, PARTLY = 1, CLOUDY = 2, RAIN = 3, SNOW = 4, SLEET = 5, FOG = 6, WIND = 7, THUNDER = 8;

    private static final String[] DARK_SKY_ICONS = {"clear-day", "partly-cloudy-day", "cloudy", "rain", "snow", "sleet", "fog", "wind", "thunderstorm"};
    private static final int[] ACCU_DAY_ICONS = {1, 3, 7, 18, 22, 25, 11, 32, 15};
    private static final int[] ACCU_NIGHT_ICONS = {33, 35, 7, 18, 22, 25, 11, 32, 41};
    private static final double[] CLOUD_COVER = {0.05, 0.4, 0.9, 0.95, 0.95, 0.95, 1.0, 0.3, 0.9};
    private static final double[] PRECIP_PROBABILITY = {0.0, 0.1, 0.2, 0.8, 0.8, 0.7, 0.1, 0.05, 0.9};
    private static final double[] PRECIP_INTENSITY = {0.0, 0.0, 0.0, 1.2, 0.8, 0.6, 0.0, 0.0, 4.0};

    private static final Map<String, String[]> WORDS = new HashMap<>();

    static {
        WORDS.put("en", new String[]{"Clear", "Partly cloudy", "Cloudy", "Rain", "Snow", "Sleet", "Fog", "Windy", "Thunderstorms"});
        WORDS.put("it", new String[]{"Sereno", "Parzialmente nuvoloso", "Nuvoloso", "Pioggia", "Neve", "Nevischio", "Nebbia", "Ventoso", "Temporali"});
        WORDS.put("de", new String[]{"Klar", "Teilweise bewölkt", "Bewölkt", "Regen", "Schnee", "Schneeregen", "Nebel", "Windig", "Gewitter"});
        WORDS.put("fr", new String[]{"Dégagé", "Partiellement nuageux", "Nuageux", "Pluie", "Neige", "Neige fondue", "Brouillard", "Venteux", "Orages"});
        WORDS.put("es", new String[]{"Despejado", "Parcialmente nublado", "Nublado", "Lluvia", "Nieve", "Aguanieve", "Niebla", "Ventoso", "Tormentas"});
    }

    private static final Pattern DAILY_PATH = Pattern.compile("/forecasts/v1/daily/(\\d+)day/([^/]+)");
    private static final Pattern HOURLY_PATH = Pattern.compile("/forecasts/v1/hourly/(\\d+)hour/([^/]+)");

    private final HttpServer server;
    private final Set<String> apiKeys;

    /**
     * A server that accepts the given API keys, on the given port; port 0 takes the port of the
     * WEATHER_API_URL environment variable when it is set, else a free one.
     */
    public StubApiServer(int port, Collection<String> apiKeys) throws IOException {
        this.apiKeys = Collections.unmodifiableSet(new HashSet<>(apiKeys));
        // Plain HTTP on the loopback address only, whereas the real weather services are reached
        // over HTTPS on their own hosts.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port > 0 ? port : portFromEnvironment()), 0);
        server.createContext("/forecast/", this::darkSkyForecast);
        server.createContext("/locations/v1/cities/geoposition/search", this::accuLocation);
        server.createContext("/currentconditions/v1/", this::accuCurrent);
        server.createContext("/forecasts/v1/", this::accuForecast);
        server.createContext("/api/validate/subscription", new SubscriptionBackendHandler());
    }

    public StubApiServer(Collection<String> apiKeys) throws IOException {
        this(0, apiKeys);
    }

    public StubApiServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The value for WEATHER_API_URL that points the app at this server. */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /** The port of WEATHER_API_URL, or 0 (any free port) when it is unset or names none. */
    public static int portFromEnvironment() {
        String url = System.getenv("WEATHER_API_URL");
        if (url == null || url.isEmpty()) {
            return 0;
        }
        return Math.max(URI.create(url).getPort(), 0);
    }

    public static void main(String[] args) throws IOException {
        StubApiServer server = new StubApiServer(Arrays.asList(args)).start();
        System.out.println("Stand-in API server on " + server.getUrl());
    }

    // ---- DarkSky

    private void darkSkyForecast(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        if (parts.length != 4) {
            send(exchange, 404, error("code", 404, "error", "Not found"));
            return;
        }
        if (!apiKeys.contains(parts[2])) {
            send(exchange, 403, error("code", 403, "error", "permission denied"));
            return;
        }
        double[] place = coordinates(parts[3], ",");
        if (place == null) {
            send(exchange, 400, error("code", 400, "error", "The given location is invalid."));
            return;
        }
        // The units parameter is never read, so every answer is in SI units, where DarkSky answers
        // in US units (°F, mph, inches) when units is not given.
        Map<String, String> query = query(exchange.getRequestURI());
        String[] words = words(query.get("lang"));
        Set<String> exclude = new HashSet<>(Arrays.asList(query.getOrDefault("exclude", "").split(",")));
        double lat = place[0], lon = place[1];
        int offset = offsetHours(lon);
        long now = System.currentTimeMillis() / 1000L;

        JsonObject json = new JsonObject();
        json.addProperty("latitude", lat);
        json.addProperty("longitude", lon);
        // The zone is an Etc/GMT name, and offset is a whole number of hours taken from longitude
        // alone: lon 12.5 gives round(0.83) = 1, so "Etc/GMT-1". DarkSky gives the place's IANA
        // zone and its current offset, which follows daylight saving and can be fractional.
        json.addProperty("timezone", zoneId(offset));
        json.addProperty("offset", offset);
        if (!exclude.contains("currently")) {
            json.add("currently", darkSkyPoint(hourAt(lat, lon, now), words));
        }
        if (!exclude.contains("hourly")) {
            JsonArray data = new JsonArray();
            int hours = "hourly".equals(query.get("extended")) ? 169 : 49;
            for (int i = 0; i < hours; i++) {
                data.add(darkSkyPoint(hourAt(lat, lon, now - now % 3600 + i * 3600L), words));
            }
            JsonObject hourly = new JsonObject();
            hourly.add("summary", data.get(0).getAsJsonObject().get("summary"));
            hourly.add("icon", data.get(0).getAsJsonObject().get("icon"));
            hourly.add("data", data);
            json.add("hourly", hourly);
        }
        if (!exclude.contains("daily")) {
            JsonArray data = new JsonArray();
            for (int d = 0; d < 8; d++) {
                long start = localMidnight(now, offset) + d * 86400L;
                Hour[] hours = hours(lat, lon, start, 24);
                Hour noon = hours[13];
                JsonObject day = new JsonObject();
                day.addProperty("time", start);
                day.addProperty("summary", words[noon.condition] + ".");
                day.addProperty("icon", DARK_SKY_ICONS[noon.condition]);
                day.addProperty("temperatureMin", min(hours, h -> h.temperature));
                day.addProperty("temperatureMax", max(hours, h -> h.temperature));
                day.addProperty("pressure", round(average(hours, h -> h.pressure), 1));
                day.addProperty("windSpeed", round(average(hours, h -> h.windSpeed), 2));
                day.addProperty("windBearing", noon.windBearing);
                day.addProperty("humidity", round(average(hours, h -> h.humidity), 2));
                day.addProperty("cloudCover", round(average(hours, h -> h.cloudCover), 2));
                day.addProperty("uvIndex", (int) max(hours, h -> h.uvIndex));
                day.addProperty("precipProbability", max(hours, h -> h.precipProbability));
                day.addProperty("precipIntensity", round(average(hours, h -> h.precipIntensity), 3));
                data.add(day);
            }
            JsonObject daily = new JsonObject();
            daily.add("data", data);
            json.add("daily", daily);
        }
        send(exchange, 200, json);
    }

    private static JsonObject darkSkyPoint(Hour hour, String[] words) {
        JsonObject point = new JsonObject();
        point.addProperty("time", hour.time);
        point.addProperty("summary", words[hour.condition]);
        point.addProperty("icon", hour.day || hour.condition > PARTLY ? DARK_SKY_ICONS[hour.condition]
                : DARK_SKY_ICONS[hour.condition].replace("-day", "-night"));
        // Only these fields are given. DarkSky data points also carry others, such as
        // apparentTemperature, dewPoint and precipType, which stay absent here.
        point.addProperty("temperature", hour.temperature);
        point.addProperty("pressure", hour.pressure);
        point.addProperty("windSpeed", hour.windSpeed);
        point.addProperty("windBearing", hour.windBearing);
        point.addProperty("humidity", hour.humidity);
        point.addProperty("cloudCover", hour.cloudCover);
        point.addProperty("uvIndex", hour.uvIndex);
        point.addProperty("precipProbability", hour.precipProbability);
        point.addProperty("precipIntensity", hour.precipIntensity);
        return point;
    }

    // ---- AccuWeather

    /** False (and a 401 sent) when the request's apikey was not given to this server. */
    private boolean accuKeyAccepted(HttpExchange exchange, Map<String, String> query) throws IOException {
        if (apiKeys.contains(query.get("apikey"))) {
            return true;
        }
        send(exchange, 401, error("Code", "Unauthorized", "Message", "Api Authorization failed"));
        return false;
    }

    private void accuLocation(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange.getRequestURI());
        if (!accuKeyAccepted(exchange, query)) {
            return;
        }
        double[] place = query.containsKey("q") ? coordinates(query.get("q"), ",") : null;
        if (place == null) {
            send(exchange, 400, error("Code", "400", "Message", "Invalid location"));
            return;
        }
        int offset = offsetHours(place[1]);
        JsonObject location = new JsonObject();
        location.addProperty("Version", 1);
        // The key carries the coordinates (thousandths of a degree), so later calls need no lookup.
        location.addProperty("Key", Math.round(place[0] * 1000) + "_" + Math.round(place[1] * 1000));
        // Type is always City, and LocalizedName is only the coordinates, such as "45.464, 9.190".
        // AccuWeather returns an opaque numeric key and the name of the city that covers the
        // point.
        location.addProperty("Type", "City");
        location.addProperty("LocalizedName", String.format(Locale.US, "%.3f, %.3f", place[0], place[1]));
        JsonObject geo = new JsonObject();
        geo.addProperty("Latitude", place[0]);
        geo.addProperty("Longitude", place[1]);
        location.add("GeoPosition", geo);
        JsonObject zone = new JsonObject();
        // As for DarkSky, the zone comes from longitude in whole hours, so it is never an IANA
        // name or a daylight-saving offset as AccuWeather gives.
        zone.addProperty("Name", zoneId(offset));
        zone.addProperty("GmtOffset", (double) offset);
        location.add("TimeZone", zone);
        send(exchange, 200, location);
    }

    private void accuCurrent(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange.getRequestURI());
        if (!accuKeyAccepted(exchange, query)) {
            return;
        }
        double[] place = coordinates(exchange.getRequestURI().getPath().substring("/currentconditions/v1/".length()), "_");
        if (place == null) {
            send(exchange, 400, error("Code", "400", "Message", "Invalid location key"));
            return;
        }
        String[] words = words(query.get("language"));
        int offset = offsetHours(place[1]);
        // Current conditions are computed by hourAt for the moment of the request rather than
        // observed, so EpochTime is the request time itself.
        Hour hour = hourAt(place[0], place[1], System.currentTimeMillis() / 1000L);
        JsonObject current = new JsonObject();
        current.addProperty("LocalObservationDateTime", isoTime(hour.time, offset));
        current.addProperty("EpochTime", hour.time);
        current.addProperty("WeatherText", words[hour.condition]);
        current.addProperty("WeatherIcon", (hour.day ? ACCU_DAY_ICONS : ACCU_NIGHT_ICONS)[hour.condition]);
        current.addProperty("IsDayTime", hour.day);
        current.add("Temperature", metricAndImperial(hour.temperature, "C", round(hour.temperature * 9 / 5 + 32, 1), "F"));
        current.addProperty("RelativeHumidity", percent(hour.humidity));
        JsonObject wind = new JsonObject();
        wind.add("Direction", degrees(hour.windBearing));
        wind.add("Speed", metricAndImperial(round(hour.windSpeed * 3.6, 1), "km/h", round(hour.windSpeed * 2.23694, 1), "mi/h"));
        current.add("Wind", wind);
        current.addProperty("UVIndex", hour.uvIndex);
        current.addProperty("CloudCover", percent(hour.cloudCover));
        current.add("Pressure", metricAndImperial(hour.pressure, "mb", round(hour.pressure * 0.02953, 2), "inHg"));
        JsonArray array = new JsonArray();
        array.add(current);
        send(exchange, 200, array);
    }

    private void accuForecast(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange.getRequestURI());
        String path = exchange.getRequestURI().getPath();
        Matcher daily = DAILY_PATH.matcher(path);
        Matcher hourly = HOURLY_PATH.matcher(path);
        Matcher matched = daily.matches() ? daily : hourly.matches() ? hourly : null;
        if (matched == null) {
            send(exchange, 404, error("Code", "ResourceNotFound", "Message", "Not found"));
            return;
        }
        if (!accuKeyAccepted(exchange, query)) {
            return;
        }
        double[] place = coordinates(matched.group(2), "_");
        if (place == null) {
            send(exchange, 400, error("Code", "400", "Message", "Invalid location key"));
            return;
        }
        String[] words = words(query.get("language"));
        boolean metric = "true".equalsIgnoreCase(query.get("metric"));
        // Any count in the path is served here, while AccuWeather offers only fixed lengths, such
        // as 1, 5, 10 or 15 days and 1, 12, 24, 72 or 120 hours.
        int count = Integer.parseInt(matched.group(1));
        long now = System.currentTimeMillis() / 1000L;
        if (matched == daily) {
            send(exchange, 200, accuDaily(place[0], place[1], count, now, words, metric));
        } else {
            JsonArray array = new JsonArray();
            for (int i = 1; i <= count; i++) {
                Hour hour = hourAt(place[0], place[1], now - now % 3600 + i * 3600L);
                JsonObject item = new JsonObject();
                item.addProperty("DateTime", isoTime(hour.time, offsetHours(place[1])));
                item.addProperty("EpochDateTime", hour.time);
                item.addProperty("WeatherIcon", (hour.day ? ACCU_DAY_ICONS : ACCU_NIGHT_ICONS)[hour.condition]);
                item.addProperty("IconPhrase", words[hour.condition]);
                item.addProperty("HasPrecipitation", hour.precipIntensity > 0);
                item.addProperty("IsDaylight", hour.day);
                item.add("Temperature", temperature(hour.temperature, metric));
                JsonObject wind = new JsonObject();
                wind.add("Speed", speed(hour.windSpeed, metric));
                wind.add("Direction", degrees(hour.windBearing));
                item.add("Wind", wind);
                item.addProperty("RelativeHumidity", percent(hour.humidity));
                item.addProperty("UVIndex", hour.uvIndex);
                item.addProperty("CloudCover", percent(hour.cloudCover));
                item.addProperty("PrecipitationProbability", percent(hour.precipProbability));
                item.add("TotalLiquid", liquid(hour.precipIntensity, metric));
                array.add(item);
            }
            send(exchange, 200, array);
        }
    }

    private static JsonObject accuDaily(double lat, double lon, int days, long now, String[] words, boolean metric) {
        int offset = offsetHours(lon);
        JsonArray forecasts = new JsonArray();
        for (int d = 0; d < days; d++) {
            long start = localMidnight(now, offset) + d * 86400L;
            Hour[] all = hours(lat, lon, start, 24);
            JsonObject item = new JsonObject();
            item.addProperty("Date", isoTime(start, offset));
            item.addProperty("EpochDate", start);
            JsonObject temperature = new JsonObject();
            temperature.add("Minimum", temperature(min(all, h -> h.temperature), metric));
            temperature.add("Maximum", temperature(max(all, h -> h.temperature), metric));
            item.add("Temperature", temperature);
            // AirAndPollen holds only UVIndex here. AccuWeather's own list also carries air
            // quality and pollen entries.
            JsonObject uv = new JsonObject();
            uv.addProperty("Name", "UVIndex");
            uv.addProperty("Value", (int) max(all, h -> h.uvIndex));
            JsonArray airAndPollen = new JsonArray();
            airAndPollen.add(uv);
            item.add("AirAndPollen", airAndPollen);
            // Day from 7:00 to 19:00, night from 19:00 to 7:00 of the next day (local time)
            item.add("Day", accuHalfDay(hours(lat, lon, start + 7 * 3600L, 12), true, words, metric));
            item.add("Night", accuHalfDay(hours(lat, lon, start + 19 * 3600L, 12), false, words, metric));
            forecasts.add(item);
        }
        JsonObject json = new JsonObject();
        // The headline has only Text, the first day's daytime phrase. AccuWeather's headline also
        // has fields such as Severity, Category and EffectiveDate.
        JsonObject headline = new JsonObject();
        headline.addProperty("Text", forecasts.size() > 0
                ? forecasts.get(0).getAsJsonObject().getAsJsonObject("Day").get("IconPhrase").getAsString() : "");
        json.add("Headline", headline);
        json.add("DailyForecasts", forecasts);
        return json;
    }

    private static JsonObject accuHalfDay(Hour[] hours, boolean day, String[] words, boolean metric) {
        Hour middle = hours[hours.length / 2];
        JsonObject half = new JsonObject();
        half.addProperty("Icon", (day ? ACCU_DAY_ICONS : ACCU_NIGHT_ICONS)[middle.condition]);
        half.addProperty("IconPhrase", words[middle.condition]);
        half.addProperty("HasPrecipitation", max(hours, h -> h.precipIntensity) > 0);
        half.addProperty("PrecipitationProbability", percent(max(hours, h -> h.precipProbability)));
        JsonObject wind = new JsonObject();
        wind.add("Speed", speed(average(hours, h -> h.windSpeed), metric));
        wind.add("Direction", degrees(middle.windBearing));
        half.add("Wind", wind);
        half.add("TotalLiquid", liquid(Arrays.stream(hours).mapToDouble(h -> h.precipIntensity).sum(), metric));
        half.addProperty("CloudCover", percent(average(hours, h -> h.cloudCover)));
        JsonObject humidity = new JsonObject();
        humidity.addProperty("Minimum", percent(min(hours, h -> h.humidity)));
        humidity.addProperty("Maximum", percent(max(hours, h -> h.humidity)));
        humidity.addProperty("Average", percent(average(hours, h -> h.humidity)));
        half.add("RelativeHumidity", humidity);
        return half;
    }

    private static JsonObject value(double value, String unit) {
        JsonObject json = new JsonObject();
        json.addProperty("Value", value);
        json.addProperty("Unit", unit);
        return json;
    }

    private static JsonObject metricAndImperial(double metric, String metricUnit, double imperial, String imperialUnit) {
        JsonObject json = new JsonObject();
        json.add("Metric", value(metric, metricUnit));
        json.add("Imperial", value(imperial, imperialUnit));
        return json;
    }

    private static JsonObject temperature(double celsius, boolean metric) {
        return metric ? value(round(celsius, 1), "C") : value(round(celsius * 9 / 5 + 32, 1), "F");
    }

    private static JsonObject speed(double metersPerSecond, boolean metric) {
        return metric ? value(round(metersPerSecond * 3.6, 1), "km/h") : value(round(metersPerSecond * 2.23694, 1), "mi/h");
    }

    private static JsonObject liquid(double millimeters, boolean metric) {
        return metric ? value(round(millimeters, 1), "mm") : value(round(millimeters / 25.4, 2), "in");
    }

    private static JsonObject degrees(int degrees) {
        String[] points = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
        JsonObject json = new JsonObject();
        json.addProperty("Degrees", degrees);
        // Only eight compass points are used: 100° gives round(2.22) = 2, "E", and 350° gives 8 %
        // 8 = 0, "N". AccuWeather's English direction uses sixteen points, such as ESE.
        json.addProperty("English", points[Math.round(degrees / 45f) % 8]);
        return json;
    }

    // ---- The weather model

    /** The weather at one time and place. */
    static final class Hour {
        long time;
        int condition;
        boolean day;
        double temperature, pressure, windSpeed, humidity, cloudCover, precipProbability, precipIntensity;
        int windBearing, uvIndex;
    }

    /**
     * The weather at lat, lon at the given time (seconds): the same place and time always give the
     * same weather.
     */
    static Hour hourAt(double lat, double lon, long epochSecond) {
        // Every value is synthetic and unrelated to the real weather there. At lat 0 and 15:00
        // local, the season term is 0 (the signum of 0), so the temperature is 27 - 0 + 0 + 5 = 32
        // °C. The condition changes only from one six-hour block to the next.
        Hour hour = new Hour();
        hour.time = epochSecond;
        long local = epochSecond + offsetHours(lon) * 3600L;
        double localHour = Math.floorMod(local, 86400L) / 3600.0;
        double dayOfYear = (Math.floorDiv(local, 86400L) % 365.2425 + 365.2425) % 365.2425;
        // +1 in mid July, -1 in mid January; the southern hemisphere has the opposite season
        double season = Math.cos(2 * Math.PI * (dayOfYear - 196) / 365.2425) * Math.signum(lat) * Math.min(1, Math.abs(lat) / 45);
        hour.temperature = round(27 - 0.4 * Math.abs(lat) + 9 * season + 5 * Math.cos(2 * Math.PI * (localHour - 15) / 24), 1);

        long block = Math.floorDiv(epochSecond, 6 * 3600L);
        long seed = mix(Math.round(lat * 10) * 7919L + Math.round(lon * 10) * 104729L + block);
        int pick = (int) Math.floorMod(seed, 14L);
        int condition = pick < 4 ? CLEAR : pick < 7 ? PARTLY : pick < 9 ? CLOUDY : pick < 11 ? RAIN
                : pick == 11 ? FOG : pick == 12 ? WIND : THUNDER;
        if (condition == RAIN && hour.temperature < 0) {
            condition = SNOW;
        } else if (condition == RAIN && hour.temperature < 2) {
            condition = SLEET;
        }
        hour.condition = condition;
        // Day is fixed from 6:00 to 18:00 of the whole-hour local time, not taken from sunrise and
        // sunset as the real services do.
        hour.day = localHour >= 6 && localHour < 18;
        hour.cloudCover = CLOUD_COVER[condition];
        hour.precipProbability = PRECIP_PROBABILITY[condition];
        hour.precipIntensity = PRECIP_INTENSITY[condition];
        hour.humidity = round(Math.max(0.05, Math.min(1, 0.45 + 0.45 * hour.cloudCover - 0.005 * (hour.temperature - 15))), 2);
        hour.pressure = round(1018 - 12 * hour.cloudCover + 3 * Math.sin(Math.toRadians(lat)), 1);
        hour.windSpeed = round((condition == WIND ? 11 : 1.5) + 3 * Math.abs(Math.sin(lon + block)), 2);
        hour.windBearing = (int) Math.floorMod(mix(seed), 360L);
        hour.uvIndex = hour.day ? (int) Math.round(Math.max(0, 10 * Math.cos(Math.toRadians(lat))
                * (0.65 + 0.35 * season) * (1 - 0.7 * hour.cloudCover) * Math.sin(Math.PI * (localHour - 6) / 12))) : 0;
        return hour;
    }

    private static Hour[] hours(double lat, double lon, long start, int count) {
        Hour[] hours = new Hour[count];
        for (int i = 0; i < count; i++) {
            hours[i] = hourAt(lat, lon, start + i * 3600L);
        }
        return hours;
    }

    private static long mix(long z) {
        z = (z ^ (z >>> 30)) * 0xbf58476d1ce4e5b9L;
        z = (z ^ (z >>> 27)) * 0x94d049bb133111ebL;
        return z ^ (z >>> 31);
    }

    /** The time zone of a place: whole hours from the longitude. */
    static int offsetHours(double lon) {
        return (int) Math.max(-12, Math.min(14, Math.round(lon / 15)));
    }

    /** The zone name of an offset ("Etc/GMT-2" is two hours east of Greenwich). */
    static String zoneId(int offset) {
        return offset == 0 ? "UTC" : "Etc/GMT" + (offset > 0 ? "-" : "+") + Math.abs(offset);
    }

    private static long localMidnight(long epochSecond, int offset) {
        return Math.floorDiv(epochSecond + offset * 3600L, 86400L) * 86400L - offset * 3600L;
    }

    private static String isoTime(long epochSecond, int offset) {
        return OffsetDateTime.ofInstant(Instant.ofEpochSecond(epochSecond), ZoneOffset.ofHours(offset))
                .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }

    private interface Field {
        double of(Hour hour);
    }

    private static double min(Hour[] hours, Field field) {
        return Arrays.stream(hours).mapToDouble(field::of).min().orElse(0);
    }

    private static double max(Hour[] hours, Field field) {
        return Arrays.stream(hours).mapToDouble(field::of).max().orElse(0);
    }

    private static double average(Hour[] hours, Field field) {
        return Arrays.stream(hours).mapToDouble(field::of).average().orElse(0);
    }

    private static double round(double value, int decimals) {
        double scale = Math.pow(10, decimals);
        return Math.round(value * scale) / scale;
    }

    private static int percent(double fraction) {
        return (int) Math.round(fraction * 100);
    }

    // ---- Requests and answers

    /** The words of a language ("it", "it-it", "de_DE"...), English when it has none here. */
    private static String[] words(String lang) {
        String code = lang == null ? "en" : lang.toLowerCase(Locale.US).split("[-_]")[0];
        // Only five languages have words, and any other code, such as "ja", falls back to English.
        // Both real services translate many more languages.
        return WORDS.getOrDefault(code, WORDS.get("en"));
    }

    /** "lat{separator}lon" in degrees, or for "_" in thousandths of a degree; null when invalid. */
    private static double[] coordinates(String text, String separator) {
        String[] parts = text.split(separator);
        if (parts.length != 2) {
            return null;
        }
        try {
            double scale = separator.equals("_") ? 1000.0 : 1.0;
            double lat = Double.parseDouble(parts[0]) / scale;
            double lon = Double.parseDouble(parts[1]) / scale;
            return Math.abs(lat) <= 90 && Math.abs(lon) <= 180 ? new double[]{lat, lon} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Map<String, String> query(URI uri) {
        Map<String, String> query = new HashMap<>();
        String raw = uri.getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private static JsonObject error(String codeName, Object code, String messageName, String message) {
        JsonObject json = new JsonObject();
        if (code instanceof Number) {
            json.addProperty(codeName, (Number) code);
        } else {
            json.addProperty(codeName, String.valueOf(code));
        }
        json.addProperty(messageName, message);
        return json;
    }

    private static void send(HttpExchange exchange, int code, JsonElement body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
