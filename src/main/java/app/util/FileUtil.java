/*
 * Collects the static helpers the program calls for formatting, parsing, storage, images, geometry
 * and canvas drawing. The distance, length and speed formatters read GameEngine.udMode to choose a
 * multiplier and unit ids. Their spoken forms pass the number through numberToText, which picks
 * spellNumber or numberToWords by GameEngine.ttlaLanguage. Storage reads go through
 * readStoredBytes and writes through writeFileEncrypted, which agree on a four-byte signature and
 * an XOR mask for masked content. Label, bubble and compass drawing share one line-splitting
 * scheme and take default colours and sizes from GameEngine, and the one-line methods at the end
 * forward other names to these.
 */
package app.util;

import app.GameEngine;
import app.catalog.UnitStrings;
import app.core.Crc32Calculator;
import app.drawing.PathDrawer;
import app.drawing2.BitmapHolder;
import app.drawing2.CanvasPainter;
import app.drawing2.FontCache;
import app.speech.WavFile;
import app.ui3.Dismissable;
import com.talsalio.util.SpeexUtil;
import ui.dialog.CompactWindow;
import ui.dialog.ProgressDialog;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Vector;
import java.util.regex.Pattern;

public class FileUtil {

    IntPoint[] points = null;

    /* display utility functions */

    public static void drawAt(CanvasPainter p, IntRect r, int color) {
        // Unpacks the rectangle into drawSafe, so an exception thrown by the painter is logged
        // with code -1052's neighbour -1062 instead of reaching the caller.
        drawSafe(p, r.x, r.y, r.width, r.height, color);
    }

    /**
     * Reverse of unpackString()
     */
    public static String packString(String raw) {
        try {
            // Encoding to UTF-8 before Base64 keeps non-ASCII characters intact; unpackString
            // reverses both steps in the opposite order.
            byte[] r = raw.getBytes("UTF-8");
            return new String(Base64Util.encode(r, 0, r.length));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Any exception, including a null argument, is printed and reported as the empty string,
        // unlike unpackString, which reports failure as null.
        return "";
    }

    public static String unpackString(String value) {
        try {
            // Any exception thrown while decoding or building the string is swallowed, so a
            // malformed value comes back as null rather than throwing.
            byte[] bytes = Base64Util.decode(value);
            return new String(bytes, "UTF-8");
        } catch (Exception e) {
        }
        return null;
    }

    public static String formatFileSize(long fileSize) {
        String fileSizeString = "";
        // Sizes below 512, negatives included, are printed as the raw count, e.g. 300 gives "300";
        // no unit text is added in any branch, so callers append it.
        if (fileSize < 512) {
            fileSizeString = fileSize + "";
        } else if (fileSize >= 512 && fileSize < 1024) {
            // From 512 to 1023 the size becomes a one-decimal fraction of 1024, e.g. 768 gives
            // 768/1024 = 0.75, formatted as "0.8".
            fileSizeString = formatFixed(fileSize / 1024.0, 1);
        } else if (fileSize >= 1024 && fileSize < (1024 * 1024)) {
            // Integer division truncates toward zero: 5000 gives 5000/1024 = 4 and 3000000/1048576
            // gives 2 in the next branch.
            fileSizeString = (fileSize / 1024) + "";
        } else if (fileSize >= (1024 * 1024) && fileSize < (1024 * 1024 * 1024)) {
            // 1024 * 1024 * 1024 is 1073741824, still inside int range, so these bounds do not
            // overflow before being compared with the long.
            fileSizeString = (fileSize / (1024 * 1024)) + "";
        } else if (fileSize >= (1024 * 1024 * 1024)) {
            // The size is widened to double before dividing so the gigabyte-scale result keeps its
            // fraction, e.g. 1610612736 gives 1.5, formatted "1.5".
            double d = fileSize;
            d /= (1024.0 * 1024.0 * 1024.0);
            fileSizeString = formatFixed(d, 1);
        } else {
            fileSizeString = fileSize + "";
        }
        return fileSizeString;
    }

    public static String findMatchingPart(String name) {
        // Only when GameEngine.language is the empty string is the name searched; any other value
        // returns the name untouched.
        if (GameEngine.language.equals("")) {
            // The name is split on '-' with backslash escapes honoured; the first part that ends
            // with any of the localized strings 914 to 917 wins, and when none matches the whole
            // name is returned.
            Vector v = FileUtil.splitEscaped('-', name);
            for (int i = 0; i < v.size(); i++) {
                String part = v.elementAt(i) + "";
                if (part.endsWith(GameEngine.getLocalizedString(914)) || part.endsWith(GameEngine.getLocalizedString(915))
                        || part.endsWith(GameEngine.getLocalizedString(916))
                        || part.endsWith(GameEngine.getLocalizedString(917))) {
                    return part;
                }

            }

        }
        return name;
    }

    public static String formatDistanceLong(double elapseDistance) {
        // Joins the number and the unit symbol with no space between them, e.g. "12" and a symbol
        // give "12" followed directly by that symbol.
        String[] array = formatDistanceText(elapseDistance, true);
        return array[0] + array[1];
    }

    public static double distance(double ax, double ay, double bx, double by) {
        // Plain Euclidean distance; (0,0) to (3,4) gives 5.0.
        double dx = bx - ax;
        double dy = by - ay;
        return Math.sqrt((dx * dx) + (dy * dy));
    }

    public static String formatLengthShort(int len) {
        // Uses the symbol form and concatenates number and symbol with no space.
        String[] array = formatLengthText(len, true);
        return array[0] + array[1];
    }

    public static int distanceInt(int ax, int ay, int bx, int by) {
        // The squares are multiplied as long values, and the square root is truncated toward zero,
        // so (0,0) to (1,1) gives 1 instead of 1.414.
        long dx = bx - ax;
        long dy = by - ay;
        return (int) Math.sqrt((dx * dx) + (dy * dy));
    }

    public static String formatSpeedShort(double currentSpeed) {
        // Same shape as the distance and length short forms: value text and unit text joined with
        // no space.
        String[] array = FileUtil.formatSpeedText(currentSpeed, true);
        return array[0] + array[1];
    }

    /**
     * 点到线段的距离公式
     */
    public static double pointToSegmentDistance(double ax, double ay, double bx, double by, double cx, double cy) {
        //直线长度
        double t = distance(bx, by, cx, cy);
        //点到点的距离
        if (t == 0) {
            // A segment of zero length collapses to the point B, so the distance from A to B is
            // the answer.
            return distance(bx, by, ax, ay);
        }
        // With A the point and B to C the segment, t1 and t2 are the components of B minus A, and
        // t3 is the x step of the segment.
        double t1 = by - ay;
        double t2 = bx - ax;

        double t3 = cx - bx;

        // b_t equals the dot product of (A - B) and (C - B) divided by t squared, the position of
        // A's projection along the segment: 0 at B, 1 at C. Example: A=(1,1), B=(0,0), C=(2,0)
        // gives t=2 and b_t = 2/4 = 0.5.
        double b_t = ((by - cy) * t1 - t2 * t3) / (t * t);
        //垂足在线段以内
        if (!(b_t > 1.0d) && !(b_t < 0)) {
            //d的算法是正负的
            double d = (t1 * t3 - t2 * (cy - by)) / (t * t);
            // d is the cross product of (B - A) and (C - B) divided by t squared, so d*t is the
            // signed perpendicular distance; for the example above d = -0.5 and the result is 1.0.
            return Math.abs(d * t);
        } else {
            // When the projection falls outside the segment the nearer endpoint decides; A=(3,1)
            // with the same segment gives b_t 1.5, and the result is min(|AC| = 1.414, |AB| =
            // 3.162) = 1.414.
            double d1 = distance(ax, ay, cx, cy);
            double d2 = distance(ax, ay, bx, by);
            return Math.min(d1, d2);
        }

    }

    /**
     * English digits conversion.
     */
    static String digitsToWords(char s[]) {
        String buffer = new String();
        String array[] = new String[]{
                "zero",
                "one",
                "two",
                "three",
                "fore",
                "five",
                "",
                "seven",
                "eight",
                "nine"
        };
        for (int i = 0; i < s.length; i++) {
            // s[i] - '0' indexes the table, so any character outside '0' to '9' throws
            // ArrayIndexOutOfBoundsException; each word is followed by one space, e.g. "12" gives
            // "one two ".
            buffer += array[s[i] - '0'] + " ";
        }
        return buffer;
    }

    public static byte[] loadResource(String fileName, boolean checkLocal) {
        // checkLocal decides the search order: true tries local storage and then the classpath,
        // false tries the classpath and then storage; null means neither source had the file.
        if (checkLocal) {
            // check local file first, if not found the get from jar
            byte[] b = FileUtil.readStoredBytes(fileName);
            if (b == null) {
                return loadResourceBytes(fileName);
            }
            return b;
        } else {
            //retrieve from jar
            byte[] b = loadResourceBytes(fileName);
            if (b == null) {
                return FileUtil.readStoredBytes(fileName);
            }
            return b;
        }
    }

    /**
     * Convert numbers to English text.
     */
    public static String numberToWords(String number) {
        // A null input is spoken as "zero", the same as "" and "0" below.
        if (number == null) {
            return "zero";
        }

        String ret = "";
        if (number.equals("") || number.equals("0")) {
            return "zero";
        }
        // A bare "1" yields the empty string.
        if (number.equals("1")) {
            return "";
        }

        String fraction = null;
        // indexOf > 0 means a leading dot, as in ".5", is not split off; otherwise "12.5" becomes
        // number "12" and fraction "5".
        if (number.indexOf(".") > 0) {
            fraction = number.substring(number.indexOf(".") + 1, number.length());
            number = number.substring(0, number.indexOf("."));
        }

        // Reached when the input had a zero integer part, e.g. "0.5", which yields "zero " and
        // then the fraction words.
        if (number.equals("0")) {
            ret = "zero ";
        } else {
            // The integer part must have at most 12 digits, because section indexes g, which names
            // groups up to 3.
            int nol = number.length();
            boolean firstOver3zero = false;
            boolean nodash = false;
            String A[] = new String[]{
                "zero",
                "one",
                "two",
                "three",
                "four",
                "five",
                "",
                "seven",
                "eight",
                "nine",
                "", //10
                "eleven",
                "twelve",
                "thirteen",
                "fourteen",
                "fifteen",
                "sixteen",
                "seventeen",
                "eighteen",
                "nineteen"
            };
            String a[] = new String[]{
                null,
                null,
                "twenty",
                "thirty",
                "forty",
                "fifty",
                "sixty",
                "seventy",
                "eighty",
                "ninety"
            };
            String g[] = new String[]{
                null,
                "thousand ",
                "million ",
                "billion "
            };

            // With more than three digits, " and " is inserted once, before the first word written
            // in the last group (section 0).
            if (nol > 3) {
                firstOver3zero = true;
            }

            for (int i = 0; i < nol; i++) {

                // position counts digits remaining to the right, section is the thousands group (0
                // units, 1 thousand, 2 million, 3 billion), and position % 3 picks units, tens or
                // hundreds inside that group.
                int position = nol - i - 1;
                int section = position / 3;

                // Subtracting 48 turns an ASCII digit into its value; the characters are not
                // validated.
                int digit = (int) number.charAt(i) - 48;

                switch (position % 3) {
                    case 0:
                        // nodash is set by a nonzero hundreds or units digit and cleared after
                        // each units position, so a group name follows only when one of those was
                        // written in the group.
                        if (digit != 0) {
                            if (section == 0 && firstOver3zero) {
                                ret += " and ";
                                firstOver3zero = false;
                            }

                            ret += A[digit] + " ";
                            nodash = true;
                        }

                        // group name only when the group has a digit
                        if (section > 0 && nodash) {
                            ret += g[section] + " ";
                        }
                        nodash = false;
                        break;
                    case 1:

                        if (digit == 0) {
                            break;
                        }

                        // Tens digits 2 to 9 use the tens table and leave the units position to
                        // add its own word.
                        if (digit != 1) {
                            ret += a[digit] + " ";
                            break;
                        }

                        if (section == 0 && firstOver3zero) {
                            ret += " and ";
                            firstOver3zero = false;
                        }

                        // A tens digit of 1 consumes the next character here (advancing i past the
                        // units position) to form 10 to 19, so the group name must be appended
                        // now. Example "12345": "twelve", "thousand", then " and ", "three
                        // hundred", "forty", "five".
                        int d2 = (int) number.charAt(++i) - 48;
                        digit = digit * 10 + d2;
                        ret += A[digit] + " ";

                        if (section > 0) {
                            ret += g[section] + " ";
                        }
                        nodash = false;
                        break;
                    case 2:

                        if (digit == 0) {
                            break;
                        }

                        if (section == 0 && firstOver3zero) {
                            ret += " and ";
                            firstOver3zero = false;
                        }

                        // A nonzero hundreds digit writes the digit word plus "hundred", e.g.
                        // "300" gives "three hundred ".
                        ret += A[digit] + " hundred ";
                        nodash = true;
                        break;
                }
            }
        }

        if (fraction != null) {
            // The fraction is read digit by digit, e.g. "2.5" ends with " point five ".
            ret += " point " + digitsToWords(fraction.toCharArray());
        }

        return ret;
    }

    public static BitmapHolder toGrayscale(BitmapHolder original) {
        // Works on a copy of the pixels; the source bitmap is only read.
        final int width = original.getWidth(), height = original.getHeight();
        int[] pixels = new int[width * height];
        original.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            int red = (pixels[i] >> 16) & 0xff;
            int green = (pixels[i] >> 8) & 0xff;
            int blue = (pixels[i]) & 0xff;
            // The three weights add up to 524288, which is 2 to the 19th, so the shift by 19
            // divides by their sum: white (255,255,255) stays 255, and the largest product, 255 *
            // 524288, still fits in an int.
            int gray = (red * 156762 + green * 307757 + blue * 59769) >> 19;
            int color = (gray << 16) | (gray << 8) | gray;
            // Keeping the top byte preserves each pixel's alpha while the colour bytes are
            // replaced by the gray value.
            pixels[i] &= 0xff000000;
            pixels[i] |= color;
        }
        return BitmapHolder.fromPixels(pixels, width, height, false);
    }

