/*
 * Decides whether a list element passes a free-text filter. The constructor splits the filter text
 * into tokens and compiles each into a Pattern, and matches maps the element to strings and
 * accepts it when any pattern is found in any of them. A blank filter yields no patterns and
 * accepts every element.
 */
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

public class DefaultListFilter<T> implements IListFilter<T>{

	/**
	 * Streams the array in index order, with null elements kept as nulls.
	 */
	@SafeVarargs
	public static <T> Stream<@Nullable T> stream(@Nullable T... aElements) {
	    return IntStream.range(0, aElements.length)
	                    .mapToObj(i -> aElements[i]);
	}

	private final Pattern[] filterPatterns;
	private Function<T, Stream<String>> strMapper;

	/**
	 * Surrounding whitespace is trimmed before tokenizing; blank or null text gives an empty
	 * array, which matches treats as match-all.
	 */
	private static Pattern[] getFilterPatterns(String aFilterString, boolean aCaseSensitive) {
		if(CDT.isBlankOrNull(aFilterString)) return new Pattern[]{};
		aFilterString = aFilterString.trim();
		// split filter into tokens 
		List<String> tokens = SimpleStringTokenizer.tokenize(aFilterString);
		// create patterns; see if each token is a pattern given directly or if it should rather be interpreted as a string
		return tokens.stream().map(s -> createFilterPattern(s, aCaseSensitive)).toArray(Pattern[]::new);
	}
	
	private static Pattern createFilterPattern(String aPatternString, boolean aCaseSensitive) {
		int flags = aCaseSensitive ? 0 : (Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
		// Only tokens starting with ^, or with an inline flag group such as (?i) or (?) before ^,
		// are taken as regular expressions. If compiling fails, for example for "^(", the token
		// falls back to a literal match.
		if(aPatternString.startsWith("^") || aPatternString.matches("\\(\\?i*\\)\\^.*")) {
			try {
				return Pattern.compile(aPatternString, flags);
			} catch(Exception ex) {
				// ignore
			}
		}
		// A quoted token matches its exact text anywhere in a string, so "a.b" finds only a.b and
		// never axb.
		return Pattern.compile(Pattern.quote(aPatternString), flags);
	}
	
	public DefaultListFilter(String aFilterText, boolean aCaseSensitive, Function<T, Stream<String>> aStringMapper) {
		filterPatterns = getFilterPatterns(aFilterText, aCaseSensitive);
		strMapper = aStringMapper;
	}
	
	@Override
	public boolean matches(T aValue) {
		if(CDT.isEmptyOrNull(filterPatterns)) return true;
		Stream<String> stringStream = strMapper.apply(aValue);
		String[] strings = stringStream
				.filter(Objects::nonNull)
				.toArray(String[]::new);
		// Tokens combine with OR: with tokens foo and bar, an element whose strings include "xbar"
		// matches.
		for(String str : strings) {
			for(int i = 0; i < filterPatterns.length; i++) {
				Pattern p = filterPatterns[i];
				if(p.matcher(str).find()) return true;
			}
		}
		return false;
	}

}
