// Stand-in for an "MR" Bluetooth GPS receiver (a device, not rebuilt): it speaks the link protocol
// the app's GpsBluetoothConnection and SentenceDispatcher expect, over the two streams of one
// serial link. It answers the handshake ($GPSQOK -> $GPSROK) and the version query ($GPSQVER ->
// $GPSRVER with its model and settings), notes $GPOUT,1 / $GPOUT,0 (whether the app takes its
// positions: the app still watches the fixes for activity), and sends a fix once a second as $GPRMC
// and $GPGGA, with its eight satellites in view as two $GPGSV. Every fifth second it reports its
// status ($MRRSI: signal, mode, ..., the ICCID of its SIM card, battery), and it answers the
// highlight command ($GPSHL) that ends a registration by echoing it. It keeps a log of pages that
// "magic sync" pulls: $GPSSYN,n answers $GPSBUF,n, with page n (length low byte first, payload,
// CRC-32 high byte first; backslash, CR and LF escaped by a backslash), and an empty page after the
// last. As a device logs its track, it logs each fix it reports, from its start, connected or not:
// a track page of up to 60 fixes (little-endian: the first as four ints, time in seconds, latitude
// and longitude in 1/100000 degree, altitude in metres; each next one as a record of type 3, its
// time step in 30 bits and the three values whole). The host (a test or the start launcher)
// connects it to the socket streams Robolectric hands the app.
package standin;

import app.util.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;
import java.util.zip.CRC32;
import java.util.Locale;
import java.util.TimeZone;

public class MrGpsDevice {
    private final InputStream fromApp;
    private final OutputStream toApp;
    private volatile double latitude;
    private volatile double longitude;
    private volatile double altitude = 50.0;
    private volatile boolean output = true;
    private volatile boolean running;
    /**
     * The version report: protocol 5_1 is model MR51; the rest are key=value settings, its numeric id (UI, which the app
     * registers it under) among them, and that it takes ALP aiding data (ALP=1) and the version of the data it holds (ALPV).
     */
    private volatile String versionReport = "$GPSRVER,5_1,1_0,ID=1001,UI=1001,NAV=1,REC=1,PW=84,ALP=1,ALPV=0";
    /** The ICCID of its SIM card, reported in $MRRSI. */
    public static final String ICCID = "89860112345678901234";
    /** Satellites in view: PRN, elevation, azimuth, SNR. */
    static final int[][] SATELLITES = {{2, 62, 312, 44}, {5, 48, 45, 41}, {7, 33, 128, 38}, {9, 17, 270, 30},
            {13, 71, 190, 46}, {16, 24, 80, 33}, {20, 40, 230, 39}, {30, 11, 155, 26}};
    /** Logged pages for magic sync, and every command line received. */
    private final List<byte[]> log = new Vector<>();
    /** The track page being filled, its place in the log (open while it is the last page), its fix count and last time. */
    private ByteArrayOutputStream trackPage;
    private int trackIndex = -1, trackFixes;
    private long lastFixTime;
    public final List<String> received = new Vector<>();

