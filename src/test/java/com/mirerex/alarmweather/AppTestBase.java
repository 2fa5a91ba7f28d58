/*
 * Base that every test class here extends. Once per class it starts the server from its default
 * data file. Before each test it fixes the local hour, drops SingletonModel's static instance,
 * points yqlUrl and mainUrl at the server, and only then builds a new model, so the model starts
 * with those preferences in place. The helpers write alarms and the city, report connectivity,
 * find and fire scheduled alarms, and idle the main looper while requests run on other threads.
 */
package com.mirerex.alarmweather;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.mirerex.objects.Alarm;
import com.mirerex.utils.AwSharedPreferences;
import com.mirerex.utils.SingletonModel;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import yql.YqlStandIn;

/**
 * What the tests share: the stand-in server of stubs/, with the data preferences pointed at it, a
 * fresh SingletonModel, and a local time about noon so that alarms an hour or two ahead stay today.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    static YqlStandIn server;
    Application app;
    SharedPreferences data;
    SingletonModel sm;

    @BeforeClass
    public static void startServer() throws Exception {
        server = YqlStandIn.start(YqlStandIn.defaultDataFile(), 0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUpApp() throws Exception {
        // The offset is 12 minus the current UTC hour, so the local hour becomes 12. At 09:xx UTC
        // the zone is GMT+03:00, and at 20:xx it is GMT-08:00. %+03d gives a sign and two digits,
        // and the offset runs from +12 at hour 0 to -11 at hour 23.
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 12 - utcHour)));
        // istanza is static; setting it to null makes getInstance below build a new model for this
        // test's application.
        Field instance = SingletonModel.class.getDeclaredField("istanza");
        instance.setAccessible(true);
        instance.set(null, null);
        app = RuntimeEnvironment.getApplication();
        data = app.getSharedPreferences("data", 0);
        // Both URLs name the server, so the app's requests built from them reach it.
        data.edit().putString("yqlUrl", server.yqlUrl()).putString("mainUrl", server.baseUrl() + "/").commit();
        sm = SingletonModel.getInstance(app);
        sm.initFiles();
    }

    /** Enables the alarm of that weather, minutesFromNow ahead, as the popup's time picker does. */
    Alarm setAlarm(AlarmWeatherActivity.weathCond wc, int minutesFromNow) {
        // The time is now plus minutesFromNow; with the local time near noon, 60 or 120 minutes
        // stay on today's date. The id joins year, day, hour and minute zero-padded, so day 5 at
        // 13:07 gives the parts 005, 13 and 07. The Alarm returned is the object held in the map.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MINUTE, minutesFromNow);
        CollectionAlarm collection = sm.getCollectionAlarm();
        Alarm alarm = collection.getMap().get(wc.ordinal());
        alarm.setHours(cal.get(Calendar.HOUR_OF_DAY));
        alarm.setMinutes(cal.get(Calendar.MINUTE));
        alarm.setDay(cal.get(Calendar.DAY_OF_YEAR));
        alarm.setYear(cal.get(Calendar.YEAR));
        alarm.setEnabled(true);
        alarm.setId(alarm.createID(alarm.getYear(), alarm.getDay(), alarm.getHours(), alarm.getMinutes()));
        sm.storeCollectionAlarm(collection);
        return alarm;
    }

    void setCity(String name, String woeid) {
        new AwSharedPreferences(app).setCityName(name);
        new AwSharedPreferences(app).setCityWoeid(woeid);
    }

    void setConnected(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi and mobile get the same state, so the answer is the same whichever type the app
        // checks.
        for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE})
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
                    connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    ShadowAlarmManager alarmManager() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** The intent of a scheduled alarm, by its action or its component's class; null if none. */
    Intent scheduled(String what) {
        // Matches the saved intent's action, as for the SingleAlarm broadcast, or its component
        // class, as for RingActivity. It returns the first match in schedule order.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarmManager().getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (what.equals(intent.getAction()) || (intent.getComponent() != null && what.equals(intent.getComponent().getClassName())))
                return intent;
        }
        return null;
    }

    /** Fires the scheduled SingleAlarm broadcast as AlarmManager would. */
    void fireSingleAlarm() throws Exception {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarmManager().getScheduledAlarms())
            if ("SingleAlarm".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
                alarm.operation.send();
            }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses a dialog's button, and runs what the press posts. */
    static void click(android.app.Dialog dialog, int which) {
        ((android.app.AlertDialog) dialog).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while the network answers on other threads. */
    static void waitUntil(Callable<Boolean> condition) throws Exception {
        // The condition is checked before any sleep, so a true one returns at once. Otherwise
        // there are up to 501 sleeps of 20 ms, about ten seconds, each followed by idling the main
        // looper so that responses posted by network threads run.
        for (int i = 0; !condition.call(); i++) {
            if (i > 500)
                throw new AssertionError("timed out");
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
