// Stand-in for the host-plug-in API (org.lansaza.api.weather), which is not served: the weather of
// one forecast hour, from start to end (milliseconds), with the chance of rain (percent) and the
// precipitation. Parcelable so it crosses the binder.
package org.lansaza.api.weather.model;

import android.os.Parcel;

public class WeatherHourlyForecast extends WeatherInstant {

    private long start;
    private long end;
    private int precipitationChance;
    private double precipitation;

    public WeatherHourlyForecast() {
    }

    protected WeatherHourlyForecast(Parcel in) {
        super(in);
        start = in.readLong();
        end = in.readLong();
        precipitationChance = in.readInt();
        precipitation = in.readDouble();
    }

    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public long getEnd() {
        return end;
    }

    public void setEnd(long end) {
        this.end = end;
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
        super.writeToParcel(dest, flags);
        dest.writeLong(start);
        dest.writeLong(end);
        dest.writeInt(precipitationChance);
        dest.writeDouble(precipitation);
    }

    public static final Creator<WeatherHourlyForecast> CREATOR = new Creator<WeatherHourlyForecast>() {
        @Override
        public WeatherHourlyForecast createFromParcel(Parcel in) {
            return new WeatherHourlyForecast(in);
        }

        @Override
        public WeatherHourlyForecast[] newArray(int size) {
            return new WeatherHourlyForecast[size];
        }
    };
}
