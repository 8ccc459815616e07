/*
 * Opens connections from names of the form protocol:rest. The open overloads fill in mode 3 and no
 * timeouts; the last one checks the protocol characters and builds a class name from
 * packagePrefix, platform and protocol. Known endings (file, http, https, btspp, blspp, socket)
 * map to bundled classes, and any other is loaded by name. The class is instantiated as a
 * ConnectionFactory and given the rest of the name, and failures surface as undeclared
 * IOExceptions.
 */
package connection;

import java.io.IOException;
import java.util.UUID;

import bluetooth.BluetoothLink;
import app.bluetooth.BleSerialPort;
import app.net.SecureConnection;
import net.file.FileProtocol;
import net.pelvovan.HttpProtocol;
import net.socket.SocketProtocol;

public class Connector {
   private static String platform = "j2me";
   private static boolean useMePlatform = true;
   private static String packagePrefix = "com.sun.midp.io";

   public static Connection open(String name) {
      return open(name, 3);
   }

   public static Connection openWithMode(String name, int mode) {
      return open(name, mode);
   }

   public static Connection open(String name, int mode) {
      // Use default timeout value
      return open(name, mode, false);
   }

   public static Connection open(String name, int mode, boolean timeouts) {
      String platform = Connector.platform;
      if (platform == null) {
         platform = useMePlatform ? "j2me" : "j2se";
      }

      return open(name, mode, timeouts, platform);
   }

   public static Connection open(String name, int mode, boolean timeouts,
         String platform) {
      Connection conn = null;

      if (name == null) {
         throw new IllegalArgumentException("Null URL");
      }

      int colonIndex = name.indexOf(':');
      if (colonIndex < 1) { // ":" cannot be at first position
         throw new IllegalArgumentException("no ':' in URL");
      }

      try {

         String protocol = name.substring(0, colonIndex);
         String rem = name.substring(colonIndex + 1);

         // Check all characters in the protocol name are allowed.
         char[] chars = protocol.toCharArray();
         // "btspp" passes, while "2x" fails on its first character and "a_b" fails on the
         // underscore.
         for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            // Allowed if upper alpha or lower alpha or,
            // past the first character, one of digit, "+", "-" or "."
            if ('A' <= c && c <= 'Z')
               continue;
            if ('a' <= c && c <= 'z')
               continue;
            if (i > 0) {
               if ('0' <= c && c <= '9')
                  continue;
               if (c == '+')
                  continue;
               if (c == '-')
                  continue;
               if (c == '.')
                  continue;
            }
            throw new IllegalArgumentException("Invalid protocol name");
         }

         // For "http" on j2me this gives com.sun.midp.io.j2me.http.Protocol, whose ending selects
         // HttpProtocol below.
         String pn = packagePrefix + '.' + platform + '.' + protocol
               + ".Protocol";

         Class protocolClass;
         if (pn.endsWith("file.Protocol")) {
            protocolClass = FileProtocol.class;
            int m = FileProtocol.flags;
         } else if (pn.endsWith("http.Protocol")) {
            protocolClass = HttpProtocol.class;
            int timeout = HttpProtocol.timeout;
         } else if (pn.endsWith("https.Protocol")) {
            protocolClass = SecureConnection.class;
            int m = SecureConnection.FLAG_NONE;
         } else if (pn.endsWith("btspp.Protocol")) {
            protocolClass = BluetoothLink.class;
            int mode2 = BluetoothLink.defaultMode;
         } else if (pn.endsWith("blspp.Protocol")) {
            protocolClass = BleSerialPort.class;
            UUID id= BleSerialPort.SERVICE_FFF0;
         } else if (pn.endsWith("socket.Protocol")) {
            protocolClass = SocketProtocol.class;
            int type = SocketProtocol.socketType;
         } else  {
            // A missing class throws ClassNotFoundException, which the general catch wraps in an
            // IOException.
            protocolClass = Class.forName(pn);
         }
         // The class needs an accessible no-argument constructor and must implement
         // ConnectionFactory; otherwise the catches below turn the error into an IOException.
         conn = ((ConnectionFactory) protocolClass.newInstance()).openConnection(rem,
               mode, timeouts);

      } catch (InstantiationException instantiationerr) {
          throw sneakyThrow(new IOException(instantiationerr.toString()));
      } catch (IllegalAccessException protocolAccessErr) {
          throw sneakyThrow(new IOException(protocolAccessErr.toString()));
      } catch (ClassCastException wrongProtocolClass) {
          throw sneakyThrow(new IOException("Open Faied"));
      } catch (Exception e) {
          // an IOException from the protocol is passed on unchanged
          if (e instanceof IOException)
             throw sneakyThrow(e);
          throw sneakyThrow(new IOException(e.toString()));
      }

      return conn;
   }

   // throws a checked exception without declaring it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
