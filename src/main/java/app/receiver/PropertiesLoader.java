package app.receiver;

import java.io.InputStream;
import java.util.Properties;

/**
 * Fixed properties of a custom event, read from the class-path file /res/analytics/<id>.properties
 * when the app ships one.
 */
public class PropertiesLoader {
    public static Properties load(String eventId) {
        InputStream in = PropertiesLoader.class.getResourceAsStream("/res/analytics/" + eventId + ".properties");
        if (in == null) {
            return null;
        }
        Properties p = new Properties();
        try {
            p.load(in);
        } catch (Exception e) {
            return null;
        } finally {
            try {
                in.close();
            } catch (Exception ignored) {
            }
        }
        return p;
    }
}
