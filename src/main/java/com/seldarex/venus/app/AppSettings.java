/*
 * App-wide settings: the version name and channel are read from the package, and the last user id
 * and token are loaded from the "app" shared preferences and written back through them. The user
 * agent is set by AppContext, and the coordinates are kept in memory only. getUserAgent appends a
 * location to the stored user agent. It uses the live coordinates when both are set and the saved
 * preference strings otherwise.
 */
package com.seldarex.venus.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.seldarex.venus.VenusApplication;
import com.seldarex.venus.util.PrefsHelper;
import com.seldarex.venus.util.UiUtils;

public class AppSettings {

    /**
     * Field initializers run before the constructor body, so both package lookups happen on every
     * construction.
     */
    private String versionName = readVersionName();
    private String channel = readChannel();
    private String userAgent = "";
    private String lastUserId;
    private String token = "";
    private int netPrivate; // 0, 1 or 2; picks the database file name
    private double latitude;
    private double longitude;

    public AppSettings() {
        lastUserId = preferences().getString("last_user_id", null);
        token      = preferences().getString("token", "");
        if (!"release".equals("release")) {
            netPrivate = preferences().getInt("net_private", 0);
        }
        // Double.MAX_VALUE marks "no fix yet". getUserAgent tests for it to fall back to stored
        // coordinates.
        latitude  = Double.MAX_VALUE;
        longitude = Double.MAX_VALUE;
    }

    // ------------------------------------------------------------

    private SharedPreferences preferences() {
        // No instance is cached here; every call fetches the "app" preferences through
        // PrefsHelper.
        return PrefsHelper.getPrefs(VenusApplication.getContext(), "app");
    }

    private String readChannel() {
        // This default is returned when the lookup throws, including when the application has no
        // metadata bundle. A value that UiUtils.isNotEmpty accepts loses its "c_" prefix, so
        // "c_store" becomes "store", and anything else becomes "Null Source".
        String channel = "c_offical";

        Context context = VenusApplication.getContext();
        PackageManager manager = context.getPackageManager();
        try {
            ApplicationInfo appInfo = manager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            channel = appInfo.metaData.getString("channel");
            if (UiUtils.isNotEmpty(channel)) {
                if (channel.startsWith("c_")) {
                    channel = channel.substring(2);
                }
            } else {
                channel = "Null Source";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return channel;
    }

    private String readVersionName() {
        Context context = VenusApplication.getContext();
        PackageManager manager = context.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // A failed package lookup gives an empty version, so the user agent then starts
        // "venus/Android : ".
        return (info != null) ? info.versionName : "";
    }

    // ------------------------------------------------------------

    public String getVersionName() {
        return versionName;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getChannel() {
        return channel;
    }

    public void setLastUserId(String userId) {
        lastUserId = userId;
        // Written through under "last_user_id", the same key the constructor reads with a null
        // default.
        PrefsHelper.putString(preferences(), "last_user_id", lastUserId);
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getUserAgent() {
        String locationInfo = null;
        // If either live coordinate is unset, the saved "latitude"/"longitude" strings are used.
        // When both are empty, only the user agent is returned.
        if (getLatitude() == Double.MAX_VALUE || getLongitude() == Double.MAX_VALUE) {
            String lat = preferences().getString("latitude", "");
            String lon = preferences().getString("longitude", "");
            if (TextUtils.isEmpty(lat) && TextUtils.isEmpty(lon)) {
                locationInfo = userAgent;
            } else {
                // Stored lat "31.2" and lon "" give ", lat=31.2, lot="; longitude is labelled
                // "lot" in both branches.
                locationInfo = userAgent + ", lat=" + lat + ", lot=" + lon;
            }
        } else {
            locationInfo = userAgent + ", lat=" + Double.toString(latitude) + ", lot=" + Double.toString(longitude);
        }
        return locationInfo;
    }

    public void setToken(String token) {
        this.token = token;
        // Written through under "token"; logout stores an empty string here.
        PrefsHelper.putString(preferences(), "token", token);
    }

    public String getLastUserId() {
        return lastUserId;
    }

    public String getToken() {
        return token;
    }

    public int getNetPrivate() {
        return netPrivate;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
