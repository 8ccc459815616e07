/*
 * Stores per-key licence records in engine settings, scrambled and Base64-encoded, with a
 * backtick-separated list of keys under LICENSE naming the records that exist, each under "LIC_"
 * plus its key. saveLicense writes a record and scramble hides it; loadLicense reverses this with
 * unscramble and parses the fields into a LicenseManager. checkLicense and checkLicenseLevel judge
 * a loaded record against this install and the clock, and drop records that fail through
 * invalidate. verifyOnline sends a record to the licence server, and onComplete handles the reply.
 * The shared state is the settings store, saved with ConfigStore.save, plus the static firstRun
 * flag.
 */
package license;

import app.GameEngine;
import app.json.JsonItem;
import app.json.Request;
import app.json.ResponseListener;
import app.layers.ActivationScreen;
import app.util.ApiService;
import app.util.Base64Codec;
import app.util.ConfigStore;
import app.util.DateUtil;
import app.util.FileUtil;

import java.util.Random;

public class LicenseManager implements ResponseListener {
    /**
     * Compared against the state field parsed from the record's second field; a formal record is
     * bound to a device, a trial record to an expiry date.
     */
    public static int STATE_FORMAL = 0;
    public static int STATE_TRIAL = 1;
    public String appId = null;
    public int state = 0;
    public int level = 1;
    public String key = null;
    public String expireTime = null;
    public String machineCode = null;
    /**
     * Cleared by activate, so checkLicenses asks the server for available licences only while no
     * activation has run in this process.
     */
    static boolean firstRun = true;

    /**
     * Rebuilds the key list without every entry equal to licId and blanks that entry's record; the
     * message and save happen even when the list was already empty.
     */
    static void removeLicense(String licId) {
        String string = GameEngine.getStringSetting("LICENSE", "");
        if (!string.equals("")) {
            String[] list = FileUtil.split(string, '`');
            string = null;

            for(int j = 0; j < list.length; ++j) {
                if (list[j].equals(licId)) {
                    GameEngine.saveStringSetting("LIC_" + licId, "");
                } else if (string == null) {
                    string = list[j];
                } else {
                    string = string + '`' + list[j];
                }
            }

            GameEngine.saveStringSetting("LICENSE", string != null ? string : "");
        }

        GameEngine.showMessage(GameEngine.texts.licenseChangedMessage());
        ConfigStore.save();
    }

    /**
     * The record is filed under machineCode, and loadLicense reads its fields in order: sn becomes
     * appId, pastdue becomes state, expires becomes expireTime, the install id becomes
     * machineCode, and level is the sixth field.
     */
    public static void saveLicense(String sn, int pastdue, String expires, String machineCode, int level) {
        String string = GameEngine.getStringSetting("LICENSE", "");
        if (!string.equals("")) {
            String[] values = FileUtil.split(string, '`');
            boolean alreadyExists = false;

            for(int i = 0; i < values.length; ++i) {
                if (values[i].equals(machineCode)) {
                    alreadyExists = true;
                    break;
                }
            }

            // A key already in the list is not appended again, so saving twice leaves one list
            // entry and only the record is replaced.
            if (!alreadyExists) {
                GameEngine.saveStringSetting("LICENSE", string + "`" + machineCode);
            }
        } else {
            GameEngine.saveStringSetting("LICENSE", machineCode);
        }

        String data = sn + '`' + pastdue + '`' + expires + '`' + GameEngine.installId + '`' + System.currentTimeMillis() + '`' + level;
        GameEngine.saveStringSetting("LIC_" + machineCode, Base64Codec.encode(scramble(data.getBytes())));
        ConfigStore.save();
    }

