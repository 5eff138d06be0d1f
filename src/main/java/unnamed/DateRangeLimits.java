package unnamed;

import java.util.Calendar;

public final class DateRangeLimits {
    // Works out the start and end of the supported range; the results are not kept
    static {
        // Each bound is truncated to the start of its day. Only side effects of these calls
        // remain.
        long startMillis = Month.of(1900, 0).timeInMillis;
        Calendar startCalendar = UtcDates.newCalendar(null);
        startCalendar.setTimeInMillis(startMillis);
        UtcDates.truncateToDay(startCalendar).getTimeInMillis();
        long endMillis = Month.of(2100, 11).timeInMillis;
        Calendar endCalendar = UtcDates.newCalendar(null);
        endCalendar.setTimeInMillis(endMillis);
        UtcDates.truncateToDay(endCalendar).getTimeInMillis();
    }

    public Long selectedMillis;
}
