package com.mirerex.alarmweather;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.mirerex.objects.Alarm;
import com.mirerex.utils.SingletonModel;

import java.util.Calendar;

/**
 * Rings the alarm of the weather shown by RingActivity: its ringtone at the chosen volume, then
 * Stop, Snooze ("delayPostpone" minutes, 0 disabled) and the ring timeout ("progressTimeoutRing"
 * minutes, 0 none).
 */
public class RingAlarm {

	private final String PREFS_NAME = "data";
	private Activity act;
	private SharedPreferences settings;
	private SharedPreferences.Editor editor;
	private SingletonModel sm;

	public RingAlarm(Activity act) {
		this.act = act;
		settings = act.getSharedPreferences(PREFS_NAME, 0);
		editor = settings.edit();
		sm = SingletonModel.getInstance(act);
	}

	/**
	 * Called before setContentView: full screen, and the alarm of that weather starts ringing. An
	 * unknown weather has no alarm, so the default sound plays.
	 */
	public void initTheme(String weather) {
		act.setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);

		Alarm alarm = null;
		CollectionAlarm colAlarm = sm.getCollectionAlarm();
		AlarmWeatherActivity.weathCond wc = getWeathCond(weather);
		if (colAlarm != null && wc != null)
			alarm = colAlarm.getMap().get(wc.ordinal());

		// progressVolume goes from 0 to 15, as the settings' seek bar
		AudioManager audioManager = (AudioManager) act.getSystemService(Context.AUDIO_SERVICE);
		int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, settings.getInt("progressVolume", 13) * maxVolume / 15, 0);

		// a ring screen opened again replaces the sound instead of adding one
		sm.stop();
		sm.playNew(act, alarm, true, true);
		editor.putBoolean("wasRinging", true).commit();
	}

	/**
	 * Called after setContentView: the time, the weather's name and the buttons.
	 */
	public void initGraphics(String weather) {
		Calendar cal = Calendar.getInstance();
		TextView hour = (TextView) act.findViewById(R.id.alarm_hour);
		hour.setText(sm.getConcatenatedTime(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE)));

		TextView text = (TextView) act.findViewById(R.id.alarm_text);
		AlarmWeatherActivity.weathCond wc = getWeathCond(weather);
		if (wc != null) {
			int[] names = {R.string.sun, R.string.cloud, R.string.rain, R.string.snow};
			text.setText(act.getString(names[wc.ordinal()]));
		}

		act.findViewById(R.id.alarm_stop).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stopAlarm();
			}
		});

		final int delayPostpone = settings.getInt("delayPostpone", 5);
		View snooze = act.findViewById(R.id.alarm_snooze);
		if (delayPostpone > 0) {
			snooze.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					snoozeAlarm(delayPostpone);
				}
			});
		} else {
			snooze.setVisibility(View.GONE);
		}

		int timeoutRing = settings.getInt("progressTimeoutRing", 5);
		if (timeoutRing > 0) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// only if this screen is still ringing
					if (!act.isFinishing() && settings.getBoolean("wasRinging", false))
						stopAlarm();
				}
			}, timeoutRing * 60000L);
		}
	}

	private AlarmWeatherActivity.weathCond getWeathCond(String weather) {
		for (AlarmWeatherActivity.weathCond wc : AlarmWeatherActivity.weathCond.values())
			if (wc.toString().equals(weather))
				return wc;
		return null;
	}

	private void stopAlarm() {
		sm.clickStopAlarm(act);
		act.finish();
	}

	/**
	 * The SingleAlarm broadcast is built as ServiceAlarm builds it, so it replaces the pending one;
	 * SingleAlarmClock rings again because postpone is set.
	 */
	private void snoozeAlarm(int delayPostpone) {
		sm.stop();
		editor.putBoolean("postpone", true);
		editor.putBoolean("wasRinging", false);
		editor.commit();

		Intent intentSingleAlarm = new Intent("SingleAlarm");
		intentSingleAlarm.putExtra("order", settings.getInt("order", 0));
		PendingIntent sender = PendingIntent.getBroadcast(act, 192837, intentSingleAlarm, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) act.getSystemService(Context.ALARM_SERVICE);
		SingletonModel.setAlarmAcrossVersions(am, Calendar.getInstance().getTimeInMillis() + delayPostpone * 60000L, sender);

		act.finish();
	}
}
