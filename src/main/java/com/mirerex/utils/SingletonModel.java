/*
 * Keeps one process-wide object that the alarm screens and the alarm service share for alarm
 * storage, sound, vibration, notifications and device settings. getInstance builds it on first use
 * and loads two preference stores: the private "data" file into the static settings and editor,
 * and the default preferences. Static helpers and the nested update task read those statics, so
 * getInstance must run before them. Alarms are written with Java object streams into a folder
 * named after the app's version code, which initFiles prepares and migrates. The player, vibrator,
 * wake lock, WiFi flags and saved ringer mode are kept so a later stop, release or reactivate call
 * can undo what an earlier call started.
 */
package com.mirerex.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Display;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.mirerex.alarmweather.AlarmWeatherActivity;
import com.mirerex.alarmweather.CollectionAlarm;
import com.mirerex.alarmweather.R;
import com.mirerex.alarmweather.RingActivity;
import com.mirerex.alarmweather.ServiceAlarm;
import com.mirerex.objects.Alarm;
import com.mirerex.objects.Song;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The constructor is private; callers get the shared object only through getInstance.
 */
public class SingletonModel {


	/**
	 * Created lazily by getInstance; nothing in this class sets it back to null.
	 */
	static private SingletonModel istanza;
	/**
	 * Shared by every file, toast, notification and service call here; the constructor, setContext
	 * and play each replace it, so the most recent context wins.
	 */
	private static Context ctx;
	/**
	 * Vibration pattern of 0 ms wait, 200 ms on and 500 ms off; passed with repeat index 0, it
	 * loops from the start until stop cancels the vibrator.
	 */
	private long[] sequence = new long[]{0, 200, 500};
	/**
	 * Gates every myLog call.
	 */
	private static boolean log = true;
	/**
	 * The current looping player; play, playNew and prepareDefault assign it, and stop releases it
	 * and sets it to null.
	 */
	private MediaPlayer mp;
	private Ringtone mpSingle;
	/**
	 * In play a non-null manager means a ringtone has already been prepared, so the next call
	 * skips setup; stop sets it back to null.
	 */
	private RingtoneManager mRingtoneManager;
	/**
	 * Map key under which getMusicActivityResult stores the alarm whose sound was picked.
	 */
	static public int keyAlarm;

	private static final String PREFS_NAME = "data";
	private static SharedPreferences settings;
	private static SharedPreferences default_prefs;
	/**
	 * Shared editor created once in getInstance; updatePreferences replaces it with a fresh one.
	 */
	static SharedPreferences.Editor editor;
	/**
	 * Request code of the pending intent that opens the ringing screen from the background
	 * notification.
	 */
	public static final int RING_REQUEST_CODE = 14500;

	/**
	 * Created on first use by enableWakeLock or disableWakeLock and reused afterwards, so a
	 * release always targets the lock that was acquired.
	 */
	private PowerManager.WakeLock screenLock;

	/**
	 * doNotification and cancelNotification must use the same id for the cancel to remove the
	 * posted notification.
	 */
	private final int NOTIFICATION_ID = 1;

	private CollectionAlarm collectionAlarm;

	/**
	 * Starts true so the first getCollectionAlarm reads the file; storeCollectionAlarm sets it
	 * again to force a reread.
	 */
	private boolean changedAlarm = true;

	Uri uri;

	private NotificationManager mNotificationManager;
	private Vibrator v;

	/**
	 * Names of files inside the version folder returned by getVersionDir.
	 */
	private String aFILENAME_COLLECTIONALARM  = "collectionAlarmMap.data";
	private String aFILENAME_LASTLIST = "alarmList.data";
	private String aFILENAME_CITY = "city.data";
	/**
	 * Static so the alarm chosen in selectMusic is still there when the picker result arrives in
	 * getMusicActivityResult.
	 */
	private static Alarm currentAlarm;
	private List<Alarm> alarmList;

	private static Intent launcherIntent;
	private static Intent musicIntent;

	/**
	 * Stays -1 until the package lookup succeeds; getVersionDir returns null while it is -1.
	 */
	int version = -1;

	private boolean citySet = true;


	/**
	 * Differs from NOTIFICATION_ID, so the ringing notification and the alarm list notification
	 * can be shown and cancelled separately.
	 */
	private static final int mBackgroundNotificationId = 12060;

