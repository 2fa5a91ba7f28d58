/*
 * Builds a dialog for editing the alarm stored under keyMapAlarm in the shared CollectionAlarm. If
 * that slot has no alarm, an empty Alarm is created and stored. The dialog shows the alarm's time
 * (or a no-alarm label) and its song name, and opens a 24-hour TimePickerDialog when the time
 * views are tapped. Picking a time stamps the alarm with today's date, enables it, stores the
 * collection and updates both this dialog and the caller's editDialog. The picker's delete button
 * clears the alarm, while its cancel button and the back key set cancelAlarmClicked so that
 * onTimeSet changes nothing.
 */
package com.mirerex.alarmweather;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.mirerex.objects.Alarm;
import com.mirerex.objects.Song;
import com.mirerex.utils.SingletonModel;

import java.util.Calendar;

public class AlarmPopup extends AlertDialog.Builder{

	/**
	 * Static, so each new popup replaces the context and alarm that the listeners of any earlier
	 * popup read.
	 */
	private static Context ctx;
	private static Alarm currentAlarm=null;
	private TextView text_time;
	private TextView text_noTime;
	private TextView currentSong ;
	private TextView editDialog;
	private ImageView set_time_icon ;
	private ImageView set_music_icon ;
	private SharedPreferences settings;
	SharedPreferences.Editor editor;
	private final String PREFS_NAME="data";
	private int keyMapAlarm;
	private SingletonModel sm;
	/**
	 * Set by delete, cancel and back so that the picker's onTimeSet skips its update; cleared each
	 * time a picker opens.
	 */
	private boolean cancelAlarmClicked=false;

