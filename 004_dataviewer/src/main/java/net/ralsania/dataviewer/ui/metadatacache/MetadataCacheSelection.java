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
 * The decisions behind the metadata-cache dialogs that can be made without
 * rendering them.
 */
public final class MetadataCacheSelection {

	private MetadataCacheSelection() {
	}

	/**
	 * Parses a typed path on the default file system.
	 *
	 * @param aText the field contents
	 * @return the path, or {@code null} when the text is blank or does not parse
	 */
	public static @Nullable Path parse(@Nullable String aText) {
		if (aText == null || aText.isBlank()) {
			return null;
		}
		try {
			// Only InvalidPathException is caught; the trimmed text is what is parsed, so
			// surrounding spaces never reach the path.
			return Path.of(aText.trim());
		} catch (InvalidPathException aEx) {
			return null;
		}
	}

	/**
	 * Rebuilds a path on the default file system from its string form, unless it
	 * is already there.
	 *
	 * @param aPath a path in any provider
	 * @return a path on the default file system
	 */
	public static Path onDefaultProvider(Path aPath) {
		// Comparing by identity is enough for the single default file system; other providers go
		// through the string form, so separators must read alike.
		return aPath.getFileSystem() == FileSystems.getDefault() ? aPath : Path.of(aPath.toString());
	}

	/**
	 * Registers a cache location, reading the environment of this process.
	 *
	 * @param aCache the directory just seeded or selected
	 * @return the warning to show the user, or {@code null} when the location was set
	 */
	public static @Nullable String applyCache(Path aCache) {
		return applyCache(aCache, System::getenv);
	}

	/**
	 * Registers the cache location in the {@code cdisc.library.api.cache} system
	 * property, refusing first when the {@code CDISC_API_CACHE} environment
	 * variable points elsewhere, and then when the directory cannot be created or
	 * is not writable.
	 *
	 * @param aCache      the directory to register
	 * @param aEnv        where environment variables are read from
	 * @return the warning to show the user, or {@code null} when the location was set
	 */
	static @Nullable String applyCache(Path aCache, UnaryOperator<String> aEnv) {
		String env = aEnv.apply("CDISC_API_CACHE");
		// The environment variable wins over the system property, so a different location is
		// refused before anything is created on disk.
		if (env != null && !env.isBlank() && !sameLocation(env, aCache)) {
			return "The environment variable CDISC_API_CACHE points the CDISC Library cache at " + env + ", and it outranks "
					+ "anything this application can set \u2014 " + aCache + " would be seeded but never read.\n\n"
					+ "Seed that directory instead, or unset the variable and restart.\n\n"
					+ "The cache location was not changed.";
		}
		try {
			// Created before the writable test, since Files.isWritable is false for a path that
			// does not exist.
			MetadataCacheLocator.createDirectories(aCache);
		} catch (IOException aIo) {
			return "Could not create the metadata cache directory at " + aCache + ": " + aIo.getMessage() + "\n\n"
					+ "The cache location was not changed.";
		}
		if (!Files.isWritable(aCache)) {
			return "The metadata cache directory at " + aCache + " is not writable by this user.\n\n"
					+ "Choose a location you own \u2014 the default is a \"library-cache\" folder under your own "
					+ ".ralsaniaDataBrowser directory.\n\n"
					+ "The cache location was not changed.";
		}
		// Stored absolute so a later change of working directory cannot move the cache.
		System.setProperty("cdisc.library.api.cache", aCache.toAbsolutePath().toString());
		return null;
	}

	/**
	 * Whether the environment value names the chosen directory: by file identity
	 * when both resolve, otherwise by their normalized absolute forms.
	 */
	private static boolean sameLocation(String aEnvValue, Path aChosen) {
		Path envPath = parse(aEnvValue);
		if (envPath == null) {
			return false; // an unparseable value is not taken as the same location
		}
		try {
			// toRealPath resolves links, so two names of one directory match; it fails when either
			// path does not exist yet.
			return envPath.toRealPath().equals(aChosen.toRealPath());
		} catch (IOException aIo) {
			// Fallback compares text only, so a link and its target count as different here.
			return envPath.toAbsolutePath().normalize().equals(aChosen.toAbsolutePath().normalize());
		}
	}
}
