/*
 * An IOException subtype that carries only a message, for connection failures.
 */
package connection;

import java.io.IOException;

public class ConnectionException extends IOException {
   public ConnectionException(String message) {
      super(message);
   }
}
