/*
 * Handles the "SingleAlarm" broadcast scheduled by ServiceAlarm: it asks WeatherManager for the
 * current weather and, in the callback, processAlarm decides whether to ring. It rings, by
 * scheduling RingActivity for the current time, when the weather is unknown, matches the alarm's
 * weather, matched an earlier alarm of the list, when there is no alarm, or when postponed.
 * Otherwise it advances order and either schedules the next list entry with the same request code
 * ServiceAlarm uses, or, when the list is exhausted, stops ServiceAlarm, restarts it if
 * repetitions are set, and may show NoAlarmActivity. The fields carry state from onReceive into
 * the weather callbacks.
 */
package com.mirerex.alarmweather;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.mirerex.objects.Alarm;
import com.mirerex.objects.FullWeather;
import com.mirerex.objects.Geo;
import com.mirerex.utils.AwCallbackRequest;
import com.mirerex.utils.AwSharedPreferences;
import com.mirerex.utils.SingletonModel;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SingleAlarmClock extends BroadcastReceiver implements AwCallbackRequest
{

	private static final String PREFS_NAME = "data";
	/**
	 * Alarm chosen for this firing; while it stays null the alarm rings.
	 */
	private Alarm singleAlarm = null;
	private AlarmWeatherActivity.weathCond currentWeather = null;
	private Context ctx;
	private Integer order;
	private boolean isLessThanOneMinute = false;
	private SharedPreferences prefs;
	private SharedPreferences settings;
	private AwSharedPreferences awSharedPreferences;
	private SharedPreferences.Editor editor;
	private boolean postpone = false;
	/**
	 * True when the stored list was empty and was rebuilt with repeats; then index 0 is this alarm
	 * and index 1 the next.
	 */
	private boolean secondShotList = false;
	/**
	 * Set when an alarm before order in the list had the current weather, which forces a ring.
	 */
	private boolean previous;
		
	@Override
	public void onReceive(Context context, Intent intent)
	{
		awSharedPreferences = new AwSharedPreferences(context);

		ctx = context;
		settings = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		editor = settings.edit();
		previous = false;
		
		// The order extra comes from ServiceAlarm or from a reschedule below; a missing value
		// becomes 0.
		order = (Integer)intent.getExtras().get("order");
		postpone = settings.getBoolean("postpone", false);
		if(order==null) order = 0; 
		
		WeatherManager wm = new WeatherManager();
		// The outcome arrives through onWeatherSuccess or onError, which continue with the fields
		// set above.
		wm.checkCurrentWeather(this, context, 5);
	}

	@Override
	public void onWeatherSuccess(FullWeather fullWeather) {
		try{
			processAlarm(fullWeather);
		}catch (Exception e){
			// Any exception in processAlarm falls back to ringing at once, with an empty weather
			// extra when none was read.
			Intent resultIntent = new Intent(ctx, RingActivity.class);
			if(currentWeather!=null) resultIntent.putExtra("currentWeather", currentWeather.toString());
			else resultIntent.putExtra("currentWeather", "");
			// RING_REQUEST_CODE with FLAG_UPDATE_CURRENT is shared with processAlarm, so only one
			// pending RingActivity launch exists, carrying the latest weather extra.
			PendingIntent resultPendingIntent = PendingIntent.getActivity(
				        	    ctx,
				        	    SingletonModel.RING_REQUEST_CODE,
				        	    resultIntent,
				        	    PendingIntent.FLAG_UPDATE_CURRENT
				        	);
			AlarmManager am = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
			SingletonModel.setAlarmAcrossVersions(am, Calendar.getInstance().getTimeInMillis(), resultPendingIntent);
		}
	}

	@Override
	public void onGeoSuccess(Geo geo) { }

	/**
	 * No weather came (the request gave up, or no channel for the city): go on as with no weather.
	 */
	@Override
	public void onError(JSONObject response) {
		onWeatherSuccess(null);
	}
	
	void processAlarm(FullWeather fullWeather){
		prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		List<Alarm> list = SingletonModel.getInstance(ctx).getAlarmList();
		
		if(fullWeather!=null){
			SingletonModel.getInstance(ctx).initFiles();
			SingletonModel.myLog("debug2", "currentWeather (connection ok): " + currentWeather);
			// Only the first alarm of the list, order 0, starts the updatePreferences task.
			if(order == 0) (new SingletonModel.updatePreferences()).execute();
			// Weather is translated only when a city name is set; otherwise currentWeather keeps
			// its field value and a null value leads to ringing.
			if(!awSharedPreferences.getCityName().isEmpty()) currentWeather = SingletonModel.getInstance(ctx).translateWeather(fullWeather.item.condition.code);
			
			SingletonModel.myLog("debug2", "currentWeather retreived: " + currentWeather);
		}
		else{
			SingletonModel.myLog("debug2", "currentWeather null");
		}
		
		
		// When postponed, list selection is skipped and the decision below rings.
		if(!postpone){
		if(list==null || list.isEmpty()){
			// secondShotForList is true only while getListWithRepeats builds the replacement list.
			editor.putBoolean("secondShotForList", true).commit();
			SingletonModel.myLog("debug2", "currentWeather List null but another shot");
			
			Map<Integer,Alarm> alarmMap = SingletonModel.getInstance(ctx).getCollectionAlarm().getMap();
			list = SingletonModel.getInstance(ctx).getCollectionAlarm().getListWithRepeats(alarmMap, 5, ctx);
			
			SingletonModel.getInstance(ctx).printList("debug newList", list);
			editor.putBoolean("secondShotForList", false).commit();
			SingletonModel.myLog("debug", "list size: " + list.size());
			SingletonModel.myLog("debug", "order: " + order);
			
			if (list == null || list.isEmpty()){
				currentWeather = null;
				SingletonModel.myLog("debug2", "currentWeather List null...currentWeather=null");
				secondShotList = false;
			}
			else{
				singleAlarm = list.get(0);
				secondShotList = true;
			}
		}else{
			// ServiceAlarm schedules only when size > order, and the reschedule below only when
			// size > order after the increment, so this index is in range for those paths.
			singleAlarm = list.get(order);
			SingletonModel.myLog("debug2", "currentWeather List not null and not empty");
			secondShotList = false;
		}
		
		//check if we already rang in the same day with the same weather
		//in order to assign previous a value
		if(!secondShotList){
			// Example: order 2, weathers [RAIN, SUN, ...], current SUN: index 1 matches, so
			// previous becomes true and the alarm rings.
			if(currentWeather!=null && list!=null){
				for(int i=0; i<order; i++)
					if(currentWeather == list.get(i).getWeather()) previous=true;
			}
		}
		}
		
		//when there isn't any alarm set
		if(singleAlarm==null) previous=true;
		
		if(currentWeather==null || previous || (singleAlarm!=null && singleAlarm.getWeather()==currentWeather) || postpone){
			//It's playing the sound: the weather matches, is unknown, already rang today or the alarm is postponed
			Intent resultIntent = new Intent(ctx, RingActivity.class);
			if(currentWeather!=null) resultIntent.putExtra("currentWeather", currentWeather.toString());
			else resultIntent.putExtra("currentWeather", "");
			SingletonModel.myLog("debug2", "currentWeather to play: " + currentWeather);
			PendingIntent resultPendingIntent = PendingIntent.getActivity(
			        	    ctx,
			        	    SingletonModel.RING_REQUEST_CODE,
			        	    resultIntent,
			        	    PendingIntent.FLAG_UPDATE_CURRENT
			        	);
			AlarmManager am = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
			SingletonModel.setAlarmAcrossVersions(am, Calendar.getInstance().getTimeInMillis(), resultPendingIntent);
		}
		else{
			//lock alarmManager & reschedule if it is still looking for it
			if(order!=null && list!=null){
				// Not ringing: move on to the next entry of the list.
				order++;
				SingletonModel.myLog("debug", "no ring. New order: " + order);
				Intent intent = new Intent("SingleAlarm");
				intent.putExtra("order", order);
				// Same request code 192837 as ServiceAlarm, so this replaces the pending broadcast
				// and the cancel below removes it.
				PendingIntent sender = PendingIntent.getBroadcast(ctx, 192837, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				
				SingletonModel.myLog("debug2","List size: " + list.size());
				// Example: size 3 and order now 3, so no entry is left; the rebuilt list skips
				// this branch and uses index 1.
				if(!secondShotList && list.size()<=order){
					AlarmManager am = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
					if(am!= null){
			    		am.cancel(sender);
			    	}
		    		int NOTIFICATION_ID = 1;
		    		String ns = Context.NOTIFICATION_SERVICE;
		    		NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(ns);
		    		mNotificationManager.cancel(NOTIFICATION_ID);
		    		
		    		//stopping the service and restarting it when repetitions are set
		    		ctx.stopService(new Intent(ctx.getApplicationContext(), ServiceAlarm.class));
		    		// With repetitions, the restarted ServiceAlarm sees alarmStopped and
		    		// doNotification, updates today's weekday and notifies again.
		    		if(settings.getBoolean("repetitionSet", false)){
		    			editor.putBoolean("doNotification", true);
		    			editor.putBoolean("alarmStopped", true);
		    			editor.putBoolean("enabledAlarm", true);
		    			editor.commit();
		    			ctx.startService(new Intent(ctx.getApplicationContext(), ServiceAlarm.class));
		    		}
		    		else{
		    			editor.putBoolean("enabledAlarm", false);
		    			editor.putBoolean("alarmStopped", false);
							editor.commit();
						}
		    		
		    		// NoAlarmActivity reports the skip unless the doNotShowNoAlarmAct preference
		    		// turns it off.
		    		if(!prefs.getBoolean("doNotShowNoAlarmAct", false)){
			    		Intent alarm_intent = new Intent();
			    		Bundle bun = new Bundle();
			    		
			    		Calendar cal = Calendar.getInstance();
			    		// Pads to two digits, so 7 becomes "07" and the text reads like 07:05.
			    		DecimalFormat nft = new DecimalFormat("#00.###");
			            nft.setDecimalSeparatorAlwaysShown(false);
			    		String hours = nft.format(cal.get(Calendar.HOUR_OF_DAY)); 
			    		String minutes = nft.format(cal.get(Calendar.MINUTE));
			    		
			    		//checking all the types of the weather available
			    		String weatherString = "";
			    		if(currentWeather != null){
				    		weatherString = currentWeather.toString();
				    		// Known weather names become localized strings; any other value stays
				    		// as its toString text.
				    		if(weatherString.equals("SUN")) weatherString = ctx.getString(R.string.sun);
				    		if(weatherString.equals("CLOUD")) weatherString = ctx.getString(R.string.cloud);
				    		if(weatherString.equals("RAIN")) weatherString = ctx.getString(R.string.rain);
				    		if(weatherString.equals("SNOW")) weatherString = ctx.getString(R.string.snow);
			    		}
			    		
			    		String noAlarmDone = new StringBuilder().
			    				append(ctx.getString(R.string.noAlarmDone1)).
			    				append(" ").append(hours).append(":").append(minutes).append(" ").append(ctx.getString(R.string.noAlarmDone2)). 
			    				append(": ").append(weatherString).append(". ").append(ctx.getString(R.string.noAlarmDone3)).
			    				toString();
			    		bun.putString("text",  noAlarmDone);
			    		alarm_intent.setClass(ctx, NoAlarmActivity.class);
			    		alarm_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    		alarm_intent.putExtras(bun);
			    		ctx.startActivity(alarm_intent);
		    		}
				}
				else{
					/**
					 * Schedule the next alarm of the list: the one at the new order,
					 * or the second one when the list was rebuilt with the repeats.
					 */
					
					int index = 1;
					if(!secondShotList) index = order;
					singleAlarm = list.get(index);		
					
					Calendar calNow = Calendar.getInstance();
					Calendar calAlarm = Calendar.getInstance();
					calAlarm.set(Calendar.DAY_OF_YEAR, singleAlarm.getDay());
					calAlarm.set(Calendar.HOUR_OF_DAY, singleAlarm.getHours());
					calAlarm.set(Calendar.MINUTE, singleAlarm.getMinutes());
					calAlarm.set(Calendar.YEAR, singleAlarm.getYear());
					calAlarm.set(Calendar.SECOND, 0);
					calAlarm.set(Calendar.MILLISECOND, 0);
					
					
					long millisecCalAlarm = calAlarm.getTimeInMillis();
					long millisecCalNow = calNow.getTimeInMillis();
					
					//If by some repetition ends up in choosing an alarm less than a minute after the fired alarm it's
					//useless to disable the wi-fi to connect it right after
					isLessThanOneMinute = (millisecCalAlarm < millisecCalNow + 55000);
				
					SingletonModel.myLog("debug2", "calmilli: " + millisecCalAlarm + " calNowMilli + 55000: " + (millisecCalNow + 55000));
					
					AlarmManager am = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);	
					SingletonModel.setAlarmAcrossVersions(am, millisecCalAlarm, sender);
							
					boolean enableWiFi = true;
					try{
						enableWiFi = prefs.getBoolean("enableWiFi", true);
					}catch (Exception e) {
						enableWiFi = true;
					}
					// The current Wi-Fi is turned off only if it wasn't connected before, and the
					// enabler is set again for the next alarm.
					if(enableWiFi && !isLessThanOneMinute){
						SingletonModel.getInstance(ctx).disableWiFiIfWasNotConnected(ctx);
						SingletonModel.getInstance(ctx).setWiFiEnabler(ctx, calAlarm, am);
					}
				}
				
				if(!isLessThanOneMinute)
					SingletonModel.getInstance(ctx).disableWiFiIfWasNotConnected(ctx);
			}
		}
		// Runs after every decision, whether ringing or rescheduling, when processAlarm doesn't
		// throw.
		SingletonModel.getInstance(ctx).reactivateSoundDevice(ctx);
	}
	
	
}
