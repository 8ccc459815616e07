/*
 * Delta-codes a strided run of ints into bytes and back. The stream starts with the first value as
 * a full int, then groups of differences, each group led by a byte whose top two bits give the
 * width (0 byte, 1 short, 2 int) and whose low six bits give the count, at most 63.
 * writeCompressedPoints produces what readCompressedPoints consumes; the reader must be given the
 * same start index, step and point count.
 */
package geo;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class PointCodec {

    /**
     * Each decoded difference is added to the slot one step earlier. A header of 0x42 means type 1
     * with count 2, so two shorts follow. Points are counted by whole groups, so data needs room
     * for the full last group. Returns true without reading when points is zero or less, and false
     * after printing the stack trace on a read error or a type-3 header.
     */
    public static boolean readCompressedPoints(DataInputStream inputStream, int[] data, int index, int step, int points) {
        if (points > 0) {
            try {
                data[index] = inputStream.readInt();
                for (int i = 1; i < points; ) {
                    int firstByte = inputStream.readUnsignedByte();
                    int count = firstByte & 0x3f;  // 高 2 位之后的数
                    int type = (firstByte >> 6) & 0x03;  // 高 2 位
                    if (type == 2) {
                        for (int j = 0; j < count; j++) {
                            index += step;
                            data[index] = inputStream.readInt() + data[index - step];
                        }
                    } else if (type == 1) {
                        for (int j = 0; j < count; j++) {
                            index += step;
                            data[index] = (int) inputStream.readShort() + data[index - step];
                        }
                    } else if (type == 0) {
                        for (int j = 0; j < count; j++) {
                            index += step;
                            data[index] = (int) inputStream.readByte() + data[index - step];
                        }
                    } else {
                        throw new Exception("Unknow Points Type !");
                    }
                    i += count;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    /**
     * Walks from index by step to the end of the array and groups consecutive differences of the
     * same width. For values 0, 5, 205, 212 at step 1 the output is the int 0, then header 0x01
     * with byte 5, header 0x41 with short 200, header 0x01 with byte 7. If only one point lies in
     * range, just the 4-byte start value is written.
     */
    public static byte[] writeCompressedPoints(int[] data, int index, int step) {
        int length = data.length;
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(outputStream);
        try {
            int start = index;
            int count = 0;
            int type = -1;
            dataOutputStream.writeInt(data[index]);
            index += step;
            while (index < length) {
                // The width is chosen from the absolute difference, so a signed byte holds deltas
                // within ±127 and a short within ±32767.
                int t = Math.abs(data[index] - data[index - step]);
                int newType = 0;
                if (t > Short.MAX_VALUE) {      // 超过short 范围 需要更多空间
                    newType = 2;
                } else if (t > Byte.MAX_VALUE) {
                    newType = 1;
                } else {
                    newType = 0;
                }
                if (type == -1) {   // 初始点
                    type = newType;
                    count++;
                    start = index;
                } else {
                    if (newType == type) {
                        count++;
                        // A group is flushed once it holds 63 deltas, the largest count six bits
                        // can hold, and type resets to -1 so the next delta opens a fresh group.
                        if (count == 63) {
                            dataOutputStream.writeByte((type << 6) | count);
                            if (type == 2) {
                                for (int i = 0; i < count; i++) {
                                    dataOutputStream.writeInt(data[i * step + start] - data[i * step + start - step]);
                                }
                            } else if (type == 1) {
                                for (int i = 0; i < count; i++) {
                                    dataOutputStream.writeShort(data[i * step + start] - data[i * step + start - step]);
                                }
                            } else if (type == 0) {
                                for (int i = 0; i < count; i++) {
                                    dataOutputStream.writeByte(data[i * step + start] - data[i * step + start - step]);
                                }
                            }
                            type = -1;
                            count = 0;
                            start = index;
                        }
                    } else {
                        if (newType != type) {      // 遇到不一样的类型，就将此前的点拿出来处理
                            dataOutputStream.writeByte((type << 6) | count);
                            if (type == 2) {
                                for (int i = 0; i < count; i++) {
                                    dataOutputStream.writeInt(data[i * step + start] - data[i * step + start - step]);
                                }
                            } else if (type == 1) {
                                for (int i = 0; i < count; i++) {
                                    dataOutputStream.writeShort(data[i * step + start] - data[i * step + start - step]);
                                }
                            } else if (type == 0) {
                                for (int i = 0; i < count; i++) {
                                    dataOutputStream.writeByte(data[i * step + start] - data[i * step + start - step]);
                                }
                            }
                            type = newType;
                            count = 1;
                            start = index;
                        }

                    }
                }
                index += step;
                // 最后一组
                if (index >= length && count > 0) {
                    dataOutputStream.writeByte((type << 6) | count);
                    if (type == 2) {
                        for (int i = 0; i < count; i++) {
                            dataOutputStream.writeInt(data[i * step + start] - data[i * step + start - step]);
                        }
                    } else if (type == 1) {
                        for (int i = 0; i < count; i++) {
                            dataOutputStream.writeShort(data[i * step + start] - data[i * step + start - step]);
                        }
                    } else if (type == 0) {
                        for (int i = 0; i < count; i++) {
                            dataOutputStream.writeByte(data[i * step + start] - data[i * step + start - step]);
                        }
                    }
                }
            }
            return outputStream.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception during writing is printed and the caller gets null instead of bytes.
            return null;
        }
    }

}
