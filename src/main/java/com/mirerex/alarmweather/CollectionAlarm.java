/*
 * Keeps one Alarm per weather condition and works out which enabled alarms come next and on which
 * day. getListWithRepeats filters and sorts the alarms through sortMapToList. It then has
 * setDaysOfAlarms move each alarm's day forward, using findNextDayEnabledInTheWeek and
 * isEnabledInTheWeek to follow the weekday switches in shared settings. The dayToAdd field links
 * those two methods: findNextDayEnabledInTheWeek writes it and setDaysOfAlarms reads it right
 * after. The repetitionSet, alarmStopped and secondShotForList settings steer these steps.
 */
package com.mirerex.alarmweather;

import android.content.Context;
import android.content.SharedPreferences;

import com.mirerex.objects.Alarm;
import com.mirerex.utils.SingletonModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CollectionAlarm implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Keyed by the weathCond ordinal of each alarm's weather, so it holds at most one alarm per
	 * condition; setDaysOfAlarms looks alarms up here by that key.
	 */
	private Map<Integer, Alarm> alarmMap = new HashMap<Integer, Alarm>();
	/**
	 * Days to move an alarm forward, or -1 when no weekday is enabled; setDaysOfAlarms resets it
	 * to 0 for each alarm before reading it.
	 */
	private int dayToAdd;
	
	public CollectionAlarm() {
		
		// Seeds a disabled alarm for every weather condition, so the lookups by ordinal in
		// setDaysOfAlarms find an entry for any condition.
		for(AlarmWeatherActivity.weathCond wc: AlarmWeatherActivity.weathCond.values()) {
			
			Alarm currentAlarm = new Alarm();
			currentAlarm.setEnabled(false);
			currentAlarm.setWeather(wc);
			alarmMap.put(wc.ordinal(), currentAlarm);
		}
	}
	
	/**
	 * Filters the map argument rather than the field, but setDaysOfAlarms still writes the new day
	 * and year into the field's alarms.
	 */
	public List<Alarm> getListWithRepeats(Map<Integer, Alarm> alarmMap, int secondsToAdd, Context ctx) {
		
		List<Alarm> alarmList = sortMapToList(alarmMap, secondsToAdd, ctx, false);
		List<Alarm> alarmFutureList = sortMapToList(alarmMap, secondsToAdd, ctx, true);
		List<Alarm> nextConfigurationList;
		boolean repetitionSet = SingletonModel.getInstance(ctx).getSettings().getBoolean("repetitionSet", false);
		
		SingletonModel.myLog("repError", "repetitionSet: " + repetitionSet);
		Calendar cal = Calendar.getInstance();
		
		// With no enabled alarm still ahead, or with repetition on and today not a chosen weekday,
		// all enabled alarms are treated as past and moved to a later day; otherwise only the
		// upcoming ones go on, with inThePast false.
		if(alarmFutureList.size() == 0 || (repetitionSet && !isEnabledInTheWeek(cal.get(Calendar.DAY_OF_WEEK)))) {

			nextConfigurationList = setDaysOfAlarms(alarmList, ctx, true);
		}		
		else {
																			
			nextConfigurationList = setDaysOfAlarms(alarmFutureList, ctx, false);
		}
		
		return nextConfigurationList;
	}
	
	/**
	 * Returns the enabled alarms sorted by id, ignoring case; with removePast it also drops those
	 * whose time plus secondsToAdd has already gone. No matches gives an empty list.
	 */
	public List<Alarm> sortMapToList(Map<Integer, Alarm> alarmMap, int secondsToAdd, Context ctx, boolean removePast) {

		// Removals go to a copy, so the caller's map is untouched and the loop over its values is
		// not disturbed.
		Map<Integer, Alarm> myAlarmMap = new HashMap<Integer, Alarm>(alarmMap);

		for(Alarm al: alarmMap.values()) {			

			// Because of short-circuiting, isInThePast and its settings side effect run only for
			// enabled alarms and only when removePast is set.
			if(al.isEnabled() == false || (removePast == true && isInThePast(al, secondsToAdd, ctx) == true))
				myAlarmMap.remove(al.getWeather().ordinal());
		}
		
		List<Alarm> list;
		
		if(myAlarmMap.size() == 0)
			list = new ArrayList<Alarm>();
		else {
		
	        list = new ArrayList<Alarm>(myAlarmMap.values());

	        Collections.sort(list, new Comparator() {
	        	
	            @Override
	            public int compare(Object o1, Object o2) {

	                Alarm p1 = (Alarm) o1;
	                Alarm p2 = (Alarm) o2;

	                return p1.getId().compareToIgnoreCase(p2.getId());
	            }
	        });
		}
		
        return list;
	}

	@SuppressWarnings("deprecation")
	private boolean isInThePast(Alarm al, int secondsToAdd, Context ctx) {
		
		boolean itsInThePast = true;
		Calendar calNow = Calendar.getInstance();
		SharedPreferences settings = SingletonModel.getSettings();
		boolean aAlarmStopped = settings.getBoolean("alarmStopped", false);
		
		// When an alarm was stopped, today's weekday is passed to modifyDayInTheWeek with false
		// before the comparison.
		if(aAlarmStopped == true) {
			
			SingletonModel.getInstance(ctx).modifyDayInTheWeek(calNow.get(Calendar.DAY_OF_WEEK), false);
		}
		
		Calendar calAlarm = Calendar.getInstance();
		
		calAlarm.set(Calendar.DAY_OF_YEAR, al.getDay());
		calAlarm.set(Calendar.YEAR, al.getYear());
		calAlarm.set(Calendar.HOUR_OF_DAY, al.getHours());

		calAlarm.set(Calendar.MINUTE, al.getMinutes());
		calAlarm.set(Calendar.SECOND, 0);
		calAlarm.set(Calendar.MILLISECOND, 0);
		calAlarm.add(Calendar.SECOND, secondsToAdd);
		
		if(calAlarm.getTimeInMillis() < calNow.getTimeInMillis()) {

			itsInThePast = true;
		}
		else {

			itsInThePast = false;
		}		
		
		return itsInThePast;
	}
	
	@SuppressWarnings("deprecation")
	public List<Alarm> setDaysOfAlarms(List<Alarm> iList, Context ctx, boolean inThePast) {

		SharedPreferences settings = SingletonModel.getSettings();
		List<Alarm> oList = new ArrayList<Alarm>(iList);
		Calendar calAlarm = Calendar.getInstance();
		Calendar calNow = Calendar.getInstance();
		
		for(int i=0; i<iList.size(); i++) {

			calAlarm.set(Calendar.DAY_OF_YEAR, iList.get(i).getDay());
			calAlarm.set(Calendar.YEAR, iList.get(i).getYear());
			calAlarm.set(Calendar.HOUR_OF_DAY, iList.get(i).getHours());
			calAlarm.set(Calendar.MINUTE, iList.get(i).getMinutes());

			int currentDayToCheck;
			// After a stop, the base is the weekday of the alarm's own date; otherwise it is
			// today's weekday.
			if(settings.getBoolean("alarmStopped", false) == true) {

				currentDayToCheck = calAlarm.get(Calendar.DAY_OF_WEEK);
			}
			else {

				currentDayToCheck = calNow.get(Calendar.DAY_OF_WEEK);
			}			
			dayToAdd = 0;
			// With repetition on, a past alarm or a disabled base day jumps to the next enabled
			// weekday; without repetition, a past alarm moves to tomorrow; in every other case
			// dayToAdd stays 0.
			if(settings.getBoolean("repetitionSet", false) && (inThePast || !isEnabledInTheWeek(currentDayToCheck))) {
					
				findNextDayEnabledInTheWeek(currentDayToCheck, 1, ctx);
			}
			else if(settings.getBoolean("repetitionSet", false) == false && inThePast) {
				
				dayToAdd = 1;
			}
			// secondShotForList cancels any shift, so the alarm keeps its stored day.
			if(settings.getBoolean("secondShotForList", false))
				dayToAdd = 0;
			SingletonModel.myLog("debug", "dayToAdd: " + dayToAdd);
			// -1 means no weekday is enabled, so the date is left as stored.
			if(dayToAdd != -1) {

				// A day past the end of the year is carried into the next year by the Calendar.
				calAlarm.set(Calendar.DAY_OF_YEAR, calAlarm.get(Calendar.DAY_OF_YEAR) + dayToAdd);
			}

			oList.get(i).setDay(calAlarm.get(Calendar.DAY_OF_YEAR));
			oList.get(i).setYear(calAlarm.get(Calendar.YEAR));

			alarmMap.get(oList.get(i).getWeather().ordinal()).setDay(calAlarm.get(Calendar.DAY_OF_YEAR));
			alarmMap.get(oList.get(i).getWeather().ordinal()).setYear(calAlarm.get(Calendar.YEAR));

			// After a stop, the whole collection is stored again on each pass through the loop.
			if(settings.getBoolean("alarmStopped", false) == true) {
	
				SingletonModel.getInstance(ctx).storeCollectionAlarm(this);
			}
		}
		
		return oList;
	}

	/**
	 * Recursively scans the weekdays after alarmDay in Calendar numbering, 1 for Sunday to 7 for
	 * Saturday, and sets dayToAdd to the distance to the first enabled one. Example: alarmDay 6
	 * with only Monday on checks 7, then 1, then 2, and sets dayToAdd to 3. When daysToAdd is 7 it
	 * checks the same weekday a week later; reaching 8 means none is enabled.
	 */
	public void findNextDayEnabledInTheWeek(int alarmDay, int daysToAdd, Context ctx) {

		int myDay = alarmDay + 1;

		// Wraps Saturday round to Sunday.
		if(myDay == 8) {

			myDay = 1;
		}

		SharedPreferences settings = SingletonModel.getSettings();		
		
		boolean aAlarmStopped = settings.getBoolean("alarmStopped", false);
		
		SingletonModel.myLog("debug", "alarmDay: " + myDay + " dayToAdd: " + daysToAdd);
		
		// On the final check after a stop, today's weekday is passed to modifyDayInTheWeek with
		// true.
		if(daysToAdd == 7 && aAlarmStopped == true) {

			Calendar calNow = Calendar.getInstance();
			SingletonModel.getInstance(ctx).modifyDayInTheWeek(calNow.get(Calendar.DAY_OF_WEEK), true);
		}
		
		if(daysToAdd < 8) {
			
			if(isEnabledInTheWeek(myDay) == false) {
				findNextDayEnabledInTheWeek(myDay, daysToAdd + 1, ctx);
			}
			else {

				dayToAdd = daysToAdd;
			}
		}
		else {

			// no day of the week is enabled
			dayToAdd = -1;			
		}
	}

	/**
	 * Maps Calendar weekdays 1 to 7 onto the sun to sat switches; any other number, or a switch
	 * never saved, gives false.
	 */
	public boolean isEnabledInTheWeek(int alarmDay) {

		SharedPreferences settings = SingletonModel.getSettings();
		boolean toReturn = alarmDay == 1 && settings.getBoolean("sun", false) ||
				alarmDay == 2 && settings.getBoolean("mon", false) ||
				alarmDay == 3 && settings.getBoolean("tue", false) ||
				alarmDay == 4 && settings.getBoolean("wed", false) ||
				alarmDay == 5 && settings.getBoolean("thu", false) ||
				alarmDay == 6 && settings.getBoolean("fri", false) ||
				alarmDay == 7 && settings.getBoolean("sat", false);

		return toReturn;
	}
	
	public Map<Integer, Alarm> getMap() {
		
		return alarmMap;
	}
	
	public void setMap(Map<Integer, Alarm> alarmMap) {
		
		this.alarmMap = alarmMap;
	}
	
	public void insertElemMap(int key, Alarm al) {

		alarmMap.put(key, al);
	}
}
