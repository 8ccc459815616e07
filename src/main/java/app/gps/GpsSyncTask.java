/*
 * Pulls stored track data from a Bluetooth GPS receiver one numbered block at a time and feeds it
 * into the engine. sendSyncRequest asks for block seqNo, and handleReply checks the reply's
 * sequence number, length and checksum. A valid reply either goes to parseResponse, which walks
 * tagged position records, or is decoded as a raw track that is saved and optionally uploaded.
 * After each reply, wake() is called with true or false and seqNo advances only on success. A
 * zero-length payload ends the sync through finish(), and onGiveUp ends it after repeated failure;
 * both set running so isReady reports true.
 */
package app.gps;

import app.events.EventBus;
import app.GameEngine;
import app.catalog.SpeechText;
import app.editor.MapEditor;
import app.track3.GpsBluetoothConnection;
import app.track3.TrackDecoder;
import app.track3.TrackPoint;
import app.tasks.TaskBase;
import app.core.Crc32Calculator;
import app.util.ApiService;
import app.util.ByteReader;
import app.util.FileUtil;

import java.util.Vector;

public class GpsSyncTask extends PollingTask {
    /**
     * Block number requested next; it must match the number echoed in a reply, and it advances
     * only after a valid or already-seen block.
     */
    int seqNo = 0;
    /**
     * Count of replies whose sequence number did not match, shown in the completion message.
     */
    int errorCount = 0;
    int retryCount2 = 0;
    final byte cmdNone = 0;
    final byte cmdOne = 1;
    final byte cmdTwo = 2;
    final byte cmdThree = 3;
    final byte cmdTen = 10;
    final byte cmdEleven = 11;
    final byte cmdTwelve = 12;
    final byte cmdThirteen = 13;
    final byte cmdFourteen = 14;
    boolean paused = false;
    /**
     * Becomes true only when the sync has ended, through finish or onGiveUp; isReady reports it,
     * and reset clears it.
     */
    volatile boolean running = false;
    GpsBluetoothConnection callback;

    public GpsSyncTask(GpsBluetoothConnection callback) {
        this.callback = callback;
    }

