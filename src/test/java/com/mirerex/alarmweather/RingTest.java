/*
 * Opens RingActivity with a currentWeather extra and checks the sound, vibration, volume, colour
 * and texts it sets. It then covers the stop, snooze and timeout paths that end the ringing, and
 * the NoAlarmActivity message. A create listener records each MediaPlayer the activity makes in
 * player, so playing checks the most recent one. The media info provider gives every source a
 * one-hour duration, so playback outlasts the ten minutes any test advances the clock by. The ring
 * timeout is driven by advancing the main looper by hand.
 */
package com.mirerex.alarmweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;


import java.time.Duration;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The ringing screen, and the message shown when no alarm rang. */
public class RingTest extends AppTestBase {

    private MediaPlayer player;

    @Before
    public void recordThePlayer() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
    }

    /** Opens the ringing screen as SingleAlarmClock's pending intent does. */
    private ActivityController<RingActivity> ring(String weather) {
        Intent intent = new Intent(app, RingActivity.class).putExtra("currentWeather", weather);
        return Robolectric.buildActivity(RingActivity.class, intent).setup();
    }

    private boolean playing() {
        // Only the STARTED state counts, so a paused or stopped player reads as not playing.
        return shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED;
    }

    @Test
    public void ringsTheWeathersRingtoneUntilStop() {
        setAlarm(AlarmWeatherActivity.weathCond.SUN, 0);
        CollectionAlarm collection = sm.getCollectionAlarm();
        collection.getMap().get(AlarmWeatherActivity.weathCond.SUN.ordinal()).getSong().setPath("file:///sdcard/Music/Morning.ogg");
        sm.storeCollectionAlarm(collection);
        data.edit().putInt("progressVolume", 9).putBoolean("enabledAlarm", true).commit();

        ActivityController<RingActivity> controller = ring("SUN");
        RingActivity act = controller.get();
        assertEquals(DataSource.toDataSource(app, Uri.parse("file:///sdcard/Music/Morning.ogg")), shadowOf(player).getDataSource());
        assertTrue(playing());
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The stored volume is expected to map to stream volume as progress times the maximum over
        // 15, using integer division; with a maximum of 15, progress 9 gives 9.
        assertEquals(9 * audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 15, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // SUN is expected to paint the layout orange and label it Sun. The hour shown is the
        // current time, not the alarm's time.
        assertEquals(app.getResources().getColor(R.color.orange), ((ColorDrawable) act.findViewById(R.id.alarm_layout).getBackground()).getColor());
        assertEquals("Sun", ((TextView) act.findViewById(R.id.alarm_text)).getText().toString());
        Calendar now = Calendar.getInstance();
        assertEquals(sm.getConcatenatedTime(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE)),
                ((TextView) act.findViewById(R.id.alarm_hour)).getText().toString());

        // leaving the screen while it rings posts the background notification
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Pausing while still ringing posts notification 12060; resuming brings the screen back so
        // the stop below runs on it.
        controller.pause();
        assertNotNull(shadowOf(nm).getNotification(12060));
        controller.resume();

        // Stop is expected to finish the activity, stop the player and clear wasRinging and
        // enabledAlarm, after which a pause posts no notification.
        act.findViewById(R.id.alarm_stop).performClick();
        assertTrue(act.isFinishing());
        assertFalse(playing());
        assertFalse(data.getBoolean("wasRinging", true));
        assertFalse(data.getBoolean("enabledAlarm", true));
        controller.pause();
        assertEquals(null, shadowOf(nm).getNotification(12060));
    }

    @Test
    public void snoozeRingsAgainAfterTheSnoozeLength() throws Exception {
        setConnected(true);
        setCity("Paris", "2473745");
        // delayPostpone is the snooze length in minutes; the stored order 0 is expected to be
        // passed on as the scheduled intent's order extra.
        data.edit().putInt("delayPostpone", 10).putInt("order", 0).commit();
        RingActivity act = ring("RAIN").get();

        act.findViewById(R.id.alarm_snooze).performClick();
        assertTrue(act.isFinishing());
        assertFalse(playing());
        assertTrue(data.getBoolean("postpone", false));
        // The clock is read after the click, so the alarm time is checked against now plus 10 ×
        // 60000 ms with five seconds of slack.
        long inTen = Calendar.getInstance().getTimeInMillis() + 10 * 60000;
        long at = alarmManager().getScheduledAlarms().get(0).triggerAtTime;
        assertTrue(Math.abs(at - inTen) < 5000);
        assertEquals(0, scheduled("SingleAlarm").getIntExtra("order", -1));

        // the weather is cloud now, but a snoozed alarm rings
        fireSingleAlarm();
        // The test waits until a ring intent is scheduled and expects it to carry CLOUD, the
        // weather when it fires, even though the snooze began from RAIN.
        waitUntil(() -> scheduled(RingActivity.class.getName()) != null);
        assertEquals("CLOUD", scheduled(RingActivity.class.getName()).getStringExtra("currentWeather"));

        // A snooze length of 0 hides the snooze button.
        data.edit().putInt("delayPostpone", 0).commit();
        assertEquals(View.GONE, ring("RAIN").get().findViewById(R.id.alarm_snooze).getVisibility());
    }

    @Test
    public void unknownWeatherRingsTheDefaultSoundUntilTheTimeout() {
        // A timeout of 2 is expected to end the ringing after two minutes: at 119 s the screen is
        // still up, and at 121 s it has finished and stopped the player.
        data.edit().putInt("progressTimeoutRing", 2).commit();
        // An empty weather matches no alarm, so the default alarm ringtone plays on a violet
        // screen with no label.
        RingActivity act = ring("").get();
        assertEquals(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)), shadowOf(player).getDataSource());
        assertEquals(app.getResources().getColor(R.color.violet), ((ColorDrawable) act.findViewById(R.id.alarm_layout).getBackground()).getColor());
        assertEquals("", ((TextView) act.findViewById(R.id.alarm_text)).getText().toString());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(119));
        assertFalse(act.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(act.isFinishing());
        assertFalse(playing());

        // A timeout of 0 disables it, so SNOW is still ringing ten minutes on.
        data.edit().putInt("progressTimeoutRing", 0).commit();
        act = ring("SNOW").get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        assertFalse(act.isFinishing());
        assertTrue(playing());
    }

    @Test
    public void noAlarmMessageShowsItsTextAndOkCloses() {
        // The text extra is shown as given, and OK finishes the activity.
        Intent intent = new Intent(app, NoAlarmActivity.class).putExtra("text", "No alarm rang at 07:00");
        NoAlarmActivity act = Robolectric.buildActivity(NoAlarmActivity.class, intent).setup().get();
        assertEquals("No alarm rang at 07:00", ((TextView) act.findViewById(R.id.no_alarm_dialog_text)).getText().toString());
        act.findViewById(R.id.no_alarm_ok).performClick();
        assertTrue(act.isFinishing());
    }
}
