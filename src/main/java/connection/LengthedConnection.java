/*
 * A stream connection that can also report its data length as a long.
 */
package connection;

public interface LengthedConnection extends StreamConnection {
   long getLength();
}
