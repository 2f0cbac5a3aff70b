/*
 * Keeps the most recently used regex patterns, newest first and without repeats. add never changes
 * the receiver; it returns a new instance.
 */
package net.ralsania.dataviewer.ui.beans;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.ToString;
import lombok.extern.jackson.Jacksonized;

import org.jspecify.annotations.NonNull;

@AllArgsConstructor
@Builder(toBuilder = true)
@Jacksonized
@ToString
public class RegexHistory {

    public static final int MAX_ENTRIES = 20;
    private final String[] patterns;

    /**
     * Never returns null: a missing array becomes empty, and otherwise a copy is returned.
     */
    public String[] getPatterns() {
        return (this.patterns == null) ? new String[0] : Arrays.copyOf(this.patterns, this.patterns.length);
    }

    @JsonIgnore
    public RegexHistory add(String aPattern) {
        if ((aPattern == null) || aPattern.isBlank()) {
            return this;
        }
        List<@NonNull String> list = new ArrayList<>();
        list.add(aPattern);
        if (this.patterns != null) {
            for (String p : this.patterns) {
                // Dropping the old copy of the pattern moves it to the front. For example, adding
                // "a" to [b, a, c] gives [a, b, c].
                if (aPattern.equals(p) || (p == null) || p.isBlank()) {
                    continue;
                }
                list.add(p);
            }
        }
        // At most 20 patterns are kept, so the oldest one is dropped when a new pattern pushes the
        // count to 21.
        if (list.size() > MAX_ENTRIES) {
            list = list.subList(0, MAX_ENTRIES);
        }

        return this.toBuilder().patterns(list.toArray(String[]::new)).build();
    }
}
