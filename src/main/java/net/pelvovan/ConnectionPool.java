/*
 * Keeps open stream connections for reuse, each tagged with address, protocol and port. acquire
 * hands out the least recently used idle match and marks it in use, release returns it and stamps
 * its last-use time, and destroy closes and drops one for good. Entries idle longer than
 * maxIdleMillis are pruned during acquire; one still in use is flagged so that release closes it.
 */
package net.pelvovan;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import connection.StreamConnection;

class ConnectionPool {
   private int initialCapacity;
   private long maxIdleMillis;
   private Vector connections;

   ConnectionPool(int initialCapacity, long maxIdleMillis) {
      this.initialCapacity = initialCapacity;
      this.maxIdleMillis = maxIdleMillis;
      this.connections = new Vector(this.initialCapacity);
   }

   /**
    * There is no duplicate or size check: every call appends and returns true.
    */
   synchronized boolean addConnection(String address, String protocol, int port, StreamConnection delegate, DataOutputStream output, DataInputStream input) {
      PooledConnection connection = new PooledConnection(address, protocol, port, delegate, output, input);
      this.connections.addElement(connection);
      return true;
   }

   synchronized PooledConnection acquire(String address, String protocol, int port) {
      PooledConnection found = null;
      long now = System.currentTimeMillis();
      for(int i = 0; i < this.connections.size(); ++i) {
         PooledConnection candidate = (PooledConnection)this.connections.elementAt(i);
         long candidateLastUsed = candidate.lastUsed;
         // expired connections are dropped; among free matches the least recently used one wins
         if(now - candidateLastUsed > this.maxIdleMillis) {
            if(!candidate.inUse) {
               candidate.close();
            } else {
               candidate.discardWhenIdle = true;
            }

            // i-- keeps the loop on the element that moved into the removed slot.
            this.connections.removeElementAt(i--);
         } else if((found == null || found.lastUsed > candidateLastUsed) && protocol.equals(candidate.protocol) && port == candidate.port && address.equals(candidate.address) && !candidate.inUse) {
            found = candidate;
         }
      }

      if(found != null) {
         found.inUse = true;
      }

      return found;
   }

   synchronized void destroy(PooledConnection connection) {
      connection.close();
      this.connections.removeElement(connection);
   }

   /**
    * A connection flagged during pruning has already left the list, so closing it here is its last
    * step.
    */
   synchronized void release(PooledConnection connection) {
      connection.inUse = false;
      if(connection.discardWhenIdle) {
         connection.close();
      } else {
         connection.lastUsed = System.currentTimeMillis();
      }

   }
}
