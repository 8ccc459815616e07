/*
 * Wraps a Paho MQTT async client in a thread whose run() connects, then repeatedly hands queued
 * incoming messages to the subclass's messageArrived and re-establishes lost connections. Paho's
 * callback only enqueues incoming payloads into receiveQueue, and outgoing messages go through
 * queuePublish into sendQueue, which an inner SendThread started on the first queuePublish drains
 * and publishes. Both threads share the volatile state and closed fields: connectionLost or a
 * failed connect sets state to sentinel, and whichever loop next calls reconnectIfLost rebuilds
 * the client. close() only raises the flag; each loop exits at its next check, and the receive
 * loop then disconnects.
 */
package app.mqtt;

import app.GameEngine;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.util.LinkedList;
import java.util.Queue;
import java.util.Vector;

/**
 * MQTT bağlantı mantığını kapsayan soyut sınıf.
 *
 * Alım döngüsü bu thread'de, gönderim ise ayrı bir SendThread'de çalışır.
 * Bağlantı koptuğunda her iki döngü de yeniden bağlanmayı dener.
 */
public abstract class MqttConnection extends Thread {

    // ── MQTT bağlantı durum değerleri ─────────────────────────────────────────
    int       stateConnected  =  1;
    int       stateIdle       =  0;
    /**
     * Marks a lost or failed connection; reconnectIfLost acts only when state holds this value.
     */
    final int sentinel        = -1;

    // ── MQTT QoS seviyesi ─────────────────────────────────────────────────────
    int qos = 0;

    int   attempts                    = 0;
    /**
     * Volatile because it is written by connect and the Paho connectionLost callback and read by
     * both loops on other threads.
     */
    volatile int state                = stateIdle;
    int[] retryBackoffMs = {50, 100, 200, 500, 1000, 2000, 4000, 8000, 16000};
    int[] histogram      = new int[retryBackoffMs.length + 1];

    // ── Sayaçlar ──────────────────────────────────────────────────────────────
    public int bytesSent           = 0;
    public int bytesReceived       = 0;
    public int errorCount          = 0;
    public int deliveryCount       = 0;
    public int connectCount        = 0;
    public int reconnectCount      = 0;

    // ── Kontrol bayrakları ────────────────────────────────────────────────────
    boolean paused   = false;
    /**
     * Set by close() from any thread and polled by both the receive loop and SendThread as their
     * exit condition.
     */
    volatile boolean closed   = false;

    // ── Kuyruklar ──────────────────────────────────────────────────────────────
    volatile Queue<QueuedMessage> sendQueue    = new LinkedList<>();
    /**
     * Filled on the Paho callback thread and drained by run(); every access locks the queue object
     * because LinkedList has no internal synchronization.
     */
    volatile Queue<QueuedMessage> receiveQueue = new LinkedList<>();

    // ── MQTT istemcisi ─────────────────────────────────────────────────────────
    MqttAsyncClient mqttClient = null;
    MemoryPersistence persistence = new MemoryPersistence();

    String  clientId  = "";
    String  username  = null;
    String  password  = null;
    /**
     * Each topic is subscribed again after every successful connect, which the clean session
     * requires since the broker drops earlier subscriptions.
     */
    Vector<String> topics = new Vector<>();

    // ── Bağlantı ayarları ──────────────────────────────────────────────────────
    int    keepAliveInterval  = 80;
    String host;
    int    port        = 20202;

    // ── Gönderim kuyruğunu işleyen iş parçacığı ───────────────────────────────
    SendThread sendThread = null;

    // =====================================================================
    //  SendThread — gönderim kuyruğunu işler
    // =====================================================================

    class SendThread extends Thread {

