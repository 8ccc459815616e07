/*
 * Sends one HTTP/1.1 request per instance over sockets shared through a static pool.
 * openConnection parses the address, and the caller then sets headers, method and body. The first
 * call to getAttributes, exists, getLength or openInputStream sends the request once and parses
 * the status and headers, so later request changes have no effect. close returns the socket to the
 * pool only when the body was read to its known end and keep-alive holds; otherwise it closes the
 * socket.
 */
package net.pelvovan;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.net.ssl.SSLSocketFactory;

import connection.Connection;
import connection.ConnectionFactory;
import connection.FileConnection;
import connection.StreamConnection;

/**
 * One HTTP exchange over a kept-alive socket from the shared pool. Connector hands it the part of
 * the URL after the scheme ("//host[:port]/path?query"). As a FileConnection, rename(name, value)
 * sets a request header, delete(method) the request method, getAttributes() sends the request and
 * returns the response code, and exists(name) reads a response header.
 */
public class ConnectionProvider implements ConnectionFactory, FileConnection {
   /** Connect and read timeout in milliseconds. */
   public static int timeout = 30000;
   static final ConnectionPool pool = new ConnectionPool(4, 30000);

   protected int port = 80;
   protected String host;
   protected String path;
   protected String method = "GET";
   protected Vector requestHeaders = new Vector();
   private ByteArrayOutputStream body;
   private PooledConnection socket;
   private int responseCode = -1;
   private Hashtable responseHeaders = new Hashtable();
   /**
    * Stays -1 unless a Content-Length header gave the size or the response has no body.
    */
   private long length = -1;
   private InputStream input;
   /**
    * Set while the response is parsed: true when the body has a known end and the server did not
    * ask to close.
    */
   private boolean reusable;

   @Override
   public Connection openConnection(String name, int mode, boolean timeouts) {
      if (!name.startsWith("//")) {
         throw new IllegalArgumentException("Invalid URL");
      }
      // Example: "//example.com:8080/a?b=1" gives host example.com, port 8080 and path "/a?b=1".
      // "//example.com" gives path "/" and keeps port 80.
      int slash = name.indexOf('/', 2);
      String authority = slash < 0 ? name.substring(2) : name.substring(2, slash);
      this.path = slash < 0 ? "/" : name.substring(slash);
      int colon = authority.lastIndexOf(':');
      if (colon >= 0) {
         this.port = Integer.parseInt(authority.substring(colon + 1));
         authority = authority.substring(0, colon);
      }
      this.host = authority;
      return this;
   }

   /** Borrows a pooled socket to the host, opening one when none is free. */
   protected StreamConnection openConnection() throws IOException {
      return this.createConnection(false);
   }

   /**
    * Pooled sockets are looked up by host, scheme and port. A new socket connects and reads with
    * the timeout field, is added to the pool with a buffered input, and is then taken back out
    * through acquire, so it comes back as a PooledConnection.
    */
   protected StreamConnection createConnection(boolean secure) throws IOException {
      String protocol = secure ? "https" : "http";
      PooledConnection found = pool.acquire(this.host, protocol, this.port);
      if (found != null) {
         return found;
      }
      final Socket s = secure ? SSLSocketFactory.getDefault().createSocket() : new Socket();
      s.connect(new InetSocketAddress(this.host, this.port), timeout);
      s.setSoTimeout(timeout);
      StreamConnection raw = new StreamConnection() {
         public InputStream openInputStream() {
            try { return s.getInputStream(); } catch (IOException e) { return null; }
         }
         public DataInputStream openDataInputStream() { return new DataInputStream(openInputStream()); }
         public OutputStream openOutputStream() {
            try { return s.getOutputStream(); } catch (IOException e) { return null; }
         }
         public DataOutputStream openDataOutputStream() { return new DataOutputStream(openOutputStream()); }
         public void close() throws IOException { s.close(); }
      };
      pool.addConnection(this.host, protocol, this.port, raw, raw.openDataOutputStream(),
            new DataInputStream(new java.io.BufferedInputStream(s.getInputStream())));
      found = pool.acquire(this.host, protocol, this.port);
      if (found == null) {
         throw new IOException("No connection to " + this.host);
      }
      return found;
   }

   @Override
   public void rename(String name, String value) {
      // Headers are kept as a flat list of name and value pairs. A name already present in any
      // letter case has only its value replaced, keeping its spelling and position.
      for (int i = 0; i < this.requestHeaders.size(); i += 2) {
         if (((String) this.requestHeaders.elementAt(i)).equalsIgnoreCase(name)) {
            this.requestHeaders.setElementAt(value, i + 1);
            return;
         }
      }
      this.requestHeaders.addElement(name);
      this.requestHeaders.addElement(value);
   }

