/*
 * Binds the repetition checkbox and the seven weekday toggles on the alarm screen to
 * SharedPreferences. The activity's content view must already be set, because every view is
 * fetched with findViewById. The stored repetitionSet flag decides whether the weekday row is
 * shown. A missing day flag counts as on. Whenever the checkbox or a day changes while
 * enabledAlarm is true, the listeners clear alarmStopped and postpone, set doNotification, and
 * restart ServiceAlarm.
 */
package com.mirerex.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirerex.alarmweather.R;
import com.mirerex.alarmweather.ServiceAlarm;

public class DaysLayoutControl {

    private Activity act;
    private Context ctx;
    private SharedPreferences settings;
    private Editor editor;
    private CheckBox repetitions_checkbox;


    /**
     * settings and editor must belong to the same preferences file, because toggles are written
     * through editor and read back through settings.
     */
    public DaysLayoutControl(Activity act, Context ctx, SharedPreferences settings, Editor editor){
        this.act = act;
        this.ctx = ctx;
        this.settings = settings;
        this.editor = editor;

        getViews();
        // This call runs whether or not repetitions are on, so day listeners and colors are ready
        // even while the row starts hidden.
        handleRepetitions();
    }

    private void getViews(){
        // A missing repetitionSet counts as false, so on first use the checkbox is unchecked and
        // the weekday row is hidden.
        boolean repetitionSet = settings.getBoolean("repetitionSet", false);
        repetitions_checkbox = (CheckBox) act.findViewById(R.id.repetitions_checkBox);
        repetitions_checkbox.setChecked(repetitionSet);


        final LinearLayout repetitions = (LinearLayout) act.findViewById(R.id.repetitions);

        if(repetitionSet){
            repetitions.setVisibility(View.VISIBLE);
            handleRepetitions();
        }
        else{
            // INVISIBLE, unlike GONE, keeps the row's space in the layout, so the screen does not
            // shift when repetitions are toggled.
            repetitions.setVisibility(View.INVISIBLE);
        }


        repetitions_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {

                if(isChecked){
                    repetitions.setVisibility(View.VISIBLE);
                    handleRepetitions();
                }
                else{
                    repetitions.setVisibility(View.INVISIBLE);
                }

                // Because the editor is shared, this commit also writes any puts already queued on
                // it.
                editor.putBoolean("repetitionSet", isChecked).commit();


                if(settings.getBoolean("enabledAlarm", false)){
                    editor.putBoolean("alarmStopped", false);
                    editor.putBoolean("postpone", false);
                    editor.putBoolean("doNotification", true).commit();

                    // The service is stopped and then started again so it runs afresh after the
                    // schedule change.
                    act.stopService(new Intent(ctx, ServiceAlarm.class));
                    act.startService(new Intent(ctx, ServiceAlarm.class));
                }


            }
        });
    }

    private void handleRepetitions () {

        // The day views are looked up again on every call rather than kept in fields.
        final TextView mon = (TextView) act.findViewById(R.id.mon_layout);
        final TextView tue = (TextView) act.findViewById(R.id.tue_layout);
        final TextView wed = (TextView) act.findViewById(R.id.wed_layout);
        final TextView thu = (TextView) act.findViewById(R.id.thu_layout);
        final TextView fri = (TextView) act.findViewById(R.id.fri_layout);
        final TextView sat = (TextView) act.findViewById(R.id.sat_layout);
        final TextView sun = (TextView) act.findViewById(R.id.sun_layout);

        setDayClickListener(mon, "mon");
        setDayClickListener(tue, "tue");
        setDayClickListener(wed, "wed");
        setDayClickListener(thu, "thu");
        setDayClickListener(fri, "fri");
        setDayClickListener(sat, "sat");
        setDayClickListener(sun, "sun");
//      CHANGE COLORS
        changeDayColor(mon, "mon");
        changeDayColor(tue, "tue");
        changeDayColor(wed, "wed");
        changeDayColor(thu, "thu");
        changeDayColor(fri, "fri");
        changeDayColor(sat, "sat");
        changeDayColor(sun, "sun");
    }

    /**
     * Colors a day from its stored flag (missing means on): white when on, the system darker_gray
     * when off. It also writes the flag back, so a missing key becomes an explicit true after the
     * first call.
     */
    private void changeDayColor(TextView day, String settingDay){
        if(settings.getBoolean(settingDay, true)){
            day.setTextColor(Color.WHITE);
            editor.putBoolean(settingDay, true);
        }
        else{
            day.setTextColor(ctx.getResources().getColor(android.R.color.darker_gray));
            editor.putBoolean(settingDay, false);
        }
        editor.commit();

    }

    private void setDayClickListener(final TextView day, final String settingDay){
        day.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Toggles the flag by reading the current value (default true) and queuing its
                // negation. A commit must land before changeDayColor reads settings, or the old
                // color would be shown.
                editor.putBoolean(settingDay, !settings.getBoolean(settingDay, true));

                if(settings.getBoolean("enabledAlarm", false)){
                    editor.putBoolean("alarmStopped", false);
                    editor.putBoolean("postpone", false);
                    editor.putBoolean("doNotification", true).commit();

                    act.stopService(new Intent(ctx, ServiceAlarm.class));
                    act.startService(new Intent(ctx, ServiceAlarm.class));
                }

                // When the enabled-alarm branch ran, its commit already saved the toggle together
                // with the alarm flags. This commit covers the other case.
                editor.commit();


                changeDayColor(day, settingDay);

                // Example: with only mon on, tapping mon leaves all seven days false. The checkbox
                // is then unchecked, which fires its listener and hides the row if it was checked.
                // All days are then reset to true, so turning repetitions on again starts with
                // every day selected.
                if(!checkAtLeastOneEnabled()){
                    editor.putBoolean("repetitionSet", false);
                    repetitions_checkbox.setChecked(false);

                    editor.putBoolean("mon", true);
                    editor.putBoolean("tue", true);
                    editor.putBoolean("wed", true);
                    editor.putBoolean("thu", true);
                    editor.putBoolean("fri", true);
                    editor.putBoolean("sat", true);
                    editor.putBoolean("sun", true);
                    editor.commit();
                }
            }
        });
    }

    /**
     * Reads each day with a default of true, so a day never written counts as enabled. Returns
     * false only when all seven are stored as false.
     */
    private boolean checkAtLeastOneEnabled(){
        return settings.getBoolean("mon", true)
                || settings.getBoolean("tue", true)
                || settings.getBoolean("wed", true)
                || settings.getBoolean("thu", true)
                || settings.getBoolean("fri", true)
                || settings.getBoolean("sat", true)
                || settings.getBoolean("sun", true);
    }

}
