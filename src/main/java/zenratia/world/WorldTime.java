package zenratia.world;

import com.simsilica.sim.AbstractGameSystem;

/**
 *  Turns real time into game time and a game calendar.  One real second
 *  is one game minute, so a game day takes 24 real minutes.  The game
 *  time is the real time plus the base offset (both in real nanoseconds),
 *  scaled.  A year has 12 months of 28 days; year is 1-based, month and
 *  day are 0-based.  The calendar setters move the base offset.  The real
 *  time is set by its owner (WorldTimeState on the client), not by the game
 *  system manager's steps, so that pausing the owner pauses the clock.
 */
public class WorldTime extends AbstractGameSystem implements Cloneable {

    /** Real nanoseconds per game minute. */
    public static final long MINUTE = 1000000000L;
    /**
     * HOUR is 60 real seconds and DAY is 24 real minutes. YEAR is 336 days, about 4.84e14 ns, so a
     * long holds about 19,000 years.
     */
    public static final long HOUR = MINUTE * 60;
    public static final long DAY = HOUR * 24;
    public static final int DAYS_PER_MONTH = 28;
    public static final long MONTH = DAY * DAYS_PER_MONTH;
    public static final int MONTHS_PER_YEAR = 12;
    public static final long YEAR = MONTH * MONTHS_PER_YEAR;

    private long realTimeNanos;
    private long baseOffset;

    public WorldTime() {
    }

    @Override
    protected void initialize() {
    }

    @Override
    protected void terminate() {
    }

    /**
     * Only the owner moves this value; without a call the clock stands still.
     */
    public void setRealTimeNanos( long realTimeNanos ) {
        this.realTimeNanos = realTimeNanos;
    }

    public long getRealTimeNanos() {
        return realTimeNanos;
    }

    public void setBaseOffset( long baseOffset ) {
        this.baseOffset = baseOffset;
    }

    public long getBaseOffset() {
        return baseOffset;
    }

    /**
     *  Returns the game time in game seconds.
     */
    public double getGameTime() {
        // 60 game seconds pass per real second: 1,000,000,000 ns gives 60.0.
        return (realTimeNanos + baseOffset) * 60.0 / 1000000000.0;
    }

    private long time() {
        return realTimeNanos + baseOffset;
    }

    public int getYear() {
        // floorDiv rounds negative times down: a time of -1 ns gives year 0 and hour 23.
        return (int)Math.floorDiv(time(), YEAR) + 1;
    }

    public int getMonth() {
        // Month, day, hour and minute are always in 0..11, 0..27, 0..23 and 0..59, so the int
        // casts cannot overflow.
        return (int)Math.floorMod(Math.floorDiv(time(), MONTH), MONTHS_PER_YEAR);
    }

    public int getDay() {
        return (int)Math.floorMod(Math.floorDiv(time(), DAY), DAYS_PER_MONTH);
    }

    public int getHour() {
        return (int)Math.floorMod(Math.floorDiv(time(), HOUR), 24);
    }

    public int getMinute() {
        return (int)Math.floorMod(Math.floorDiv(time(), MINUTE), 60);
    }

    public void setYear( int year ) {
        // The int difference is widened to long before multiplying. Setters move whole units and
        // leave the lower fields as they were: setHour(8) at 06:30 gives 08:30.
        baseOffset += (year - getYear()) * YEAR;
    }

    public void setMonth( int month ) {
        // Out-of-range values carry into higher fields: setMonth(12) in month 0 adds a whole year.
        baseOffset += (month - getMonth()) * MONTH;
    }

    public void setDay( int day ) {
        baseOffset += (day - getDay()) * DAY;
    }

    public void setHour( int hour ) {
        baseOffset += (hour - getHour()) * HOUR;
    }

    public void setMinute( int minute ) {
        baseOffset += (minute - getMinute()) * MINUTE;
    }

    /**
     *  Returns the date and time, month and day 1-based, for example
     *  "Year 1, Month 1, Day 1, 06:00".
     */
    public String asFullString() {
        return String.format("Year %d, Month %d, Day %d, %02d:%02d",
                             getYear(), getMonth() + 1, getDay() + 1, getHour(), getMinute());
    }

    @Override
    public WorldTime clone() {
        try {
            // Both long fields are copied by value, so setters on the copy do not affect this
            // clock.
            return (WorldTime)super.clone();
        } catch( CloneNotSupportedException e ) {
            throw new RuntimeException("Error cloning", e);
        }
    }

    @Override
    public String toString() {
        return "WorldTime[" + asFullString() + ", baseOffset=" + baseOffset + "]";
    }
}
