/*
 * Converts a short satellite text message to and from a Base64 string. Both methods use the same
 * layout: a length byte, a 4-byte satellite number, a type byte, a text-length byte, GB2312 text
 * and a status byte. parse fills type, status and text and leaves the other fields unchanged on
 * bad input.
 */
package app.gps;

import app.util.Base64Util;
import app.util.FileUtil;

public class SatMessage {
    public int satelliteNo = 0;
    public int status = 0;
    public String text = "";
    public int type = 0;
    public int seq = 0;

    public void parse(String encoded) {
        if (encoded == null || encoded.equals("")) {
            return;
        }
        try {
            // Input uses '*' in place of Base64 '=' padding.
            byte[] decoded = Base64Util.decode(encoded.replace('*', '='));
            if (decoded.length <= 7) {
                return;
            }
            if (FileUtil.readIntAt(decoded, 1) == -1) {
                return;
            }
            // The text length is read as a signed byte, so 0xFF gives -1 and is rejected. A length
            // past the end of the data throws in arraycopy and is caught below.
            int length = decoded[6];
            if (length == -1) {
                return;
            }
            this.type = decoded[5] & 255;
            if (decoded.length > 7 + length) {
                int flags = decoded[7 + length] & 255;
                this.status = flags;
                // A status byte of 255 is stored as 0.
                if (flags == 255) {
                    this.status = 0;
                }
            }
            byte[] byteArray = new byte[length & 255];
            System.arraycopy(decoded, 7, byteArray, 0, length & 255);
            try {
                this.text = new String(byteArray, "GB2312");
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    this.text = new String(byteArray, "UTF-8");
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        } catch (Exception e3) {
            e3.printStackTrace();
        }
    }

    public String encode() {
        try {
            while (true) {
                byte[] data = this.text.getBytes("GB2312");
                // Drops trailing characters until the GB2312 text fits in 24 bytes. An empty text
                // encodes as "".
                if (data.length > 24) {
                    this.text = this.text.substring(0, this.text.length() - 1);
                } else if (data.length > 0) {
                    byte[] buf = new byte[data.length + 7 + 1];
                    // The buffer is the text plus 8 bytes, and byte 0 counts the bytes after it.
                    // For example 4 text bytes give a 12-byte buffer with buf[0] = 11 and the
                    // status at index 11.
                    buf[0] = (byte) (buf.length - 1);
                    FileUtil.writeIntAt(buf, 1, this.satelliteNo);
                    buf[5] = (byte) this.type;
                    buf[6] = (byte) data.length;
                    System.arraycopy(data, 0, buf, 7, data.length);
                    buf[buf.length - 1] = (byte) this.status;
                    return Base64Util.encode(buf);
                } else {
                    return "";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
