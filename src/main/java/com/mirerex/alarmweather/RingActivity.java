/*
 * Full-screen alarm screen that shows over the lock screen. onCreate may take a wake lock, sets
 * the window flags, reads the "currentWeather" extra, has RingAlarm apply its theme before the
 * layout is set and its graphics after, then colours the background by weather. Keys are
 * swallowed. onResume cancels the background notification, and onPause posts one while
 * "wasRinging" is true.
 */
package com.mirerex.alarmweather;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirerex.utils.SingletonModel;

public class RingActivity extends Activity {
	
	private SharedPreferences settings;
	private final String PREFS_NAME = "data";
	private String currentWeather = "";
	
	/** Called when the activity is first created. */  
    @Override  
    protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);    
        
        // if the WiFi option is disabled, keep the device awake
        boolean enableWiFi = true;
        // If reading the preference fails, the default true stays in place and no wake lock is
        // taken here.
        try{
        	enableWiFi = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("enableWiFi", true);
        } catch(Exception ex) {;}
        if(enableWiFi == false) {
			SingletonModel.myLog( "debug3", "enable from activityLocked");

            SingletonModel.getInstance(this).enableWakeLock(this);
        }
        
        // These flags together show the window above the keyguard, turn the screen on, dismiss the
        // keyguard and keep the screen lit while ringing.
        int flag = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | 
		 	   	   WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
		 	   	   WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
		 	   	   WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		getWindow().addFlags(flag);
   	 
        Bundle data = getIntent().getExtras();
        currentWeather = data.getString("currentWeather");
        
        // A missing extra becomes the empty string, so the equals checks below run without null
        // and fall through to violet.
        if(currentWeather == null) currentWeather = "";
        
        // init global variables
        RingAlarm ringAlarmView = new RingAlarm(this);
        	// initTheme runs before setContentView, and initGraphics runs after it, once the
        	// layout's views exist.
        	ringAlarmView.initTheme(currentWeather);
      
        
        // init graphic components
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ring_alarm);  
        ringAlarmView.initGraphics(currentWeather);

        
        RelativeLayout rl = (RelativeLayout) findViewById(R.id.alarm_layout);
        	TextView hourText = (TextView)findViewById(R.id.alarm_hour),
        			 weatherText = (TextView)findViewById(R.id.alarm_text);
               	
        int backgroundColor = getResources().getColor(R.color.violet);
        
        // The value is compared with the weathCond constant names. Any other value keeps violet,
        // and RAIN also turns both texts white to stand out on dark blue.
        if(currentWeather.equals(AlarmWeatherActivity.weathCond.SUN.toString()))
        	backgroundColor = getResources().getColor(R.color.orange);
        else
        if(currentWeather.equals(AlarmWeatherActivity.weathCond.CLOUD.toString()))
        	backgroundColor = getResources().getColor(R.color.lightBlue);
        else     
        if(currentWeather.equals(AlarmWeatherActivity.weathCond.RAIN.toString())) {
        	backgroundColor = getResources().getColor(R.color.darkBlue);
            hourText.setTextColor(getResources().getColor(R.color.white));
            weatherText.setTextColor(getResources().getColor(R.color.white));
        }
        else     
        if(currentWeather.equals(AlarmWeatherActivity.weathCond.SNOW.toString()))
        	backgroundColor = getResources().getColor(R.color.grey);
        
        rl.setBackgroundColor(backgroundColor);
    }  
	
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {        
		// Every key reports as unhandled, and super is not called, so the activity's default key
		// handling, such as Back finishing it, does not run.
		return false;
	}
    
    @Override
	protected void onResume() {
		super.onResume();
		
		// While the screen is in the foreground, no background notification is needed.
		SingletonModel.getInstance(this).cancelBackgroundNotification();
	}
	
	/**
	 * View is losing focus
	 * show notification in background that ring is running
	 */
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// The notification is posted only while "wasRinging" is set, so leaving the screen after
		// the ring has ended posts nothing.
		settings = getSharedPreferences(PREFS_NAME, 0);
    	if(settings.getBoolean("wasRinging", false))
			SingletonModel.getInstance(this).doBackgroundNotification(this, currentWeather);
				
	}
}
