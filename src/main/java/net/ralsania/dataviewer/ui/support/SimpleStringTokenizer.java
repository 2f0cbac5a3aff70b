package net.ralsania.dataviewer.ui.support;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a text into tokens at whitespace; a part in double quotes belongs to one token, with spaces kept and the
 * quotes removed.
 */
public final class SimpleStringTokenizer {

    private SimpleStringTokenizer() {
    }

    /**
     * @param aText the text, e.g. {@code foo "bar baz"}
     * @return the non-empty tokens, e.g. {@code [foo, bar baz]}
     */
    public static List<String> tokenize(String aText) {
        List<String> tokens = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < aText.length(); i++) {
            char c = aText.charAt(i);
            if (c == '"') {
                // Quotes are never kept. An unclosed quote extends to the end of the text, and ""
                // yields no token.
                quoted = !quoted;
            } else if (!quoted && Character.isWhitespace(c)) {
                // Runs of whitespace produce no empty tokens, since add skips an empty builder.
                add(tokens, sb);
            } else {
                sb.append(c);
            }
        }
        // Flushes the last token, which has no whitespace after it.
        add(tokens, sb);
        return tokens;
    }

    private static void add(List<String> aTokens, StringBuilder aToken) {
        if (!aToken.isEmpty()) {
            aTokens.add(aToken.toString());
            aToken.setLength(0);
        }
    }
}
