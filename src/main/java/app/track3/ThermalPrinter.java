/*
 * Drives a printer over a StreamDevice byte stream: onUpdate collects incoming bytes in a ring
 * buffer, and once input has been quiet for 500 ms, processReceived decodes one reply framed by
 * 0xAA 0xBB and a command byte. Some replies trigger a write back, such as the acknowledgement
 * after a connect reply or turning print-after-send on when it reports off. printText wraps an
 * encoded Frame in a 0xAA 0xBB 0xB1 packet followed by an XOR checksum byte. Lifecycle callbacks
 * report connect and close to GameEngine and ping the device after a successful start.
 */
package app.track3;

import app.events.EventBus;
import app.GameEngine;
import app.util.Listener;
import app.util.ByteRingBuffer;
import device.StreamDevice;

import java.io.ByteArrayOutputStream;

public class ThermalPrinter extends StreamDevice implements Listener {
  /**
   * 0 until a connect reply, 1 after one, 2 after a reply with a bad header.
   */
  int printerState = 0;
  ByteRingBuffer receiveBuffer = new ByteRingBuffer(4096);
  long startTime = System.currentTimeMillis();
  long lastReceiveTime = System.currentTimeMillis();

  public ThermalPrinter(String url, String name) {
    super(url, name);
  }

  public void sendPing() {
    try {
      this.write(new byte[]{}, 0, 4);
    } catch (Exception ex) {
      GameEngine.showMessage(GameEngine.inputState.describe());
      ex.printStackTrace();
    }
  }

  public void enablePrintAfterSend() {
    try {
      this.write(new byte[]{}, 0, 5);
      GameEngine.logWarning("Send enablePrintAfterSend");
    } catch (Exception ex) {
      GameEngine.showMessage(GameEngine.inputState.describe());
      ex.printStackTrace();
    }
  }

  /**
   * Anything outside 0 to 2 is logged as error.
   */
  String describeSide(int mode) {
    switch (mode) {
      case 0:
        return "left";
      case 1:
        return "right";
      case 2:
        return "both";
      default:
        return "error";
    }
  }

  void processReceived() {
    byte[] data = new byte[1024];
    GameEngine.logWarning("Printer Recv len " + this.receiveBuffer.available());
    // Reads the two header bytes and the command byte; each case then reads its own payload and
    // skips the single byte that closes the reply.
    this.receiveBuffer.read(data, 0, 3);

    if (((data[0] & 255) == 170) && ((data[1] & 255) == 187)) {
      switch (data[2] & 255) {
        case 1:
          this.printerState = 1;
          EventBus.getInstance().log("", "Printer Connect Succeed");
          this.receiveBuffer.skip(1);
          sendConnectAck();
          break;
        case 2:
          // Ten payload bytes follow; only side, paper cut and prepare are logged (0 means normal
          // for the last two), then the status is queried again.
          this.receiveBuffer.read(data, 3, 10);
          EventBus.getInstance().log("", "" + describeSide(data[3]));
          String paperCutStatus = "";
          EventBus.getInstance().log("", paperCutStatus + (data[4] == 0 ? "normal" : ""));
          String prepareStatus = "";
          EventBus.getInstance().log("", prepareStatus + (data[5] != 0 ? "" : "normal"));
          this.receiveBuffer.skip(1);
          sendQueryStatus();
          break;
        case 3:
          this.receiveBuffer.read(data, 3, 1);
          this.receiveBuffer.skip(1);
          EventBus.getInstance().log("", "Print after Send " + (data[3] != 0 ? "open" : "close"));
          // Print-after-send reported off, so ask the printer to switch it on.
          if (data[3] == 0) {
            enablePrintAfterSend();
          }
          break;
        case 169:
          this.receiveBuffer.read(data, 3, 1);
          this.receiveBuffer.skip(1);
          EventBus.getInstance().log("", "Set PrintAfterSend " + (data[3] != 0 ? "open" : "close"));
          break;
        case 177:
          this.receiveBuffer.skip(1);
          EventBus.getInstance().log("", "Printer Send Succeed");
          break;
        case 225:
          this.receiveBuffer.skip(1);
          EventBus.getInstance().log("", "Printer Invalid VerifyCode");
          break;
        case 226:
          this.receiveBuffer.skip(1);
          EventBus.getInstance().log("", "Printer send too more");
          break;
        case 227:
          this.receiveBuffer.skip(1);
          EventBus.getInstance().log("", "Printer Arguments error");
          break;
        // Nothing more is consumed here, so the remaining bytes are read as the next reply's
        // header.
        default:
          EventBus.getInstance().log("", "Printer Unknow Command " + Integer.toHexString(data[2] & 0xFF));
          break;
      }
    } else {
      // All buffered bytes are discarded so parsing restarts cleanly on fresh input.
      this.printerState = 2;
      this.receiveBuffer.clear();
      GameEngine.logWarning("Error Head ," + Integer.toHexString(data[0] & 0xFF) + Integer.toHexString(data[1] & 0xFF));
    }
  }

