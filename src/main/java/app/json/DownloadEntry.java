package app.json;

/**
 * Something whose transfer progress is counted in bytes (a request being sent).
 */
public interface DownloadEntry extends ProgressSink {
	void addProgress(int bytes);

	@Override
	default void advance(int bytes) {
		addProgress(bytes);
	}
}
