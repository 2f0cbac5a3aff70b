/*
 * Static factory whose general and local entry points both return a new StandardConnection; it
 * cannot be instantiated.
 */
package net.ralsania.dataviewer.connections;

public class ConnectionFactory {

	private ConnectionFactory() {
		throw new UnsupportedOperationException("utility class");
	}

	public static IConnection createConnection() {
		return createLocalConnection();
	}

	public static StandardConnection createLocalConnection() {
		return new StandardConnection();
	}
}
