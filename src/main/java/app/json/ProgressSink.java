package app.json;

/**
 * Receives the number of bytes written so far while an item is serialized.
 */
public interface ProgressSink {
	void advance(int bytes);
}
