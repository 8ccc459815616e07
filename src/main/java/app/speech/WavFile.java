/*
 * Holds one WAV file's format parameters and sample bytes, parsed from a stream or a byte array,
 * and can rescale volume, resample, change sample width and write the result out. parse walks the
 * RIFF chunk list, hands fmt and data chunks to FmtChunk and DataChunk, and skips all other
 * chunks. The getters and the editing methods then read and rewrite fmt and data in place.
 * extractData is for one-shot use: it calls release, which leaves the object with no format or
 * data, so nothing else may be called on it afterwards.
 */
package app.speech;

import app.GameEngine;
import app.audio.AudioInfo;
import app.util.FileUtil;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * class to read/manipulate/write a .wav file.
 */
public class WavFile {
    int riffSize = 0;  // The riff chunk size not used.
    FmtChunk fmt = new FmtChunk();
    DataChunk data = new DataChunk();

    /**
     * Parse errors are logged, not thrown, so fields may keep their defaults and getBytes may
     * return null.
     */
    public WavFile(InputStream in) {
        parse(in);
    }


    /**
     * Parses a WAV file held in memory
     *
     * @param wav
     */
    public WavFile(byte[] wav) {
        parseBytes(wav);
    }

    /**
     * Extract only binary content
     *
     * @param byteBlock
     * @return
     */
    public static byte[] extractData(byte[] byteBlock) {
        // The array reference is read before release clears the chunk, so it survives; it is null
        // when the file had no data chunk, or one of 8 MiB or more.
        WavFile wavFile = new WavFile(byteBlock);
        byte[] result = wavFile.data.bytes;
        wavFile.release();
        return result;
    }

    static public boolean isRiff(byte[] chunk) {
        // The array must hold at least 12 bytes; decodeRiff checks this before calling.
        return (chunk[0] == 0x52 && chunk[1] == 0x49 && chunk[2] == 0x46 && chunk[3] == 0x46  // "RIFF"
                && chunk[8] == 0x57 && chunk[9] == 0x41 && chunk[10] == 0x56 && chunk[11] == 0x45); // "WAVE"; bytes 4-7 not checked
    }

    /**
     * Destroy all parts not in use
     */
    void release() {
        fmt = null;
        data.bytes = null;
        data = null;
    }


    public int getByteRate() {
        return fmt.byteRate;
    }

    public int getBitsPerSample() {
        return fmt.bitsPerSample;
    }

    public int getChannels() {
        return fmt.channels;
    }

    public int getSampleRate() {
        return fmt.sampleRate;
    }

    public byte[] getBytes() {
        return data.bytes;
    }

    void parse(InputStream in) {
        DataInputStream input = new DataInputStream(in);
        try {
            input.skipBytes(4); // RIFF
            riffSize = FileUtil.readIntLE(input);
            input.skipBytes(4); // WAVE

            StringBuffer buffer = new StringBuffer();
            // available() ends the loop; for a ByteArrayInputStream, as parseBytes uses, it counts
            // the unread bytes.
            while (input.available() > 0) {
                for (int index = 0; index < 4; index++) {
                    // A chunk tag is four single-byte characters.
                    buffer.append((char) input.read());
                }
                String tag = buffer.toString();
                buffer.setLength(0);

                if (tag.equals(FmtChunk.FMT_TAG)) {
                    // fmt.read and data.read consume the size field themselves, so the loop
                    // resumes at the next tag.
                    fmt.read(input);

                } else if (tag.equals(DataChunk.DATA_TAG)) {
                    data.read(input);
                } else {
                    // Skip the body of any other chunk, including its pad byte when the size is odd.
                    int chunkSize = FileUtil.readIntLE(input);
                    // For example, a size of 5 skips 6 bytes.
                    input.skipBytes(chunkSize + (chunkSize & 1));
                }
            }
            // Closing the wrapper also closes the stream it was built on.
            input.close();
        } catch (Exception e) {
            GameEngine.logError(2052, e);
        }
    }

