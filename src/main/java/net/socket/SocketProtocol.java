/*
 * Opens a TCP socket from a "socket:" address and acts as both the factory and the connection it
 * returns, so each instance holds one socket. openConnection must run first, because the stream
 * methods and close all use the socket it stores. I/O failures leave as unchecked throws of the
 * original IOException.
 */
package net.socket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import connection.Connection;
import connection.ConnectionFactory;
import connection.StreamConnection;

/**
 * The "socket:" scheme for Connector ("socket://host:port"): a plain TCP stream.
 */
public class SocketProtocol implements ConnectionFactory, StreamConnection {
   /** Stream (TCP) sockets only. */
   public static int socketType = 0;

   private Socket socket;

   @Override
   public Connection openConnection(String name, int mode, boolean timeouts) {
      // The address splits at its last colon, so "//host:80" gives host "host" and port 80. A port
      // that is not a number fails in parseInt with NumberFormatException.
      String address = name.startsWith("//") ? name.substring(2) : name;
      int colon = address.lastIndexOf(':');
      if (colon < 0) {
         throw new IllegalArgumentException("Missing port in " + name);
      }
      try {
         this.socket = new Socket(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
      } catch (IOException e) {
         throw sneakyThrow(e);
      }
      return this;
   }

   @Override
   public InputStream openInputStream() {
      try {
         return this.socket.getInputStream();
      } catch (IOException e) {
         throw sneakyThrow(e);
      }
   }

   @Override
   public DataInputStream openDataInputStream() {
      return new DataInputStream(this.openInputStream());
   }

   @Override
   public OutputStream openOutputStream() {
      try {
         return this.socket.getOutputStream();
      } catch (IOException e) {
         throw sneakyThrow(e);
      }
   }

   @Override
   public DataOutputStream openDataOutputStream() {
      return new DataOutputStream(this.openOutputStream());
   }

   @Override
   public void close() throws IOException {
      this.socket.close();
   }

   /**
    * T is inferred as RuntimeException at each call, so the checked exception escapes unwrapped
    * without a throws clause. The return type lets callers write "throw sneakyThrow(e)", which
    * shows the compiler that the path ends there.
    */
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
