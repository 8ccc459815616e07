package device;

/**
 * A connected radio that carries group voice: it is open with voice switched on, takes voice
 * packets ([seq][checksum][type][length][data]) and is told when talking starts and stops.
 */
public interface VoiceDevice {
	boolean isConnected();

	boolean isOpen();

	boolean isVoiceEnabled();

	void refreshState();

	void sendPacket(byte[] data, int offset, int length);

	void writePacket(byte[] data, int offset, int length);

	/** The device when no radio is connected: closed, taking nothing. */
	VoiceDevice NONE = new VoiceDevice() {
		public boolean isConnected() {
			return false;
		}

		public boolean isOpen() {
			return false;
		}

		public boolean isVoiceEnabled() {
			return false;
		}

		public void refreshState() {
		}

		public void sendPacket(byte[] data, int offset, int length) {
		}

		public void writePacket(byte[] data, int offset, int length) {
		}
	};
}
