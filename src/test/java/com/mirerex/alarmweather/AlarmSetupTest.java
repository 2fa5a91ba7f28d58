/*
 * Drives the main screen's alarm setup and reads the result straight from the model. A weather
 * image opens that weather's popup, whose time picker sets or clears the alarm and whose song row
 * opens the system ringtone picker; the change-all button sets every weather at once. Alarms are
 * fetched from sm.getCollectionAlarm() by the enum ordinal, and the screen's hour labels are read
 * back as text. showTutorial is stored false before the activity is built.
 */
package com.mirerex.alarmweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.widget.TextView;

import com.mirerex.objects.Alarm;
import com.mirerex.utils.SingletonModel;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class AlarmSetupTest extends AppTestBase {

    private ActivityController<AlarmWeatherActivity> controller;
    private AlarmWeatherActivity act;

    @Before
    public void launch() {
        data.edit().putBoolean("showTutorial", false).commit();
        // controller is kept so that the ringtone test can pause and resume the screen around the
        // picker's result.
        controller = Robolectric.buildActivity(AlarmWeatherActivity.class).setup();
        act = controller.get();
    }

    private Alarm alarm(AlarmWeatherActivity.weathCond wc) {
        return sm.getCollectionAlarm().getMap().get(wc.ordinal());
    }

    private String text(int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    /** Opens the picker from the open popup, sets the time and presses the given button. */
    private void pickTime(Dialog popup, int hour, int minute, int button) {
        // The clock icon opens a TimePickerDialog, which is then the latest dialog shown.
        popup.findViewById(R.id.set_hour_icon).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((TimePickerDialog) picker).updateTime(hour, minute);
        click(picker, button);
    }

    @Test
    public void setAndDeleteOneWeathersAlarm() {
        act.findViewById(R.id.ImageCloud).performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        assertEquals("No alarm", ((TextView) popup.findViewById(R.id.noTime)).getText().toString());

        // OK sets only CLOUD, at 07:30, with a two-digit hour and minute in both the screen label
        // and the open popup.
        pickTime(popup, 7, 30, DialogInterface.BUTTON_POSITIVE);
        assertTrue(alarm(AlarmWeatherActivity.weathCond.CLOUD).isEnabled());
        assertEquals(7, alarm(AlarmWeatherActivity.weathCond.CLOUD).getHours());
        assertEquals("07:30", text(R.id.hourCloud));
        assertEquals("07:30", ((TextView) popup.findViewById(R.id.time)).getText().toString());
        assertFalse(alarm(AlarmWeatherActivity.weathCond.SUN).isEnabled());

        // On this picker the negative button deletes the alarm. The 8:00 picked is ignored, CLOUD
        // is disabled and its label reads No alarm again.
        pickTime(popup, 8, 0, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(alarm(AlarmWeatherActivity.weathCond.CLOUD).isEnabled());
        assertEquals("No alarm", text(R.id.hourCloud));
    }

    @Test
    public void pickTheRingtoneOfOneWeather() throws Exception {
        act.findViewById(R.id.ImageRain).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.currentSong).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());

        Uri song = Uri.parse("file:///sdcard/Music/Morning.ogg");
        // The result is delivered while paused and followed by resume, as when the screen comes
        // back from the picker.
        controller.pause();
        shadowOf(act).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, song));
        controller.resume();

        assertEquals(song.toString(), alarm(AlarmWeatherActivity.weathCond.RAIN).getSong().getPath());
        // SNOW keeps the empty path a new Alarm holds, so only the weather whose popup was open
        // changed.
        assertEquals("", alarm(AlarmWeatherActivity.weathCond.SNOW).getSong().getPath());
        assertEquals(alarm(AlarmWeatherActivity.weathCond.RAIN).getSong().getName(),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.currentSong)).getText().toString());

        // a result that comes after the process was recreated, when the model holds no alarm
        java.lang.reflect.Field current = SingletonModel.class.getDeclaredField("currentAlarm");
        // currentAlarm is static, so it is cleared with a null target.
        current.setAccessible(true);
        current.set(null, null);
        Uri other = Uri.parse("file:///sdcard/Music/Later.ogg");
        shadowOf(act).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, other));
        // With no current alarm, the picked song lands on the alarm at SingletonModel.keyAlarm.
        assertEquals(other.toString(), sm.getCollectionAlarm().getMap().get(SingletonModel.keyAlarm).getSong().getPath());
    }

    @Test
    public void setAllFourAlarmsToOneTime() {
        act.findViewById(R.id.change_all_hour_btn).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // One 6:45 pick enables every weather at that time. It is checked in the model for each
        // enum value and on two of the labels.
        picker.updateTime(6, 45);
        click(picker, DialogInterface.BUTTON_POSITIVE);

        for (AlarmWeatherActivity.weathCond wc : AlarmWeatherActivity.weathCond.values()) {
            assertTrue(alarm(wc).isEnabled());
            assertEquals(6, alarm(wc).getHours());
            assertEquals(45, alarm(wc).getMinutes());
        }
        assertEquals("06:45", text(R.id.hourSnow));
        assertEquals("06:45", text(R.id.hourSun));
    }
}
