/*
 * Runs the main screen of a weather-dependent alarm, with one alarm time per weather condition, a
 * city chosen through a geo lookup, and an on/off switch. Alarm times live in a CollectionAlarm
 * fetched and stored through SingletonModel. The on/off state lives in "data" preference flags
 * ("enabledAlarm", "postpone", "alarmStopped", "doNotification"), and ServiceAlarm is started or
 * stopped when they change. onCreate seeds four disabled alarms when the stored map is empty,
 * restarts the service on a new version code and counts visits for a review prompt, while onResume
 * redraws the times and the on/off button from stored state. City choice flows from
 * getCurrentCityManual through the GeoManager callback into searchCity, which saves the name and
 * woeid in AwSharedPreferences.
 */
package com.mirerex.alarmweather;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.mirerex.objects.Alarm;
import com.mirerex.objects.FullWeather;
import com.mirerex.objects.Geo;
import com.mirerex.utils.AlertBuilder;
import com.mirerex.utils.AwCallbackRequest;
import com.mirerex.utils.AwSharedPreferences;
import com.mirerex.utils.DaysLayoutControl;
import com.mirerex.utils.SingletonModel;

import java.util.Calendar;
import java.util.Map;

import org.json.JSONObject;

public class AlarmWeatherActivity extends Activity implements View.OnClickListener {

	/**
	 * Static reference to the most recently created instance, assigned in onCreate and passed to
	 * GeoManager as the activity for the city lookup.
	 */
	public static Activity act;

	/**
	 * Preferences file holding the alarm flags, the stored version code, the visit counter and the
	 * review and tutorial switches read in this class.
	 */
	private final String PREFS_NAME = "data";
	/**
	 * Hour label of the weather alarm being edited, chosen in onClick and handed to AlarmPopup so
	 * it can update that label.
	 */
	private TextView editDialog;
	private TextView locationText;

	private NotificationManager mNotificationManager;
	/**
	 * Notification id cancelled whenever the alarm is switched off or no alarm time is set.
	 */
	private final int NOTIFICATION_ID = 1;

	/**
	 * Last opened AlarmPopup, kept so onResume can refresh its music label, for example after a
	 * MUSIC_ACTIVITY_ID result; it stays null until a weather icon is tapped.
	 */
	private AlarmPopup ap;
	ImageView aButtonOn;
	ImageView aButtonOff;

	private SharedPreferences settings;
	private SharedPreferences.Editor editor;
	private TextView hourSun;
	private TextView hourCloud;
	private TextView hourRain;
	private TextView hourSnow;
	private Context ctx;
	private SingletonModel sm;
	/**
	 * Row index chosen in the searchCity dialog, written by the list listener and read by its
	 * Select button.
	 */
	private int selected;
	/**
	 * Set by the Cancel button or the Back key of the all-hours picker so onTimeSet ignores the
	 * time; cleared each time the picker opens.
	 */
	boolean cancelAlarmClicked = false;

	/**
	 * Request code that onActivityResult matches before handing a picked song to SingletonModel.
	 */
	public static int MUSIC_ACTIVITY_ID = 1999;
	private AwSharedPreferences awSharedPreferences;

	/**
	 * A review prompt appears when the stored visit count is a positive multiple of this, for
	 * example 30 or 60.
	 */
	public static final int NUMBER_OF_VISITS_REVIEW = 30;

	/**
	 * Connection and location states that showCustomDialog maps to a message; ALL_OK matches no
	 * branch there and gives an empty message.
	 */
	public enum checks {
		NO_CONN_ENAB, NO_CONN, NO_LOC, NO_BOTH, ALL_OK;
	}


    /**
     * Each constant's ordinal is its key in the alarm map, so reordering the constants changes
     * which stored alarm each icon and label reads.
     */
    public enum weathCond {
		SUN, CLOUD, RAIN, SNOW;
	}


