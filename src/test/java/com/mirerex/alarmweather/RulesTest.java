/*
 * Exercises the alarm rules applied through CollectionAlarm and sm. These are the day each enabled
 * alarm falls on, with and without weekday repetitions; how weather codes map to weathCond; the
 * wording of the remaining time; shifting every alarm's time; and moving the alarm file between
 * version folders under the files directory. Alarms are changed by reading the collection from sm,
 * editing it and storing it back. Days are compared as day of year against the current calendar.
 */
package com.mirerex.alarmweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mirerex.objects.Alarm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;

/** The rules the alarms rest on: alarm days, weather codes, remaining time, shifts, version folders. */
public class RulesTest extends AppTestBase {

    private static final AlarmWeatherActivity.weathCond SUN = AlarmWeatherActivity.weathCond.SUN;
    private static final AlarmWeatherActivity.weathCond RAIN = AlarmWeatherActivity.weathCond.RAIN;

    /**
     * The list is expected to hold the enabled alarms sorted by when they next ring, each with its
     * day set.
     */
    private List<Alarm> nextList() {
        CollectionAlarm collection = sm.getCollectionAlarm();
        return collection.getListWithRepeats(collection.getMap(), 0, app);
    }

    /**
     * Indexed by Calendar.DAY_OF_WEEK minus one, since Calendar numbers Sunday 1 through Saturday
     * 7.
     */
    private static String[] weekdays = {"sun", "mon", "tue", "wed", "thu", "fri", "sat"};

    /** Stores repetitions on, with only the weekday that is daysAhead from today enabled. */
    private void onlyWeekdayAhead(int daysAhead) {
        // (today - 1 + daysAhead) % 7 turns an offset into a weekday index. On a Friday (6) with
        // daysAhead 3, (5 + 3) % 7 = 1, so only mon is on. A negative daysAhead leaves every day
        // off.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        android.content.SharedPreferences.Editor editor = data.edit().putBoolean("repetitionSet", true);
        for (int day = 1; day <= 7; day++)
            editor.putBoolean(weekdays[day - 1], daysAhead >= 0 && (today - 1 + daysAhead) % 7 == day - 1);
        editor.commit();
    }

