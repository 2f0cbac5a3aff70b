package net.ralsania.datatable.metadatacache;

import java.util.List;

/** What a seed run did: aborted or not, a summary, and the warnings of the run. */
public record SeedOutcome(boolean aborted, String summary, List<String> warnings) {
}
