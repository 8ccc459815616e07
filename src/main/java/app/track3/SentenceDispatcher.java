/*
 * Parses sentences that arrive over a GPS Bluetooth connection and sends each one to a handler
 * chosen by the letters after its leading '$'. handleSentence is the entry point. A reply with no
 * leading '$' drives a device-discovery list and a picker dialog. A '$' sentence is matched byte
 * by byte. Its handler then updates the owning GpsBluetoothConnection (fix, satellite table,
 * version, mode), passes the comma-split fields to every entry in owner.listeners, posts an
 * EventBus event, or hands binary payloads to voice, storage or sync code. Handlers without their
 * own try block let parse errors rise to handleSentence, which logs them.
 */
package app.track3;

import app.GameEngine;
import app.core.Crc32Calculator;
import app.geo.mark.NavigationEngine;
import app.gps.GpsSyncTask;
import app.gps.SatMessage;
import app.mqtt.VoiceSession;
import app.nav.SatelliteInfo;
import app.util.ByteReader;
import app.util.DateUtil;
import app.util.FileUtil;
import app.util.MathUtils;
import app.util.RecordStore;
import app.events.EventBus;
import ui.dialog.OptionList;
import ui.dialog.SelectionListener2;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Holds no parsing state of its own beyond the discovery list and the voice-packet timestamp.
 * Everything else is read from or written to the owner passed at construction.
 */
class SentenceDispatcher {
    /**
     * Filled between an "OK+DISCS" reply and the matching "OK+DISCE" reply. The picker dialog
     * reads this same Vector by index when a choice is confirmed, not a snapshot of it.
     */
    Vector<String> discoveredDevices = new Vector<>();
    /**
     * Starts at construction time and is reset only when a voice packet passes its parity check.
     * It is used solely to log the gap between good packets.
     */
    long lastPacketTime = System.currentTimeMillis();
    /**
     * Supplies the listener list, satellite table, flags such as showInfo and keepAlive, and the
     * methods that apply parsed fixes and versions.
     */
    GpsBluetoothConnection owner;

    SentenceDispatcher(GpsBluetoothConnection owner){
        this.owner = owner;
    }

    /**
     * Like the other broadcast methods, this passes the whole comma-split array, including index 0
     * (the sentence tag). No '*' checksum is stripped, so the last element may still carry it.
     */
    public void broadcastParams(String s) {
        String[] array = FileUtil.split(s, ',');
        for (int i = 0; i < owner.listeners.size(); ++i) {
            owner.listeners.get(i).handleFault(array);
        }
    }

    /**
     * Expects offset to point just past the seven-byte "$GPTVD," style header; handleSentence
     * passes 7 and n - 7. Bytes 0 to 3 are sequence, parity, type and payload length, and the
     * payload follows at offset + 4.
     */
    public void parseGptvdPacket(byte[] data, int offset, final int length) {
        try {
            final int seq = data[offset + 0] & 0xFF;
            final int parity = data[offset + 1] & 0xFF;
            final int type = data[offset + 2] & 0xFF;
            final int payloadLength = data[offset + 3] & 0xFF;
            // The parity is the XOR of every byte from index 2 up to length - 1, which covers
            // type, length, payload and any trailing bytes. For example, with type 0, length 1 and
            // payload 0x05, computed is 0 ^ 1 ^ 5 = 4. With a zero payload length the loop is
            // skipped, so the parity byte must be 0.
            int computed = 0;
            if (payloadLength != 0) {
                for (int i = 2; i < length; ++i) {
                    computed ^= data[offset + i];
                }
                // Bytes are signed, so XOR can sign-extend. Masking brings computed back into
                // 0..255 to match the unsigned parity byte.
                computed &= 0xFF;
            }
            if (parity != computed) {
                GameEngine.logWarning("parseGPTVD parity failed, seq=" + seq + " parity=" + parity + " type=" + type + " len=" + payloadLength + " , get " + computed);
            }
            else {
                GameEngine.logWarning("parseGPTVD  parity=" + parity + " type=" + type + " len=" + payloadLength + "seq=" + seq + " t=" + (System.currentTimeMillis() - lastPacketTime));
                // Updated only here, so the logged t value is the time since the previous packet
                // that passed parity.
                lastPacketTime = System.currentTimeMillis();
                // Type 0 and type 10 forward the payload slice to different VoiceSession senders,
                // and type 2 sends an identity without using the payload. Any other type is logged
                // and dropped.
                if (type == 0) {
                    VoiceSession.getInstance().sendVoiceFrame(data, offset + 4, payloadLength);
                }
                else if (type == 2) {
                    VoiceSession.getInstance().sendIdentity();
                }
                else if (type == 10) {
                    VoiceSession.getInstance().sendAudioFrame(data, offset + 4, payloadLength);
                }
            }
        }
        catch (Exception ex) {
            GameEngine.logException(ex);
        }
    }

