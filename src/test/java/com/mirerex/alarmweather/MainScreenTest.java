/*
 * Launches the main activity under Robolectric and checks what it shows and starts. The tests
 * cover the alarms seeded on a first run, the welcome dialog and service start that happen only
 * once, a set alarm and city on screen, the review prompt driven by a stored visit counter, and
 * the options menu's dialogs and intents. All tests share app, the data preferences and sm from
 * AppTestBase. Each test writes the preferences it depends on before calling launch, because what
 * the screen shows during setup depends on them.
 */
package com.mirerex.alarmweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.mirerex.objects.Alarm;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainScreenTest extends AppTestBase {

    /**
     * setup drives the activity through create, start and resume, so each call is a fresh launch;
     * the review test shows that each launch also adds one to the stored visit counter.
     */
    private AlarmWeatherActivity launch() {
        return Robolectric.buildActivity(AlarmWeatherActivity.class).setup().get();
    }

    private String text(AlarmWeatherActivity act, int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    /**
     * Reads the title from the latest dialog's custom view. That view is a ScrollView whose first
     * child is a ViewGroup, and that ViewGroup's first child is the title TextView. The casts
     * throw if the dialog uses another layout.
     */
    private String dialogTitle() {
        return ((TextView) ((android.view.ViewGroup) ((android.widget.ScrollView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(0)).getChildAt(0)).getText().toString();
    }

    @Test
    public void firstRunSeedsAlarmsShowsWelcomeAndStartsTheService() {
        AlarmWeatherActivity act = launch();

        // Each weathCond value has an alarm keyed by its ordinal in the collection map, seeded
        // disabled with its own weather.
        for (AlarmWeatherActivity.weathCond wc : AlarmWeatherActivity.weathCond.values()) {
            Alarm alarm = sm.getCollectionAlarm().getMap().get(wc.ordinal());
            assertEquals(wc, alarm.getWeather());
            assertFalse(alarm.isEnabled());
        }
        assertEquals("No alarm", text(act, R.id.hourSun));
        assertEquals("Set city", text(act, R.id.textViewLocation));
        assertEquals(View.VISIBLE, act.findViewById(R.id.off_center_btn).getVisibility());
        assertEquals(View.GONE, act.findViewById(R.id.on_center_btn).getVisibility());
        assertEquals(View.INVISIBLE, act.findViewById(R.id.repetitions).getVisibility());
        assertEquals(ServiceAlarm.class.getName(), shadowOf(act).getNextStartedService().getComponent().getClassName());

        assertEquals("Welcome", dialogTitle());
        // The test expects that dismissing the welcome with the negative button stops it from
        // coming back. After reset clears the recorded dialog, a second launch shows no dialog and
        // starts no service.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        ShadowAlertDialog.reset();
        AlarmWeatherActivity second = launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(second).getNextStartedService());
    }

    @Test
    public void aSetAlarmAndTheCityShowOnTheScreen() {
        setAlarm(AlarmWeatherActivity.weathCond.RAIN, 60);
        setCity("London", "44418");
        AlarmWeatherActivity act = launch();

        Alarm rain = sm.getCollectionAlarm().getMap().get(AlarmWeatherActivity.weathCond.RAIN.ordinal());
        assertEquals(sm.getConcatenatedTime(rain.getHours(), rain.getMinutes()), text(act, R.id.hourRain));
        assertEquals("London", text(act, R.id.textViewLocation));
    }

    @Test
    public void reviewPromptEveryThirtiethVisit() {
        // With showTutorial off, the welcome is not the latest dialog. Starting the counter at 29,
        // two launches leave it at 31: the first shows nothing and the second shows the prompt.
        data.edit().putBoolean("showTutorial", false).putInt("numberOfVisits", 29).commit();
        launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        launch();
        assertEquals("Do you like it!", dialogTitle());
        assertEquals(31, data.getInt("numberOfVisits", 0));
        // Review, on a phone with no app store
        shadowOf(app).checkActivities(true);
        // With activity checks on, starting an activity that nothing resolves throws. The positive
        // button therefore meets the case of no app to open, and it is still expected to record
        // noReview.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(data.getBoolean("noReview", false));
    }

    @Test
    public void menuHelpFeedbackBugReportAndAbout() {
        // Turning the tutorial off keeps the welcome away, so the latest dialog is always the one
        // a menu item opened.
        data.edit().putBoolean("showTutorial", false).commit();
        AlarmWeatherActivity act = launch();

        act.onOptionsItemSelected(new RoboMenuItem(R.id.help));
        assertEquals("Help", dialogTitle());
        // The help dialog is expected to hide its negative button.
        assertEquals(View.GONE, ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());

        act.onOptionsItemSelected(new RoboMenuItem(R.id.feedback));
        Intent store = shadowOf(act).getNextStartedActivity();
        assertEquals("market://details?id=com.mirerex.alarmweather", store.getDataString());
        // With checks on, nothing resolves the store intent, so this second selection covers a
        // phone with no store; it only needs to not throw. Checks go off again so the mail chooser
        // below is recorded.
        shadowOf(app).checkActivities(true);
        act.onOptionsItemSelected(new RoboMenuItem(R.id.feedback));
        shadowOf(app).checkActivities(false);

        act.onOptionsItemSelected(new RoboMenuItem(R.id.report_bug));
        // The bug report first opens a dialog, and only its positive button starts the chooser
        // that wraps an ACTION_SEND mail intent.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent chooser = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("team@studio.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // The about dialog's title is read through the shadow, not through dialogTitle's custom
        // layout.
        act.onOptionsItemSelected(new RoboMenuItem(R.id.about_menu));
        assertEquals("Alarm Weather", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
    }
}
