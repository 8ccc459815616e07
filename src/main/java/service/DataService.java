package service;

/**
 * Takes the data packets (type 4) that group members send over the voice channel; data starts at
 * the given offset.
 */
public interface DataService {
	void onData(byte[] packet, int offset);
}
