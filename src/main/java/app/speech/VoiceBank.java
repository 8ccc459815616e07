/*
 * Maps lookup keys to audio clip files and joins their PCM data into one WAV for speech synthesis.
 * The constructor fills the path tables and a prefix trie from two index resources plus 64
 * placeholder keys. synthesize splits text with the trie and fetches each segment through
 * loadClip, which strips RIFF headers and caches clips whose keys are not placeholders. It then
 * wraps the joined PCM with wrapAsWav. getInstance keeps one shared instance, and keeps it only
 * when an index loaded.
 */
package app.speech;

import app.GameEngine;
import app.util.FileUtil;
import app.util.PrefixTrie;
import app.util.RecordStore;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Vector;

public class VoiceBank {

    static volatile VoiceBank instance = null;
    boolean loaded = false;
    /**
     * Holds clips with their RIFF headers removed, keyed by lookup key; placeholder keys starting
     * with @ are never stored here.
     */
    HashMap<String, byte[]> audioCache = new HashMap<String, byte[]>();
    HashMap<String, String> filePaths = new HashMap<String, String>();  // key -> audio file path
    HashMap<String, String> wordFiles = new HashMap<String, String>();  // voice2 word -> audio file path
    HashMap<String, String> extraFiles = new HashMap<String, String>();
    /**
     * Receives every key that is put into filePaths; synthesize uses it to split text into keys.
     */
    PrefixTrie wordSplitter = new PrefixTrie();

    /**
     * Returns the shared voice bank, or null when no voice index could be loaded.
     */
    public static VoiceBank getInstance() {
        if (instance == null) {
            try {
                instance = new VoiceBank();
                // The instance is kept only when at least one index resource was read; otherwise a
                // message is shown, null is returned, and the next call tries again.
                if (!instance.loaded) {
                    GameEngine.showTimedMessage(GameEngine.getLocalizedString(1079), 10, false);
                    instance = null;
                }
            } catch (Exception e) {
                GameEngine.logError(-1109, e);
            }
        }
        return instance;
    }

    private VoiceBank() {
        try {
            RecordStore recordStore = GameEngine.getLocalStorage();
            if (!recordStore.exists("temp/0/")) recordStore.deleteFile("temp/0/");
            if (!recordStore.exists("temp/1/")) recordStore.deleteFile("temp/1/");

            byte[] indexData = FileUtil.loadResource("/res/voice2/index.dat", true);
            if (indexData != null) {
                String indexText = new String(indexData, "UTF-8");

                String[] voiceLines = FileUtil.split(indexText, '\n');
                for (int i = 0; i < voiceLines.length; i++) {
                    String[] subPart = FileUtil.split(voiceLines[i].trim(), '_');
                    for (int j = 0; j < subPart.length; j++) {
                        String value = "/res/voice2/" + i + ".wav";
                        wordFiles.put(subPart[j], value);
                        filePaths.put(subPart[j], value);
                        wordSplitter.insert(subPart[j], value);
                    }
                }
                loaded = true;
            }
            indexData = FileUtil.loadResource("/res/voice/index.dat", true);
            if (indexData != null) {
                String indexText = new String(indexData, "UTF-8");
                String[] voiceLines = FileUtil.split(indexText, '\n');
                for (int i = 0; i < voiceLines.length; i++) {
                    // Here each whole trimmed line is one key; put replaces any voice2 entry in
                    // filePaths that has the same key.
                    String subPart = voiceLines[i].trim();
                    String value = "/res/voice/" + i + ".wav";
                    filePaths.put(subPart, value);
                    wordSplitter.insert(subPart, value);
                }
                loaded = true;
            }

            // Keys @0@ to @63@ map to the paths temp/0/0 to temp/0/63.
            for (int i = 0; i < 64; i++) {
                String key = "@" + i + "@";
                String url = "temp/0/" + i;
                filePaths.put(key, url);
                wordSplitter.insert(key, url);

            }

        } catch (Exception e) {
            GameEngine.logError(-1110, e);
            GameEngine.logTrace("Init Voice :" + e.toString());
        }
    }

