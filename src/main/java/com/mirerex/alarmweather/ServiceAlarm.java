/*
 * On each start, reads the alarm flags and the stored order from the "data" preferences, holds a
 * Wi-Fi lock while Wi-Fi is connected, and loads the updated alarm list from SingletonModel. When
 * the list has an entry at that order and nothing is postponed, it schedules a "SingleAlarm"
 * broadcast carrying the order and, if the enableWiFi preference allows, a Wi-Fi enabler for the
 * same time. SingleAlarmClock receives that broadcast and writes back the same preference keys
 * (order extra, doNotification, alarmStopped) before stopping or restarting this service.
 * onDestroy cancels what this instance scheduled and releases the shared lock kept in GlobalState.
 */
package com.mirerex.alarmweather;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.mirerex.objects.Alarm;
import com.mirerex.utils.GlobalState;
import com.mirerex.utils.SingletonModel;

import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

/**
 * Service to set the next alarm, if it exists, and to check preferences in order to enable WiFi at the right time.
 */
public class ServiceAlarm extends Service {
	
	private Context ctx;
	private AlarmManager am;
	/**
	 * Pending "SingleAlarm" broadcast built in onStartCommand; onDestroy cancels it only when am
	 * was also set, i.e. when this instance scheduled it.
	 */
	private PendingIntent sender;
	private final String PREFS_NAME = "data";
	private boolean enableWiFi;
	private SharedPreferences prefs;
	private GlobalState gs;
	SharedPreferences.Editor editor;
	private SharedPreferences settings;
	private boolean postpone;
	private SingletonModel sm;

	@Override
	public IBinder onBind(Intent arg0) { return null; }
	
