/*
 * On each broadcast it receives, it saves whether a connection already exists, as wasConnected in
 * the "data" preferences. If the enableWiFi setting is on and there is no connection, it silences
 * sound, takes a wake lock and switches Wi-Fi on. It then sets wifiManuallyEnabled, and while that
 * flag is true, later broadcasts change nothing.
 */
package com.mirerex.alarmweather;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import com.mirerex.utils.SingletonModel;

public class WiFiReceiver extends BroadcastReceiver
{
    private final String PREFS_NAME = "data";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        boolean enableWiFi;
        enableWiFi = true;

        try {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            // enableWiFi comes from the default settings file, unlike the flags below, which live
            // in "data".
            enableWiFi = sharedPrefs.getBoolean("enableWiFi", true);
        } catch (Exception e) { } // by default is true

        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();

        boolean alreadyConnected = SingletonModel.getInstance(context).checkConnection(context);

        if (settings.getBoolean("wifiManuallyEnabled", false) == true);

        else
        {
            editor.putBoolean("wasConnected", alreadyConnected);
            SingletonModel.myLog("debug25", "WiFi boolean wasConnected: " + alreadyConnected);
            // Saved before Wi-Fi is switched on, so wasConnected reflects the state before this
            // receiver acted.
            editor.commit();

            if (enableWiFi && !alreadyConnected)
            {
                SingletonModel.getInstance(context).deactivateSoundDevice(context);
                SingletonModel.getInstance(context).enableWakeLock(context);
                SingletonModel.myLog("debug3", "enable from wifireceiver");

                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                wifiManager.setWifiEnabled(true);
                editor.putBoolean("wifiManuallyEnabled",true); editor.commit(); SingletonModel.myLog("debug3", "enabling WiFi");
            }
        }
    }
}
