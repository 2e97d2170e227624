// Stand-in for the host-plug-in API (org.lansaza.api.weather), which is not served: the request the
// host sends to a weather service (place and language), Parcelable so it crosses the binder.
package org.lansaza.api.weather.model;

import android.os.Parcel;
import android.os.Parcelable;

public class WeatherRequest implements Parcelable {

    private double latitude;
    private double longitude;
    private String lang;
    private String stationId;

    public WeatherRequest() {
    }

    protected WeatherRequest(Parcel in) {
        latitude = in.readDouble();
        longitude = in.readDouble();
        lang = in.readString();
        stationId = in.readString();
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getStationId() {
        return stationId;
    }

    public void setStationId(String stationId) {
        this.stationId = stationId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeString(lang);
        dest.writeString(stationId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<WeatherRequest> CREATOR = new Creator<WeatherRequest>() {
        @Override
        public WeatherRequest createFromParcel(Parcel in) {
            return new WeatherRequest(in);
        }

        @Override
        public WeatherRequest[] newArray(int size) {
            return new WeatherRequest[size];
        }
    };
}