    // Returns 0 if valid, the days left when at most 30, 100 plus the days since expiry
    // during a one-week grace period, -2 once that is over, and -1 if invalid.
    public static int checkLicense(String key) {
        // The ODM key passes without any stored record when the engine has its ODM check turned
        // off.
        if (!GameEngine.isOdmCheckEnabled() && key.equals("ODM")) {
            return 0;
        }
        LicenseManager manager = loadLicense(key);
        if (manager == null) {
            return -1;
        } else {
            if (manager.state == STATE_FORMAL) {
                // A formal record is valid only while its third field equals this device's id and
                // its fourth equals this install's id; on a mismatch the record is removed.
                if (manager.expireTime.equals(GameEngine.gameView.getDeviceId()) && manager.machineCode.equals(String.valueOf(GameEngine.installId))) {
                    return 0;
                }

                invalidate(key);
            } else if (manager.state == STATE_TRIAL) {
                if (manager.machineCode.equals(String.valueOf(GameEngine.installId))) {
                    // The expiry is compared as text with the formatted current time, so both must
                    // share one sortable date format.
                    if (DateUtil.formatTimestamp(System.currentTimeMillis()).compareTo(manager.expireTime) > 0) {
                        // The key plus "_LHD" holds the epoch second of the first check that found
                        // the trial expired; the grace week counts from then.
                        int cacheTime = GameEngine.getIntSetting(key + "_LHD", 0);
                        if (cacheTime == 0) {
                            GameEngine.applySetting(key + "_LHD", (int)(System.currentTimeMillis() / 1000L));
                            return 100;
                        } else {
                            // 604800 seconds is seven days; for example, 3 days after the first
                            // expired check, 259200 / 86400 gives 3, so 103 is returned, and after
                            // day 7 the result is -2.
                            return (int)(System.currentTimeMillis() / 1000L) - cacheTime > 604800 ? -2 : ((int)(System.currentTimeMillis() / 1000L) - cacheTime) / 86400 + 100;
                        }
                    } else {
                        long cacheNumber = DateUtil.parseDate(manager.expireTime, "Y-m-d H:i:s");
                        // Days are rounded up: 1.2 days left gives 2, while 45 days left gives 0
                        // through the 30-day cut below.
                        int days = (int) Math.ceil((double)(cacheNumber - System.currentTimeMillis() / 1000L) / 86400.0D);
                        return days <= 30 ? days : 0;
                    }
                }

                invalidate(key);
            }

            return -1;
        }
    }

    /**
     * Gives the same result as checkLicense.
     */
    public static int getLicenseStatus(String key) {
        return checkLicense(key);
    }

    /** The state checkLicense gives the key's stored licence: days left, grace days plus 100, or below 0. */
    public static int getValue(String key) {
        return checkLicense(key);
    }

    /** After its state was shown, the key's stored licence is checked again with the licence server. */
    public static void reset(String key) {
        LicenseManager manager = loadLicense(key);
        if (manager != null) {
            manager.verifyOnline();
        }
    }

    /**
     * Gives the same result as checkLicenseLevel.
     */
    public static int find(String key, int requiredLevel) {
        return checkLicenseLevel(key, requiredLevel);
    }

    /**
     * Applies the same rules as checkLicense but returns -1 whenever the record's level is below
     * requiredLevel, and it has no ODM shortcut; a grace period still ending in -2 wins over the
     * level test.
     */
    public static int checkLicenseLevel(String key, int requiredLevel) {
        LicenseManager manager = loadLicense(key);
        if (manager == null) {
            return -1;
        } else {
            if (manager.state == STATE_FORMAL) {
                if (manager.expireTime.equals(GameEngine.gameView.getDeviceId()) && manager.machineCode.equals(String.valueOf(GameEngine.installId))) {
                    return manager.level >= requiredLevel ? 0 : -1;
                }

                invalidate(key);
            } else if (manager.state == STATE_TRIAL) {
                if (manager.machineCode.equals(String.valueOf(GameEngine.installId))) {
                    if (DateUtil.formatTimestamp(System.currentTimeMillis()).compareTo(manager.expireTime) > 0) {
                        int cacheTime = GameEngine.getIntSetting(key + "_LHD", 0);
                        if (cacheTime == 0) {
                            GameEngine.applySetting(key + "_LHD", (int)(System.currentTimeMillis() / 1000L));
                            return manager.level >= requiredLevel ? 100 : -1;
                        } else {
                            return (int)(System.currentTimeMillis() / 1000L) - cacheTime > 604800 ? -2 : manager.level >= requiredLevel ? ((int)(System.currentTimeMillis() / 1000L) - cacheTime) / 86400 + 100 : -1;
                        }
                    } else if (manager.level < requiredLevel) {
                        return -1;
                    } else {
                        long cacheNumber = DateUtil.parseDate(manager.expireTime, "Y-m-d H:i:s");
                        int days = (int) Math.ceil((double)(cacheNumber - (long)((int)(System.currentTimeMillis() / 1000L))) / 86400.0D);
                        return days <= 30 ? days : 0;
                    }
                }

                invalidate(key);
            }

            return -1;
        }
    }