        @Override
        public void run() {
            log("send Thread start");
            while (!closed) {
                // Synchronized on the outer object, so this thread and the receive loop never
                // rebuild the client at the same time.
                reconnectIfLost();
                if (state == stateConnected) {
                    synchronized (sendQueue) {
                        if (sendQueue.isEmpty()) {
                            try {
                                // Waits up to one second; queuePublish's notifyAll wakes it early,
                                // and continue rechecks closed and the connection first.
                                sendQueue.wait(1000);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            continue;
                        }
                    }

                    // keepAliveInterval also serves as a cap on unacknowledged deliveries: with 80
                    // tokens pending, 80 - 80 = 0, so the thread sleeps 20 ms instead of
                    // publishing.
                    if (keepAliveInterval - mqttClient.getPendingDeliveryTokens().length <= 0) {
                        try {
                            Thread.sleep(20);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        QueuedMessage msg;
                        synchronized (sendQueue) {
                            // Only this thread removes from sendQueue, so the non-empty check made
                            // earlier still holds when polling.
                            msg = sendQueue.poll();
                        }
                        // A failed publish is logged and the message is dropped, not put back in
                        // the queue.
                        if (publish(msg.topic, msg.payload, qos, msg.retained)) {
                            log("\t\t\t\tSend | " + msg.topic + " | len= " + msg.payload.length + " id:" + messageId(msg.payload) + " queue:" + sendQueue.size());
                        } else {
                            // Logs the first payload byte as 0–255, or -1 for an empty payload.
                            log("Send | failed " + (msg.payload.length > 0 ? (msg.payload[0] & 0xff) : -1));
                        }
                        try {
                            // The 10 ms pause after each publish limits this thread to roughly 100
                            // messages per second.
                            Thread.sleep(10);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            log("Send Thread closed");
        }
    }

    // =====================================================================
    //  Constructor
    // ===========================================================
    protected MqttConnection(String host, String user, String pass, String clientId, Vector<String> topics) {
        this.username = user;
        this.password = pass;
        this.host     = host;
        // The topics are copied, so later changes to the caller's vector do not alter
        // subscriptions; a null vector makes addAll throw.
        this.topics.addAll(topics);
        this.clientId = clientId;
    }

    // =====================================================================
    //  Yönetim metotları
    // ========================================================
    private void disconnect() {
        try {
            if (mqttClient != null) {
                log("disconnected");
                // Blocks until the broker disconnect completes, then releases client resources and
                // clears the field so a later connect starts fresh.
                mqttClient.disconnect().waitForCompletion();
                mqttClient.close();
                mqttClient = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void subscribe(String topic, int qos) {
        try {
            // Reads the field once into a local so a concurrent reassignment cannot null it
            // between the check and the call; subscribe failures are only printed.
            MqttAsyncClient client = mqttClient;
            if (client != null) {
                client.subscribe(topic, qos);
                log("subscribe " + topic + " qos " + qos);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sleeps 5 seconds while holding this object's monitor, which also blocks publish; if connect
     * fails again it resets state to sentinel, so the next call waits and retries.
     */
    synchronized void reconnectIfLost() {
        if (state == sentinel && (mqttClient == null || !mqttClient.isConnected())) {
            try {
                Thread.sleep(5000);
                if (mqttClient != null) {
                    try {
                        if (mqttClient.isConnected()) {
                            mqttClient.disconnect();
                        }
                    } catch (Exception ex) {
                        GameEngine.logException(ex);
                        ex.printStackTrace();
                    }
                    mqttClient.close();
                    mqttClient = null;
                }
                connect();
            } catch (Exception ex) {
                GameEngine.logException(ex);
                ex.printStackTrace();
            }
        }
    }

    // Alt sınıfların doldurabileceği günlük ve hata kancaları
    void log(String s) {}
    /**
     * Default no-op hook; publish passes it the exception message on failure.
     */
    void onError(String s) {}

    // =====================================================================
    //  Bağlantı
    // ======================================
    void connect() {
        // Returns without touching state, so after a lost connection state stays sentinel and each
        // reconnectIfLost call sleeps and tries again.
        if (!GameEngine.isEnabled()) {
            return;
        }
        try {
            // A new client is created on every connect, replacing whatever mqttClient held.
            mqttClient = new MqttAsyncClient("tcp://" + host + ":" + port, clientId, persistence);

            MqttConnectOptions options = new MqttConnectOptions();

            if (username != null) {
                options.setUserName(username);
                // When a username is set, password must also be non-null, or toCharArray throws
                // and the catch marks the connection as failed.
                options.setPassword(password.toCharArray());
            }

            options.setCleanSession(true);
            // The connect timeout and keep-alive interval are both in seconds, per the Paho
            // options API.
            options.setConnectionTimeout(30);
            options.setKeepAliveInterval(keepAliveInterval);

            log("Connecting to broker: " + clientId + " " + host);
            MqttCallback com = new MqttCallback() {
                @Override
                public void messageArrived(String s, MqttMessage record) {
                    try {
                        // Only enqueues, so the subclass's messageArrived runs on the receive loop
                        // thread rather than on Paho's callback thread.
                        queueReceived(s.toString(), record.getPayload());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken token) {
                    // Counts every delivery callback, including deliveries that completed with an
                    // exception.
                    deliveryCount++;
                    if (token.isComplete()) {
                        if(token.getException()!=null) {
                            try {
                                log("delivery failed : " + token.getMessageId() + "|" + new String(token.getMessage().getPayload(), "UTF-8"));
                                token.getException().printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                @Override
                public void connectionLost(Throwable e) {
                    // Setting sentinel here is what lets either loop's next reconnectIfLost call
                    // rebuild the connection.
                    state = sentinel;
                    e.printStackTrace();
                    log("connectionLost " + e);
                }
            };
            mqttClient.setCallback(com);
            // Blocks until the broker accepts or the connect fails; a failure reaches the catch
            // below and sets sentinel.
            mqttClient.connect(options).waitForCompletion();

            log("Connected");
            // Set before subscribing, so a failed subscription leaves the connection marked
            // connected.
            state    = stateConnected;

            for (String topic : topics) {
                subscribe(topic, qos);
            }

        } catch (Exception e) {
            GameEngine.logException(e);
            state = sentinel;
        }
    }

    // =====================================================================
    //  Mesaj kuyrukları
    // =====================================================================

    protected void queueReceived(String topic, byte[] payload) {
        // Null payloads are dropped, so queued messages always have a payload for logging and
        // messageId.
        if (payload == null) return;
        synchronized (receiveQueue) {
            receiveQueue.add(new QueuedMessage(topic, payload, false));
        }
    }

    /**
     * Synchronized on the same monitor as reconnectIfLost, so a publish never runs while the
     * client is being replaced; a null client throws, which is caught and reported as false.
     */
    public synchronized boolean publish(String topic, byte[] payload, int qos, boolean retained) {
        try {
            mqttClient.publish(topic, payload, 0, retained);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            onError(e.getMessage());

        }
        return false;
    }

    /**
     * Mesajı gönderim kuyruğuna ekler; SendThread asenkron olarak gönderir.
     * Blocking değildir.
     */
    public void queuePublish(String topic, byte[] payload, boolean retained) {
        synchronized (sendQueue) {
            if (!sendQueue.add(new QueuedMessage(topic, payload, retained))) {
                log("Add to Send Queue failed");
            }
            try {
                // Wakes SendThread if it is waiting on an empty queue.
                sendQueue.notifyAll();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Creating the thread under the sendQueue lock ensures concurrent callers start only
            // one SendThread.
            if (sendThread == null) {
                sendThread = new SendThread();
                sendThread.start();
            }
        }
    }

    // =====================================================================
    //  Alım döngüsü
    // =====================================================================

    @Override
    public void run() {
        // Connects before entering the loop; if this fails, state becomes sentinel and the loop's
        // reconnectIfLost retries.
        connect();
        try {
            log("Recv Thread start");
            while (!closed) {
                // Kuyruk boşalana kadar gelen mesajları işle
                while (true) {
                    Queue<QueuedMessage> queue = receiveQueue;

                    QueuedMessage msg = null;
                    synchronized (queue) {
                        if (!receiveQueue.isEmpty()) {
                            msg = receiveQueue.poll();
                        }
                    }
                    if (msg == null) {
                        break;
                    }

                    log("HandleMsg|" + msg.topic + " len=" + msg.payload.length + " id:" + messageId(msg.payload));
                    try {
                        // Runtime exceptions from the subclass handler are logged and the loop
                        // moves on to the next message.
                        messageArrived(msg.topic, msg.payload);
                    } catch (RuntimeException ex) {
                        GameEngine.logException(ex);
                        ex.printStackTrace();
                    }
                }

                reconnectIfLost();
                if (state != stateConnected) {
                    // While disconnected the loop polls every 10 seconds, on top of the 5-second
                    // wait inside reconnectIfLost; when connected it polls every 20 ms.
                    Thread.sleep(10000);
                } else {
                    Thread.sleep(20);
                }
            }

            disconnect();
            log("Recv Thread Closed");
        } catch (Exception e) {
            GameEngine.logException(e);
            e.printStackTrace();
        }
    }
    /**
     * Alınan mesajı uygulama katmanına iletir.
     */
    public abstract void messageArrived(String topic, byte[] payload);

    private static int messageId(byte[] payload) {
        if (payload == null || payload.length < 2) {
            return -1;
        }
        // Reads the first two payload bytes as a little-endian 16-bit id: bytes {0x34, 0x12} give
        // 0x1234 = 4660; shorter payloads yield -1.
        return ((payload[1] & 0xff) << 8) | (payload[0] & 0xff);
    }


    public void close() {
        log("close");
        // Neither thread is interrupted; the receive loop may take up to about 10 seconds to see
        // the flag, and SendThread up to its 1-second wait.
        closed = true;
    }

}
