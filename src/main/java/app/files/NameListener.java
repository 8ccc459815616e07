package app.files;

/**
 * Told when NameRegistry gains a name (status 0).
 */
public interface NameListener {
	void onChange(int status, String name);
}