	/**
	 * Preferences are loaded by getInstance after this returns, not here.
	 */
	private SingletonModel(Context ctx) {
		super();

		myLog("singleton", "singletonModel constructor");

		SingletonModel.ctx = ctx;

		mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Later calls ignore the ctx argument and return the existing object; setContext is the way to
	 * swap the stored context.
	 */
	public static SingletonModel getInstance(Context ctx) {
		if (SingletonModel.istanza == null) {
			myLog("singleton", "singletonModel instance was null....GRRRRR");
			SingletonModel.istanza = new SingletonModel(ctx);
			// The preference stores and the editor are fetched only when the instance is first
			// created.
			settings = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			editor = settings.edit();
			default_prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		}

		return SingletonModel.istanza;
	}

	public static void myLog(String TAG, String msg) {
		if (log)
			Log.v(TAG, msg);
	}

	public static void setContext(Context aCtx) {
		ctx = aCtx;    	
	}

	public static SharedPreferences getSettings() {
		return settings;
	}

	public static void setSettings(SharedPreferences settings) {
		SingletonModel.settings=settings;
	}

	static public  void setIntent(Intent i) {
		launcherIntent = i;
	}

	static public Intent getIntent() {
		return launcherIntent;
	}

	/**
	 * Looks up the version code on each call and maps it to a folder under the app files area, so
	 * version code 12 gives the folder named "12".
	 */
	private File getVersionDir() {
		PackageInfo pInfo;
		try {
			pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
			version = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(getClass().getSimpleName(), "Name not found", e);
		}

		if (version != -1) {
			return ctx.getFileStreamPath(version+"");
		}
		return null;
	}

	/**
	 * The result depends only on path: it is true when that absolute path exists, and myDir plays
	 * no part.
	 */
	private boolean getFilePath(File myDir, String path) {
		File filePath = new File(path);

		return filePath.exists();
	}

	/**
	 * Prepares the folder for the current version code. With code 12, folder 12 is used as is if
	 * present. Otherwise it is created; if folder 11 exists, its files and the folder are deleted
	 * without being copied, and if not, the files of folder 10 are moved into 12 and folder 10 is
	 * removed. An empty collection is then written when the collection file is missing.
	 */
	public void initFiles() {
		PackageInfo pInfo;
		try {
			pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
			version = pInfo.versionCode;


		} catch (PackageManager.NameNotFoundException e) {
			Log.e(getClass().getSimpleName(), "Name not found", e);
		}

		File myDir = ctx.getFilesDir();

		String absolutePath = myDir.getAbsolutePath() + "/";

		String pathLevel0 = absolutePath + version;
		String pathLevel1 = absolutePath + (version-1);
		String pathLevel2 = absolutePath + (version-2);



		File child = null;


		// The current version already has its folder, so nothing is migrated.
		if(getFilePath(myDir, pathLevel0)) {

			child = ctx.getFileStreamPath(version+"");

		}else {
			child = new File(pathLevel0);
			child.mkdir();

			if (getFilePath(myDir, pathLevel1)) {

				File oldVersion = new File(pathLevel1);

				if (oldVersion.exists()){

					// Files from the version directly before are deleted here, not moved, so their
					// alarms are not carried forward.
					File[] files = oldVersion.listFiles();
					//the files of the previous version are deleted

					for (File file : files) {

						if (!file.delete()) {
							System.out.println("Failed to delete "+file);

						}

					}

					// File.delete does not remove a non-empty folder, so this succeeds only when
					// every file deletion above succeeded.
					oldVersion.delete();
				}


			}else {

				File oldOldVersion = new File(pathLevel2);

				if (oldOldVersion.exists()){

					File[] files = oldOldVersion.listFiles();
					//we have to move files to the new version path

					for (File file : files) {

						// Each file is copied into the new folder and the copy's source is deleted
						// before the old folder is removed.
						moveFileAndDeleteOld(pathLevel2, file.getName(), pathLevel0);

					}

					oldOldVersion.delete();
				}

			}


		}
		// Has no effect when the folder already exists.
		child.mkdir();
		File f = new File(child,aFILENAME_COLLECTIONALARM);

		// Only when the collection file is missing: a new empty collection is written, and if the
		// list file is also missing an empty list is set in memory only, without writing the list
		// file.
		if (!f.exists()) { 
			this.storeCollectionAlarm(new CollectionAlarm());
			File f1 = new File(child,aFILENAME_LASTLIST);
			if (!f1.exists()) {
				setAlarmList(new LinkedList<Alarm>());
			}

		}


	}

	/**
	 * Copies inputPath/inputFile to outputPath in 1 KB chunks, then deletes the source. Any
	 * exception is logged, and if it happens before the delete step the source file stays in
	 * place.
	 */
	private void moveFileAndDeleteOld(String inputPath, String inputFile, String outputPath) {


		InputStream in = null;
		OutputStream out = null;
		try {

			//create output directory if it doesn't exist
			File dir = new File (outputPath); 
			if (!dir.exists())
			{
				dir.mkdirs();
			}


			in = new FileInputStream(inputPath+"/"+inputFile);        
			out = new FileOutputStream(outputPath+"/"+inputFile);

			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			in.close();
			in = null;

			// write the output file
			out.flush();
			out.close();
			out = null;

			// delete the original file
			new File(inputPath+"/"+inputFile).delete();		

		} 

		catch (FileNotFoundException fnfe1) {
			Log.e("debug", fnfe1.getMessage());
		}
		catch (Exception e) {
			Log.e("debug", e.getMessage());
		}

	}


	/**
	 * Rereads the collection file only while changedAlarm is true and otherwise returns the cached
	 * object. A failed read shows a toast and keeps the previous value. A null or empty result is
	 * replaced by a new collection that is written to disk, and that new object is what gets
	 * returned.
	 */
	public CollectionAlarm getCollectionAlarm() {
		myLog("singleton", "try to getCollectionAlarm");


		if (changedAlarm) {
			myLog("singleton", "getCollectionAlarm entered");

			File child = getVersionDir();

			try {
				File f = new File(child.getAbsoluteFile()+"/"+aFILENAME_COLLECTIONALARM);
				FileInputStream fis = new FileInputStream(f);
				ObjectInputStream din      = new ObjectInputStream(fis);
				collectionAlarm          = (CollectionAlarm) din.readObject();
				din.close();
			} catch (Exception e) {
				Toast.makeText(ctx, "getMap "+ctx.getString(R.string.errFile), Toast.LENGTH_LONG).show();
			}

			// Cleared even when the read failed, so the file is not read again until the next
			// storeCollectionAlarm.
			changedAlarm = false;

		}

		// storeCollectionAlarm assigns the field, so the return below yields the fresh empty
		// collection.
		if (collectionAlarm == null || collectionAlarm.getMap().size()==0) {
			storeCollectionAlarm(new CollectionAlarm());
		}

		return collectionAlarm;
	}

	/**
	 * The field is assigned before writing, so callers see the new collection even when the write
	 * fails. Setting changedAlarm afterwards makes the next getCollectionAlarm reread from disk.
	 * Always returns 1.
	 */
	public int storeCollectionAlarm(CollectionAlarm iCollectionAlarm) {

		collectionAlarm = iCollectionAlarm;

		File child = getVersionDir();

		FileOutputStream fos = null;
		try {

			File f = new File(child.getAbsoluteFile()+"/"+aFILENAME_COLLECTIONALARM);
			fos      = new FileOutputStream(f);
			ObjectOutputStream dout = new ObjectOutputStream(fos);
			dout.writeObject(iCollectionAlarm);
			dout.flush();
			// Forces the bytes to storage before closing, so a crash right after this call does
			// not lose the write.
			fos.getFD().sync();
			dout.close();

		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(ctx, "setCollection "+ctx.getString(R.string.errFile), Toast.LENGTH_LONG).show();

		}finally{
			try {
				fos.close();
			} catch (IOException e) {
				Toast.makeText(ctx, "setCollection "+ctx.getString(R.string.errFile), Toast.LENGTH_LONG).show();
			}

		}


		changedAlarm = true;		

		return 1;
	}

	/**
	 * Keeps the list in memory, then serializes it to the list file in the version folder. Unlike
	 * the collection store, it leaves changedAlarm alone. Always returns 1.
	 */
	public int storeAlarmList(List<Alarm> alarmList) {

		setAlarmList(alarmList);

		FileOutputStream fos = null;

		try {

			fos = new FileOutputStream(new File(getVersionDir(), aFILENAME_LASTLIST));
			ObjectOutputStream dout = new ObjectOutputStream(fos);
			dout.writeObject(alarmList);
			dout.flush();
			fos.getFD().sync();

		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(ctx, "setAlarmList "+ctx.getString(R.string.errFile), Toast.LENGTH_LONG).show();
		}finally{
			try {
				fos.close();
			} catch (IOException e) {
				Toast.makeText(ctx, "setAlarmList "+ctx.getString(R.string.errFile), Toast.LENGTH_LONG).show();
			}
		}

		return 1;
	}

	/**
	 * Returns null when the list file cannot be read, after showing a toast.
	 */
	public List<Alarm> getFileAlarmList() {

		List<Alarm> aAlarmList = null;

		File child = getVersionDir();


		try {
			File f = new File(child.getAbsoluteFile()+"/"+aFILENAME_LASTLIST);
			FileInputStream fis = new FileInputStream(f);
			ObjectInputStream din      = new ObjectInputStream(fis);
			aAlarmList          = (List) din.readObject();
			din.close();

		} catch (Exception e) {
			Toast.makeText(ctx, "getAlarmList "+ctx.getString(R.string.errFile), Toast.LENGTH_LONG).show();
		}

		// The call is made for its side effect of loading the collection and replacing a null or
		// empty one before the list is returned.
		if (getCollectionAlarm() == null || collectionAlarm.getMap().size()==0) {
			storeCollectionAlarm(new CollectionAlarm());
		}

		return aAlarmList;
	}


	/**
	 * The pattern pads to at least two digits, so 7 and 5 give "07:05" and 14 and 30 give "14:30";
	 * nothing limits the range, so 125 prints as "125".
	 */
	public String getConcatenatedTime(int hour, int minute)
	{
		DecimalFormat nft = new DecimalFormat("#00.###");
		nft.setDecimalSeparatorAlwaysShown(false);

		String str_hours = nft.format(hour);
		String str_min   = nft.format(minute);

		return str_hours + ":" + str_min;
	}



	/**
	 * Posts the alarm list notification only when the list has entries and either the
	 * doNotification preference is on or force is true. The date comes from the first alarm.
	 * Alarms fill four slots in order, and from the fifth on the default branch keeps the fourth
	 * slot's ids, so later entries write into that slot. ring adds the default sound.
	 */
	public void doNotification(List<Alarm> list, boolean force, boolean ring)
	{

		if (!list.isEmpty() && ( default_prefs.getBoolean("doNotification", true) || force ) )
		{

			Notification notification = new Notification(R.drawable.icona, ctx.getString(R.string.tickerText),
					System.currentTimeMillis());

			RemoteViews contentView = new RemoteViews(ctx.getPackageName(), R.layout.custom_notification);

			int i = 0;

			int idImg = 0;
			int idText = 0;

			String date;


			Calendar cal = Calendar.getInstance();

			Alarm alarmForDate = list.get(0);

			// The day-of-year and year are applied to today's calendar to get the weekday and day
			// of month of the first alarm.
			cal.set(Calendar.DAY_OF_YEAR, alarmForDate.getDay());
			cal.set(Calendar.YEAR, alarmForDate.getYear());

			String dayOfTheWeek = this.translateDayOfTheWeek(ctx,cal.get(Calendar.DAY_OF_WEEK));

			// Calendar.MONTH is zero-based, so 1 is added and a January day shows month 1.
			date = " "+dayOfTheWeek+" "+cal.get(Calendar.DAY_OF_MONTH)+"/"+(cal.get(Calendar.MONTH)+1)+"/"+cal.get(Calendar.YEAR);

			for(Iterator<Alarm> iter = list.iterator(); iter.hasNext(); ) 
			{
				Alarm entry = iter.next();


				switch (i) {
				case 0:
					idImg = R.id.image_not0;
					idText= R.id.text_not0;
					break;
				case 1:
					idImg = R.id.image_not1;
					idText= R.id.text_not1;
					break;

				case 2:
					idImg = R.id.image_not2;
					idText= R.id.text_not2;
					break;

				case 3:
					idImg = R.id.image_not3;
					idText= R.id.text_not3;
					break;

				default:
					break;
				}

				String hours = this.getConcatenatedTime(entry.getHours(), entry.getMinutes());


				// The icon is chosen by the enum constant name; any other name leaves the slot's
				// image as the layout had it.
				if (entry.getWeather().name().equals("SUN")) {

					contentView.setImageViewResource(idImg, R.drawable.sun);
				}

				if (entry.getWeather().name().equals("CLOUD")) {

					contentView.setImageViewResource(idImg, R.drawable.cloud);
				}

				if (entry.getWeather().name().equals("RAIN")) {

					contentView.setImageViewResource(idImg, R.drawable.rain);
				}

				if (entry.getWeather().name().equals("SNOW")) {

					contentView.setImageViewResource(idImg, R.drawable.snow);
				}




				// The same date is written on every pass; only the slot text changes.
				contentView.setTextViewText(R.id.text_dayNot, date);
				contentView.setTextViewText(idText, hours);


				i++;

			}

			notification.contentView = contentView;


			PendingIntent contentIntent; 

			try {

				// If building the pending intent from launcherIntent throws, the catch below opens
				// AlarmWeatherActivity instead.
				contentIntent =  PendingIntent.getActivity(ctx, 0, launcherIntent, PendingIntent.FLAG_UPDATE_CURRENT);




			} catch (Exception e) {
				// in case we don't have an intent
				Intent aIntent = new Intent(ctx, AlarmWeatherActivity.class);
			
				
				
				contentIntent =  PendingIntent.getActivity(ctx, 0, aIntent, PendingIntent.FLAG_UPDATE_CURRENT);


			}

			notification.contentIntent = contentIntent;

			// Keeps the notification when the user clears all notifications.
			notification.flags |= Notification.FLAG_NO_CLEAR;
			notification.defaults |= Notification.DEFAULT_LIGHTS;

			if (ring) {
				notification.defaults |= Notification.DEFAULT_SOUND;
			}

			
			// Cancelling first makes the notify below post the notification anew rather than
			// update it.
			this.cancelNotification();
			
			mNotificationManager.notify(NOTIFICATION_ID, notification);
		}

	}

	public void cancelNotification()
	{
		mNotificationManager.cancel(NOTIFICATION_ID);
	}

	/**
	 * Calendar.SUNDAY maps to day7tronc and MONDAY to day1tronc, so the short name resources are
	 * numbered from Monday; any other value returns an empty string.
	 */
	public String translateDayOfTheWeek(Context ctx, int day)
	{

		String dayOfTheWeek = "";

		switch (day) {
		case Calendar.SUNDAY:
			dayOfTheWeek = ctx.getString(R.string.day7tronc);
			break;
		case Calendar.MONDAY:
			dayOfTheWeek = ctx.getString(R.string.day1tronc);
			break;

		case Calendar.TUESDAY:
			dayOfTheWeek = ctx.getString(R.string.day2tronc);
			break;

		case Calendar.WEDNESDAY:
			dayOfTheWeek = ctx.getString(R.string.day3tronc);
			break;

		case Calendar.THURSDAY:
			dayOfTheWeek = ctx.getString(R.string.day4tronc);
			break;

		case Calendar.FRIDAY:
			dayOfTheWeek = ctx.getString(R.string.day5tronc);
			break;

		case Calendar.SATURDAY:
			dayOfTheWeek = ctx.getString(R.string.day6tronc);
			break;

		default:
			break;
		}


		return dayOfTheWeek;
	}

	/**
	 * Reads the cached collectionAlarm field without loading it, so a getCollectionAlarm or
	 * storeCollectionAlarm call must come first; returns true at the first enabled alarm.
	 */
	public boolean someAlarmSetted() {

		Map<Integer, Alarm> alarmMap = collectionAlarm.getMap();		

		if (alarmMap!=null) {

			for(Iterator<Alarm> iter = alarmMap.values().iterator(); iter.hasNext(); ) {

				Alarm al = iter.next();

				if (al.isEnabled()) {
					return true;
				}
			}
		}

		return false;

	}

	/**
	 * Logs only enabled alarms, and the counter counts only those.
	 */
	public void printMap(String log, Map<Integer, Alarm> alarmMap) {
		int i = 0;
		for(Iterator<Alarm> iter = alarmMap.values().iterator(); iter.hasNext(); ) {

			Alarm al = iter.next();

			if (al.isEnabled()) {
				myLog(log," printMap\n" +
						"Alarm"+i+"\n" +
						"day: "+al.getDay()+"\n" +
						"hour: "+this.getConcatenatedTime(al.getHours(), al.getMinutes())+"\n"+
						"enabled: "+al.isEnabled()+"\n" +
						"weather: "+al.getWeather()+"\n"+
						"id: "+al.getId()+"\n"+
						"------------------");

				i++;
			}
		}

	}

	/**
	 * The switch has just a default branch, so every alarm in the list is logged whatever its
	 * weekday.
	 */
	public void printList(String log, List<Alarm> list) {

		int i=0;

		myLog("print","------------------");

		for(Iterator<Alarm> iter = list.iterator(); iter.hasNext(); ) {

			Alarm alarm = iter.next();

			//Weekday 1 = sunday

			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.DAY_OF_YEAR, alarm.getDay());

			switch (cal.get(Calendar.DAY_OF_WEEK)) {
			default:
				myLog("print", log+"\nAlarm"+i+" Day: "+alarm.getDay()+
						" Hour: "+this.getConcatenatedTime(alarm.getHours(), alarm.getMinutes())+
						" Weather: "+alarm.getWeather());
				break;
			}

			i++;


		}

		myLog("print","------------------");

	}

