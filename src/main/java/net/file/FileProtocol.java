/*
 * Gives one local file or folder the connection interface. openConnection only records the path
 * and mode, and the file queries act on java.io.File directly. Reading and writing share one
 * FileStream, which is opened on first use and released by close. Each stream request moves that
 * shared stream back to position 0, so every input or output stream opened on the connection
 * starts at the file's beginning.
 */
package net.file;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import app.file.FileStream;
import app.files.FileStore;
import connection.Connection;
import connection.ConnectionFactory;

/**
 * The "file:" scheme for Connector ("file:///path"): a FileStore over one local file or folder,
 * its streams read and written through a FileStream.
 */
public class FileProtocol implements ConnectionFactory, FileStore {
   /** Modes: 1 read, 2 write, 3 read and write. */
   public static int flags = 3;

   private File file;
   private int mode;
   private FileStream stream;

   @Override
   public Connection openConnection(String name, int mode, boolean timeouts) {
      String path = name;
      // Leading slashes are reduced to one, so "///sdcard/a.txt" becomes "/sdcard/a.txt".
      while (path.startsWith("//")) {
         path = path.substring(1);
      }
      this.file = new File(path);
      this.mode = mode;
      return this;
   }

   /** The file's stream, from its start; for writing, emptied first. */
   private FileStream stream(boolean truncate) {
      if (this.stream == null) {
         this.stream = new FileStream();
         // A connection opened with mode 1 opens the stream with mode 1; any other mode opens it
         // with 3.
         this.stream.openConnection(this.file.getPath(), this.mode == 1 ? 1 : 3, false);
      }
      try {
         this.stream.seekTo(0);
         if (truncate) {
            // Truncating before the output stream is handed out means a write shorter than the old
            // content leaves none of the old bytes behind.
            this.stream.setLength(0);
         }
      } catch (IOException e) {
         // The IOException is rethrown unchecked, because openInputStream and openOutputStream
         // here declare no checked exceptions.
         throw sneakyThrow(e);
      }
      return this.stream;
   }

   @Override
   public void create() throws IOException {
      if (!this.file.createNewFile()) {
         throw new IOException("File exists: " + this.file);
      }
   }

   @Override
   public long size() throws IOException {
      return this.file.length();
   }

   @Override
   public void delete() throws IOException {
      if (!this.file.delete()) {
         throw new IOException("Cannot delete " + this.file);
      }
   }

   @Override
   public boolean exists() {
      return this.file.exists();
   }

   @Override
   public boolean isDirectory() {
      return this.file.isDirectory();
   }

   @Override
   public Enumeration list() throws IOException {
      Vector names = new Vector();
      File[] files = this.file.listFiles();
      if (files != null) {
         for (int i = 0; i < files.length; ++i) {
            // Folder names get a trailing slash, so callers can tell them from files without
            // another query.
            names.addElement(files[i].getName() + (files[i].isDirectory() ? "/" : ""));
         }
      }
      return names.elements();
   }

   @Override
   public InputStream openInputStream() {
      return this.stream(false).openInputStream();
   }

   @Override
   public DataInputStream openDataInputStream() {
      return new DataInputStream(this.openInputStream());
   }

   /** Writing starts the file afresh. */
   @Override
   public OutputStream openOutputStream() {
      return this.stream(true).openOutputStream();
   }

   @Override
   public DataOutputStream openDataOutputStream() {
      return new DataOutputStream(this.openOutputStream());
   }

   @Override
   public void close() throws IOException {
      if (this.stream != null) {
         this.stream.close();
         // Clearing the field lets a later stream request open the file again.
         this.stream = null;
      }
   }

   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
