/*
 * Converts device timestamps into calendars and compact yyyyMMddHHmmss strings, correcting them
 * against a base calendar. Input comes either as NTP seconds with a 16-bit fraction or as
 * microsecond counts measured from a base. Each protected constructor fixes one mode: two
 * calendars, which give a skew; NTP parts, which give the agent calendar plus millisecond and zone
 * deltas; or two calendars plus base and offset counters. Later calls only read those fields,
 * apart from setIsoFormat, so every conversion depends on which constructor built the object.
 */
package com.talnoria.ahd.observation;

import com.talnoria.ahd.asn.Logger;
import com.talnoria.ahd.association.NexusAgent;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class TimeConverter
{
    /**
     * The reference calendar that corrections are measured against; offsetCalendar returns null
     * while it is null.
     */
    private Calendar baseCalendar;
    private boolean isoFormat;
    Calendar calendar;
    /**
     * Calendar minus base, in milliseconds. The calendar constructors set it; the NTP constructor
     * leaves it at 0.
     */
    private long skewMillis;
    /**
     * How many milliseconds the agent clock runs ahead of the base: (agent seconds − base seconds)
     * × 1000, plus the difference of their millisecond fields.
     */
    private long fractionDelta;
    /**
     * Agent zone minus base zone, in minutes, at the base instant.
     */
    private int zoneDelta;

    /**
     * Unix-epoch seconds once the NTP constructor has shifted them. It is null in the other modes,
     * which isDerived and hasSeconds test for.
     */
    private Long ntpSeconds ;
    private Integer fractionMillis ;
    private Integer fractionRaw ;
    private Integer zoneMinutes ;
    /**
     * Chooses between the zone-preserving calendar built in initCalendar and the delta-shifted one
     * from toCalendarFromNtp.
     */
    private boolean useZone = true;

    private Long ntpBase;
    /**
     * Counter value at the base instant; toCalendar and toLocalCalendar subtract it before calling
     * offsetCalendar.
     */
    private Long ntpOffset;

    public boolean isDerived() {
        return (calendar != null && ntpSeconds == null);
    }

    public boolean hasSeconds() {
        return (ntpSeconds != null);
    }

    public boolean hasNtpBase() {
        return (ntpBase != null);
    }


    public boolean hasNtpOffset() {
        return (ntpOffset != null);
    }

    /**
     * Turns minutes into a custom zone id, with hours unpadded and minutes padded to two digits.
     * 330 gives "GMT+5:30". -90 truncates to -1 hour and -30 minutes, giving "GMT-1:30". 0 takes
     * the else branch and gives "GMT-0:00".
     */
    public static String formatGmtOffset(int i) {

        String result;
        int i2 = i / 60;
        int i3 = i - (i2 * 60);

        if (i > 0) {
            String s = Integer.toString(i3);
            if (s.length() == 1) {
                s = "0" + s;
            }
            result = "GMT+" + Integer.toString(i2) + ":" + s;
        } else {
            String s = Integer.toString(-i3);
            if (s.length() == 1) {
                s = "0" + s;
            }
            result = "GMT-" + Integer.toString(-i2) + ":" + s;
        }
        return result;
    }

    /**
     * z appends the numeric zone and z2 adds milliseconds. Only the zoned branch installs the
     * calendar on the formatter, so only it prints in the calendar's zone; the other branch prints
     * in the JVM default zone.
     */
    public static String formatDate(boolean z, boolean z2, Calendar calendar) {
        String result;
        if (z) {
            SimpleDateFormat simpleDateFormat;
            if (z2) {
                simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss.SSSZ");
            } else {
                simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmssZ");
            }
            simpleDateFormat.setCalendar(calendar);
            result = simpleDateFormat.format(calendar.getTime());
        } else {
            result = (z2 ? new SimpleDateFormat("yyyyMMddHHmmss.SSS") : new SimpleDateFormat("yyyyMMddHHmmss")).format(calendar.getTime());
        }
        return result;
    }

    /**
     * Builds the calendar in a fixed-offset zone named by formatGmtOffset, sets the raw offset
     * explicitly as well, then places it at j Unix milliseconds.
     */
    private Calendar createCalendar(long j, int zoneOffsetMinutes) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(formatGmtOffset(zoneOffsetMinutes)));
        calendar.getTimeZone().setRawOffset(zoneOffsetMinutes * 60000);
        calendar.setTimeInMillis(j);
        logCalendar("Calendar Creation", calendar);
        return calendar;
    }

    public static void logCalendar(String str, Calendar calendar) {
    }

    /**
     * offset is divided by 1000 before being added to the base's milliseconds, so it counts
     * microseconds: 2,500,000 lands 2.5 s after the base. The result uses the JVM default zone,
     * and it is null when there is no base.
     */
    private Calendar offsetCalendar(long offset) {

        Calendar calendar = null;
        if (this.baseCalendar != null) {
            calendar = Calendar.getInstance();
            calendar.setTimeInMillis(this.baseCalendar.getTimeInMillis() + (offset / 1000));
        }
        return calendar;
    }

    private void computeSkew() {
        // Reset first, so a missing calendar yields 0 rather than an earlier skew.
        this.skewMillis = 0;
        if (this.calendar != null && this.baseCalendar != null) {
            this.skewMillis = this.calendar.getTimeInMillis() - this.baseCalendar.getTimeInMillis();
        }
    }

    /**
     * Reads fractionMillis, ntpSeconds, zoneMinutes, fractionRaw and useZone, so the NTP
     * constructor must set all of them before calling this.
     */
    private void initCalendar() {
        if (this.baseCalendar != null) {
            // Field 14 is Calendar.MILLISECOND. An agent time at base seconds + 5 with 250 ms,
            // against a base millisecond field of 100, gives fractionDelta 5000 + 150 = 5150.
            int mil = this.baseCalendar.get(14);
            int zoneOffset = this.baseCalendar.getTimeZone().getOffset(this.baseCalendar.getTimeInMillis()) / 60000;
            long secs = this.baseCalendar.getTimeInMillis() / 1000;
            long fractionDiff = (long) (this.fractionMillis.intValue() - mil);

            this.fractionDelta = this.ntpSeconds - secs;
            this.fractionDelta *= 1000;
            this.fractionDelta += fractionDiff;
            this.zoneDelta = this.zoneMinutes.intValue() - zoneOffset;
        }
        if (!useZone) {
            // toCalendarFromNtp subtracts the NTP epoch shift itself, so the shift the constructor
            // removed is added back here.
            this.calendar = toCalendarFromNtp(this.ntpSeconds + 2208988800L, this.fractionRaw, this.zoneMinutes);

        } else {
            // Keeps the agent's own zone and instant as received.
            this.calendar = Calendar.getInstance(TimeZone.getTimeZone(formatGmtOffset(this.zoneMinutes.intValue())));
            this.calendar.getTimeZone().setRawOffset(this.zoneMinutes.intValue() * 60000);
            this.calendar.setTimeInMillis((this.ntpSeconds.longValue() * 1000) + ((long) this.fractionMillis.intValue()));
        }
        logCalendar("AgentCoincidentTime Time", this.calendar);
    }

    protected TimeConverter(Calendar base, Calendar coincident)
    {
        this.isoFormat = true;
        this.calendar = null;
        this.baseCalendar = null;
        this.fractionRaw = null;
        this.fractionMillis = null;
        this.zoneMinutes = null;
        this.ntpSeconds = null;
        this.ntpOffset = null;
        this.ntpBase = null;
        this.baseCalendar = base;
        this.calendar = coincident;
        computeSkew();
    }

    protected TimeConverter(Calendar base, Long ntpSeconds, Integer fractionRaw, Integer zoneMinutes, boolean useZone)
            throws IllegalArgumentException
    {
        this.isoFormat = true;
        this.calendar = null;
        this.baseCalendar = null;
        this.fractionRaw = null;
        this.fractionMillis = null;
        this.zoneMinutes = null;
        this.ntpSeconds = null;
        this.ntpOffset = null;
        this.ntpBase = null;

        // base may be null; the deltas then stay 0 and only the agent calendar is built.
        if (ntpSeconds == null || fractionRaw == null || zoneMinutes == null) {
            throw new IllegalArgumentException("At least one of the input parameters were null");
        }
        this.baseCalendar = base;
        this.useZone = useZone;
        this.zoneMinutes = zoneMinutes;
        // NTP epoch (1900) to Unix epoch (1970)
        this.ntpSeconds = ntpSeconds - 2208988800L;
        // Converts the 16-bit fraction of a second to milliseconds, rounding to nearest: 32768
        // gives (32,768,000 + 32,768) / 65536 = 500.
        this.fractionMillis = ((fractionRaw * 1000) + 32768) / 65536;
        this.fractionRaw = fractionRaw;
        // fractionRaw has to be assigned before this call, because the branch that ignores the
        // zone passes it on.
        initCalendar();
    }

    protected TimeConverter(Calendar baseCalendar, Calendar calendar, Long ntpBase, Long ntpOffset)
            throws IllegalArgumentException
    {
        this.isoFormat = true;
        this.calendar = null;
        this.baseCalendar = null;
        this.fractionRaw = null;
        this.fractionMillis = null;
        this.zoneMinutes = null;
        this.ntpSeconds = null;
        this.ntpOffset = null;
        this.ntpBase = null;

        // ntpBase and ntpOffset are stored without checks. Either may be null, and toLocalCalendar
        // then falls back to the other or returns null.
        this.ntpBase = ntpBase;
        this.ntpOffset = ntpOffset;
        this.baseCalendar = baseCalendar;
        this.calendar = calendar;
        computeSkew();
    }

    /**
     * Milliseconds are printed only when the converted calendar has a nonzero millisecond field.
     * When no counter base is set, the result is "".
     */
    public String formatLocal(long time, boolean includeZone) {
        Calendar calendar = toLocalCalendar(time);
        String result = "";
        if (calendar != null) {
            if (calendar.get(14) > 0) {
                result = formatDate(includeZone, true, calendar);
            } else {
                result = formatDate(includeZone, false, calendar);
            }
        }
        return result;
    }

    /**
     * Same as formatLocal but uses only ntpOffset and ignores ntpBase.
     */
    public String formatTime(long time, boolean includeZone) {
        Calendar calendar = toCalendar(time);
        String result = "";
        if (calendar != null) {
            if (calendar.get(14) > 0) {
                result =  formatDate(includeZone, true, calendar);
            } else {
                result =  formatDate(includeZone, false, calendar);
            }
        }
        return result;
    }

    /**
     * With useZone, the agent time is moved onto the base clock: a fractionDelta of 5150 makes it
     * 5.15 s earlier, and zoneDelta is taken off the zone. Without it, the timestamp keeps its own
     * zone. Zone and milliseconds are always printed.
     */
    public String formatNtp(Long ntpSeconds, Integer fractionRaw, Integer zoneMinutes, boolean useZone)
    {
        Integer fractionMillis = ((fractionRaw * 1000) + 32768) / 65536;
        Long ntpSecondsCorrected = ntpSeconds - 2208988800L;
        long millis ;
        int zone ;
        if (useZone) {
            millis = ntpSecondsCorrected * 1000;
            millis += (long) fractionMillis;
            millis -= this.fractionDelta;
            zone = zoneMinutes.intValue() - this.zoneDelta;
        } else {
            millis = ntpSecondsCorrected * 1000;
            millis += fractionMillis ;
            zone = zoneMinutes.intValue();
        }
        return formatDate(true, true, createCalendar(millis, zone));
    }

    /**
     * Adds offsetSeconds, then removes skewMillis when isSkewed is set; isoFormat decides whether
     * milliseconds are printed. Only a clone is changed, never the input calendar. A null input is
     * logged and gives "".
     */
    public String formatCorrected(Calendar calendar, boolean isSkewed, long offsetSeconds, boolean includeZone)
    {
        String result = "";
        if (calendar == null) {
            NexusAgent.logger.log(Logger.LogLevel.Error, Logger.Component.mOxpInternal, "The provided Calendar object for " + "'getTimeAsDTMString'" + " is null");
        } else {
            Calendar calendar2 = (Calendar) calendar.clone();
            long timeInMillis = calendar.getTimeInMillis() + (offsetSeconds * 1000);
            if (isSkewed) {
                calendar2.setTimeInMillis(timeInMillis - this.skewMillis);
            } else {
                calendar2.setTimeInMillis(timeInMillis);
            }
            result = this.isoFormat ? formatDate(includeZone, true, calendar2) :  formatDate(includeZone, false, calendar2);
        }
        return result;
    }

    /**
     * Returns null when no ntpOffset was given, as after the two-calendar constructor.
     */
    public Calendar toCalendar(long time)
    {
        Calendar calendar = null;
        if (this.ntpOffset == null) {
            calendar = null;
        } else {
            calendar = offsetCalendar(time - this.ntpOffset.longValue());
        }
        return calendar;
    }

    /**
     * Reads the useZone field, not a parameter. When the field is false and zoneDelta is nonzero,
     * the instant moves by zoneDelta minutes and the zone by the opposite amount: a zoneDelta of
     * 60 adds 3,600,000 ms and lowers the zone by 60 minutes.
     */
    public Calendar toCalendarFromNtp(Long ntpSeconds, Integer fractionRaw, Integer zoneMinutes)
    {
        Long ntpCorrected = ntpSeconds - 2208988800L;
        int fractionMillis = ((fractionRaw.intValue() * 1000) + 32768) / 65536;
        long millis = (ntpCorrected * 1000) + fractionMillis;
        Calendar calendar ;
        if ((this.zoneDelta == 0) || useZone) {
            calendar = createCalendar(millis, zoneMinutes.intValue());
        } else {
            calendar = createCalendar(millis + (this.zoneDelta * 60000),
                        zoneMinutes.intValue() - this.zoneDelta);
        }
        return calendar;
    }

    /**
     * Calendar form of formatCorrected, with the same offset and skew arithmetic. It returns the
     * adjusted clone, or null with a logged error when the input is null.
     */
    public Calendar correctTime(Calendar calendar, long offsetSeconds, boolean isSkewed)
    {
        Calendar calendar2 = null;
        if (calendar == null) {
            NexusAgent.logger.log(Logger.LogLevel.Error, Logger.Component.mOxpInternal, "The provided Calendar object for " + "'getCorrectedTime'" + " is null");
        } else {
            calendar2 = (Calendar) calendar.clone();
            long timeInMillis = calendar.getTimeInMillis() + (offsetSeconds * 1000);
            if (isSkewed) {
                calendar2.setTimeInMillis(timeInMillis - this.skewMillis);
            } else {
                calendar2.setTimeInMillis(timeInMillis);
            }
        }
        return calendar2;
    }

    protected void setIsoFormat(boolean z)
    {
        this.isoFormat = z;
    }

    public boolean isIsoFormat()
    {
        return this.isoFormat;
    }

    public Calendar getBaseCalendar()
    {
        return this.baseCalendar;
    }

    /**
     * Prefers ntpBase and falls back to ntpOffset; with neither set it returns null.
     */
    public Calendar toLocalCalendar(long time)
    {
        Calendar calendar = null;
        long millis ;
        if (this.ntpBase != null) {
            millis = time - this.ntpBase.longValue();
            calendar = offsetCalendar(millis);
        } else if (this.ntpOffset == null) {
            calendar = null;
        } else {
            millis = time - this.ntpOffset.longValue();
            calendar = offsetCalendar(millis);
        }
        return calendar;
    }

    /**
     * Calendar counterpart of formatNtp with the same useZone choice; here the parameter shadows
     * the field of the same name.
     */
    public Calendar toLocalFromNtp(Long ntpSeconds, Integer fractionRaw, Integer zoneMinutes, boolean useZone)
    {
        Integer fractionMillis = ((fractionRaw.intValue() * 1000) + 32768) / 65536;
        Long ntpCorrected = ntpSeconds - 2208988800L;
        Calendar calendar ;
        long millis ;
        int offset ;
        if (useZone) {
            millis = ntpCorrected * 1000;
            millis += fractionMillis.intValue();
            millis -= this.fractionDelta;
            offset = zoneMinutes.intValue() - this.zoneDelta;
        } else {
            millis = ntpCorrected * 1000;
            millis += fractionMillis ;
            offset = zoneMinutes.intValue();
        }
        calendar = createCalendar(millis, offset);
        return calendar;
    }

    /**
     * Either the coincident calendar given to a constructor or the one initCalendar derived from
     * NTP parts.
     */
    public Calendar getCalendar() {
        return calendar;
    }
}
