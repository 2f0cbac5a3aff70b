package net.ralsania.dataviewer.ai;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.Point;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JEditorPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

import org.commonmark.Extension;
import org.commonmark.ext.gfm.tables.TablesExtension;
import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;
import org.jspecify.annotations.Nullable;

/// Single owner of the chat panel's HTML representation.
///
/// All writes to the chat document, the tool-row tooltip tracking, the streaming-buffer state and
/// the markdown -> HTML conversion live in this class so callers cannot reach into the document
/// from outside its boundary.
///
/// The chat is rendered as a flat sequence of `<div>` bubbles inside a single document. Tool and
/// streaming bubbles are given an HTML id so a streamed chunk can be inserted into it and a
/// bubble can be replaced wholesale on update.
///
/// All methods are EDT-bound: they use Swing document mutation and viewport scrolling. Callers
/// are responsible for marshalling calls onto the EDT before invoking anything here.
final class ChatHtmlWriter {

  private static final System.Logger LOGGER = System.getLogger(ChatHtmlWriter.class.getName());

  /// HTML id of the container `<div>` that holds all chat bubbles inside the initial document
  /// body. Bubbles are inserted as children of this element via
  /// [HTMLDocument#insertBeforeEnd(Element, String)].
  private static final String CHAT_ID = "chat";

  /// HTML id of the (optional) bubble currently being streamed into. Cleared by
  /// [#endStreaming(String)] which replaces it with the final markdown-rendered bubble.
  private static final String STREAMING_ID = "streaming";

  /// HTML id of the inner `<div>` inside the streaming bubble. New chunks are appended to this
  /// element so that successive HTML fragments do not rebuild the whole bubble shell.
  private static final String STREAM_TEXT_ID = "stream-text";

  /// Maximum label length before the renderer starts wrapping commas with `<br>`, so a long
  /// argument list does not produce a single ribbon-like row of text.
  private static final int LABEL_WRAP_THRESHOLD = 80;

  /// Character cap for any single inline human-readable label. Beyond this, the text is truncated
  /// with a trailing ellipsis so a runaway tool description or a giant stack trace cannot blow up
  /// the chat panel.
  private static final int LABEL_MAX_CHARS = 400;

  /// CSS colour declaration prefix.
  private static final String CSS_COLOR = "; color: ";

  /// String constant for HTML line break inserted between wrapped comma-separated values.
  private static final String HTML_COMMA_BR = ",<br>";

  /// The text pane the writer renders into, configured with an [HTMLEditorKit].
  private final JEditorPane editor;

  /// CommonMark parser with the GFM tables extension.
  private final Parser mdParser;

  /// HTML renderer used to turn parsed agent markdown into bubble HTML.
  private final HtmlRenderer mdRenderer;

  /// Full human-readable labels by tool `<div id>` row id. Read by [#getToolTooltip(String)] so
  /// the panel can populate Swing's tooltip on hover.
  private final Map<String, String> toolTooltips = new HashMap<>();

  /// `true` while between [#beginStreaming()] and [#endStreaming(String)]. Streamed chunks
  /// appended outside this window are dropped silently rather than corrupting the document.
  private boolean streaming;

  /// Raw text of the running stream. Its finished Markdown blocks
  /// ([MarkdownStreamSplitter#safeCut(String)]) are rendered at most every [#streamRefreshMs]
  /// milliseconds (`ai.streamRefreshMs`); the open rest stays plain text.
  private final StringBuilder streamed = new StringBuilder();

  private long streamRefreshMs;

  private long lastStreamRender;

  /// HTML of the finished blocks rendered last, and the length of [#streamed] it covers.
  private String streamHtml = "";

  private int streamCut;

