// Stand-in for the host-plug-in API (org.lansaza.api.weather), which is not served: the weather
// condition codes a plug-in reports to the host.
package org.lansaza.api.weather.model;

public enum WeatherCode {
    NOT_AVAILABLE,
    CLEAR,
    SHOWERS,
    SNOW,
    SLEET,
    WINDY,
    FOGGY,
    CLOUDY,
    PARTLY_CLOUDY,
    HAIL,
    TORNADO,
    THUNDERSTORMS
}
