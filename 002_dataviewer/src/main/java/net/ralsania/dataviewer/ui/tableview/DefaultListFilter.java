package net.ralsania.dataviewer.ui.tableview;

import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import net.ralsania.datatable.help.CDT;
import net.ralsania.dataviewer.ui.IListFilter;
import net.ralsania.dataviewer.ui.support.SimpleStringTokenizer;

import org.jspecify.annotations.Nullable;

/**
 * Default implementation of {@link IListFilter}.
 *
 * <p>Implements a filter where the filter string can contain multiple search patterns which are triggered/connected using a
 * logical OR.</p>
 *
 * <p>If a search token starts with {@code '^'} (optionally preceded by an inline flag group such as {@code (?i)}), the token is
 * interpreted as regular expression pattern.<br>Otherwise, or if the expression is invalid, the token is matched literally
 * as a substring.</p>
 * <p>Matching is case-sensitive or case-insensitive as requested.</p>
 *
 * <p>If the filter string is empty or null, the filtering is disabled and all requested data elements are accepted
 * as included.</p>
 *
 * For more complex implementation of matching to a filter string it is recommended to extend or inherit directly from
 * {@link IListFilter}.
 *
 * @param <T> The type of a single data element in the list.
 */
@SuppressWarnings("CanBeFinal")
public class DefaultListFilter<T> implements IListFilter<T> {
    private final Pattern[] filterPatterns;
    private final Function<T, Stream<String>> strMapper;

    /** Helper method which generates a stream consisting of the given objects. Similar to JRE's {@link Stream#of(Object[])}, but allows null. */
    @SafeVarargs
    public static <T> Stream<@Nullable T> stream(final @Nullable T... aElements) {
        return IntStream.range(0, aElements.length).mapToObj(i -> aElements[i]);
    }

    private static Pattern[] getFilterPatterns(String aFilterString, final boolean aCaseSensitive) {
        // A blank or null filter gives no patterns, which matches() treats as "accept everything".
        if (CDT.isBlankOrNull(aFilterString)) {
            return new Pattern[0];
        }

        aFilterString = aFilterString.trim();

        final var tokens = SimpleStringTokenizer.tokenize(aFilterString);
        return tokens.stream().map((s) -> createFilterPattern(s, aCaseSensitive)).toArray(Pattern[]::new);
    }

    private static Pattern createFilterPattern(final String aPatternString, final boolean aCaseSensitive) {
        final int flags = aCaseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;

        // Only a leading '^', optionally after an inline group made of 'i' flags only, turns on
        // regex mode; other flag groups are matched literally.
        if (aPatternString.startsWith("^") || aPatternString.matches("\\(\\?i*\\)\\^.*")) {
            try {
                // The case flags are still applied, so a '(?i)' prefix matters only on a
                // case-sensitive filter.
                return Pattern.compile(aPatternString, flags);
            }
            catch (final Exception e) {
                // ignore this case and fallback to literal
            }
        }

        // Default filtering for simple filter texts
        return Pattern.compile(Pattern.quote(aPatternString), flags);
    }

    /**
     * Creates a new list filter.
     *
     * @param aFilterText The filter string which determines if a list entry is included or not.
     * @param aCaseSensitive Specifies if filter string is case-sensitive or not.
     * @param aStringMapper Maps a list element to the strings the filter patterns are matched against.
     */
    public DefaultListFilter(final String aFilterText, final boolean aCaseSensitive, final Function<T, Stream<String>> aStringMapper) {
        this.filterPatterns = getFilterPatterns(aFilterText, aCaseSensitive);
        this.strMapper = aStringMapper;
    }

    @Override
    public boolean matches(final T aValue) {
        // An empty pattern array short-circuits, so the mapper is never called while filtering is
        // off.
        if (CDT.isEmptyOrNull(this.filterPatterns)) {
            return true;
        }

        final var stringStream = this.strMapper.apply(aValue);
        // Null strings from the mapper are dropped; a mapper yielding nothing makes the element
        // fail any non-empty filter.
        final var strings = stringStream.filter(Objects::nonNull).toArray(String[]::new);

        for (final var str : strings) {
            for (final var p : this.filterPatterns) {
                // A match of any pattern in any mapped string includes the element, giving the OR
                // semantics.
                if (p.matcher(str).find()) {
                    return true;
                }
            }
        }
        return false;
    }
}
