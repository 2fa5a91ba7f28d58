/*
 * Checks the main screen's on/off switch and its weekday repetitions. Switching on stores
 * enabledAlarm and starts ServiceAlarm; its start command is then run by hand, which schedules
 * SingleAlarm for the earliest alarm and WiFiReceiver 45 seconds before it. Switching off stores
 * the switch off, stops the service and removes the notification. Each test writes showTutorial
 * false and versionCode 1 before any launch, and sets alarms through AppTestBase before the screen
 * is built.
 */
package com.mirerex.alarmweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.mirerex.objects.Alarm;

import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

public class AlarmSwitchTest extends AppTestBase {

    private AlarmWeatherActivity act;

    @Before
    public void noFirstRun() {
        data.edit().putBoolean("showTutorial", false).putInt("versionCode", 1).commit();
    }

    private void launch() {
        act = Robolectric.buildActivity(AlarmWeatherActivity.class).setup().get();
    }

    /**
     * Rebuilds a trigger time from an alarm's day of year, hour and minute in the current year,
     * with seconds and milliseconds zeroed. For an alarm on day 100 at 13:05, it gives that day's
     * 13:05:00.000 local time, the value the scheduled alarm is compared with.
     */
    private static long millis(Alarm alarm) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_YEAR, alarm.getDay());
        cal.set(Calendar.HOUR_OF_DAY, alarm.getHours());
        cal.set(Calendar.MINUTE, alarm.getMinutes());
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    @Test
    public void switchOnSchedulesTheEarliestAlarmThenSwitchOffCancelsAll() {
        // RAIN is set first but SUN is an hour earlier, so what gets scheduled follows time, not
        // the order of setting.
        Alarm rain = setAlarm(AlarmWeatherActivity.weathCond.RAIN, 120);
        Alarm sun = setAlarm(AlarmWeatherActivity.weathCond.SUN, 60);
        launch();

        act.findViewById(R.id.off_center_btn).performClick();
        assertTrue(data.getBoolean("enabledAlarm", false));
        assertEquals(View.VISIBLE, act.findViewById(R.id.on_center_btn).getVisibility());
        assertEquals(ServiceAlarm.class.getName(), shadowOf(act).getNextStartedService().getComponent().getClassName());

        // The activity only asks for the service. Its onStartCommand is run here so that the
        // alarms are actually scheduled.
        Robolectric.buildService(ServiceAlarm.class).create().startCommand(0, 1);
        List<ScheduledAlarm> alarms = alarmManager().getScheduledAlarms();
        assertEquals(2, alarms.size());
        for (ScheduledAlarm alarm : alarms) {
            String action = shadowOf(alarm.operation).getSavedIntent().getAction();
            if (action.equals("SingleAlarm")) {
                assertEquals(millis(sun), alarm.triggerAtTime);
                assertEquals(0, shadowOf(alarm.operation).getSavedIntent().getIntExtra("order", -1));
            } else {
                assertEquals("WiFiReceiver", action);
                // The WiFiReceiver alarm is 45000 ms, 45 seconds, before the SUN alarm.
                assertEquals(millis(sun) - 45000, alarm.triggerAtTime);
            }
        }
        // The list holds both enabled alarms, with the later RAIN one at index 1. A toast starting
        // with Alarm in and exactly one notification are also expected.
        assertEquals(2, sm.getAlarmList().size());
        assertEquals(AlarmWeatherActivity.weathCond.RAIN, sm.getAlarmList().get(1).getWeather());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Alarm in"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());

        act.findViewById(R.id.on_center_btn).performClick();
        assertFalse(data.getBoolean("enabledAlarm", true));
        assertEquals(View.VISIBLE, act.findViewById(R.id.off_center_btn).getVisibility());
        assertEquals(ServiceAlarm.class.getName(), shadowOf(act).getNextStoppedService().getComponent().getClassName());
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void withNoAlarmSetTheSwitchStaysOff() {
        launch();
        act.findViewById(R.id.off_center_btn).performClick();

        // With every alarm disabled, the tap only shows a toast, and the on button stays gone.
        assertEquals("No alarm is set", ShadowToast.getTextOfLatestToast());
        assertFalse(data.getBoolean("enabledAlarm", true));
        assertEquals(View.GONE, act.findViewById(R.id.on_center_btn).getVisibility());
    }

    @Test
    public void weekdayRepetitionsAreStoredAndRestartTheService() {
        // The switch is on before launch, so the day changes below stop and restart ServiceAlarm.
        data.edit().putBoolean("enabledAlarm", true).commit();
        launch();

        // Checking repetitions stores repetitionSet, shows the day row and turns the days on,
        // Monday included.
        act.findViewById(R.id.repetitions_checkBox).performClick();
        assertTrue(data.getBoolean("repetitionSet", false));
        assertEquals(View.VISIBLE, act.findViewById(R.id.repetitions).getVisibility());
        assertTrue(data.getBoolean("mon", false));
        // Discards the stop queued so far, so the next read below belongs to the Monday tap.
        shadowOf(act).getNextStoppedService();

        TextView monday = act.findViewById(R.id.mon_layout);
        // Tapping a day flips only that day. Monday goes off and gray while Tuesday stays on, and
        // the service is stopped and then started again.
        monday.performClick();
        assertFalse(data.getBoolean("mon", true));
        assertTrue(data.getBoolean("tue", false));
        assertEquals(app.getResources().getColor(android.R.color.darker_gray), monday.getCurrentTextColor());
        assertEquals(ServiceAlarm.class.getName(), shadowOf(act).getNextStoppedService().getComponent().getClassName());
        assertEquals(ServiceAlarm.class.getName(), shadowOf(act).getNextStartedService().getComponent().getClassName());

        // switching off the last day turns repetitions off and every day back on
        for (int id : new int[] {R.id.tue_layout, R.id.wed_layout, R.id.thu_layout, R.id.fri_layout, R.id.sat_layout, R.id.sun_layout})
            act.findViewById(id).performClick();
        assertFalse(data.getBoolean("repetitionSet", true));
        assertFalse(((android.widget.CheckBox) act.findViewById(R.id.repetitions_checkBox)).isChecked());
        assertTrue(data.getBoolean("mon", false) && data.getBoolean("sun", false));
    }
}