	@Override
	public void onCreate() {
		super.onCreate();
		ctx = this;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		ctx = this;
		settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		editor = settings.edit();
		
		SingletonModel.myLog("debug3","onCreate Service called!!!");
		// Index into the alarm list of the alarm to schedule; defaults to 0 when the key is
		// absent.
		int order = settings.getInt("order", 0);
		SingletonModel.myLog("debug","service get order: " + order);
		
		postpone = settings.getBoolean("postpone", false);
		try{
			prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
			// enableWiFi defaults to true, and any exception while reading it also falls back to
			// true.
			enableWiFi = prefs.getBoolean("enableWiFi", true);
		}catch (Exception e) {
			enableWiFi = true;
		}
		
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);    	
		NetworkInfo wiFiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if(wiFiInfo != null && wiFiInfo.isConnected()){
			// keep the Wi-Fi connection alive while the service runs; a lock held from an earlier
			// start is released here, the last one in onDestroy
			WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
			final WifiManager.WifiLock lock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "alarmWeatherLock");
			lock.acquire();
			gs = ((GlobalState) getApplication());
			// The previous lock, if still held, is released before being replaced, so GlobalState
			// keeps at most the latest lock.
			if(gs.getLock() != null && gs.getLock().isHeld()) gs.getLock().release();
			gs.setLock(lock);
		}
		
		sm = SingletonModel.getInstance(ctx);
		List<Alarm> list = sm.getUpdatedList();
		
		// if the alarm was stopped, update today's day in the week and clear the flags
		boolean aAlarmStopped = settings.getBoolean("alarmStopped", false);
		// alarmStopped is set by SingleAlarmClock when the list ran out with repetitions on;
		// clearing it and isRestarted here makes this update run once per such restart.
		if(aAlarmStopped){
			sm.modifyDayInTheWeek(Calendar.getInstance().get(Calendar.DAY_OF_WEEK), true);
			editor.putBoolean("alarmStopped", false);
			editor.putBoolean("isRestarted", false);
			editor.commit();
		}
		
		if(list != null){
			
			SingletonModel.myLog("debug","list service not null");
			SingletonModel.setContext(ctx);
			// Each of the three flags defaults to true when missing, so a first start with empty
			// preferences still notifies.
			boolean notificationCheck = settings.getBoolean("doNotification", true) || settings.getBoolean("isRestarted", true) || settings.getBoolean("changeAllHours", true);
			if(notificationCheck) sm.doNotification(list, false, false);
			
			Iterator<Alarm> alarmIterator = list.iterator();
			
			// order must be a valid index and the alarm not postponed; otherwise nothing is
			// scheduled and the service just returns.
			if(list.size()>order && !postpone) {
				editor.putInt("order",order);
				SingletonModel.myLog("debug", "service put order: " + order);
				editor.commit();
				
				/**
				* recovering the alarm to ring and setting it in the alarm manager
				*/
				Intent intentSingleAlarm = new Intent("SingleAlarm");
				intentSingleAlarm.putExtra("order", order);
				// Request code 192837 with FLAG_UPDATE_CURRENT matches the one SingleAlarmClock
				// uses, so its reschedule replaces this pending broadcast instead of adding
				// another.
				sender = PendingIntent.getBroadcast(this, 192837, intentSingleAlarm, PendingIntent.FLAG_UPDATE_CURRENT);

				Calendar calAlarm = Calendar.getInstance();
				Alarm firstAlarm = alarmIterator.next();
				// The alarm time comes from the list's first entry: day of year, hour, minute and
				// year, with seconds and milliseconds zeroed; e.g. day 40, 7:30 in a non-leap year
				// gives 9 February 07:30:00.000.
				calAlarm.set(Calendar.DAY_OF_YEAR, firstAlarm.getDay());
				calAlarm.set(Calendar.HOUR_OF_DAY, firstAlarm.getHours());
				calAlarm.set(Calendar.MINUTE, firstAlarm.getMinutes());
				calAlarm.set(Calendar.YEAR, firstAlarm.getYear());
				calAlarm.set(Calendar.SECOND, 0);
				calAlarm.set(Calendar.MILLISECOND, 0);				
				SingletonModel.myLog("debug","allarme settato: " + firstAlarm.getDay() + " " + firstAlarm.getHours() + " " + firstAlarm.getMinutes());
				
				Long calMilli = calAlarm.getTimeInMillis();
				// A time already past clears the stored collection's map, shows the generic error
				// toast and returns without scheduling anything.
				if(calMilli<Calendar.getInstance().getTimeInMillis()){
					CollectionAlarm colAlarm = sm.getCollectionAlarm();
					colAlarm.getMap().clear();
					sm.storeCollectionAlarm(colAlarm);
					
					SingletonModel.myLog("debug", "ERROR. alarmMilli " + calMilli + " nowMilli " + Calendar.getInstance().getTimeInMillis());
					Toast.makeText(ctx, ctx.getString(R.string.genericError), Toast.LENGTH_LONG).show();
					return START_REDELIVER_INTENT;
				}
				
				//Time Remaining
				String remTime = SingletonModel.getInstance(ctx).getRemainingTime(calMilli);
				// The remaining-time toast appears only when a notification was due; the flags are
				// then cleared so later starts stay silent.
				if (notificationCheck){
					Toast.makeText(ctx, remTime, Toast.LENGTH_LONG).show();
					editor.putBoolean("doNotification", false);
					editor.putBoolean("dayChanged", false);
					editor.putBoolean("changeAllHours",false);
					editor.putBoolean("isRestarted",false);
					editor.commit();
				}
				sm.storeAlarmList(list);
				am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
				// The broadcast fires at calAlarm's time; the Wi-Fi enabler below is set from the
				// same calendar.
				SingletonModel.setAlarmAcrossVersions(am, calAlarm.getTimeInMillis(), sender);
				
				if(enableWiFi){
					SingletonModel.myLog("debug25","onCreateService");
					sm.setWiFiEnabler(ctx, calAlarm, am);
				}
			}
		}
	    return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cleanup runs on every stop, including the stop SingleAlarmClock issues when no alarm is
		// left.
		SingletonModel.getInstance(ctx).disableWiFiIfWasNotConnected(ctx);
		SingletonModel.getInstance(ctx).reactivateSoundDevice(ctx);
		if(am!=null){
			SingletonModel.myLog("debug21","destroy alarmManager and cancel WiFiEnabler");
			am.cancel(sender);
			SingletonModel.getInstance(ctx).cancelWiFiEnabler(am);
		}
		SingletonModel.myLog("debug3","disable wakelock destroy service");
		SingletonModel.getInstance(ctx).disableWakeLock(ctx);
		// Releases the lock acquired in onStartCommand, whichever start stored it.
		gs = ((GlobalState) getApplication());
		if(gs != null){
			WifiManager.WifiLock lock = gs.getLock();
			if(lock != null && lock.isHeld()){
				lock.release();
			}
			
		}
	}

}
