/*
 * Runs push-to-talk voice for one group over MQTT, and bridges it to a local voice device when one
 * is open. join() subscribes a VoiceConnection to the group's voice and command topics.
 * RecordThread captures microphone audio, Speex-encodes it and publishes each frame through
 * sendMessage. VoiceConnection.messageArrived routes incoming packets by type: voice goes to the
 * device or to a PlayThread, and names, broadcasts and locations are handled separately.
 * IdleWatcher watches lastReceiveTime and ends playback and reports state 0 after a second of
 * silence. Every packet has the layout seq(2) type(1) len(1) payload, followed by a 4-byte sender
 * id.
 */
package app.mqtt;

import app.App;

import com.talsalio.util.SpeexUtil;

import device.VoiceDevice;

import java.util.LinkedList;
import java.util.Vector;

import app.contact.ContactEntry;
import app.core.KeyValueListener;
import app.filebrowser.ByteStream;
import app.map.AudioPlayer;
import app.util.ApiService;
import app.util.ByteRingBuffer;
import app.util.RingBufferOutputStream;
import recorder.AudioRecorder;
import app.tracking.TrackingManager;
import util.ByteUtil;

/**
 * 语音会话管理器
 */
public class VoiceSession implements KeyValueListener {

    /**
     * Created lazily by getInstance(); the constructor also registers the session as a settings
     * listener, so the session follows changes to the "CRCI" group setting.
     */
    static VoiceSession instance = null;

    byte[] buffer = new byte[200];
    int counter = 0;
    Vector<StateListener> listeners = new Vector<StateListener>();//会话回调接口

    volatile RecordThread recordThread = null;        //录音对象
    Vector<MessageListener> messageListeners = new Vector<MessageListener>();  //语音消息监听器
    String groupId = null;//群ID
    PlayThread playThread = null; //播放线程

    final byte typeVoice = 0x00;//语音
    final byte typeRequest = 0x01;
    final byte typeResponse = 0x02;

    /**
     * Shared by messageArrived (writer), isTalking() and IdleWatcher (readers), so it is volatile.
     */
    public volatile long lastReceiveTime = 0; // 上一次收到对方数据的时间
    volatile IdleWatcher idleWatcher = null;//接收超时检测线程
    public volatile String lastMessage = "";
    VoiceConnection connection = null;
    /**
     * Incremented for every published packet and reset to 0 when recording starts; only the low 16
     * bits go on the wire.
     */
    int sequence = 0;
    /**
     * Set by sendVoiceFrame; incoming voice is ignored for 2000 ms after this, so the app does not
     * play audio while its own user is talking.
     */
    long lastSendTime = 0;

    public VoiceSession() {
        App.addSettingListener(this);
    }

    /**
     * Each call while the account is online retries restoreGroup(), which does nothing once a
     * connection exists.
     */
    public static VoiceSession getInstance() {
        if (instance == null) {
            instance = new VoiceSession();
        }
        if (App.account.isOnline()) {
            instance.restoreGroup();
        }
        return instance;
    }

    public void addListener(StateListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }
    /**
     * Reconnects to the group id stored under "CRCI", where 0 means no group. If the group manager
     * no longer knows that id, the stored value is reset to 0 instead of joining.
     */
    void restoreGroup() {
        if (connection == null) {
            int i = App.getInt("CRCI", 0);
            if (i != 0) {
                if (App.getGroupManager().getEvent(i) != null) {
                    join(String.valueOf(i));
                } else {
                    App.putInt("CRCI", 0);
                }
            }
        }
    }

    String commandTopic() {
        return "/event/" + groupId + "/command";
    }

    String voiceTopic() {
        return "/event/" + groupId + "/voice";
    }

    public boolean isActive() {
        return App.getDevice().isConnected() || connection != null;
    }

    /**
     * True while an IdleWatcher is running or for one second after the last received voice or name
     * packet.
     */
    public boolean isTalking() {
        return idleWatcher != null || (System.currentTimeMillis() - lastReceiveTime) < 1000;
    }

