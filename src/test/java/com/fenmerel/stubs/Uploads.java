package com.fenmerel.stubs;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Test helper: one upload server stand-in for the whole test run, on free ports, with the
 * transporters' settings pointed at it.
 */
public final class Uploads {
	private static UploadServer server;

	private Uploads() {
	}

	/**
	 * Synchronized, so that tests running in parallel cannot both see a null server and start two
	 * servers.
	 */
	public static synchronized UploadServer start() throws Exception {
		if (server == null) {
			int sftpPort = freePort();
			int ftpPort = freePort();
			Path home = Paths.get(System.getProperty("user.home"));
			server = new UploadServer(Paths.get("target", "upload-test").toAbsolutePath(), home, sftpPort, ftpPort);
			System.setProperty("sftp.server", "127.0.0.1");
			System.setProperty("sftp.port", "" + sftpPort);
			System.setProperty("ftp.server", "127.0.0.1");
			System.setProperty("ftp.port", "" + ftpPort);
			// Set after the server exists because the key store path comes from it; JSSE reads
			// these properties when the default SSL context is first created, so they must be set
			// before the first TLS connection.
			System.setProperty("javax.net.ssl.trustStore", server.getKeyStore().toString());
			System.setProperty("javax.net.ssl.trustStorePassword", UploadServer.STORE_PASSWORD);
		}
		return server;
	}

	private static int freePort() throws IOException {
		// Port 0 asks the operating system for any free port, and the socket closes on return so
		// the server can bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