  /// Constructs a writer that owns `aEditor`. The editor's content type is forced to `text/html`
  /// and a minimal document tree is built up so the IDs resolve before any bubble is added.
  ChatHtmlWriter(JEditorPane aEditor) {
    // The same extension list is given to both parser and renderer; tables parsed by one are only
    // rendered as HTML tables if the other also carries the extension.
    editor = aEditor;
    List<Extension> exts = List.of(TablesExtension.create());
    mdParser = Parser.builder().extensions(exts).build();
    mdRenderer = HtmlRenderer.builder().extensions(exts).escapeHtml(true).build();
    // The kit is set before the content type and text so the initial HTML is parsed into an
    // HTMLDocument, which every later cast and getElement lookup relies on.
    editor.setEditorKit(new HTMLEditorKit());
    editor.setContentType("text/html");
    editor.setEditable(false);
    editor.setText(buildInitialHtml());
    editor.setCaretPosition(0);
  }

  /// Re-applies the current Look and Feel palette to the already-open document's stylesheet so that
  /// bubble colours and the body background follow a live L&F switch. The HTML body itself is left
  /// untouched, which preserves the chat transcript.
  void refreshTheme() {
    // Rules added here go into the live stylesheet; since addRule with an existing selector
    // overrides the old declarations, repeated theme switches keep the newest palette without
    // rebuilding the body.
    if (editor == null || !(editor.getDocument() instanceof HTMLDocument doc)) {
      return;
    }
    StyleSheet ss = doc.getStyleSheet();
    if (ss == null) {
      return;
    }
    for (String rule : buildCssRules()) {
      ss.addRule(rule);
    }
    editor.repaint();
  }

  /// Builds the initial HTML document with stylesheet rules and the empty `#chat` container. The
  /// palette mirrors the L&F: backgrounds come from `UIManager` so the panel follows light/dark
  /// theme switches; the user bubble uses the accent colour with white text so it contrasts
  /// against the agent bubbles around it.
  private String buildInitialHtml() {
    StringBuilder css = new StringBuilder();
    for (String rule : buildCssRules()) {
      css.append(rule).append(' ');
    }
    return "<html><head><style>"
        + css
        + "</style></head><body>"
        + "<div id='"
        + CHAT_ID
        + "'></div>"
        + "</body></html>";
  }

  /// Returns the CSS rule list that defines the chat's appearance. Colours come from `UIManager`,
  /// so a Look and Feel switch propagates through [javax.swing.text.html.StyleSheet#addRule].
  private List<String> buildCssRules() {
    Color panelBg = uiColor("Panel.background", new Color(235, 235, 235));
    Color text = uiColor("Label.foreground", Color.BLACK);
    Color subtle = uiColor("Label.disabledForeground", new Color(130, 130, 130));
    Color accent = uiColor("Component.focusColor", new Color(49, 106, 197));
    // The error colour is fixed rather than themed so the white error text keeps its contrast
    // under both light and dark palettes.
    Color error = new Color(180, 40, 40);
    // Tool bubbles sit slightly off the panel background, tinted towards the accent, so they read
    // as side notes; agent bubbles and markdown code/pre are tinted towards the text colour. The
    // user bubble uses the accent colour with white text.
    Color toolBg = mix(panelBg, accent, 0.10);
    Color agentBg = mix(panelBg, text, 0.05);
    Color codeBg = mix(panelBg, text, 0.18);
    Color userBg = accent;
    Color userFg = Color.WHITE;
    // Tool and pre rules use base - 1, so with the 9pt floor they never drop below 8pt.
    int base = baseFontSize();
    return List.of(
        "body { font-family: sans-serif; font-size: "
            + base
            + "pt; background-color: "
            + css(panelBg)
            + "; color: "
            + css(text)
            + "; margin: 6px; }",
        ".user-msg { background-color: "
            + css(userBg)
            + "; color: "
            + css(userFg)
            + "; padding: 6px 10px; margin: 4px 0 4px 40px; }",
        ".agent-msg { background-color: "
            + css(agentBg)
            + "; color: "
            + css(text)
            + "; padding: 6px 10px; margin: 4px 40px 4px 0; }",
        ".tool-msg { background-color: "
            + css(toolBg)
            + "; color: "
            + css(subtle)
            + "; padding: 3px 8px; margin: 2px 40px 2px 0; "
            + "font-family: monospace; font-size: "
            + (base - 1)
            + "pt; }",
        ".info-msg { color: "
            + css(subtle)
            + "; font-style: italic; padding: 4px 10px; margin: 2px 0; }",
        ".error-msg { background-color: "
            + css(error)
            + "; color: #ffffff; padding: 6px 10px; margin: 4px 40px 4px 0; }",
        "pre { background-color: "
            + css(codeBg)
            + "; color: "
            + css(text)
            + "; padding: 6px; font-family: monospace; font-size: "
            + (base - 1)
            + "pt; }",
        "code { font-family: monospace; }",
        "table { border-collapse: collapse; }",
        "th, td { border: 1px solid "
            + css(subtle)
            + "; padding: 2px 6px; }");
  }

