package com.seltevan.android;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: runs the program under Robolectric (AppHarness) and takes typed
 * commands on standard input: tap X Y | drag X1 Y1 X2 Y2 | long X Y | key CODE | text WORDS |
 * wait MS | shot FILE.png | quit. The system property server.host (HOST:PORT) is stored as the
 * SERVER_HOST setting before the start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppHarness.SCREEN)
public class StartLauncher {

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(StartLauncher.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        AppHarness app = new AppHarness();
        String host = System.getProperty("server.host");
        if (host != null) app.setting("SERVER_HOST", host);
        app.start();
        System.out.println("started; commands: tap X Y, drag X1 Y1 X2 Y2, long X Y, key CODE, text WORDS, wait MS, shot FILE.png, quit");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.trim().split("\\s+");
            try {
                switch (w[0]) {
                    case "": break;
                    case "tap": app.tap(i(w[1]), i(w[2])); break;
                    case "long": app.longPress(i(w[1]), i(w[2])); break;
                    case "drag": app.drag(i(w[1]), i(w[2]), i(w[3]), i(w[4])); break;
                    case "key": app.key(i(w[1])); break;
                    case "text": app.text(line.trim().substring(4).trim()); break;
                    case "wait": app.run(i(w[1])); break;
                    case "bt": app.bt(); System.out.println("receiver " + BtReceiver.NAME + " " + BtReceiver.ADDRESS); break;
                    case "shot": app.shot(w[1]); System.out.println("wrote " + w[1]); break;
                    case "quit": app.stop(); return;
                    default: System.out.println("unknown command: " + line);
                }
            } catch (RuntimeException e) {
                System.out.println("bad command: " + line + " (" + e + ")");
            }
        }
        app.stop();
    }

    static int i(String s) {
        return Integer.parseInt(s);
    }
}
