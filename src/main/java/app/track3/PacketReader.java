/*
 * Runs a background thread that polls the connection for bytes, removes backslash escapes in place
 * and cuts the stream into sentences ending in CR LF, which go to a SentenceDispatcher. pollData
 * and run share the activity time; run also sends a keep-alive once input has been silent for 30
 * s.
 */
package app.track3;

import app.GameEngine;

class PacketReader extends Thread {
  boolean stopped = false;
  boolean pendingEscape = false;
  int bufferLength = 0;
  /**
   * Holds the latest unescaped bytes, newest lowest, so CR then LF shows as 0x0D0A in the low 16
   * bits; an escape clears it.
   */
  int shiftRegister = 0;
  byte[] buffer = new byte[8192];
  long lastActivity = System.currentTimeMillis();
  long lastRetry = 0;

  GpsBluetoothConnection callback = null;
  SentenceDispatcher parser = null;
  StringBuffer logBuffer = new StringBuffer();

  PacketReader(GpsBluetoothConnection callback) {
    this.callback = callback;
    this.parser = new SentenceDispatcher(callback);
  }

  boolean pollData() {
    try {
      // After 8 s without data a partial sentence is dropped, so stale bytes never join the next
      // one.
      if (System.currentTimeMillis() - lastActivity > 8000) {
        pendingEscape = false;
        bufferLength = 0;
        shiftRegister = 0;
      }

      int writeOffset = bufferLength;
      // 使用 StreamDevice.readInto() 方法
      int count = callback.readInto(buffer, writeOffset, buffer.length - writeOffset);
      if (count > 0) {
        int limit = writeOffset + count;

        // The previous read ended on a backslash, so this first byte is stored literally and
        // cannot end a sentence.
        if (pendingEscape) {
          shiftRegister = 0;
          buffer[bufferLength++] = buffer[writeOffset];
          pendingEscape = false;
          writeOffset++;
        }

        while (writeOffset < limit) {
          if (stopped)
            break;

          byte b = buffer[writeOffset];

          if (b == '\\') {
            // A backslash as the last byte read is not stored; the escape finishes on the next
            // call.
            if (writeOffset == limit - 1) {
              pendingEscape = true;
              break;
            }
            writeOffset++;
            shiftRegister = 0;
          } else {
            shiftRegister = (shiftRegister << 8) | (b & 0xFF);
          }

          // Compaction in place: input bytes a, backslash, b are stored as a, b.
          buffer[bufferLength++] = buffer[writeOffset];

          if ((shiftRegister & 0x0000FFFF) == 0x00000D0A) {
            if ((shiftRegister & 0xFF0000) != 0x5C0000) {
              if (bufferLength > 2) {
                // The length leaves out CR LF; a bare CR LF is dropped.
                parser.handleSentence(buffer, bufferLength - 2);
              }
              bufferLength = 0;
            }
          }
          writeOffset++;
        }

        lastActivity = System.currentTimeMillis();
        return true;
      }
    } catch (Exception ex) {
      GameEngine.logError(-2062, ex);
    }
    return false;
  }

  @Override
  public void run() {
    while (!stopped) {
      try {
        boolean hasData = pollData();
        if (hasData) {
          sleep(50);
        } else {
          if (System.currentTimeMillis() - lastActivity > 30000) {
            if (System.currentTimeMillis() - lastRetry > 5000) {
              lastRetry = System.currentTimeMillis();
              callback.sendAlive();
            }
          }
          sleep(100);
        }
      } catch (Exception ex) {
        ex.printStackTrace();
        break;
      }
    }
  }
}
