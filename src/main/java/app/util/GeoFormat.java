/*
 * Formats and parses angles as decimal degrees, degree-minutes or degree-minute-seconds. It also
 * turns bearings into one of eight compass sectors and their text, and offers small numeric
 * helpers. The formatters split a value into whole degrees by truncation and multiply the
 * remainder by 60 at each step; parseCoordinate sums the parts back into degrees and then
 * reformats them. bearingText calls compassPoint, which calls compassSector. nextId advances the
 * shared static counter on every call.
 */
package app.util;

import app.GameEngine;
import app.catalog.SpeechText;
import java.math.BigDecimal;
import java.math.MathContext;

public class GeoFormat {
	/**
	 * Starts at a random value in 0..16383; nextId keeps only its low 12 bits.
	 */
	static int counter = (int)(Math.random() * 16384);
	
	/**
	 * Format 0 (Decimal Degree)
	 * Format 1 (Degree, Decimal Minute)
	 * Format 2 (Degree, Minute, decimal second)
	 */
	
	public static String formatDms(double value, int fmtMode){
		StringBuffer out = new StringBuffer();
		if(fmtMode==0){
			out.append(FileUtil.formatDecimal(value, 5)).append('°');
		}else if(fmtMode==1){
			// Truncation goes toward zero: 12.5 gives 12 and a remainder of 0.5, shown as 30
			// minutes with 3 decimals, while -12.5 gives a minute part of -30.
			int whole = (int)value;
			out.append(whole).append('°').append(FileUtil.formatDecimal((value-whole)*60.0, 3)).append('′');
		}else if(fmtMode==2){
			int whole = (int)value;
			out.append(whole).append('°');
			// For 12.51 the minutes are 30.6, the whole minute is 30, and the seconds are 0.6*60 =
			// 36, shown with one decimal.
			double d = (value-whole)*60.0;
			whole = (int)d;
			out.append(whole).append('′').append(FileUtil.formatDecimal((d-whole)*60.0, 1)).append('″');
		}
		return out.toString();
	}
	
	/**
	 * Format 0 (Decimal Degree)
	 * Format 1 (Degree, Decimal Minute)
	 * Format 2 (Degree, Minute, Second)
	 * @param autoShort result with short format
	 */
	public static String formatDmsRounded(double value, int fmtMode, boolean autoShort){
		StringBuffer out = new StringBuffer();
		if(fmtMode==0){
			// autoShort uses fewer decimals at each level: 3 instead of 5 here, 1 instead of 3 for
			// minutes, 0 instead of 1 for seconds.
			out.append(FileUtil.formatDecimal(value, autoShort ? 3 : 5)).append('°');
		}else if(fmtMode==1){
			int whole = (int)value;
			out.append(whole).append('°').append(FileUtil.formatDecimal((value-whole)*60.0, autoShort ? 1 : 3)).append('′');
		}else if(fmtMode==2){
			int whole = (int)value;
			out.append(whole).append('°');
			double d = (value-whole)*60.0;
			whole = (int)d;
			out.append(whole).append('′').append(FileUtil.formatDecimal(autoShort ? (d-whole)*60.0/10*10 : (d-whole)*60.0, autoShort ? 0 : 1)).append('″');
		}
		return out.toString();
	}
	
