/*
 * Opens PreferencesActivity and drives its settings the way a user would. A click listener opens a
 * dialog, the seek bars in the dialog's custom view are moved and released, and the positive
 * button saves. The tests then check the values in data, the alarm times through sm, the refreshed
 * preference titles and the posted notifications.
 */
package com.mirerex.alarmweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.Preference;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTestBase {

    private PreferencesActivity act;

    @Before
    public void open() {
        act = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
    }

    /** Clicks the setting and returns the dialog it opens. */
    private AlertDialog open(String key) {
        // Calls the click listener directly instead of clicking a row; the dialog it builds is the
        // latest one.
        Preference preference = act.getPreferenceScreen().findPreference(key);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Moves the dialog's index-th seek bar as a finger would, and returns the dialog. */
    private AlertDialog slide(AlertDialog dialog, int index, int progress) {
        // Walks the dialog view's direct children counting only SeekBars, so index 1 means the
        // second seek bar whatever views lie between. onStopTrackingTouch is called by hand
        // because setProgress does not fire it.
        ViewGroup layout = (ViewGroup) shadowOf(dialog).getView();
        for (int i = 0; i < layout.getChildCount(); i++)
            if (layout.getChildAt(i) instanceof SeekBar && index-- == 0) {
                SeekBar seek = (SeekBar) layout.getChildAt(i);
                seek.setProgress(progress);
                shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
            }
        return dialog;
    }

    private String line(AlertDialog dialog, int index) {
        // Reads the TextView at that position among the dialog view's children; the cast throws if
        // that child is not a TextView.
        return ((TextView) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(index)).getText().toString();
    }

    private String time(AlarmWeatherActivity.weathCond wc) {
        com.mirerex.objects.Alarm alarm = sm.getCollectionAlarm().getMap().get(wc.ordinal());
        return sm.getConcatenatedTime(alarm.getHours(), alarm.getMinutes());
    }

    @Test
    public void shiftAllAlarmsWithALivePreview() {
        Preference shift = act.getPreferenceScreen().findPreference("changeAllHours");
        shift.getOnPreferenceClickListener().onPreferenceClick(shift);
        // With no alarm set, the shift setting is expected to show this toast.
        assertEquals("No alarm is set", ShadowToast.getTextOfLatestToast());

        sm.setAllHoursTime(app, 7, 0);
        // Each line pairs two weathers with their time. The first seek bar at 13 is expected to
        // move 07:00 to 09:00 and the second at 44 to add 15 minutes. The positive button then
        // applies the shift to every weather.
        AlertDialog dialog = open("changeAllHours");
        assertEquals("Sun: 07:00  - Cloud: 07:00 ", line(dialog, 0));
        slide(dialog, 0, 13);
        assertEquals("Sun: 09:00  - Cloud: 09:00 ", line(dialog, 0));
        slide(dialog, 1, 44);
        assertEquals("Rain: 09:15  - Snow: 09:15 ", line(dialog, 1));
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        for (AlarmWeatherActivity.weathCond wc : AlarmWeatherActivity.weathCond.values())
            assertEquals("09:15", time(wc));
    }

    @Test
    public void volumeSnoozeTimeoutAndNotification() {
        // Each setting stores its seek bar value on OK: 4 for volume, 12 minutes of snooze and 0
        // for the timeout, which the title then shows as disabled; the getInt defaults differ so
        // that a missing save fails.
        click(slide(open("volumeLevel"), 0, 4), DialogInterface.BUTTON_POSITIVE);
        assertEquals(4, data.getInt("progressVolume", 13));

        click(slide(open("delayPostpone"), 0, 12), DialogInterface.BUTTON_POSITIVE);
        assertEquals(12, data.getInt("delayPostpone", 5));
        assertEquals("Snooze: 12 minutes", act.getPreferenceScreen().findPreference("delayPostpone").getTitle().toString());

        click(slide(open("pref_timeoutRing"), 0, 0), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, data.getInt("progressTimeoutRing", 5));
        assertEquals("Ring timeout: disabled", act.getPreferenceScreen().findPreference("pref_timeoutRing").getTitle().toString());

        setAlarm(AlarmWeatherActivity.weathCond.SNOW, 60);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Preference notification = act.getPreferenceScreen().findPreference("doNotification");
        // With an alarm set, turning notifications on posts one and turning them off removes it.
        // Returning true lets the preference keep its new value.
        assertTrue(notification.getOnPreferenceChangeListener().onPreferenceChange(notification, true));
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        notification.getOnPreferenceChangeListener().onPreferenceChange(notification, false);
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }
}
