/*
 * Tokens split on spaces and tabs; a quoted part stays one token without its quotes, and "" yields
 * no token.
 */
package net.ralsania.dataviewer.ui.support;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class SimpleStringTokenizerTest {

    @Test
    void quotedPartsStayTogetherAndEmptyTokensAreDropped() {
        assertEquals(List.of("foo", "bar baz", "^a.*"), SimpleStringTokenizer.tokenize("  foo \"bar baz\"\t^a.* \"\" "));
    }
}
