package net.ralsania.dataviewer.ui.metadatacache;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.function.UnaryOperator;

import net.ralsania.datatable.metadatacache.MetadataCacheLocator;

import org.jspecify.annotations.Nullable;

/**
 * Parses metadata store selections and binds the process to a chosen store.
 */
public final class MetadataCacheSelection {

	private MetadataCacheSelection() {
	}

	/**
	 * Parses a text field's content as a path, or {@code null} when it is blank or not a valid path.
	 */
	public static @Nullable Path parse(@Nullable String aText) {
		if (aText == null || aText.isBlank()) {
			return null;
		}
		// An invalid path is treated as no selection rather than as an error.
		try {
			// The text is trimmed here, so surrounding spaces typed into the field never become
			// part of the path.
			return Path.of(aText.trim());
		} catch (InvalidPathException e) {
			return null;
		}
	}

	/**
	 * Returns the path on the default file system, rebuilding it from its string form when it belongs
	 * to another one.
	 */
	public static Path onDefaultProvider(Path aPath) {
		// Rebuilding goes through the string form; it keeps the meaning only when both file
		// systems use the same separator and syntax.
		return aPath.getFileSystem() == FileSystems.getDefault() ? aPath : Path.of(aPath.toString());
	}

	/**
	 * Binds the process to the given store by setting the store system property.
	 *
	 * @return an error message explaining why the store location was not changed, or {@code null} on success
	 */
	public static @Nullable String applyStore(Path aStore) {
		return applyStore(aStore, System::getenv);
	}

	/**
	 * As {@link #applyStore(Path)}, with an injectable environment so the checks can be tested without
	 * changing the real process environment.
	 */
	static @Nullable String applyStore(Path aStore, UnaryOperator<String> aEnv) {
		// A set environment variable outranks the system property, so a different store there would never be read.
		String env = aEnv.apply("CDISC_METADATA_STORE");
		// A blank variable counts as unset; a variable that names the chosen store lets the
		// binding go ahead.
		if (env != null && !env.isBlank() && !sameLocation(env, aStore)) {
			return "The environment variable CDISC_METADATA_STORE points the metadata store at " + env
					+ ", and it outranks anything this application can set — " + aStore
					+ " would be seeded but never read.\n\n"
					+ "Seed that store instead, or unset the variable and restart.\n\n"
					+ "The store location was not changed.";
		}
		// Checks run before the property is set; a failure leaves the prior binding intact.
		Path parent = aStore.toAbsolutePath().getParent();
		// The parent is null only for a root path, which cannot hold a store file.
		if (parent == null) {
			return "The metadata store path " + aStore + " has no parent directory to create it in.\n\n"
					+ "The store location was not changed.";
		}
		try {
			MetadataCacheLocator.createDirectories(parent);
		} catch (IOException ex) {
			return "Could not create the metadata store's directory at " + parent + ": " + ex.getMessage()
					+ "\n\nThe store location was not changed.";
		}
		// The check runs after the directory is created, so a freshly created directory is tested
		// as well.
		if (!Files.isWritable(parent)) {
			return "The metadata store's directory at " + parent + " is not writable by this user.\n\n"
					+ "Choose a location you own — the default is a \"metadata-cache.zip\" file "
					+ "under your own .ralsaniaDataBrowser directory.\n\n"
					+ "The store location was not changed.";
		}
		// The store is one zip file; a directory is refused.
		if (Files.isDirectory(aStore)) {
			return "The metadata store path " + aStore + " is a directory. The unified store is a "
					+ "single zip FILE — pick a file path (the retired per-directory caches are gone).\n\n"
					+ "The store location was not changed.";
		}
		// An existing store file must be writable so a re-seed can replace it; a missing one is fine.
		if (Files.exists(aStore) && !Files.isWritable(aStore)) {
			return "The metadata store file at " + aStore + " is not writable by this user, "
					+ "so a re-seed could not replace it.\n\n"
					+ "The store location was not changed.";
		}
		// Absolute, always — the tools resolve the property in whatever process working directory they run from.
		System.setProperty("cdisc.metadata.store", aStore.toAbsolutePath().toString());
		return null;
	}

	/**
	 * Whether the environment variable's path and the chosen path name the same location: real paths
	 * are compared when both resolve, normalized absolute paths otherwise.
	 */
	private static boolean sameLocation(String aEnvValue, Path aChosen) {
		Path envPath = parse(aEnvValue);
		if (envPath == null) {
			return false;
		}
		try {
			// toRealPath throws when either path is missing, which is the usual case for a store
			// that has not been seeded yet.
			return envPath.toRealPath().equals(aChosen.toRealPath());
		} catch (IOException e) {
			// This fallback does not resolve symbolic links, so two links to the same file compare
			// as different locations.
			return envPath.toAbsolutePath().normalize().equals(aChosen.toAbsolutePath().normalize());
		}
	}
}
