package com.solsario.sequelink.ssp;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * Holds the fields of a date, time or timestamp text, so that they can be read in the time zone
 * of a given Calendar.
 */

public class
SqlTimestampHolder
{

/**
 * The valueOf parsers read the text in the JVM default zone, so this holds the text's fields in
 * that zone.
 */
private final Timestamp local;


private
SqlTimestampHolder(Timestamp local)
{
    this.local = local;
}


public static SqlTimestampHolder
DateValueOf(String s)
{
    return new SqlTimestampHolder(new Timestamp(Date.valueOf(s).getTime()));
}


public static SqlTimestampHolder
TimeValueOf(String s)
{
    return new SqlTimestampHolder(new Timestamp(Time.valueOf(s).getTime()));
}


public static SqlTimestampHolder
TimestampValueOf(String s)
{
    return new SqlTimestampHolder(Timestamp.valueOf(s));
}


public Date
getDate(Calendar calendar)
{
    return new Date(inCalendar(calendar));
}


public Time
getTime(Calendar calendar)
{
    return new Time(inCalendar(calendar));
}


public Timestamp
getTimestamp(Calendar calendar)
{
    Timestamp t = new Timestamp(inCalendar(calendar));
    // Copied back because the millisecond conversion keeps nothing finer than milliseconds.
    t.setNanos(local.getNanos());
    return t;
}


// the same fields, read in the calendar's time zone
private long
inCalendar(Calendar calendar)
{
    // Without a calendar, the default-zone reading is kept.
    if (calendar == null) {
        return local.getTime();
    }
    Calendar fields = Calendar.getInstance();
    fields.setTime(local);
    Calendar target = (Calendar) calendar.clone();
    // Clearing drops the fields the clone carries, so only the fields set below count.
    target.clear();
    target.set(fields.get(Calendar.YEAR), fields.get(Calendar.MONTH), fields.get(Calendar.DAY_OF_MONTH),
               fields.get(Calendar.HOUR_OF_DAY), fields.get(Calendar.MINUTE), fields.get(Calendar.SECOND));
    target.set(Calendar.MILLISECOND, fields.get(Calendar.MILLISECOND));
    return target.getTimeInMillis();
}

} //////////////////////////////////////////////////////////////////////////////

// EOF
