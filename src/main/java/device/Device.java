/*
 * Declares what every connectable device offers: a name, an enabled flag, opening and closing, its
 * URL and address, and readiness queries.
 */
package device;

public interface Device {

	public abstract void setName(String name);

	public abstract boolean open();

	public abstract String getUrl();

	public abstract void close();

	public abstract boolean isSupported();

	public abstract String getAddress();

	public abstract boolean isMrDevice();

	public abstract boolean isReady();

	public abstract String getName();

	public abstract void setEnabled(boolean enabled);

	public abstract boolean isEnabled();
}
