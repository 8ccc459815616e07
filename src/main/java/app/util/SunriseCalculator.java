/*
 * Computes one day's sunrise and sunset at a latitude and longitude, all in the constructor, and
 * keeps the results for getSunrise and getSunset. compute turns the date into a day count and a
 * sidereal time, and works out the sun's right ascension and declination for that day and the
 * next. It then steps through 24 hourly intervals, interpolating between those two days. Where the
 * sun's altitude, less the zenith term, changes sign within an hour, a quadratic through the
 * hour's start, middle and end gives the crossing time, and that time is parsed as a GMT clock
 * time on the input day.
 */
package app.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class SunriseCalculator {
    private double sinLat;
    private double cosLat;
    private double zenith;
    private SimpleDateFormat dateFormat;
    private SimpleDateFormat yearFormat;
    private SimpleDateFormat monthFormat;
    private SimpleDateFormat dayFormat;
    private double hour;
    private double siderealStep;
    private double dayFraction;
    private double julianDay;
    private double centuryCorrection;
    private double monthOffset;
    private double prevRa;
    private double currentPos;
    private double sunRa;
    private double prevDec;
    private double midDec;
    private double declination;
    private double sunDec;
    private double raSpan;
    private double decSpan;
    private double hourAngle;
    private double midHourAngle;
    private double raDelta;
    private double siderealTime;
    private Date riseDate;
    private double siderealEnd;
    private Date setDate;
    private double julianDate;
    private double siderealRad;
    private double centuries;
    private double prevAltitude;
    private double midAltitude;
    private double altitude;
    private double latitude;
    private double longitude;
    private boolean hasRise = false;
    private double riseHour;
    private double setHour;
    private double riseMinute;
    private double setMinute;
    private double riseSecond;
    private double setSecond;
    private boolean hasSet = false;
    private Date date;
    private int dayNumber;
    private boolean polarDay = false;
    private boolean polarNight = false;
    private boolean polarCheck = false;
    private boolean riseCrossing = false;
    private boolean setCrossing = false;
    private boolean gregorian = false;
    private int year;
    private int month;
    private int day;
    private int index;
    private double sunRa0 = 0.0;
    private double sunRa1 = 0.0;
    private int sign;
    private double decl0 = 0.0;
    private double decl1 = 0.0;
    private double utcOffset;
    private TimeZone gmt = TimeZone.getTimeZone("GMT");
    
    /**
     * A ParseException while building the dates is swallowed, which leaves that date unset.
     */
    public SunriseCalculator(final double latitude /* latitude in degrees */,  final double longitude /* longitude in degrees */, final Date date /* date to compute sunrise and sunset for */,  final double offset /* offset in hours */) {
        try {
            this.latitude = latitude;
            this.longitude = longitude;
            this.date = date;
            this.utcOffset = offset;
            this.compute();
        }
        catch (ParseException ex) {
        }
    }
    
    private void compute() throws ParseException {
        this.yearFormat = new SimpleDateFormat("yyyy");
        this.yearFormat.setLenient(false);
        this.yearFormat.setTimeZone(this.gmt);
        this.monthFormat = new SimpleDateFormat("M");
        this.monthFormat.setLenient(false);
        this.monthFormat.setTimeZone(this.gmt);
        this.dayFormat = new SimpleDateFormat("d");
        this.dayFormat.setLenient(false);
        this.dayFormat.setTimeZone(this.gmt);
        // The calendar fields are read in GMT, so the day used is the GMT day of the given
        // instant.
        this.year = Integer.parseInt(this.yearFormat.format(this.date));
        this.month = Integer.parseInt(this.monthFormat.format(this.date));
        this.day = Integer.parseInt(this.dayFormat.format(this.date));
        // Hours become a fraction of a day with the sign flipped; the next line turns longitude
        // into a fraction of a full turn in the same way.
        this.utcOffset = -(this.utcOffset / 24.0);
        this.longitude /= 360.0;
        // Years from 1583 on get the Gregorian century correction below.
        if (this.year >= 1583) {
            this.gregorian = true;
        }
        // Worked example for 1 January 2000: -3500 + 30 + 1 + 1721027 + 734000 = 2451558. The
        // correction below adds -15 and then 2, giving 2451545, so dayNumber is 2451544 and
        // julianDate is -0.5.
        this.julianDay = -Math.floor((Math.floor((this.month + 9.0) / 12.0) + this.year) * 7.0 / 4.0) + Math.floor(275.0 * this.month / 9.0) + this.day + 1721027.0 + this.year * 367;
        if (this.gregorian) {
            if (this.month - 9.0 < 0.0) {
                this.sign = -1;
            }
            else {
                this.sign = 1;
            }
            this.monthOffset = Math.abs(this.month - 9.0);
            // Only January and February (monthOffset 8 or 7, sign -1) lower the year by one here;
            // the other months use the year as it is.
            this.centuryCorrection = -Math.floor((Math.floor(Math.floor(this.year + this.sign * Math.floor(this.monthOffset / 7.0)) / 100.0) + 1.0) * 0.75);
            this.julianDay = this.julianDay + this.centuryCorrection + 2.0;
        }
        this.dayNumber = (int) this.julianDay - 1;
        this.julianDate = this.dayNumber - 2451545.0 + 0.5;
        this.centuries = 1.0 + this.julianDate / 36525.0;
        // Sidereal time at the start of the day as a fraction of a day, with offset and longitude
        // terms; the next line keeps the fractional part and turns it into radians.
        this.siderealRad = (this.julianDate * 8640184.813 / 36525.0 + 24110.5 + this.utcOffset * 86636.6 + this.longitude * 86400.0) / 86400.0;
        this.siderealRad = (this.siderealRad - Math.floor(this.siderealRad)) * 2.0 * Math.PI;
        // The shift comes only after the sidereal time, since that formula carries the offset in a
        // term of its own.
        this.julianDate += this.utcOffset;
        // Two passes: index 0 is the day itself and index 1 the next day, because julianDate grows
        // by 1 at the end of each pass.
        for (this.index = 0; this.index <= 1; ++this.index) {
            double turns = this.julianDate * 0.00273790931 + 0.779072;
            final double epochRad = (turns - Math.floor(turns)) * 2.0 * Math.PI;
            turns = this.julianDate * 0.0027377785 + 0.993126;
            final double meanAnomaly = (turns - Math.floor(turns)) * 2.0 * Math.PI;
            final double epoch2 = 0.39785 * Math.sin(epochRad) - 0.01 * Math.sin(epochRad - meanAnomaly) + 0.00333 * Math.sin(epochRad + meanAnomaly) - 0.00021 * Math.sin(epochRad) * this.centuries;
            final double epoch3 = 1.0 - 0.03349 * Math.cos(meanAnomaly) - 0.00014 * Math.cos(2.0 * epochRad) + 0.00008 * Math.cos(epochRad);
            final double epoch4 = (-0.0001 - 0.04129 * Math.sin(2.0 * epochRad) + 0.03211 * Math.sin(meanAnomaly) - 0.00104 * Math.sin(2.0 * epochRad - meanAnomaly) - 0.00035 * Math.sin(2.0 * epochRad + meanAnomaly) - 0.00008 * Math.sin(meanAnomaly) * this.centuries) / Math.sqrt(epoch3 - epoch2 * epoch2);
            // atan(x / sqrt(1 - x*x)) equals asin(x), so this line and sunDec below take arcsines
            // without Math.asin.
            this.sunRa = epochRad + Math.atan(epoch4 / Math.sqrt(1.0 - epoch4 * epoch4));
            final double ratio = epoch2 / Math.sqrt(epoch3);
            this.sunDec = Math.atan(ratio / Math.sqrt(1.0 - ratio * ratio));
            if (this.index == 0) {
                this.sunRa0 = this.sunRa;
                this.decl0 = this.sunDec;
            }
            else {
                this.sunRa1 = this.sunRa;
                this.decl1 = this.sunDec;
            }
            ++this.julianDate;
        }
        // Right ascension wraps at 2π; adding a turn keeps the interpolation over the day
        // increasing.
        if (this.sunRa1 < this.sunRa0) {
            this.sunRa1 += 2.0 * Math.PI;
        }
        // zenith angle of the sun at sunrise/sunset, in radians
        this.zenith = 1.5853349194640092;
        this.sinLat = Math.sin(this.latitude * Math.PI / 180.0);
        this.cosLat = Math.cos(this.latitude * Math.PI / 180.0);
        this.prevRa = this.sunRa0;
        this.prevDec = this.decl0;
        this.raSpan = this.sunRa1 - this.prevRa;
        this.decSpan = this.decl1 - this.prevDec;
        // sidereal radians per solar hour
        this.siderealStep = 0.26251616834300473;
        // 99 stays in the hour and minute fields when no crossing of that kind is found.
        this.riseHour = 99.0;
        this.riseMinute = 99.0;
        this.setHour = 99.0;
        this.setMinute = 99.0;
        this.prevAltitude = 0.0;
        this.altitude = 0.0;
        // Each step runs from hour index to index + 1. prevRa and prevDec hold its start, while
        // currentPos and declination hold its end, since dayFraction is (index + 1) / 24.
        for (this.index = 0; this.index < 24; ++this.index) {
            this.hour = this.index;
            this.dayFraction = (this.index + 1.0) / 24.0;
            this.currentPos = this.sunRa0 + this.raSpan * this.dayFraction;
            this.declination = this.decl0 + this.dayFraction * this.decSpan;
            this.siderealTime = this.siderealRad + this.index * this.siderealStep;
            this.siderealEnd = this.siderealTime + this.siderealStep;
            this.hourAngle = this.siderealTime - this.prevRa;
            this.raDelta = this.siderealEnd - this.currentPos;
            this.midHourAngle = (this.hourAngle + this.raDelta) / 2.0;
            this.midDec = (this.declination + this.prevDec) / 2.0;
            // Only the first step computes its start altitude; each later step reuses the end
            // altitude of the step before.
            if (this.index == 0) {
                this.prevAltitude = this.sinLat * Math.sin(this.prevDec) + this.cosLat * Math.cos(this.prevDec) * Math.cos(this.hourAngle) - Math.cos(this.zenith);
            }
            else {
                this.prevAltitude = this.altitude;
            }
            this.altitude = this.sinLat * Math.sin(this.declination) + this.cosLat * Math.cos(this.declination) * Math.cos(this.raDelta) - Math.cos(this.zenith);
            // When both ends have the same sign, with zero counted as non-negative, there is no
            // crossing in this hour.
            if (!((this.prevAltitude >= 0.0 && this.altitude >= 0.0) || (this.prevAltitude < 0.0 && this.altitude < 0.0))) {
                this.midAltitude = this.sinLat * Math.sin(this.midDec) + this.cosLat * Math.cos(this.midDec) * Math.cos(this.midHourAngle) - Math.cos(this.zenith);
                // These coefficients make a t² + b t + prevAltitude equal prevAltitude at t = 0,
                // midAltitude at t = 0.5 and altitude at t = 1, so a root gives the crossing as a
                // fraction of the hour.
                final double coeffA = 2.0 * this.altitude - 4.0 * this.midAltitude + 2.0 * this.prevAltitude;
                final double coeffB = 4.0 * this.midAltitude - 3.0 * this.prevAltitude - this.altitude;
                final double discriminant = coeffB * coeffB - 4.0 * coeffA * this.prevAltitude;
                if (!(discriminant < 0.0)) {
                    this.riseCrossing = false;
                    this.setCrossing = false;
                    final double sqrt = Math.sqrt(discriminant);
                    // The first root is used when it lies between 0 and 1; otherwise the other
                    // root is taken without a range check.
                    double root = (sqrt - coeffB) / (2.0 * coeffA);
                    if (root > 1.0 || root < 0.0) {
                        root = (-sqrt - coeffB) / (2.0 * coeffA);
                    }
                    // A later crossing of the same kind overwrites an earlier one, so the last
                    // rise and the last set among the 24 steps are kept.
                    if (this.prevAltitude < 0.0 && this.altitude > 0.0) {
                        this.riseCrossing = true;
                        this.hasRise = true;
                    }
                    if (this.prevAltitude > 0.0 && this.altitude < 0.0) {
                        this.setCrossing = true;
                        this.hasSet = true;
                    }
                    if (this.riseCrossing) {
                        // Adding 1/120 hour, half a minute, rounds to the nearest minute; example:
                        // hour 6 and root 0.25 give 6.2583, so the hour is 6 and the minute is
                        // floor(15.5) = 15.
                        this.riseHour = Math.floor(this.hour + root + 0.008333333333333333333);
                        this.riseMinute = Math.floor((this.hour + root + 1.0 / 120.0 - this.riseHour) * 60.0);
                        this.riseSecond = Math.floor((this.hour + root + 1.0 / 120.0 - this.riseHour - this.riseMinute / 60.0) * 3600.0);
                    }
                    if (this.setCrossing) {
                        this.setHour = Math.floor(this.hour + root + 1.0 / 120.0);
                        this.setMinute = Math.floor((this.hour + root + 1.0 / 120.0 - this.setHour) * 60.0);
                        this.setSecond = Math.floor((this.hour + root + 1.0 / 120.0 - this.setHour - this.setMinute / 60.0) * 3600.0);
                    }
                }
            }
            this.prevRa = this.currentPos;
            this.prevDec = this.declination;
        }
        // With no crossing at all, the last step's end altitude decides between polar night and
        // polar day.
        if ((!this.hasRise) && (!this.hasSet)) {
            if (this.altitude < 0.0) {
                this.polarNight = true;
            }
            else {
                this.polarDay = true;
            }
        }
        // The text ends in GMT, so each Date is that clock time in GMT on the input day.
        this.dateFormat = new SimpleDateFormat("d M yyyy HH:mm:ss z");
        if (this.hasRise) {
            this.riseDate = dateFormat.parse(new StringBuilder().append(this.day).append(" ").append(this.month).append(" ").append(this.year).append(" ").append((int)this.riseHour).append(":").append((int)this.riseMinute).append(":").append((int)this.riseSecond).append(" ").append("GMT").toString());
        }
        if (this.hasSet) {
            this.setDate = dateFormat.parse(new StringBuilder().append(this.day).append(" ").append(this.month).append(" ").append(this.year).append(" ").append((int)this.setHour).append(":").append((int)this.setMinute).append(":").append((int)this.setSecond).append(" GMT").toString());
        }
    }
    
    /**
     * @return rise
     *         return date of sunrise
     */
    public Date getSunrise() {
        // hasRise stays false when no step in the 24 hours went from below zero to above it.
        if (this.hasRise) {
            return this.riseDate;
        }
        return null;
    }
    
    /**
     * @return set
     *         return date of sunset
     */
    public Date getSunset() {
        // hasSet stays false when no step in the 24 hours went from above zero to below it.
        if (this.hasSet) {
            return this.setDate;
        }
        return null;
    }
}
