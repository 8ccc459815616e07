/*
 * Supplies the telephony device ID and subscriber ID. Each falls back to a fresh random 16-byte
 * identifier in Base64 when the context is null, the telephony service is missing, the lookup
 * throws, or the result is empty. Fallback values differ on every call, so callers get no stable
 * identifier in those cases.
 */
package app.crypto;

import android.content.Context;
import android.telephony.TelephonyManager;

import android.util.Base64;
import java.util.Random;

public class DeviceIds {
    public static String getDeviceId(Context context) {
        String deviceId = null;
        if (context != null) {
            try {
                TelephonyManager tm = (TelephonyManager) context.getSystemService("phone");
                if (tm != null) {
                    deviceId = tm.getDeviceId();
                }
            } catch (Exception e) {
            }
        }
        if (StringUtils.isEmpty(deviceId)) {
            return generateRandomId();
        }
        return deviceId;
    }

    public static String getSubscriberId(Context context) {
        String subscriberId = null;
        if (context != null) {
            try {
                TelephonyManager tm = (TelephonyManager) context.getSystemService("phone");
                if (tm != null) {
                    subscriberId = tm.getSubscriberId();
                }
            } catch (Exception e) {
            }
        }
        if (StringUtils.isEmpty(subscriberId)) {
            return generateRandomId();
        }
        return subscriberId;
    }

    /**
     * Packs the seconds since the epoch, the low 32 bits of nanoTime and two Random ints into 16
     * bytes, each big-endian through ByteConverter. Base64 without line breaks turns them into 24
     * characters ending in "==".
     */
    public static final String generateRandomId() {
        int seconds = (int) (System.currentTimeMillis() / 1000);
        int nanos = (int) System.nanoTime();
        int randA = new Random().nextInt();
        int randB = new Random().nextInt();
        byte[] bSeconds = ByteConverter.intToBytes(seconds);
        byte[] bNanos = ByteConverter.intToBytes(nanos);
        byte[] bRandA = ByteConverter.intToBytes(randA);
        byte[] bRandB = ByteConverter.intToBytes(randB);
        byte[] result = new byte[16];
        System.arraycopy(bSeconds, 0, result, 0, 4);
        System.arraycopy(bNanos, 0, result, 4, 4);
        System.arraycopy(bRandA, 0, result, 8, 4);
        System.arraycopy(bRandB, 0, result, 12, 4);
        return Base64.encodeToString(result, Base64.NO_WRAP);
    }
}
