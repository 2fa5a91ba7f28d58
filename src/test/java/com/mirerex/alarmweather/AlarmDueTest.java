/*
 * Fires the scheduled SingleAlarm broadcast and checks what SingleAlarmClock decides from the
 * weather the server reports for the stored city. The outcome can be RingActivity scheduled with
 * that weather, SingleAlarm scheduled again for a later alarm of the list, NoAlarmActivity
 * started, or ServiceAlarm started again when days repeat. Each test stores a city and alarms
 * through AppTestBase and switches on so ServiceAlarm schedules SingleAlarm with order 0. It then
 * fires that broadcast and polls with waitUntil, because the weather answer reaches the main
 * looper from a network thread.
 */
package com.mirerex.alarmweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.mirerex.objects.Alarm;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** An alarm comes due: SingleAlarmClock asks the stand-in server for the weather and decides. */
public class AlarmDueTest extends AppTestBase {

    private static final AlarmWeatherActivity.weathCond SUN = AlarmWeatherActivity.weathCond.SUN;
    private static final AlarmWeatherActivity.weathCond RAIN = AlarmWeatherActivity.weathCond.RAIN;

    @Before
    public void connected() {
        setConnected(true);
    }

    /** Switches the alarm on as the main screen does, and lets the service schedule it. */
    private void switchOn() {
        // enabledAlarm must be stored before the service runs. startCommand(0, 1) runs
        // onStartCommand once, which schedules SingleAlarm for the earliest enabled alarm, as
        // AlarmSwitchTest checks.
        data.edit().putBoolean("enabledAlarm", true).commit();
        Robolectric.buildService(ServiceAlarm.class).create().startCommand(0, 1);
    }

    private void cancelAll() {
        // Removes every scheduled alarm so the next lookup sees only what the next broadcast
        // schedules. scheduled returns the first match, so a RingActivity entry left from the
        // previous case would end the next wait at once.
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : alarmManager().getScheduledAlarms())
            ((android.app.AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE)).cancel(alarm.operation);
    }

    private Intent ring() {
        return scheduled(RingActivity.class.getName());
    }

    @Test
    public void matchingWeatherRings() throws Exception {
        // The server reports sun for Paris, and the SUN alarm, 60 minutes ahead, comes before the
        // RAIN one, so the first firing rings.
        setCity("Paris", "615702");
        setAlarm(SUN, 60);
        setAlarm(RAIN, 120);
        switchOn();

        fireSingleAlarm();
        waitUntil(() -> ring() != null);
        assertEquals("SUN", ring().getStringExtra("currentWeather"));
    }

    @Test
    public void firstAlarmOfARunRefreshesTheRemoteSettings() throws Exception {
        setCity("Paris", "615702");
        setAlarm(SUN, 60);
        switchOn();

        fireSingleAlarm();
        // The donateUrl wait marks that the remote settings have been stored. mainUrl must still
        // hold the base the setup wrote.
        waitUntil(() -> data.getString("donateUrl", "").equals("our-apps/alarm-weather/donate"));
        assertEquals("market://details?id=com.mirerex.alarmweather&referrer=update", data.getString("marketUrl", ""));
        assertEquals("update.php", data.getString("remoteNameFile", ""));
        assertEquals(server.baseUrl() + "/", data.getString("mainUrl", ""));
    }

    @Test
    public void otherWeatherWaitsForTheNextAlarmOfTheList() throws Exception {
        // London reports rain, so the SUN alarm at order 0 is passed over and SingleAlarm is
        // scheduled again with order 1, the RAIN alarm's index in the list. The second firing
        // rings for it.
        setCity("London", "44418");
        setAlarm(SUN, 60);
        Alarm rain = setAlarm(RAIN, 120);
        switchOn();

        fireSingleAlarm();
        waitUntil(() -> scheduled("SingleAlarm") != null);
        assertEquals(1, scheduled("SingleAlarm").getIntExtra("order", -1));
        assertNull(ring());

        fireSingleAlarm();
        waitUntil(() -> ring() != null);
        assertEquals("RAIN", ring().getStringExtra("currentWeather"));
        assertEquals(rain.getHours(), sm.getAlarmList().get(1).getHours());
    }

    @Test
    public void otherWeatherWithNoAlarmLeftShowsTheMessage() throws Exception {
        // Oslo reports snow and the only alarm is SUN, so no alarm is left: the message screen
        // opens and the switch is stored off.
        setCity("Oslo", "862592");
        setAlarm(SUN, 60);
        switchOn();

        fireSingleAlarm();
        // peek leaves the intent in place for getNextStartedActivity to take below.
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent message = shadowOf(app).getNextStartedActivity();
        assertEquals(NoAlarmActivity.class.getName(), message.getComponent().getClassName());
        assertTrue(message.getStringExtra("text").contains("because the weather was: Snow"));
        assertFalse(data.getBoolean("enabledAlarm", true));
        assertNull(ring());
    }

    @Test
    public void withRepetitionsTheServiceRestartsForTheNextDay() throws Exception {
        setCity("Oslo", "862592");
        data.edit().putBoolean("repetitionSet", true).putBoolean("sun", true).putBoolean("mon", true).putBoolean("tue", true)
                .putBoolean("wed", true).putBoolean("thu", true).putBoolean("fri", true).putBoolean("sat", true)
                .putBoolean("doNotShowNoAlarmAct", false).commit();
        setAlarm(SUN, 60);
        switchOn();
        // Cleared so that the service awaited below can only be one started by the firing.
        shadowOf(app).clearStartedServices();

        fireSingleAlarm();
        waitUntil(() -> shadowOf(app).peekNextStartedService() != null);
        assertEquals(ServiceAlarm.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(data.getBoolean("enabledAlarm", false));
        assertTrue(data.getBoolean("alarmStopped", false));
    }

    @Test
    public void withNoCityNoServiceOrWhenSnoozedItRings() throws Exception {
        // No city is stored, so the alarm rings with an empty weather.
        setAlarm(SUN, 60);
        switchOn();
        fireSingleAlarm();
        waitUntil(() -> ring() != null);
        assertEquals("", ring().getStringExtra("currentWeather"));

        cancelAll();
        setCity("London", "44418");
        // Binding port 0 takes a free port, and closing it leaves nothing listening there. The
        // weather request then fails, and the alarm still rings with an empty weather.
        java.net.ServerSocket closed = new java.net.ServerSocket(0);
        closed.close();
        data.edit().putString("yqlUrl", "http://127.0.0.1:" + closed.getLocalPort() + "/v1/public/yql").commit();
        // Sent by hand with order 0, the extra SingleAlarm carries, because cancelAll removed the
        // scheduled one.
        app.sendBroadcast(new Intent("SingleAlarm").putExtra("order", 0));
        waitUntil(() -> ring() != null);
        assertEquals("", ring().getStringExtra("currentWeather"));

        cancelAll();
        data.edit().putString("yqlUrl", server.yqlUrl()).commit();
        // postpone is what a snooze stores. With it, the SUN alarm at order 0 rings even though
        // London reports rain.
        data.edit().putBoolean("postpone", true).commit();
        app.sendBroadcast(new Intent("SingleAlarm").putExtra("order", 0));
        waitUntil(() -> ring() != null);
        assertEquals("RAIN", ring().getStringExtra("currentWeather"));
    }
}
