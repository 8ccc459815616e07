/*
 * A closeable handle identified by a string key.
 */
package app.store;

public interface NamedHandle extends AutoCloseable
{
	String getKey();
}