   @Override
   public void delete(String method) {
      this.method = method;
   }

   @Override
   public int getAttributes() {
      try {
         this.send();
      } catch (IOException e) {
         throw sneakyThrow(e);
      }
      return this.responseCode;
   }

   @Override
   public String exists(String name) {
      this.getAttributes();
      // Response header names are stored in lower case, so this lookup ignores the case of name.
      return (String) this.responseHeaders.get(name.toLowerCase());
   }

   @Override
   public long getLength() {
      this.getAttributes();
      return this.length;
   }

   @Override
   public OutputStream openOutputStream() {
      // The body is buffered in memory and sent only when the request goes out, so it must be
      // written before the first call that sends.
      if (this.body == null) {
         this.body = new ByteArrayOutputStream();
      }
      return this.body;
   }

   @Override
   public DataOutputStream openDataOutputStream() {
      return new DataOutputStream(this.openOutputStream());
   }

   @Override
   public InputStream openInputStream() {
      this.getAttributes();
      return this.input;
   }

   @Override
   public DataInputStream openDataInputStream() {
      return new DataInputStream(this.openInputStream());
   }

   private void send() throws IOException {
      // A response code of 0 or more means a status line was already parsed, so each instance
      // sends at most once.
      if (this.responseCode >= 0) {
         return;
      }
      // A kept-alive socket may have been closed by the server meanwhile: one retry on a new one.
      for (int attempt = 0; ; ++attempt) {
         this.socket = (PooledConnection) this.openConnection();
         try {
            this.exchange();
            return;
         } catch (IOException e) {
            // A failed socket is destroyed rather than returned to the pool; the failure on the
            // second socket reaches the caller.
            pool.destroy(this.socket);
            this.socket = null;
            if (attempt > 0) {
               throw e;
            }
         }
      }
   }

   private void exchange() throws IOException {
      byte[] data = this.body == null ? null : this.body.toByteArray();
      StringBuffer head = new StringBuffer();
      head.append(this.method).append(' ').append(this.path).append(" HTTP/1.1\r\n");
      head.append("Host: ").append(this.host).append(this.port == 80 || this.port == 443 ? "" : ":" + this.port).append("\r\n");
      for (int i = 0; i < this.requestHeaders.size(); i += 2) {
         head.append(this.requestHeaders.elementAt(i)).append(": ").append(this.requestHeaders.elementAt(i + 1)).append("\r\n");
      }
      // A POST with no body written still gets Content-Length: 0.
      if (data != null || "POST".equals(this.method)) {
         head.append("Content-Length: ").append(data == null ? 0 : data.length).append("\r\n");
      }
      head.append("Connection: keep-alive\r\n\r\n");
      DataOutputStream out = this.socket.openDataOutputStream();
      out.write(head.toString().getBytes("ISO-8859-1"));
      if (data != null) {
         out.write(data);
      }
      out.flush();

      DataInputStream in = this.socket.openDataInputStream();
      String status = readLine(in);
      if (status == null || !status.startsWith("HTTP/")) {
         throw new IOException("Bad response: " + status);
      }
      int sp = status.indexOf(' ');
      // The code is the three characters after the first space: "HTTP/1.1 404 Not Found" gives
      // 404.
      this.responseCode = Integer.parseInt(status.substring(sp + 1, sp + 4));
      String line;
      // Headers end at the first empty line. Names are trimmed and lower-cased, and a repeated
      // name keeps the last value.
      while ((line = readLine(in)) != null && line.length() > 0) {
         int colon = line.indexOf(':');
         if (colon > 0) {
            this.responseHeaders.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
         }
      }
      String len = (String) this.responseHeaders.get("content-length");
      String encoding = (String) this.responseHeaders.get("transfer-encoding");
      String conn = (String) this.responseHeaders.get("connection");
      // Without a Connection header, keep-alive is assumed only for an HTTP/1.1 status line; with
      // one, any value other than close keeps it.
      boolean keep = conn == null ? status.startsWith("HTTP/1.1") : !conn.equalsIgnoreCase("close");
      // Framing is chosen in this order: no body for HEAD, 204 and 304; then chunked, which wins
      // over Content-Length; then Content-Length. Otherwise the body runs to the socket's end, and
      // that socket is never reused.
      if ("HEAD".equals(this.method) || this.responseCode == 204 || this.responseCode == 304) {
         this.length = 0;
         this.input = new BodyStream(in, 0, false);
         this.reusable = keep;
      } else if (encoding != null && encoding.equalsIgnoreCase("chunked")) {
         this.input = new BodyStream(in, -1, true);
         this.reusable = keep;
      } else if (len != null) {
         this.length = Long.parseLong(len);
         this.input = new BodyStream(in, this.length, false);
         this.reusable = keep;
      } else {
         this.input = new BodyStream(in, -1, false);
         this.reusable = false;
      }
   }

