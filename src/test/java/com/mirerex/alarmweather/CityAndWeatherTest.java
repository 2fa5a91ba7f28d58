/*
 * Searches for a city through the dialog the location label opens, and checks the weather dialog
 * of the options menu against the server's data. A search answers on a network thread, so each
 * test presses Find and then waits until the latest dialog is a new one or a toast has appeared.
 * The network is reported connected unless a test turns it off.
 */
package com.mirerex.alarmweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirerex.utils.AwSharedPreferences;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class CityAndWeatherTest extends AppTestBase {

    private AlarmWeatherActivity act;

    @Before
    public void launch() {
        data.edit().putBoolean("showTutorial", false).putInt("versionCode", 1).commit();
        setConnected(true);
    }

    private void open() {
        act = Robolectric.buildActivity(AlarmWeatherActivity.class).setup().get();
    }

    /** Taps the city label, types the text and presses Find; returns the dialog that asked. */
    private AlertDialog find(String text) {
        open();
        return ask(text);
    }

    /** The same, on the screen already open. */
    private AlertDialog ask(String text) {
        act.findViewById(R.id.textViewLocation).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText(text);
        click(ask, DialogInterface.BUTTON_POSITIVE);
        return ask;
    }

    @Test
    public void chooseOneOfTwoTownsOfOneName() throws Exception {
        // The lowercase paris matches two towns, and the dialog lists each one as its name, a
        // comma and its country.
        final AlertDialog ask = find("paris");
        // Compares dialog identity: the search is done once the latest dialog is no longer the one
        // that asked.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != ask);

        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Select your city", shadowOf(choice).getTitle().toString());
        CharSequence[] items = shadowOf(choice).getItems();
        assertEquals(2, items.length);
        assertEquals("Paris, France", items[0].toString());
        assertEquals("Paris, United States", items[1].toString());
        // Row 1 is chosen, so the woeid stored is the second town's.
        shadowOf(choice).clickOnItem(1);
        click(choice, DialogInterface.BUTTON_POSITIVE);

        AwSharedPreferences city = new AwSharedPreferences(app);
        assertEquals("Paris", city.getCityName());
        assertEquals("2473745", city.getCityWoeid());
        assertEquals("Paris", ((TextView) act.findViewById(R.id.textViewLocation)).getText().toString());
        assertEquals("City set", ShadowToast.getTextOfLatestToast());

        // searching again on the same screen, Select with no row tapped takes the first town
        final AlertDialog again = ask("oslo");
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != again);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("862592", city.getCityWoeid());
    }

    @Test
    public void blankInputNoMatchNoTownAndNoConnection() throws Exception {
        AlertDialog ask = find("");
        // A blank search gives no dialog or toast to wait for. A fixed 300 ms pause and one idle
        // must therefore pass with the asking dialog still the latest.
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(ask, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(0, ShadowToast.shownToastCount());

        find("atlantis");
        // atlantis ends in a toast, and basin in a second dialog with no town to pick; afterwards
        // the city name is still empty.
        waitUntil(() -> ShadowToast.shownToastCount() > 0);
        assertEquals("City not found", ShadowToast.getTextOfLatestToast());

        final AlertDialog basin = find("basin");
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != basin);
        assertEquals("No cities found", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("", new AwSharedPreferences(app).getCityName());

        // Offline, tapping the label shows a message in place of the input dialog.
        setConnected(false);
        act.findViewById(R.id.textViewLocation).performClick();
        assertEquals("No internet connection", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void checkTheWeatherOfTheCity() throws Exception {
        setCity("Oslo", "862592");
        open();
        act.onOptionsItemSelected(new RoboMenuItem(R.id.checkWeather));
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Calendar cal = Calendar.getInstance();
        // The date line is day/month/year without zero padding. The month is one more than the
        // Calendar value, because Calendar counts months from 0.
        assertEquals("Oslo, " + cal.get(Calendar.DAY_OF_MONTH) + "/" + (cal.get(Calendar.MONTH) + 1) + "/" + cal.get(Calendar.YEAR),
                ((TextView) dialog.findViewById(R.id.weather_city_date)).getText().toString());
        // The current temperature is trimmed before comparing. Oslo's data gives -4°C with the
        // snow icon, and forecast slot 4 shows -11°C/-5°C with the sun icon.
        assertEquals("-4\u00b0C", ((TextView) dialog.findViewById(R.id.weather_current_temp)).getText().toString().trim());
        assertEquals(R.drawable.snow, shadowOf(((ImageView) dialog.findViewById(R.id.weather_current_img)).getDrawable()).getCreatedFromResId());
        assertEquals("-11\u00b0C/-5\u00b0C", ((TextView) dialog.findViewById(R.id.weather_forecast_temp_4)).getText().toString());
        assertEquals(R.drawable.sun, shadowOf(((ImageView) dialog.findViewById(R.id.weather_forecast_img_4)).getDrawable()).getCreatedFromResId());
        // Forecast day 1 carries today's weekday name, as translateDayOfTheWeek renders it.
        assertEquals(sm.translateDayOfTheWeek(app, cal.get(Calendar.DAY_OF_WEEK)),
                ((TextView) dialog.findViewById(R.id.weather_forecast_day_1)).getText().toString());
    }

    @Test
    public void weatherCheckNeedsACityAndAConnection() {
        open();
        // With no city stored, the check only shows a toast.
        act.onOptionsItemSelected(new RoboMenuItem(R.id.checkWeather));
        assertEquals("You must set a city first", ShadowToast.getTextOfLatestToast());

        setCity("Oslo", "862592");
        // With a city but no connection, a toast is shown again, and no alert dialog has been
        // shown in this test.
        setConnected(false);
        act.onOptionsItemSelected(new RoboMenuItem(R.id.checkWeather));
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
