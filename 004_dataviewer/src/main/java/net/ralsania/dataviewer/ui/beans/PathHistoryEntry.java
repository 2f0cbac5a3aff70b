/*
 * Holds one immutable path history record, built or deserialized through the Lombok builder; uri
 * is required, because Lombok's @NonNull makes the generated constructor throw
 * NullPointerException when it is null.
 */
package net.ralsania.dataviewer.ui.beans;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;
import lombok.extern.jackson.Jacksonized;

import org.jspecify.annotations.Nullable;

@Getter
@AllArgsConstructor
@Builder(toBuilder = true)
@Jacksonized
@ToString
public class PathHistoryEntry {

    @NonNull
    private final String uri;
    @Nullable
    private final String fileInfoId;
    private final long timestamp;
    @Nullable
    private final String name;
    @Nullable
    private final FileType type;
}
