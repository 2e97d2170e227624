// Stand-in for the host-plug-in API (org.lansaza.api.weather), which is not served: the weather at
// one moment (current conditions), or a message for the host in errorText. Parcelable so it
// crosses the binder.
package org.lansaza.api.weather.model;

import android.os.Parcel;
import android.os.Parcelable;

public class WeatherInstant implements Parcelable {

    private String errorText;
    private String description;
    private WeatherCode code = WeatherCode.NOT_AVAILABLE;
    private double temperature;
    private double pressure;
    private double windSpeed;
    private int windDirection;
    private int humidity;
    private int cloudCover;
    private int uvIndex;

    public WeatherInstant() {
    }

    protected WeatherInstant(Parcel in) {
        errorText = in.readString();
        description = in.readString();
        code = WeatherCode.valueOf(in.readString());
        temperature = in.readDouble();
        pressure = in.readDouble();
        windSpeed = in.readDouble();
        windDirection = in.readInt();
        humidity = in.readInt();
        cloudCover = in.readInt();
        uvIndex = in.readInt();
    }

    public String getErrorText() {
        return errorText;
    }

    public void setErrorText(String errorText) {
        this.errorText = errorText;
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

    public double getTemperature() {
        return temperature;
    }

    public void setTemperature(double temperature) {
        this.temperature = temperature;
    }

    public double getPressure() {
        return pressure;
    }

    public void setPressure(double pressure) {
        this.pressure = pressure;
    }

    public double getWindSpeed() {
        return windSpeed;
    }

    public void setWindSpeed(double windSpeed) {
        this.windSpeed = windSpeed;
    }

    public int getWindDirection() {
        return windDirection;
    }

    public void setWindDirection(int windDirection) {
        this.windDirection = windDirection;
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

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(errorText);
        dest.writeString(description);
        dest.writeString(code.name());
        dest.writeDouble(temperature);
        dest.writeDouble(pressure);
        dest.writeDouble(windSpeed);
        dest.writeInt(windDirection);
        dest.writeInt(humidity);
        dest.writeInt(cloudCover);
        dest.writeInt(uvIndex);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<WeatherInstant> CREATOR = new Creator<WeatherInstant>() {
        @Override
        public WeatherInstant createFromParcel(Parcel in) {
            return new WeatherInstant(in);
        }

        @Override
        public WeatherInstant[] newArray(int size) {
            return new WeatherInstant[size];
        }
    };
}
