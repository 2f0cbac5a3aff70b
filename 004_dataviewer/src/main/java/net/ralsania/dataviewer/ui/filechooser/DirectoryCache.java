package net.ralsania.dataviewer.ui.filechooser;

import java.net.URI;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * LRU cache for directory listings. Local directories are cached for 5 seconds,
 * remote directories for 30 seconds.
 */
public class DirectoryCache {

	private static final int MAX_ENTRIES = 50;
	private static final Duration LOCAL_TTL = Duration.ofSeconds( 5 );
	private static final Duration REMOTE_TTL = Duration.ofSeconds( 30 );

	private record CacheEntry(List<FileEntry> entries, Instant loadedAt) {
	}

	/**
	 * Access order set to true makes get() move an entry to the end, so the eldest removed is the
	 * least recently used.
	 */
	private final LinkedHashMap<URI, CacheEntry> cache =
			new LinkedHashMap<>( 16, 0.75f, true ) {
				private static final long serialVersionUID = 1L;

				@Override
				protected boolean removeEldestEntry(Map.Entry<URI, CacheEntry> aEldest) {
					// Once a 51st directory is put, the least recently used one is dropped.
					return size() > MAX_ENTRIES;
				}
			};

	/**
	 * Returns cached entries for the given directory, or empty if not cached or expired.
	 *
	 * @param aDir     the directory path.
	 * @param aMaxAge  maximum age of the cache entry. {@code null} = use default TTL.
	 * @return cached entries, or empty if not available.
	 */
	public Optional<List<FileEntry>> get(Path aDir, @Nullable Duration aMaxAge) {
		// Keys are URIs, so the same directory reached by equal paths maps to one entry.
		URI key = aDir.toUri();
		CacheEntry entry = cache.get( key );
		if ( entry == null ) {
			return Optional.empty();
		}
		Duration maxAge = aMaxAge != null ? aMaxAge : getDefaultTTL( aDir );
		// Expired entries are removed on read as well as reported missing.
		if ( Instant.now().isAfter( entry.loadedAt().plus( maxAge ) ) ) {
			cache.remove( key );
			return Optional.empty();
		}
		return Optional.of( entry.entries() );
	}

	/**
	 * Stores directory listing in the cache.
	 *
	 * @param aDir     the directory path.
	 * @param aEntries the entries to cache.
	 */
	public void put(Path aDir, List<FileEntry> aEntries) {
		cache.put( aDir.toUri(), new CacheEntry( aEntries, Instant.now() ) );
	}

	/**
	 * Removes a directory from the cache (e.g., after file operations).
	 *
	 * @param aDir the directory to invalidate.
	 */
	public void invalidate(Path aDir) {
		cache.remove( aDir.toUri() );
	}

	/**
	 * Clears the entire cache.
	 */
	public void clear() {
		cache.clear();
	}

	private static Duration getDefaultTTL(Path aDir) {
		// Reference comparison: only the default file system gets the 5-second TTL; every other
		// file system, such as a zip or remote one, gets 30 seconds.
		return aDir.getFileSystem() == FileSystems.getDefault()
				? LOCAL_TTL
				: REMOTE_TTL;
	}
}
