package net.ralsania.dataviewer.ui;

/**
 * Utility class for building HTML strings with a fluent API.
 * Provides common HTML tags and attribute support.
 */
public class HtmlBuilder {
    
    private final StringBuilder sb;
    private int indentLevel = 0;
    private static final String INDENT = "  ";
    
    public HtmlBuilder() {
        this.sb = new StringBuilder();
    }
    
    /**
     * Append arbitrary HTML string.
     */
    public HtmlBuilder append(String text) {
        sb.append(text);
        return this;
    }
    
    /**
     * Append text with HTML escaping.
     */
    public HtmlBuilder appendEscaped(String text) {
        sb.append(escapeHtml(text));
        return this;
    }
    
    /**
     * Append bold label and value pair.
     */
    public HtmlBuilder info(String aName, String aValue) {
        // The colon goes through appendEscaped too, though it contains nothing to escape.
        return openTag("b")
            .appendEscaped(aName)
            .appendEscaped(": ")
            .closeTag("b")
            .appendEscaped(aValue)
            .br();
    }
    
    /**
     * Write h1 heading.
     */
    public HtmlBuilder h1(String text) {
        return tag("h1", text);
    }
    
    /**
     * Write h2 heading.
     */
    public HtmlBuilder h2(String text) {
        return tag("h2", text);
    }
    
    /**
     * Write h3 heading.
     */
    public HtmlBuilder h3(String text) {
        return tag("h3", text);
    }
    
    /**
     * Write paragraph.
     */
    public HtmlBuilder p(String text) {
        return tag("p", text);
    }
    
    /**
     * Write bold text.
     */
    public HtmlBuilder b(String text) {
        return tag("b", text);
    }
    
    /**
     * Write line break.
     */
    public HtmlBuilder br() {
        return append("<br/>");
    }
    
    /**
     * Write a tag with content.
     */
    public HtmlBuilder tag(String tagName, String content) {
        indent();
        sb.append("<").append(tagName).append(">");
        sb.append(escapeHtml(content));
        sb.append("</").append(tagName).append(">\n");
        return this;
    }
    
    /**
     * Open a tag without attributes.
     */
    public HtmlBuilder openTag(String tagName) {
        indent();
        sb.append("<").append(tagName).append(">\n");
        indentLevel++;
        return this;
    }
    
    /**
     * Open a tag with attributes string (e.g., "class=\"info\" id=\"main\"").
     */
    public HtmlBuilder openTag(String tagName, String attributes) {
        indent();
        sb.append("<").append(tagName).append(" ").append(attributes).append(">\n");
        indentLevel++;
        return this;
    }
    
    /**
     * Close a tag.
     */
    public HtmlBuilder closeTag(String tagName) {
        indentLevel--;
        indent();
        sb.append("</").append(tagName).append(">\n");
        return this;
    }
    
    /**
     * Begin a table.
     */
    public HtmlBuilder table() {
        return openTag("table");
    }
    
    /**
     * End a table.
     */
    public HtmlBuilder endTable() {
        return closeTag("table");
    }
    
    /**
     * Begin a table row.
     */
    public HtmlBuilder tr() {
        return openTag("tr");
    }
    
    /**
     * End a table row.
     */
    public HtmlBuilder endTr() {
        return closeTag("tr");
    }
    
    /**
     * Add a table header cell.
     */
    public HtmlBuilder th(String text) {
        return tag("th", text);
    }
    
    /**
     * Add a table data cell.
     */
    public HtmlBuilder td(String text) {
        return tag("td", text);
    }
    
    private void indent() {
        for (int i = 0; i < indentLevel; i++) {
            sb.append(INDENT);
        }
    }
    
    /**
     * Ampersand must be replaced first, otherwise the entities produced by later replacements
     * would be escaped again, e.g. "<" becoming "&amp;lt;".
     */
    private String escapeHtml(String text) {
        if (text == null) return "";
        return text.replace("&", "&amp;")
                   .replace("<", "&lt;")
                   .replace(">", "&gt;")
                   .replace("\"", "&quot;")
                   .replace("'", "&#39;");
    }
    
    /**
     * Write a hyperlink.
     */
    public HtmlBuilder a(String href, String text) {
        indent();
        sb.append("<a href=\"").append(escapeHtml(href)).append("\">");
        sb.append(escapeHtml(text));
        sb.append("</a>\n");
        return this;
    }
    
    /**
     * Write a hyperlink with target attribute.
     */
    public HtmlBuilder a(String href, String text, String target) {
        indent();
        sb.append("<a href=\"").append(escapeHtml(href)).append("\"");
        // A null or empty target omits the attribute entirely.
        if (target != null && !target.isEmpty()) {
            sb.append(" target=\"").append(escapeHtml(target)).append("\"");
        }
        sb.append(">");
        sb.append(escapeHtml(text));
        sb.append("</a>\n");
        return this;
    }
    
    /**
     * Write an inline hyperlink (without newline).
     */
    public HtmlBuilder aInline(String href, String text) {
        sb.append("<a href=\"").append(escapeHtml(href)).append("\">");
        sb.append(escapeHtml(text));
        sb.append("</a>");
        return this;
    }
    
    @Override
    public String toString() {
        return sb.toString();
    }
}