    /**
     * Must run after setContentView, because findViewById needs the inflated layout, and after ctx
     * is assigned, because SingletonModel.getInstance receives it.
     */
    private void initElem() {
		locationText = (TextView) findViewById(R.id.textViewLocation);
		locationText.setOnClickListener(this);
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		sm = SingletonModel.getInstance(ctx);
		sm.initFiles();
		hourSun = (TextView) findViewById(R.id.hourSun);
		hourCloud = (TextView) findViewById(R.id.hourCloud);
		hourRain = (TextView) findViewById(R.id.hourRain);
		hourSnow = (TextView) findViewById(R.id.hourSnow);
		settings = getSharedPreferences(PREFS_NAME, 0);
		editor = settings.edit();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		awSharedPreferences = new AwSharedPreferences(this);
		ctx = this;
		act = this;
		initElem();
		sm = SingletonModel.getInstance(ctx);
        SingletonModel.setIntent(getIntent());

		CollectionAlarm colAlarm = sm.getCollectionAlarm();
		// On first run or an empty store, a non-null collection gets one disabled alarm per
		// condition, keyed 0 to 3 by ordinal, and is saved; a null collection is left untouched.
		if(colAlarm != null && (colAlarm.getMap() == null || colAlarm.getMap().size() < 1)){
			//insert new alarm in collection

			for(weathCond wc : weathCond.values()){
				Alarm al = new Alarm();
				al.setEnabled(false);
				al.setWeather(wc);
				colAlarm.insertElemMap(wc.ordinal(),al);
			}

			sm.storeCollectionAlarm(colAlarm);
		}

		ImageView setAllHours=(ImageView)findViewById(R.id.change_all_hour_btn);
		setAllHours.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelAlarmClicked = false;
				// The picker opens one minute ahead of now, e.g. at 07:59 it shows 08:00.
				Calendar cal = Calendar.getInstance();
				cal.add(Calendar.MINUTE, 1);

				TimePickerDialog.OnTimeSetListener timePickerListener = new TimePickerDialog.OnTimeSetListener() {
				    @Override
				    public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {
				    	// Skips applying the time when Cancel or Back already set the flag.
				    	if(!cancelAlarmClicked){
							sm = SingletonModel.getInstance(ctx);
							sm.setAllHoursTime(ctx,selectedHour, selectedMinute);
							cancelAlarmClicked = false;
						}
				    }
				};

				final TimePickerDialog pickerDialog = new TimePickerDialog(ctx, timePickerListener, 
						cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true);

				// Replaces the stock negative button so the cancel is recorded before the dialog
				// closes.
				pickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, ctx.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						cancelAlarmClicked = true;
						pickerDialog.dismiss();
					}
				});

				DialogInterface.OnKeyListener onKeyListener = new DialogInterface.OnKeyListener() {

					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							cancelAlarmClicked = true;
						}

						// Returning false leaves the Back key unconsumed, so the dialog still
						// closes normally.
						return false;
					}
				};

				pickerDialog.setTitle(ctx.getString(R.string.allAlarmHour));
				pickerDialog.setOnKeyListener(onKeyListener);
				pickerDialog.show();
			}
		});

		// Shows the saved city underlined, falling back to plain text when getUnderlined returns
		// null; with no city it shows the underlined set-city prompt, and either way the text size
		// is computed from the string that ends up shown.
		if (!awSharedPreferences.getCityName().isEmpty()) {
			SpannableString aCitySelected = getUnderlined(awSharedPreferences.getCityName());
			if(aCitySelected != null)
				locationText.setText(aCitySelected);
			else
				locationText.setText(awSharedPreferences.getCityName());
			locationText.setTextSize(SingletonModel.calculateTextSize(locationText.getText().toString()));
		} else {
			locationText.setText(getUnderlined(getString(R.string.setCity)));
			locationText.setTextSize(SingletonModel.calculateTextSize(locationText.getText().toString()));
		}

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            int version = pInfo.versionCode;
            // A version code differing from the stored one (default -1, so also on first run) is
            // saved, notifications are re-armed and ServiceAlarm is stopped and started again.
            if (version != settings.getInt("versionCode", -1)) {
                editor.putInt("versionCode", version);
                editor.putBoolean("doNotification", true); // reset
                editor.commit();
                stopService(new Intent(ctx, ServiceAlarm.class));
                startService(new Intent(ctx, ServiceAlarm.class));
            }
        } catch (PackageManager.NameNotFoundException e) {
        }

        // no reviews mgt
        int numberOfVisits = settings.getInt("numberOfVisits", 0);

        // Setting "noReview" suppresses the prompt, but the counter below still increases.
        if (!settings.getBoolean("noReview", false)) {
            SingletonModel.myLog("review","numberOfVisit: "+numberOfVisits);
            // The count is read before it is incremented, so a stored count of 30 (the 31st
            // launch) prompts while 0 never does.
            if (numberOfVisits % NUMBER_OF_VISITS_REVIEW == 0 && numberOfVisits != 0) {
                AlertBuilder.doReviewAlert(ctx);
            }
        }

        editor.putInt("numberOfVisits", ++numberOfVisits).commit();

        if (settings.getBoolean("showTutorial", true)) {
            AlertBuilder.doTutorialAlert(ctx, getString(R.string.WELCOME), true);
        }

        // Constructed for its effect on the days layout; the reference is not kept.
        new DaysLayoutControl(act, ctx, settings, editor);

	}


	/**
	 * Toggles on "enabledAlarm": when off it warns if no city is set but still calls setAlarms,
	 * and when on it clears the three flags, shows the off button, cancels the notification and
	 * stops both ServiceAlarm and SingletonModel.
	 */
	public void manageOnOffAlarm(View view){

		CollectionAlarm colAlarm = SingletonModel.getInstance(ctx).getCollectionAlarm();

		if(colAlarm != null){

			// check if alarm is enabled
			if(!settings.getBoolean("enabledAlarm",false)){
				if(awSharedPreferences.getCityName().isEmpty()){
					Toast.makeText(ctx, R.string.cityNotSet, Toast.LENGTH_LONG).show();
				}

				setAlarms();
			} else {
				editor.putBoolean("enabledAlarm", false);
				editor.putBoolean("postpone", false);
				editor.putBoolean("alarmStopped", false);
				editor.commit();
				switchOffButton();
				mNotificationManager.cancel(NOTIFICATION_ID);
				stopService(new Intent(this, ServiceAlarm.class));
				SingletonModel.getInstance(this).stop();
				super.onDestroy();
			}

		}

	}



	/**
	 * Turns the alarm on only when a collection exists and sm.someAlarmSetted() is true; otherwise
	 * it resets the flags, shows the off button and reports that no alarm is selected, and a null
	 * collection changes nothing.
	 */
	public void setAlarms(){

		CollectionAlarm colAlarm = SingletonModel.getInstance(ctx).getCollectionAlarm();

		if(colAlarm != null && sm.someAlarmSetted()){
			editor.putBoolean("enabledAlarm", true);
			editor.putBoolean("alarmStopped", false);
			editor.putBoolean("postpone", false);
			switchOnButton();
			// Notifications are re-armed each time the alarm is enabled.
			editor.putBoolean("doNotification", true);
			editor.commit();
			startService(new Intent(this, ServiceAlarm.class));
		} else {

			if(colAlarm != null){
				editor.putBoolean("enabledAlarm", false);
				editor.putBoolean("postpone", false);
				editor.putBoolean("alarmStopped", false);
				editor.commit();
				switchOffButton();
				mNotificationManager.cancel(NOTIFICATION_ID);
				Toast.makeText(ctx, R.string.noAlarmSelected, Toast.LENGTH_LONG).show();
			}

		}

	}



	/**
	 * Only with a connection does it ask for a city name; an empty entry does nothing, any
	 * exception in the Find handler is swallowed, and a found Geo goes to searchCity while a null
	 * result or an error shows a toast.
	 */
	public void getCurrentCityManual(Context ctx) {

		if (SingletonModel.getInstance(ctx).checkConnection(ctx)) {

			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(R.string.setCity);
			final EditText editText = new EditText(this);
			alert.setView(editText);
			alert.setPositiveButton(getString(R.string.find), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					try {
						String city = editText.getText().toString();
						if (city.length() > 0) {
							SingletonModel.myLog("local", "città: " + city);
							GeoManager geoManager = new GeoManager();
							geoManager.findCity(new AwCallbackRequest(){
								@Override
								public void onWeatherSuccess(FullWeather fullWeather) {
								}
								@Override
								public void onGeoSuccess(Geo geo) {

									if (geo != null){
										searchCity(geo);
									}else{
										Toast.makeText(ctx,R.string.cityNotCorrect, Toast.LENGTH_LONG).show();
									}
								}

								@Override
								public void onError(JSONObject response) {
									Toast.makeText(ctx,R.string.cityNotCorrect, Toast.LENGTH_LONG).show();
								}
							}, AlarmWeatherActivity.act, city);

						}
					} catch (Exception e) {

					}
				}
			});
			alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {

				}
			});
			alert.show();

		} else {
			showCustomDialog(checks.NO_CONN);
		}

	}


	public void searchCity(final Geo geo){

		// A null Geo or an empty place list ends in a toast and no dialog.
		if (geo != null && !geo.placeList.isEmpty()) {

			final int size = geo.placeList.size();
			int sizeTrue = 0;

			// only places of type code "7" are offered
			for(Geo.Place place : geo.placeList){
				if(place.placeTypeName.code.equals("7"))
					sizeTrue++;
			}


			// The first pass sized the array exactly, so this pass fills it with no null slots.
			final String items[] = new String[sizeTrue];
			int index = 0;
			for (Geo.Place place : geo.placeList) {
					if(place.placeTypeName.code.equals("7")){
					String cityLabel = "";
					cityLabel+=place.name;
					cityLabel+=", "+place.country.content;
					items[index] = cityLabel;
					index++;
				}
			}

			SingletonModel.myLog("local", "size list: "+size);
			AlertDialog.Builder alert = new AlertDialog.Builder(ctx);

			// With no matching places the dialog still opens, with an empty list, a no-cities
			// title and only Cancel.
			if((sizeTrue != 0)) {
				alert.setTitle(R.string.selectCity);
			} else {
				alert.setTitle(R.string.noCitiesFound);
			}


			// The first row is preselected, so Select without a tap takes it.
			selected = 0;
			alert.setSingleChoiceItems(items, selected, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					selected = item;
				}
			});

			if(sizeTrue > 0){
				alert.setPositiveButton(R.string.select, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						String citySelected;
						try {
							// Keeps the text before the first comma, e.g. "Paris, France" gives
							// "Paris"; with no comma indexOf returns -1, substring throws and the
							// whole label is used.
							citySelected = items[selected].substring(0,items[selected].indexOf(","));
						}catch (Exception e){
							citySelected = items[selected];
						}

						awSharedPreferences.setCityName(citySelected);
						// The woeid is looked up with the full label, not the trimmed name.
						awSharedPreferences.setCityWoeid(geo.getWoeidFromCityNameAndCountry(items[selected]));
						locationText.setText(citySelected);
						Toast.makeText(ctx, R.string.cityCorrect, Toast.LENGTH_LONG).show();
					}
				});
			}



			alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			AlertDialog ad = alert.create();
			ad.show();

		}else{
			Toast.makeText(ctx, R.string.noCitiesFound, Toast.LENGTH_LONG).show();
		}

	}


	/**
	 * Picks the message for the given state; the OK button only closes the dialog.
	 */
	void showCustomDialog(checks check) {

		String description="";

		AlertDialog alertDialog = new AlertDialog.Builder(this).create();

		if (check == checks.NO_CONN_ENAB)
			description = getString(R.string.noInternetDescEnable);
		if (check == checks.NO_CONN)
			description = getString(R.string.noInternetDesc);
		if (check == checks.NO_LOC)
			description = getString(R.string.noLocationDesc);
		if (check == checks.NO_BOTH)
			description = getString(R.string.noBothDesc);

		alertDialog.setMessage(description);
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				return;
			} });

		alertDialog.show();
	}

	/**
	 * The location label starts the city search; each weather icon opens an AlarmPopup for that
	 * alarm, prefilled with its stored time when enabled or the current time otherwise.
	 */
	@Override
	public void onClick(View v) {


		CollectionAlarm colAlarm = SingletonModel.getInstance(ctx).getCollectionAlarm();
		// A null collection makes every click do nothing, including the location label.
		if(colAlarm != null){
			boolean clickOnSetCity = false;
			Map< Integer, Alarm > alarmMap = colAlarm.getMap();
			String alertTitle = null;
			int hour =0;
			int minute=0;
			Alarm currentAlarm = null;
			int keyMapAlarm = 0;

			switch (v.getId()) {
			case R.id.textViewLocation:
				clickOnSetCity = true;
				getCurrentCityManual(ctx);
				break;
			case R.id.ImageSun:
				editDialog = hourSun;
				currentAlarm = alarmMap.get(weathCond.SUN.ordinal());
				if(currentAlarm != null && currentAlarm.isEnabled()){
					hour = currentAlarm.getHours();
					minute = currentAlarm.getMinutes();
				}
				alertTitle = getString(R.string.sun);
				keyMapAlarm = weathCond.SUN.ordinal();
				break;
			case R.id.ImageCloud:
				editDialog = hourCloud;
				currentAlarm = alarmMap.get(weathCond.CLOUD.ordinal());
				if(currentAlarm != null && currentAlarm.isEnabled()){
					hour = currentAlarm.getHours();
					minute = currentAlarm.getMinutes();
				}
				alertTitle = getString(R.string.cloud);
				keyMapAlarm = weathCond.CLOUD.ordinal();
				break;
			case R.id.ImageRain:
				editDialog = hourRain;
				currentAlarm = alarmMap.get(weathCond.RAIN.ordinal());
				if(currentAlarm != null && currentAlarm.isEnabled()){
					hour = currentAlarm.getHours();
					minute = currentAlarm.getMinutes();
				}
				alertTitle = getString(R.string.rain);
				keyMapAlarm = weathCond.RAIN.ordinal();
				break;
			case R.id.ImageSnow:
				editDialog = hourSnow;
				currentAlarm = alarmMap.get(weathCond.SNOW.ordinal());
				if(currentAlarm != null && currentAlarm.isEnabled()){
					hour = currentAlarm.getHours();
					minute = currentAlarm.getMinutes();
				}
				alertTitle = getString(R.string.snow);
				keyMapAlarm = weathCond.SNOW.ordinal();
				break;
			}
			
			if(!clickOnSetCity){
				
				Calendar cal = Calendar.getInstance();
				boolean hourSet = true;
				
				// An enabled alarm keeps the time read in the switch; otherwise the popup gets the
				// current time and hourSet false.
				if(currentAlarm != null && currentAlarm.isEnabled()){
					
				}else{
					hour = cal.get(Calendar.HOUR_OF_DAY);
					minute = cal.get(Calendar.MINUTE);
					hourSet = false;
				}
				
				// Static key tells SingletonModel which alarm the popup is editing.
				SingletonModel.keyAlarm = keyMapAlarm;

                LayoutInflater inflater = getLayoutInflater();
				ap = new AlarmPopup(ctx, inflater, alertTitle, hourSet, hour, minute, editDialog, keyMapAlarm);
				ap.setPositiveButton(ctx.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						
						// With the alarm already on, the service is stopped and setAlarms starts
						// it again so the edited time takes effect; with it off, nothing more
						// happens here.
						if (settings.getBoolean("enabledAlarm", false)) {
							stopService(new Intent(ctx, ServiceAlarm.class));
							setAlarms();
						}
						
						
					};
					
				});
				
				ap.show();
					
			}
		}

	}


	/**
	 * Underlines the whole string, e.g. "Rome" spans 0 to 4; returns null if building the span
	 * throws, which onCreate checks for.
	 */
	SpannableString getUnderlined(String myString) {
		SpannableString content = null;

		try {
			content = new SpannableString(myString);
			content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		} catch (Exception e) {
		}

		return content;
	}




	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		// Metodo per attivare le preferenze
		case R.id.settingsPrefs:
			Intent pref = new Intent(ctx, PreferencesActivity.class);
			startActivity(pref);
			return true;
		case R.id.checkWeather:
			// Requires a connection and uses the stored city name, which may be empty.
			if(SingletonModel.getInstance(ctx).checkConnection(ctx)){
				WeatherManager checkWeather = new WeatherManager();
				checkWeather.showCurrentWeather(ctx, awSharedPreferences.getCityName());
			}else{
				Toast.makeText(ctx, ctx.getResources().getString(R.string.noInternetDesc), Toast.LENGTH_LONG).show();
			}
			return true;
		case R.id.help:
			AlertBuilder.doTutorialAlert(ctx, getString(R.string.help), false);
			return true;
		case R.id.feedback:
			Uri marketUri = Uri.parse("market://details?id="+getPackageName());
			Intent i = new Intent(Intent.ACTION_VIEW, marketUri);
			try {
				startActivity(i);
			} catch (ActivityNotFoundException e) {
				// no app store on this device
			}

			return true;
		case R.id.report_bug:
			AlertBuilder.doBugReportAlert(ctx);
			return true;
		case R.id.about_menu:
			AlertBuilder.showAboutDialog(ctx);
			return true;

		default:
			return false;
		}
	}



	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// Only successful results for the music request are forwarded to SingletonModel.
		if(resultCode == RESULT_OK && requestCode == MUSIC_ACTIVITY_ID){
			SingletonModel.myLog("songName","songName: 1999");
			SingletonModel.getInstance(ctx).getMusicActivityResult(data);
		}
	}


	/**
	 * The on and off buttons are bound here, so switchOnButton and switchOffButton need onResume
	 * to have run first.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		aButtonOn = (ImageView)findViewById(R.id.on_center_btn);
		aButtonOff = (ImageView)findViewById(R.id.off_center_btn);

		CollectionAlarm colAlarm = SingletonModel.getInstance(ctx).getCollectionAlarm();
		SingletonModel.myLog("debug","collAlarm");
		if(colAlarm != null){

			Map< Integer, Alarm > alarmMap = colAlarm.getMap();
			SingletonModel.myLog("debug","collAlarm not null");
			Alarm singleAlarm = alarmMap.get(weathCond.SUN.ordinal());

			// Only enabled alarms overwrite their label; disabled ones keep the text already
			// shown.
			if(singleAlarm != null && singleAlarm.isEnabled()){
				hourSun.setText(sm.getConcatenatedTime(singleAlarm.getHours(), singleAlarm.getMinutes()));
			}


			Alarm singleAlarm1 = alarmMap.get(weathCond.CLOUD.ordinal());

			if(singleAlarm1 != null && singleAlarm1.isEnabled()){
				hourCloud.setText(sm.getConcatenatedTime(singleAlarm1.getHours(), singleAlarm1.getMinutes()));
			}


			Alarm singleAlarm2 = alarmMap.get(weathCond.RAIN.ordinal());

			if(singleAlarm2 != null && singleAlarm2.isEnabled()){
				hourRain.setText(sm.getConcatenatedTime(singleAlarm2.getHours(), singleAlarm2.getMinutes()));
			}


			Alarm singleAlarm3 = alarmMap.get(weathCond.SNOW.ordinal());

			if(singleAlarm3 != null && singleAlarm3.isEnabled()){
				hourSnow.setText(sm.getConcatenatedTime(singleAlarm3.getHours(), singleAlarm3.getMinutes()));
			}

		}


		// A changed version code switches the alarm off and clears the postpone and stopped flags
		// before the button state is chosen below, so the reset shows at once.
		int oldVersionCode = settings.getInt("versionCode", 0);
		int actualVersionCode;

		try {
			PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
			actualVersionCode = pInfo.versionCode;
			if(oldVersionCode != actualVersionCode){
				editor.putBoolean("enabledAlarm", false);
				editor.putBoolean("postpone", false);
				editor.putBoolean("alarmStopped", false);
				editor.putInt("versionCode", actualVersionCode);
				editor.commit();
			}
		} catch (PackageManager.NameNotFoundException e) {

		}

		if(settings.getBoolean("enabledAlarm", false)){
			switchOnButton();
		}else{
			switchOffButton();
		}

		if(ap != null) {
			ap.setCurrentMusicText();
		}
	}


	/**
	 * The on and off images share a spot; exactly one is visible at a time.
	 */
	void switchOnButton(){
		aButtonOn.setVisibility(View.VISIBLE);
		aButtonOff.setVisibility(View.GONE);
	}


	void switchOffButton(){
		aButtonOn.setVisibility(View.GONE);
		aButtonOff.setVisibility(View.VISIBLE);
	}

}
