package connection;

import java.io.IOException;

/**
 * The most basic connection that Connector opens: it can only be closed.
 */
public interface Connection {
   void close() throws IOException;
}
