/*
 * Describes one recently opened file, identified by its uri string together with its optional
 * property map. Instances are built or deserialized through the Lombok builder. Lombok's @NonNull
 * makes the generated constructor reject a null name or uri. merge combines two records of the
 * same file into a new instance and leaves both inputs unchanged, while getAsURI parses the stored
 * string on demand.
 */
package net.ralsania.dataviewer.ui.beans;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.jgoodies.common.base.Objects;

import java.net.URI;
import java.util.Map;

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
public class RecentFile {

    private static final System.Logger LOGGER = System.getLogger(RecentFile.class.getName());

    @NonNull
    private final String name;
    @NonNull
    private final String uri;
    private final long timestamp;
    private boolean pinned;
    @Nullable
    private final FileType type;
    @Nullable
    private final String fileInfoId;
    @Nullable
    private final Map<@NonNull String, @NonNull String> properties;

    /**
     * A missing map is reported as empty, so callers and equality checks see null and empty
     * properties as the same.
     */
    public Map<@NonNull String, @NonNull String> getProperties() {
        return (this.properties != null) ? this.properties : Map.of();
    }

    @JsonIgnore
    public @Nullable URI getAsURI() {
        // Any parse failure is logged and turned into null, so callers must check the result.
        try {
            return new URI(this.uri);
        } catch (Exception ex) {
            LOGGER.log(System.Logger.Level.ERROR, ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * Merges the given file into "this" file.<br>
     * Update name, timestamp and pinned, everything else remains untouched!
     *
     * @return the merged file, or "this" if otherFile is {@code null}
     * @throws IllegalArgumentException if the files specified by uri and properties are not the same
     */
    @JsonIgnore
    public RecentFile merge(@Nullable RecentFile aOther) throws IllegalArgumentException {
        if (aOther == null) {
            return this;
        }

        // The null-safe equality from the imported utility is used, and properties go through
        // getProperties so null and empty maps match.
        if (!Objects.equals(this.uri, aOther.uri)) {
            throw new IllegalArgumentException("Not allowed to merge two files with different uri!");
        }
        if (!Objects.equals(this.getProperties(), aOther.getProperties())) {
            throw new IllegalArgumentException("Not allowed to merge two files with different properties!");
        }

        // Starts from this file, so type, fileInfoId and properties stay as they are. For example,
        // this (ts 100, unpinned, name "a") merged with other (ts 200, pinned, name "b") gives ts
        // 200, pinned, name "b".
        return this.toBuilder()//
                .timestamp(Math.max(this.timestamp, aOther.getTimestamp()))//
                .pinned(this.pinned || aOther.isPinned())//
                .name(aOther.getName()).build();
    }
}
