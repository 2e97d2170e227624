package org.lansaza.lib.weather;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang3.StringUtils;
import org.lansaza.lib.KLog;
import org.lansaza.lib.utils.JsonUtils;

public class WeatherPlugin implements Parcelable {

    private static final String TAG = KLog.tagFor(WeatherPlugin.class);

    @SerializedName("pkg")
    private String mPkg;

    @SerializedName("service")
    private String mService;

    @SerializedName("name")
    private String mName;

    @SerializedName("forecast_days")
    private int mForecastDays;

    @SerializedName("hourly_forecast_hours")
    private int mHourlyForecast;

    @SerializedName("hourly_forecast_step")
    private int mHourlyStep;

    @SerializedName("extra_info")
    private String mExtraInfo;

    @SerializedName("chance_of_rain")
    private boolean mHasChanceOfRain;

    @SerializedName("precipitations")
    private boolean mHasPrecipitations;

    @SerializedName("settings_activity")
    private String mSettingsActivity;

    @SerializedName("hidden")
    private boolean mHidden = false;

    private WeatherPlugin() {
    }

    /**
     * The name comes from the service label. mPkg is set before readMetadata because resolving the
     * extra info resource depends on it.
     */
    public static WeatherPlugin fromComponent(@NonNull PackageManager pm, @NonNull ComponentName componentName)
            throws PackageManager.NameNotFoundException {
        ServiceInfo serviceInfo = pm.getServiceInfo(componentName, PackageManager.GET_META_DATA);
        WeatherPlugin result = new WeatherPlugin();
        result.mPkg = serviceInfo.packageName;
        result.mService = serviceInfo.name;
        result.mName = serviceInfo.loadLabel(pm).toString();
        result.readMetadata(pm, serviceInfo.metaData);
        return result;
    }

    /**
     * Gson fills fields by their serialized names. Any that are absent keep the values from the
     * private constructor and field initializers.
     */
    public static WeatherPlugin fromJson(@NonNull String json) {
        return JsonUtils.fromJson(json, WeatherPlugin.class);
    }

    public static WeatherPlugin fromResolveInfo(@NonNull PackageManager pm, @NonNull ResolveInfo info) {
        WeatherPlugin result = new WeatherPlugin();
        result.mPkg = info.serviceInfo.packageName;
        result.mService = info.serviceInfo.name;
        result.mName = info.loadLabel(pm).toString();
        result.readMetadata(pm, info.serviceInfo.metaData);
        return result;
    }

    /**
     * Keys read here differ from the JSON names ("forecast_hourly_hours" against
     * "hourly_forecast_hours", "rain_chance" against "chance_of_rain"). With no metadata every
     * field keeps its Java default, so the hourly step stays 0 rather than 1 and the strings stay
     * null.
     */
    private void readMetadata(@NonNull PackageManager pm, @Nullable Bundle meta) {
        if (meta == null) {
            return;
        }
        mForecastDays = meta.getInt("forecast_days", 0);
        mHourlyForecast = meta.getInt("forecast_hourly_hours", 0);
        mHourlyStep = meta.getInt("forecast_hourly_step", 1);
        mHasChanceOfRain = meta.getBoolean("rain_chance", false);
        mHasPrecipitations = meta.getBoolean("rain", false);
        mSettingsActivity = meta.getString("settings_activity","");
        mHidden = meta.getBoolean("hidden", false);
        // A resource id takes priority over a literal "extra_info" string. It is resolved against
        // mPkg, so callers must set mPkg before calling this.
        if (meta.containsKey("extra_info_res")) {
            try {
                Resources pluginRes = pm.getResourcesForApplication(mPkg);
                mExtraInfo = pluginRes.getString(meta.getInt("extra_info_res"));

            } catch (Exception e) {
                KLog.errorWithException(TAG, "Unable to resolve plugin extra info", e);
            }
        } else {
            mExtraInfo = meta.getString("extra_info", "");
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getExtraInfo() {
        return mExtraInfo;
    }

    public int getForecastDays() {
        return mForecastDays;
    }

    public int getHourlyForecast() {
        return mHourlyForecast;
    }

    public int getHourlyStep() {
        return mHourlyStep;
    }

    public String getShortComponentName() {
        return getComponentName().flattenToShortString();
    }

    public String getName() {
        return mName;
    }

    public String getPkg() {
        return mPkg;
    }

    public String getService() {
        return mService;
    }

    @NonNull
    public ComponentName getComponentName() {
        // The parsed form is "pkg/service". A service name starting with "." is expanded relative
        // to the package.
        return ComponentName.unflattenFromString(mPkg + "/" + mService);
    }

    @Nullable
    public ComponentName getSettingsComponentName() {
        if (!StringUtils.isBlank(mSettingsActivity)) {
            // The settings activity is always looked up in the plugin's own package.
            return ComponentName.unflattenFromString(mPkg + "/" + mSettingsActivity);
        }
        return null;
    }

    public boolean hasChanceOfRain() {
        return mHasChanceOfRain;
    }

    public boolean hasPrecipitations() {
        return mHasPrecipitations;
    }

    public boolean isHidden() {
        return mHidden;
    }

    public static final Creator<WeatherPlugin> CREATOR = new Creator<WeatherPlugin>() {
        @Override
        public WeatherPlugin createFromParcel(Parcel in) {
            return new WeatherPlugin(in);
        }

        @Override
        public WeatherPlugin[] newArray(int size) {
            return new WeatherPlugin[size];
        }
    };

    /**
     * The order of writes must match the reads in WeatherPlugin(Parcel). The hidden byte stays
     * last so that the read can be guarded by dataAvail.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(mPkg);
        parcel.writeString(mService);
        parcel.writeInt(mForecastDays);
        parcel.writeByte((byte) (mHasChanceOfRain ? 1 : 0));
        parcel.writeByte((byte) (mHasPrecipitations ? 1 : 0));
        parcel.writeInt(mHourlyForecast);
        parcel.writeString(mName);
        parcel.writeString(mExtraInfo);
        parcel.writeString(mSettingsActivity);
        parcel.writeInt(mHourlyStep);
        parcel.writeByte((byte) (mHidden ? 1 : 0));
    }

    protected WeatherPlugin(Parcel in) {
        mHidden = false;
        mPkg = in.readString();
        mService = in.readString();
        mForecastDays = in.readInt();
        mHasChanceOfRain = in.readByte() != 0;
        mHasPrecipitations = in.readByte() != 0;
        mHourlyForecast = in.readInt();
        mName = in.readString();
        mExtraInfo = in.readString();
        mSettingsActivity = in.readString();
        mHourlyStep = in.readInt();
        // The hidden flag is only read when the parcel still has data left
        if (in.dataAvail() > 0) {
            mHidden = in.readByte() != 0;
        }
    }
}
