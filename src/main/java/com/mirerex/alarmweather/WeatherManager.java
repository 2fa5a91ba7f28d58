/*
 * Fetches the current conditions and forecast for the city whose woeid is saved in preferences. It
 * queries a YQL endpoint through Volley and turns the response's channel object into a FullWeather
 * with Gson. checkCurrentWeather takes any AwCallbackRequest, reports either onWeatherSuccess or
 * onError, and retries network failures by calling itself. WeatherManager is also its own
 * callback: showCurrentWeather saves the context and city in fields and starts the request with
 * this instance. onWeatherSuccess then shows a dialog built from those fields, while its onError
 * and onGeoSuccess do nothing.
 */
package com.mirerex.alarmweather;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.mirerex.alarmweather.AlarmWeatherActivity.weathCond;
import com.mirerex.objects.FullWeather;
import com.mirerex.objects.Geo;
import com.mirerex.utils.AwCallbackRequest;
import com.mirerex.utils.AwSharedPreferences;
import com.mirerex.utils.SingletonModel;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class WeatherManager implements AwCallbackRequest
{
    private String key = "YOUR_API_KEY";
    /**
     * Replaced on every checkCurrentWeather call with a new instance over the caller's context; it
     * supplies the woeid placed in the query.
     */
    AwSharedPreferences awSharedPreferences;

    /**
     * The weather service's address, unless the "data" preferences hold another one as yqlUrl.
     */
    static final String YQL_URL = "https://query.yahooapis.com/v1/public/yql";

    /**
     * A failed request is retried with one fewer attempt. At zero the caller's onError is called,
     * so a call with 5 makes at most 6 requests.
     */
    public void checkCurrentWeather (final AwCallbackRequest awCallbackRequest, final Context ctx, final int remainingAttempts)
    {
        awSharedPreferences = new AwSharedPreferences(ctx);

        SingletonModel.myLog("checkCurrentWeather", "Remaining attempts: " + remainingAttempts);

        final RequestQueue queue;

        // Every attempt, including each retry, builds a new request queue from ctx, and stops it
        // once its answer has come.
        queue = Volley.newRequestQueue(ctx);

        // The query asks for all columns of weather.forecast where woeid equals the saved city's
        // id and u equals "c", so temperatures come back in Celsius; it also requests diagnostics
        // and JSON format.
        String url = ctx.getSharedPreferences("data", Context.MODE_PRIVATE).getString("yqlUrl", YQL_URL) + "?"
                +"q=select%20*%20from%20weather.forecast%20where%20woeid%3D%22" + awSharedPreferences.getCityWoeid()+ "%22"
                +"and%20u%3D%22c%22&diagnostics=true&format=json";

        SingletonModel.myLog("CALL", url);

        // Built with only a URL, the request is a GET whose body arrives as a String; the two
        // listeners below are its success and failure paths.
        StringRequest stringRequest = new StringRequest(url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response)
                    {
                        queue.stop();
                        try
                        {
                            // The channel object sits under query.results. A missing level throws
                            // JSONException, which is passed on to the caller's onError.
                            JSONObject jObj = new JSONObject(response);
                            JSONObject jObjQuery = jObj.getJSONObject("query");
                            JSONObject jObjRes = jObjQuery.getJSONObject("results");
                            JSONObject jObjChannel = jObjRes.getJSONObject("channel");

                            Gson gson = new Gson();
                            Type type = new TypeToken<FullWeather>(){}.getType();

                            // Gson fills FullWeather by matching the channel's keys to field
                            // names; keys with no field are ignored, and absent keys leave fields
                            // null.
                            FullWeather fullWeather = gson.fromJson(jObjChannel.toString(), type);

                            awCallbackRequest.onWeatherSuccess(fullWeather);
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                            // The same empty JSONObject is sent after exhausted retries, so both
                            // kinds of failure look alike to the caller.
                            awCallbackRequest.onError(new JSONObject());
                        }
                    }
                }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                queue.stop();
                // Only network or HTTP failures reach here; each retry is a fresh call with one
                // fewer attempt, so starting from 5 the calls run with 5, 4, 3, 2, 1 and 0 before
                // onError.
                if (remainingAttempts > 0)
                {
                    SingletonModel.myLog("checkCurrentWeather Error", "Remaining attempts: " + remainingAttempts);
                    checkCurrentWeather(awCallbackRequest, ctx, remainingAttempts - 1);
                }
                else
                    awCallbackRequest.onError(new JSONObject());
            }
        });

        queue.add(stringRequest);
    }

    /**
     * Set by showCurrentWeather and read later by buildAlertDialogWithWeather, so a dialog uses
     * the context and city from the most recent showCurrentWeather call.
     */
    private Context ctx;
    private String city;

    /**
     * A null or empty city only shows the mustSetCity toast and sends no request; otherwise up to
     * six requests are tried, with this instance as the callback.
     */
    public void showCurrentWeather(Context ctx, String city)
    {
        this.ctx = ctx;
        this.city = city;

        if ((city == null)||(city.length() < 1))
            Toast.makeText(ctx, ctx.getString(R.string.mustSetCity), Toast.LENGTH_LONG).show();
        else
            checkCurrentWeather(WeatherManager.this, ctx, 5);
    }

    /**
     * Fills the check_weather layout with the city, today's date, the current temperature and
     * icon, and one row per forecast day, then shows it as a dialog with an OK button. An
     * exception while filling stops the filling, but the dialog is still shown with the views set
     * up to that point.
     */
    private void buildAlertDialogWithWeather(FullWeather fullWeather)
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(ctx);

        LayoutInflater factory = LayoutInflater.from(ctx);
        View layout = factory.inflate(R.layout.check_weather, null);

        try
        {
            String temp = fullWeather.item.condition.temp;
            String weatherCode = fullWeather.item.condition.code;

            Calendar cal = Calendar.getInstance();

            // "Barcelona, <small><small>10/8/2017</small></small>"
            TextView cityAndDate = (TextView) layout.findViewById(R.id.weather_city_date);
            // Calendar counts months from 0, hence the +1, so August, stored as 7, shows as 8.
            Spanned cityAndDateStr = Html.fromHtml( city + ", <small><small>" + cal.get(Calendar.DAY_OF_MONTH) + "/" + (cal.get(Calendar.MONTH) + 1) + "/" + cal.get(Calendar.YEAR) + "</small></small>");
            cityAndDate.setText(cityAndDateStr);

            ImageView currentImg = (ImageView) layout.findViewById(R.id.weather_current_img);
            // Codes that translate to none of the four conditions leave the image as the layout
            // defines it.
            weathCond currentWeather = SingletonModel.getInstance(ctx).translateWeather(weatherCode);

            if (currentWeather == weathCond.SUN) currentImg.setImageResource(R.drawable.sun);
            else if (currentWeather == weathCond.CLOUD) currentImg.setImageResource(R.drawable.cloud);
            else if (currentWeather == weathCond.RAIN) currentImg.setImageResource(R.drawable.rain);
            else if (currentWeather == weathCond.SNOW) currentImg.setImageResource(R.drawable.snow);

            // "<big><b>29°C</b></big><br/>"
            TextView currentTemp = (TextView) layout.findViewById(R.id.weather_current_temp);
            Spanned temp_and_sun = Html.fromHtml( "<big><b>" + temp + "\u00b0C</b></big><br/>" );
            currentTemp.setText(temp_and_sun);

            // i counts the forecasts handled so far; it picks both the numbered views and the day
            // offset from today.
            int i = 0;
            for (FullWeather.ForecastCondition forecast : fullWeather.item.forecast)
            {
                int forecast_img_id = 0; int forecast_day_id = 0;  int forecast_temp_id = 0;

                // Only i from 0 to 4 is mapped, so the first five forecasts go to rows 1 through 5
                // in list order.
                switch (i) {
                    case 0:
                        forecast_day_id = R.id.weather_forecast_day_1;
                        forecast_temp_id = R.id.weather_forecast_temp_1;
                        forecast_img_id = R.id.weather_forecast_img_1;
                        break;

                    case 1:
                        forecast_day_id = R.id.weather_forecast_day_2;
                        forecast_temp_id = R.id.weather_forecast_temp_2;
                        forecast_img_id = R.id.weather_forecast_img_2;
                        break;

                    case 2:
                        forecast_day_id = R.id.weather_forecast_day_3;
                        forecast_temp_id = R.id.weather_forecast_temp_3;
                        forecast_img_id = R.id.weather_forecast_img_3;
                        break;

                    case 3:
                        forecast_day_id = R.id.weather_forecast_day_4;
                        forecast_temp_id = R.id.weather_forecast_temp_4;
                        forecast_img_id = R.id.weather_forecast_img_4;
                        break;

                    case 4:
                        forecast_day_id = R.id.weather_forecast_day_5;
                        forecast_temp_id = R.id.weather_forecast_temp_5;
                        forecast_img_id = R.id.weather_forecast_img_5;
                        break;
                }

                TextView forecast_day = (TextView) layout.findViewById(forecast_day_id);
                TextView forecast_temp = (TextView) layout.findViewById(forecast_temp_id);
                ImageView forecast_img = (ImageView) layout.findViewById(forecast_img_id);

                // Wrap the day of the week around, keeping multiples of 7 as they are
                int day = (cal.get(Calendar.DAY_OF_WEEK)) + i;

                // Calendar has Sunday as 1 and Saturday as 7. On a Friday (6), i = 3 gives 9,
                // which becomes 2, Monday; on a Saturday, i = 0 gives 7, which is kept rather than
                // turned into 0. The sum here ranges from 1 to 11, so 7 is the only multiple it
                // reaches.
                if (day % 7 != 0) day = day % 7;

                forecast_day.setText(SingletonModel.getInstance(ctx).translateDayOfTheWeek(ctx, day));
                // Each row shows low then high, for example "18°C/29°C".
                forecast_temp.setText(forecast.low + "\u00b0C/" + forecast.high + "\u00b0C");

                weathCond forecastWeather = SingletonModel.getInstance(ctx).translateWeather(forecast.code);

                if (forecastWeather == weathCond.SUN) forecast_img.setImageResource(R.drawable.sun);
                else if (forecastWeather == weathCond.CLOUD) forecast_img.setImageResource(R.drawable.cloud);
                else if (forecastWeather == weathCond.RAIN) forecast_img.setImageResource(R.drawable.rain);
                else if (forecastWeather == weathCond.SNOW) forecast_img.setImageResource(R.drawable.snow);

                i++;
            }
        }
        catch (Exception e) {}

        // A null listener means OK only closes the dialog.
        alert.setPositiveButton(ctx.getString(android.R.string.ok), null);
        alert.setView(layout);

        alert.show();
    }

    @Override
    public void onWeatherSuccess(FullWeather fullWeather)
    {
        // Volley delivers responses on the main thread, so the dialog can be built here directly.
        buildAlertDialogWithWeather(fullWeather);
    }

    @Override
    public void onGeoSuccess(Geo geo) {}

    /**
     * Does nothing, so when the request from showCurrentWeather finally fails, the user sees no
     * message.
     */
    @Override
    public void onError(JSONObject jObjError) {}
}