	/**
	 * Reads a coordinate written in one format and writes it in another.
	 * @param dms text whose parts are separated by delim
	 * @param dmsMode input format (0,1,2)
	 * @param outMode output format (0,1,2); any other value returns the trimmed input
	 * @param delim separator between the parts
	 */
	public static String parseCoordinate(String dms, int dmsMode, int outMode, char delim){
		// Null or blank input returns an empty string before any parsing is tried.
		if(dms==null || dms.trim().equals("")) return "";
		double latOLong=0.0;
		dms=dms.trim();
		// Malformed numbers throw NumberFormatException to the caller, and an input mode outside
		// 0..2 leaves the value at 0.
		if(dmsMode==0){latOLong = Double.parseDouble(dms);} 
		else if(dmsMode==1){
			String[] parts = FileUtil.split(dms, delim);
			latOLong = Double.parseDouble(parts[0]);
			if(parts.length>1 && !parts[1].equals("")){
				latOLong += Double.parseDouble(parts[1])/60.0;				
			}
			if(parts.length>2 && !parts[2].equals("")){
				// The third part holds the fraction digits of the minutes: with delim ',' the text
				// "12,30,5" gives 12 + 30/60 + 0.5/60.
				latOLong += Double.parseDouble("0."+parts[2])/60.0;
			}
		}else if(dmsMode==2){
			String[] parts = FileUtil.split(dms, delim);
			latOLong = Double.parseDouble(parts[0]);
			if(parts.length>1 && !parts[1].equals("")){
				latOLong += Double.parseDouble(parts[1])/60.0;		
			}
			if(parts.length>2 && !parts[2].equals("")){
				latOLong += Double.parseDouble(parts[2])/3600.0;
			}
			if(parts.length>3 && !parts[3].equals("")){
				latOLong += Double.parseDouble("0."+parts[3])/3600.0;
			}
		}		
		String out=dms;
		if(outMode==0){ out=FileUtil.formatDecimal(latOLong, 5);}
		else if(outMode==1){
			// The output reuses the input's delim, so 12.5 in mode 1 becomes 12, then delim, then
			// 30 with three decimals.
			int d = (int)latOLong; out = d+""+delim;
			out +=FileUtil.formatDecimal((latOLong-d)*60.0, 3);
		}else if(outMode==2){
			int d = (int)latOLong; out = d+""+delim;
			double minutes = (latOLong-d)*60.0;
			int m = (int)minutes; out += m+""+delim;
			double fs = (minutes-m)*60.0;
			out +=FileUtil.formatDecimal(fs, 3);
		}
		return out;
	}
	public static int ceilDiv(int a, int b) {
		// Integer division truncates, so any remainder adds one: 7/2 gives 3, and since 2*3 != 7
		// the result is 4. A b of 0 throws ArithmeticException.
		int result = a / b;
		if (b * result != a)
			result++;
		return result;
	}


	public static String compassPoint(int bearing) {
		int part = compassSector(bearing);
		return SpeechText.getPart(20, part);
	}


	public static String bearingText(int startX, int startY, int endX, int endY) {
		double rad = Math.atan2(endY - startY, endX - startX);
		// atan2 measures counterclockwise from +x, and negating and adding 90 measures clockwise
		// from +y instead. dx 0, dy 1 gives 0 (sector 0), and dx 1, dy 0 gives 90 (sector 2).
		// Negative results are wrapped by compassSector.
		int bearing = (int) -(rad * 180.0d / Math.PI) + 90;
		return compassPoint(bearing);
	}


	public static int angleDelta(int from, int to) {
		// A single correction brings the difference into -180..180 for inputs in 0..359: from 350
		// to 10 is -340, returned as +20.
		int delta = to - from;
		if (delta > 180) {
			delta -= 360;
		} else if (delta < -180) {
			delta += 360;
		}
		return delta;
	}

	/**
	 * 计算反方向
	 */
	public static int oppositeBearing(int startbearing, int endbearing) {
		int delta = angleDelta(startbearing, endbearing);
		// Both branches give 180 minus the size of the turn, so a turn of 30 or -30 returns 150.
		if (delta>=0) {
			delta = 180 - delta;
		} else {
			delta = delta + 180;
		}
		return delta;
	}


	public static String compassPointName(int bearing) {
		// Only one wrap is applied. Each sector spans about 45 degrees around a multiple of 45,
		// and sector 0 straddles 0.
		if (bearing<0) {
			bearing += 360;
		}
		if (bearing>=360) {
			bearing -= 360;
		}
		int sector = 0;
		if (bearing>=338 || bearing<=22) {
			sector = 0;
		}
		else if (bearing>=23 && bearing<=67)    sector = 1;
		else if (bearing>=68 && bearing<=112)   sector = 2;
		else if (bearing>=113 && bearing<=157)  sector = 3;
		else if (bearing>=158 && bearing<=202)  sector = 4;
		else if (bearing>=202 && bearing<=247)  sector = 5;
		else if (bearing>=248 && bearing<=292)  sector = 6;
		else if (bearing>=293 && bearing<=337)  sector = 7;
		else {
			return "";
		}
		return SpeechText.getPart(26, sector);
	}
	