  /// Returns a base point size for the document body — sourced from the L&F's default
  /// `Label.font`, with a 12pt fallback and a 9pt floor so the chat remains readable under any
  /// theme.
  private static int baseFontSize() {
    Font f = UIManager.getFont("Label.font");
    return f != null ? Math.max(9, f.getSize()) : 12;
  }

  /// Looks up `aKey` on the current Look and Feel and returns `aFallback` if the theme does not
  /// define that key.
  private static Color uiColor(String aKey, Color aFallback) {
    Color c = UIManager.getColor(aKey);
    return c != null ? c : aFallback;
  }

  /// Linear blend of `aA` (weight `1 - aBWeight`) and `aB` (weight `aBWeight`). Used to compose
  /// the per-bubble background tints.
  private static Color mix(Color aA, Color aB, double aBWeight) {
    double aw = 1.0 - aBWeight;
    // With weights in 0..1 the result already lies in 0..255; clamp guards the Color constructor,
    // which throws on out-of-range components, against weights outside that range.
    int r = (int) Math.round(aA.getRed() * aw + aB.getRed() * aBWeight);
    int g = (int) Math.round(aA.getGreen() * aw + aB.getGreen() * aBWeight);
    int b = (int) Math.round(aA.getBlue() * aw + aB.getBlue() * aBWeight);
    return new Color(clamp(r), clamp(g), clamp(b));
  }

  private static int clamp(int aValue) {
    // Math.clamp needs Java 21 or later.
    return Math.clamp(aValue, 0, 255);
  }

  /// Renders `aColor` as a CSS `#rrggbb` string (no alpha).
  private static String css(Color aColor) {
    return String.format("#%02x%02x%02x", aColor.getRed(), aColor.getGreen(), aColor.getBlue());
  }

  /// Resets the document to the initial empty state and forgets the tool tooltips and streaming
  /// state.
  void clear() {
    streaming = false;
    toolTooltips.clear();
    // Replacing the text builds a fresh document, so any tool row ids handed out earlier no longer
    // resolve and updateTool on them becomes a no-op.
    editor.setText(buildInitialHtml());
    editor.setCaretPosition(0);
  }

  /// Returns the full human-readable label registered for the tool row identified by `aRowId`, or
  /// `null` when no entry has been recorded.
  @Nullable String getToolTooltip(@Nullable String aRowId) {
    return aRowId != null ? toolTooltips.get(aRowId) : null;
  }

  /// Appends a user bubble. The bubble body is HTML-escaped (plain text from the user must not be
  /// parsed as HTML).
  void appendUser(String aText) {
    appendBubble("user-msg", escape(aText));
  }

  /// Appends an agent bubble. The body is parsed as CommonMark markdown with GFM tables so
  /// headings, lists, tables and code blocks render properly in the chat. The full string is parsed
  /// in one go, so this method is for finalized messages; use [#beginStreaming()] /
  /// [#endStreaming(String)] for token-by-token streams.
  void appendAgent(String aMarkdown) {
    String html = mdRenderer.render(mdParser.parse(aMarkdown != null ? aMarkdown : ""));
    appendBubble("agent-msg", html);
  }

