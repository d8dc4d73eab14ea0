/*
 * Stand-in for the desktop mEnable server (not part of the app). The real server, a TCP database
 * server for the DroidDB client, cannot be had; this one is written only from what the client
 * sends and expects (DroidDBmEnable*, DroidDBSynch, ../shared/docs/menable-protocol.md) and
 * keeps its data in embedded H2 databases, one file database per desktop database name.
 *
 * Start: java -cp ... com.fenlatra.menable.MEnableServer [port (20225)] [database folder (./menable-data)]
 */
package com.fenlatra.menable;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class MEnableServer implements AutoCloseable {
	/** The client's default port (DroidDBmEnable.DRDB_DEF_PORT). */
	public static final int DEFAULT_PORT = 20225;

	private final File folder;
	private final ServerSocket listener;
	private final List<Session> sessions = new ArrayList<>();

	/** Listens on the port (0 = any free one) of the address; databases live in folder. */
	public MEnableServer(InetAddress address, int port, File folder) throws IOException {
		this.folder = folder.getAbsoluteFile();
		this.folder.mkdirs();
		listener = new ServerSocket(port, 50, address);
		Thread accept = new Thread(this::accept, "mEnable accept");
		accept.setDaemon(true);
		accept.start();
	}

	public int getPort() {
		return listener.getLocalPort();
	}

	/** JDBC URL of the named desktop database (identifiers resolve without regard to case, as the client expects). */
	public static String url(File folder, String database) {
		return "jdbc:h2:file:" + new File(folder.getAbsoluteFile(), database).getPath()
				+ ";DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE";
	}

	/** Opens a connection to the named database, creating the sync-info table the client uses for multi-handheld synchronisation. */
	Connection open(String database) throws SQLException {
		Connection connection = DriverManager.getConnection(url(folder, database));
		try (Statement statement = connection.createStatement()) {
			statement.execute("CREATE TABLE IF NOT EXISTS FENLATRA_SyncInfo (TableName VARCHAR(255), DeviceName VARCHAR(255), "
					+ "DesktopOID INTEGER, HandheldOID INTEGER, HandheldTimestamp TIMESTAMP)");
		}
		return connection;
	}

	private void accept() {
		while (!listener.isClosed()) {
			try {
				Socket socket = listener.accept();
				Session session = new Session(this, socket);
				synchronized (sessions) {
					sessions.add(session);
				}
				Thread thread = new Thread(() -> {
					session.run();
					synchronized (sessions) {
						sessions.remove(session);
					}
				}, "mEnable session");
				thread.setDaemon(true);
				thread.start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	/** Stops listening and ends every session. */
	@Override
	public void close() throws IOException {
		listener.close();
		List<Session> open;
		synchronized (sessions) {
			open = new ArrayList<>(sessions);
		}
		for (Session session : open)
			session.close();
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 && !args[0].isEmpty() ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		File folder = new File(args.length > 1 && !args[1].isEmpty() ? args[1] : "menable-data");
		MEnableServer server = new MEnableServer(null, port, folder);
		System.out.println("mEnable stand-in server on port " + server.getPort() + ", databases in " + server.folder);
		Thread.currentThread().join();
	}
}
