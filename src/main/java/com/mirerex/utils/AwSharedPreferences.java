/*
 * Stores the chosen city's name and city_woeid value through the tray AppPreferences base class,
 * whose getString and put do the actual storage. Each getter returns an empty string when its key
 * was never set.
 */
package com.mirerex.utils;

import android.content.Context;

import net.grandcentrix.tray.AppPreferences;

public class AwSharedPreferences extends AppPreferences {

    private final String PREFS_NAME = "data";

    private final String SP_CITY_NAME = "city_name";
    private final String SP_CITY_WOEID = "city_woeid";

    public AwSharedPreferences(Context ctx){
        super(ctx);
    }


    public String getCityName(){
        return getString(SP_CITY_NAME, "");
    }

    public void setCityName(String value){
        put(SP_CITY_NAME, value);
    }


    public String getCityWoeid(){
        return getString(SP_CITY_WOEID, "");
    }

    public void setCityWoeid(String value){
        put(SP_CITY_WOEID, value);
    }

}