    // Reverses scramble(): restores the swapped byte, then XORs the payload with the key block.
    static byte[] unscramble(byte[] data) {
        // The input array is changed in place; the swap must be undone first because the payload
        // length is read from byte 3.
        int position = data[0] & 255 ^ data[1] & 255 ^ data[2] & 255;
        position = position % (data.length - 4);
        byte positionByte = data[3];
        data[3] = data[position + 4];
        data[position + 4] = positionByte;
        // XORing the three random bytes into the check byte written by scramble leaves the
        // key-block length.
        int offset = data[0] & 255 ^ data[1] & 255 ^ data[2] & 255 ^ data[3] & 255;
        int n1 = offset + 4;
        int n2 = 0;

        int startPos;
        for(startPos = n1; startPos < data.length; ++startPos) {
            if (n2 == offset) {
                n2 = 0;
            }

            int i1 = data[startPos] & 255;
            int i2 = n2++;
            // Each payload byte is XORed with the key block repeating from its start, the same
            // cycle scramble used.
            data[startPos] = (byte)(i1 ^ data[i2 + 4] & 255);
        }

        byte[] result = new byte[data.length - 4 - offset];
        System.arraycopy(data, n1, result, 0, data.length - 4 - offset);
        return result;
    }

    /**
     * Removing the record and then rechecking the rest sends every remaining record to the server
     * again.
     */
    public static void invalidate(String sn) {
        removeLicense(sn);
        checkLicenses();
    }