    public static String[] formatDistanceText(double dis, boolean symbol) {
        // Returns the number text in slot 0 and the unit text in slot 1.
        String ret[] = new String[2];
        int m[];
        int round;

        // Modes 1 and 2 multiply the value by 0.6213712 and use unit ids 2 or 3 for the small unit
        // with 4 for the large one; other modes keep the value with ids 0 and 1.
        if (GameEngine.udMode == 1) {
            m = new int[]{
                2,
                4
            };
            // round is the count of small units per large unit used by the below-one branch: 5280,
            // 1760, or 1000 by mode.
            round = 5280;
            dis *= 0.6213712d;
        } else if (GameEngine.udMode == 2) {
            m = new int[]{
                3,
                4
            };
            round = 1760;
            dis *= 0.6213712d;
        } else {
            m = new int[]{
                0,
                1
            };
            round = 1000;
        }

        // From 100 upward the value is truncated to an integer, e.g. 123.9 gives "123".
        if (dis >= 100.0d) {
            ret[0] = (int) dis + "";
            ret[1] = symbol ? UnitStrings.getSymbol(m[1]) : UnitStrings.getUnitName(m[1], true);
        } else if (dis > 1) {
            // Between 1 and 100 the large unit is kept and GeoFormat.formatPlain formats the value
            // with an argument of 3.
            ret[0] = GeoFormat.formatPlain(dis, 3);
            ret[1] = symbol ? UnitStrings.getSymbol(m[1]) : UnitStrings.getUnitName(m[1], true);
        } else if (dis == 1) {
            // Exactly 1 takes the unit name with false as its flag, unlike the branch above, which
            // passes true.
            ret[0] = "1";
            ret[1] = symbol ? UnitStrings.getSymbol(m[1]) : UnitStrings.getUnitName(m[1], false);
        } else {
            // Below 1 the value is converted into the small unit: in the default mode 0.35 gives
            // (int)(0.35 * 1000) = 350 before GeoFormat.scaleToDigits, and the name flag is true
            // only when that result exceeds 1.
            int num = GeoFormat.scaleToDigits((int) (dis * round), 3);
            ret[0] = num + "";
            ret[1] = symbol ? UnitStrings.getSymbol(m[0]) : UnitStrings.getUnitName(m[0], num > 1);
        }

        // strip trailing '.0'
        if (ret[0] != null && ret[0].endsWith(".0")) {
            // For example "5.0" becomes "5".
            ret[0] = ret[0].substring(0, ret[0].length() - 2);
        }

        return ret;
    }

    public static String formatFixed(double value, int fractionSize) {
        // String.format uses the default locale, so the decimal separator follows it; fractionSize
        // must be zero or more, e.g. formatFixed(3.14159, 2) gives "3.14".
        return String.format("%." + fractionSize + "f", value);
    }

    public static int invertColor(int color) {
        // Alpha is dropped: only the three colour channels are rebuilt into the result.
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = color & 0xFF;

        int r2 = r;
        // Channels from 65 to 128 gain 128, those from 129 to 191 lose 128, and the rest are
        // mirrored with 255 - x, so a mid-tone such as 100 maps to 228 rather than 155.
        if (r > 64 && r <= 128) {
            r2 += 128;
        } else if (r < 192 && r > 128) {
            r2 -= 128;
        } else {
            r2 = 255 - r;
        }

        int b2 = b;
        if (b > 64 && b <= 128) {
            b2 += 128;
        } else if (b < 192 && b > 128) {
            b2 -= 128;
        } else {
            b2 = 255 - b;
        }

        int g2 = g;
        if (g > 64 && g <= 128) {
            g2 += 128;
        } else if (g < 192 && g > 128) {
            g2 -= 128;
        } else {
            g2 = 255 - g;
        }

        // Example: 0x1050A0 gives r 16 to 239, g 80 to 208, b 160 to 32, i.e. 0xEFD020.
        return (r2 << 16) | (g2 << 8) | b2;
    }

    public static String formatDistanceSpoken(double dist) {
        String[] array = formatDistanceText(dist, false);
        // Uses the full unit names, speaks the number through numberToText and separates them with
        // the locale's spacing from GameEngine.getSpaceForLocale.
        return numberToText(array[0]) + GameEngine.getSpaceForLocale(GameEngine.ttlaLanguage) + array[1];
    }