	protected AlarmPopup(Context ctx, LayoutInflater inflater, String title, boolean hourSet, int hour, int minute, TextView editDialog, int keyMapAlarm) {
		super(ctx);
		settings = ctx.getSharedPreferences(PREFS_NAME, 0);
		editor = settings.edit();
		setTitle( ctx.getString(R.string.setAlarm)+" : "+title);
		View main = inflater.inflate(R.layout.popup_alarm, null);
		AlarmPopup.ctx=ctx;
		this.editDialog=editDialog;
		this.keyMapAlarm=keyMapAlarm;
		text_time= (TextView) main.findViewById(R.id.time);
		text_noTime= (TextView) main.findViewById(R.id.noTime);
		currentSong=(TextView) main.findViewById(R.id.currentSong);
		set_time_icon= (ImageView) main.findViewById(R.id.set_hour_icon);
		set_music_icon=(ImageView) main.findViewById(R.id.set_music_icon);
		sm=SingletonModel.getInstance(ctx);
		CollectionAlarm collAlarm=SingletonModel.getInstance(ctx).getCollectionAlarm();
		// Null when the map has no entry for this key, which triggers the creation below.
		if(collAlarm != null)
	    	currentAlarm=collAlarm.getMap().get(keyMapAlarm);
		// The new empty alarm is inserted and stored at once, so the slot exists before any time
		// or music is chosen.
		if(currentAlarm==null){
			currentAlarm=new Alarm();	
			CollectionAlarm collectionAlarm= SingletonModel.getInstance(ctx).getCollectionAlarm();
	    	if(collectionAlarm != null){
	    		collectionAlarm.insertElemMap(keyMapAlarm, currentAlarm);
	    		sm.storeCollectionAlarm(collectionAlarm);
	    	}
		}

		setCurrentMusicText();
	    if(hourSet)
	    	setTextTime(sm.getConcatenatedTime(hour, minute));
	    else 
	    	setTextNoTime();
	    // Parses the shown label, e.g. "07:30" splits into 7 and 30 for the picker; the no-alarm
	    // state leaves text_time empty, the split gives one part, and the current clock time is
	    // used instead.
	    View.OnClickListener clickTime=new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				String updatedTime=(String) text_time.getText();
				String delimiter=":";
				String[] splitedTime=updatedTime.split(delimiter);
				if(splitedTime.length >1)
					showTimePickerDialog(Integer.parseInt(splitedTime[0]), Integer.parseInt(splitedTime[1]));
				else{
					Calendar calNow=Calendar.getInstance();

					showTimePickerDialog(calNow.get(Calendar.HOUR_OF_DAY), calNow.get(Calendar.MINUTE));
				}
			}
	    };
	    text_time.setOnClickListener(clickTime);
	    text_noTime.setOnClickListener(clickTime);
	    set_time_icon.setOnClickListener(clickTime);
	    
	    currentSong.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Music selection works on the shared currentAlarm object, the same one the time
				// picker edits.
				SingletonModel.getInstance(ctx).selectMusic(currentAlarm);
			}
		});
	    
	    set_music_icon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SingletonModel.getInstance(ctx).selectMusic(currentAlarm);
			}
		});
	    
		setView(main);
		create();
	}
	
	private void showTimePickerDialog(int hours, int minutes) {
		// Reset here so a cancel from an earlier picker does not block this one.
		cancelAlarmClicked=false;
		TimePickerDialog.OnTimeSetListener timePickerListener =  new TimePickerDialog.OnTimeSetListener()  {
			@Override
			public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {
				if(!cancelAlarmClicked){
					Calendar cal = Calendar.getInstance();
					currentAlarm.setHours(selectedHour);
					currentAlarm.setMinutes(selectedMinute);
					// The stored day and year are always today's, whatever time is picked.
					currentAlarm.setDay(cal.get(Calendar.DAY_OF_YEAR));
					currentAlarm.setYear(cal.get(Calendar.YEAR));
					currentAlarm.setEnabled(true);
					// The id is derived from the same year, day, hour and minute just set.
					currentAlarm.setId(currentAlarm.createID(cal.get(Calendar.YEAR), cal.get(Calendar.DAY_OF_YEAR), selectedHour, selectedMinute));
					CollectionAlarm collectionAlarm= SingletonModel.getInstance(ctx).getCollectionAlarm();
					// Without a collection, the alarm object is still changed but nothing is
					// stored and neither label is updated.
					if(collectionAlarm != null){	
						collectionAlarm.insertElemMap(keyMapAlarm, currentAlarm);
				    	sm.storeCollectionAlarm(collectionAlarm);
				    	sm.printMap("mapTimeSet", collectionAlarm.getMap());
				    	String time = SingletonModel.getInstance(ctx).getConcatenatedTime(selectedHour, selectedMinute);
						editDialog.setText(time);
						setTextTime(time);
						cancelAlarmClicked = false ;
					}
				}
			}
		};
		// The final argument selects the 24-hour picker layout.
		final TimePickerDialog pickerDialog= new TimePickerDialog(ctx, timePickerListener, hours, minutes,
			    true);
		pickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, ctx.getString(R.string.deleteAlarm), new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    	// Set before anything else so a following onTimeSet ignores this dismissal.
		    	cancelAlarmClicked = true ;
		    	// Hours and minutes of -1 together with enabled false mark the slot as having no
		    	// alarm.
		    	currentAlarm.setHours(-1);
				currentAlarm.setMinutes(-1);
				currentAlarm.setEnabled(false);
				CollectionAlarm collectionAlarm= SingletonModel.getInstance(ctx).getCollectionAlarm();
				if(collectionAlarm != null){	
			    	collectionAlarm.insertElemMap(keyMapAlarm, currentAlarm);
			    	sm.storeCollectionAlarm(collectionAlarm);
				}
				editDialog.setText(ctx.getString(R.string.no_alarm));
				setTextNoTime();
				pickerDialog.dismiss();
		    }
		});

		pickerDialog.setButton(DialogInterface.BUTTON_NEUTRAL, ctx.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    	cancelAlarmClicked = true;
		    	pickerDialog.dismiss();
		    }
		});



		DialogInterface.OnKeyListener onKeyListener = new DialogInterface.OnKeyListener() {
		    @Override
		    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		        if (keyCode == KeyEvent.KEYCODE_BACK) {
		        	cancelAlarmClicked = true ;
		        }
		        // Returning false leaves the back key unconsumed, so the dialog still closes
		        // normally.
		        return false;
		    }
		};
		pickerDialog.setOnKeyListener(onKeyListener);

		pickerDialog.show();
	}
	
	
	void setTextTime(String text){
		text_noTime.setVisibility(View.GONE);
		text_time.setVisibility(View.VISIBLE);
		text_time.setText(text);
	}
	
	void setTextNoTime(){
		// Clearing the text keeps the click listener's split from finding a stale time.
		text_time.setText("");
		text_time.setVisibility(View.GONE);
		text_noTime.setVisibility(View.VISIBLE);
		text_noTime.setText(ctx.getString(R.string.no_alarm));
	}
	
	void setCurrentMusicText(){
		if(currentAlarm!=null){
			// The default song is used when there is no song, its path is empty, or the path
			// contains "system".
			if(currentAlarm.getSong()==null ||  currentAlarm.getSong().getPath().length() < 1
							|| currentAlarm.getSong().getPath().contains("system")){
				Song song = SingletonModel.getDefaultMusic(ctx, currentAlarm);
				song.getName();
			}
			// The name is read back from currentAlarm, not from the Song returned by
			// getDefaultMusic.
			String songName = currentAlarm.getSong().getName();
			SingletonModel.myLog("songName","songName: "+songName);
			currentSong.setText(songName);
		}
	}
}
