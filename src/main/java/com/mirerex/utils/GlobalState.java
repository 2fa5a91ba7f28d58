/*
 * Application subclass that keeps one WifiLock reference for the whole process; it is null until
 * setLock is called.
 */
package com.mirerex.utils;

import android.app.Application;
import android.net.wifi.WifiManager.WifiLock;

public class GlobalState extends Application {

    private WifiLock lock;


    public WifiLock getLock() {
        return lock;
    }

    public void setLock(WifiLock lock) {
        this.lock = lock;
    }
}
