package net.ralsania.dataviewer.ui.stored;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiFunction;

import net.ralsania.dataviewer.ui.osopen.DriveMaps;

import org.jspecify.annotations.Nullable;

/**
 * View-time marker cache for the stored-settings indicators: which data sets
 * and which libraries carry explicit stored settings, so renderers can check
 * them cheaply per paint.
 *
 * <p>Each refresh recomputes immutable snapshot sets. Normalising a library key
 * is paid once per library and cached;
 * {@link #libraryMarked(String, String, java.lang.Runnable)} never waits for it
 * and schedules the normalisation instead, so a caller repaints when the answer
 * lands. At most one normalisation is in flight per library.
 */
public final class StoredSettingsMarkers {

	/** By default normalisations run on the calling thread. */
	private static final StoredSettingsMarkers INSTANCE =
			new StoredSettingsMarkers(LibraryKeys::normalise,
					Runnable::run);

	private final BiFunction<String, String, String> normaliser;
	/** The executor index rebuilds and key normalisations run on. */
	private volatile Executor fillExecutor;
	/** managerId + '\n' + libraryUri -> normalised library key */
	private final Map<String, String> keyCache = new ConcurrentHashMap<>();
	/** Cache keys with an in-flight normalisation (coalescing). */
	private final Set<String> pendingFills = ConcurrentHashMap.newKeySet();

	private volatile Set<String> dataSetKeys = Set.of();
	private volatile Set<String> libraryKeys = Set.of();
	/** Bumped per index rebuild; a late-finishing rebuild must not overwrite a newer index. */
	private final AtomicLong generation = new AtomicLong();
	/** Called when a freshly assembled library index lands. */
	private volatile @Nullable Runnable onIndexed;

	/** Bumped per {@link #invalidateKeys()}: a normalisation that started before cannot fill the cache afterwards. */
	private final AtomicLong keyEpoch = new AtomicLong();
	/** Serialises {@link #invalidateKeys()} against the epoch-checked cache write of in-flight fills. */
	private final Object keyLock = new Object();
	/** The library entries of the last refresh - kept so the index can be rebuilt without new settings. */
	private volatile List<StoredTableEntry> lastLibraries = List.of();

	static {
		// Resolved drive mappings can change which library URIs mean the same
		// library - recompute then.
		DriveMaps.application().addResolvedListener(INSTANCE::invalidateKeys);
	}

	StoredSettingsMarkers(BiFunction<String, String, String> aNormaliser,
			Executor aFillExecutor) {
		normaliser = aNormaliser;
		fillExecutor = aFillExecutor;
	}

	public static StoredSettingsMarkers get() {
		return INSTANCE;
	}

	/**
	 * Replaces the fill executor.
	 *
	 * @param aExecutor the new executor for index rebuilds and normalisations
	 */
	public void setFillExecutor(Executor aExecutor) {
		fillExecutor = aExecutor;
	}

	/**
	 * Registers a callback run whenever a freshly assembled library index lands.
	 *
	 * @param aOnIndexed the callback, or null to clear
	 */
	public void setOnIndexed(@Nullable Runnable aOnIndexed) {
		onIndexed = aOnIndexed;
	}

	/**
	 * Recomputes both sets from a settings snapshot: data set entries by their
	 * stored key, and library entries by their normalised key (rebuilt on the
	 * fill executor).
	 *
	 * @param aSettings the settings snapshot
	 */
	public void refresh(StoredTableSettings aSettings) {
		Set<String> ds = new HashSet<>();
		List<StoredTableEntry> libs = new ArrayList<>();
		for (StoredTableEntry e : aSettings.getEntries()) {
			if (!e.hasParts()) {
				continue;
			}
			if (e.getLevel() == StoredTableEntry.Level.DATASET) {
				// Keys are managerId + '\n' + key, so the same URI under different connections
				// stays distinct; entries without parts are never marked.
				ds.add(e.getManagerId() + "\n" + e.getKey());
			} else if (e.getLevel() == StoredTableEntry.Level.LIBRARY) {
				libs.add(e);
			}
		}
		// Each rebuild publishes a new immutable copy, so renderers read through the volatile
		// field without locking.
		dataSetKeys = Set.copyOf(ds);
		indexLibraries(List.copyOf(libs));
	}

	/**
	 * Drops every normalised key and rebuilds the library index from the entries
	 * of the last refresh.
	 */
	public void invalidateKeys() {
		// Under the lock, so an in-flight fill that passed its epoch check
		// cannot write into the emptied map.
		synchronized (keyLock) {
			// Bumping the epoch and clearing the map happen together under the lock; cache()
			// checks the epoch under the same lock, so a normalisation started before the clear is
			// discarded.
			keyEpoch.incrementAndGet();
			keyCache.clear();
		}
		indexLibraries(lastLibraries);
	}