    void parseBytes(byte[] in) {
        try {
            ByteArrayInputStream bar = new ByteArrayInputStream(in);
            parse(bar);
            bar.close();
        } catch (Exception e) {
            GameEngine.logError(2052, e);
        }
    }

    // Scales sample amplitudes by factor
    public void scaleVolume(double factor) {
        // 16-bit samples are signed, little-endian and clamped: 20000 scaled by 2 gives 40000,
        // which is stored as 32767.
        if (getBitsPerSample() == 16) {
            for (int i = 0; i < data.bytes.length / 2; i++) {
                short frame = FileUtil.getShortLE(data.bytes, i * 2);
                short adjF = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, frame * factor));
                FileUtil.putShortLE(data.bytes, i * 2, adjF);
            }
        } else if (getBitsPerSample() == 8) {
            // 8-bit samples are unsigned and centred on 128: byte 192 scaled by 0.5 gives 64 * 0.5
            // + 128 = 160.
            for (int i = 0; i < data.bytes.length; i++) {
                data.bytes[i] = (byte) ((((int) data.bytes[i] & 0xff) - 128) * factor + 128);
            }
        }
    }

    /**
     * Resamples by linear interpolation, then may change the sample width between 8 and 16 bits; a
     * newBit of 0, or one equal to the current width, leaves the width alone.
     */
    public void convert(int newSampleRate, int newBit) {
        int numChannel = getChannels();
        int frameSize = getBitsPerSample() / 8;
        int oldSampleRate = getSampleRate();

        byte[] old_SoundData;
        old_SoundData = getBytes();
        // Output frame count: 22050 bytes of 16-bit mono at 22050 Hz are 11025 frames, so
        // converting to 11025 Hz gives 5512 frames.
        int newAudioLength = (int) (((long) old_SoundData.length / numChannel / frameSize) * newSampleRate / oldSampleRate);
        if (newSampleRate != oldSampleRate) {
            byte[] newFrame = new byte[newAudioLength * numChannel * frameSize];
            for (int j = 0; j < newAudioLength; j++) {
                // Source position of output frame j: going from 11025 to 22050 Hz, frame 3 falls
                // at 1.5, so frames 1 and 2 are averaged with a weight of 0.5 each.
                double currentFrame = (j * 1. * oldSampleRate / newSampleRate);
                int realFrame = (int) currentFrame;
                double leftWeight = currentFrame - realFrame;

                for (int k = 0; k < numChannel; k++) {
                    // The last source frame has no successor, so it is copied without
                    // interpolation.
                    if ((realFrame + 1) >= (old_SoundData.length / frameSize / numChannel)) {
                        if (frameSize == 1) {
                            newFrame[j * numChannel + k] = old_SoundData[realFrame * numChannel + k];
                        } else if (frameSize == 2) {
                            // Each 16-bit sample is assembled from its low and high bytes,
                            // little-endian.
                            short left1 = (short) (old_SoundData[(realFrame * numChannel + k) * 2] & 0xFF | old_SoundData[(realFrame * numChannel + k) * 2 + 1] << 8);
                            newFrame[(j * numChannel + k) * 2] = (byte) (left1 & 0xFF);
                            newFrame[(j * numChannel + k) * 2 + 1] = (byte) (left1 >> 8);
                        }

                    } else {
                        if (frameSize == 1) {
                            newFrame[j * numChannel + k] = (byte) ((old_SoundData[realFrame * numChannel + k] & 0xff) * (1 - leftWeight)
                                    + (old_SoundData[(realFrame + 1) * numChannel + k] & 0xff) * leftWeight);
                        } else if (frameSize == 2) {
                            short left1 = (short) (old_SoundData[(realFrame * numChannel + k) * 2] & 0xFF | (old_SoundData[(realFrame * numChannel + k) * 2 + 1] << 8));
                            short left2 = (short) (old_SoundData[((realFrame + 1) * numChannel + k) * 2] & 0xFF | old_SoundData[((realFrame + 1) * numChannel + k) * 2 + 1] << 8);
                            short left = (short) (left1 * (1 - leftWeight) + left2 * leftWeight);
                            newFrame[(j * numChannel + k) * 2] = (byte) (left & 0xFF);
                            newFrame[(j * numChannel + k) * 2 + 1] = (byte) (left >> 8);
                        }
                    }
                }
            }
            // The width conversion below reads old_SoundData, so it must point at the resampled
            // bytes; when the rates match, newAudioLength already equals the old frame count.
            old_SoundData = data.bytes = newFrame;
            fmt.sampleRate = newSampleRate;
            fmt.byteRate = (fmt.sampleRate * fmt.channels * fmt.bitsPerSample) / 8;
        }


        if (newBit > 0 && newBit != getBitsPerSample()) {
            if (newBit == 8 && getBitsPerSample() == 16) {
                // 16 bit to 8 bit: keep the high byte
                byte[] newSound = new byte[newAudioLength * numChannel];
                for (int i = 0; i < newAudioLength; i++) {
                    // The high byte plus -128 flips the sign bit into unsigned 8-bit: 0x7FFF has
                    // high byte 127, which gives 255.
                    newSound[i * numChannel] = (byte) (old_SoundData[(i * numChannel) * 2 + 1] + Byte.MIN_VALUE);
                    if (numChannel == 2) {
                        newSound[i * numChannel + 1] = (byte) (old_SoundData[(i * numChannel + 1) * 2 + 1] + Byte.MIN_VALUE);
                    }
                }
                data.bytes = newSound;
                this.fmt.bitsPerSample = (short) newBit;
                // byteRate follows the new sample width; sampleRate was already updated by
                // resampling.
                this.fmt.byteRate = (this.fmt.sampleRate * this.fmt.channels * this.fmt.bitsPerSample) / 8;
            } else if (newBit == 16 && getBitsPerSample() == 8) {
                // 8 bit to 16 bit
                byte[] newSound = new byte[newAudioLength * numChannel * 2];
                for (int i = 0; i < newAudioLength; i++) {
                    // Subtracting Byte.MIN_VALUE adds 128, and the short cast wraps the result:
                    // 128 gives 0, 0 gives -32768 and 255 gives 32512.
                    short left = (short) (((short) (old_SoundData[i * numChannel] & 0xff) - Byte.MIN_VALUE) * 256);
                    newSound[i * numChannel * 2] = (byte) (left & 0xff);
                    newSound[i * numChannel * 2 + 1] = (byte) ((left >> 8) & 0xff);
                    if (numChannel == 2) {
                        left = (short) (((short) (old_SoundData[i * numChannel + 1] & 0xff) - Byte.MIN_VALUE) * 256);
                        newSound[(i * numChannel + 1) * 2] = (byte) (left & 0xff);
                        newSound[(i * numChannel + 1) * 2 + 1] = (byte) ((left >> 8) & 0xff);
                    }
                }
                data.bytes = newSound;
                this.fmt.bitsPerSample = (short) newBit;
                this.fmt.byteRate = (this.fmt.sampleRate * this.fmt.channels * this.fmt.bitsPerSample) / 8;
            }
        }

    }

    /**
     * Save as ...
     *
     * @param filePrefix
     */
    public void saveTo(String filePrefix) {
        try {
            // filePrefix is used as the full output path; AudioInfo.writeWav builds the header
            // from the current format fields, and any failure is only printed.
            FileOutputStream out = new FileOutputStream(filePrefix);
            ByteArrayInputStream in = new ByteArrayInputStream(data.bytes);
            AudioInfo.writeWav(in, out, fmt.sampleRate, fmt.channels, fmt.bitsPerSample);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