    /**
     * Adding through Calendar rolls into the next year, so near the end of the year dayAhead(3)
     * can be smaller than dayAhead(0).
     */
    private static int dayAhead(int days) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_YEAR, days);
        return cal.get(Calendar.DAY_OF_YEAR);
    }

    @Test
    public void alarmsOfTodayThenTomorrowWithoutRepetitions() {
        int today = dayAhead(0);
        // While an alarm is still ahead today, only that one is listed, for today. Once both times
        // have passed, both move to tomorrow, the earlier time first.
        setAlarm(SUN, -60);
        setAlarm(RAIN, 60);
        List<Alarm> list = nextList();
        assertEquals(1, list.size());
        assertEquals(RAIN, list.get(0).getWeather());
        assertEquals(today, list.get(0).getDay());

        setAlarm(RAIN, -30);
        list = nextList();
        assertEquals(2, list.size());
        assertEquals(SUN, list.get(0).getWeather());
        assertEquals(dayAhead(1), list.get(0).getDay());
        assertEquals(dayAhead(1), list.get(1).getDay());

        // the last day of the year moves to the first of the next
        Alarm sun = sm.getCollectionAlarm().getMap().get(SUN.ordinal());
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // Moving the last day of the year, whether 365 or 366 from getActualMaximum, is expected
        // to wrap to day 1 of the next year.
        sun.setDay(Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_YEAR));
        sm.getCollectionAlarm().setDaysOfAlarms(java.util.Collections.singletonList(sun), app, true);
        assertEquals(1, sun.getDay());
        assertEquals(year + 1, sun.getYear());
    }

    @Test
    public void repetitionsMoveAlarmsToTheNextEnabledWeekday() {
        int today = dayAhead(0);
        setAlarm(SUN, 60);

        // With repetitions on, an alarm still ahead today stays today if today is enabled and
        // otherwise goes to the enabled weekday. One already past, with only today enabled, moves
        // a full week, and with no weekday enabled the alarm keeps today.
        onlyWeekdayAhead(0);
        assertEquals(today, nextList().get(0).getDay());

        onlyWeekdayAhead(3);
        assertEquals(dayAhead(3), nextList().get(0).getDay());

        setAlarm(SUN, -60);
        onlyWeekdayAhead(0);
        assertEquals(dayAhead(7), nextList().get(0).getDay());

        setAlarm(SUN, 60);
        onlyWeekdayAhead(-1);
        assertEquals(today, nextList().get(0).getDay());
    }

    @Test
    public void weatherCodeRanges() {
        // Each row pairs a code with the weathCond name it must map to; the code also serves as
        // the failure message. The code 3200 maps to null.
        String[][] codes = {{"0", "RAIN"}, {"12", "RAIN"}, {"23", "RAIN"}, {"40", "RAIN"}, {"47", "RAIN"},
                {"13", "SNOW"}, {"19", "SNOW"}, {"35", "SNOW"}, {"46", "SNOW"},
                {"26", "CLOUD"}, {"28", "CLOUD"}, {"44", "CLOUD"},
                {"20", "SUN"}, {"24", "SUN"}, {"32", "SUN"}, {"36", "SUN"}};
        for (String[] code : codes)
            assertEquals(code[0], code[1], sm.translateWeather(code[0]).name());
        assertNull(sm.translateWeather("3200"));
    }

    @Test
    public void remainingTimeWording() {
        // Thirty seconds are added so the time spent before each call does not cost a minute. The
        // expected strings fix the wording, including a zero hour part left out, "0 minutes" kept
        // after hours, and singular forms for one.
        long now = Calendar.getInstance().getTimeInMillis() + 30000;
        long minute = 60000, hour = 60 * minute, day = 24 * hour;
        assertEquals("Alarm in 1 day and 5 minutes", sm.getRemainingTime(now + day + 5 * minute));
        assertEquals("Alarm in 1 day, 3 hours and 0 minutes", sm.getRemainingTime(now + day + 3 * hour));
        assertEquals("Alarm in 2 days 1 hour and 1 minute", sm.getRemainingTime(now + 2 * day + hour + minute));
        assertEquals("Alarm in 0 minutes", sm.getRemainingTime(now));
    }

    /**
     * The edited collection is stored back so that later reads through sm see the change.
     */
    private void setTime(AlarmWeatherActivity.weathCond wc, int hours, int minutes) {
        CollectionAlarm collection = sm.getCollectionAlarm();
        Alarm alarm = collection.getMap().get(wc.ordinal());
        alarm.setEnabled(true);
        alarm.setHours(hours);
        alarm.setMinutes(minutes);
        sm.storeCollectionAlarm(collection);
    }

    private String time(AlarmWeatherActivity.weathCond wc) {
        Alarm alarm = sm.getCollectionAlarm().getMap().get(wc.ordinal());
        return sm.getConcatenatedTime(alarm.getHours(), alarm.getMinutes());
    }

    @Test
    public void shiftingAllAlarmsWrapsMinutesWithinTheHour() {
        setTime(SUN, 23, 40);
        setTime(RAIN, 0, 20);
        // Only enabled alarms move. Hours wrap across midnight, and minutes wrap within the hour
        // without carrying into it: 23:40 plus 1:30 gives 00:10 and 00:20 gives 01:50. Minus 2:30
        // then gives 22:40 and 23:20.
        sm.changeAllHours(app, 1, 30);
        assertEquals("00:10", time(SUN));
        assertEquals("01:50", time(RAIN));
        assertFalse(sm.getCollectionAlarm().getMap().get(AlarmWeatherActivity.weathCond.SNOW.ordinal()).isEnabled());

        sm.changeAllHours(app, -2, -30);
        assertEquals("22:40", time(SUN));
        assertEquals("23:20", time(RAIN));
    }

    @Test
    public void alarmFilesFollowTheVersionFolders() throws Exception {
        // The current alarm files live in folder 1; 0 and -1 stand for older version folders.
        File files = app.getFilesDir();
        File current = new File(files, "1");
        File previous = new File(files, "0");
        File beforePrevious = new File(files, "-1");

        // the previous version's folder is dropped
        for (File f : current.listFiles()) f.delete();
        current.delete();
        previous.mkdir();
        new File(previous, "collectionAlarmMap.data").createNewFile();
        // With folder 1 gone and only folder 0 present, initFiles deletes 0 and creates a fresh
        // alarm file in 1.
        sm.initFiles();
        assertFalse(previous.exists());
        assertTrue(new File(current, "collectionAlarmMap.data").exists());

        // the one before is moved over, with its alarms
        for (File f : current.listFiles()) f.delete();
        current.delete();
        beforePrevious.mkdir();
        // A serialized CollectionAlarm left in folder -1 is moved to the current folder and read
        // back with SUN still enabled.
        CollectionAlarm old = new CollectionAlarm();
        old.getMap().get(SUN.ordinal()).setEnabled(true);
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(beforePrevious, "collectionAlarmMap.data")))) {
            out.writeObject(old);
        }
        sm.initFiles();
        assertFalse(beforePrevious.exists());
        assertTrue(sm.getCollectionAlarm().getMap().get(SUN.ordinal()).isEnabled());
    }

    @Test
    public void theListTheServiceStoresIsReadBackInALaterRunWithTheAlarmsKept() throws Exception {
        Alarm sun = setAlarm(SUN, 60);
        // Starting the service stores the upcoming list. setUpApp runs before reading that list
        // and again before checking the collection, so both reads come from storage as a later run
        // would see it.
        org.robolectric.Robolectric.buildService(ServiceAlarm.class).create().startCommand(0, 1);

        setUpApp();
        List<Alarm> list = sm.getFileAlarmList();
        setUpApp();
        assertTrue(sm.getCollectionAlarm().getMap().get(SUN.ordinal()).isEnabled());
        assertEquals(sun.getId(), list.get(0).getId());
    }
}