	/** Re-normalises the given library entries on the fill executor and swaps the index. */
	private void indexLibraries(List<StoredTableEntry> libs) {
		lastLibraries = libs;
		// The generation is taken before any work starts; only the rebuild holding the latest
		// generation publishes, so an older rebuild finishing late is dropped. An empty list
		// publishes at once and invalidates pending rebuilds.
		long gen = generation.incrementAndGet();
		if (libs.isEmpty()) {
			libraryKeys = Set.of();
			return;
		}
		fillExecutor.execute(() -> {
			Set<String> keys = new HashSet<>();
			for (StoredTableEntry e : libs) {
				keys.add(e.getManagerId() + "\n"
						+ normaliser.apply(e.getManagerId(), e.getKey()));
			}
			if (generation.get() == gen) {
				libraryKeys = Set.copyOf(keys);
				Runnable r = onIndexed;
				if (r != null) {
					// onIndexed runs on the fill executor thread, not necessarily the UI thread.
					r.run();
				}
			}
		});
	}

	/**
	 * The cached normalised key of a library, or null when not computed yet.
	 *
	 * @param aManagerId the manager id of the connection
	 * @param aLibraryUri the library URI, null yields null
	 * @return the cached normalised library key, or null
	 */
	public @Nullable String cachedKey(String aManagerId, @Nullable String aLibraryUri) {
		return aLibraryUri == null ? null : keyCache.get(aManagerId + "\n" + aLibraryUri);
	}

	/** @return true when the member carries explicit stored settings of its own */
	public boolean memberMarked(String aManagerId, @Nullable String aMemberUri) {
		return aMemberUri != null && dataSetKeys.contains(aManagerId + "\n" + aMemberUri);
	}

	/**
	 * Marker check for a library; never waits: the normalised key is taken from
	 * the cache, else its normalisation is scheduled ({@code aRepaint} is invoked
	 * once it landed).
	 *
	 * @param aManagerId the manager id of the connection
	 * @param aLibraryUri the library URI, null yields false
	 * @param aRepaint the callback to repaint the asking component once a fill landed, or null
	 * @return true when the library has explicit stored settings (cached truth)
	 */
	public boolean libraryMarked(String aManagerId, @Nullable String aLibraryUri,
			@Nullable Runnable aRepaint) {
		// An empty index returns false without scheduling any normalisation, so nothing is
		// computed while no library settings exist.
		if (aLibraryUri == null || libraryKeys.isEmpty()) {
			return false;
		}
		String cacheKey = aManagerId + "\n" + aLibraryUri;
		String key = keyCache.get(cacheKey);
		if (key != null) {
			return libraryKeys.contains(aManagerId + "\n" + key);
		}
		scheduleFill(aManagerId, aLibraryUri, cacheKey, aRepaint);
		return false;
	}

	private void scheduleFill(String aManagerId, String aLibraryUri, String aCacheKey,
			@Nullable Runnable aRepaint) {
		// The pending set makes this at most one fill per cache key; later callers while it is
		// running get false and no repaint of their own.
		if (!pendingFills.add(aCacheKey)) {
			return; // a fill is already in flight
		}
		fillExecutor.execute(() -> {
			try {
				cache(aCacheKey, aManagerId, aLibraryUri);
			} finally {
				// The latch is released in finally, so a normaliser exception does not block later
				// retries; the repaint is then skipped because the exception propagates.
				pendingFills.remove(aCacheKey);
			}
			// Repaint even when the fill was discarded as stale.
			if (aRepaint != null) {
				aRepaint.run();
			}
		});
	}

	/**
	 * Normalises and caches the key of a library on the calling thread.
	 *
	 * @param aManagerId the manager id of the connection
	 * @param aLibraryUri the library URI to normalise, null yields nothing
	 */
	public void prime(String aManagerId, @Nullable String aLibraryUri) {
		if (aLibraryUri != null) {
			cache(aManagerId + "\n" + aLibraryUri, aManagerId, aLibraryUri);
		}
	}

	private void cache(String aCacheKey, String aManagerId, String aLibraryUri) {
		long epoch = keyEpoch.get();
		// Normalisation runs outside the lock so a slow normaliser does not hold up
		// invalidateKeys.
		String key = normaliser.apply(aManagerId, aLibraryUri);
		synchronized (keyLock) {
			if (keyEpoch.get() == epoch) {
				keyCache.put(aCacheKey, key);
			}
		}
	}

	/**
	 * Whether the normalised key is already cached (read-only - never triggers a
	 * normalisation).
	 *
	 * @param aManagerId the manager id of the connection
	 * @param aLibraryUri the library URI
	 * @return true when a normalised key is cached
	 */
	public boolean isCached(String aManagerId, String aLibraryUri) {
		return keyCache.containsKey(aManagerId + "\n" + aLibraryUri);
	}

	/**
	 * Drops the key cache and the pending-fill latches.
	 */
	public void clearCache() {
		// This clears the cache without bumping the epoch, so a fill already in flight can still
		// write its key afterwards.
		keyCache.clear();
		pendingFills.clear();
	}

}
