package com.mirerex.objects;

import com.mirerex.alarmweather.AlarmWeatherActivity;

import java.io.Serializable;

/**
 * One alarm: the weather it rings for, its time, the day of the year and the year it rings on,
 * and its ringtone. A new alarm holds an empty song, so the default one is used.
 */
public class Alarm implements Serializable {

	private static final long serialVersionUID = 1L;
	private boolean enabled;
	private AlarmWeatherActivity.weathCond weather;
	private int hours = -1;
	private int minutes = -1;
	private int day;
	private int year;
	private String id = "";
	private Song song = new Song("", "");

	/**
	 * Zero-padded year, day, hour and minute, so ids sort in time order.
	 */
	public String createID(int year, int day, int hour, int minute) {
		return String.format("%04d%03d%02d%02d", year, day, hour, minute);
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public AlarmWeatherActivity.weathCond getWeather() {
		return weather;
	}

	public void setWeather(AlarmWeatherActivity.weathCond weather) {
		this.weather = weather;
	}

	public int getHours() {
		return hours;
	}

	public void setHours(int hours) {
		this.hours = hours;
	}

	public int getMinutes() {
		return minutes;
	}

	public void setMinutes(int minutes) {
		this.minutes = minutes;
	}

	public int getDay() {
		return day;
	}

	public void setDay(int day) {
		this.day = day;
	}

	public int getYear() {
		return year;
	}

	public void setYear(int year) {
		this.year = year;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Song getSong() {
		return song;
	}

	public void setSong(Song song) {
		this.song = song;
	}
}