	/**
	 * Method for recalculate day and ID of each alarm in the stored collection
	 */

	public void resetAlarmsDayAndID() {

		// Moves every alarm to today's day and year and rebuilds its id from year, day, hour and
		// minute. Each alarm is put back under its weather ordinal, one alarm per weather, and the
		// collection is stored, which marks it for a reread.
		Calendar cal = Calendar.getInstance();

		CollectionAlarm colAlarm = this.getCollectionAlarm();

		if (colAlarm != null) {

			for(Iterator<Alarm> iter = colAlarm.getMap().values().iterator(); iter.hasNext(); ) {

				Alarm al = iter.next();

				al.setDay(cal.get(Calendar.DAY_OF_YEAR));
				al.setYear(cal.get(Calendar.YEAR));
				al.setId(al.createID(al.getYear(), al.getDay(), al.getHours(), al.getMinutes()));	


				// getCollectionAlarm returned this same field, so this writes into the collection
				// being iterated, under the key it already has.
				collectionAlarm.insertElemMap(al.getWeather().ordinal(), al);


			}

			this.storeCollectionAlarm(collectionAlarm);

		}




	}

	/**
	 * Modify day in the week in the SharedPreferences
	 */

	public void modifyDayInTheWeek(int alarmDay, boolean enable) {
		// Uses a separate editor on the same store; a value outside SUNDAY to SATURDAY writes no
		// key, but the commit still runs.
		SharedPreferences.Editor editor = this.getSettings().edit(); 

		if (alarmDay==Calendar.SUNDAY)
			editor.putBoolean("sun", enable);

		if (alarmDay==Calendar.MONDAY)
			editor.putBoolean("mon", enable);

		if (alarmDay==Calendar.TUESDAY)
			editor.putBoolean("tue", enable);

		if (alarmDay==Calendar.WEDNESDAY)
			editor.putBoolean("wed", enable);

		if (alarmDay==Calendar.THURSDAY)
			editor.putBoolean("thu", enable);

		if (alarmDay==Calendar.FRIDAY)
			editor.putBoolean("fri", enable);

		if (alarmDay==Calendar.SATURDAY)
			editor.putBoolean("sat", enable);

		editor.commit();
	}

