package com.seltevan.android;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: runs the program under Robolectric (AppHarness) and takes typed
 * commands on standard input: tap X Y | drag X1 Y1 X2 Y2 | long X Y | pinch X Y SCALE | key CODE |
 * text WORDS | done | wait MS | shot FILE.png | open FILE | send FILE... | view URI | pick FILE |
 * cancel | fix LAT LON [ALT] | battery PERCENT | bt | unit ID LAT LON | heading DEG | pressure HPA | temperature C |
 * signal DBM | install PACKAGE | quit. It prints each intent the program starts, each text it puts on
 * the clipboard, each text it speaks and each bundled clip it plays; when the program finishes
 * itself, its activity is destroyed and the command ends. The device has a compass (rotation
 * vector), a barometer and a thermometer. The system property server.host (HOST:PORT) is stored as
 * the SERVER_HOST setting before the start; start.storage (a folder) keeps the app's storage across
 * starts.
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
        app.log = System.out;
        app.destroyOnFinish = true;
        String keep = System.getProperty("start.storage");
        if (keep != null) app.keep(new File(keep));
        app.sensors();
        String host = System.getProperty("server.host");
        if (host != null) app.setting("SERVER_HOST", host);
        app.start();
        System.out.println("started; commands: tap X Y, drag X1 Y1 X2 Y2, long X Y, pinch X Y SCALE, key CODE, text WORDS, done, wait MS,"
                + " shot FILE.png, open FILE, send FILE..., view URI, pick FILE, cancel, fix LAT LON [ALT], battery PERCENT, bt, unit ID LAT LON,"
                + " heading DEG, pressure HPA, temperature C, signal DBM, install PACKAGE, quit");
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
                    case "pinch": app.pinch(i(w[1]), i(w[2]), Float.parseFloat(w[3])); break;
                    case "text": app.type(line.trim().substring(4).trim()); break;
                    case "done": app.done(); break;
                    case "open": app.open(new File(w[1])); break;
                    case "send": app.send(files(w)); break;
                    case "view": app.view(w[1]); break;
                    case "pick": app.pick(new File(w[1])); break;
                    case "cancel": app.cancel(); break;
                    case "fix": app.fix(d(w[1]), d(w[2]), w.length > 3 ? d(w[3]) : 0); break;
                    case "battery": app.battery(i(w[1])); break;
                    case "heading": app.heading(Float.parseFloat(w[1])); break;
                    case "pressure": app.pressure(Float.parseFloat(w[1])); break;
                    case "temperature": app.temperature(Float.parseFloat(w[1])); break;
                    case "signal": app.signal(i(w[1])); break;
                    case "install": app.install(w[1]); System.out.println("installed " + w[1]); break;
                    case "wait": app.run(i(w[1])); break;
                    case "bt": app.bt(); System.out.println("receiver " + BtReceiver.NAME + " " + BtReceiver.ADDRESS); break;
                    case "unit": app.receiver.device.hearUnit(i(w[1]), d(w[2]), d(w[3])); System.out.println("receiver heard unit " + w[1]); break;
                    case "shot": app.shot(w[1]); System.out.println("wrote " + w[1]); break;
                    case "quit": app.stop(); return;
                    default: System.out.println("unknown command: " + line);
                }
            } catch (RuntimeException | java.io.IOException e) {
                System.out.println("bad command: " + line + " (" + e + ")");
            }
            if (app.finished) {
                Thread.sleep(2000); // MainActivity.onDestroy ends the process
                return;
            }
        }
        app.stop();
    }

    static File[] files(String[] w) {
        File[] f = new File[w.length - 1];
        for (int k = 1; k < w.length; k++) f[k - 1] = new File(w[k]);
        return f;
    }

    static double d(String s) {
        return Double.parseDouble(s);
    }

    static int i(String s) {
        return Integer.parseInt(s);
    }
}
