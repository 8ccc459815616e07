/*
 * A connection that supplies its data as a plain or a data input stream.
 */
package connection;

import java.io.DataInputStream;
import java.io.InputStream;

public interface InputConnection extends Connection {
   InputStream openInputStream();

   DataInputStream openDataInputStream();
}
