/*
 * Provides connections on port 443, opening each through the inherited createConnection with the
 * argument true.
 */
package app.net;

import java.io.IOException;

import connection.StreamConnection;

import net.pelvovan.ConnectionProvider;

public class SecureConnection extends ConnectionProvider {
	public static final int FLAG_NONE = 0;

	public SecureConnection() {
		this.port = 443;
	}
	
	@Override
	protected StreamConnection openConnection() throws IOException {
		return this.createConnection(true);
	}


}
