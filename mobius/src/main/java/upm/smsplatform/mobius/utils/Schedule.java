/*
 * Turns a compact day-and-time specification into a sorted list of weekly windows, optionally cut
 * down to where they overlap a second mask specification. It then answers whether the current
 * moment falls inside a window and when the next window starts. The constructor fixes the
 * schedule's time zone and parses the windows once. ready uses that zone, and readyForTz reads the
 * same windows as local times of another zone. getStartDateTime uses getNextDateByWindow to find
 * the next weekly occurrence of each window's start and stop.
 */
package upm.smsplatform.mobius.utils;

import java.time.DateTimeException;
import java.time.DayOfWeek;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Strings;

/**
 * Класс для определения возможности запуска работы в определенное время любого дня недели.
 * Дни недели: 1 - Пн, ..., 7 - Вс, '*' - все дни.
 * windows - список промежутков через запятую. Каждый промежуток: 1 символ дня недели,
 * затем 2 цифры часа и 2 цифры минут начального времени, затем 2 цифры часа и 2 цифры минут
 * конечного времени (конечная минута включается). Краткая форма: день, 2 цифры часа начала
 * и 2 цифры часа конца (конечный час включается).
 *
 * P.e. "10818,40818" означает два промежутка "пн 8:00-19:00" и "чт 8:00-19:00".
 */
public class Schedule {
    final Logger logger = LogManager.getLogger(Schedule.class);
    /**
     * One weekly window: a day with a start time and a stop bound. parseTimeWindows has already
     * moved the stop bound one minute or one hour past the inclusive end given in the text.
     */
    private static class TimeWindow {
        private final DayOfWeek day;
        private final LocalTime startTime, stopTime;

        public TimeWindow(DayOfWeek day, LocalTime startTime, LocalTime stopTime) {
            this.day = day;
            this.startTime = startTime;
            this.stopTime = stopTime;
        }

        public DayOfWeek getDay() {
            return day;
        }

        public LocalTime getStartTime() {
            return startTime;
        }

        public LocalTime getStopTime() {
            return stopTime;
        }
    }

    private final ArrayList<TimeWindow> timeWindows = new ArrayList<>();
    private ZoneId timeZone;

    /**
     * A blank zone falls back to the system default. SHORT_IDS lets abbreviations such as "EST"
     * resolve, and an unknown zone throws DateTimeException from here. Blank windows leave the
     * list empty, so ready is false and getStartDateTime is empty.
     */
    public Schedule(String windows, String windowsMask, String timeZone) {
        if (Strings.isNotBlank(timeZone)) {
            this.timeZone = ZoneId.of(timeZone, ZoneId.SHORT_IDS);
        } else {
            this.timeZone = ZoneId.systemDefault();
        }
        if (Strings.isNotBlank(windows)) {
            this.parse(windows, windowsMask);
        }
    }

    private ArrayList<TimeWindow> parseTimeWindows(String windows) {
        var parsedTimeWindows = new ArrayList<TimeWindow>();

        // Tokens that are neither 9 nor 5 characters long are skipped without notice.
        for (String t : windows.split(",")) {
            char d = '\0';
            int start_h = 0, start_m = 0, stop_h = 0, stop_m = 0;
            if (t.length() == 9) {
                d = t.charAt(0);
                start_h = Integer.parseInt(t.substring(1, 3));
                start_m = Integer.parseInt(t.substring(3, 5));
                stop_h = Integer.parseInt(t.substring(5, 7));
                // Adding one turns the inclusive end minute into a bound. "108001830" gives Monday
                // 08:00 to 18:31.
                stop_m = Integer.parseInt(t.substring(7, 9)) + 1;
            } else if (t.length() == 5) {
                d = t.charAt(0);
                start_h = Integer.parseInt(t.substring(1, 3));
                // Adding one turns the inclusive end hour into a bound. "10818" gives Monday 08:00
                // to 19:00.
                stop_h = Integer.parseInt(t.substring(3, 5)) + 1;
            } else {
                continue;
            }

            List<Integer> d_list = null;
            if (d == '*') {
                d_list = List.of(1, 2, 3, 4, 5, 6, 7);
            } else {
                // The day character must be a digit from 1 to 7. A non-digit throws
                // NumberFormatException and any other digit makes DayOfWeek.of throw, and both
                // reach the caller.
                d_list = List.of(Integer.parseInt(String.valueOf(d)));
            }
            LocalTime start = LocalTime.of(start_h, start_m);
            LocalTime stop;
            // LocalTime cannot hold hour 24, so an end hour of 23 after the +1 becomes the last
            // instant of the day. For example, "12323" gives Monday 23:00 to 23:59:59.999999999.
            if (stop_h == 24) {
                stop = LocalTime.of(23, 59, 59, 999999999);
            } else if (stop_m == 60) {
                stop = LocalTime.of(stop_h, 59, 59, 999999999);
            } else {
                stop = LocalTime.of(stop_h, stop_m);
            }
            for (Integer dayNum : d_list) {
                DayOfWeek day = DayOfWeek.of(dayNum);
                parsedTimeWindows.add(new TimeWindow(day, start, stop));
            }
        }

        return parsedTimeWindows;
    }

