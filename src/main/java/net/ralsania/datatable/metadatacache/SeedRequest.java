package net.ralsania.datatable.metadatacache;

import java.nio.file.Path;

import org.jspecify.annotations.Nullable;

/**
 * Seed the store {@code target} from a local copy of the rules engine's {@code resources/cache},
 * or from the repository archive at tag or branch {@code ref}.
 *
 * @param refresh rebuild from the source only, instead of carrying forward what the store holds
 * @param dryRun  resolve and report, but leave the store as it is
 */
public record SeedRequest(Path target, @Nullable String ref, @Nullable Path localSource, boolean refresh,
    boolean dryRun) {

  /**
   * A request to seed from the repository archive at aRef; localSource is left null.
   */
  public static SeedRequest download(Path aTarget, String aRef, boolean aRefresh, boolean aDryRun) {
    return new SeedRequest(aTarget, aRef, null, aRefresh, aDryRun);
  }

  /**
   * A request to seed from the local directory aSource; ref is left null.
   */
  public static SeedRequest fromLocalDirectory(Path aTarget, Path aSource, boolean aRefresh, boolean aDryRun) {
    return new SeedRequest(aTarget, null, aSource, aRefresh, aDryRun);
  }
}
