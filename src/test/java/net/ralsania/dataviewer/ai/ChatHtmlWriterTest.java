/*
 * Appends an agent reply containing an HTML tag to a chat pane and checks that the tag's
 * characters stay in the document's text.
 */
package net.ralsania.dataviewer.ai;

import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;
import javax.swing.text.Document;

import org.junit.jupiter.api.Test;

/** Agent replies are rendered from markdown into the chat's HTML document. */
class ChatHtmlWriterTest {

    @Test
    void htmlTagInAgentReplyShowsAsText() throws Exception {
        JEditorPane pane = new JEditorPane();
        SwingUtilities.invokeAndWait(() -> new ChatHtmlWriter(pane).appendAgent("Wrap it in <b>bold</b> tags."));
        Document d = pane.getDocument();
        // getText returns the document's plain content, so the literal "<b>" is present only if it
        // was not taken as markup; the message argument shows the whole text on failure.
        assertTrue(d.getText(0, d.getLength()).contains("Wrap it in <b>bold</b> tags."), d.getText(0, d.getLength()));
    }
}