    /**
     * With a mask, each same-day pair whose times strictly overlap adds its intersection: the
     * later of the two starts and the earlier of the two stops. A window of 08:00–19:00 and a mask
     * of 12:00–21:00 give 12:00–19:00. Pairs that only touch at one end add nothing. Pieces are
     * not merged, so several masks over one window can leave overlapping windows.
     */
    void parse(String windows, String windowsMask) {
        ArrayList<TimeWindow> result = new ArrayList<>();
        if (Strings.isBlank(windowsMask)) {
            result = parseTimeWindows(windows);
        } else {
            ArrayList<TimeWindow> parsedTimeWindows = parseTimeWindows(windows);
            ArrayList<TimeWindow> parsedTimeWindowsMask = parseTimeWindows(windowsMask);

            for (TimeWindow window : parsedTimeWindows) {
                for (TimeWindow windowMask : parsedTimeWindowsMask) {
                    if (window.day == windowMask.day
                            && windowMask.stopTime.isAfter(window.startTime)
                            && windowMask.startTime.isBefore(window.stopTime)) {
                        if (windowMask.startTime.isBefore(window.startTime)) {
                            if (windowMask.stopTime.isBefore(window.stopTime)) {
                                result.add(new TimeWindow(window.day, window.startTime, windowMask.stopTime));
                            } else {
                                result.add(new TimeWindow(window.day, window.startTime, window.stopTime));
                            }
                        } else {
                            if (windowMask.stopTime.isBefore(window.stopTime)) {
                                result.add(new TimeWindow(window.day, windowMask.startTime, windowMask.stopTime));
                            } else {
                                result.add(new TimeWindow(window.day, windowMask.startTime, window.stopTime));
                            }
                        }
                    }
                }
            }
        }

        // Sorts by day from Monday, then by start, then by stop. Ties in getStartDateTime keep the
        // window that comes first in this order.
        result.sort(Comparator.<TimeWindow, DayOfWeek>comparing(a -> a.day)
                .thenComparing(a -> a.startTime)
                .thenComparing(a -> a.stopTime));
        // Clearing first means a repeated parse replaces the windows rather than adding to them.
        timeWindows.clear();
        timeWindows.addAll(result);
    }

    private ZonedDateTime now() {
        ZonedDateTime nowDateTime;

        if (this.timeZone == null) {
            nowDateTime = ZonedDateTime.now();
        } else {
            nowDateTime = ZonedDateTime.now(this.timeZone);
        }
        return nowDateTime;
    }