	public List<Alarm> getUpdatedList() {

		// Must run first so every alarm carries today's date before the list is built.
		this.resetAlarmsDayAndID();

		// Rereads the file, because the store inside resetAlarmsDayAndID set changedAlarm.
		CollectionAlarm collAlarm = this.getCollectionAlarm();

		List<Alarm> listWithRepeats = null;

		if (collAlarm != null) {

			Map<Integer, Alarm> alarmMap = collAlarm.getMap();		
			listWithRepeats = collAlarm.getListWithRepeats(alarmMap, 0, ctx);

		}

		return listWithRepeats;
		
	}	

	/**
	 * Splits the gap from now into days, hours and minutes. A gap of 93,900,000 ms gives 1565
	 * minutes, so minutes 5 and hours 26 % 24 = 2, and days 1, producing the firstAlarm text, then
	 * "1 day, 2 hours and 5 minutes" in the resource words.
	 */
	public String getRemainingTime(Long calMilli) {

		Calendar now = Calendar.getInstance();
		
		Long nowMilli = now.getTimeInMillis();
		
		Long millisDiff = calMilli-nowMilli;		
		
		int minutes = (int) ((millisDiff / (1000*60)) % 60);
		int hours   = (int) ((millisDiff / (1000*60*60)) % 24);
		int days   = (int) (millisDiff / (1000*60*60*24));
		
		// "Alarm for" in xxx days, hours and minutes

		String remTime = ctx.getString(R.string.firstAlarm);

		// With exactly one day and no hours, "and" goes straight before the minutes; with hours
		// left a comma follows. More than one day adds no separator.
		if (days == 1) {
			remTime += " " + days + " " + ctx.getString(R.string.day);
			if (hours == 0)
				remTime += " " + ctx.getString(R.string.and);
			else
				remTime += ",";
		} 
		else if (days != 0) 
			remTime += " " + days + " " + ctx.getString(R.string.days);

		if (hours == 1) 
			remTime += " " +hours+" "+ ctx.getString(R.string.hour)+ " "+ctx.getString(R.string.and);
		else if (hours != 0) 
			remTime += " " +hours+" "+ ctx.getString(R.string.hours)+ " "+ctx.getString(R.string.and);

		// Minutes are always appended, even when zero.
		if (minutes == 1) 
			remTime += " " + minutes + " " + ctx.getString(R.string.minute);
		else 
			remTime += " " + minutes + " " + ctx.getString(R.string.minutes);


		return remTime;

	}	

	public Ringtone getMpSingle() {
		return mpSingle;
	}

	public void setMpSingle(Ringtone mpSingle) {
		this.mpSingle = mpSingle;
	}    

