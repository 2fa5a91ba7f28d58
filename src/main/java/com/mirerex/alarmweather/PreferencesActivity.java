/*
 * Settings screen backed by the "data" SharedPreferences file. onCreate loads the preference items
 * from a resource, caches one editor and attaches click listeners that open AlertDialogs holding
 * SeekBars. The volume, snooze-duration and ring-timeout dialogs keep the slider value in a field
 * when the user releases it, and write it through the shared editor only when OK is pressed; the
 * latter two also refresh their preference titles with the static title builders. The
 * change-all-hours dialog previews shifted alarm times through SingletonModel and applies the
 * offset on OK, while the notification checkbox shows or cancels the model's notification.
 */
package com.mirerex.alarmweather;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mirerex.utils.SingletonModel;

public class PreferencesActivity extends PreferenceActivity {
	
	/**
	 * Created once in onCreate and reused by every commit below, so onCreate must run before any
	 * dialog or setRepetitionText touches them.
	 */
	private SharedPreferences settings;
	private Editor editor;
	private final String PREFS_NAME = "data";
	TextView firstLineHours, secondLineHours;
	/**
	 * The diff_ pair is the offset applied on OK and is set only when a slider is released; the
	 * tmp_diff_ pair follows every progress change and drives the live preview.
	 * changeAllHoursDialog resets all four to zero on each opening.
	 */
	int selectedHour, selectedMinute, diff_hour=0, diff_minute=0, tmp_diff_hour=0, tmp_diff_minute=0;
	private Context ctx;
	private Preference changeAllHoursPreference = null,
					   aVolume = null,
					   aDelayPostponePref = null,
					   timeoutRing_pref = null;
	private CheckBoxPreference doNotification_pref = null;
	/**
	 * SNOOZE_DURATION (0) and TIMEOUT (1) are selectors passed to createSeekBarPicker to choose
	 * which stored value a dialog edits.
	 */
	private int progressVolume = 0,
				progressDelayPostpone = 0,
				progressTimeoutRing = 0,
				SNOOZE_DURATION = 0,
				TIMEOUT = 1;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.layout.preferences);
        
        settings = getSharedPreferences(PREFS_NAME, 0);        
    	editor = settings.edit();
    	ctx = this;
    	
    	///////////////////////////////////////
        //// CHANGE TIME TO ALL ALARMS
        //// ------------------------------
    	changeAllHoursPreference = getPreferenceScreen().findPreference("changeAllHours");
    	changeAllHoursPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
            	// With no alarm set, only a toast appears. Returning false leaves the click to the
            	// default preference handling.
            	if(SingletonModel.getInstance(ctx).someAlarmSetted())
            		changeAllHoursDialog();
    	    	else
    	    		Toast.makeText(ctx, R.string.noAlarmSelected, Toast.LENGTH_LONG).show();
    	    		
               	return false;
            }
        });
    	
    	
    	///////////////////////////////////////
        //// VOLUME
    	//// --------------
    	aVolume = getPreferenceScreen().findPreference("volumeLevel");
    	aVolume.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
            	AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
            	
            	// The stored volume is reread on every opening, with a default of 13 on the 0..15
            	// scale, so a value dragged before Cancel is discarded on the next opening.
            	progressVolume = settings.getInt("progressVolume", 13);
	             
            	alert.setTitle(ctx.getString(R.string.selectVolume));
	            	
            	LinearLayout linear = new LinearLayout(ctx);
                linear.setOrientation(LinearLayout.VERTICAL);
            	SeekBar seek = new SeekBar(ctx);
            	seek.setMax(15);
            	seek.setProgress(progressVolume);
            	seek.setPadding(15, 10, 15, 5);
            	seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onStopTrackingTouch(SeekBar seekBar) {
						progressVolume = seekBar.getProgress();
					}
					public void onStartTrackingTouch(SeekBar seekBar) {
						;
					}
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						;
					}
        		});
            	
            	linear.addView(seek);
              
            	alert.setView(linear);
              
            	alert.setPositiveButton(ctx.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            		public void onClick(DialogInterface dialog, int id) {
            			// Only the value captured at the last release is stored; pressing OK
            			// without touching the slider rewrites the value that was read at opening.
            			editor.putInt("progressVolume", progressVolume).commit();		  					 
	            	}
            		
	            });
	              
              alert.setNegativeButton(ctx.getString(android.R.string.cancel), null);
              
              alert.show();
					
				return false;
            }
        });
    	
    	
    	///////////////////////////////////////
        //// DELAY POSTPONE
    	//// ----------------------
        aDelayPostponePref = getPreferenceScreen().findPreference("delayPostpone");        
        // Read here for the title. Each dialog opening reads the stored value again.
        progressDelayPostpone = settings.getInt("delayPostpone", 5);  
		// The stored snooze value, default 5, is shown in the title before any dialog opens.
		aDelayPostponePref.setTitle(getSnoozeDurationTitle(ctx, progressDelayPostpone) );
        aDelayPostponePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
    	    		createSeekBarPicker(SNOOZE_DURATION);

                return false;
            }
        });
        
        
        ///////////////////////////////////////
        //// TIMEOUT RING
    	//// --------------
        progressTimeoutRing = settings.getInt("progressTimeoutRing", 5);  
        timeoutRing_pref = getPreferenceScreen().findPreference("pref_timeoutRing");
    	timeoutRing_pref.setTitle(getTimeoutRingTitle(ctx, progressTimeoutRing) );
    	timeoutRing_pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
    	    		createSeekBarPicker(TIMEOUT);
    	    		
               	return false;
            }
        });
        
        
        ///////////////////////////////////////
        //// NOTIFICATION FEEDBACK
        //// --------------
        doNotification_pref = (CheckBoxPreference) getPreferenceScreen().findPreference("doNotification");
        doNotification_pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {				
				try{
					// Values that are not Boolean are ignored, and any exception from the model is
					// swallowed. The listener returns true in every case, so the checkbox state is
					// always saved.
					if(newValue instanceof Boolean) {
				    	SingletonModel sm = SingletonModel.getInstance(ctx);				    	
				    	
				    	Boolean boolVal = (Boolean)newValue;
			            
				    	// Enabling builds the notification from the model's updated list;
				    	// disabling removes it.
				    	if(boolVal)
				    		sm.doNotification(sm.getUpdatedList(), true, false);
				    	else
				    		sm.cancelNotification(); 				    			
				     }	
				} catch(Exception ex) {;}		
            	
				return true;
			}
        });
	}
	

	/**
	 * Builds the dialog for either the snooze duration (slider 0..30) or the ring timeout (slider
	 * 0..20). Both stored values are reread first so that a drag left by an earlier Cancel does
	 * not carry over. The layout stacks a live title, a 3-pixel coloured divider and the slider.
	 */
	public void createSeekBarPicker(final int pref) {
		progressDelayPostpone = settings.getInt("delayPostpone", 5);
		progressTimeoutRing = settings.getInt("progressTimeoutRing", 5);
		LayoutParams paramsLine = new LayoutParams( LayoutParams.FILL_PARENT, 3);
		paramsLine.setMargins(7, 3, 7, 3);
		final AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
		
		LinearLayout linearLayout = new LinearLayout(ctx);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setGravity(Gravity.CENTER_VERTICAL);
		
		
		final TextView txtTitleView = new TextView(ctx);
		String title = "";
		// Any pref other than the two selectors leaves the title empty and the slider at its
		// defaults.
		if(pref ==  SNOOZE_DURATION)
			title = getSnoozeDurationTitle(ctx, progressDelayPostpone);
			
		else if(pref == TIMEOUT)
			title = getTimeoutRingTitle(ctx, progressTimeoutRing);
			
		txtTitleView.setText(title);
		txtTitleView.setTextSize(20);
		txtTitleView.setPadding(15,15,15,15);
		txtTitleView.setTextColor(ctx.getResources().getColor(R.color.line));
		
		TextView line = new TextView(ctx);
		line.setBackgroundColor(ctx.getResources().getColor(R.color.line));
		
		SeekBar seek = new SeekBar(ctx); 
		seek.setPadding(15, 15, 15, 15);
		if(pref == SNOOZE_DURATION) {
			// Zero is allowed and is shown as "disabled" by the title builder.
			seek.setMax(30);
			seek.setProgress(progressDelayPostpone);
		}
		else if(pref == TIMEOUT) {
			seek.setMax(20);
			seek.setProgress(progressTimeoutRing);
		}
		// The listener is attached after setProgress, so the starting value does not fire it; the
		// title was already set from the stored value above.
		seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStartTrackingTouch(SeekBar seekBar) {}
			// The field changes only on release. OK stores it; after Cancel the next opening
			// starts again from the stored value.
			public void onStopTrackingTouch(SeekBar seekBar) {
				if(pref == SNOOZE_DURATION)
					progressDelayPostpone = seekBar.getProgress();
				else if(pref == TIMEOUT)
					progressTimeoutRing = seekBar.getProgress();
			}
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if(pref == SNOOZE_DURATION) {
					txtTitleView.setText(getSnoozeDurationTitle(ctx,progress));
				
				}
				else if(pref == TIMEOUT) {
					txtTitleView.setText(getTimeoutRingTitle(ctx,progress) );
				
				}
			}
		});

		linearLayout.addView(txtTitleView);
		linearLayout.addView(line,paramsLine);
		linearLayout.addView(seek);
		
		alert.setView(linearLayout);
		
		alert.setPositiveButton(ctx.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {
			// The title and the stored value both come from the field, that is, the last released
			// position. For example, dragging to 10 and releasing gives "...: 10 minutes", saved
			// under "delayPostpone".
			if(pref == SNOOZE_DURATION) {
				aDelayPostponePref.setTitle(getSnoozeDurationTitle(ctx, progressDelayPostpone) );
				editor.putInt("delayPostpone", progressDelayPostpone).commit();
				
			}
			else if(pref == TIMEOUT) {
				timeoutRing_pref.setTitle(getTimeoutRingTitle(ctx, progressTimeoutRing) );
				editor.putInt("progressTimeoutRing", progressTimeoutRing).commit();
				
			}
		}
		});
		
		alert.setNegativeButton(ctx.getString(android.R.string.cancel), null);
		alert.show();
		
	}
	
	
	/**
	 * Builds a list of abbreviated day names in Monday-to-Sunday order from seven boolean keys,
	 * each followed by a space. Monday and Friday give "<day1> <day5> ". When no day is set, it
	 * returns the noRepeats string instead. As a side effect, it commits repetitionSet as false or
	 * true.
	 */
	public String setRepetitionText(){
		String stringRep = "";
		
		boolean mon = settings.getBoolean("mon", false),
				tue = settings.getBoolean("tue", false),
				wed = settings.getBoolean("wed", false),
				thu = settings.getBoolean("thu", false),
				fri = settings.getBoolean("fri", false),
				sat = settings.getBoolean("sat", false),
				sun = settings.getBoolean("sun", false);
 
		if(mon)	stringRep += getString(R.string.day1tronc)+" ";
	    if(tue)	stringRep += getString(R.string.day2tronc)+" ";
	    if(wed)	stringRep += getString(R.string.day3tronc)+" ";
	    if(thu)	stringRep += getString(R.string.day4tronc)+" ";
	    if(fri)	stringRep += getString(R.string.day5tronc)+" ";
	    if(sat)	stringRep += getString(R.string.day6tronc)+" ";
	    if(sun)	stringRep += getString(R.string.day7tronc)+" ";
	      
	    if(!mon&&!tue&&!wed&&!thu&&!fri&&!sat&&!sun) {
	    	editor.putBoolean("repetitionSet", false);
	    	stringRep = getString(R.string.noRepeats);
	    }
	    else
	    	editor.putBoolean("repetitionSet", true);
	    
	    editor.commit();
	    
	    return stringRep;
	}
	
	
	
	/**
	 * The hour slider is centred at 11 (range 0..23, giving offsets -11..+12) and the minute
	 * slider at 29 (range 0..59, giving offsets -29..+30). For example, releasing the hour slider
	 * at 14 gives diff_hour 3.
	 */
	private void changeAllHoursDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
		LinearLayout layout = new LinearLayout(ctx);
		layout.setOrientation(LinearLayout.VERTICAL);
		
		// RESET 
		tmp_diff_hour = 0; tmp_diff_minute = 0;
		diff_hour = 0; diff_minute = 0;
		
		firstLineHours = new TextView(ctx);
        firstLineHours.setText(SingletonModel.getInstance(ctx).getStringAllHours(true, 0, 0));
        firstLineHours.setGravity(Gravity.CENTER_HORIZONTAL);
		secondLineHours = new TextView(ctx);
        secondLineHours.setText(SingletonModel.getInstance(ctx).getStringAllHours(false, 0, 0));
        secondLineHours.setGravity(Gravity.CENTER_HORIZONTAL);
        secondLineHours.setPadding(0, 0, 0, 10);
        // When the model returns nothing for the second line, that line is hidden and its bottom
        // padding moves to the first line.
        if(secondLineHours.getText().length() == 0) {
        	firstLineHours.setPadding(0, 0, 0, 10);
        	secondLineHours.setVisibility(View.GONE);
        	
        }
        
        // LINE
        LayoutParams parLine = new LayoutParams( LayoutParams.FILL_PARENT, 2);
		parLine.setMargins(20, 5, 20, 20);
        ImageView line = new ImageView(ctx);
        line.setLayoutParams(parLine);
        line.setBackgroundColor(getResources().getColor(R.color.white));
        
        // TITLE HOUR
        TextView HH = new TextView(ctx);
        HH.setText(getString(R.string.hour_upper));
        HH.setPadding(10, 0, 0, 0);
        
        // TITLE MINUTE
        TextView MM = new TextView(ctx);
        MM.setText(getString(R.string.minute_upper));
        MM.setPadding(10, 0, 0, 0);
        
        
        // HOURS SEEKBAR
        SeekBar seekHour = new SeekBar(ctx); 
		seekHour.setMax(23);
		seekHour.setProgress(11);
		seekHour.setPadding(10, 10, 10, 10);
		seekHour.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStartTrackingTouch(SeekBar seekBar) {}
			public void onStopTrackingTouch(SeekBar seekBar) {
				diff_hour = seekBar.getProgress()-11;
			}
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				tmp_diff_hour = seekBar.getProgress()-11;
				// Both tmp offsets are passed, so moving one slider keeps the shift already chosen
				// on the other.
				firstLineHours.setText(SingletonModel.getInstance(ctx).getStringAllHours(true, tmp_diff_hour, tmp_diff_minute));
				secondLineHours.setText(SingletonModel.getInstance(ctx).getStringAllHours(false, tmp_diff_hour, tmp_diff_minute));
			}
		});
        
        // MINUTES SEEKBAR
        SeekBar seekMinute = new SeekBar(ctx); 
		seekMinute.setMax(59);
		seekMinute.setProgress(29);
		seekMinute.setPadding(10, 10, 10, 10);
		seekMinute.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStartTrackingTouch(SeekBar seekBar) {}
			public void onStopTrackingTouch(SeekBar seekBar) {
				diff_minute = seekBar.getProgress()-29;
			}
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				tmp_diff_minute = seekBar.getProgress()-29;
				firstLineHours.setText(SingletonModel.getInstance(ctx).getStringAllHours(true, tmp_diff_hour, tmp_diff_minute));
				secondLineHours.setText(SingletonModel.getInstance(ctx).getStringAllHours(false, tmp_diff_hour, tmp_diff_minute));
			}
		});
        
        
        alert.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int id) {
        		// Applies the released offsets, not the preview ones; a slider still being dragged
        		// when OK is pressed does not count.
        		SingletonModel.getInstance(ctx).changeAllHours(ctx, diff_hour, diff_minute);
			}
        });
        
        
        alert.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	;
            }
        });

		layout.addView(firstLineHours);
		layout.addView(secondLineHours);
		layout.addView(line);
		layout.addView(HH);
		layout.addView(seekHour);
		layout.addView(MM);
		layout.addView(seekMinute);
		
		alert.setView(layout);
        alert.show();
    }
	
	/**
	 * A positive value gives "title: N minutes"; zero or a negative value gives "title: disabled".
	 * For example, 0 gives "<titlePostpone>: <disabled>".
	 */
	public static String getSnoozeDurationTitle(Context ctx, int progressSnoozeDuration) {
        String snoozeDurationTitle;
        if(progressSnoozeDuration > 0)
        	snoozeDurationTitle = ctx.getResources().getString(R.string.titlePostpone) + ": " + progressSnoozeDuration
        												+" "+ctx.getResources().getString(R.string.minutes);
        else
        	snoozeDurationTitle = ctx.getResources().getString(R.string.titlePostpone) + ": "
        					+ctx.getResources().getString(R.string.disabled);
        return snoozeDurationTitle;
	}
	
	/**
	 * Same scheme, using the repeat label and the times unit.
	 */
	public static String getSnoozeRepeatsTitle(Context ctx, int progressSnoozeRepeats) {
        String snoozeRepeatsTitle;
        if(progressSnoozeRepeats > 0)
        	snoozeRepeatsTitle = ctx.getResources().getString(R.string.snoozeRepeat) + ": " + progressSnoozeRepeats
        									+" "+ctx.getResources().getString(R.string.times);
        else
        	snoozeRepeatsTitle = ctx.getResources().getString(R.string.snoozeRepeat) + ": "
        					+ctx.getResources().getString(R.string.disabled);
        return snoozeRepeatsTitle;
	}
	
	/**
	 * Same scheme, using the ring-timeout label and the minutes unit.
	 */
	public static String getTimeoutRingTitle(Context ctx, int progressTimeoutRing) {
        String timeoutRingTitle;
        if(progressTimeoutRing > 0)
        	timeoutRingTitle = ctx.getResources().getString(R.string.timeout_ring) + ": " + progressTimeoutRing
        										+" "+ctx.getResources().getString(R.string.minutes);
        else
        	timeoutRingTitle = ctx.getResources().getString(R.string.timeout_ring) + ": "
        			+ctx.getResources().getString(R.string.disabled);
        return timeoutRingTitle;
	}
}
