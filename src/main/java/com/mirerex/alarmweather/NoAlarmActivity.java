/*
 * Shows a screen without a title bar, with a message taken from the launching intent, and closes
 * it when its OK button is pressed.
 */
package com.mirerex.alarmweather;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class NoAlarmActivity extends Activity {

    private NotificationManager mNotificationManager;
    private final int NOTIFICATION_ID = 1;

	private final String PREFS_NAME = "data";
	private SharedPreferences settings;
	private SharedPreferences.Editor editor;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
    	super.onCreate(savedInstanceState);    	

    	// This has to come before setContentView, since Android rejects window features requested
    	// after content is added.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.no_alarm_dialog);
		
		settings = getSharedPreferences(PREFS_NAME, 0);
		editor = settings.edit();

		// The intent must carry an extras bundle; only its "text" entry may be missing, and in
		// that case the generic error string is shown instead.
		String text = getIntent().getExtras().getString("text");
		TextView	t = (TextView) findViewById(R.id.no_alarm_dialog_text);
		Button		b = (Button) findViewById(R.id.no_alarm_ok);

		if(text != null)
			t.setText(text);
		else
			t.setText(getString(R.string.genericError));
		
		// finish closes this screen and returns to whatever launched it.
		b.setOnClickListener(
			new View.OnClickListener(){
				
				@Override
				public void onClick(View v) {
					
					finish();
				}
			}
		);
    }
}
