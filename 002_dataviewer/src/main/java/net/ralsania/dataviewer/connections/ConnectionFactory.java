/*
 * Static-only factory whose generic and local entry points both build a new StandardConnection;
 * the constructor throws, so no instance can exist.
 */
package net.ralsania.dataviewer.connections;

/**
 * Creates connections.
 */
public final class ConnectionFactory {

	private ConnectionFactory() {
        // utility class
		 throw new UnsupportedOperationException("utility class");
	}

	public static IConnection createConnection() {
		return createLocalConnection();
	}

	public static StandardConnection createLocalConnection() {
		return new StandardConnection();
	}
}