    @Override
    public void putValue(String key, String value) {
        // Only the group setting matters here: "0" leaves the group and any other value joins it.
        // An open, voice-enabled device is then told to refresh its state.
        if (key.equals("CRCI")) {
            if ("0".equals(value)) {
                disconnect();
            } else {
                join(value);
            }

            VoiceDevice device = (VoiceDevice) App.getDevice();
            if (device.isOpen() && device.isVoiceEnabled()) {
                device.refreshState();
            }
        }
    }

    public boolean isConnected() {
        return connection != null;
    }

    public boolean isRecording() {
        return recordThread != null;
    }

    public void removeListener(StateListener listener) {
        listeners.remove(listener);
    }

    public void sendRaw(byte[] data) {
        try {
            send((byte) 4, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void send(byte type, byte[] data) {
        sendMessage(type, data, 0, data.length);
    }

    /**
     * Publishes only while connected; otherwise the call is silently dropped. Voice (type 0) goes
     * to the voice topic and every other type goes to the command topic. The packet is length + 8
     * bytes long: a 4-byte header, the payload, and a 4-byte user id trailer that receivers use to
     * drop their own echoes.
     */
    public void sendMessage(byte type, byte[] data, int offset, int length) {
        if (connection != null) {
            int seq = sequence + 1;
            sequence = seq;
            // 包头: 序号(2字节) 类型(1字节) 长度(1字节), 数据之后附加发送者ID
            byte[] packet = new byte[length + 8];
            // Little-endian sequence, e.g. seq 258 gives packet[0]=2 and packet[1]=1.
            packet[0] = (byte) seq;
            packet[1] = (byte) (seq >> 8);
            packet[2] = type;
            // The length must fit in one byte (0–255), because receivers read packet[3] back as
            // unsigned.
            packet[3] = (byte) length;
            System.arraycopy(data, offset, packet, 4, length);
            ByteUtil.putInt(packet, length + 4, App.account.userId);
            connection.queuePublish(type == 0 ? voiceTopic() : commandTopic(), packet, false);
        }
    }

    /**
     * The payload is the 4-byte user id followed by the UTF-8 display name. When the contact has
     * no name, the decimal user id is used as the name. Receivers handle this as type 2 and read
     * the name from offset 8.
     */
    public void sendIdentity() {
        String name = null;
        try {
            ContactEntry user = App.getUserManager().findUser(App.account.userId);
            if (user != null) {
                name = user.name;
            }
            if (name == null) {
                name = String.valueOf(App.account.userId);
            }
            byte[] bytes = name.getBytes("UTF-8");
            int length = bytes.length + 4;
            byte[] data = new byte[length];
            ByteUtil.putInt(data, 0, App.account.userId);
            System.arraycopy(bytes, 0, data, 4, bytes.length);
            sendMessage((byte) 2, data, 0, length);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void notifyTalkStart() {
        VoiceDevice device = (VoiceDevice) App.getDevice();
        if (device.isConnected()) {
            device.sendPacket(new byte[]{}, 0, 4);
        }
    }

    public void notifyTalkStop() {
        VoiceDevice device = (VoiceDevice) App.getDevice();
        if (device.isConnected()) {
            device.sendPacket(new byte[]{}, 0, 4);
        }
    }

    public void sendAudioFrame(byte[] data, int offset, int length) {
        sendMessage((byte) 10, data, offset, length);
    }

    /**
     * Only exact 100-byte encoded frames are sent; any other length is dropped without notice.
     */
    public void sendVoiceFrame(byte[] data, int offset, int length) {
        if (length == 100 && isConnected()) {
            sendMessage((byte) 0, data, offset, 100);
            lastSendTime = System.currentTimeMillis();
        }
    }

    /**
     * Wraps a 100-byte encoded frame in a local header, using the low byte of the current sequence
     * and type 0, and writes it to the connected device.
     */
    public void forwardVoiceToDevice(byte[] data, int offset, int length) {
        if (length == 100) {
            VoiceDevice device = (VoiceDevice) App.getDevice();
            if (device.isConnected()) {
                byte[] packet = new byte[data.length + 4];
                packet[0] = (byte) sequence;
                packet[1] = 0;
                packet[2] = 0;
                packet[3] = 100;
                System.arraycopy(data, offset, packet, 4, 100);
                device.sendPacket(packet, 0, packet.length);
            }
        }
    }

    public void refreshConnection() {
        restoreGroup();
    }

    /**
     * Joining the group that is already connected is a no-op. Any other id first closes the
     * current connection.
     */
    void join(String id) {
        if (connection != null && id.equals(groupId)) {
            return;
        }
        disconnect();
        // This must be set before building the topic list, because voiceTopic() and commandTopic()
        // read groupId.
        groupId = id;
        String host = ApiService.serverIp;
        // The timestamp suffix gives each join a distinct client id, e.g. user 42 becomes "42_"
        // followed by the current millis.
        String clientId = App.account.userId + "_" + System.currentTimeMillis();
        Vector<String> topics = new Vector<String>();
        topics.add(voiceTopic());
        topics.add(commandTopic());
        VoiceConnection conn = new VoiceConnection(host, "", "", clientId, topics);
        this.connection = conn;
        conn.start();
    }

    /**
     * Ignored while a recording is already running. After the thread starts, the sequence is
     * reset, the user's name is announced to the group, and a connected device is notified.
     */
    public void startRecording() {
        if (recordThread == null) {
            recordThread = new RecordThread();
            recordThread.start();

            sequence = 0;
            if (groupId != null) {
                sendIdentity();
            }
            if (App.getDevice().isConnected()) {
                notifyTalkStart();
            }
        }
    }

    /**
     * Closes and clears the connection. Topics are unsubscribed only through close(), and groupId
     * is kept.
     */
    public void disconnect() {
        MqttConnection client = this.connection;
        if (client != null) {
            client.close();
            this.connection = null;
        }
    }

    /**
     * Only raises the stop flag; the thread notices it within one 20 ms poll and clears
     * recordThread itself.
     */
    public void stopVoice() {
        RecordThread thread = this.recordThread;
        if (thread != null) {
            thread.stopped = true;
        }
        if (App.getDevice().isConnected()) {
            notifyTalkStop();
        }
    }

    public interface StateListener {
        void onStateChanged(int state);
    }

    /**
     * Records 8 kHz, 16-bit mono PCM into a ring buffer and drains it in 1600-byte chunks. That is
     * 800 samples, or 100 ms of audio. Each chunk is encoded and both published and forwarded to
     * the device. Recording stops on the flag or after 60 s, and listeners then get state 0.
     */
    class RecordThread extends Thread {
        AudioRecorder recorder;
        volatile boolean stopped = false;
        /**
         * 6400 bytes hold 400 ms of audio, so the 20 ms drain loop has room to spare.
         */
        ByteRingBuffer cache = new ByteRingBuffer(6400); // 录制缓存

        RecordThread() {
        }

        @Override
        public void run() {
            try {
                cache.clear();
                AudioRecorder rec = AudioRecorder.create(8000, 16, 1, false);
                recorder = rec;
                if (rec != null) {
                    rec.setSink(new RingBufferOutputStream(cache));
                    recorder.start();
                    byte[] buffer = new byte[1600];
                    long start = System.currentTimeMillis();
                    // 最长录制60秒
                    while (!stopped && System.currentTimeMillis() - start < 60000) {
                        // The check is strictly greater than, so a buffer holding exactly 1600
                        // bytes waits for the next poll.
                        if (cache.available() > 1600) {
                            cache.read(buffer, 0, 1600);
                            byte[] encode = SpeexUtil.encodeBytes(buffer);
                            // sendVoiceFrame and forwardVoiceToDevice both drop frames that do not
                            // encode to exactly 100 bytes.
                            sendVoiceFrame(encode, 0, encode.length);
                            forwardVoiceToDevice(encode, 0, encode.length);
                        }
                        Thread.sleep(20L);
                    }
                    recorder.release();
                }
                recorder = null;
            } catch (Exception e) {
                App.showToast(App.getString(1620));
                e.printStackTrace();
            }
            // This is reached after both normal exit and failure, so isRecording() turns false and
            // listeners see state 0 either way.
            recordThread = null;
            for (StateListener listener : listeners) {
                listener.onStateChanged(0);
            }
        }
    }

    /**
     * Plays incoming voice packets on the phone. add() is called from the MQTT thread and run()
     * drains the queue on its own thread. The thread ends after 3000 ms without new data or when
     * stopped is set.
     */
    class PlayThread extends Thread {
        volatile boolean stopped = false;
        volatile LinkedList<byte[]> queue = new LinkedList<byte[]>();
        ByteStream player = null;
        long lastDataTime = System.currentTimeMillis();
        int received = 0;
        /**
         * A 100 ms start tone: 1600 bytes are 800 samples at 8 kHz.
         */
        byte[] prompt = new byte[1600];

        /**
         * Each loop pass writes 16 samples (32 bytes): eight near -30000 and then eight near
         * +30000. That makes a square-like wave with a 16-sample period, which is 500 Hz at 8000
         * Hz. There are 50 passes in all.
         */
        PlayThread() {
            // 开始播放前的提示音
            for (int i = 0; i < 1600; ) {
                ByteUtil.putShort(prompt, i, (short) -30001);
                i += 2;
                ByteUtil.putShort(prompt, i, (short) -30002);
                i += 2;
                ByteUtil.putShort(prompt, i, (short) -30003);
                i += 2;
                ByteUtil.putShort(prompt, i, (short) -30004);
                i += 2;
                ByteUtil.putShort(prompt, i, (short) -30005);
                i += 2;
                ByteUtil.putShort(prompt, i, (short) -30006);
                i += 2;
                ByteUtil.putShort(prompt, i, (short) -30007);
                i += 2;
                ByteUtil.putShort(prompt, i, (short) -30008);
                i += 2;

                ByteUtil.putShort(prompt, i, (short) 30001);
                i += 2;
                ByteUtil.putShort(prompt, i, (short) 30002);
                i += 2;
                ByteUtil.putShort(prompt, i, (short) 30003);
                i += 2;
                ByteUtil.putShort(prompt, i, (short) 30004);
                i += 2;
                ByteUtil.putShort(prompt, i, (short) 30005);
                i += 2;
                ByteUtil.putShort(prompt, i, (short) 30006);
                i += 2;
                ByteUtil.putShort(prompt, i, (short) 30007);
                i += 2;
                ByteUtil.putShort(prompt, i, (short) 30008);
                i += 2;
            }
        }

        /**
         * The queue is locked because run() polls it from another thread. Updating lastDataTime is
         * what keeps run() alive.
         */
        void add(byte[] data) {
            synchronized (queue) {
                queue.add(data);
            }
            received++;
            lastDataTime = System.currentTimeMillis();
        }

        @Override
        public void run() {
            try {
                if (player == null) {
                    player = new AudioPlayer().open(8000, 16, 100, false);
                }
                // The prompt is written only when the player was not already open, so it plays
                // once, at the start of playback.
                if (!player.isOpen()) {
                    player.start();
                    player.write(prompt, 0, prompt.length);
                }
            } catch (Exception e) {
            }

            byte[] buf = null;
            int off = 0;
            // The 3000 ms limit counts from the last add(). Once the thread exits, messageArrived
            // needs playThread to be cleared (by IdleWatcher) before it creates a new one.
            while (!stopped && System.currentTimeMillis() - lastDataTime < 3000) {
                try {
                    byte[] data = null;
                    synchronized (queue) {
                        // A new packet is taken only after the previous decoded buffer is fully
                        // written, so packets are played in arrival order.
                        if (buf == null && queue.size() > 0) {
                            data = queue.poll();
                        }
                    }

                    if (data != null) {
                        // Decodes only the payload: it skips the 4-byte header and reads the
                        // length from data[3] as unsigned, so the sender id trailer is ignored.
                        buf = SpeexUtil.decodeBytes(data, 4, data[3] & 0xFF);
                        off = 0;
                    }

                    if (buf == null) {
                        Thread.sleep(50);
                    } else {
                        App.log("StreamPlayer Write before bufs=" + queue.size() + " seq=" + (data != null ? data[0] & 0xFF : -1));
                        // write may accept fewer bytes than offered; off keeps the position so
                        // that the rest is written on later passes.
                        int wlen = player.write(buf, off, buf.length - off);
                        App.log("StreamPlayer Write " + wlen);
                        off += wlen;
                        if (off >= buf.length) {
                            buf = null;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (player != null && player.isOpen()) {
                player.stop();
            }

            App.log("PlayThread Exit");
            stopped = true;
        }
    }

    /**
     * Started by the first voice or name packet. It polls every 400 ms until no packet has arrived
     * for 1000 ms, then ends playback, writes an empty packet to the device and reports state 0.
     */
    class IdleWatcher extends Thread {

        @Override
        public void run() {
            while (System.currentTimeMillis() - lastReceiveTime < 1000) {
                try {
                    Thread.sleep(400);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Clearing playThread lets the next incoming voice packet start a fresh PlayThread.
            try {
                PlayThread thread = playThread;
                if (thread != null) {
                    thread.stopped = true;
                    playThread = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            idleWatcher = null;

            try {
                VoiceDevice device = (VoiceDevice) App.getDevice();
                if (device.isOpen() && device.isVoiceEnabled()) {
                    device.writePacket(new byte[]{}, 0, 4);
                }

                for (StateListener s : listeners) {
                    s.onStateChanged(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Receives every packet that passes messageArrived's early returns on a topic starting with
     * topicPrefix.
     */
    public static abstract class MessageListener {
        String topicPrefix;
        public abstract void onMessage(String topic, byte[] data);
    }

    class VoiceConnection extends MqttConnection {
        VoiceConnection(String host, String user, String password, String clientId, Vector<String> topics) {
            super(host, user, password, clientId, topics);
        }

        /**
         * Synchronized, so packets are handled one at a time and in arrival order.
         */
        @Override
        public synchronized void messageArrived(String topic, byte[] b) {
            if (b == null || b.length < 4) {
                App.logError("mqtt msg header length error, get " + (b == null ? 0 : b.length));
                return;
            }
            App.log("" + (b[0] & 0xFF) + " " + b[1]);
            VoiceDevice device = (VoiceDevice) App.getDevice();
            byte cmd = b[2];
            int size = b[3] & 0xFF;
            // Drops packets shorter than their declared payload. For example, len 100 needs at
            // least 104 bytes.
            if (b.length < size + 4) {
                App.logError("mqtt msg payload length error, want " + size + " , get " + (b.length - 4));
                return;
            }
            // The sender id is checked only when a full 4-byte trailer is present; packets without
            // one are processed.
            if (b.length >= size + 8 && ByteUtil.getInt(b, 4 + size) == App.account.userId) {
                return; //自己的 data 不处理
            }

            if (cmd == 0) {
                try {
                    // Incoming voice is suppressed while this user spoke within the last 2 s. It
                    // is not passed on to message listeners either.
                    if (System.currentTimeMillis() - lastSendTime < 2000) {
                        return;
                    }
                    lastReceiveTime = System.currentTimeMillis();
                    // Only the first packet of a burst reports state 2 and starts the watcher;
                    // later packets just refresh lastReceiveTime.
                    if (idleWatcher == null) {
                        for (StateListener s : listeners) {
                            s.onStateChanged(2);
                        }
                        idleWatcher = new IdleWatcher();
                        idleWatcher.start();
                    }
                    if (device.isOpen() && device.isVoiceEnabled()) { //转发语音
                        // The device format keeps the header, puts a checksum of the payload in
                        // place of the high sequence byte, and leaves out the sender trailer. The
                        // early return also skips message listeners.
                        b[1] = ByteUtil.checksum(b, 4, size);
                        device.writePacket(b, 0, 4 + size);
                        return;
                    } else {
                        if (playThread == null) {
                            playThread = new PlayThread();
                            playThread.start();
                        }
                        playThread.add(b);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (cmd == 10) {
                if (device.isOpen() && device.isVoiceEnabled()) {
                    b[1] = ByteUtil.checksum(b, 4, size);
                    device.writePacket(b, 0, 4 + size);
                }
            } else if (cmd == 2) {
                try {
                    // The payload begins with the sender's id, which must differ from this user's
                    // id, and the name that follows fills size - 4 bytes.
                    if (size >= 4 && ByteUtil.getInt(b, 4) != App.account.userId) {
                        // Hearing another speaker's identity stops this user's recording, so only
                        // one side talks at a time.
                        lastMessage = new String(b, 8, size - 4, "UTF-8");
                        lastReceiveTime = System.currentTimeMillis();
                        if (isRecording()) {
                            stopVoice();
                        }
                        if (idleWatcher == null) {
                            for (StateListener s : listeners) {
                                s.onStateChanged(2);
                            }
                            idleWatcher = new IdleWatcher();
                            idleWatcher.start();
                        }
                        if (device.isOpen() && device.isVoiceEnabled()) {
                            try {
                                if (lastMessage.length() > 0) {
                                    byte[] byts = lastMessage.getBytes("");

                                    // 每个字符占2字节, 最多10个字符
                                    byte[] ret = new byte[24];
                                    int byteIndex = 0;
                                    int count;
                                    // Converts up to 10 characters into 2-byte device cells after
                                    // a 4-byte header, which is why ret holds 24 bytes. A byte
                                    // below 0 starts a two-byte character whose bytes are stored
                                    // swapped. An ASCII byte gets a zero second byte, e.g. "AB"
                                    // becomes 41 00 42 00 with len 4.
                                    for (count = 0; byteIndex < byts.length && count < 10; count++, byteIndex++) {
                                        byte c = byts[byteIndex];
                                        int pos = 4 + count * 2;
                                        if (c < 0) {
                                            byteIndex++;
                                            ret[pos + 1] = c;
                                            ret[pos] = byts[byteIndex];
                                        } else {
                                            ret[pos] = c;
                                            ret[pos + 1] = 0x00;
                                        }
                                    }
                                    // The length counts cells, not source bytes: 10 characters
                                    // give 20 bytes and a packet of 24.
                                    int len = count * 2;
                                    ret[0] = b[0];
                                    ret[1] = ByteUtil.checksum(ret, 4, len);
                                    ret[2] = 2;
                                    ret[3] = (byte) len;
                                    device.writePacket(ret, 0, len + 4);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // 通知会话回调
                        for (StateListener s : listeners) {
                            s.onStateChanged(2);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (cmd == 3) {
                // Only the 4-byte header is forwarded; any payload is not.
                if (device.isOpen() && device.isVoiceEnabled()) { //转发广播
                    device.writePacket(b, 0, 4);
                }
            } else if (cmd == 4) {
                try {
                    ((TrackingManager) App.getServices().get(TrackingManager.class)).handleLocationMessage(b, 4);
                } catch (Exception e) {
                    App.logException(e);
                }
            }

            // Runs for every packet type that reached this point. Listeners receive the whole raw
            // packet, including the header and trailer.
            for (MessageListener listener : messageListeners) {
                if (topic.startsWith(listener.topicPrefix)) {
                    listener.onMessage(topic, b);
                }
            }
        }
    }
}