    public void broadcastConfig(final String s) {
        final String[] split = FileUtil.split(s, ',');
        for (int i = 0; i < owner.listeners.size(); ++i) {
            owner.listeners.get(i).handleClear(split);
        }
    }

    /**
     * Fields 1 to 6 are required; Integer.parseInt throws if any is missing or non-numeric, and
     * the exception reaches handleSentence. Fields 7 to 12 are optional and default to 0, except
     * field 11, which defaults to an empty string.
     */
    public void broadcastSettings(final String s) {
        final String[] split = FileUtil.split(s, ',');
        final int field1 = Integer.parseInt(split[1]);
        final int field2 = Integer.parseInt(split[2]);
        final int field3 = Integer.parseInt(split[3]);
        final int field4 = Integer.parseInt(split[4]);
        final int field5 = Integer.parseInt(split[5]);
        final int field6 = Integer.parseInt(split[6]);
        int field7;
        if (split.length > 7) {
            field7 = Integer.parseInt(split[7]);
        }
        else {
            field7 = 0;
        }
        int field8;
        if (split.length > 8) {
            field8 = Integer.parseInt(split[8]);
        }
        else {
            field8 = 0;
        }
        int field9;
        if (split.length > 9) {
            field9 = Integer.parseInt(split[9]);
        }
        else {
            field9 = 0;
        }
        int field10;
        if (split.length > 10) {
            field10 = Integer.parseInt(split[10]);
        }
        else {
            field10 = 0;
        }
        String field11;
        if (split.length > 11) {
            field11 = split[11];
        }
        else {
            field11 = "";
        }
        int field12;
        if (split.length > 12) {
            field12 = Integer.parseInt(split[12]);
        }
        else {
            field12 = 0;
        }
        for (int i = 0; i < owner.listeners.size(); ++i) {
            // field7 is passed in the sixth argument position and field6 in the seventh. Any
            // change to configureChannel's parameters must keep this mapping in mind.
            owner.listeners.get(i).configureChannel(field1, field2, field3, field4, field5, field7, field6, field8, field9, field10, field11, field12);
        }
    }

    /**
     * A second field of exactly 1 selects an interval of 60, and any other number selects 15. A
     * non-numeric field throws to the caller.
     */
    public void setUpdateInterval(final String s) {
        boolean b = false;
        if (Integer.parseInt(FileUtil.split(s, ',')[1]) == 1) {
            b = true;
        }
        GameEngine.getAudioManager().setUpdateInterval(b ? 60 : 15);
    }