    public static BitmapHolder invertImage(BitmapHolder original) {
        final int width = original.getWidth(), height = original.getHeight();
        int[] pixels = new int[width * height];
        original.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            int red = (pixels[i] >> 16) & 0xff;
            int green = (pixels[i] >> 8) & 0xff;
            int blue = (pixels[i]) & 0xff;
            // Same weighting as toGrayscale, subtracted from 255, so white becomes black and black
            // becomes white while alpha is kept below.
            int gray = 255 - ((red * 156762 + green * 307757 + blue * 59769) >> 19);
            int color = (gray << 16) | (gray << 8) | gray;
            pixels[i] &= 0xff000000;
            pixels[i] |= color;
        }
        return BitmapHolder.fromPixels(pixels, width, height, false);
    }

    public static String formatCountLabel(int value, int unitId) {
        // The plural flag is value > 1, so 0 and negative counts get the same form as 1.
        return numberToText("" + value) + GameEngine.getSpaceForLocale(GameEngine.ttlaLanguage)
                + UnitStrings.getUnitName(unitId, value > 1);
    }

    public static byte[] loadResourceBytes(String filename) {
        try {
            // filename.getClass() is String.class, so the first lookup resolves relative names
            // against java/lang; names that start with '/' resolve the same way in both lookups,
            // and the fallback resolves relative names against this class's package.
            InputStream is = filename.getClass().getResourceAsStream(filename);
            if (is == null) {
                is = FileUtil.class.getResourceAsStream(filename);
            }
            if (is != null) {
                // readAllBytes does not close the stream, so it is closed here once the bytes are
                // in memory.
                byte[] ret = readAllBytes(is);
                is.close();
                return ret;
            } else {
                // A missing resource is logged as a warning and reported as null.
                GameEngine.logWarning("Cann't find file " + filename);
            }
        } catch (Exception ex) {
            GameEngine.logError(-1052, ex);
        }
        return null;
    }

    public static String numberToText(String no) {
        // Languages starting with "zh" use spellNumber and those starting with "en" use
        // numberToWords; any other language returns null.
        if (GameEngine.ttlaLanguage.startsWith("zh")) {
            return FileUtil.spellNumber(no);
        } else if (GameEngine.ttlaLanguage.startsWith("en")) {
            return FileUtil.numberToWords(no);
        }
        return null;
    }

    public static String loadResourceString(String filename) {
        try {
            // Looks the resource up the same two ways as loadResourceBytes and decodes it as
            // UTF-8; any exception is logged and turns into null.
            InputStream is = filename.getClass().getResourceAsStream(filename);
            if (is == null) {
                is = FileUtil.class.getResourceAsStream(filename);
            }
            if (is == null) {
                System.out.println("Cann't find file " + filename);
            }
            byte[] ret = readAllBytes(is);
            is.close();
            return new String(ret, "UTF-8");
        } catch (Exception ex) {
            GameEngine.logError(-1052, ex);
        }
        return null;
    }

    public static String formatLengthSpoken(int len) {
        String[] array = formatLengthText(len, false);
        // Same structure as formatDistanceSpoken but for an integer length through
        // formatLengthText.
        return numberToText(array[0]) + GameEngine.getSpaceForLocale(
                GameEngine.ttlaLanguage) + array[1];
    }

    public static byte xorChecksum(byte[] data, int offset, int length) {
        // XOR of every byte in the range; an empty range gives 0, and {0x01, 0x03} gives 0x02.
        int chk = 0;
        for (int i = 0; i < length; i++) {
            int d = data[offset + i] & 0xff;
            chk ^= d;
        }
        return (byte) chk;
    }

    public static String numberToTextTrimmed(String number) {
        if (GameEngine.ttlaLanguage.startsWith("zh")) {
            // For "zh" a single nonzero digit is padded to two digits before spelling, e.g. "5"
            // becomes "05".
            if (number.length() == 1 && !number.startsWith("0")) {
                number = "0" + number;
            }
            return FileUtil.spellNumber(number);
        } else if (GameEngine.ttlaLanguage.startsWith("en")) {
            // For "en" one leading zero is removed, e.g. "07" becomes "7" and "00" becomes "0".
            if (number.startsWith("0")) {
                number = number.substring(1, number.length());
            }
            return FileUtil.numberToWords(number);
        }
        return null;
    }

    public static int pressureToAltitude(int pressure) {
        // The result is 0 at a pressure of 101325 and grows as pressure falls, e.g. 90000 gives a
        // value near 990; the int cast truncates toward zero.
        return (int) ((1.0 - Math.pow(pressure / 101325.0, 0.1902587519025875)) * 44300);
    }

    public static String escapeXml(String message) {
        // Each character is handled on its own, so an '&' already present is escaped again; for
        // example "a<b" becomes "a&lt;b".
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < message.length(); i++) {
            char c = message.charAt(i);
            switch (c) {
                case '\'':
                    sb.append("&apos;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    public static byte[] readStoredBytes(String fileName) {
        // The file must exist, and the signature read below needs at least four bytes of content.
        RecordStore rs = GameEngine.getLocalStorage();
        if (rs.exists(fileName)) {
            rs.openWritable(fileName);
            // The length comes from getFilePointer right after openWritable; a zero length means
            // there is nothing to return.
            int length = (int) rs.getFilePointer();
            if (length == 0) {
                return null;
            }
            byte[] b = new byte[length];
            byte[] sig = new byte[4];
            rs.read(sig, 0, 4);
            // The first four bytes are read big-endian and compared with the constant
            // writeFileEncrypted writes in front of masked content; plain content that happens to
            // start with those bytes is unmasked too.
            if (FileUtil.bytesToIntBE(sig, 0) == 0x474C5346) { // encrypted file signature
                byte[] cc = new byte[b.length - 4];
                rs.read(cc, 0, cc.length);
                // decrypt
                for (int j = 0; j < cc.length; j++) {
                    // XOR with the same byte sequence undoes the write-side masking; the key is
                    // shifted right by j % 4 bits and its low byte taken, so the mask repeats
                    // every four bytes.
                    cc[j] ^= ((1404000164 >> (j % 4)) & 0xff);
                }
                b = cc;
            } else {
                // read as plain text
                System.arraycopy(sig, 0, b, 0, sig.length);
                // The four signature bytes already consumed are put back at the front, so plain
                // content is returned whole.
                rs.read(b, 4, b.length - 4);
            }
            rs.close();
            return b;
        }
        return null;
    }

    /**
     * Maps each digit to its localized word. The tree ships no spoken words (the speech texts are
     * their ids), so each digit's word is the digit itself.
     */
    static String mapDigits(char s[]) {
        // Only the first ten entries are reached by the switch below; the entry for a digit is the
        // string appended for it.
        String array[] = new String[]{
                "0",
                "1",
                "2",
                "3",
                "4",
                "5",
                "6",
                "7",
                "8",
                "9",
                "",
                "",
                "",
                "",
                "",
                ""
        };
        String buffer = new String();
        String piece = new String();
        for (int i = 0; i < s.length; i++) {
            switch (s[i]) {
                case '0':
                    piece = array[0];
                    break;
                case '1':
                    piece = array[1];
                    break;
                case '2':
                    piece = array[2];
                    break;
                case '3':
                    piece = array[3];
                    break;
                case '4':
                    piece = array[4];
                    break;
                case '5':
                    piece = array[5];
                    break;
                case '6':
                    piece = array[6];
                    break;
                case '7':
                    piece = array[7];
                    break;
                case '8':
                    piece = array[8];
                    break;
                case '9':
                    piece = array[9];
                    break;
            }
            buffer += piece;
        }
        return buffer;
    }

    public static String readFileText(String fileName) {
        // Masked files are unmasked by readStoredBytes first, so the decoded text is the same
        // whether or not the file was written with encryption.
        byte[] bytes = FileUtil.readStoredBytes(fileName);
        if (bytes != null) {
            try {
                return new String(bytes, "UTF-8");
            } catch (Exception e) {
                GameEngine.logError(-1053, e);
            }
        }
        return null;
    }

    /**
     * Little Endian
     */
    public static void writeIntLE(byte[] destination, int offset, int v) {
        // The (byte) casts keep the low eight bits of each shift, e.g. 0x12345678 is written as 78
        // 56 34 12.
        destination[offset + 0] = (byte) (v);
        destination[offset + 1] = (byte) (v >> 8);
        destination[offset + 2] = (byte) (v >> 16);
        destination[offset + 3] = (byte) (v >> 24);
    }

    public static byte[] encodeSpeexFile(String path) {
        try {
            // The millisecond timestamp gives both temporary files one base name, and the _0 and
            // _1 suffixes keep the copy and the converted file apart.
            long t = System.currentTimeMillis();
            String imgPath = GameEngine.getImageCacheDir();

            File copiedWav = new File(imgPath + "/temp/" + t + "_0.wav");
            //获取发音文件
            boolean ret = FileUtil.copyFile(new File(path), copiedWav);
            if (!ret) {
                GameEngine.showMessage(GameEngine.getLocalizedString(77));
                return null;
            }
            File convertedWav = new File(imgPath + "/temp/" + t + "_1.wav");
            FileInputStream fis = new FileInputStream(copiedWav.getAbsolutePath());
            WavFile wav = new WavFile(fis);
            //调整文件格式为8000hz,16bit
            wav.convert(8000, 16);
            // The volume is scaled to 0.8 after conversion and before the bytes are taken, so the
            // encoded audio carries both changes.
            wav.scaleVolume(0.8);
            //原始音频数据
            byte byteArray[] = wav.getBytes();
            //转换后文件
            wav.saveTo(convertedWav.getAbsolutePath());
            // The input stream is closed only after saveTo; the converted file on disk is written
            // but the returned data comes from the in-memory bytes.
            fis.close();
            //编码
            byteArray = SpeexUtil.encodeBytes(byteArray);
            //删除临时文件
            if (convertedWav.exists()) convertedWav.delete();
            // Both temporary files are removed once encoding succeeds; the exception path returns
            // null after printing the trace.
            if (copiedWav.exists()) copiedWav.delete();
            return byteArray;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Little Endian
     */
    public static void writeShortLE(byte[] destination, int offset, short v) {
        // Low byte at offset, high byte at offset + 1; the order of the two assignments does not
        // matter.
        destination[offset + 1] = (byte) (v >> 8);
        destination[offset + 0] = (byte) (v);
    }

    public static byte[][] encodeAll(String[] paths) {
        // Returns null when the list is null or empty or GameEngine.isSupportedPlatform() is
        // false.
        if (paths != null && paths.length > 0
                && GameEngine.isSupportedPlatform()) {
            byte[][] soundBinaries = new byte[paths.length][];
            for (int i = 0; i < paths.length; i++) {
                String path = paths[i];
                // A null path stops the loop, so that slot and every later slot stay null; a path
                // whose encoding fails also leaves a null slot.
                if (path == null) {
                    break;
                }
                soundBinaries[i] = FileUtil.encodeSpeexFile(path);
            }
            return soundBinaries;
        }

        return null;
    }

    /**
     * Big Endian
     */
    public static void writeIntBE(byte[] destination, int offset, int v) {
        // Most significant byte first, e.g. 0x12345678 is written as 12 34 56 78.
        destination[offset + 0] = (byte) (v >> 24);
        destination[offset + 1] = (byte) (v >> 16);
        destination[offset + 2] = (byte) (v >> 8);
        destination[offset + 3] = (byte) (v);
    }

    /**
     * Wrap text to string's vector
     */
    public static Vector wrapText(String text, FontCache font, int maxWidth) {
        Vector ret = new Vector();
        StringBuffer wt = new StringBuffer();
        int width = 0;

        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // The width is looked up before the '\r' check, but only characters that are appended
            // add it to the running width.
            int cw = font.charWidth(c);
            if (c == '\r') {
                continue;
            } else if (c == '\n') {
                // A '\n' closes the current line even when it is empty, so "a\n\nb" gives "a", "",
                // "b".
                ret.addElement(wt.toString());
                wt.setLength(0);
                width = 0;
            } else {
                width += cw;
                // Greedy wrapping by width: with maxWidth 10 and every char 4 wide, "abcd" gives
                // "ab" then "cd", because adding 'c' makes 12.
                if (width > maxWidth) {
                    // A character wider than maxWidth on an empty line first emits an empty line
                    // and then starts the next line with that character.
                    ret.addElement(wt.toString());
                    wt.setLength(0);
                    wt.append(c);
                    width = cw;
                } else {
                    wt.append(c);
                }
            }

        }

        // A trailing partial line is kept only when it has text, so a final '\n' adds no empty
        // last line.
        if (wt.length() > 0) {
            ret.addElement(wt.toString());
        }

        return ret;
    }

    /**
     * Big Endian
     */
    public static void writeShortBE(byte[] destination, int offset, short v) {
        // Big-endian: high byte at offset.
        destination[offset + 0] = (byte) (v >> 8);
        destination[offset + 1] = (byte) (v);
    }

    /**
     * Joins the elements with the separator, escaping the separator and
     * backslashes with a backslash.
     */
    public static String joinEscaped(char separator, Vector v) {
        return joinEscapedRange(separator, v, 0, v.size());
    }

    public static String joinEscapedFrom(char separator, Vector v, int begin) {
        // Joins from begin to the end of the vector; begin must not exceed v.size().
        return joinEscapedRange(separator, v, begin, v.size() - begin);
    }

    public static String joinEscapedRange(char separator, Vector v, int start, int len) {
        StringBuffer ret = new StringBuffer();
        // Only indices from start to start + len - 1 are written; the loop leaves early once the
        // last one is done.
        for (int i = start; i < v.size(); i++) {
            if (i < start + len) {
                String text = v.elementAt(i).toString();
                if (text == null) {
                    text = "";
                }

                for (int j = 0; j < text.length(); j++) {
                    char c = text.charAt(j);
                    // Separators and backslashes in an element are preceded by a backslash, e.g.
                    // a,b with ',' becomes a\,b, which splitEscaped reads back as one field.
                    if (c == separator || c == '\\') {
                        ret.append('\\');
                    }
                    ret.append(c);
                }

                // A separator follows each element unless it is both the vector's last and the
                // range's last, so joining [a,b,c] from 0 with len 2 gives "a,b," and the whole
                // vector gives "a,b,c".
                if (i != v.size() - 1 || i != start + len - 1) {
                    ret.append(separator);
                }

                if (i == start + len - 1) {
                    break;
                }
            }
        }
        return ret.toString();
    }

    public static final boolean isPhoneNumber(String s) {
        // Null and blank strings are rejected before the pattern runs.
        if (s == null || "".equals(s.trim())) {
            return false;
        }
        // Only digits, underscores, parentheses and spaces are allowed, so "(12) 34" matches while
        // "12-34" and "+12" do not.
        return s.matches("^[0-9\\_\\(\\)\\ ]*$");
    }

    /**
     * line point
     */
    public static IntPoint nearestPointOnSegment(int px, int py, int x1, int y1, int x2, int y2) {
        // len is the truncated integer length from distanceInt, and it is squared as the divisor
        // below.
        double len = FileUtil.distanceInt(x1, y1, x2, y2);
        if (len == 0.0) {
            //两点重合
            return new IntPoint(x1, y1);
        }
        // r is the projection of P onto the segment as a fraction of it, the same value m computes
        // below with the signs rearranged.
        double r = (((long) y1 - py) * (y1 - y2) - (x1 - px) * (x2 - x1)) / (len * len);

        //交点不在线段内
        if (r > 1 || r < 0) {
            // Outside the segment the nearer endpoint is returned; a tie goes to (x2, y2).
            double length2 = FileUtil.distanceInt(px, py, x2, y2);
            double length1 = FileUtil.distanceInt(px, py, x1, y1);
            //在线段外
            if (length1 < length2) {
                return new IntPoint(x1, y1);
            } else {
                return new IntPoint(x2, y2);
            }
        }//交点在线段上
        else {
            double m = (((long) py - y1) * (y2 - y1) + (px - x1) * (x2 - x1)) / (len * len);
            // Adding 0.5 before the int cast rounds the projected point, e.g. P=(2,3) on
            // (0,0)-(4,0) gives m = 8/16 = 0.5 and the point (2,0).
            return new IntPoint((int) ((x1 + m * (x2 - x1)) + 0.5), (int) (y1 + m * (y2 - y1) + 0.5d));
        }
    }

    public static String truncateText(String s, int displayLen) {
        // Null is shown as the empty string; displayLen must not be negative when the string is
        // non-empty.
        if (s == null) {
            return "";
        }
        return (s.length() > displayLen) ? s.substring(0, displayLen) : s;
    }

    public static boolean isValidFileName(String fileName) {
        boolean ret = true;

        // Stops at the first reserved character; an empty name passes, and a null name throws.
        for (int i = 0; i < fileName.length(); i++) {
            char c = fileName.charAt(i);

            switch (c) {
                // characters not allowed in file names
                case '/':
                case '\\':
                case ':':
                case '*':
                case '?':
                case '"':
                case '<':
                case '>':
                case '|':
                    ret = false;
                    break;
            }

            if (!ret) {
                break;
            }
        }

        return ret;
    }

    public static double parseDoubleOr(String number, double defval) {
        double ret = defval;
        try {
            // Any parse failure, a null argument included, leaves defval; Double.parseDouble
            // itself ignores surrounding whitespace.
            ret = Double.parseDouble(number);
        } catch (Exception e) {
        }
        return ret;
    }

    public static String[] splitPath(String name) {
        // Backslashes are turned into '/' first so Windows-style and Unix-style paths split alike.
        name = name.replace('\\', '/');
        int dot = name.lastIndexOf('.');
        int slash = name.lastIndexOf('/');
        // A dot before the last slash belongs to a folder name, so "/a.b/c" splits into "/a.b",
        // "c" and "".
        if (dot < slash) {
            // no extension in the file name: the name runs to the end, the extension is empty
            dot = name.length();
        }
        // The name must contain at least one slash, since a slash index of -1 makes this substring
        // throw; "/dir/.profile" gives "/dir", "" and "profile".
        String p1 = name.substring(0, slash);
        String p2 = name.substring(slash + 1, dot);
        String p3 = dot < name.length() ? name.substring(dot + 1) : "";
        return new String[]{p1, p2, p3};
    }

    public static int parseIntOr(String number, int defval) {
        int ret = defval;
        try {
            // A null argument throws here and falls through to defval.
            number = number.trim();
            // Only a lowercase "0x" prefix selects hexadecimal; parsing as long and casting keeps
            // values up to 32 bits, so "0xFFFFFFFF" gives -1.
            if (number.startsWith("0x")) {
                // parse as hexadecimal
                long t = Long.parseLong(number.substring(2), 16);
                ret = (int) t;
            } else {
                ret = Integer.parseInt(number);
            }
        } catch (Exception e) {
        }
        return ret;
    }

    public static BitmapHolder resizeImage(BitmapHolder image, int newWidth, int newHeight) {
        try {
            // The new bitmap is drawn into with drawBitmapScaled, so any width or height the
            // painter rejects ends in the catch.
            BitmapHolder ret = BitmapHolder.createBitmap(newWidth, newHeight);
            CanvasPainter p = ret.getCanvas();
            p.drawBitmapScaled(image, 0, 0, newWidth, newHeight, 20);
            return ret;
        } catch (Exception e) {
            GameEngine.logError(-2059, e);
            // On failure the original image comes back, so the result is not guaranteed to be a
            // new instance.
            return image;
        }
    }

    public static BitmapHolder resizeImageAndRelease(BitmapHolder image, int newWidth, int newHeight) {
        BitmapHolder ret = resizeImage(image, newWidth, newHeight);
        // The source image is recycled after resizing, so callers must stop using the image they
        // passed in.
        image.recycle();
        return ret;
    }

    public static byte[] readAllBytes(InputStream is) {
        try {
            // available() only sizes the first buffer; the loop reads byte by byte until end of
            // stream, and an empty stream yields an empty array.
            ByteArrayOutputStream bao = new ByteArrayOutputStream(is.available());
            for (; ; ) {
                int c = is.read();
                if (c < 0) {
                    break;
                }
                bao.write(c);
            }
            byte[] data = bao.toByteArray();
            bao.close();
            return data;
        } catch (Exception e) {
            // The input stream is left open in both outcomes; callers close it.
            GameEngine.logException(e);
        }
        return null;
    }

    /**
     * Little Endian
     */
    public static int readIntLE(DataInputStream data) throws IOException {
        int a = (data.read() & 0xff);
        int b = (data.read() & 0xff) << 8;
        int c = (data.read() & 0xff) << 16;
        int d = (data.read() & 0xff) << 24;
        // Bytes 78 56 34 12 read in that order give 0x12345678.
        return (a | b | c | d);
    }

    static String spellNumber(String number) {
        String array[] = new String[]{
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                ""
        };
        // Null, "" and "0" take array[0]; other inputs split off a fraction at the first dot, as
        // numberToWords does, and spell the integer part.
        if (number != null && !number.equals("") && !number.equals("0")) {
            String fraction = null;
            if (number.indexOf(".") > 0) {
                fraction = number.substring(number.indexOf(".") + 1, number.length());
                number = number.substring(0, number.indexOf("."));
            }

            String numbers = new String();
            String temp = new String("");
            String pennies = new String("");
            int grpCount;
            // Digits are first mapped through mapDigits, and the two passes below work on that
            // mapped text.
            String buffer = mapDigits(number.toCharArray());
            grpCount = 0;
            // The first pass walks from the rightmost character; grpCount counts positions from
            // the units, and grpCount % 4 chooses which entry of array, if any, is appended after
            // the character.
            for (int i = buffer.length(); i > 0; i--) {
                String place = buffer.substring(i - 1, i);

                switch (grpCount % 4) {
                    case 0:
                        break;
                    case 1:
                        if (i == 1 && place.equals(array[1])) {
                            place = array[10];
                        } else {
                            place += array[10];
                        }
                        break;
                    case 2:
                        place += array[11];
                        break;
                    case 3:
                        place += array[12];
                        break;
                }
                if (grpCount == 4 || grpCount == 12) {
                    place += "";
                }
                if (grpCount == 8) {
                    place += "";
                }
                numbers = place + numbers;
                grpCount++;
            }
            // The nine spaces of padding keep the lookahead reads, which reach i + 3, inside the
            // string near its end; trim later removes what remains.
            numbers += "         ";
            // every step consumes two characters
            for (int i = 0; i <= numbers.length() - 3; i++) {
                String currdigit = numbers.substring(i, i + 1);

                if (!currdigit.equals(array[0])) {
                    temp = numbers.substring(i, i + 2);
                } else if (numbers.substring(i + 1, i + 2).equals("") || numbers.substring(i + 1, i + 2).equals("")) {
                    if (!pennies.substring(pennies.length() - 1, pennies.length()).equals("")) {
                        temp = numbers.substring(i + 1, i + 2);
                    } else {
                        temp = "";
                    }
                } else if (!numbers.substring(i + 2, i + 3).equals(array[0])) {
                    temp = numbers.substring(i, i + 1);
                } else {
                    temp = "";
                }
                i++;

                pennies += temp;
            }

            pennies = pennies.trim();
            if (pennies.substring(pennies.length() - 1,
                    pennies.length()).equals(array[0])) {
                pennies = pennies.substring(0, pennies.length() - 1);
            }
            if (fraction != null) {
                // The fraction is appended through mapDigits, one entry per digit, with no
                // position markers.
                pennies += "" + mapDigits(fraction.toCharArray());
            }

            if (pennies.startsWith("")
                    && !pennies.startsWith("")
                    && !pennies.startsWith("")) {
                pennies = "" + pennies.substring(1);
            }

            number = pennies;
        } else {
            number = array[0];
        }

        return number;
    }

    public static int bytesToInt(byte[] buf, int offset) {
        // Little-endian despite having no suffix: bytes 78 56 34 12 give 0x12345678; the byte
        // fields do not overlap, so + acts like |.
        return ((buf[offset + 3] & 0xff) << 24)
                + ((buf[offset + 2] & 0xff) << 16)
                + ((buf[offset + 1] & 0xff) << 8)
                + ((buf[offset + 0] & 0xff));
    }

    public static ProgressDialog openStream(String text, int timeout) {
        // Opens the dialog with an empty name and GameEngine.quitting as the last argument.
        return openStreamFull("", text, timeout, GameEngine.quitting);
    }

    public static int bytesToShortLE(byte[] buf, int offset) {
        // Only the shifted high byte passes through the short cast, which sign-extends it, and the
        // low byte is added unsigned, so FF FF gives -256 + 255 = -1 and 34 12 gives 0x1234.
        return (short) ((buf[offset + 1] & 0xff) << 8) + ((buf[offset + 0] & 0xff));
    }

    public static ProgressDialog openStreamWithName(String name, String text, int timeout) {
        return openStreamFull(name, text, timeout, GameEngine.quitting);
    }

    /**
     * Little Endian
     */
    public static short readShortLE(DataInputStream data) throws IOException {
        int a = (data.read() & 0xff);
        int b = (data.read() & 0xff) << 8;
        // Two bytes low first; the short cast makes 0xFFFF come back as -1.
        return (short) (a | b);
    }

    public static ProgressDialog openStreamFull(String name, String text, int timeout, boolean networking) {
        // -2 and every other negative timeout are normalized to -1 before the dialog is built.
        if(timeout==-2)
            timeout=-1;
        if(timeout<0)
            timeout=-1;

        ProgressDialog pull = new CompactWindow(name, text, timeout, networking);

        // The dialog is shown before it is returned, so the caller receives a window that is
        // already visible.
        pull.show();

        return pull;
    }

    public static int bytesToCharLE(byte[] buf, int offset) {
        // Unsigned counterpart of bytesToShortLE: FF FF gives 65535 instead of -1.
        return ((buf[offset + 1] & 0xff) << 8) + (buf[offset + 0] & 0xff);
    }

    public static void showMessage(String text) {
        GameEngine.showMessage(text);
    }

    public static int bytesToIntBE(byte[] buf, int offset) {
        // Bytes 12 34 56 78 give 0x12345678; this form is used for the storage signature and the
        // PNG chunk fields.
        return ((buf[offset + 0] & 0xff) << 24)
                + ((buf[offset + 1] & 0xff) << 16)
                + ((buf[offset + 2] & 0xff) << 8)
                + ((buf[offset + 3] & 0xff));
    }

    public static ProgressDialog openMedia(String text, int timeout) {
        // The owner is whatever currentStorage() returns, which first closes a progress dialog
        // that is on top; the dialog is created with the fixed arguments 1 and -1.
        return ProgressDialog.createCountdownDialog(currentStorage(), text, 1, -1);
    }

    public static int bytesToShortBE(byte[] buf, int offset) {
        return ((buf[offset + 0] & 0xff) << 8) + ((buf[offset + 1] & 0xff));
    }

    public static ProgressDialog openMediaOptional(String text, int timeout, boolean save) {
        // With save false the countdown dialog gets no owner; otherwise it is owned like
        // openMedia's.
        return ProgressDialog.createCountdownDialog(save ? currentStorage() : null, text, 1, -1);
    }

    public static void rotatePoint(DoublePoint p, DoublePoint origin, int deg) {
        // For an int angle this returns only at 0 degrees, leaving p unchanged.
        if (Math.abs(deg) < 1.0) {
            return;    // ignore rotating
        }

        double a = (deg * Math.PI) / 180.0, cosa = Math.cos(a), sina = Math.sin(a);
        double m = 0.0, n = 0.0, x, y;
        // A null origin rotates about (0,0).
        if (origin != null) {
            m = origin.x;
            n = origin.y;
        }
        x = p.x - m;
        y = p.y - n;
        // Rotates p in place; p=(1,0) by 90 degrees gives roughly (0,1), which on a y-down screen
        // is a clockwise turn.
        p.x = m + (x * cosa) - (y * sina);
        p.y = n + (x * sina) + (y * cosa);
    }

    public static Dismissable currentStorage() {
        // A progress dialog on top is closed and replaced by its owner, so callers get the window
        // beneath it.
        Dismissable top = GameEngine.getMainTemplate();
        if (top instanceof ProgressDialog) {
            ((ProgressDialog) top).close();
            top = ((ProgressDialog) top).getOwner();
        }
        return top;
    }

    public static void rotatePointRadians(IntPoint p, IntPoint origin, double a) {
        // Angles below 0.015 radians in magnitude are treated as no rotation; origin must not be
        // null, since it is read without a check.
        if (Math.abs(a) < 0.015) {
            return;    // ignore rotating
        }

        double cosa = Math.cos(a), sina = Math.sin(a);
        double m = origin.x, n = origin.y, x, y;
        x = p.x - m;
        y = p.y - n;
        p.x = MathUtils.roundToInt(m + (x * cosa) - (y * sina));
        p.y = MathUtils.roundToInt(n + (x * sina) + (y * cosa));
    }

    public static boolean isDigits(String s) {
        // The pattern allows zero digits, so "" returns true; a null argument throws.
        Pattern pattern = Pattern.compile("[0-9]*");
        if (pattern.matcher(s).matches()) {
            return true;
        }
        return false;
    }

    public static void rotatePointDegrees(IntPoint p, IntPoint origin, int deg) {
        if (Math.abs(deg) < 1.0) {
            return;    // ignore rotating
        }

        double a = (deg * Math.PI) / 180.0, cosa = Math.cos(a), sina = Math.sin(a);
        double m = 0.0, n = 0.0, x, y;
        // Same as rotatePoint but for integer points, rounding each new coordinate with
        // MathUtils.roundToInt.
        if (origin != null) {
            m = origin.x;
            n = origin.y;
        }
        x = p.x - m;
        y = p.y - n;
        p.x = MathUtils.roundToInt(m + (x * cosa) - (y * sina));
        p.y = MathUtils.roundToInt(n + (x * sina) + (y * cosa));
    }

    public static boolean isValidPng(byte[] buf, int offset, int len) {
        boolean ret = false;
        try {
            // Any exception, such as reading past the end of buf when a chunk length is too large,
            // is logged and the method returns false.
            Crc32Calculator crc32 = Crc32Calculator.getInstance();
            int now = offset;

            // check signature
            if ((buf[now++] & 0xff) == 0x89
                    && (buf[now++] & 0xff) == 0x50
                    && (buf[now++] & 0xff) == 0x4E
                    && (buf[now++] & 0xff) == 0x47
                    && (buf[now++] & 0xff) == 0x0D
                    && (buf[now++] & 0xff) == 0x0A
                    && (buf[now++] & 0xff) == 0x1A
                    && (buf[now++] & 0xff) == 0x0A) {

                // check the CRC of every chunk (type and data)
                while ((now - offset) < len) {
                    // Each chunk is a 4-byte big-endian length, a 4-byte type, the data, and a
                    // 4-byte CRC; a 13-byte chunk advances now by 4 + 17 + 4 = 25.
                    int length = bytesToIntBE(buf, now);
                    now += 4;
                    // The walk stops with success at the first chunk of length zero, which in PNG
                    // includes the closing IEND chunk, without checking that chunk's CRC.
                    if (length == 0) {
                        break; // check finished
                    }

                    // The checksum covers the type and data together, length + 4 bytes starting
                    // right after the length field.
                    int checksum = crc32.checksumRange(buf, now, length + 4);
                    now += length + 4;
                    int storedChecksum = bytesToIntBE(buf, now);
                    now += 4;

                    if (checksum != storedChecksum) {
                        GameEngine.logTrace("CRC Check failed! " + now);
                        return false;
                    }
                }
                // Reached after a zero-length chunk or when the walk reaches len; a signature
                // mismatch skips this and returns false.
                return true;
            }
        } catch (Exception e) {
            GameEngine.logError(-1055, e);
        }
        return ret;
    }

    public static int readFully(InputStream fs, byte[] buf) {
        // Fills the whole buffer from its start; see readFullyAt for short reads.
        return readFullyAt(fs, buf, 0, buf.length);
    }

    public static boolean copyFile(File src, File dest) {
        // try-with-resources closes both streams on every path; dest is overwritten because append
        // is false.
        try (
                InputStream is = new FileInputStream(src);
                OutputStream os = new FileOutputStream(dest, false)
        ) {
            byte[] buf = new byte[1024];
            int len = 0;
            while ((len = is.read(buf)) != -1) {
                os.write(buf, 0, len);
            }
            is.close();
            os.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static int readFullyAt(InputStream fs, byte[] buf, int offset, int len) {
        int ret = 0;
        // Keeps reading until len bytes arrive; the return value is the count actually read, which
        // callers must compare with len.
        while (ret < len) {
            try {
                int result = fs.read(buf, offset + ret, len - ret);
                // End of stream returns the partial count instead of throwing.
                if (result < 0) {
                    return ret;
                }

                ret += result;
            } catch (Exception e) {
                GameEngine.logError(-1064, e);
                GameEngine.logTrace("safeRead -> Cann't read " + len + " bytes get " + ret + " buf:" + buf.length);
                return ret; // end of stream/end of file or error
            }
        }
        return ret;
    }

    public static int drawSevenSegment(CanvasPainter painter, char c, int x, int y, int height, int thick) {
        // top is the left x, two pixels in from x; a glyph is length/2 wide and length + thick
        // tall, with length = height - thick.
        int top = x + 2;
        int length = height - thick;
        switch (c) {
            case '7':
                // ---
                painter.fillRect(top, y, length / 2, thick);
                //   |
                painter.fillRect(top + length / 2, y, thick, thick + length);
                break;

            case '.':
                // The dot is a small square near the bottom, a quarter of length in from the left.
                painter.fillRect(top + length / 4 - 1, y + length - 1, thick + 1, thick + 1);
                break;

            case '0':
                // ---
                painter.fillRect(top, y, length / 2, thick);
                //   |
                painter.fillRect(top + length / 2, y, thick, thick + length);
                //  -
                painter.fillRect(top, y + length, length / 2, thick);
                //   |
                painter.fillRect(top, y, thick, length);
                break;

            case '1':
                //   |
                painter.fillRect(top + length / 4, y, thick, thick + length);
                break;

            case '2':
                //  -
                painter.fillRect(top, y + length / 2, length / 2, thick);
                // ---
                painter.fillRect(top, y, length / 2, thick);
                //   |
                painter.fillRect(top + length / 2, y, thick, length / 2 + thick);
                // |
                painter.fillRect(top, y + length / 2, thick, length / 2);
                //  -
                painter.fillRect(top, y + length, thick + length / 2, thick);
                break;

            case '3':
                // ---
                painter.fillRect(top, y, length / 2, thick);
                //  -
                painter.fillRect(top, y + length / 2, length / 2, thick);
                //  -
                painter.fillRect(top, y + length, length / 2, thick);
                //   |
                painter.fillRect(top + length / 2, y, thick, length + thick);
                break;

            case '4':
                // |
                painter.fillRect(top, y, thick, length / 2);
                //  -
                painter.fillRect(top, y + length / 2, length / 2, thick);
                //   |
                painter.fillRect(top + length / 2, y, thick, length + thick);
                break;

            case '5':
                // ---
                painter.fillRect(top, y, length / 2 + thick, thick);
                // |
                painter.fillRect(top, y, thick, length / 2);
                //  -
                painter.fillRect(top, y + length / 2, length / 2, thick);
                //   |
                painter.fillRect(top + length / 2, y + length / 2, thick, length / 2 + thick);
                //  -
                painter.fillRect(top, y + length, length / 2, thick);
                break;

            case '6':
                // ---
                painter.fillRect(top, y, length / 2 + thick, thick);
                // |
                painter.fillRect(top, y, thick, length);
                //  -
                painter.fillRect(top, y + length / 2, length / 2, thick);
                //   |
                painter.fillRect(top + length / 2, y + length / 2, thick, length / 2 + thick);
                //  -
                painter.fillRect(top, y + length, length / 2, thick);
                break;

            case '8':
                // ---
                painter.fillRect(top, y, length / 2, thick);
                // |
                painter.fillRect(top, y, thick, length);
                //   |
                painter.fillRect(top + length / 2, y, thick, length + thick);
                //  -
                painter.fillRect(top, y + length, length / 2, thick);
                //  -
                painter.fillRect(top, y + length / 2, length / 2, thick);
                break;

            case '9':
                // ---
                painter.fillRect(top, y, length / 2, thick);
                // |
                painter.fillRect(top, y, thick, length / 2);
                //  -
                painter.fillRect(top, y + length / 2, length / 2, thick);
                //   |
                painter.fillRect(top + length / 2, y, thick, length + thick);
                //  -
                painter.fillRect(top, y + length, length / 2, thick);
                break;
        }
        // The advance is returned even for characters with no case, so they act as blank space;
        // height 20 with thick 2 gives length 18 and an advance of 9 + 2 + 4 = 15.
        return length / 2 + thick + 4;
    }

    /**
     * Writes a string to a local file, encrypted.
     *
     * @return true if succeeded, otherwise false.
     */
    public static boolean matchesEncrypted(String fileName, String data) {
        return matchesEncryptedEx(fileName, data, true);
    }

    /**
     * Draws the image, or a placeholder text when it is missing.
     */
    public static void drawImageOrMissing(CanvasPainter p, BitmapHolder image, int x, int y, int anchor) {
        if (image == null) {
            p.drawTextAligned("Image Missed!", x, y, anchor);
        } else {
            p.drawBitmap(image, x, y, anchor);
        }
    }

    public static boolean matchesEncryptedEx(String fileName, String data, boolean encrypt) {
        try {
            // Text is stored as UTF-8; a null data string throws here and is logged as -1054,
            // returning false.
            return writeFileBytes(fileName, data.getBytes("UTF-8"), encrypt);
        } catch (Exception e) {
            GameEngine.logError(-1054, e);
        }
        return false;
    }

    public static IntRect drawCompass(CanvasPainter g, int x, int y, int heading,
                                      String name, int frontColor, int backColor, int shadowColor) {
        FontCache f = g.getTextStyle();
        // penalty, a quarter of the font's line height, pads the text box at its sides and top and
        // bottom.
        int penalty = f.getLineHeight() / 4;

        class Line {

            int width = 0;
            String text = "";
        }

        //snap to selected UI orientation (octang)
        int snapper = FileUtil.headingSector(heading);

        // wrap text
        int textW = 0;
        int textH = 0;
        Vector output = new Vector();
        Line line = new Line();
        // Lines break only at '\r'; every other character, '\n' included, joins the current line
        // with its width, and the widest line sets textW.
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            int cw = f.charWidth(c);

            if (c == '\r') {
                if (line.width > textW) {
                    textW = line.width;
                }

                output.addElement(line);
                line = new Line();

                if (c != '\r') {
                    line.text += c;
                }
            } else {
                line.text += c;
                line.width += cw;
            }
        }

        // end
        if (line.width > textW) {
            textW = line.width;
        }

        // The last line is added even when empty, so an empty name still takes one line of height.
        output.addElement(line);

        // measure
        textW += penalty * 2;
        // Two lines with a font line height of 16 (penalty 4) give textH = 32 + 4 = 36; a widest
        // line of 50 gives textW = 50 + 8 = 58.
        textH = output.size() * f.getLineHeight();
        textH += penalty;

        // default color
        if (GameEngine.RenderState.isZero()) {
            // -1 means the default colour, which depends on RenderState.isZero().
            if (frontColor == -1) {
                frontColor = 0x202080;
            }
        } else {
            if (frontColor == -1) {
                frontColor = 0xe0e0ff;
            }
        }

        // An unset back colour follows the front colour.
        if (backColor == -1) {
            backColor = frontColor;
        }

        // The label anchor sits rod pixels, four engine line heights, from (x, y) in the heading's
        // direction.
        int rod = GameEngine.lineHeight * 4;
        // Subtracting 90 turns compass headings into screen angles: heading 0 gives 270 degrees,
        // so yHint = y - rod (up), and heading 90 gives 0, so xHint = x + rod (right).
        double theta = (heading - 90 + 360) % 360 * Math.PI / 180;
        double cos = Math.cos(theta);
        double sin = Math.sin(theta);
        int xHint = x + (int) (rod * cos);
        int yHint = y + (int) (rod * sin);

        int left = xHint;
        int top = yHint;

        // The two low bits of the sector code choose the side: 0x02 puts the box right of the
        // hint, 0x00 puts it left, anything else centres it.
        switch (snapper & 0x03) {
            case 0x02:
                left = xHint;
                break;
            case 0x00:
                left = xHint - textW;
                break;
            default:
                left = xHint - textW / 2;
                break;
        }

        // Bits 2-3 choose the vertical side: 0x08 puts the box below the hint, 0x00 above,
        // anything else centres it; heading 0 gives 0x01, a box centred above the hint.
        switch (snapper & 0x0c) {
            case 0x08:
                top = yHint;
                break;
            case 0x00:
                top = yHint - textH;
                break;
            default:
                top = yHint - textH / 2;
                break;
        }

        // The pointer, a shadow disc and stem under a thinner stem and inner disc in the back
        // colour, is drawn only when the hint moved away from (x, y).
        if (x != xHint || y != yHint) {
            int center = GameEngine.lineHeight * 12 / 10;
            int border = center / 2;
            int inner = center - border / 3;
            g.setFillColor(shadowColor);
            int dst = center * 2;
            g.fillArc(x - center - 1, y - center - 1, dst, dst, 0, 360);
            PathDrawer.drawLine(g, x, y, xHint, yHint, GameEngine.lineHeight * 3 / 4 + 1);
            g.setFillColor(backColor);
            PathDrawer.drawLine(g, x, y, xHint, yHint, GameEngine.lineHeight / 3 + 1);
            dst = inner * 2;
            g.fillArc(x - inner - 1, y - inner - 1, dst, dst, 0, 360);
            // This colour carries an alpha byte of 0xc0, so the centre disc is partly see-through.
            g.setFillColor(0xc0ffffff);
            dst = border * 2;
            g.fillArc(x - border - 1, y - border - 1, dst, dst, 0, 360);
        }

        // The default shadow for the text is chosen after the pointer has been drawn, and it also
        // depends on RenderState.isZero().
        if (shadowColor == -1) {
            shadowColor = GameEngine.RenderState.isZero() ? 0xffffff : 0x000000;
        }

        for (int i = 0; i < output.size(); i++) {
            line = (Line) output.elementAt(i);

            // Each line is drawn one font line height below the previous, inset by penalty, with
            // the shadow width set from penalty.
            PathDrawer.drawPlainText(g, line.text, shadowColor, frontColor, penalty / 3 + 1,
                    left + penalty, top + f.getLineHeight() * i + penalty / 2, 20);
        }
        // The rectangle covers the text box only, not the pointer.
        return new IntRect(left, top, textW, textH);
    }

    static int headingSector(int heading) {
        // normalize heading
        heading = heading % 360;
        // Java's % keeps the dividend's sign, so -30 % 360 is -30 and becomes 330 here.
        if (heading < 0) {
            heading += 360;
        }
        // Adding 22 centres each 45-degree slot on its direction: 90 gives 112 / 45 = 2, code
        // 0x06, and 338 to 359 reach index 8, which repeats north.
        heading += 22;

        // octant lookup: N, NE, E, SE, S, SW, W, NW, N; the label lies outward of the heading point
        int compassUIValue[] = new int[]{0x01, 0x02, 0x06, 0x0a, 0x09, 0x08, 0x04, 0x00, 0x01};
        return compassUIValue[heading / 45];
    }

    public static String[] formatLengthText(int len, boolean symbol) {
        String[] ret = new String[2];
        int m[];     /* measurement */
        int v = len;  /* value */

        // Modes 1 and 2 scale the integer length by 3.280839936 or 1.093613312 and truncate; other
        // modes keep it, and slot 0 of the unit pair is used in every mode.
        if (GameEngine.udMode == 1) {
            m = new int[]{
                2,
                4
            };
            v = (int) (v * 3.280839936d);
        } else if (GameEngine.udMode == 2) {
            m = new int[]{
                3,
                4
            };
            v = (int) (v * 1.093613312d);
        } else {
            m = new int[]{
                0,
                1
            };
        }
        // The spoken form, symbol false, passes the value through GeoFormat.scaleToDigits; the
        // symbol form prints it as is.
        if (!symbol) {
            v = GeoFormat.scaleToDigits(v, 3);
        }
        ret[0] = v + "";
        // The name flag is v > 1, the same rule as formatCountLabel.
        ret[1] = symbol ? UnitStrings.getSymbol(m[0]) : UnitStrings.getUnitName(m[0], v > 1);

        return ret;
    }

    public static IntRect layoutText(FontCache f, int anchor, String name) {
        int penalty = f.getLineHeight() / 4;

        class Line {

            int width = 0;
            String text = "";
        }

        // wrap text
        int textW = 0;
        int textH = 0;
        Vector output = new Vector();
        Line line = new Line();
        // Splits the name into lines exactly as drawCompass does, at '\r' only.
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            int cw = f.charWidth(c);

            if (c == '\r') {
                if (line.width > textW) {
                    textW = line.width;
                }

                output.addElement(line);
                line = new Line();

                if (c != '\r') {
                    line.text = line.text + c;
                }
            } else {
                line.text = line.text + c;
                line.width += cw;
            }
        }

        // end
        if (line.width > textW) {
            textW = line.width;
        }

        output.addElement(line);
        textW += penalty * 2;
        textH = output.size() * f.getLineHeight();
        textH += penalty;

        // m, six engine line heights, keeps the box clear of the anchor point; the result is
        // relative to that point.
        int m = GameEngine.lineHeight * 6;
        int L = 0, T = 0, W = textW, H = textH;

        // horizontal
        switch (anchor & 0x03) {
            // Example with engine line height 10 and a 50 by 20 box: anchor 0x0A gives (60, 60,
            // 50, 20) and anchor 0 gives (-110, -80, 50, 20).
            case 0x02:
                L = m;
                break;
            case 0x00:
                L = -m - W;
                break;
            default:
                L = -W / 2;
                break;
        }

        // vertical
        switch (anchor & 0x0c) {
            case 0x08:
                T = m;
                break;
            case 0x00:
                T = -m - H;
                break;
            default:
                T = -H / 2;
                break;
        }

        return new IntRect(L, T, W, H);
    }

    public static String[] formatSpeedText(double speedside, boolean symbol) {
        String[] ret = new String[2];
        int m[];

        // Modes 1 and 2 scale by 0.6213712 with unit ids 2 or 3 and 4; other modes keep the value
        // with ids 0 and 1, and slot 1 of the pair is used.
        if (GameEngine.udMode == 1) {
            m = new int[]{
                2,
                4
            };
            speedside *= 0.6213712;
        } else if (GameEngine.udMode == 2) {
            m = new int[]{
                3,
                4
            };
            speedside *= 0.6213712;
        } else {
            m = new int[]{
                0,
                1
            };
        }

        // Below 1 two decimals are shown and from 1 to 10 one, e.g. 0.456 gives "0.46" and 7.04
        // gives "7.0"; from 10 up the value is truncated, e.g. 42.9 gives "42". Unlike
        // formatDistanceText a trailing ".0" is kept.
        if (speedside < 10) {
            ret[0] = formatFixed(speedside, speedside < 1.0 ? 2 : 1);
        } else {
            ret[0] = (int) speedside + "";
        }
        // The unit reads as the large unit, '/', then unit 7, in either symbol or name form.
        ret[1] = (symbol ? UnitStrings.getSymbol(m[1]) : UnitStrings.getUnitName(m[1], speedside > 1.0))
                + '/' + (symbol ? UnitStrings.getSymbol(7)
                : UnitStrings.getUnitName(7, false));

        return ret;
    }

    public static void grayscaleInPlace(int[] pixels) {
        // Changes the array in place and writes the inverted gray value, 255 minus the weighted
        // gray, so white becomes black; alpha is kept.
        for (int i = 0; i < pixels.length; i++) {
            int red = (pixels[i] >> 16) & 0xff;
            int green = (pixels[i] >> 8) & 0xff;
            int blue = (pixels[i]) & 0xff;
            int gray = (red * 156762 + green * 307757 + blue * 59769) >> 19;
            gray = (255 - gray) & 0xff;
            int color = (gray << 16) | (gray << 8) | gray;
            pixels[i] &= 0xff000000;
            pixels[i] |= color;
        }
    }

    public static boolean writeEncrypted(String fileName, byte[] data) {
        return writeFileBytes(fileName, data, true);
    }

    public static void drawArrow(CanvasPainter g, int x1, int y1, int x2, int y2,
                                 int line, boolean headed) {
        // A width of 1 is drawn as a plain line and gets no head even when headed is true.
        if (line == 1) {
            g.drawLine(x1, y1, x2, y2);
            return;
        }
        double dx = x2 - x1, dy = y2 - y1;
        double v = Math.sqrt(dx * dx + dy * dy);
        double uy = (y1 - y2) / v;
        // ox and uy are the direction from the tip back toward the start, ox already scaled to one
        // line width; x3, y3 is the point one width back from the tip.
        double ox = (x1 - x2) / v * line;

        // point one line width back from the tip
        int x3 = (int) ox + x2;
        int y3 = (int) (uy * line) + y2;
        double oy = -uy * line;

        // half of the shaft width on each side
        double hx = oy / 2.0;
        // x5, y5 is half a line width perpendicular to the arrow, rounded to whole pixels.
        int x5 = MathUtils.roundToInt(hx);
        double hy = ox / 2.0;
        int y5 = MathUtils.roundToInt(hy);

        // compensate the rounding loss
        if ((Math.abs(hx) - Math.abs(x5) + Math.abs(hy) - Math.abs(y5)) > 0.5) {
            if (y5 < 0) {
                y5--;
            } else {
                y5++;
            }
        }

        int ax = x1 + x5;
        int ay = y1 + y5;
        int bx = x3 - x5;
        int by = y3 - y5;
        // The two triangles share the diagonal from (ax, ay) to (bx, by) and together fill the
        // shaft quadrilateral. For (0,0) to (100,0) with width 10 the corners are (0,-5), (90,-5),
        // (90,5), (0,5).
        g.fillTriangle(ax, ay, x3 + x5, y3 + y5, bx, by);
        g.fillTriangle(x1 - x5, y1 - y5, ax, ay, bx, by);

        if (headed) {
            // The head's base lies 1.8 * 1.2 = 2.16 widths behind the tip with half-width 1.2
            // widths; the example above gets a head from (100,0) to (78,12) and (78,-12).
            double side_x = oy * 1.2;
            double side_y = ox * 1.2;
            double base_x = x2 + side_y * 1.8;
            double base_y = y2 - 1.8 * side_x;
            g.fillTriangle(x2, y2,
                    (int) (base_x - side_x), (int) (base_y - side_y),
                    (int) (base_x + side_x), (int) (base_y + side_y));
        }
    }

    /**
     * Writes data to a local file, optionally encrypted.
     *
     * @param fileName File name
     * @param data     Raw data
     */
    public static boolean writeFileEncrypted(String fileName, byte[] data, int offset, int length, boolean encrypt) {
        if (encrypt) {
            byte[] cc = new byte[length];
            // Masking works on a copy, so the caller's array keeps its plain bytes.
            System.arraycopy(data, offset, cc, 0, length);
            RecordStore rs = null;

                // encrypt
                for (int j = 0; j < length; j++) {
                    // The same mask readStoredBytes applies; XOR undoes itself, so one loop serves
                    // both directions.
                    cc[j] ^= ((1404000164 >> (j % 4)) & 0xff);
                }

                rs = GameEngine.getLocalStorage();
                if (rs.openWritable(fileName)) {
                    // set to zero,then try to write
                    rs.truncate(0);
                    rs.seekWrite(0);
                    // readStoredBytes compares the first four bytes, read big-endian, with this
                    // constant to decide whether to unmask.
                    rs.writeInt(0x474C5346); // encrypted file signature
                    rs.write(cc, 0, length);
                    rs.close();
                    return true;
                }

        } else {
            RecordStore rs = GameEngine.getLocalStorage();
            if (rs.openWritable(fileName)) {
                // Truncating before writing keeps a longer earlier content from leaving stale
                // bytes after the new data.
                rs.truncate(0);
                rs.seekWrite(0);
                rs.write(data, offset, length);
                rs.close();
                return true;
            }
        }
        // Reached when openWritable fails in either branch.
        return false;
    }

    public static void drawTextWithIcon(CanvasPainter painter, String text, int x, int y,
                                        int align, int frontColor, int backColor, int shadowColor) {
        FontCache f = painter.getTextStyle();
        int h = f.getLineHeight();
        int penalty = h / 4;
        int height = h + penalty;
        // The box is the text width plus half a line height wide and a line height plus a quarter
        // tall.
        int width = f.measureString(text) + h / 2;

        // Bit 0x20 lifts the box by its full height and 0x02 by half; bit 0x08 shifts it left by
        // its width and 0x01 by half.
        if ((align & (0x20 | 0x02)) != 0) {
            if ((align & 0x20) != 0) {
                y -= height;
            } else {
                y -= height / 2;
            }
        }

        if ((align & (0x08 | 0x01)) != 0) {
            if ((align & 0x08) != 0) {
                x -= width;
            } else {
                x -= width / 2;
            }
        }

        int alpha = (frontColor >> 24) & 0xff;
        int length = (height * 3) / 5;
        // The fill is drawn only when frontColor has a nonzero alpha byte, so a plain RGB value
        // such as 0xffffff draws no background.
        if (alpha > 0) {
            painter.setFillColor(frontColor);
            painter.fillRoundRect(x, y, width, height, length, length);
        }

        // The rounded outline uses shadowColor and is skipped when it is -1; corner radius is
        // three fifths of the height.
        if (shadowColor != -1) {
            painter.setFillColor(shadowColor);
            painter.strokeRoundRect(x, y, width, height, length, length);
        }

        // The text is drawn in backColor, inset by penalty from the left and an eighth of a line
        // from the top.
        painter.setFillColor(backColor);
        painter.drawTextAligned(text, x + penalty, y + h / 8, 20);
    }

    public static boolean writeFileBytes(String fileName, byte[] data, boolean encrypt) {
        // Writes the whole array, from offset 0 to data.length.
        return writeFileEncrypted(fileName, data, 0, data.length, encrypt);
    }

    public static IntRect drawLabel(CanvasPainter g, int x, int y, String name, int frontColor, int backColor, int shadowColor) {
        // Location 16 is bit 0x10 in drawBubble, which places the bubble above the point.
        return drawBubble(g, x, y, name, frontColor, backColor, shadowColor, 16);
    }

    public static Vector<String> splitString(String t, String c) {
        Vector<String> retValue = new Vector<>();
        String tt;
        if (t == null) {
            return retValue;
        }
        int offset = 0;

        // The search restarts one character after each match, so the separator is treated as one
        // character long; splitToList advances by the separator's full length.
        if ((offset = t.indexOf(c)) >= 0) {
            int i = 0;
            while (offset >= 0) {
                tt = t.substring(i, offset);
                retValue.addElement(tt);
                i = offset + 1;
                offset = t.indexOf(c, i);
            }
            // A trailing separator adds no empty last field: "a,b," gives [a, b], while ",a" gives
            // ["", a] and a null input gives an empty vector.
            if (i == t.length()) {
                return retValue;
            }
            t = t.substring(i, t.length());
        }
        retValue.addElement(t);
        return retValue;
    }

    public static IntRect drawBubble(CanvasPainter g, int x, int y, String name, int frontColor,
                                     int backColor, int shadowColor, int location) {
        FontCache f = g.getTextStyle();
        int lineHeight = f.getLineHeight();
        int penalty = lineHeight / 4;

        class Line {

            int width = 0;
            String text = "";
        }

        // wrap text
        int textW = 0;
        int textH = 0;
        Vector output = new Vector();
        Line line = new Line();
        // Splits into lines as drawCompass does, breaking only at '\r'.
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            int cw = f.charWidth(c);

            if (c == '\r') {
                if (line.width > textW) {
                    textW = line.width;
                }

                output.addElement(line);
                line = new Line();

                if (c != '\r') {
                    line.text += c;
                }
            } else {
                line.text += c;
                line.width += cw;
            }
        }

        // end
        if (line.width > textW) {
            textW = line.width;
        }

        output.addElement(line);

        // measure
        textW += penalty * 2;
        textH = output.size() * lineHeight;
        textH += penalty;

        // default color
        switch (GameEngine.RenderState.level) {
            case 0:
                if (shadowColor == -1) {
                    shadowColor = 0x505050;
                }
                if (frontColor == -1) {
                    frontColor = 0xe0e0ff;
                }
                if (backColor == -1) {
                    backColor = 0x404040;
                }
                break;
            case 1:
                if (shadowColor == -1) {
                    shadowColor = 0xe0e0e0;
                }
                if (frontColor == -1) {
                    frontColor = 0x202080;
                }
                if (backColor == -1) {
                    backColor = 0xd0d0d0;
                }
                break;
            case 2:
                if (shadowColor == -1) {
                    shadowColor = 0xffffff;
                }
                if (frontColor == -1) {
                    frontColor = 0x0;
                }
                break;
        }

        int left = 0;
        int top = 0;
        // The shadow colour fills both the pointer triangle and the tinted bubble body.
        g.setFillColor(shadowColor);

        // Bit 0x10 puts the bubble above the point with its pointer down to (x, y); bit 0x20
        // below. Example 0x10 with textH 30 and line height 12: top = y - 36, body bottom y - 6,
        // pointer base from x - 6 to x + 6.
        if ((location & 0x10) != 0) {
            left = x - textW / 2;
            top = y - (textH + lineHeight / 2);
            int height = top + textH;
            g.fillTriangle(x, y,
                    x - lineHeight / 2, top + textH,
                    x + lineHeight / 2, top + textH);

            g.tintRect(left, top, textW, textH);
            if (backColor != -1) {
                // outline of the bubble bottom and the pointer
                int s = GameEngine.lineHeight / 3 + 1;
                g.setFillColor(backColor);
                PathDrawer.drawLine(g, left + textW, height, x + lineHeight / 2, height, s);
                PathDrawer.drawLine(g, left, height, x - lineHeight / 2, height, s);
                PathDrawer.drawLine(g, x, y, x - lineHeight / 2, height, s);
                PathDrawer.drawLine(g, x, y, x + lineHeight / 2, height, s);
            }
        } else if ((location & 0x20) != 0) {
            left = x - textW / 2;
            top = y + lineHeight / 2;
            g.fillTriangle(x, y,
                    x - lineHeight / 2, top,
                    x + lineHeight / 2, top);

            g.tintRect(left, top, textW, textH);
            if (backColor != -1) {
                // outline of the bubble top and the pointer
                int s = GameEngine.lineHeight / 3 + 1;
                g.setFillColor(backColor);
                PathDrawer.drawLine(g, left + textW, top, x + lineHeight / 2, top, s);
                PathDrawer.drawLine(g, left, top, x - lineHeight / 2, top, s);
                PathDrawer.drawLine(g, x, y, x - lineHeight / 2, top, s);
                PathDrawer.drawLine(g, x, y, x + lineHeight / 2, top, s);
            }
        }

        // texts
        for (int i = 0; i < output.size(); i++) {
            line = (Line) output.elementAt(i);

            // Lines stack one font line height apart inside the bubble, with a thinner shadow
            // width than drawCompass uses.
            PathDrawer.drawPlainText(g, line.text, shadowColor, frontColor, penalty / 4 + 1,
                    left + penalty, top + lineHeight * i + penalty / 2, 20);
        }

        return new IntRect(left, top, textW, textH);
    }

    public static String[] splitByChar(String name, char c) {
        Vector v = new Vector();

        int i = 0, j = 0, n = name.length();
        while (j < n) {
            char d = name.charAt(j);
            // Every occurrence splits and empty fields are kept, so "a,,b," gives [a, "", b, ""]
            // and "" gives [""].
            if (d == c) {
                String s = new String(name.substring(i, j));
                v.addElement(s);
                i = j + 1;
            }
            j++;
        }
        String s = new String(name.substring(i, j));
        v.addElement(s);

        String[] arr = new String[v.size()];
        v.copyInto(arr);
        v.removeAllElements();
        return arr;
    }

    public static Vector splitEscaped(char separator, String name) {
        Vector ret = new Vector();
        StringBuffer adhoc = new StringBuffer();

        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c == separator) {
                ret.addElement(adhoc.toString());
                adhoc.setLength(0);
            } else {
                // A backslash makes the next character literal, so a separator can appear inside a
                // field; the input must not end with a single backslash, since reading past the
                // end throws.
                if (c == '\\') {
                    c = name.charAt(++i);
                }
                adhoc.append(c);
            }
        }

        // An empty last field is not added, so "a-" gives [a] while "a--b" gives [a, "", b].
        if (adhoc.length() > 0) {
            ret.addElement(adhoc.toString());
        }

        return ret;
    }

    public static String[] splitByAnyChar(String name, char[] cv) {
        Vector v = new Vector();

        int i = 0, j = 0, n = name.length();
        while (j < n) {
            char d = name.charAt(j);
            // Any character in cv separates fields, and the inner loop skips directly following
            // separators, so "a, b" with ',' and ' ' gives [a, b].
            for (int k = 0; k < cv.length; k++) {
                if (d == cv[k]) {
                    String s = new String(name.substring(i, j));
                    v.addElement(s);
                    i = j + 1;
                    while (j < n - 1) {
                        char e = name.charAt(j + 1);
                        boolean un = false;
                        for (int l = 0; l < cv.length; l++) {
                            if (e == cv[l]) {
                                un = true;
                            }
                        }

                        if (un) {
                            j++;
                        } else {
                            i = j + 1;
                            break;
                        }
                    }
                    break;
                }
            }
            j++;
        }
        // A single separator at the end leaves an empty last field, e.g. "a," gives [a, ""].
        String s = new String(name.substring(i, j));
        v.addElement(s);

        String[] arr = new String[v.size()];
        v.copyInto(arr);
        v.removeAllElements();
        return arr;
    }

    public static void drawHighlight(CanvasPainter g, int x, int y, int w, int h) {
        // Tints with the engine's shared shadow colour rather than a caller-chosen one.
        g.setFillColor(GameEngine.shadowColor);
        g.tintRect(x, y, w, h);
    }

    public static ArrayList<String> splitToList(String t, String c) {
        ArrayList<String> al = new ArrayList<>();
        String tt;
        // The separator's full length is skipped after each match, so "a::b" with "::" gives [a,
        // b]; c must not be empty.
        int size = c.length();
        if (t == null) {
            return al;
        }
        int offset = 0;
        if ((offset = t.indexOf(c)) >= 0) {
            int i = 0;
            while (offset >= 0) {
                tt = t.substring(i, offset);
                al.add(tt);
                i = offset + size;
                offset = t.indexOf(c, i);
            }
            // A trailing separator adds no empty last field, as in splitString.
            if (i == t.length()) {
                return al;
            }
            t = t.substring(i, t.length());
        }
        al.add(t);
        return al;
    }

    public static void drawSafe(CanvasPainter g, int x, int y, int width, int height, int rgb) {
        try {
            // Exceptions from the painter are logged as -1062 and not rethrown.
            g.setFillColor(rgb);
            g.tintRect(x, y, width, height);
        } catch (Exception e) {
            GameEngine.logError(-1062, e);
        }
    }

    public static boolean equalsNullSafe(String a, String b) {
        // Null counts as the empty string, so null equals "" and two nulls are equal.
        if (a == null) {
            a = "";
        }

        if (b == null) {
            b = "";
        }

        return (a.equals(b));
    }

    /* The names the callers use for the members above. */

    public static String[] split(String s, char c) { return splitByChar(s, c); }
    public static String[] splitStrings(String s, char c) { return splitByChar(s, c); }
    public static String[] splitFields(String s, char c) { return splitByChar(s, c); }
    public static String[] splitOn(String s, char c) { return splitByChar(s, c); }
    public static String[] splitToArray(String s, char c) { return splitByChar(s, c); }
    /**
     * The split overloads differ by argument type: a char keeps empty fields, a char array
     * collapses runs of separators, a String splits on a substring, and a char first honours
     * backslash escapes.
     */
    public static String[] split(String s, char[] cv) { return splitByAnyChar(s, cv); }
    public static String[] splitAny(String s, char[] cv) { return splitByAnyChar(s, cv); }
    public static String[] splitAny(String s, String chars) { return splitByAnyChar(s, chars.toCharArray()); }
    public static Vector split(String s, String c) { return splitString(s, c); }
    public static Vector split(char separator, String s) { return splitEscaped(separator, s); }
    public static Vector splitVector(char separator, String s) { return splitEscaped(separator, s); }
    public static Vector splitToVector(char separator, String s) { return splitEscaped(separator, s); }
    public static Vector splitEntries(char separator, String s) { return splitEscaped(separator, s); }
    public static String join(char separator, Vector v) { return joinEscaped(separator, v); }
    public static String joinWithSeparator(char separator, Vector v) { return joinEscaped(separator, v); }
    /**
     * A range that stops before the vector's end leaves a trailing separator, as joinEscapedRange
     * does.
     */
    public static String join(char separator, Vector v, int start, int len) { return joinEscapedRange(separator, v, start, len); }

    public static byte[] readFile(String fileName) { return readStoredBytes(fileName); }
    public static byte[] readBytes(String fileName) { return readStoredBytes(fileName); }
    /**
     * The flag sets the search order: true tries local storage before the classpath.
     */
    public static byte[] readBytes(String fileName, boolean checkLocal) { return loadResource(fileName, checkLocal); }
    public static byte[] readAsset(String fileName, boolean checkLocal) { return loadResource(fileName, checkLocal); }
    public static byte[] readResource(String fileName) { return loadResourceBytes(fileName); }
    public static String readResourceText(String fileName) { return loadResourceString(fileName); }
    public static String readString(String fileName) { return readFileText(fileName); }
    public static String readTextFile(String fileName) { return readFileText(fileName); }
    public static String readStoredText(String fileName) { return readFileText(fileName); }

    /** A stored file first, else the resource of that name. */
    public static String readText(String fileName) {
        // Names without a leading '/' try storage first and then the classpath; names with one try
        // the classpath first.
        byte[] b = loadResource(fileName, !fileName.startsWith("/"));
        try {
            return b == null ? null : new String(b, "UTF-8");
        } catch (Exception e) {
            GameEngine.logError(-1053, e);
        }
        return null;
    }

    public static byte[] readBytes(InputStream is) { return readAllBytes(is); }
    /**
     * saveFile masks the stored text, while the two-argument writeFile, writeText, saveText and
     * writeString below write it plain.
     */
    public static boolean saveFile(String fileName, String text) { return matchesEncrypted(fileName, text); }
    public static boolean saveTextFile(String fileName, String text, boolean encrypt) { return matchesEncryptedEx(fileName, text, encrypt); }
    public static String formatDecimal(double value, int fractionSize) { return formatFixed(value, fractionSize); }
    public static boolean writeFile(String fileName, byte[] data) { return writeFileBytes(fileName, data, false); }
    public static boolean writeBytes(String fileName, byte[] data) { return writeFileBytes(fileName, data, false); }
    public static boolean saveBytes(String fileName, byte[] data, boolean encrypt) { return writeFileBytes(fileName, data, encrypt); }
    public static boolean writeFile(String fileName, String text) { return matchesEncryptedEx(fileName, text, false); }
    public static boolean writeText(String fileName, String text) { return matchesEncryptedEx(fileName, text, false); }
    public static boolean saveText(String fileName, String text) { return matchesEncryptedEx(fileName, text, false); }
    public static boolean writeString(String fileName, String text) { return matchesEncryptedEx(fileName, text, false); }
    public static boolean writeString(String fileName, String text, boolean encrypt) { return matchesEncryptedEx(fileName, text, encrypt); }
    public static boolean writeTextFile(String fileName, String text, boolean encrypt) { return matchesEncryptedEx(fileName, text, encrypt); }

    public static ProgressDialog loadPage(String text, int timeout) { return openStream(text, timeout); }
    /**
     * Opens a countdown dialog through openMediaOptional; it reads no text.
     */
    public static ProgressDialog readText(String text, int timeout, boolean save) { return openMediaOptional(text, timeout, save); }

    /**
     * These int readers and writers are big-endian, unlike bytesToInt and readIntLE.
     */
    public static int readInt(byte[] buf, int offset) { return bytesToIntBE(buf, offset); }
    public static int getInt(byte[] buf, int offset) { return bytesToIntBE(buf, offset); }
    public static int readIntAt(byte[] buf, int offset) { return bytesToIntBE(buf, offset); }
    public static int readChecksum(byte[] buf, int offset) { return bytesToIntBE(buf, offset); }
    public static void writeInt(byte[] buf, int offset, int v) { writeIntBE(buf, offset, v); }
    public static void putInt(byte[] buf, int offset, int v) { writeIntBE(buf, offset, v); }
    public static void writeIntAt(byte[] buf, int offset, int v) { writeIntBE(buf, offset, v); }
    /**
     * readShort and getShort are signed and readUShort unsigned: bytes FF FE give -2 and 65534.
     */
    public static short readShort(byte[] buf, int offset) { return (short) bytesToShortBE(buf, offset); }
    public static short getShort(byte[] buf, int offset) { return (short) bytesToShortBE(buf, offset); }
    public static int readUShort(byte[] buf, int offset) { return bytesToShortBE(buf, offset); }
    public static int readUnsignedShort(byte[] buf, int offset) { return bytesToShortBE(buf, offset); }
    public static void writeShort(byte[] buf, int offset, short v) { writeShortBE(buf, offset, v); }
    public static void putShort(byte[] buf, int offset, short v) { writeShortBE(buf, offset, v); }
    public static short getShortLE(byte[] buf, int offset) { return (short) bytesToShortLE(buf, offset); }
    public static void putShortLE(byte[] buf, int offset, short v) { writeShortLE(buf, offset, v); }
    /**
     * Returns the byte as 0 to 255 rather than as a signed value.
     */
    public static int byteAt(byte[] buf, int offset) { return buf[offset] & 0xff; }

    /**
     * These scale aliases pass back the original image when resizing fails.
     */
    public static BitmapHolder scale(BitmapHolder image, int width, int height) { return resizeImage(image, width, height); }
    public static BitmapHolder scaleImage(BitmapHolder image, int width, int height) { return resizeImage(image, width, height); }
    public static BitmapHolder scaleBitmap(BitmapHolder image, int width, int height) { return resizeImage(image, width, height); }
    public static BitmapHolder resize(BitmapHolder image, int width, int height) { return resizeImage(image, width, height); }
    public static BitmapHolder grayOut(BitmapHolder image) { return toGrayscale(image); }
    public static BitmapHolder createDisabledImage(BitmapHolder image) { return toGrayscale(image); }

    /** A darker copy, drawn while a control is held down. */
    public static BitmapHolder createPressedImage(BitmapHolder original) {
        final int width = original.getWidth(), height = original.getHeight();
        int[] pixels = new int[width * height];
        original.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            // Each colour channel is scaled by 3/4 with integer division and alpha is kept, so
            // 0xFF8040C8 becomes 0xFF603096.
            pixels[i] = (p & 0xff000000) | ((((p >> 16) & 0xff) * 3 / 4) << 16) | ((((p >> 8) & 0xff) * 3 / 4) << 8) | ((p & 0xff) * 3 / 4);
        }
        return BitmapHolder.fromPixels(pixels, width, height, true);
    }

    /** A mutable copy; the image itself stays as it is (clone may share its bitmap, and makeMutable recycles that). */
    public static BitmapHolder toMutable(BitmapHolder image) {
        // copy builds a separate ARGB_8888 bitmap with mutable set to true, leaving the source
        // bitmap as it was.
        return new BitmapHolder(image.getBitmap().copy(android.graphics.Bitmap.Config.ARGB_8888, true));
    }

    /**
     * Produces the inverted gray values of grayscaleInPlace, not a plain colour inversion.
     */
    public static void invertColors(int[] pixels) { grayscaleInPlace(pixels); }
    /**
     * The result carries no alpha byte, as invertColor drops it.
     */
    public static int contrastColor(int color) { return invertColor(color); }
    /**
     * Accepts only data that passes the PNG signature and chunk CRC checks.
     */
    public static boolean isImageData(byte[] buf, int offset, int len) { return isValidPng(buf, offset, len); }

    public static void fillShade(CanvasPainter p, IntRect r, int color) { drawAt(p, r, color); }
    public static void fillRectAlpha(CanvasPainter g, int x, int y, int w, int h, int color) { drawSafe(g, x, y, w, h, color); }
    public static void fillTranslucentRect(CanvasPainter g, int x, int y, int w, int h) { drawHighlight(g, x, y, w, h); }
    /** A panel's plain background in the engine's panel colour (GameEngine.panelColor), under dark text. */
    public static void drawPanelBackground(CanvasPainter g, int x, int y, int w, int h) { g.setFillColor(GameEngine.panelColor); g.fillRect(x, y, w, h); }
    public static void drawBitmap(CanvasPainter p, BitmapHolder image, int x, int y, int anchor) { drawImageOrMissing(p, image, x, y, anchor); }
    /**
     * Both forms draw a bubble placed above the point.
     */
    public static IntRect drawOutlinedText(CanvasPainter g, int x, int y, String text, int front, int back, int shadow) { return drawLabel(g, x, y, text, front, back, shadow); }
    public static IntRect drawCenteredLabel(CanvasPainter g, int x, int y, String text, int front, int back, int shadow) { return drawLabel(g, x, y, text, front, back, shadow); }
    /**
     * The anchor is used as drawBubble's location, so only bits 0x10 and 0x20 select where the
     * bubble goes.
     */
    public static IntRect drawWrappedLabel(CanvasPainter g, int x, int y, int anchor, String text, int front, int back, int shadow) { return drawBubble(g, x, y, text, front, back, shadow, anchor); }
    /**
     * These overloads draw a single-line rounded text box; the IntRect overloads of the same names
     * draw a bubble.
     */
    public static void drawTextLine(CanvasPainter g, String text, int x, int y, int align, int front, int back, int shadow) { drawTextWithIcon(g, text, x, y, align, front, back, shadow); }
    public static void drawOutlinedText(CanvasPainter g, String text, int x, int y, int align, int front, int back, int shadow) { drawTextWithIcon(g, text, x, y, align, front, back, shadow); }
    public static void drawLabel(CanvasPainter g, String text, int x, int y, int align, int front, int back, int shadow) { drawTextWithIcon(g, text, x, y, align, front, back, shadow); }
    public static void drawString(CanvasPainter g, String text, int x, int y, int align, int front, int back, int shadow) { drawTextWithIcon(g, text, x, y, align, front, back, shadow); }
    /**
     * A width of 1 draws a plain line with no head.
     */
    public static void drawConnector(CanvasPainter g, int x1, int y1, int x2, int y2, int line, boolean headed) { drawArrow(g, x1, y1, x2, y2, line, headed); }
    public static void drawThickLine(CanvasPainter g, int x1, int y1, int x2, int y2, int line, boolean headed) { drawArrow(g, x1, y1, x2, y2, line, headed); }
    /**
     * All three names return the point of the segment nearest to (px, py), as an endpoint or the
     * rounded projection.
     */
    public static IntPoint closestPointOnSegment(int px, int py, int x1, int y1, int x2, int y2) { return nearestPointOnSegment(px, py, x1, y1, x2, y2); }
    public static IntPoint projectOnSegment(int px, int py, int x1, int y1, int x2, int y2) { return nearestPointOnSegment(px, py, x1, y1, x2, y2); }
    public static IntPoint projectPoint(int px, int py, int x1, int y1, int x2, int y2) { return nearestPointOnSegment(px, py, x1, y1, x2, y2); }
    public static void rotateDoublePoint(DoublePoint p, DoublePoint origin, int deg) { rotatePoint(p, origin, deg); }

    public static String formatDistance(double km) { return formatDistanceLong(km); }
    public static String formatKm(double km) { return formatDistanceLong(km); }
    public static String[] formatDistance(double km, boolean symbol) { return formatDistanceText(km, symbol); }
    public static String[] splitDistance(double km, boolean symbol) { return formatDistanceText(km, symbol); }
    public static String[] formatDecimalParts(double km, boolean symbol) { return formatDistanceText(km, symbol); }
    /**
     * Delegates to formatLengthText, taking an integer length rather than a speed.
     */
    public static String[] formatSpeed(int len, boolean symbol) { return formatLengthText(len, symbol); }
    public static String[] formatIntParts(int len, boolean symbol) { return formatLengthText(len, symbol); }
    /**
     * Builds a spoken count with a unit name, not a distance.
     */
    public static String formatDistance(int value, int unitId) { return formatCountLabel(value, unitId); }
    public static String formatNumber(double value, int fractionSize) { return formatFixed(value, fractionSize); }
    public static String formatSize(long size) { return formatFileSize(size); }
    public static String distanceWord(double km) { return formatDistanceSpoken(km); }
    /**
     * Speaks an integer length through formatLengthSpoken.
     */
    public static String durationWord(int len) { return formatLengthSpoken(len); }
    public static String hourWord(String number) { return numberToText(number); }
    /**
     * Uses the trimmed variant, which pads or strips a leading zero by language.
     */
    public static String minuteWord(String number) { return numberToTextTrimmed(number); }
    public static String localizeNumber(String number) { return numberToText(number); }
    /**
     * Returns the altitude estimate of pressureToAltitude.
     */
    public static int toHeading(int pressure) { return pressureToAltitude(pressure); }

    public static int parseInt(String number, int defval) { return parseIntOr(number, defval); }
    public static int parseIntOrDefault(String number, int defval) { return parseIntOr(number, defval); }
    public static double parseDoubleOrDefault(String number, double defval) { return parseDoubleOr(number, defval); }
    /**
     * Accepts the empty string, as isDigits does.
     */
    public static boolean isNumeric(String s) { return isDigits(s); }
    public static boolean isValidPhone(String s) { return isPhoneNumber(s); }
    public static boolean isValidName(String s) { return isValidFileName(s); }
    public static String trimTo(String s, int len) { return truncateText(s, len); }
    /**
     * These treat null like the empty string.
     */
    public static boolean sameText(String a, String b) { return equalsNullSafe(a, b); }
    public static boolean equalsSafe(String a, String b) { return equalsNullSafe(a, b); }
    public static boolean safeEquals(String a, String b) { return equalsNullSafe(a, b); }
    public static String escape(String s) { return escapeXml(s); }
    public static String encodeString(String s) { return packString(s); }
    /**
     * decodeString and decodeValue return null when decoding fails, whereas encodeString returns
     * the empty string.
     */
    public static String decodeString(String s) { return unpackString(s); }
    public static String decodeValue(String s) { return unpackString(s); }

    /** Hidden names, such as ".nomedia", are the system's. */
    public static boolean isSystemPath(String name) {
        // True for a name starting with '.' or with any segment that starts with '.', e.g.
        // "maps/.cache/x", "./x" and "../x", while "a.b/c" is false.
        return name.startsWith(".") || name.indexOf("/.") >= 0;
    }

    /**
     * Returns the horizontal advance for the next digit.
     */
    public static int drawDigit(CanvasPainter painter, char c, int x, int y, int height, int thick) { return drawSevenSegment(painter, c, x, y, height, thick); }
    public static void showDialog(String title, String text, int timeout) { ProgressDialog.showTimedDialog(null, title, text, 0, timeout); }
    public static void showToast(String text) { showMessage(text); }
    public static void toast(String text) { showMessage(text); }
    public static void showAlert(String text) { showMessage(text); }
    public static void showError(String text) { showMessage(text); }
    public static void showNotice(String text) { showMessage(text); }
    /**
     * Integer division turns milliseconds into whole seconds, so 2500 gives 2 and anything under
     * 1000 gives 0.
     */
    public static void showTimedMessage(String text, int millis) { GameEngine.showTimedMessage(text, millis / 1000, false); }
}
