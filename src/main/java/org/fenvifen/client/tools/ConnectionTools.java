package org.fenvifen.client.tools;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;

/* Closing helpers for the finally blocks of the requests; they pass over a null and never throw */
public class ConnectionTools {

	public static void closeDataInputStream(final DataInputStream dis) {
		if (dis == null) {
			return;
		}
		try {
			// A failed close is only logged, so the finally block can still go on to disconnect.
			dis.close();
		} catch (final IOException e) {
			System.err.println("Cannot close the input stream: " + e.getMessage());
		}
	}

	public static void closeConnection(final HttpURLConnection connection) {
		if (connection != null) {
			connection.disconnect();
		}
	}
}
