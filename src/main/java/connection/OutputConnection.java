/*
 * A connection that accepts data through a plain or a data output stream.
 */
package connection;

import java.io.DataOutputStream;
import java.io.OutputStream;

public interface OutputConnection extends Connection {
   DataOutputStream openDataOutputStream();

   OutputStream openOutputStream();
}
