/*
 * Saves each time set on the picker widget to the "data" preferences as selectedHour and
 * selectedMinute, with one synchronous commit per change.
 */
package com.mirerex.alarmweather;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TimePicker;

import com.mirerex.utils.SingletonModel;

public class CustomTimePicker implements TimePicker.OnTimeChangedListener {

	private final String PREFS_NAME = "data";
	private SharedPreferences settings;
	private SharedPreferences.Editor editor;

	public CustomTimePicker(Context context) {
		settings = context.getSharedPreferences(PREFS_NAME, 0);
	}

	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {

		editor = settings.edit();    	
		SingletonModel.myLog("time", "hour: " + hourOfDay + " minute: " + minute);
		editor.putInt("selectedHour", hourOfDay);
		editor.putInt("selectedMinute", minute);
		
		// An hour of 23 is replaced by 0 on the widget and in storage, and a minute of 59
		// likewise, overwriting the values put just above before the single commit.
		if(hourOfDay == 23) {

			view.setCurrentHour(0);
			editor.putInt("selectedHour", 0);
		}
		if(minute == 59) {

			view.setCurrentMinute(0);
			editor.putInt("selectedMinute", 0);
		}
		editor.commit();
	}
}