    /**
     * Finds the list entry whose decoded record has activeSerial as its first field; the loop
     * breaks with path still set to that entry, and the second loop then removes exactly that
     * entry and blanks its record.
     */
    public static void keepOnlyActivated(String activeSerial) {
        String string = GameEngine.getStringSetting("LICENSE", "");
        if (!string.equals("")) {
            String[] values = FileUtil.split(string, '`');
            string = null;
            int i = 0;
            String path = null;

            for(i = 0; i < values.length; ++i) {
                path = values[i];
                String content = GameEngine.getStringSetting("LIC_" + path, "");
                if (!content.equals("")) {
                    byte[] data = unscramble(Base64Codec.decode(content));

                    try {
                        String str = new String(data, "UTF-8");
                        String sn = FileUtil.split(str, '`')[0];
                        if (sn.equals(activeSerial)) {
                            break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Reached for a record that did not match, so a later loop end leaves path
                    // pointing at no entry.
                    path = null;
                }
            }

            for(i = 0; i < values.length; ++i) {
                if (values[i].equals(path)) {
                    GameEngine.saveStringSetting("LIC_" + path, "");
                } else if (string == null) {
                    string = values[i];
                } else {
                    string = string + '`' + values[i];
                }
            }

            GameEngine.saveStringSetting("LICENSE", string != null ? string : "");
            GameEngine.showMessage(GameEngine.texts.licenseChangedMessage());
            ConfigStore.save();
            // Rechecks the remaining records online after the list changed.
            checkLicenses();
        }
    }

    // Layout: three random bytes, a check byte, a random key block, then the payload XORed with that block;
    // finally byte 3 is swapped with a position derived from the first three bytes.
    static byte[] scramble(byte[] data) {
        // Data must not be empty, since the key length is taken modulo its length.
        Random random = new Random(System.currentTimeMillis() + (long)System.identityHashCode(data));
        // The key block length lies between 2 and 255 so it fits in one byte of the check value.
        int payloadLen = Math.abs(random.nextInt()) % data.length;
        if (payloadLen < 2) {
            payloadLen = 2;
        }

        if (payloadLen > 255) {
            payloadLen = 255;
        }

        // For example, 10 data bytes with a key length of 3 give 17 bytes: header at 0 to 3, key
        // at 4 to 6, XORed data at 7 to 16.
        byte[] result = new byte[data.length + payloadLen + 4];
        result[0] = (byte)random.nextInt();
        result[1] = (byte)random.nextInt();
        result[2] = (byte)random.nextInt();
        result[3] = (byte)(result[0] & 255 ^ payloadLen ^ result[1] & 255 ^ result[2] & 255);

        for(int i = 0; i < payloadLen; ++i) {
            result[i + 4] = (byte)random.nextInt();
        }

        int pieceLen = 0;
        int i2 = 0;

        for(int i = 0; i < data.length; ++i) {
            if (i2 == payloadLen) {
                i2 = 0;
            }

            result[i + payloadLen + 4] = (byte)(data[i] & 255 ^ result[i2++ + 4] & 255);
        }

        pieceLen = result[0] & 255 ^ result[1] & 255 ^ result[2] & 255;
        // The swap target is taken modulo length minus 4 and offset by 4, so it always lands
        // inside the key or data and never in the header.
        pieceLen = pieceLen % (result.length - 4);
        byte keyByte = result[3];
        result[3] = result[pieceLen + 4];
        result[pieceLen + 4] = keyByte;
        return result;
    }

    public static LicenseManager loadLicense(String sn) {
        String content = GameEngine.getStringSetting("LIC_" + sn, "");
        if (content.equals("")) {
            return null;
        } else {
            // Decodes and unscrambles the record stored under "LIC_" plus sn; a record that fails
            // to parse gives null, as a missing one does.
            byte[] data = unscramble(Base64Codec.decode(content));

            try {
                String str = new String(data, "UTF-8");
                LicenseManager manager = new LicenseManager();
                manager.key = sn;
                String[] values = FileUtil.split(str, '`');
                manager.appId = values[0];
                manager.state = Integer.parseInt(values[1]);
                manager.expireTime = values[2];
                manager.machineCode = values[3];
                // Older records with only five fields keep the default level of 1.
                if (values.length > 5) {
                    manager.level = Integer.parseInt(values[5]);
                }

                return manager;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Returns one row per listed key, but only rows for the ODM key get their key and display name
     * filled; the rest stay null.
     */
    public static String[][] getLicenseList() {
        String path = GameEngine.getStringSetting("LICENSE", "");
        if (!path.equals("")) {
            String[] zoneIds = FileUtil.split(path, '`');
            String[][] values = new String[zoneIds.length][2];

            for(int i = 0; i < zoneIds.length; ++i) {
                if (zoneIds[i].equals("ODM")) {
                    values[i][0] = zoneIds[i];
                    values[i][1] = GameEngine.texts.odmLicenseName();
                }
            }

            return values;
        } else {
            return null;
        }
    }

    public static void activate(String serial) {
        LicenseManager oldManager = null;
        if (serial != null && !serial.equals("")) {
            // The record is read before removeLicense blanks it, so its appId can still be sent to
            // the unbind call.
            oldManager = loadLicense(serial);
            removeLicense(serial);
        } else {
            // With no serial given, every key is dropped from the list; their records stay in the
            // settings but are no longer listed.
            GameEngine.saveStringSetting("LICENSE", "");
            ConfigStore.save();
        }

        firstRun = false;
        ApiService.unbindLicense(0L, oldManager == null ? 0L : (long)Long.parseLong(oldManager.appId), new ResponseListener() {
            @Override
            public void onComplete(Request req) {
                if (req.sent) {
                    GameEngine.showMessage(GameEngine.texts.unbindDoneMessage());
                }

            }
        });
    }

    /**
     * With keys listed, each record is verified online; with none listed and no activation yet,
     * the server's available serial, or a fixed default when its result is empty, is shown on a
     * new activation screen.
     */
    public static void checkLicenses() {
        String licString = GameEngine.getStringSetting("LICENSE", "");
        if (!licString.equals("")) {
            String[] items = FileUtil.split(licString, '`');

            for(int i = 0; i < items.length; ++i) {
                LicenseManager manager = loadLicense(items[i]);
                if (manager != null) {
                    manager.verifyOnline();
                }
            }
        } else if (firstRun) {
            ApiService.getAvailableLicenses(0L, new ResponseListener() {
                @Override
                public void onComplete(Request req) {
                    if (req.sent) {
                        JsonItem data = req.parseResponse();
                        (new ActivationScreen(null)).setSerial(!"".equals(data.getStringByKey("result")) ? data.getStringByKey("result") : "123456");
                    }

                }
            });
        }

    }

    /**
     * A server result of 0 hands the returned serial to keepOnlyActivated; any other result
     * changes nothing.
     */
    @Override
    public void onComplete(Request req) {
        if (req.sent) {
            JsonItem data = req.parseResponse();
            if (data.getIntByKey("result") == 0) {
                keepOnlyActivated(data.getStringByKey("sn"));
            } else {
                int num = data.getIntByKey("result");
            }
        }

    }

    /**
     * Sends the appId as a number with the record's third field and level, and registers this
     * object for the reply; an appId that is not a number is caught and printed, so no request
     * goes out.
     */
    public void verifyOnline() {
        try {
            ApiService.checkLicense(0L, (long)Long.parseLong(this.appId), this.expireTime, this.level, this);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
