/*
 * Declares a stream connection that also behaves like a file entry, able to create, size, delete,
 * list and check itself as a directory. Its remove method is a default that only delegates to
 * delete.
 */
package app.files;

import connection.StreamConnection;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

public interface FileStore extends StreamConnection {

	public void create() throws IOException;
	public long size() throws IOException;
	public void delete() throws IOException;
	public boolean exists();
	public void close() throws IOException;
	@Override
	public InputStream openInputStream();
	@Override
	public DataInputStream openDataInputStream();
	@Override
	public DataOutputStream openDataOutputStream();
	public Enumeration list() throws IOException;
	public boolean isDirectory();

	/**
	 * Alias for delete, so implementers need only supply delete.
	 */
	public default void remove() throws IOException {
		delete();
	}
	
}
