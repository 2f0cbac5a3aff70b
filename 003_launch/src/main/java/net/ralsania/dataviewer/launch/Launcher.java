/*
 * Starts the viewer by finding the directory that holds the launcher's own code and building a
 * class loader from the .jar files in its lib subdirectory. It then calls the UI main class's main
 * method by reflection through that loader. The application directory property is set only if
 * absent, and a missing lib directory ends the process with status 1.
 */
package net.ralsania.dataviewer.launch;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.CodeSource;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * Launcher class used for the dataviewer application. It loads external dependencies (in the lib directory relative
 * to the path of this launcher) and starts the actual application.
 */
public class Launcher {

	private static final String MAIN_CLASS = "net.ralsania.dataviewer.ui.ViewerMain";

	public static void main(String[] args) throws URISyntaxException, IOException {
		// For a launcher at /opt/app/launch.jar the base is /opt/app, so jars are read from
		// /opt/app/lib.
		Path base = getApplicationDirectory();
		Path libDir = base.resolve("lib");
		// The program finds the administrator config.json and the bundled themes through this property.
		if (System.getProperty("ralsania.app.dir") == null) {
			System.setProperty("ralsania.app.dir", base.toString());
		}

		// Checked first because Files.list would throw on a missing directory.
		if (!Files.isDirectory(libDir)) {
			System.err.println("Library directory not found: " + libDir);
			System.exit(1);
		}

		URL[] urls = collectJars(libDir);
		URLClassLoader cl = new URLClassLoader(urls, Launcher.class.getClassLoader());
		Thread.currentThread().setContextClassLoader(cl);

		launchMain(cl, args);
	}

	private static Path getApplicationDirectory() throws URISyntaxException {
		CodeSource codeSource = Launcher.class.getProtectionDomain().getCodeSource();
		Objects.requireNonNull(codeSource,
				"Cannot determine launcher location: no code source available");
		// Going through toURI decodes escaped characters such as %20 in the location.
		Path location = Path.of(codeSource.getLocation().toURI());
		return Objects.requireNonNull(location.getParent(),
				() -> "Launcher location has no parent directory: " + location);
	}

	private static URL[] collectJars(Path libDir) throws IOException {
		try (Stream<Path> stream = Files.list(libDir)) {
			// Only direct entries whose names end in .jar are used, in Files.list order.
			return stream.filter(p -> p.toString().endsWith(".jar"))
					.map(p -> {
						try {
							return p.toUri().toURL();
						} catch (MalformedURLException ex) {
							// map cannot throw checked exceptions, so the error is wrapped.
							throw new UncheckedIOException(ex);
						}
					})
					.toArray(URL[]::new);
		}
	}

	private static void launchMain(ClassLoader cl, String[] args) throws IOException {
		try {
			Class<?> mainClass = cl.loadClass(MAIN_CLASS);
			// The cast passes the array as one argument instead of spreading it as varargs.
			mainClass.getMethod("main", String[].class).invoke(null, (Object) args);
		} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException |
				ClassNotFoundException ex) {
			// Exceptions thrown by the application's main arrive wrapped in
			// InvocationTargetException.
			throw new IOException(ex);
		}
	}

}
