/*
 * Wraps an already opened stream connection and its data streams so the pool can hand it out
 * again. The open methods return the stored streams rather than opening new ones. close shuts
 * output, input and the underlying connection in that order. inUse, discardWhenIdle and lastUsed
 * are read and written by ConnectionPool under its lock.
 */
package net.pelvovan;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import connection.StreamConnection;

public class PooledConnection implements StreamConnection {
   boolean inUse;
   boolean discardWhenIdle;
   int state = 0;
   String address;
   String protocol;
   int port;
   private StreamConnection delegate;
   private DataOutputStream output;
   private DataInputStream input;
   long lastUsed;

   PooledConnection(String address, String protocol, int port, StreamConnection delegate, DataOutputStream output, DataInputStream input) {
      this.address = address;
      this.protocol = protocol;
      this.port = port;
      this.delegate = delegate;
      this.output = output;
      this.input = input;
      // Starts the idle clock at creation, so the connection expires maxIdleMillis after being
      // added unless release refreshes it.
      this.lastUsed = System.currentTimeMillis();
   }

   /**
    * Returns null once close has run.
    */
   @Override
   public InputStream openInputStream() {
      return this.input;
   }

   @Override
   public void close() {
      // Nested finally blocks let each later close run even if an earlier one throws, and an
      // IOException is then swallowed. A field is cleared only after its close succeeds, so a
      // repeated close skips the streams already closed.
      try {
         try {
            if(this.output != null) {
               this.output.close();
               this.output = null;
            }
         } finally {
            try {
               if(this.input != null) {
                  this.input.close();
                  this.input = null;
               }
            } finally {
               if(this.delegate != null) {
                  this.delegate.close();
                  this.delegate = null;
               }
            }
         }
      } catch (IOException e) {
         ;
      }

   }

   @Override
   public DataOutputStream openDataOutputStream() {
      return this.output;
   }

   @Override
   public DataInputStream openDataInputStream() {
      return this.input;
   }

   @Override
   public OutputStream openOutputStream() {
      return this.output;
   }
}
