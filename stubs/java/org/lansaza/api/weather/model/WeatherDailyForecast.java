// Stand-in for the host-plug-in API (org.lansaza.api.weather), which is not served: the weather of
// one forecast day, with its lowest and highest temperature, the chance of rain (percent) and the
// precipitation of the whole day. Parcelable so it crosses the binder.
package org.lansaza.api.weather.model;

import android.os.Parcel;
import android.os.Parcelable;

public class WeatherDailyForecast implements Parcelable {

    private String description;
    private WeatherCode code = WeatherCode.NOT_AVAILABLE;
    private double temperatureMin;
    private double temperatureMax;
    private double pressure;
    private int windDirection;
    private double windSpeed;
    private int humidity;
    private int cloudCover;
    private int uvIndex;
    private int precipitationChance;
    private double precipitation;

    public WeatherDailyForecast() {
    }

    protected WeatherDailyForecast(Parcel in) {
        description = in.readString();
        code = WeatherCode.valueOf(in.readString());
        temperatureMin = in.readDouble();
        temperatureMax = in.readDouble();
        pressure = in.readDouble();
        windDirection = in.readInt();
        windSpeed = in.readDouble();
        humidity = in.readInt();
        cloudCover = in.readInt();
        uvIndex = in.readInt();
        precipitationChance = in.readInt();
        precipitation = in.readDouble();
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public WeatherCode getCode() {
        return code;
    }

    public void setCode(WeatherCode code) {
        this.code = code;
    }

    public double getTemperatureMin() {
        return temperatureMin;
    }

    public void setTemperatureMin(double temperatureMin) {
        this.temperatureMin = temperatureMin;
    }

    public double getTemperatureMax() {
        return temperatureMax;
    }

    public void setTemperatureMax(double temperatureMax) {
        this.temperatureMax = temperatureMax;
    }

    public double getPressure() {
        return pressure;
    }

    public void setPressure(double pressure) {
        this.pressure = pressure;
    }

    public int getWindDirection() {
        return windDirection;
    }

    public void setWindDirection(int windDirection) {
        this.windDirection = windDirection;
    }

    public double getWindSpeed() {
        return windSpeed;
    }

    public void setWindSpeed(double windSpeed) {
        this.windSpeed = windSpeed;
    }

    public int getHumidity() {
        return humidity;
    }

    public void setHumidity(int humidity) {
        this.humidity = humidity;
    }

    public int getCloudCover() {
        return cloudCover;
    }

    public void setCloudCover(int cloudCover) {
        this.cloudCover = cloudCover;
    }

    public int getUvIndex() {
        return uvIndex;
    }

    public void setUvIndex(int uvIndex) {
        this.uvIndex = uvIndex;
    }

    public int getPrecipitationChance() {
        return precipitationChance;
    }

    public void setPrecipitationChance(int precipitationChance) {
        this.precipitationChance = precipitationChance;
    }

    public double getPrecipitation() {
        return precipitation;
    }

    public void setPrecipitation(double precipitation) {
        this.precipitation = precipitation;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(description);
        dest.writeString(code.name());
        dest.writeDouble(temperatureMin);
        dest.writeDouble(temperatureMax);
        dest.writeDouble(pressure);
        dest.writeInt(windDirection);
        dest.writeDouble(windSpeed);
        dest.writeInt(humidity);
        dest.writeInt(cloudCover);
        dest.writeInt(uvIndex);
        dest.writeInt(precipitationChance);
        dest.writeDouble(precipitation);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<WeatherDailyForecast> CREATOR = new Creator<WeatherDailyForecast>() {
        @Override
        public WeatherDailyForecast createFromParcel(Parcel in) {
            return new WeatherDailyForecast(in);
        }

        @Override
        public WeatherDailyForecast[] newArray(int size) {
            return new WeatherDailyForecast[size];
        }
    };
}