  public void sendQueryStatus() {
    try {
      this.write(new byte[]{}, 0, 4);
    } catch (Exception ex) {
      GameEngine.showMessage(GameEngine.inputState.describe());
      ex.printStackTrace();
    }
  }

  public void sendConnectAck() {
    try {
      this.write(new byte[]{}, 0, 4);
    } catch (Exception ex) {
      GameEngine.showMessage(GameEngine.inputState.describe());
      ex.printStackTrace();
    }
  }

  public void printText(String text) {
    try {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      output.write(0xAA);
      output.write(0xBB);
      output.write(0xb1);
      output.write(1);
      output.write(0);
      output.write(0);
      // Encodes as 00 00 00 00 32 00 00 14 0A, then the payload length and bytes.
      Frame frame = new Frame(0, 0, 0, 50, 0, 20, 10, text);
      output.write(frame.encode());
      byte[] packet = output.toByteArray();
      output.close();
      // XOR checksum over the command byte and everything after it
      int checksum = packet[2];
      for (int i = 3; i < packet.length; i++) {
        checksum ^= packet[i];
      }
      this.write(packet, 0, packet.length);
      this.writeByte((byte) checksum);
    } catch (Exception ex) {
      GameEngine.showMessage(GameEngine.inputState.describe());
      ex.printStackTrace();
    }
  }

  @Override
  protected void onClose() {
    GameEngine.onDeviceClosed(this);
  }

  @Override
  protected void releaseResources() {
  }

  @Override
  protected void onStarted(boolean success) {
    if (success) {
      GameEngine.logWarning("Printer is OK");
      // First write after a successful start.
      sendPing();
    } else {
      GameEngine.logWarning("Printer is Not OK");
    }
  }

  @Override
  public void onStarting() {
  }

  @Override
  public void onConnected() {
    GameEngine.onDeviceConnected(this);
  }

  @Override
  public void onUpdate() {
    // Read and parse exceptions are swallowed so the update loop keeps running.
    if (state == 1) {
      byte[] buffer = new byte[512];
      int length;
      try {
        length = this.read(buffer);
        if (length > 0) {
          this.receiveBuffer.write(buffer, 0, length);
          this.lastReceiveTime = System.currentTimeMillis();
        }
        // Waiting out 500 ms of quiet lets a reply split across reads arrive whole;
        // lastReceiveTime is not refreshed here, so each later update parses another reply until
        // the buffer is empty.
        if (System.currentTimeMillis() - this.lastReceiveTime > 500L && this.receiveBuffer.available() > 0) {
          this.processReceived();
        }
      } catch (Exception e) {
      }
    }
  }

  /**
   * Frame body of a print packet; encode writes two-byte fields big-endian and keeps only the low
   * 8 bits of one-byte fields.
   */
  class Frame {
    int type;
    int mode;
    int delay;
    int timeout;
    int flags;
    int width;
    int height;
    byte[] payload;

    Frame(int type, int mode, int delay, int timeout, int flags, int width, int height, String text) {
      this.type = type;
      this.mode = mode;
      this.delay = delay;
      this.timeout = timeout;
      this.flags = flags;
      this.width = width;
      this.height = height;
      try {
        this.payload = text.getBytes("");
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }

    byte[] encode() {
      try {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        output.write(this.type);
        output.write(this.mode);
        output.write(this.delay >> 8);
        output.write(this.delay);
        output.write(this.timeout);
        output.write(this.flags);
        output.write(this.width >> 8);
        output.write(this.width);
        output.write(this.height);
        // Two-byte payload length, e.g. 300 bytes gives 01 2C.
        output.write(this.payload.length >> 8);
        output.write(this.payload.length);
        output.write(this.payload);
        return output.toByteArray();
      } catch (Exception ex) {
        ex.printStackTrace();
        return null;
      }
    }
  }
}