    /**
     * Wraps raw PCM data (11025 Hz, mono, 16 bit) in a WAV header.
     */
    static byte[] wrapAsWav(byte[] wav) {
        int[] wavData = {0x52, 0x49, 0x46, 0x46, 0xC5, 0x4, 0x0, 0x0, 0x57, 0x41, 0x56, 0x45,
                0x66, 0x6D, 0x74, 0x20, 0x10, 0x0, 0x0, 0x0, 0x1, 0x0, 0x1, 0x0,
                0x11, 0x2B, 0x0, 0x0, 0x22, 0x56, 0x0, 0x0, 0x2, 0x0, 0x10, 0x0,
                0x64, 0x61, 0x74, 0x61, 0xA1, 0x4, 0x0, 0x0};

        // The first size field counts everything after its own eight bytes: 1000 PCM bytes give
        // 1036, stored low byte first as 0x0C, 0x04, 0, 0.
        int datasize = wav.length + 44 - 8;
        wavData[4] = datasize & 0xff;
        wavData[5] = (datasize & 0xff00) >> 8;
        wavData[6] = (datasize & 0xff0000) >> 16;
        wavData[7] = (datasize & 0xff000000) >> 24;

        int datalen = wav.length;
        // The last header field holds the PCM length itself, low byte first.
        wavData[40] = (datalen & 0xff);
        wavData[41] = (datalen & 0xff00) >> 8;
        wavData[42] = (datalen & 0xff0000) >> 16;
        wavData[43] = (datalen & 0xff000000) >> 24;

        ByteArrayOutputStream out = new ByteArrayOutputStream(44);
        for (int i = 0; i < 44; i++) {
            out.write(wavData[i]);
        }
        //then write stream
        out.write(wav, 0, wav.length);
        byte[] wavBytes = out.toByteArray();
        try {
            out.close();
        } catch (Exception e) {
        }
        return wavBytes;
    }

    byte[] decodeRiff(byte[] data) {
        // Requiring more than 12 bytes keeps isRiff inside the array; shorter or headerless data
        // is returned as it is.
        if (data != null && data.length > 12) {
            if (WavFile.isRiff(data))
                return WavFile.extractData(data);
        }
        return data;
    }

    /**
     * Convert text to audio bank
     *
     * @param text
     * @return WAV bytes, or null on error
     */
    public byte[] synthesize(String text) {
        try {
            // Each segment is a key that loadClip looks up.
            Vector subTexts = wordSplitter.segment(text);
            ByteArrayOutputStream bOUT = new ByteArrayOutputStream();
            int index = 0;
            while (subTexts.size() > index) {
                byte[] sVariable = loadClip((String) subTexts.get(index++));

                if (sVariable != null) {
                    bOUT.write(sVariable);
                } else {
                    // write(int) keeps only the low byte, which is 0 for Short.MIN_VALUE, so 2000
                    // zero bytes add 1000 silent samples, about 91 ms at 11025 Hz.
                    for (int i = 0; i < 2000; i++) // pad with silence
                        bOUT.write(Short.MIN_VALUE);
                }
            }
            byte[] rawBlock = bOUT.toByteArray();
            bOUT.close();
            return wrapAsWav(rawBlock);
        } catch (Exception e) {
            GameEngine.logError(-1111, e);
            GameEngine.logTrace("getVoiceStream :" + e.toString());
        }
        return null;
    }

    /**
     * Returns the clip bytes without their RIFF header, or null when the key is unknown or loading
     * throws.
     */
    public byte[] loadClip(String url) {
        byte[] clip = null;
        try {
            if (filePaths.containsKey(url)) {
                if (!audioCache.containsKey(url)) {
                    clip = FileUtil.loadResource(filePaths.get(url), true);
                    clip = decodeRiff(clip);
                    // Placeholder keys are not cached, so each call reloads the file at their
                    // path.
                    if (!url.startsWith("@"))
                        audioCache.put(url, clip);
                } else {
                    clip = audioCache.get(url);
                }
            } else
                GameEngine.logTrace("No such voice " + url + " ");
        } catch (Exception e) {
            GameEngine.logTrace("Read Words " + url + " " + e.toString());
        }
        return clip;
    }


}