   private static String readLine(InputStream in) throws IOException {
      StringBuffer sb = new StringBuffer();
      int c;
      // Bytes are read one at a time and taken as ISO-8859-1 characters, so nothing past the line
      // is taken from the shared socket stream. A trailing CR is dropped.
      while ((c = in.read()) != -1) {
         if (c == '\n') {
            int n = sb.length();
            return n > 0 && sb.charAt(n - 1) == '\r' ? sb.substring(0, n - 1) : sb.toString();
         }
         sb.append((char) c);
      }
      // Null only when the stream ends before any byte; a last line without a newline is still
      // returned.
      if (sb.length() == 0) {
         return null;
      }
      return sb.toString();
   }

   @Override
   public void close() {
      if (this.socket == null) {
         return;
      }
      try {
         // The socket goes back to the pool only when this body was read to its end.
         if (this.reusable && this.input instanceof BodyStream && ((BodyStream) this.input).drain()) {
            pool.release(this.socket);
         } else {
            pool.destroy(this.socket);
         }
      } catch (IOException e) {
         pool.destroy(this.socket);
      }
      this.socket = null;
   }

   /** A response body: a fixed length, chunked, or up to the end of the socket (remaining -1). */
   static class BodyStream extends FilterInputStream {
      /**
       * Bytes left in the fixed body or the current chunk. It is -1 for a body running to the
       * socket's end, or for a chunked body before its first size line.
       */
      long remaining;
      boolean chunked;
      boolean finished;

      BodyStream(InputStream in, long remaining, boolean chunked) {
         super(in);
         this.remaining = remaining;
         this.chunked = chunked;
         this.finished = remaining == 0 && !chunked;
      }

      @Override
      public int read() throws IOException {
         byte[] one = new byte[1];
         return this.read(one, 0, 1) <= 0 ? -1 : one[0] & 0xff;
      }

      @Override
      public int read(byte[] b, int off, int len) throws IOException {
         if (this.finished) {
            return -1;
         }
         // At a chunk boundary, remaining 0 means a chunk was just read, so its closing CRLF is
         // consumed before the next size line. For "5\r\nhello\r\n0\r\n\r\n" the sizes read are 5,
         // then 0, which ends the body after skipping trailer lines.
         if (this.chunked && this.remaining <= 0) {
            if (this.remaining == 0) {
               readLine(this.in);
            }
            String size = readLine(this.in);
            if (size == null) {
               throw new IOException("Truncated chunk");
            }
            int semi = size.indexOf(';');
            // Chunk sizes are hexadecimal, and any extension after ';' is ignored: "1a;x=y" gives
            // 26.
            this.remaining = Long.parseLong((semi < 0 ? size : size.substring(0, semi)).trim(), 16);
            if (this.remaining == 0) {
               String trailer;
               while ((trailer = readLine(this.in)) != null && trailer.length() > 0) {
               }
               this.finished = true;
               return -1;
            }
         }
         // A read never goes past the current chunk or fixed body, so the next response's bytes
         // stay on the socket.
         if (this.remaining >= 0 && len > this.remaining) {
            len = (int) this.remaining;
         }
         int n = this.in.read(b, off, len);
         if (n < 0) {
            this.finished = true;
            if (this.remaining > 0) {
               // An early end of the socket is an error for a fixed body or in mid-chunk, but it
               // is the normal end for a body without a known length.
               throw new IOException("Connection closed before the end of the body");
            }
            return -1;
         }
         if (this.remaining >= 0) {
            this.remaining -= n;
            if (this.remaining == 0 && !this.chunked) {
               this.finished = true;
            }
         }
         return n;
      }

      @Override
      public int available() throws IOException {
         int a = this.in.available();
         return this.finished ? 0 : this.remaining >= 0 && a > this.remaining ? (int) this.remaining : a;
      }

      @Override
      public void close() {
      }

      /** Reads what is left of the body; true when it ended where the response said. */
      boolean drain() throws IOException {
         if (this.remaining < 0 && !this.chunked) {
            return false;
         }
         byte[] skip = new byte[4096];
         while (this.read(skip, 0, skip.length) >= 0) {
         }
         return true;
      }
   }

   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
