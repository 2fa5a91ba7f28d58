/*
 * Sends broadcasts through the application and drives ServiceAlarm by hand. It checks how the boot
 * and Wi-Fi receivers act on the data flags they read and write, and how the service manages the
 * Wi-Fi lock it keeps on GlobalState.
 */
package com.mirerex.alarmweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The boot receiver and the Wi-Fi enabler, reached by the broadcasts that start them. */
public class ReceiversTest extends AppTestBase {

    /**
     * Broadcasts are delivered on the main looper, so idling it runs the receiver before the
     * caller asserts.
     */
    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bootRestartsTheServiceOnlyWhenTheAlarmWasOn() {
        // With enabledAlarm unset, boot starts nothing; once it is true, boot starts ServiceAlarm
        // and sets isRestarted.
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertNull(shadowOf(app).getNextStartedService());

        data.edit().putBoolean("enabledAlarm", true).commit();
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(ServiceAlarm.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(data.getBoolean("isRestarted", false));
    }

    @Test
    public void wifiIsSwitchedOnBeforeTheAlarmAndOffAfterwards() {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi off with no connection is the case where the receiver switches Wi-Fi on, recording
        // both that there was no connection and that it turned Wi-Fi on itself.
        wifi.setWifiEnabled(false);
        setConnected(false);

        broadcast("WiFiReceiver");
        assertTrue(wifi.isWifiEnabled());
        assertFalse(data.getBoolean("wasConnected", true));
        assertTrue(data.getBoolean("wifiManuallyEnabled", false));

        // the service going away turns it off again
        Robolectric.buildService(ServiceAlarm.class).create().startCommand(0, 1).destroy();
        assertFalse(wifi.isWifiEnabled());
        // The flag is expected to be cleared once destroying the service has switched Wi-Fi back
        // off.
        assertFalse(data.getBoolean("wifiManuallyEnabled", true));

        // with a connection, or with the setting off, nothing is switched on
        setConnected(true);
        broadcast("WiFiReceiver");
        assertFalse(wifi.isWifiEnabled());
        setConnected(false);
        // The enableWiFi setting is read from the default shared preferences.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enableWiFi", false).commit();
        broadcast("WiFiReceiver");
        assertFalse(wifi.isWifiEnabled());
    }

    @Test
    public void aServiceStartedAgainReleasesTheEarlierWifiLock() {
        setConnected(true);
        org.robolectric.android.controller.ServiceController<ServiceAlarm> service =
                Robolectric.buildService(ServiceAlarm.class).create().startCommand(0, 1);
        // The lock is fetched from the application cast to GlobalState, so the test can watch the
        // same lock object across a later start.
        WifiManager.WifiLock first = ((com.mirerex.utils.GlobalState) app).getLock();
        assertTrue(first.isHeld());

        // A second start command is expected to release the lock the first one took, and destroy
        // to release the one held after that.
        service.startCommand(0, 2);
        assertFalse(first.isHeld());
        service.destroy();
        assertFalse(((com.mirerex.utils.GlobalState) app).getLock().isHeld());
    }
}