  /// Appends a grey informational bubble. The body is HTML-escaped.
  void appendInfo(String aText) {
    appendBubble("info-msg", escape(aText));
  }

  /// Appends a red error bubble. The body is HTML-escaped.
  void appendError(@Nullable String aText) {
    appendBubble("error-msg", "Error: " + escape(aText));
  }

  /// Inserts a tool-call placeholder bubble (`⚙ <label>`) and returns the synthetic HTML id of the
  /// new element. The id is later passed to [#updateTool(String, String, boolean, String, boolean)]
  /// to replace this bubble with a tick/cross once the call finishes.
  ///
  /// In quiet mode (`aVerbose == false`) the bubble shows only the compact tool name (`(args)`
  /// replaced by `()`); the full label is recorded as tooltip text so the user can still inspect
  /// the call on hover.
  String appendTool(String aHuman, String aStatus, boolean aVerbose) {
    // The nanoTime suffix keeps ids distinct between calls, so a row lookup finds only its own
    // bubble; the id is returned even when nothing was inserted.
    String id = "tool-" + System.nanoTime();
    HTMLDocument doc = (HTMLDocument) editor.getDocument();
    Element chatContainer = doc.getElement(CHAT_ID);
    // Without the container no bubble is inserted and no tooltip is recorded, yet callers still
    // get an id they can pass to updateTool harmlessly.
    if (chatContainer == null) {
      return id;
    }
    String labelHtml = aVerbose ? formatLabelHtml(aHuman) : escape(compactToolName(aHuman));
    String statusHtml =
        aVerbose && aStatus != null && !aStatus.isEmpty() ? "  — " + formatLabelHtml(aStatus) : "";
    // The tooltip is stored before the insert so it exists even if the insert fails and the row
    // never appears.
    toolTooltips.put(id, buildTooltipText(aHuman, aStatus));
    try {
      doc.insertBeforeEnd(
          chatContainer,
          "<div class='tool-msg' id='" + id + "'>⚙ " + labelHtml + statusHtml + "</div>");
    } catch (BadLocationException | IOException | RuntimeException ex) {
      LOGGER.log(System.Logger.Level.DEBUG, "appendTool insert failed", ex);
    }
    scrollToBottom();
    return id;
  }

  /// Replaces the placeholder bubble with `aHuman ✓/✗  <status>`. Safe to call with `null` ids
  /// (no-op).
  ///
  /// In quiet mode (`aVerbose == false`) the bubble shows only the compact tool name plus the
  /// ✓/✗ marker; the result `aStatus` is moved into the tooltip so the user can still inspect it
  /// on hover. In verbose mode the full label and status are inlined.
  void updateTool(
      @Nullable String aToolRowId, String aHuman, boolean aSuccess, @Nullable String aStatus,
      boolean aVerbose) {
    if (aToolRowId == null) {
      return;
    }
    HTMLDocument doc = (HTMLDocument) editor.getDocument();
    Element el = doc.getElement(aToolRowId);
    if (el == null) {
      return;
    }
    String icon = aSuccess ? "✓" : "✗";
    String labelHtml = aVerbose ? formatLabelHtml(aHuman) : escape(compactToolName(aHuman));
    String resultHtml = aVerbose && aStatus != null && !aStatus.isEmpty() ? " " + formatLabelHtml(aStatus) : "";
    toolTooltips.put(aToolRowId, buildTooltipText(aHuman, aStatus));
    // The replacement keeps the same id so later updates and tooltip lookups still find this row.
    String html = "<div class='tool-msg' id='" + aToolRowId + "'>⚙ " + labelHtml + "  " + icon + resultHtml + "</div>";
    try {
      doc.setOuterHTML(el, html);
    } catch (BadLocationException | IOException | RuntimeException ex) {
      LOGGER.log(System.Logger.Level.DEBUG, "updateTool replace failed", ex);
    }
    scrollToBottom();
  }