    /**
     * The layout is a seven-byte header, ASCII decimal block id up to ',', an unsigned short
     * length, the block bytes, then a checksum. Errors are printed and the method still returns 0.
     */
    public int broadcastRawBlock(final byte[] data, int offset, final int length) {
        try {
            final ByteReader byteReader = new ByteReader(data, offset, length);
            byteReader.skip(7);
            final StringBuffer blockIdText = new StringBuffer();
            while (byteReader.remaining() > 0) {
                final char c = (char)byteReader.readByte();
                if (c == ',') {
                    break;
                }
                blockIdText.append(c);
            }
            // Integer.parseInt throws if the id text is empty. If no ',' is found, the id text
            // runs to the end of the buffer.
            final int blockId = Integer.parseInt(blockIdText.toString());
            final int blockLength = byteReader.readUnsignedShort();
            // The CRC covers blockLength bytes starting at the reader's current position. Adding
            // offset treats position as relative to where the reader began. The block is forwarded
            // only if the CRC equals the checksum stored right after it and peekInt at the block
            // start is non-zero.
            if (Crc32Calculator.getInstance().checksumRange(data, byteReader.position + offset, blockLength) == FileUtil.readChecksum(data, offset + byteReader.position + blockLength) && byteReader.peekInt() != 0) {
                final byte[] block = new byte[blockLength];
                byteReader.read(block, 0, blockLength);
                for (int i = 0; i < owner.listeners.size(); ++i) {
                    owner.listeners.get(i).sendFrame(blockId, block);
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return 0;
    }

    /**
     * Same fan-out pattern as broadcastParams, but this calls handleQuery on each listener.
     */
    public void broadcastPrefs(String s) {
        String[] array = FileUtil.split(s, ',');
        for (int i = 0; i < owner.listeners.size(); ++i) {
            owner.listeners.get(i).handleQuery(array);
        }
    }

    /**
     * Takes a raw receive buffer and the count n of valid bytes in it. Bytes past n are never read
     * on purpose, but short sentences can still index past n inside the buffer or past its end.
     * Such errors land in the catch blocks here.
     */
    void handleSentence(byte[] array, int n) {
        // Starts as the caller's buffer. It is replaced by a trimmed copy only when a second '$'
        // is found and the original tag is GSA or GSV.
        byte[] copy = array;
        try {
            // a further '$' in the buffer: keep only the GSA/GSV sentence that starts there
            for (int i = 1; i < n; ++i) {
                // The scan stops at the first '$' after index 0 whether or not a copy was made. So
                // a non-GSA/GSV buffer with an embedded '$' is processed whole.
                if (array[i] == 36) {
                    if (array[3] == 71 && array[4] == 83 && (array[5] == 65 || array[5] == 86)) {
                        n -= i;
                        copy = new byte[n];
                        System.arraycopy(array, i, copy, 0, n);
                    }
                    break;
                }
            }
            // Buffers without a leading '$' are plain-text module replies such as the OK+DISC
            // discovery lines. They never reach the sentence dispatch below.
            if (copy[0] != 36) {
                final String trim = new String(copy, 0, n, "US-ASCII").trim();
                if (trim.equals("OK+DISCS")) {
                    discoveredDevices.clear();
                }
                else if (trim.startsWith("OK+DISC:")) {
                    // Takes everything after the 8-character "OK+DISC:" prefix as the device
                    // entry. Duplicates are kept if the module reports the same entry twice.
                    discoveredDevices.add(trim.substring(8));
                }
                else if (trim.equals("OK+DISCE")) {
                    // Shows the discovered entries with the prompt string and an initial index of
                    // 0. Closing the dialog without confirming does nothing.
                    OptionList optionList = new OptionList(GameEngine.getLocalizedString(386), discoveredDevices, 0, new SelectionListener2() {

                        @Override
                        public void onClosed(int id) {
                        }

                        @Override
                        public boolean onConfirmed(int id, int index, Object o) {
                            // The chosen entry is saved under "GCBM" before the connect command is
                            // sent, so it persists even if sendRaw throws.
                            GameEngine.saveStringSetting("GCBM", discoveredDevices.get(index));
                            try {
                                // Sends the module command "AT:CON" plus the chosen entry and
                                // CRLF. A failure is logged with code -1145, and the dialog still
                                // closes because true is returned.
                                owner.sendRaw(("AT:CON" + discoveredDevices.get(index) + "\r\n").getBytes());
                            } catch (Exception e) {
                                GameEngine.logError(-1145,e);
                            }
                            return true;
                        }
                    });
                    optionList.requestCode = 0;
                    GameEngine.showDialog(optionList);
                }
                return;
            }
        }
        catch (Exception ex) {
            GameEngine.logError(-2063, ex);
            GameEngine.showMessage(GameEngine.getLocalizedString(1229) + ex);
            return;
        }
        try {
            // "$DEBUG|" lines are passed on as debug output
            if ((copy[0] ^ 0x24) + (copy[1] ^ 0x44) + (copy[2] ^ 0x45) + (copy[3] ^ 0x42) + (copy[4] ^ 0x55) + (copy[5] ^ 0x47) + (copy[6] ^ 0x7C) == 0) {
                final String s = new String(copy, 0, n);
                GameEngine.logWarning("MG|R " + s);
                EventBus.getInstance().post("BT_DEBUG", s);
            }
            else if (copy[1] == 84 && copy[2] == 82) {
                // The 'T','R' branch routes QRS to broadcastPrefs and DWN to the binary block
                // parser, which reads the raw bytes rather than a String.
                if (copy[3] == 81 && copy[4] == 82 && copy[5] == 83) {
                    broadcastPrefs(new String(copy, 0, n, "US-ASCII"));
                }
                else if (copy[3] == 68 && copy[4] == 87 && copy[5] == 78) {
                    broadcastRawBlock(copy, 0, n);
                }
            }
            else if (copy[1] == 66 && copy[2] == 68) {
                if (copy[3] == 71 && copy[4] == 83 && copy[5] == 65) {
                    if (owner.showInfo) {
                        // For BD sentences the system byte passed is copy[1] ('B'). The G branch
                        // below passes copy[2], the second letter of the talker.
                        applyRawSatellites(new String(copy, 0, n, "US-ASCII"), copy[1]);
                    }
                }
                else if (copy[3] == 71 && copy[4] == 83 && copy[5] == 86 && owner.showInfo) {
                    storeSatelliteRecords(new String(copy, 0, n, "US-ASCII"), copy[1]);
                }
            }
            else if (copy[1] == 71) {
                if (copy[3] == 84 && copy[4] == 86 && copy[5] == 68) {
                    // Passes the buffer with offset 7 and length n - 7, so the GPTVD parser sees
                    // only the bytes after the seven-character header.
                    parseGptvdPacket(copy, 7, n - 7);
                }
                else if (copy[3] == 71 && copy[4] == 71 && copy[5] == 65) {
                    if (owner.keepAlive) {
                        // GGA sentences are applied only while owner.keepAlive is set, and the
                        // satellite sentences only while owner.showInfo is set. Other sentences
                        // are handled regardless of these flags.
                        applyTrackInfo(new String(copy, 0, n, "US-ASCII"));
                    }
                }
                else if (copy[3] == 82 && copy[4] == 77 && copy[5] == 67) {
                    // The fix is parsed first. Then stale satellites are purged and the active and
                    // base indexes reset, so the RMC sentence closes one reporting cycle before
                    // the next GSA/GSV set starts filling the table.
                    parseFixSentence(new String(copy, 0, n, "US-ASCII"));
                    owner.purgeStaleSatellites();
                    owner.resetActiveIndex();
                    owner.resetBaseIndex();
                }
                else if (copy[3] == 71 && copy[4] == 83 && copy[5] == 65) {
                    if (owner.showInfo) {
                        applyRawSatellites(new String(copy, 0, n, "US-ASCII"), copy[2]);
                    }
                }
                else if (copy[3] == 83 && copy[4] == 84 && copy[5] == 80) {
                    if (owner.showInfo) {
                        applySatelliteCounts(new String(copy, 0, n, "US-ASCII"), copy[2]);
                    }
                }
                else if (copy[3] == 71 && copy[4] == 83 && copy[5] == 86) {
                    if (owner.showInfo) {
                        storeSatelliteRecords(new String(copy, 0, n, "US-ASCII"), copy[2]);
                    }
                }
                else if (copy[3] == 83 && copy[4] == 82 && copy[5] == 79 && copy[6] == 75) {
                    // These tags share their first letters (SROK, SRVER, SRUPG, SRCFG, SNAV, SNAB
                    // and so on). Each test checks enough bytes to tell them apart, so a new tag
                    // must be checked against the existing ones.
                    setMode(new String(copy, 0, n, "US-ASCII"));
                }
                else if (copy[3] == 83 && copy[4] == 82 && copy[5] == 86 && copy[6] == 69 && copy[7] == 82) {
                    enterStandby(new String(copy, 0, n, "US-ASCII"));
                }
                else if (copy[3] == 65 && copy[4] == 76 && copy[5] == 86) {
                    ignoreMessage(new String(copy, 0, n, "US-ASCII"));
                }
                else if (copy[3] == 83 && copy[4] == 82 && copy[5] == 85 && copy[6] == 80 && copy[7] == 71) {
                    broadcastUpdate(new String(copy, 0, n, "US-ASCII"));
                }
                else if (copy[3] == 83 && copy[4] == 85 && copy[5] == 80 && copy[6] == 71) {
                    broadcastParams(new String(copy, 0, n, "US-ASCII"));
                }
                else if (copy[3] == 83 && copy[4] == 78 && copy[5] == 65 && copy[6] == 86) {
                    broadcastCalibration(new String(copy, 0, n, "US-ASCII"));
                }
                else if (copy[3] == 86 && copy[4] == 73 && copy[5] == 68) {
                    broadcastConfig(new String(copy, 0, n, "US-ASCII"));
                }
                else if (copy[3] == 83 && copy[4] == 78 && copy[5] == 65 && copy[6] == 66) {
                    broadcastSnapshot(new String(copy, 0, n, "US-ASCII"));
                }
                else if (copy[3] == 83 && copy[4] == 78 && copy[5] == 67 && copy[6] == 84) {
                    broadcastNavStatus(new String(copy, 0, n, "US-ASCII"));
                }
                else if (copy[3] == 80 && copy[4] == 73 && copy[5] == 66) {
                    storeInfoBlock(new String(copy, 0, n, "US-ASCII"));
                }
                else if (copy[3] == 82 && copy[4] == 77 && copy[5] == 76) {
                    reportRmlList(new String(copy, 0, n, "US-ASCII"));
                }
                else if (copy[3] == 82 && copy[4] == 84 && copy[5] == 78 && copy[6] == 87) {
                    broadcastWindow(new String(copy, 0, n, "US-ASCII"));
                }
                else if (copy[3] == 82 && copy[4] == 84 && copy[5] == 78 && copy[6] == 82) {
                    broadcastStatus(new String(copy, 0, n, "US-ASCII"));
                }
                else if (copy[3] == 83 && copy[4] == 65 && copy[5] == 76 && copy[6] == 80) {
                    broadcastSatelliteList(new String(copy, 0, n, "US-ASCII"));
                }
                else if (copy[3] == 83 && copy[4] == 84 && copy[5] == 78 && copy[6] == 65 && copy[7] == 86) {
                    updateFixStatus(new String(copy, 0, n, "US-ASCII"));
                }
                else if (copy[3] == 83 && copy[4] == 66 && copy[5] == 85 && copy[6] == 70) {
                    forwardBinaryToFile(copy, 0, n);
                }
                else if (copy[3] == 83 && copy[4] == 84 && copy[5] == 69 && copy[6] == 65 && copy[7] == 77) {
                    // Passed as bytes, because parseSatelliteSummary reads its payload with a
                    // ByteReader after a nine-byte header.
                    parseSatelliteSummary(copy, 0, n);
                }
                else if (copy[3] == 83 && copy[4] == 82 && copy[5] == 67 && copy[6] == 70 && copy[7] == 71) {
                    broadcastRouteStatus(new String(copy, 0, n, "US-ASCII"));
                }
                else if (copy[3] == 83 && copy[4] == 72 && copy[5] == 76) {
                    broadcastClear(new String(copy, 0, n, "US-ASCII"));
                }
                else if (copy[3] == 82 && copy[4] == 69 && copy[5] == 67) {
                    handleReset(new String(copy, 0, n, "US-ASCII"));
                }
            }
            else if (copy[1] == 70 && copy[2] == 83 && copy[3] == 75 && copy[4] == 83 && copy[5] == 65) {
                saveFskSample(copy, 0, n);
            }
            else if (copy[1] == 77 && copy[2] == 82 && copy[3] == 82 && copy[4] == 83 && copy[5] == 73) {
                broadcastSettings(new String(copy, 0, n, "US-ASCII"));
            }
            else if (copy[1] == 82 && copy[2] == 70 && copy[3] == 84 && copy[4] == 88 && copy[5] == 83) {
                setUpdateInterval(new String(copy, 0, n, "US-ASCII"));
            }
            else {
                // Unrecognised '$' sentences are only traced; nothing is updated.
                GameEngine.logTrace(new String(copy, 0, n, "US-ASCII"));
            }
        }
        catch (Exception ex) {
            // Logs dispatch failures as -2064. If that logging itself throws, it falls back to the
            // -2063 code and a user-visible message, as the text branch does.
            try {
                GameEngine.logError(-2064, ex);
            }
            catch (Exception ex2) {
                GameEngine.logError(-2063, ex2);
                GameEngine.showMessage(GameEngine.getLocalizedString(1229) + ex2);
            }
        }
    }

    /**
     * The layout is a seven-byte header, a file name up to ',', then exactly 1600 sample bytes.
     * The file is named after the sentence's name plus the time of day. Failures are printed and 0
     * is returned in every case.
     */
    public int saveFskSample(final byte[] data, int offset, final int length) {
        try {
            final ByteReader byteReader = new ByteReader(data, offset, length);
            byteReader.skip(7);
            final StringBuffer fileName = new StringBuffer();
            while (byteReader.remaining() > 0) {
                final char c = (char)byteReader.readByte();
                if (c == ',') {
                    break;
                }
                fileName.append(c);
            }
            // A name containing '/', '\\' or NUL returns 0 without reading samples or writing
            // anything.
            if (!isPlainFileName(fileName.toString())) {
                return 0;
            }
            final byte[] samples = new byte[1600];
            byteReader.readBytes(samples, 0, 1600);
            final Date date = new Date();
            final Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            calendar.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
            // Calendar fields 11, 12 and 13 are hour of day, minute and second, taken in GMT+8 and
            // packed as HHMMSS. For example, 14:05:09 gives 140509, and 09:05:03 gives 90503 with
            // no leading zero.
            final int timeOfDay = calendar.get(11) * 10000 + calendar.get(12) * 100 + calendar.get(13);
            final RecordStore localStorage = GameEngine.getLocalStorage();
            // Two samples with the same name in the same second produce the same path,
            // "fsk/<name>_<time>".
            localStorage.openWritable("fsk/" + fileName + "_" + timeOfDay);
            localStorage.write(samples, 0, 1600);
            localStorage.close();
            EventBus.getInstance().post("FSKSAM", fileName + "_" + timeOfDay);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return 0;
    }

    /**
     * Needs at least 10 fields, otherwise it returns false without touching the owner. In the NMEA
     * GGA layout, fields 7, 8 and 9 are satellites used, HDOP and altitude. Unparseable values
     * become 0, and altitude is truncated to int.
     */
    public boolean applyTrackInfo(final String s) {
        final String[] split = FileUtil.split(s, ',');
        if (split.length < 10) {
            return false;
        }
        final int field7 = FileUtil.parseIntOrDefault(split[7].trim(), 0);
        final double field8 = FileUtil.parseDoubleOrDefault(split[8].trim(), 0.0);
        final int field9 = (int)FileUtil.parseDoubleOrDefault(split[9].trim(), 0.0);
        // The arguments are passed in reverse field order: field9 first, field7 last.
        owner.updateLocation(field9, field8, field7);
        return true;
    }

    /**
     * Text after '*' is removed first. Fields 3 to 14 are twelve satellite slots, where an empty
     * or zero slot parses to 0 and is skipped. advanceActiveIndex runs after the try block, so it
     * is called even when parsing fails.
     */
    public void applyRawSatellites(String s, final byte system) {
        try {
            s = FileUtil.split(s, '*')[0];
            final String[] split = FileUtil.split(s, ',');
            for (int i = 3; i < 15 && split.length > i; ++i) {
                final int prn = FileUtil.parseIntOrDefault(split[i].trim(), 0);
                if (prn != 0) {
                    owner.markSatelliteSeen(system, prn);
                }
            }
            // Field 17 is read only when the split yields at least 18 fields.
            if (split.length >= 18) {
                owner.updateHeading(FileUtil.parseDoubleOrDefault(split[17].trim(), 0.0));
            }
        }
        catch (Exception ex) {
            GameEngine.logTrace("GSA:" + s);
            ex.printStackTrace();
        }
        owner.advanceActiveIndex();
    }

    /**
     * Groups of four fields from index 4 give prn, elevation, azimuth and SNR. The bound i <=
     * length - 4 keeps i + 3 in range. For example, 20 fields give groups at 4, 8, 12 and 16,
     * which is four satellites. Fields 1 to 3 only need to be present; a short sentence throws to
     * handleSentence.
     */
    public void storeSatelliteRecords(String s, final byte system) {
        final String[] split = FileUtil.split(FileUtil.split(s, '*')[0], ',');
        FileUtil.parseIntOrDefault(split[1].trim(), 0);
        FileUtil.parseIntOrDefault(split[2].trim(), 0);
        FileUtil.parseIntOrDefault(split[3].trim(), 0);
        String prnList = "";
        for (int i = 4; i <= split.length - 4; i += 4) {
            final int prn = FileUtil.parseIntOrDefault(split[i].trim(), 0);
            prnList = prnList + prn + ",";
            SatelliteInfo info = owner.findSatellite(system, prn);
            if (info == null) {
                info = new SatelliteInfo();
                info.prn = prn;
                info.system = system;
            }
            // Called for both found and new records, and the values are set afterwards on the same
            // object. So the owner's table sees the updated elevation, azimuth, SNR and lastSeen.
            owner.addSatellite(info);
            info.elevation = FileUtil.parseIntOrDefault(split[i + 1].trim(), 0);
            info.azimuth = FileUtil.parseIntOrDefault(split[i + 2].trim(), 0);
            info.snr = FileUtil.parseIntOrDefault(split[i + 3].trim(), 0);
            info.lastSeen = System.currentTimeMillis();
        }
    }

    /**
     * Only field 3 is taken as the body, so a body with commas is cut at the first one. A message
     * whose parsed text is empty is dropped. Otherwise it replaces any earlier entry for the same
     * number in deviceMap.
     */
    public void storeInfoBlock(final String s) {
        final String[] split = FileUtil.split(s, ',');
        final int satelliteNo = Integer.parseInt(split[1]);
        final int seq = Integer.parseInt(split[2]);
        final String body = split[3];
        final SatMessage satMessage = new SatMessage();
        satMessage.parse(body);
        if (!satMessage.text.equals("")) {
            satMessage.satelliteNo = satelliteNo;
            satMessage.seq = seq;
            owner.deviceMap.put(satelliteNo, satMessage);
            GameEngine.getTaskScheduler().applyName(satelliteNo, satMessage.text, satMessage.type);
            EventBus.getInstance().post("GPPIB", String.valueOf(satelliteNo));
        }
    }

    public void handleReset(final String s) {
        FileUtil.split(s, ',');
        owner.applyVersion();
    }

    /**
     * lastActivityTime is stamped before the isAcceptingData check, so ignored RMC sentences still
     * count as activity. Lines reading split[1] and split[9] are outside the try, so a sentence
     * with fewer than 10 fields throws to handleSentence. The method always returns 0.
     */
    public int parseFixSentence(String s) {
        owner.lastActivityTime = System.currentTimeMillis();
        if (!owner.isAcceptingData()) {
            return 0;
        }
        final String[] split = FileUtil.split(s, ',');
        split[1] = split[1].trim();
        split[9] = split[9].trim();
        try {
            long time;
            if (split[1].length() < 6 || split[9].equals("")) {
                time = 0L;
            }
            else {
                // Joins the ddmmyy date with the first six time digits, so date "230394" and time
                // "123519.00" give "230394123519". That string is parsed as UTC.
                s = split[9] + split[1].substring(0, 6);
                time = DateUtil.parseDateInZone(s, "dmyHis", TimeZone.getTimeZone("UTC"));
            }
            if (time != 0L) {
                final char status = split[2].trim().charAt(0);
                final double rawLatitude = FileUtil.parseDoubleOrDefault(split[3].trim(), 0.0);
                final double latDegrees = Math.floor(rawLatitude / 100.0);
                // Converts ddmm.mmmm to decimal degrees: 4807.038 gives floor 48, then 48 + 7.038
                // / 60 = 48.1173. Longitude uses the same rule with its dddmm form.
                double latitude = latDegrees + (rawLatitude - latDegrees * 100.0) / 60.0;
                if (split[4].trim().toUpperCase().equals("S")) {
                    latitude *= -1.0;
                }
                final double rawLongitude = FileUtil.parseDoubleOrDefault(split[5].trim(), 0.0);
                final double lonDegrees = Math.floor(rawLongitude / 100.0);
                double longitude = lonDegrees + (rawLongitude - lonDegrees * 100.0) / 60.0;
                if (split[6].trim().toUpperCase().equals("W")) {
                    longitude *= -1.0;
                }
                // Knots times 1.852 gives km/h, so 10 knots becomes 18.52. A missing course
                // defaults to -1 before rounding.
                final double speed = FileUtil.parseDoubleOrDefault(split[7].trim(), 0.0) * 1.852;
                final int course = MathUtils.roundToInt(FileUtil.parseDoubleOrDefault(split[8].trim(), -1.0));
                double variation = FileUtil.parseDoubleOrDefault(split[10].trim(), 0.0);
                if (split[11].trim().toUpperCase().equals("W")) {
                    variation *= -1.0;
                }
                boolean valid;
                if (status == 'A' || status == 'a') {
                    valid = true;
                }
                else {
                    valid = false;
                }
                // If either coordinate is exactly 0, only the clock is updated. The status flag
                // and the other fields are parsed but not applied.
                if (longitude == 0.0 || latitude == 0.0) {
                    owner.updateTime(time);
                }
                else {
                    owner.updateFix(valid, time, longitude, latitude, speed, course, variation);
                }
            }
        }
        catch (Exception ex) {
            GameEngine.logException(ex);
        }
        return 0;
    }

    /**
     * Field 1 gives the item count, and that many fields from index 2 are collected. A count
     * larger than the available fields throws to the caller.
     */
    public void reportRmlList(final String s) {
        final String[] split = FileUtil.split(s, ',');
        final int count = Integer.parseInt(split[1]);
        final Vector<String> list = new Vector<String>();
        for (int i = 0; i < count; ++i) {
            list.add(split[i + 2]);
        }
        EventBus.getInstance().post("GPRML", list);
    }

    public void broadcastStatus(final String s) {
        final String[] split = FileUtil.split(s, ',');
        for (int i = 0; i < owner.listeners.size(); ++i) {
            owner.listeners.get(i).reportStatus(split);
        }
    }

    public void broadcastWindow(final String s) {
        final String[] split = FileUtil.split(s, ',');
        for (int i = 0; i < owner.listeners.size(); ++i) {
            owner.listeners.get(i).handleInfo(split);
        }
    }

    public void broadcastSatelliteList(final String s) {
        final String[] split = FileUtil.split(s, ',');
        for (int i = 0; i < owner.listeners.size(); ++i) {
            owner.listeners.get(i).handleResponse(split);
        }
    }

    public void ignoreMessage(final String s) {
    }

    /**
     * Only acts while owner.magicSync is set. It forwards the whole buffer including the header,
     * with offset and length unchanged.
     */
    public int forwardBinaryToFile(final byte[] data, int offset, final int length) {
        if (owner.magicSync != null) {
            owner.magicSync.handleReply(data, offset, length);
        }
        return 0;
    }

    /**
     * The sentence text is not read; every listener is simply told to clear.
     */
    public void broadcastClear(final String s) {
        for (int i = 0; i < owner.listeners.size(); ++i) {
            owner.listeners.get(i).clearAll();
        }
    }

    public void broadcastSnapshot(final String s) {
        final String[] split = FileUtil.split(s, ',');
        for (int i = 0; i < owner.listeners.size(); ++i) {
            owner.listeners.get(i).handleTick(split);
        }
    }

    public void broadcastCalibration(final String s) {
        final String[] split = FileUtil.split(s, ',');
        for (int i = 0; i < owner.listeners.size(); ++i) {
            owner.listeners.get(i).handleReply(split);
        }
    }

    public void broadcastNavStatus(final String s) {
        final String[] split = FileUtil.split(s, ',');
        for (int i = 0; i < owner.listeners.size(); ++i) {
            owner.listeners.get(i).acknowledge(split);
        }
    }

    public void broadcastRouteStatus(final String s) {
        final String[] split = FileUtil.split(s, ',');
        for (int i = 0; i < owner.listeners.size(); ++i) {
            owner.listeners.get(i).handleError(split);
        }
    }

    /**
     * Requests mode 2 whatever the sentence contains.
     */
    public void setMode(final String s) {
        owner.requestMode(2);
    }

    public void broadcastUpdate(final String s) {
        final String[] split = FileUtil.split(s, ',');
        for (int i = 0; i < owner.listeners.size(); ++i) {
            owner.listeners.get(i).notifyUpdate(split);
        }
    }

    /**
     * The version is parsed before the mode request and before versionInfo.deviceId is read.
     */
    public void enterStandby(final String s) {
        owner.parseVersion(s);
        owner.requestMode(4);
        // A device id that is missing or non-numeric selects node 0.
        GameEngine.uiManager.selectPreviousNode(FileUtil.parseIntOrDefault(owner.versionInfo.deviceId, 0));
    }

    /**
     * Skips a nine-byte header, reads the satellite count as ASCII digits up to ',', then leaves
     * the reader for GpsSyncTask to consume. Errors are only printed.
     */
    public void parseSatelliteSummary(final byte[] data, final int offset, final int length) {
        final int start = offset + 9;
        final int remaining = length - 9;
        try {
            final ByteReader byteReader = new ByteReader(data, start, remaining);
            int satelliteCount = Integer.parseInt(byteReader.readUntil(',').toString());
            GpsSyncTask.parseResponse(owner, byteReader, satelliteCount);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fields 1 to 5 must all be integers; any failure throws to handleSentence and setFix is not
     * called.
     */
    public void updateFixStatus(String sentence) {
        String[] array = FileUtil.split(sentence, ',');
        NavigationEngine.getInstance().setFix(Integer.parseInt(array[1]), Integer.parseInt(array[2]), Integer.parseInt(array[3]), Integer.parseInt(array[4]), Integer.parseInt(array[5]));
    }

    /**
     * Fields 1 to 3 go to updateSatelliteCounts. A missing or non-numeric field is printed here
     * and leaves the counts unchanged.
     */
    public void applySatelliteCounts(String sentence, byte b) {
        String[] array = FileUtil.split(sentence, ',');
        try {
            owner.updateSatelliteCounts(parseIntField(array[1]), parseIntField(array[2]), parseIntField(array[3]));
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Integer.parseInt throws NumberFormatException on blank or non-numeric text, unlike the
     * FileUtil defaulting parsers used elsewhere.
     */
    static int parseIntField(String field) {
        return Integer.parseInt(field);
    }

    /**
     * Keeps the sample name a single path segment under "fsk/". An empty name passes and yields a
     * file named only by the time.
     */
    private static boolean isPlainFileName(String name) {
        return name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf('\0') < 0;
    }

}
