// Stand-in for the host-plug-in API (org.lansaza.api.weather), which is not served: a weather
// service's answer (current conditions, daily and hourly forecasts, whether it succeeded, until
// when it stays valid, and the time it was made), built with WeatherResponse.Builder. Parcelable
// so it crosses the binder.
package org.lansaza.api.weather.model;

import android.os.Parcel;
import android.os.Parcelable;

public class WeatherResponse implements Parcelable {

    private final WeatherInstant current;
    private final String stationId;
    private final WeatherDailyForecast[] dailyForecasts;
    private final WeatherHourlyForecast[] hourlyForecasts;
    private final boolean success;
    private final long validUntil;
    private final long timestamp;

    private WeatherResponse(Builder builder) {
        current = builder.current;
        stationId = builder.stationId;
        dailyForecasts = builder.dailyForecasts;
        hourlyForecasts = builder.hourlyForecasts;
        success = builder.success;
        validUntil = builder.expiration;
        timestamp = builder.timestamp;
    }

    protected WeatherResponse(Parcel in) {
        current = WeatherInstant.CREATOR.createFromParcel(in);
        stationId = in.readString();
        dailyForecasts = in.createTypedArray(WeatherDailyForecast.CREATOR);
        hourlyForecasts = in.createTypedArray(WeatherHourlyForecast.CREATOR);
        success = in.readInt() != 0;
        validUntil = in.readLong();
        timestamp = in.readLong();
    }

    public WeatherInstant getCurrent() {
        return current;
    }

    public String getStationId() {
        return stationId;
    }

    public WeatherDailyForecast[] getDailyForecasts() {
        return dailyForecasts;
    }

    public WeatherHourlyForecast[] getHourlyForecasts() {
        return hourlyForecasts;
    }

    public boolean isSuccess() {
        return success;
    }

    /** The time (milliseconds) until which this response may be used. */
    public long getValidUntil() {
        return validUntil;
    }

    /** The time (milliseconds) the data was made; 0 for a message without data. */
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        current.writeToParcel(dest, flags);
        dest.writeString(stationId);
        dest.writeTypedArray(dailyForecasts, flags);
        dest.writeTypedArray(hourlyForecasts, flags);
        dest.writeInt(success ? 1 : 0);
        dest.writeLong(validUntil);
        dest.writeLong(timestamp);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<WeatherResponse> CREATOR = new Creator<WeatherResponse>() {
        @Override
        public WeatherResponse createFromParcel(Parcel in) {
            return new WeatherResponse(in);
        }

        @Override
        public WeatherResponse[] newArray(int size) {
            return new WeatherResponse[size];
        }
    };

    public static class Builder {
        private final WeatherInstant current;
        private String stationId;
        private WeatherDailyForecast[] dailyForecasts = new WeatherDailyForecast[0];
        private WeatherHourlyForecast[] hourlyForecasts = new WeatherHourlyForecast[0];
        private boolean success;
        private long expiration;
        private long timestamp = System.currentTimeMillis();

        public Builder(WeatherInstant current) {
            this.current = current;
        }

        public Builder setStationId(String stationId) {
            this.stationId = stationId;
            return this;
        }

        public Builder setDailyForecasts(WeatherDailyForecast[] dailyForecasts) {
            this.dailyForecasts = dailyForecasts;
            return this;
        }

        public Builder setHourlyForecasts(WeatherHourlyForecast[] hourlyForecasts) {
            this.hourlyForecasts = hourlyForecasts;
            return this;
        }

        public Builder setSuccess(boolean success) {
            this.success = success;
            return this;
        }

        /** The time (milliseconds) until which the response may be used. */
        public Builder setExpiration(long expiration) {
            this.expiration = expiration;
            return this;
        }

        public Builder setTimestamp(long timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        public WeatherResponse build() {
            return new WeatherResponse(this);
        }
    }
}