  /// Returns just the tool name (text before the first `(`), so an argument list collapses to
  /// `()` for the quiet-mode display. Returns `aLabel` unchanged when no `(` is present.
  private static String compactToolName(String aLabel) {
    if (aLabel == null) {
      return "";
    }
    int paren = aLabel.indexOf('(');
    // Example: "query(a, b)" becomes "query()"; text after the closing parenthesis is dropped too.
    return paren < 0 ? aLabel : aLabel.substring(0, paren) + "()";
  }

  /// Escapes a tool label for inline rendering. Inserts `<br>` between `, `-separated items when the
  /// label is long enough to wrap sensibly; truncates anything beyond [#LABEL_MAX_CHARS] with a
  /// trailing ellipsis so a runaway tool description or log message cannot blow up the chat row.
  private static String formatLabelHtml(String aLabel) {
    if (aLabel == null) {
      return "";
    }
    // The threshold is checked against the truncated raw text, not the escaped text, so entity
    // expansion does not push a short label over the wrap limit.
    String trimmed = aLabel.length() > LABEL_MAX_CHARS ? aLabel.substring(0, LABEL_MAX_CHARS) + "…" : aLabel;
    String escaped = escape(trimmed);
    // Example: a 120-character "a, b, c…" label becomes "a,<br>b,<br>c…"; the space after each
    // comma is consumed.
    return trimmed.length() > LABEL_WRAP_THRESHOLD ? escaped.replace(", ", HTML_COMMA_BR) : escaped;
  }

  /// Builds the HTML fragment used as the tooltip body for a tool bubble. The human label is shown
  /// first; the result status (when non-empty) is appended on a new line. Both are HTML-escaped
  /// and wrapped with the same comma-to-`<br>` substitution used inline so a long call still reads
  /// on multiple lines without overflowing the popup's width. Returns an empty string when both
  /// parts are empty.
  private static String buildTooltipText(String aHuman, @Nullable String aStatus) {
    StringBuilder sb = new StringBuilder("<html>");
    boolean any = false;
    if (aHuman != null && !aHuman.isEmpty()) {
      sb.append(escape(aHuman).replace(", ", HTML_COMMA_BR));
      any = true;
    }
    if (aStatus != null && !aStatus.isEmpty()) {
      if (any) {
        sb.append("<br>— ");
      }
      sb.append(escape(aStatus).replace(", ", HTML_COMMA_BR));
      any = true;
    }
    sb.append("</html>");
    // An empty string rather than "<html></html>" lets the caller tell that there is nothing to
    // show.
    return any ? sb.toString() : "";
  }

  /// Opens a streaming agent bubble so subsequent [#appendStreamingChunk(String)] calls have a
  /// target. No-op if a stream is already running (avoids corrupting the document on duplicated
  /// start signals).
  void beginStreaming() {
    if (streaming) {
      return;
    }
    // The flag is set before the container check, so with no container later chunks are still
    // dropped because stream-text cannot be found, and endStreaming finds no streaming div and
    // renders nothing.
    streaming = true;
    streamed.setLength(0);
    streamHtml = "";
    streamCut = 0;
    streamRefreshMs = AiConfig.current().aiStreamRefreshMs.value();
    lastStreamRender = System.currentTimeMillis();
    HTMLDocument doc = (HTMLDocument) editor.getDocument();
    Element chatContainer = doc.getElement(CHAT_ID);
    if (chatContainer == null) {
      return;
    }
    try {
      doc.insertBeforeEnd(
          chatContainer,
          "<div class='agent-msg' id='" + STREAMING_ID + "'><div id='" + STREAM_TEXT_ID + "'></div></div>");
    } catch (BadLocationException | IOException | RuntimeException ex) {
      LOGGER.log(System.Logger.Level.DEBUG, "beginStreaming insert failed", ex);
      // Resetting the flag lets a later beginStreaming retry and makes endStreaming fall back to
      // appendAgent.
      streaming = false;
    }
    scrollToBottom();
  }

