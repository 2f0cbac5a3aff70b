package net.ralsania.dataviewer.ui.tableview;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.jspecify.annotations.Nullable;

/**
 * In-memory cache of "which tables have which columns pinned", kept across
 * view closes and re-opens within a single JVM session. Singleton.
 *
 * The caller is expected to pass a stable table key (typically the table's
 * URI / file path string).
 */
public final class PinStateMemory {

  private static final PinStateMemory INSTANCE = new PinStateMemory();

  /**
   * Maps stable table key &rarr; ordered list of pinned column model indices.
   * Only the latest set per table is kept.
   */
  private final ConcurrentMap<String, List<Integer>> map = new ConcurrentHashMap<>();

  private PinStateMemory() {
  }

  public static PinStateMemory getInstance() {
    return INSTANCE;
  }

  /**
   * Returns the cached pinned set for a stable table key, or {@code null} if no
   * memory has been recorded.
   */
  public @Nullable List<Integer> getPinnedModelIndices(@Nullable String aTableUri) {
    if (aTableUri == null) {
      return null;
    }
    List<Integer> v = map.get(aTableUri);
    if (v == null) {
      return null;
    }
    // The read-only view still reflects the stored list, but that list is never changed in place
    // because set always stores a new copy.
    return Collections.unmodifiableList(v);
  }

  /**
   * Records (or updates) the cached pinned set for the given stable table key.
   * Empty / null payloads remove the cache entry.
   */
  public void setPinnedModelIndices(String aTableUri, List<Integer> aIndices) {
    if (aTableUri == null) {
      return;
    }
    // An empty list means nothing pinned, so the entry is removed instead of storing an empty
    // list.
    if (aIndices == null || aIndices.isEmpty()) {
      map.remove(aTableUri);
      return;
    }
    // Copies the input so later changes by the caller do not change the cached entry.
    map.put(aTableUri, new ArrayList<>(aIndices));
  }

  /** Drops the cached entry for a single table. */
  public void clear(String aTableUri) {
    if (aTableUri == null) {
      return;
    }
    map.remove(aTableUri);
  }
}