    /** latitude and longitude in degrees north and east. */
    public MrGpsDevice(InputStream fromApp, OutputStream toApp, double latitude, double longitude) {
        this.fromApp = fromApp;
        this.toApp = toApp;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public void setPosition(double latitude, double longitude, double altitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
    }

    public void setVersionReport(String versionReport) {
        this.versionReport = versionReport;
    }

    /** Whether the app last asked for positions ($GPOUT,1). */
    public boolean isOutputOn() {
        return output;
    }

    /** Sends a line of its own, as a debug report ("$DEBUG|...") or a radio status. */
    public void sendLine(String line) throws IOException {
        reply(line);
    }

    /** Adds a page of logged data that the next magic sync pulls. */
    public synchronized void addLogPage(byte[] payload) {
        log.add(payload);
    }

    /**
     * Hears another unit's position report over its radio (the unit's id, latitude and longitude in degrees) and logs
     * it as a record page for the next magic sync: a zero word (a record list), then the record: its length, the unit's
     * id, two spare bytes and a tag 17 of 16 bytes (the unit's version word, 0 as none was reported, the time in
     * seconds, then its position x and y in 1/100000 degree), all little-endian.
     */
    public synchronized void hearUnit(int id, double latitude, double longitude) {
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        for (int v : new int[] {0, 24, id}) littleEndian(page, v);
        page.write(new byte[] {0, 0, 17, 16}, 0, 4);
        for (int v : new int[] {0, (int) (System.currentTimeMillis() / 1000), (int) Math.round(longitude * 100000), (int) Math.round(latitude * 100000)}) littleEndian(page, v);
        log.add(page.toByteArray());
    }

    public void start() {
        running = true;
        Thread commands = new Thread(this::readCommands, "MrGpsDevice-commands");
        commands.setDaemon(true);
        commands.start();
        Thread fixes = new Thread(this::sendFixes, "MrGpsDevice-fixes");
        fixes.setDaemon(true);
        fixes.start();
    }

    public void stop() {
        running = false;
    }

    private void readCommands() {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        try {
            int b;
            while (running && (b = fromApp.read()) >= 0) {
                if (b == '\\') { // an escaped byte of a binary frame: kept with its backslash, it ends no line
                    line.write(b);
                    line.write(fromApp.read());
                    continue;
                }
                if (b == '\n' && line.toString(StandardCharsets.ISO_8859_1).startsWith("$GPSALP,")) {
                    aidingBlock(line.toByteArray());
                    line.reset();
                    continue;
                }
                if (b == '\n') {
                    handle(new String(line.toByteArray(), StandardCharsets.US_ASCII).trim());
                    line.reset();
                } else {
                    line.write(b);
                }
            }
        } catch (IOException e) {
            // the link closed
        }
        running = false;
    }

    /** Answers one command line from the app. */
    void handle(String command) throws IOException {
        received.add(command);
        reply("$DEBUG|RX " + command); // its debug report of what it received
        if (command.startsWith("$GPSQOK")) {
            reply("$GPSROK,");
        } else if (command.startsWith("$GPSQVER")) {
            reply(versionReport);
        } else if (command.startsWith("$GPSHL")) {
            reply(command.trim());
        } else if (command.startsWith("$GPOUT,")) {
            output = command.startsWith("$GPOUT,1");
        } else if (command.startsWith("$TRQRY,")) {
            trackQuery(command.split(","));
        } else if (command.startsWith("$TRDWN,")) {
            trackRecord(Integer.parseInt(command.split(",")[1].trim()));
        } else if (command.startsWith("$GPSSYN,")) {
            int seq = Integer.parseInt(command.split(",")[1].trim());
            sendFrame("$GPSBUF," + seq + ",", seq < log.size() ? log.get(seq) : new byte[0]);
        }
    }

    private void sendFixes() {
        while (running) {
            try {
                {
                    Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
                    String time = String.format(Locale.US, "%02d%02d%02d.00", now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND));
                    String date = String.format(Locale.US, "%02d%02d%02d", now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.MONTH) + 1, now.get(Calendar.YEAR) % 100);
                    String lat = nmeaAngle(latitude, 2);
                    String lon = nmeaAngle(longitude, 3);
                    send("$GPRMC," + time + ",A," + lat + ",N," + lon + ",E,0.0,0.0," + date + ",0.0,E,A");
                    send(String.format(Locale.US, "$GPGGA,%s,%s,N,%s,E,1,08,1.0,%.1f,M,0.0,M,,", time, lat, lon, altitude));
                    logFix(now.getTimeInMillis() / 1000);
                    for (int part = 0; part < 2; part++) {
                        StringBuilder gsv = new StringBuilder("$GPGSV,2," + (part + 1) + ",08");
                        for (int[] sat : java.util.Arrays.copyOfRange(SATELLITES, part * 4, part * 4 + 4)) {
                            gsv.append(String.format(Locale.US, ",%02d,%02d,%03d,%02d", sat[0], sat[1], sat[2], sat[3]));
                        }
                        send(gsv.toString());
                    }
                    if (now.get(Calendar.SECOND) % 5 == 0) {
                        reply("$MRRSI,25,1,0,215,8,0,0,550,0,0," + ICCID + ",84");
                    }
                }
                Thread.sleep(1000);
            } catch (InterruptedException | IOException e) {
                running = false;
            }
        }
    }

    /** Adds the fix just reported to the track log: to the open page, or a new page once that holds 60. */
    private synchronized void logFix(long seconds) {
        int[] values = {(int) Math.round(latitude * 100000), (int) Math.round(longitude * 100000), (int) Math.round(altitude)};
        ByteArrayOutputStream page = trackPage;
        if (page == null || trackIndex != log.size() - 1 || trackFixes == 60) {
            page = trackPage = new ByteArrayOutputStream();
            trackFixes = 0;
            littleEndian(page, (int) seconds);
        } else {
            int step = (int) (seconds - lastFixTime);
            page.write((step & 63) << 2 | 3);
            page.write(step >> 6);
            page.write(step >> 14);
            page.write(step >> 22);
        }
        for (int v : values) littleEndian(page, v);
        trackFixes++;
        lastFixTime = seconds;
        fixes.add(new int[] {(int) seconds, values[0], values[1], values[2]});
        if (trackFixes == 1) {
            trackIndex = log.size();
            log.add(page.toByteArray());
        } else {
            log.set(trackIndex, page.toByteArray());
        }
    }

    /** The fixes it logged, in order: time in seconds, latitude, longitude, altitude (as in its track pages); record n of the track download is fix n. */
    private final List<int[]> fixes = new Vector<>();

    /** $TRQRY,start,end,...: the first record and the number of logged fixes from start (seconds) to before end, as $TRQRS,first,count. */
    private void trackQuery(String[] fields) throws IOException {
        long start = Long.parseLong(fields[1].trim()), end = Long.parseLong(fields[2].trim());
        int first = 0, count = 0;
        synchronized (fixes) {
            for (int i = 0; i < fixes.size(); i++) {
                if (fixes.get(i)[0] >= start && fixes.get(i)[0] < end && count++ == 0) first = i;
            }
        }
        reply("$TRQRS," + first + "," + count);
    }

    /**
     * $TRDWN,n: record n, fix n of its log, as $TRDWN,n, then its length (two bytes, low first), the record and its
     * CRC-32 (high byte first); backslash, CR and LF escaped by a backslash. A record is a bit-packed point (the app's
     * BitWriter numbers: 0 for an absolute point, then time, latitude, longitude, altitude, pressure, temperature,
     * satellites, HDOP and VDOP; what it doesn't measure is 0) and the end mark.
     */
    private void trackRecord(int n) throws IOException {
        if (n < 0 || n >= fixes.size()) return;
        int[] fix = fixes.get(n);
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        app.util.BitWriter bits = new app.util.BitWriter(record);
        for (int v : new int[] {0, fix[0], fix[1], fix[2], fix[3], 0, 0, SATELLITES.length, 0, 0}) bits.writeVarInt(v);
        bits.writeEnd();
        sendFrame("$TRDWN," + n + ",", record.toByteArray());
    }

    /**
     * Sends a binary frame: the head, then the page's length (two bytes, low first), the page and its CRC-32 (high byte
     * first), each backslash, CR and LF escaped by a backslash, then CR LF.
     */
    private void sendFrame(String head, byte[] page) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(page);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(page.length);
        body.write(page.length >> 8);
        body.write(page);
        for (int shift = 24; shift >= 0; shift -= 8) body.write((int) (crc.getValue() >> shift));
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(head.getBytes(StandardCharsets.US_ASCII));
        for (byte b : body.toByteArray()) {
            if (b == '\\' || b == '\r' || b == '\n') frame.write('\\');
            frame.write(b);
        }
        frame.write('\r');
        frame.write('\n');
        synchronized (this) {
            toApp.write(frame.toByteArray());
            toApp.flush();
        }
    }

    /** The aiding upload being received (its blocks put together, scrambling undone), and the aiding data last taken whole. */
    private byte[] aidingUpload;
    public volatile byte[] aiding;

    /**
     * One block of the aiding upload: $GPSALP, then (each byte after a backslash taken as it is) the upload's whole length
     * and the block's number (four bytes each, low first), the block (2048 bytes of the upload, each four XORed with 96 33
     * 79 53) and its check (the XOR of every fourth byte, four bytes), CR. A bad check asks for the block again (-2); a
     * block gives the share received in tenths; the last one checks the whole upload (its CRC-32, high byte first, in its
     * last four bytes, over all but its last eight; then the header "ALP@", version, length, high bytes first) and takes
     * its data (10), reporting the version as its ALPV from then on, or refuses it (-3).
     */
    private void aidingBlock(byte[] frame) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = "$GPSALP,".length(); i < frame.length - 1; i++) { // the last byte is the CR
            if (frame[i] == '\\') i++;
            body.write(frame[i]);
        }
        byte[] b = body.toByteArray();
        int total = FileUtil.bytesToInt(b, 0), index = FileUtil.bytesToInt(b, 4), length = b.length - 12, check = 0;
        received.add("$GPSALP," + index);
        for (int i = 0; i < length; i += 4) check ^= b[8 + i] & 0xFF;
        if (check != FileUtil.bytesToInt(b, b.length - 4) || total < 20 || index * 2048 + length > total) {
            reply("$GPSALP,-2");
            return;
        }
        if (aidingUpload == null || aidingUpload.length != total) aidingUpload = new byte[total];
        final int[] key = {0x96, 0x33, 0x79, 0x53};
        for (int i = 0; i < length; i++) aidingUpload[index * 2048 + i] = (byte) (b[8 + i] ^ key[i % 4]);
        if (index * 2048 + length < total) {
            reply(String.format(Locale.US, "$GPSALP,%.1f", 10.0 * (index * 2048 + length) / total));
            return;
        }
        byte[] up = aidingUpload;
        aidingUpload = null;
        CRC32 crc = new CRC32();
        crc.update(up, 0, total - 8);
        int size = FileUtil.bytesToIntBE(up, 8);
        if ((int) crc.getValue() != FileUtil.bytesToIntBE(up, total - 4) || FileUtil.bytesToIntBE(up, 0) != 0x414C5040 || size < 0 || size > total - 20) {
            reply("$GPSALP,-3");
            return;
        }
        aiding = java.util.Arrays.copyOfRange(up, 12, 12 + size);
        versionReport = versionReport.replaceAll("ALPV=-?\\d+", "ALPV=" + FileUtil.bytesToIntBE(up, 4));
        System.out.println("MrGpsDevice: took ALP aiding data, version " + FileUtil.bytesToIntBE(up, 4) + ", " + size + " bytes");
        reply("$GPSALP,10");
    }

    private static void littleEndian(ByteArrayOutputStream out, int v) {
        for (int shift = 0; shift < 32; shift += 8) out.write(v >> shift);
    }

    /** Degrees as NMEA ddmm.mmmm (or dddmm.mmmm). */
    static String nmeaAngle(double degrees, int degreeDigits) {
        double abs = Math.abs(degrees);
        int whole = (int) abs;
        double minutes = (abs - whole) * 60.0;
        return String.format(Locale.US, "%0" + degreeDigits + "d%07.4f", whole, minutes);
    }

    /** Writes a device reply (no checksum) and CR LF, then, but for a debug report itself, its debug report of what it sent ($DEBUG|TX ...). */
    synchronized void reply(String sentence) throws IOException {
        toApp.write((sentence + "\r\n").getBytes(StandardCharsets.US_ASCII));
        if (!sentence.startsWith("$DEBUG|")) toApp.write(("$DEBUG|TX " + sentence + "\r\n").getBytes(StandardCharsets.US_ASCII));
        toApp.flush();
    }

    /** Writes an NMEA sentence with its checksum and CR LF. */
    synchronized void send(String sentence) throws IOException {
        int sum = 0;
        for (int i = 1; i < sentence.length(); i++) {
            sum ^= sentence.charAt(i);
        }
        String line = sentence + String.format(Locale.US, "*%02X\r\n", sum);
        toApp.write(line.getBytes(StandardCharsets.US_ASCII));
        toApp.flush();
    }
}