	/**
	 * Plays the alarm's song in a loop and optionally starts the looping vibration. An empty song
	 * path falls back to the default alarm sound, then the notification sound, then the ringtone.
	 * Any exception is logged and playback is skipped.
	 */
	public void playNew(Context ctx, Alarm alarm, boolean vibrate, boolean play)
	{


		try {



			myLog("debug","in play");

			RingtoneManager ringtoneManager = new RingtoneManager(ctx);

			ringtoneManager.setType(RingtoneManager.TYPE_NOTIFICATION | RingtoneManager.TYPE_ALARM);

			Uri uri = null;

			if (alarm != null)
				uri = Uri.parse(alarm.getSong().getPath());

			// Covers a null alarm and a song whose parsed path is empty.
			if (uri==null || (uri.getPath()!=null && uri.getPath().length()==0) ) 
			{
				myLog("debug","null");
				uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);

				if (uri==null)
				{
					uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

					if (uri==null)
					{
						uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
					}
				}			
			}


			if (vibrate) {

				try {
					v = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
					// Repeat index 0 keeps the pattern running until stop cancels the vibrator.
					v.vibrate(sequence, 0);
				} catch (Exception e) {

					e.printStackTrace();

				}
			}

			myLog("debug","media player");

			if (play) {
				// MediaPlayer.create returns null when the source cannot be opened; the next line
				// then throws and the outer catch logs it.
				mp = MediaPlayer.create(ctx, uri);
				mp.setLooping(true); 
				mp.start();
			}

		} 
		catch (Exception e)
		{
			myLog("debug","exception : "+e.getMessage());
			e.printStackTrace();

		}

	}    



	/**
	 * Type 0 reads path as a ringtone position, and type 1 uses it as a file or stream source.
	 * Both set up a player only while mRingtoneManager is null. Any other case prepares the
	 * default sound, or just restarts the existing player when a ringtone was prepared already.
	 * Any setup exception falls back to the default sound.
	 */
	public void play(Context ctx, String path, int type, boolean vibrate)
	{

		// Assigns the shared static context.
		this.ctx = ctx;

		try {

			//type 0 = ringtone position, type 1 = file or url path
			if (type == 0 && mRingtoneManager==null) 
			{              
				mRingtoneManager = new RingtoneManager(ctx);

				mRingtoneManager.setType(RingtoneManager.TYPE_NOTIFICATION | RingtoneManager.TYPE_ALARM);

				// A non-numeric path throws here and the catch plays the default sound.
				int pathsong = Integer.parseInt(path);

				uri = mRingtoneManager.getRingtoneUri(pathsong);

				mp = MediaPlayer.create(ctx, uri);
				mp.setLooping(true);                

			} else if (type == 1 && mRingtoneManager==null) {

				mp=new MediaPlayer();
				mp.setDataSource(path);
				mp.setLooping(true);
				mp.prepare();

			} else 
			{       			
				if (mRingtoneManager==null)
					prepareDefault(ctx);
			}

			// Type 1 leaves mRingtoneManager null, so a second type 1 call builds another player.
			mp.start();            

		} catch (Exception e) {

			prepareDefault(ctx);
			mp.start();

			e.printStackTrace();  

		}
		if (vibrate) {

			try {
				v = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
				v.vibrate(sequence, 0);
			} catch (Exception e) {

				e.printStackTrace();

			}
		}

	}

	/**
	 * Stops and releases the player, clears mRingtoneManager so the next play sets up again, and
	 * cancels vibration. If the player throws IllegalStateException, the alarm service is stopped
	 * and started again.
	 */
	public void stop()
	{
		//stop and release method

		try {
			if (mp != null) {
				mp.stop();
				mp.release();
				mp=null;

			}

			//reset the ringing method
			mRingtoneManager=null;

			//stop vibrator
			if (v != null) {
				v.cancel();
			}    

		} catch (IllegalStateException e) {
			//in the very rare case the mp don't stop (and service loop) we close it and
			//instantiate again the service and start

			this.ctx.stopService(new Intent(this.ctx.getApplicationContext(), ServiceAlarm.class));                              
			this.ctx.startService(new Intent(this.ctx.getApplicationContext(), ServiceAlarm.class));            

		}

	}

	//the default sound is prepared in case something goes wrong at selecting the music 

	private void prepareDefault(Context ctx)
	{

		// Same fallback order as playNew: default alarm, then notification, then ringtone.
		uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);

		if (uri==null)
		{
			uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

			if (uri==null)
			{
				uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
			}
		}

		//create the media player with uri default and settings
		mp = MediaPlayer.create(ctx, uri);
		v = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE); 
		mp.setLooping(true);

	}    


	/**
	 * Writes the default sound's uri and title into the alarm's own Song object and returns it;
	 * the song is left unchanged when no ringtone is found.
	 */
	public static Song getDefaultMusic(Context ctx, Alarm iAlarm) {

		Song song = iAlarm.getSong();

		Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
		if (uri==null)
		{
			uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			if (uri==null)
			{
				uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
			}
		}

		Ringtone ringtone = RingtoneManager.getRingtone(ctx, uri);
		if (ringtone != null) {
			String title = ringtone.getTitle(ctx);
			String defaultPath = uri.toString();
			song.setPath(defaultPath);
			song.setName(title);
		}

		return song;

	}

	/**
	 * Remembers the alarm for the picker result and opens the system ringtone picker on
	 * AlarmWeatherActivity.act. The existing uri extra is set twice; the second write sets it to
	 * null when the song path is empty. Any exception, such as no activity being available, is
	 * ignored.
	 */
	public void  selectMusic(Alarm alarm) {

		try {

			this.currentAlarm = alarm;

			musicIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
			musicIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
			musicIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
			musicIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(currentAlarm.getSong().getPath()));
			musicIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALL);
			if(currentAlarm.getSong().getPath().length() > 0)
				musicIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(currentAlarm.getSong().getPath()));
			else
				musicIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri)null);  

			musicIntent.putExtra("alarmID", currentAlarm.getId());

			AlarmWeatherActivity.act.startActivityForResult(musicIntent, AlarmWeatherActivity.MUSIC_ACTIVITY_ID);

		} catch (Exception e) {

		}
	}

	/**
	 * Does nothing when the picker returned no uri. Otherwise it saves the picked sound and title
	 * into currentAlarm, or into a new Alarm when none was chosen, stores it under keyAlarm in the
	 * collection and writes the collection. The title stays empty when no ringtone matches the
	 * uri.
	 */
	public void getMusicActivityResult(Intent data) {

		Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

		String name = "";

		Ringtone ringtone = RingtoneManager.getRingtone(ctx, uri);

		if (ringtone != null) {
			name = ringtone.getTitle(ctx);                          
		}

		if (uri != null) {

			String path = uri.toString();

			if (currentAlarm != null) {
				Song song = this.currentAlarm.getSong();
				song.setPath(path);
				song.setName(name);

				this.currentAlarm.setSong(song);

				myLog("songName", "songName Act: "+this.currentAlarm.getSong().getName());
			}

			//store it to collection
			CollectionAlarm collectionAlarm = SingletonModel.getInstance(this.ctx).getCollectionAlarm();            

			if (collectionAlarm != null) {

				//set Song if something was selected, or leave the standard
				Song mySong = null;

				// path comes from a non-null uri here, so a Song is built in this branch.
				if (path != null) {                
					mySong = new Song(name, path);
				}

				// A new Alarm is stored first so the song below has an entry to attach to.
				if (currentAlarm==null)
				{
					currentAlarm = new Alarm();
					collectionAlarm.insertElemMap(keyAlarm, currentAlarm);                   
					SingletonModel.getInstance(this.ctx).storeCollectionAlarm(collectionAlarm);  
					SingletonModel.getInstance(this.ctx).printMap("mapMusicSet Null",collectionAlarm.getMap());

				}   

				if (mySong != null)
				{
					currentAlarm.setSong(mySong);
					collectionAlarm.insertElemMap(keyAlarm, currentAlarm);                  

					SingletonModel.getInstance(this.ctx).storeCollectionAlarm(collectionAlarm);  

					SingletonModel.getInstance(this.ctx).printMap("mapMusicSet",collectionAlarm.getMap());
					myLog("songName", "songName stored: "+this.currentAlarm.getSong().getName());

				}

			}
		}


	}

	/**
	 * Acquires only when the lock is not held, so a single release in disableWakeLock frees it.
	 * SCREEN_BRIGHT_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on when acquired.
	 */
	public void enableWakeLock(Context ctx) {


		if (screenLock == null)
		{
			PowerManager pm = (PowerManager)ctx.getSystemService(Context.POWER_SERVICE);
			screenLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
					PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
			myLog("debug3","wakelock was null");
		}

		if (!screenLock.isHeld()) {
			screenLock.acquire();
			myLog("debug3","wakelock acquired");
		} else 
			myLog("debug3","wakelock was already acquired");

	}

	/**
	 * Creates the lock if needed so enableWakeLock reuses it later; releases only a held lock, so
	 * calling it twice is harmless.
	 */
	public void disableWakeLock(Context ctx) {

		if (screenLock == null)
		{
			PowerManager pm = (PowerManager)ctx.getSystemService(Context.POWER_SERVICE);
			screenLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
					PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
			myLog("debug3","wakelock was null");
		}

		myLog("debug3","try to disable wakelock");

		if (screenLock != null && screenLock.isHeld()) {

			myLog("debug3","wakelock released");
			screenLock.release();
		}


	}

	public List<Alarm> getAlarmList() {
		return alarmList;
	}

	public void setAlarmList(List<Alarm> alarmList) {
		this.alarmList = alarmList;
	}

	//method for checking the state of the connection, WiFi or mobile network

	public boolean checkConnection(Context ctx) {
		
		// True when either the WiFi or the mobile network reports connected; a missing network
		// type counts as not connected.
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wiFiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);  
		NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		return ((wiFiInfo != null && wiFiInfo.isConnected()) || (mobileInfo != null && mobileInfo.isConnected()));
	}


	/**
	 * Method for activating WiFi some seconds before the alarm
	 * calAlarm - Calendar with the moment in which the alarm should go off.
	 * am - the Alarm Manager for calling the alarm.
	 */      
	int secondsForWiFi = 45;

	/**
	 * Schedules the "WiFiReceiver" broadcast 45 seconds before the alarm. Calendar is lenient, so
	 * subtracting from the seconds field rolls into the previous minute: with the alarm at
	 * 07:00:00 the second becomes -45 and the time 06:59:15. Returns false only when an exception
	 * occurs.
	 */
	public boolean setWiFiEnabler(Context ctx, Calendar calAlarm, AlarmManager am)
	{
		boolean result = false;
		
		try {
			
			
			myLog("debug25","setWiFiEnabler"); 
			Intent aWiFiIntent = new Intent("WiFiReceiver");
			// Request code 192837 and the same action must match the ones in cancelWiFiEnabler, or
			// that cancel would not find this pending intent.
			PendingIntent aSenderWiFi = PendingIntent.getBroadcast(ctx, 192837, aWiFiIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			Calendar calWiFi = Calendar.getInstance();
			calWiFi.setTimeInMillis(calAlarm.getTimeInMillis());
			calWiFi.set(Calendar.SECOND, calWiFi.get(Calendar.SECOND)-secondsForWiFi);

			myLog("debug2", "setting WiFi enabler");
			// Uses an exact alarm where the platform allows it.
			this.setAlarmAcrossVersions(am, calWiFi.getTimeInMillis(), aSenderWiFi);
			result = true;
			
		} catch (Exception e) {
			
		}

		return result;

	}

	/**
	 * Method for cancelling the WiFi enabler
	 * am - the Alarm Manager the enabler was set on.
	 */      

	public boolean cancelWiFiEnabler(AlarmManager am)
	{

		// Turns WiFi off if this app switched it on, then cancels the pending broadcast; always
		// returns true.
		myLog("debug25", "cancelWiFiEnabler"); 
		Intent aWiFiIntent = new Intent("WiFiReceiver");
		PendingIntent aSenderWiFi = PendingIntent.getBroadcast(ctx, 192837, aWiFiIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		myLog("debug2", "cancelling WiFi enabler");            
		
		disableWiFiIfWasNotConnected(ctx);

		am.cancel(aSenderWiFi);


		return true;
	}   

	/**
	 * Turns WiFi off only when the device was not connected before and the wifiManuallyEnabled
	 * flag is set, then clears the flag so a repeat call does nothing.
	 */
	public void disableWiFiIfWasNotConnected(Context ctx) {
		
		if (!settings.getBoolean("wasConnected", true) && settings.getBoolean("wifiManuallyEnabled", false)) {                          

			WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);                    
			wifiManager.setWifiEnabled(false);                            
			editor.putBoolean("wifiManuallyEnabled", false);
			editor.commit();

			myLog("debug25", "WiFi deconnected");
		} else 
			myLog("debug25","don't have to deconnect WiFi");
		
		
	}
	
	/**
	 * Shifts every enabled alarm by the given hours and minutes, keeping the hour from the hour
	 * step alone. With 23:50 plus 1 hour and 20 minutes: the hour step gives 00:50, the minute
	 * step gives 01:10, the hour goes back to 0 and the result is 00:10. The collection is stored,
	 * and the alarm service is restarted when alarms are enabled.
	 */
	public void changeAllHours(Context localCtx, int hours, int minutes)
	{

		Calendar calAlarm = Calendar.getInstance();

		CollectionAlarm colAlarm = this.getCollectionAlarm();

		if (colAlarm != null) {

			for(Iterator<Alarm> iter = colAlarm.getMap().values().iterator(); iter.hasNext(); ) {

				Alarm al = iter.next();

				if (al.isEnabled())                                                    
				{

					calAlarm.set(Calendar.HOUR_OF_DAY, al.getHours());
					calAlarm.set(Calendar.MINUTE, al.getMinutes());  

					calAlarm.add(Calendar.HOUR_OF_DAY, hours);
					int tempHour = calAlarm.get(Calendar.HOUR_OF_DAY);
					calAlarm.add(Calendar.MINUTE, minutes);

					//only minutes had changed the hours. If we don't now the hours remains the same
					if (tempHour != calAlarm.get(Calendar.HOUR_OF_DAY)) {
						calAlarm.set(Calendar.HOUR_OF_DAY, tempHour);
					}

					al.setHours(calAlarm.get(Calendar.HOUR_OF_DAY));
					al.setMinutes(calAlarm.get(Calendar.MINUTE));  

					// The id is rebuilt from the new time so it matches the changed alarm.
					al.setId(al.createID(al.getYear(), al.getDay(), al.getHours(), al.getMinutes()));

				}

				// Disabled alarms are put back unchanged under their weather ordinal.
				collectionAlarm.insertElemMap(al.getWeather().ordinal(), al);


			}

			//important for overloading old alarms in the new DB, 
			//the important thing is to overload all the DB removing the temporary one
			this.storeCollectionAlarm(collectionAlarm);

			//service launching
			if (settings.getBoolean("enabledAlarm", false)) {
				//another stop start of the alarm service is needed
				ctx.getApplicationContext().stopService(new Intent(this.ctx.getApplicationContext(), ServiceAlarm.class));
				// The flag is committed between stop and start so the restarted service can see
				// it.
				editor.putBoolean("changeAllHours", true);
				editor.commit();
				ctx.getApplicationContext().startService(new Intent(this.ctx.getApplicationContext(), ServiceAlarm.class));
			} 
		}





	}

	/**
	 * Builds a preview of the shifted times of enabled alarms using the same carry rule as
	 * changeAllHours, without changing any alarm. firstLine true lists the first two enabled
	 * alarms, and false lists the rest, for example "sun: 07:00  - cloud: 07:30 " in resource
	 * words.
	 */
	public String getStringAllHours(boolean firstLine, int diff_hour, int diff_minute)
	{
		String allHours = "";

		int i = 0;

		boolean firstLoop = true;

		CollectionAlarm colAlarm = this.getCollectionAlarm();

		if (colAlarm != null) {

			for(Iterator<Alarm> iter = colAlarm.getMap().values().iterator(); iter.hasNext(); ) {

				Alarm al = iter.next();

				if (al.isEnabled())                                                    
				{

					String weather = "";

					// Ordinals 0 to 3 map to the sun, cloud, rain and snow labels; others get an
					// empty label.
					switch (al.getWeather().ordinal()) {

					case 0:
						weather = ctx.getString(R.string.sun);
						break;

					case 1:
						weather = ctx.getString(R.string.cloud);
						break;

					case 2:
						weather = ctx.getString(R.string.rain);
						break;

					case 3:
						weather = ctx.getString(R.string.snow);
						break;

					default:

						break;
					}


					Calendar cal = Calendar.getInstance();

					cal.set(Calendar.HOUR_OF_DAY, al.getHours());
					cal.set(Calendar.MINUTE, al.getMinutes());  

					cal.add(Calendar.HOUR_OF_DAY, diff_hour);
					int tempHour = cal.get(Calendar.HOUR_OF_DAY);
					cal.add(Calendar.MINUTE, diff_minute);

					//only minutes had changed the hours. If we don't now the hours remains the same
					if (tempHour != cal.get(Calendar.HOUR_OF_DAY)) {
						cal.set(Calendar.HOUR_OF_DAY, tempHour);
					}

					// i counts only enabled alarms, so the split is by position among enabled
					// ones.
					if (firstLine && i<2)                                                
					{
						if (!firstLoop)
							allHours += " - ";

						allHours += weather+": "+this.getConcatenatedTime(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE))+" ";
						firstLoop = false;
					}

					if (!firstLine && i>=2)                                                
					{
						if (!firstLoop)
							allHours += " - ";

						allHours += weather+": "+this.getConcatenatedTime(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE))+" ";
						firstLoop = false;
					}

					i++;
				}




			}

		}

		return allHours;

	}

	/**
	 * Saves the current ringer mode and a flag before switching to silent, so
	 * reactivateSoundDevice can restore the mode.
	 */
	public void deactivateSoundDevice(Context ctx)
	{
		AudioManager amanager;
		amanager=(AudioManager)ctx.getSystemService(Context.AUDIO_SERVICE);
		
		editor.putInt("ringerMode", amanager.getRingerMode());
		editor.putBoolean("soundDeactivated", true);
		editor.commit();
		
		amanager.setRingerMode(AudioManager.RINGER_MODE_SILENT);        	
	}

	/**
	 * Acts only when the flag is set and clears it, so a second call does nothing; the mode falls
	 * back to normal when none was saved.
	 */
	public void reactivateSoundDevice(Context ctx)
	{
		if (settings.getBoolean("soundDeactivated", false)) {
			AudioManager amanager;
			int ringerMode = settings.getInt("ringerMode", AudioManager.RINGER_MODE_NORMAL);
			amanager=(AudioManager)ctx.getSystemService(Context.AUDIO_SERVICE);
			amanager.setRingerMode(ringerMode);
			editor.putBoolean("soundDeactivated", false);
			editor.commit();
		}


	}

	/**
	 * Runs the stop sequence: release the wake lock, switch WiFi off if needed, stop sound and
	 * vibration, then reset the ringing flags. With a repetition set, today's weekday is turned
	 * off and the service restarted to wait for the next alarm. Otherwise the alarm is disabled,
	 * the notification cancelled and the service stopped. The shared editor's writes are committed
	 * at the end.
	 */
	public void clickStopAlarm(Activity act)
	{
		this.disableWakeLock(act);

		//again disable of the connection in case the deactivator was skipped before
		this.disableWiFiIfWasNotConnected(act);					


		//stopping of the media player after checking if it's being used
		this.stop();        


		myLog("debug3","click stop alarms"); 




		//reset of the repetition
		editor.putBoolean("postpone", false);
		editor.putBoolean("wasRinging", false);

		boolean repetitionSet = settings.getBoolean("repetitionSet", false);

		if (repetitionSet)
		{
			editor.putBoolean("alarmStopped", true);
			editor.putBoolean("doNotification", true);

			//reset of the DayOfTheWeek already set
			Calendar calNow = Calendar.getInstance();
			// modifyDayInTheWeek commits through its own editor, so this change is saved right
			// away.
			this.getInstance(act).modifyDayInTheWeek(calNow.get(Calendar.DAY_OF_WEEK), false);

			act.stopService(new Intent(act.getApplicationContext(), ServiceAlarm.class));
			act.startService(new Intent(act.getApplicationContext(), ServiceAlarm.class));                

			//and we go once again in the while true loop and wait for a new alarm
		} else {

			editor.putBoolean("enabledAlarm", false);
			editor.putBoolean("alarmStopped", false);

			this.cancelNotification();

			act.stopService(new Intent(act.getApplicationContext(), ServiceAlarm.class));

		}

		editor.putBoolean("wasRinging", false);

		editor.commit();                
	}

	/**
	 * Method for notification for screen lock
	 */      

	public void doBackgroundNotification(Context ctx, String currentWeather) {


		// Constructs the Builder object.
		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(ctx)
		.setSmallIcon(R.drawable.alarm_icon)
		.setContentTitle("Alarm Weather")
		.setContentText(ctx.getString(R.string.alarmRinging));

		// The ringing screen receives the current weather through this extra.
		Intent resultIntent = new Intent(ctx, RingActivity.class);
		resultIntent.putExtra("currentWeather", currentWeather);



		// FLAG_UPDATE_CURRENT puts the newest weather extra into an existing pending intent with
		// the same request code.
		PendingIntent resultPendingIntent = PendingIntent.getActivity(ctx,RING_REQUEST_CODE,resultIntent,PendingIntent.FLAG_UPDATE_CURRENT);
		
		Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		mBuilder.setSound(soundUri);

		mBuilder.setContentIntent(resultPendingIntent);


		// Cancelling first posts the notification anew, so its sound plays again.
		mNotificationManager.cancel(mBackgroundNotificationId);
		
		mNotificationManager.notify(mBackgroundNotificationId, mBuilder.build());      

	}

	public void cancelBackgroundNotification()
	{
		
		mNotificationManager.cancel(mBackgroundNotificationId);
		
	}

	/**
	 * Maps a numeric weather code to a category; each value from 0 to 47 falls into exactly one
	 * branch, for example 30 gives SUN and 26 gives CLOUD. Values outside 0 to 47 return null, and
	 * a non-numeric string makes parseInt throw NumberFormatException.
	 */
	public AlarmWeatherActivity.weathCond translateWeather(String weatherCode) {

		int code = Integer.parseInt(weatherCode);

		AlarmWeatherActivity.weathCond currentWeather = null;


		//rain
		if ((code >= 0 && code <= 12) || code == 23 || (code >= 37 && code <= 40) || (code ==45) || (code ==47))
		{              
			currentWeather = AlarmWeatherActivity.weathCond.RAIN;

		} //snow & wind               
		else if	((code >= 13 && code <= 19) || code == 35 || (code >= 41 && code <= 43) || (code == 46)) 
		{

			currentWeather = AlarmWeatherActivity.weathCond.SNOW;

		} //clouds
		else if (code == 26 || code == 44 || (code >= 27 && code <= 28)) 
		{              

			currentWeather = AlarmWeatherActivity.weathCond.CLOUD;

		} //then sun
		else if ((code >= 29 && code <= 34) || code == 36 || (code >= 20 && code <= 22) || code == 24 || code == 25
				) 
		{
			currentWeather = AlarmWeatherActivity.weathCond.SUN;              
		}


		return currentWeather;

	}

	/**
	 * Background task that downloads a remote text, takes four settings from tagged values in it
	 * and saves them. It uses the static settings and ctx, so getInstance must have run first.
	 */
	public static class updatePreferences extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(Void... arg0) {

			// Replaces the shared static editor with a new one.
			editor = settings.edit();

			// Each value starts from the saved setting, with a built-in default when it was never
			// saved.
			String mainUrl = settings.getString("mainUrl", "http://www.appsite.example/");

			String donateUrl = settings.getString("donateUrl", "our-apps/alarm-weather");        		

			String marketUrl = settings.getString("marketUrl", "market://details?id="+SingletonModel.ctx.getPackageName());

			String remoteNameFile = settings.getString("remoteNameFile", "update.php");        		

			String response = null;

			try {

				String myURL = mainUrl+remoteNameFile;

				URL url     = new URL(myURL);
				URLConnection ucon = url.openConnection();
				InputStream is = ucon.getInputStream();


				// Reads every line and joins them with a newline.
				if (is != null) {
					StringBuilder sb = new StringBuilder();
					String line;

					try {
						BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
						while ((line = reader.readLine()) != null) {
							sb.append(line).append("\n");
						}
					} finally {

						response = sb.toString();
					}

				}


			} catch (IOException e) {

				//if something doesn't work the update doesn't hurt

				return "";               

			}

			// Takes the text between the first opening tag and the first closing tag, so
			// "<mainUrl>X</mainUrl>" gives "X"; a missing tag keeps the current value.
			if ((response.indexOf("<remoteNameFile>") > -1) && (response.indexOf("</remoteNameFile>") > -1))
				remoteNameFile = (String) response.subSequence(response.indexOf("<remoteNameFile>") + "<remoteNameFile>".length(), response.indexOf("</remoteNameFile>"));

			if ((response.indexOf("<mainUrl>") > -1) && (response.indexOf("</mainUrl>") > -1))
				mainUrl = (String) response.subSequence(response.indexOf("<mainUrl>") + "<mainUrl>".length(), response.indexOf("</mainUrl>"));

			if ((response.indexOf("<marketUrl>") > -1) && (response.indexOf("</marketUrl>") > -1))
				marketUrl = (String) response.subSequence(response.indexOf("<marketUrl>") + "<marketUrl>".length(), response.indexOf("</marketUrl>"));

			if ((response.indexOf("<donateUrl>") > -1) && (response.indexOf("</donateUrl>") > -1))
				donateUrl = (String) response.subSequence(response.indexOf("<donateUrl>") + "<donateUrl>".length(), response.indexOf("</donateUrl>"));            

			// All four values are written back, changed or not.
			editor.putString("mainUrl", mainUrl);
			editor.putString("remoteNameFile", remoteNameFile);            
			editor.putString("donateUrl", donateUrl);
			editor.putString("marketUrl", marketUrl);    
			editor.commit();		



			return "";
		}


	}
	/**
	 * Sets the same time on the alarm of every weather, dated today and enabled, shows it in the
	 * four hour views when the main activity is available, stores the collection and restarts the
	 * service when alarms are enabled. The map needs an alarm under every weather ordinal.
	 */
	public void setAllHoursTime(Context ctx, int hours, int minutes)
	{

		Calendar cal = Calendar.getInstance();

		CollectionAlarm colAlarm = this.getCollectionAlarm();

		if (colAlarm != null) {

			Map<Integer, Alarm> mapAlarm = colAlarm.getMap();
			for (AlarmWeatherActivity.weathCond wc : AlarmWeatherActivity.weathCond.values()) {

				Alarm al = mapAlarm.get(wc.ordinal());

				al.setHours(hours);
				al.setMinutes(minutes);



				al.setDay(cal.get(Calendar.DAY_OF_YEAR));
				al.setYear(cal.get(Calendar.YEAR));
				al.setId(al.createID(al.getYear(), al.getDay(), al.getHours(), al.getMinutes()));

				al.setEnabled(true);

				// Puts each alarm back under its own weather ordinal.
				colAlarm.insertElemMap(wc.ordinal(), al);


			}

			// View errors are ignored so the store and service restart below still run.
			try {
				//GUI management
				Activity act = AlarmWeatherActivity.act;



				TextView hourSun = (TextView) act.findViewById(R.id.hourSun);
				TextView hourCloud = (TextView) act.findViewById(R.id.hourCloud);
				TextView hourRain = (TextView) act.findViewById(R.id.hourRain);
				TextView hourSnow = (TextView) act.findViewById(R.id.hourSnow);

				hourSun.setText(this.getConcatenatedTime(hours, minutes));
				hourCloud.setText(this.getConcatenatedTime(hours, minutes));
				hourRain.setText(this.getConcatenatedTime(hours, minutes));
				hourSnow.setText(this.getConcatenatedTime(hours, minutes));


			} catch (Exception e) {
				//do nothing, our method will continue
			}


			//important for overloading old alarms in the new DB, 
			//the important thing is to overload all the DB removing the temporary one
			this.storeCollectionAlarm(colAlarm);


			//restart service if enabled
			if (settings.getBoolean("enabledAlarm", false)) {
				//another stop start of the alarm service is needed
				ctx.getApplicationContext().stopService(new Intent(ctx.getApplicationContext(), ServiceAlarm.class));
				editor.putBoolean("changeAllHours", true);
				editor.commit();
				ctx.getApplicationContext().startService(new Intent(ctx.getApplicationContext(), ServiceAlarm.class));
			} 

		} 

	}

	/**
	 * Grows the text size from 1 until the text is wider than 70% of the display, then returns the
	 * last size that fit, capped at 28. If size 21 is the first too wide, i ends at 22 and 20 is
	 * returned. Any error returns 28.
	 */
	@SuppressWarnings("deprecation")
	public static int calculateTextSize(String text)
	{

		int maxTextSize = 28;

		int i = maxTextSize;

		try {
			//here we can set the size, surfing between min, and max until text in one line
			Display display = AlarmWeatherActivity.act.getWindowManager().getDefaultDisplay();

			//width of the head
			float text_width = (float) (display.getWidth()*.7);

			boolean found_desired_size = false;    

			Paint paint = new Paint();
			Rect bounds = new Rect();

			i = 1;
			while(!found_desired_size)
			{                
				paint.setTextSize(i);
				paint.getTextBounds(text, 0, (text).length(), bounds);
				int text_check_w = bounds.width();

				i++;


				if (text_width<text_check_w)
					found_desired_size= true;
			}

			if (i-2<=maxTextSize)            
				return i-2;
			else
				return maxTextSize;


		} catch (Exception e) {

			//in case of errors the standard size is used
			return maxTextSize;
		}
	}

	//method for checking the version and use the check exact for android
	//will call a not exact alarm on android lower than 19

	@TargetApi(19)
	static public void setAlarmAcrossVersions(AlarmManager am, long ms, PendingIntent pi) {

		// From API 19 plain set may be delivered late, so setExact keeps the wake-up on time;
		// older versions only have set.
		if (Build.VERSION.SDK_INT < 19) {
			am.set(AlarmManager.RTC_WAKEUP, ms, pi);
		} else {
			am.setExact(AlarmManager.RTC_WAKEUP, ms, pi);
		}


	}    
	
	
}
