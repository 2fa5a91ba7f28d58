/*
 * After a broadcast, reloads SingletonModel's files and, only if "enabledAlarm" is true, marks
 * "isRestarted" and starts ServiceAlarm.
 */
package com.mirerex.alarmweather;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.mirerex.utils.SingletonModel;

public class BootBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        SingletonModel.getInstance(context).initFiles();
        SharedPreferences settings = SingletonModel.getSettings();
        SharedPreferences.Editor editor = settings.edit();
        boolean enabledAlarm = settings.getBoolean("enabledAlarm", false);
        if (enabledAlarm) {
            // Committed before the service starts so the flag is already stored.
            editor.putBoolean("isRestarted", true);
            editor.commit();
            Intent serviceIntent = new Intent(context, ServiceAlarm.class);
            context.startService(serviceIntent);
        }
    }

}