  /// Appends one streamed chunk to the active streaming bubble. The chunk is HTML-escaped (including
  /// `\n` → `<br>`) so partial markdown does not render mid-stream; once the refresh interval has
  /// passed, the finished blocks of the stream are rendered as markdown, and the full markdown is
  /// rendered at [#endStreaming(String)]. No-op when not streaming.
  void appendStreamingChunk(String aChunk) {
    if (!streaming || aChunk == null || aChunk.isEmpty()) {
      return;
    }
    HTMLDocument doc = (HTMLDocument) editor.getDocument();
    Element streamText = doc.getElement(STREAM_TEXT_ID);
    if (streamText == null) {
      return;
    }
    // Normalise CR/CRLF to LF so the trailing `\n` of a streamed fragment is observed
    // regardless of who emitted it. Without this, a chunk ending in `\r\n` would slip past
    // the `\n` → `<br>` mapping below and the next paragraph would glue onto the same line.
    String normalised = aChunk.replace("\r\n", "\n").replace('\r', '\n');
    streamed.append(normalised);
    long now = System.currentTimeMillis();
    int cut = now - lastStreamRender >= streamRefreshMs ? MarkdownStreamSplitter.safeCut(streamed.toString()) : 0;
    if (cut > 0) {
      lastStreamRender = now;
      streamCut = cut;
      streamHtml = mdRenderer.render(mdParser.parse(streamed.substring(0, cut)));
    }
    try {
      // setInnerHTML leaves the last character of the old content behind and insertBeforeEnd drops
      // a chunk's edge spaces, so the stream-text element is replaced the way endStreaming replaces
      // the bubble. Escaping runs before the newline mapping; mapping first would turn the inserted
      // <br> into literal text.
      doc.insertAfterEnd(streamText, "<div id='" + STREAM_TEXT_ID + "'>" + streamHtml
          + escape(streamed.substring(streamCut)).replace("\n", "<br>") + "</div>");
      doc.removeElement(streamText);
    } catch (BadLocationException | IOException | RuntimeException ex) {
      LOGGER.log(System.Logger.Level.DEBUG, "appendStreamingChunk insert failed", ex);
    }
    scrollToBottom();
  }

  /// Closes the streaming bubble by replacing it with a markdown-rendered agent bubble. Safe to
  /// call when streaming has not started — the message is still rendered as a normal agent bubble.
  void endStreaming(String aFullMarkdown) {
    if (!streaming) {
      appendAgent(aFullMarkdown);
      return;
    }
    // The flag is cleared before the lookup so a missing bubble still ends the stream and the next
    // beginStreaming can open a new one.
    streaming = false;
    HTMLDocument doc = (HTMLDocument) editor.getDocument();
    Element streamingDiv = doc.getElement(STREAMING_ID);
    if (streamingDiv == null) {
      return;
    }
    String html =
        "<div class='agent-msg'>"
            + mdRenderer.render(mdParser.parse(aFullMarkdown != null ? aFullMarkdown : ""))
            + "</div>";
    try {
      // setOuterHTML leaves a piece of the streamed text behind, so the bubble is inserted after
      // the streaming one, which is then removed
      doc.insertAfterEnd(streamingDiv, html);
      doc.removeElement(streamingDiv);
    } catch (BadLocationException | IOException | RuntimeException ex) {
      LOGGER.log(System.Logger.Level.DEBUG, "endStreaming replace failed", ex);
    }
    scrollToBottom();
  }

