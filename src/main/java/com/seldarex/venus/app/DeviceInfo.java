/*
 * Collects device identifiers once, at construction: the Android id from secure settings, plus the
 * OS release, brand and model from Build. When the Android id is empty, the Wi-Fi MAC address, if
 * one is available, takes its place, so getAndroidId can return a MAC string or stay null or
 * empty. AppContext puts these values into the user agent.
 */
package com.seldarex.venus.app;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.seldarex.venus.VenusApplication;

public class DeviceInfo {

    private String androidId;
    private String osVersion = Build.VERSION.RELEASE;
    private String brand     = Build.BRAND;
    private String model     = Build.MODEL;
    private String macAddress;

    public DeviceInfo() {
        androidId = Settings.Secure.getString(
                VenusApplication.getContext().getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // fall back to the Wi-Fi MAC address when there is no Android id
        if (TextUtils.isEmpty(androidId)) {
            WifiManager wifiManager = (WifiManager) VenusApplication.getContext()
                    .getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // A missing Wi-Fi service or missing connection info leaves androidId with its null or
            // empty value.
            if (wifiManager != null) {
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if (wifiInfo != null) {
                    macAddress = wifiInfo.getMacAddress();
                    if (!TextUtils.isEmpty(macAddress)) {
                        androidId = macAddress;
                    }
                }
            }
        }
    }

    public String getAndroidId() {
        return androidId;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getBrand() {
        return brand;
    }

    public String getModel() {
        return model;
    }
}
