package app.chat;

import static org.junit.Assert.*;

import app.GameEngine;
import app.mqtt.VoiceSession;
import com.seltevan.android.AppHarness;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import server.ServerState;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job C4: push-to-talk in a group over MQTT, against Debian's mosquitto on 127.0.0.1. The app's
 * broker port is fixed in its code (MqttConnection.port 20202) and its host is the login reply's
 * poc_server, so the broker runs on 20202 (the server stand-in's UDP port of the same number is another protocol).
 */
@RunWith(RobolectricTestRunner.class) @GraphicsMode(GraphicsMode.Mode.NATIVE) @Config(qualifiers = AppHarness.SCREEN)
public class VoiceJobsTest {
    AppHarness app;
    Process broker;
    MqttClient peer;

    @After public void end() throws Exception {
        if (peer != null) peer.disconnectForcibly(1000);
        if (app != null) app.stop();
        if (broker != null) broker.destroy();
    }

    static byte[] packet(int type, byte[] data, int sender) {
        byte[] p = new byte[data.length + 8];
        p[2] = (byte) type;
        p[3] = (byte) data.length;
        System.arraycopy(data, 0, p, 4, data.length);
        for (int k = 0; k < 4; k++) p[data.length + 4 + k] = (byte) (sender >> (8 * k));
        return p;
    }

    @Test public void c4_pushToTalkOverMqtt() throws Exception {
        broker = new ProcessBuilder("mosquitto", "-p", "20202").redirectErrorStream(true).start();
        for (int t = 0; t < 50; t++) {
            try (Socket s = new Socket("127.0.0.1", 20202)) { break; } catch (Exception e) { Thread.sleep(100); }
        }
        app = new AppHarness().withServer();
        int me = ServerState.register(app.server, "walker", "secret");
        int g = ServerState.call(app.server, me, "rs", "event.eventCreate", "name", "Ridge walk", "max_members", 10).findItem("data").getIntByKey("id");
        int g2 = ServerState.call(app.server, me, "rs", "event.eventCreate", "name", "Hill run", "max_members", 10).findItem("data").getIntByKey("id");
        SocialJobsTest.logIn(app, "walker");
        SocialJobsTest.microphone();
        LinkedBlockingQueue<byte[]> heard = new LinkedBlockingQueue<>();
        peer = new MqttClient("tcp://127.0.0.1:20202", "peer", new MemoryPersistence());
        peer.connect();
        peer.subscribe("/event/" + g + "/#", (topic, msg) -> heard.add(msg.getPayload()));
        // the event's chat tab: the voice panel's switch (176, setting CRCI = the group) joins the group's channel
        EventChatWindow chat = (EventChatWindow) SocialJobsTest.openEvent(app, "Ridge walk").getTab(0).content;
        app.tap(chat.voicePanel.toggleArea.getCenterX(), chat.voicePanel.toggleArea.getCenterY());
        assertTrue(app.runUntil(() -> VoiceSession.getInstance().isConnected(), 10000));
        // another member talks: the speaker's name (type 2) reaches the app
        app.run(2000);
        byte[] name = "climber".getBytes("UTF-8"), data = new byte[name.length + 4];
        data[0] = 7;
        System.arraycopy(name, 0, data, 4, name.length);
        peer.publish("/event/" + g + "/command", packet(2, data, 7), 0, false);
        assertTrue(app.runUntil(() -> "climber".equals(VoiceSession.getInstance().lastMessage), 10000));
        // holding the microphone announces this user on the channel
        heard.clear();
        app.longPress(chat.voicePanel.micArea.getCenterX(), chat.voicePanel.micArea.getCenterY());
        byte[] got = heard.poll(10, TimeUnit.SECONDS);
        assertNotNull(got);
        assertEquals(2, got[2]);
        // [seq][type 2][len][sender id][name: the own contact's name, else the id] + sender id
        assertEquals(String.valueOf(me), new String(got, 8, got[3] - 4, "UTF-8"));
        // a player that takes a decoded packet (one 20-byte frame, 320 bytes) in parts is given all of it
        java.lang.reflect.Constructor<?> make = Class.forName("app.mqtt.VoiceSession$PlayThread").getDeclaredConstructor(VoiceSession.class);
        make.setAccessible(true);
        Thread play = (Thread) make.newInstance(VoiceSession.getInstance());
        int[] took = {0};
        java.lang.reflect.Field player = play.getClass().getDeclaredField("player"), stopped = play.getClass().getDeclaredField("stopped");
        player.setAccessible(true);
        stopped.setAccessible(true);
        player.set(play, java.lang.reflect.Proxy.newProxyInstance(app.filebrowser.ByteStream.class.getClassLoader(), new Class<?>[] {app.filebrowser.ByteStream.class}, (p, m, a) -> {
            if (m.getName().equals("write")) { int n = Math.min(100, (Integer) a[2]); took[0] += n; return n; }
            return m.getName().equals("isOpen") ? Boolean.TRUE : null;
        }));
        java.lang.reflect.Method add = play.getClass().getDeclaredMethod("add", byte[].class);
        add.setAccessible(true);
        add.invoke(play, (Object) packet(0, new byte[20], 7));
        play.start();
        for (int t = 0; t < 20 && took[0] < 320; t++) Thread.sleep(100);
        stopped.set(play, true);
        assertEquals(320, took[0]);
        // switching the channel to another group, while connected, moves the session to that group's topics
        chat = (EventChatWindow) SocialJobsTest.openEvent(app, "Hill run").getTab(0).content;
        app.tap(chat.voicePanel.toggleArea.getCenterX(), chat.voicePanel.toggleArea.getCenterY());
        app.run(2000);
        byte[] scout = {8, 0, 0, 0, 's', 'c', 'o', 'u', 't'};
        peer.publish("/event/" + g2 + "/command", packet(2, scout, 8), 0, false);
        assertTrue(app.runUntil(() -> "scout".equals(VoiceSession.getInstance().lastMessage), 10000));
    }
}
