package app.protocol;

import app.GameEngine;
import app.events.EventBus;
import app.json.JsonItem;
import app.util.ApiService;
import protocol.DeviceStatus;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * UDP link to the real-time server for tracker devices: asks for their 4G config, subscribes to
 * their positions, polls them (through a repeater where one is set) and hands the answers to
 * TraceController.
 *
 * Wire format: each datagram is one binary JsonItem (JsonItem.toBytes), as the HTTP body and the
 * MQTT location messages are, with the method under "rs" and the sender under "uid"; id lists go
 * in an array under "ids" (repeaters under "aux", index for index). Answers come the same way:
 * "trace.config" {id, 4g} posts "U4CG", "trace.peek" posts "UPK", "trace.exist" {id, exist} and
 * "trace.position" {id, ok, time (s), lat, lng, alt, repeater, sub, patch, build}.
 * The server is the one the login reply names ("poc_server", ApiService.serverIp), on the port
 * number that its MQTT broker uses.
 */
public class UdpClient {
    static final int PORT = 20202;
    static volatile UdpClient instance;

    final Hashtable<Integer, DeviceStatus> devices = new Hashtable<Integer, DeviceStatus>();
    final ExecutorService sender = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "UdpClient-send");
        t.setDaemon(true);
        return t;
    });
    DatagramSocket socket;

    public static UdpClient getInstance() {
        if (instance == null) {
            synchronized (UdpClient.class) {
                if (instance == null) {
                    instance = new UdpClient();
                }
            }
        }
        return instance;
    }

    public DeviceStatus getDevice(int id) {
        return devices.get(id);
    }

    public DeviceStatus getOrCreateDevice(int id) {
        synchronized (devices) {
            DeviceStatus status = devices.get(id);
            if (status == null) {
                status = new DeviceStatus(id);
                devices.put(id, status);
            }
            return status;
        }
    }

    public void removeDevice(int id) {
        devices.remove(id);
    }

    public void sendQueryExist(int id) {
        JsonItem msg = create("trace.exist");
        msg.putLong("id", id);
        send(msg);
    }

    public void sendConfigCheck(int id) {
        Vector<Integer> ids = new Vector<Integer>();
        ids.add(id);
        sendConfigCheckList(ids);
    }

    public void sendConfigCheckList(Vector<Integer> ids) {
        send(withIds(create("trace.config"), "ids", ids));
    }

    public void sendSubscribe(Vector<Integer> ids) {
        send(withIds(create("trace.subscribe"), "ids", ids));
    }

    public void sendUnSubscribe(Vector<Integer> ids) {
        send(withIds(create("trace.unsubscribe"), "ids", ids));
    }

    /** auxIds.get(i) is the repeater (or the device itself) that relays the poll of trackIds.get(i). */
    public void sendBatchPolling(Vector<Integer> auxIds, Vector<Integer> trackIds) {
        for (Integer id : trackIds) {
            getOrCreateDevice(id).state = DeviceStatus.STATE_POLLING;
        }
        send(withIds(withIds(create("trace.poll"), "ids", trackIds), "aux", auxIds));
    }

    /** Devices whose poll went unanswered get one request for their last stored track position. */
    public void scheduleTrackRequests() {
        for (DeviceStatus status : new Vector<DeviceStatus>(devices.values())) {
            if (status.state == DeviceStatus.STATE_POLLING) {
                JsonItem msg = create("trace.track");
                msg.putLong("id", status.id);
                msg.putLong("since", status.lastReport / 1000L);
                send(msg);
            }
        }
    }

    JsonItem create(String method) {
        JsonItem msg = JsonItem.createArray();
        msg.putString("rs", method);
        msg.putLong("uid", GameEngine.settings.userId);
        return msg;
    }

    static JsonItem withIds(JsonItem msg, String key, Vector<Integer> ids) {
        JsonItem list = msg.addArray(key);
        for (Integer id : ids) {
            JsonItem item = new JsonItem();
            item.setLong(id);
            list.addItem(item);
        }
        return msg;
    }

    void send(JsonItem msg) {
        final byte[] data = msg.toBytes();
        sender.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    DatagramSocket s = open();
                    s.send(new DatagramPacket(data, data.length, InetAddress.getByName(ApiService.serverIp), PORT));
                } catch (Exception e) {
                    GameEngine.logException(e);
                }
            }
        });
    }

    synchronized DatagramSocket open() throws Exception {
        if (socket == null) {
            socket = new DatagramSocket();
            final DatagramSocket s = socket;
            Thread receiver = new Thread("UdpClient") {
                @Override
                public void run() {
                    byte[] buf = new byte[2048];
                    while (!s.isClosed()) {
                        try {
                            DatagramPacket p = new DatagramPacket(buf, buf.length);
                            s.receive(p);
                            byte[] data = new byte[p.getLength()];
                            System.arraycopy(buf, p.getOffset(), data, 0, data.length);
                            onReceived(JsonItem.fromBytes(data));
                        } catch (Exception e) {
                            GameEngine.logException(e);
                        }
                    }
                }
            };
            receiver.setDaemon(true);
            receiver.start();
        }
        return socket;
    }

    void onReceived(JsonItem msg) {
        String method = msg.getStringByKey("rs");
        int id = msg.getIntByKey("id");
        if ("trace.config".equals(method)) {
            getOrCreateDevice(id).state = msg.getIntByKey("4g") == 1 ? DeviceStatus.STATE_ACTIVE : DeviceStatus.STATE_IDLE;
            EventBus.getInstance().post("U4CG", Integer.valueOf(id));
        } else if ("trace.peek".equals(method)) {
            EventBus.getInstance().post("UPK", Integer.valueOf(id));
        } else if ("trace.exist".equals(method)) {
            if (msg.getIntByKey("exist") != 1) {
                getOrCreateDevice(id).state = DeviceStatus.STATE_IDLE;
            }
        } else if ("trace.position".equals(method)) {
            DeviceStatus status = getOrCreateDevice(id);
            long time = msg.getLongByKey("time") * 1000L;
            status.state = DeviceStatus.STATE_ACTIVE;
            if (time > status.lastReport) {
                status.lastReport = time;
            }
            // x (longitude) first: onPollResult's "latitude" becomes the point's x, as GpsSyncTask passes it
            GameEngine.getTraceController().onPollResult(msg.getIntByKey("ok") == 1, id, time,
                    msg.getIntByKey("lng"), msg.getIntByKey("lat"), msg.getIntByKey("alt"),
                    msg.getIntByKey("repeater"), msg.getIntByKey("sub"), msg.getIntByKey("patch"),
                    msg.getIntByKey("build"));
        }
    }
}