    /**
     * Walks length bytes of records, each a 4-byte record length, a device id word and an ignored
     * 16-bit field, followed by tags made of a type byte and a length byte. Any exception is
     * printed and swallowed, so a malformed record stops the walk silently.
     */
    public static void parseResponse(GpsBluetoothConnection connection, ByteReader reader, int length) {
        try {
            int start = reader.getPosition();
            while (length > reader.getPosition() - start) {
                int recordLength = reader.readInt();
                int recordStart = reader.getPosition();
                // Only the low bits of the id word are kept as the device id.
                int deviceId = reader.readInt() & 33554431;
                reader.readUnsignedShort();
                while (recordLength > reader.getPosition() - recordStart) {
                    int tagType = reader.readUnsignedByte();
                    int tagLength = reader.readUnsignedByte();
                    // Tags 2 and 14 carry encoded track points; tag 17 carries a packed signal
                    // word plus an optional fix; tag 8 and any other tag consume the rest of the
                    // record.
                    if (tagType != 2 && tagType != 14) {
                        if (tagType == 8) {
                            reader.skip(recordLength - (reader.getPosition() - recordStart));
                            // For a device the profile does not know, a PIB query is scheduled
                            // with a delay of 5000, carrying the last seq seen from that device or
                            // 0.
                            if (GameEngine.getProfile().getDevice(deviceId) == null) {
                                SatMessage satMessage = connection.deviceMap.get(deviceId);
                                int payload = satMessage != null ? satMessage.seq : 0;
                                Integer payloadInt = new Integer(payload);
                                GameEngine.postRunnable(new TaskBase(deviceId, payloadInt, connection) {
                                    @Override
                                    public void run() {
                                        ((GpsBluetoothConnection) this.context).sendQueryPib(this.priority, (Integer) this.payload);
                                    }
                                }, 5000);
                            }
                        } else if (tagType == 17) {
                            int packedTime = reader.readInt();
                            EventBus.getInstance().publish("TPA", deviceId + "|" + packedTime);
                            // The packed word is split into its four bytes, highest first; for
                            // example 0x0A0B0C0D gives 10, then 11, 12 and 13.
                            GameEngine.getTaskScheduler().updateSignal(deviceId, (packedTime >> 24) & 255, 0, 0, (packedTime >> 16) & 255, (packedTime >> 8) & 255, packedTime & 255);
                            // remaining() covers the whole reader, not this record, so a missing
                            // field reads as 0. A time of 0 means no fix was sent.
                            int time = reader.remaining() > 0 ? reader.readInt() : 0;
                            int lat = reader.remaining() > 0 ? reader.readInt() : 0;
                            int lon = reader.remaining() > 0 ? reader.readInt() : 0;
                            if (time != 0) {
                                // Times arrive in seconds and are scaled to milliseconds here.
                                GameEngine.getTaskScheduler().onPollResult(true, deviceId, time * 1000L, lat, lon, 0, 0, 0, 0, 0);
                                for (int listenerIndex = 0; listenerIndex < connection.listeners.size(); listenerIndex++) {
                                    connection.listeners.get(listenerIndex).onPosition(deviceId, time, lat, lon);
                                }
                                if (GameEngine.getProfile().getDevice(deviceId) == null) {
                                    SatMessage satMessage = connection.deviceMap.get(deviceId);
                                    connection.sendQueryPib(deviceId, satMessage != null ? satMessage.seq : 0);
                                }
                                if (GameEngine.getIntSetting("GIM", 0) == 1) {
                                    ApiService.setCoordIGate(0L, lat, lon, 0, deviceId, null);
                                }
                            }
                        } else {
                            reader.skip(recordLength - (reader.getPosition() - recordStart));
                        }
                    } else {
                        // The tag length is passed to the decoder, which is expected to consume
                        // the tag's bytes.
                        Vector<TrackPoint> decodedPoints = TrackDecoder.decodeTrack(reader, tagLength);
                        TrackPoint lastPoint = null;
                        for (int i = 0; i < decodedPoints.size(); i++) {
                            lastPoint = decodedPoints.get(i);
                            // The upper 16 bits of w become the point's w, and the lower 16 bits
                            // are passed on separately as the next poll argument.
                            int qty = lastPoint.w;
                            lastPoint.w = qty >> 16;
                            GameEngine.showMessage(GameEngine.getLocalizedString(1065));
                            lastPoint.w = 0;
                            GameEngine.getTaskScheduler().onPollResult(true, deviceId, lastPoint.x * 1000L, lastPoint.y, lastPoint.z, lastPoint.w, qty & 65535, 0, 0, 0);
                            EventBus.getInstance().publish("TP", deviceId + "|" + lastPoint.w);
                            for (int listenerIndex = 0; listenerIndex < connection.listeners.size(); listenerIndex++) {
                                connection.listeners.get(listenerIndex).onPosition(deviceId, lastPoint.x, lastPoint.y, lastPoint.z);
                            }
                        }
                        // Unknown devices are queried right away here, unlike the delayed query
                        // for tag 8.
                        if (GameEngine.getProfile().getDevice(deviceId) == null) {
                            SatMessage satMessage = connection.deviceMap.get(deviceId);
                            connection.sendQueryPib(deviceId, satMessage != null ? satMessage.seq : 0);
                        }
                        if (lastPoint != null && GameEngine.getIntSetting("GIM", 0) == 1) {
                            ApiService.setCoordIGate(0L, lastPoint.y, lastPoint.z, lastPoint.w, deviceId, null);
                        }
                    }
                }
            }
            // Re-aligns the reader to exactly length bytes past the start, whatever the records
            // consumed.
            reader.skip(length - (reader.getPosition() - start));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isReady() {
        return this.running;
    }

    @Override
    public void start() {
        sendSyncRequest();
    }

    @Override
    public void reset() {
        super.reset();
        errorCount = 0;
        running = false;
        this.retryCount2 = 0;
        this.seqNo = 0;
    }

    @Override
    public void destroy() {
        super.destroy();
    }

    /**
     * Called when polling gives up. It stops the task, marks it finished and switches the
     * connection to mode 12.
     */
    @Override
    public void onGiveUp() {
        destroy();
        this.running = true;
        this.callback.requestMode(12);
    }

    void finish() {
        // Set before destroy() so that isReady already reports the end while teardown runs.
        this.running = true;
        destroy();
    }

    // Reply layout: 8 header bytes, the sequence number terminated by ',', a 16-bit payload length,
    // the payload and a 4-byte checksum of the payload.
    public int handleReply(byte[] data, int offset, int length) {
        // Status record saved for every reply: byte 1 holds the echoed sequence number and byte 2
        // an outcome code. The codes are 10 for a mismatch, 3 for done, 12 for a bad checksum, 11
        // for a short payload, 2 or 1 for parsed records or a raw track, 14 for a repeat and 13
        // for an exception. Bytes 3 and 4 hold the payload length.
        byte[] cmdBuffer = new byte[5];
        cmdBuffer[0] = 0;
        // Folder name for saved records; it is rebuilt from the first track point's time when a
        // raw track is decoded.
        String dir = GameEngine.getLocalizedString(906) + "/" + GameEngine.getAudioManager().getDateText() + "_" + this.callback.name;
        try {
            ByteReader reader = new ByteReader(data, offset, length);
            reader.skip(8);
            StringBuffer sb = new StringBuffer();
            // Collects digits up to the first ','. For example "12," yields token 12, and an empty
            // token throws and is recorded with code 13.
            while (reader.remaining() > 0) {
                char ch = (char) reader.readByte();
                if (ch == ',') {
                    break;
                }
                sb.append(ch);
            }
            int token = Integer.parseInt(sb.toString());
            cmdBuffer[1] = (byte) token;
            if (token != this.seqNo) {
                this.errorCount++;
                cmdBuffer[2] = 10;
                cmdBuffer[3] = 0;
                cmdBuffer[4] = 0;
                GameEngine.getAudioManager().saveRecord(dir, 11, cmdBuffer);
            } else {
                int len = reader.readUnsignedShort();
                cmdBuffer[2] = 0;
                cmdBuffer[3] = (byte) (len >> 8);
                cmdBuffer[4] = (byte) len;
                // A zero-length payload means no more blocks: completion is announced, any open
                // editor for this folder reloads, the connection switches to mode 11 and the task
                // finishes.
                if (len == 0) {
                    StringBuffer sbMsg = new StringBuffer();
                    sbMsg.append(GameEngine.getLocalizedString(361));
                    sbMsg.append(this.errorCount != 0 ? "(" + this.errorCount + ")" : "");
                    sbMsg.append("\uff01");
                    GameEngine.showTimedMessage(sbMsg.toString(), 5, false);
                    GameEngine.logInfo(SpeechText.format(12));
                    cmdBuffer[2] = 3;
                    GameEngine.getAudioManager().saveRecord(dir, 11, cmdBuffer);
                    MapEditor ed = (MapEditor) GameEngine.getNetworkManager().findByTitle(dir);
                    if (ed != null) {
                        ed.reloadParts();
                    }
                    this.callback.requestMode(11);
                    finish();
                } else if (len + 4 <= reader.remaining()) {
                    int checksum = Crc32Calculator.getInstance().checksumRange(data, offset + reader.position, len);
                    // On a checksum mismatch seqNo is left unchanged, so the same block is
                    // requested again.
                    if (checksum != FileUtil.readIntAt(data, offset + reader.position + len)) {
                        this.retryCount2++;
                        cmdBuffer[2] = 12;
                        GameEngine.getAudioManager().saveRecord(dir, 11, cmdBuffer);
                        wake(false);
                    } else if (checksum != GameEngine.getIntSetting("MNSFC", 0)) {
                        this.retryCount2 = 0;
                        GameEngine.showTimedMessage(GameEngine.getLocalizedString(1350) + "(" + sb.toString() + ") ... ", 5, false);
                        int headerInt1 = reader.peekInt();
                        // A leading zero word marks tagged records, which are parsed after that
                        // word; any other leading word marks a raw track occupying the whole
                        // payload.
                        if (headerInt1 == 0) {
                            reader.skip(4L);
                            parseResponse(this.callback, reader, len - 4);
                        } else {
                            int headerInt2 = reader.peekInt();
                            byte[] temp = new byte[len];
                            reader.read(temp, 0, len);
                            // headerInt2 is the same word as headerInt1, and its sign selects the
                            // delta decoder; the payload just read is decoded.
                            Vector track = headerInt2 < 0 ? TrackDecoder.decodeDeltaSamples(new ByteReader(temp, 0, len), len) : TrackDecoder.decodeSamples(new ByteReader(temp, 0, len), len);
                            if (track.size() > 0) {
                                dir = GameEngine.getLocalizedString(906) + "/" + GameEngine.getAudioManager().formatDate(((app.util.TrackPoint) track.get(0)).time * 1000L) + "_" + this.callback.name;
                            }
                            GameEngine.getAudioManager().saveRecord(dir, 13, temp);
                            if (GameEngine.getAudioManager().isSyncEnabled() && track.size() > 0) {
                                // Every point is stamped with the id of the receiver it was pulled
                                // from (its version report's UI) before upload.
                                int peerAddr = FileUtil.parseIntOrDefault(this.callback.versionInfo.deviceId, 0);
                                for (int j = 0; j < track.size(); j++) {
                                    ((app.util.TrackPoint) track.get(j)).deviceId = peerAddr;
                                }
                                GameEngine.getAudioManager().getUploader().upload(track);
                            }
                        }
                        if (headerInt1 == 0) {
                            cmdBuffer[2] = 2;
                            GameEngine.getAudioManager().saveRecord(dir, 11, cmdBuffer);
                        } else {
                            cmdBuffer[2] = 1;
                            GameEngine.getAudioManager().saveRecord(dir, 11, cmdBuffer);
                        }
                        this.seqNo++;
                        // Stored only after processing, so a block that threw before this point is
                        // not marked as seen.
                        GameEngine.applySetting("MNSFC", checksum);
                        wake(true);
                    } else {
                        this.seqNo++;
                        cmdBuffer[2] = 14;
                        GameEngine.getAudioManager().saveRecord(dir, 11, cmdBuffer);
                        wake(true);
                    }
                } else {
                    this.retryCount2++;
                    wake(false);
                    cmdBuffer[2] = 11;
                    GameEngine.getAudioManager().saveRecord(dir, 11, cmdBuffer);
                }
            }
        } catch (Exception e) {
            cmdBuffer[2] = 13;
            GameEngine.getAudioManager().saveRecord(dir, 11, cmdBuffer);
            e.printStackTrace();
        }
        return 0;
    }

    void sendSyncRequest() {
        try {
            // Sends "$GPSSYN,<seqNo>,\r\n"; for example seqNo 5 gives "$GPSSYN,5,\r\n". The tick
            // time is recorded only if the send succeeds.
            this.callback.sendRaw(("$GPSSYN," + this.seqNo + ",\r\n").getBytes());
            this.lastTickTime = System.currentTimeMillis();
        } catch (Exception e) {
            GameEngine.showMessage(GameEngine.inputState.getMessage());
            e.printStackTrace();
        }
    }
}