  /// Inserts a bubble `<div>` with the given CSS class and already-prepared inner HTML at the end
  /// of the chat container.
  private void appendBubble(String aCssClass, String aInnerHtml) {
    HTMLDocument doc = (HTMLDocument) editor.getDocument();
    Element chatContainer = doc.getElement(CHAT_ID);
    if (chatContainer == null) {
      return;
    }
    try {
      doc.insertBeforeEnd(chatContainer, "<div class='" + aCssClass + "'>" + aInnerHtml + "</div>");
    } catch (BadLocationException | IOException | RuntimeException ex) {
      LOGGER.log(System.Logger.Level.DEBUG, "appendBubble insert failed", ex);
    }
    scrollToBottom();
  }

  /// Asks the viewport to show the bottom of the document. Uses `SwingUtilities.invokeLater`
  /// plus a forced view revalidation so the move happens AFTER layout settles — otherwise the
  /// scroll can fire before the editor's preferred size has been recomputed against the new
  /// content and the viewport ends up parked at the wrong place.
  private void scrollToBottom() {
    // Deferring lets the document insert and layout queued by the caller finish before the
    // viewport is measured.
    SwingUtilities.invokeLater(this::flushAndPin);
  }

  /// Forces the editor to recompute its preferred size and then pins the bottom-left of the
  /// enclosing [JViewport] so the latest line is anchored against the bottom-left corner. A
  /// best-effort caret-position fallback fires when the parent isn't (yet) a viewport, keeping
  /// the method safe to call before the panel is fully wired up.
  private void flushAndPin() {
    try {
      Container parent = editor.getParent();
      if (!(parent instanceof JViewport vp)) {
        editor.setCaretPosition(editor.getDocument().getLength());
        return;
      }
      // Bust the cached preferred size so the editor stretches to fit its current content,
      // forcing the next preferredSize() call to do a fresh layout pass.
      int w = vp.getWidth();
      if (w > 0) {
        // A height of 0 only resets the size so the view re-measures at the viewport width; the
        // real height comes from the later preferred-size read.
        editor.setSize(w, 0);
      }
      editor.revalidate();
      // Pin the bottom-left AFTER the next layout pass so getPreferredSize() returns the
      // up-to-date height; nesting in invokeLater is what makes the revalidation actually
      // happen before we sample the editor's preferred size.
      SwingUtilities.invokeLater(() -> pinViewportBottomLeft(vp));
    } catch (RuntimeException ex) {
      LOGGER.log(System.Logger.Level.DEBUG, "flushAndPin failed", ex);
    }
  }

  /// Moves `aVp` so its viewport anchors against the bottom-left of the editor: `x = 0`
  /// and `y` chosen such that the viewport's bottom edge lands on the editor's bottom edge —
  /// i.e. the latest pixel row is the last pixel the user can see.
  private void pinViewportBottomLeft(JViewport aVp) {
    try {
      int prefH = editor.getPreferredSize().height;
      // Example: preferred height 900 and viewport height 300 give y = 600; content shorter than
      // the viewport gives 0.
      int y = Math.max(0, prefH - aVp.getHeight());
      aVp.setViewPosition(new Point(0, y));
    } catch (RuntimeException ex) {
      LOGGER.log(System.Logger.Level.DEBUG, "pinViewportBottomLeft failed", ex);
    }
  }

  /// Minimal HTML escape: `&`, `<`, `>`, `"`, `'` are replaced. Newlines are NOT converted to
  /// `<br>` here; [#appendStreamingChunk(String)] does this explicitly because the streaming path
  /// bypasses the markdown renderer for partial chunks.
  private static String escape(@Nullable String aText) {
    if (aText == null) {
      return "";
    }
    // The extra 8 characters leave room for a couple of entities before the builder has to grow.
    StringBuilder sb = new StringBuilder(aText.length() + 8);
    for (int i = 0; i < aText.length(); i++) {
      char c = aText.charAt(i);
      switch (c) {
        case '&' -> sb.append("&amp;");
        case '<' -> sb.append("&lt;");
        case '>' -> sb.append("&gt;");
        case '"' -> sb.append("&quot;");
        case '\'' -> sb.append("&#39;");
        default -> sb.append(c);
      }
    }
    return sb.toString();
  }
}
