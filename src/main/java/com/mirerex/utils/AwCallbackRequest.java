/*
 * Callback contract for requests: one success method each for geo and weather results, plus a JSON
 * error method.
 */
package com.mirerex.utils;

import com.mirerex.objects.FullWeather;
import com.mirerex.objects.Geo;

import org.json.JSONObject;

public interface AwCallbackRequest {
	    public void onGeoSuccess(Geo result);
	    public void onWeatherSuccess(FullWeather result);
	    public void onError(JSONObject result);
}
