package com.mirerex.alarmweather;

import android.app.Activity;
import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.mirerex.objects.Geo;
import com.mirerex.utils.AwCallbackRequest;
import com.mirerex.utils.SingletonModel;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Looks up the places whose name matches a text with the weather service's geo.places table and
 * hands them to the caller as a Geo, or null when nothing matches.
 */
public class GeoManager
{
    public void findCity(final AwCallbackRequest awCallbackRequest, Activity act, String city)
    {
        // A queue for this search alone, stopped once its answer has come.
        final RequestQueue queue = Volley.newRequestQueue(act);

        String url;
        try
        {
            url = act.getSharedPreferences("data", Context.MODE_PRIVATE).getString("yqlUrl", WeatherManager.YQL_URL)
                    + "?q=" + URLEncoder.encode("select * from geo.places where text=\"" + city + "\"", "UTF-8")
                    + "&format=json";
        }
        catch (UnsupportedEncodingException e)
        {
            return;
        }

        SingletonModel.myLog("CALL", url);

        StringRequest stringRequest = new StringRequest(url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response)
                    {
                        queue.stop();
                        try
                        {
                            // The places sit under query.results, which is null when nothing matches.
                            JSONObject jObjQuery = new JSONObject(response).getJSONObject("query");

                            if (jObjQuery.isNull("results"))
                                awCallbackRequest.onGeoSuccess(null);
                            else
                                awCallbackRequest.onGeoSuccess(new Gson().fromJson(jObjQuery.getJSONObject("results").toString(), Geo.class));
                        }
                        catch (JSONException e)
                        {
                            awCallbackRequest.onError(new JSONObject());
                        }
                    }
                }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                queue.stop();
                awCallbackRequest.onError(new JSONObject());
            }
        });

        queue.add(stringRequest);
    }
}