    /**
     * Rebuilds today's start and stop from the window's hour, minute and second in the schedule
     * zone, with nanoseconds set to 0. The end-of-day stop therefore becomes 23:59:59. The
     * comparisons are strict, so the exact start instant does not count as ready.
     */
    public boolean ready() {
        ZonedDateTime nowDateTime = this.now();

        for (TimeWindow window : this.timeWindows) {
            if (nowDateTime.getDayOfWeek() == window.getDay()) {
                ZonedDateTime startDateTime = ZonedDateTime.of(
                        nowDateTime.getYear(), nowDateTime.getMonthValue(), nowDateTime.getDayOfMonth(),
                        window.getStartTime().getHour(), window.getStartTime().getMinute(), window.getStartTime().getSecond(),
                        0, this.timeZone);
                ZonedDateTime stopDateTime = ZonedDateTime.of(
                        nowDateTime.getYear(), nowDateTime.getMonthValue(), nowDateTime.getDayOfMonth(),
                        window.getStopTime().getHour(), window.getStopTime().getMinute(), window.getStopTime().getSecond(),
                        0, this.timeZone);

                if (nowDateTime.isAfter(startDateTime) && nowDateTime.isBefore(stopDateTime)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * True as soon as one zone is inside a window. An empty set gives false.
     */
    public boolean ready(Set<String> timeZones) {
        for (String tz : timeZones) {
            if (this.readyForTz(tz)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The same instant is moved into the named zone, so both the day of week and the window times
     * are read as that zone's local time. An unknown name is logged, and the schedule's own zone
     * is used instead.
     */
    public boolean readyForTz(String tzName) {
        ZoneId timeZoneId = null;

        try {
            timeZoneId = ZoneId.of(tzName, ZoneId.SHORT_IDS);
        } catch (DateTimeException ex) {
            logger.warn("{}: {}, will use default {}", ex.getMessage(), tzName, this.timeZone);
        }

        timeZoneId = timeZoneId != null ? timeZoneId : this.timeZone;

        ZonedDateTime nowDateTime = this.now().withZoneSameInstant(timeZoneId);

        for (TimeWindow window : this.timeWindows) {
            if (nowDateTime.getDayOfWeek() == window.getDay()) {
                ZonedDateTime startDateTime = ZonedDateTime.of(
                        nowDateTime.getYear(), nowDateTime.getMonthValue(), nowDateTime.getDayOfMonth(),
                        window.getStartTime().getHour(), window.getStartTime().getMinute(), window.getStartTime().getSecond(),
                        0, timeZoneId);
                ZonedDateTime stopDateTime = ZonedDateTime.of(
                        nowDateTime.getYear(), nowDateTime.getMonthValue(), nowDateTime.getDayOfMonth(),
                        window.getStopTime().getHour(), window.getStopTime().getMinute(), window.getStopTime().getSecond(),
                        0, timeZoneId);

                if (nowDateTime.isAfter(startDateTime) && nowDateTime.isBefore(stopDateTime)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns now if some window is open at this moment. Otherwise it returns the earliest
     * upcoming window start. It gives an empty result only when there are no windows.
     */
    public Optional<ZonedDateTime> getStartDateTime() {
        if (timeWindows.isEmpty()) {
            return Optional.empty();
        }

        ZonedDateTime now = now();
        Iterator<TimeWindow> windowIter = timeWindows.iterator();
        TimeWindow closestWindow = null;

        while (windowIter.hasNext()) {
            TimeWindow window = windowIter.next();
            ZonedDateTime windowStartTs = getNextDateByWindow(now, window.getDay(), window.getStartTime());
            ZonedDateTime windowStopTs = getNextDateByWindow(now, window.getDay(), window.getStopTime());

            // If the next stop comes before the next start, now lies inside the window. For a
            // Monday window of 08:00–19:00 at Monday 10:00, the next stop is today at 19:00, while
            // the next start is next Monday.
            if (windowStartTs.isAfter(windowStopTs)) {
                // разрешить запуск, если сейчас в диапазоне
                return Optional.of(now);
            }

            if (closestWindow == null) {
                closestWindow = window;
                continue;
            }

            ZonedDateTime currentWindowStartTs = getNextDateByWindow(now, window.getDay(), window.getStartTime());
            ZonedDateTime closestWindowStartTs = getNextDateByWindow(
                    now, closestWindow.getDay(), closestWindow.getStartTime());

            // The check is strict, so a later window with the same next start does not replace the
            // one already chosen.
            if (currentWindowStartTs.isBefore(closestWindowStartTs)) {
                closestWindow = window;
            }
        }

        if (closestWindow == null) {
            return Optional.empty();
        } else {
            return Optional.of(getNextDateByWindow(now, closestWindow.getDay(), closestWindow.getStartTime()));
        }
    }

    /**
     * Ближайшая дата в неделе, соответствующая дню недели, с временем
     * @param now текущая дата
     * @param dayOfWeek день недели
     * @param time время
     * @return ZonedDateTime
     */
    private static ZonedDateTime getNextDateByWindow(
            ZonedDateTime now, DayOfWeek dayOfWeek, LocalTime time) {
        // A time equal to the current time still counts as today.
        if (dayOfWeek == now.getDayOfWeek() && time.compareTo(now.toLocalTime()) >= 0) {
            // тот же день и время еще не прошло, сегодня
            return ZonedDateTime.of(now.toLocalDate(), time, now.getZone());
        }
        if (dayOfWeek == now.getDayOfWeek() && time.compareTo(now.toLocalTime()) < 0) {
            // тот же день, время прошло, следующая неделя
            return ZonedDateTime.of(now.plusDays(7).toLocalDate(), time, now.getZone());
        }
        if (dayOfWeek.getValue() > now.getDayOfWeek().getValue()) {
            // A window day later in the week is reached this week: from Wednesday (3) to Friday
            // (5) is two days ahead.
            int addDays = dayOfWeek.getValue() - now.getDayOfWeek().getValue();
            return ZonedDateTime.of(now.plusDays(addDays).toLocalDate(), time, now.getZone());
        }
        if (dayOfWeek.getValue() < now.getDayOfWeek().getValue()) {
            // A window day earlier in the week wraps to next week: from Wednesday (3) to Monday
            // (1) is 1 − 3 + 7 = 5 days ahead.
            int addDays = dayOfWeek.getValue() - now.getDayOfWeek().getValue() + 7;
            return ZonedDateTime.of(now.plusDays(addDays).toLocalDate(), time, now.getZone());
        }
        return null;
    }

    public ZoneId getTimeZone() {
        return timeZone;
    }

    /**
     * Short forms such as "10004" and "11523" give Monday 00:00–05:00 and Monday 15:00 to the end
     * of the day. Calling get() here relies on the list not being empty.
     */
    public static void main(String[] args) {
        Schedule schedule = new Schedule("10004,11523,20004,22023,30004,31523,40004,41523,50004,51523,60004,61523,70004,71523",
                null, "Europe/Vilnius");
        ZonedDateTime time = schedule.getStartDateTime().get();
        System.out.println("Start time: " + time);
    }
}