	public static int compassSector(int bearing) {
		if (bearing<0) {
			bearing += 360;
		}
		if (bearing>=360) {
			bearing -= 360;
		}
		int sector = 0;
		// These are the same ranges as in compassPointName. A bearing still outside 0..359 after
		// the one wrap, such as 800, matches nothing and keeps sector 0.
		if (bearing>=338 || bearing<=22) {
			sector = 0;
		}
		else if (bearing>=23 && bearing<=67)    sector = 1;
		else if (bearing>=68 && bearing<=112)   sector = 2;
		else if (bearing>=113 && bearing<=157)  sector = 3;
		else if (bearing>=158 && bearing<=202)  sector = 4;
		else if (bearing>=202 && bearing<=247)  sector = 5;
		else if (bearing>=248 && bearing<=292)  sector = 6;
		else if (bearing>=293 && bearing<=337)  sector = 7;
		return sector;
	}

	public static boolean isDigits(String s) {
		for (int i = s.length()-1; i >= 0; i--) {
			char ch = s.charAt(i);
			if (ch<'0' || ch>'9') {
				return false;
			}
		}
		return true;
	}

	// time in the high bits, then 10 bits of device id, then a 12 bit counter
	public static long nextId() {
		// Masking keeps each field in its own bits, and the counter separates up to 4096 ids made
		// in one millisecond on one device.
		return (System.currentTimeMillis()<<22) | 
		   	  ((GameEngine.settings.deviceId & 0x3ff) << 12) |
		   	  ((counter++) & 0xFFF);
	}

	public static String nextIdText() {
		return ((Long)nextId()).toString();
	}


	public static int scaleToDigits(int value, int digits) {
		int max = (int) Math.pow(10, digits);
		int factor = 1;
		// Low digits are dropped until the value is at most 10^digits, then the magnitude is
		// restored with zeros: 123456 with 3 digits becomes 123 with factor 1000, returning
		// 123000.
		while (value>max) {
			factor *= 10;
			value /= 10;
		}
		return factor * value;
	}


	public static String formatPlain(double value, int numOfDigit) {
		// new BigDecimal(double) holds the exact binary value, and dividing by ONE under
		// MathContext rounds it half up to numOfDigit significant digits.
		BigDecimal bd = new BigDecimal(value);
		MathContext mc = new MathContext(numOfDigit);
		String phy =  bd.divide(BigDecimal.ONE, mc).toString();
		// toString may use an exponent such as 1.23E+6, and this block shifts the decimal point by
		// that exponent to give plain digits.
		int expos = phy.indexOf("E");
		if (expos>0) {
			int power10 = Integer.parseInt(phy.substring(expos+1));
			phy = phy.substring(0, expos);
			String sign = "";
			if (phy.charAt(0)=='-') {
				sign = "-";
				phy = phy.substring(1);
			}
			StringBuffer sb = new StringBuffer();
			int dotpos = 0;
			for (int i=0; i<phy.length(); i++) {
				char ch = phy.charAt(i);
				if (ch == '.') {
					dotpos = sb.length();
				} else {
					sb.append(ch);
				}
			}
			if (dotpos==0) dotpos = sb.length();
			phy = sb.toString();
			sb.setLength(0);
			dotpos = dotpos + power10;
			// When the point falls left of every digit, 1.23E-7 gives dotpos 1-7 = -6, so six
			// zeros follow "0." and the result is 0.000000123.
			if (dotpos<=0) {
				sb.append("0.");
				while (dotpos++ < 0) sb.append('0');
				phy = sb.toString() + phy;
			} else if (dotpos>phy.length()) {
				dotpos -= phy.length();
				while (dotpos-- >  0) sb.append('0');
				phy = phy + sb.toString();
			} else if (dotpos<phy.length()) {
				phy = phy.substring(0, dotpos) +"."+ phy.substring(dotpos);
			}
			phy = sign + phy;
		}
		int dp = phy.indexOf('.');
		// Trailing fraction zeros and a bare point are removed: 2.50 becomes 2.5 and 3.000 becomes
		// 3.
		if (dp>0) {
			while (phy.charAt(phy.length()-1) == '0') {
				phy = phy.substring(0, phy.length()-1);
			}
			if (phy.charAt(phy.length()-1) == '.') {
				phy = phy.substring(0, phy.length()-1);
			}
		}
		return phy;
	}

	/* The names the callers use for the members above. */

	public static String formatCoordinate(double value, int fmtMode) {
		return formatDms(value, fmtMode);
	}

	/**
	 * Widening the float shows its rounding, so 12.1f arrives as about 12.1000004.
	 */
	public static String formatDegrees(float value, int fmtMode, boolean autoShort) {
		return formatDmsRounded(value, fmtMode, autoShort);
	}
}
