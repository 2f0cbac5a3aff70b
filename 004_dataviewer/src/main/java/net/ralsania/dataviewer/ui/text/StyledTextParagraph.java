package net.ralsania.dataviewer.ui.text;

/**
 * Like a {@link StyledTextLine} but when painted it may be wrapped across several lines depending
 * on the available width.
 */
public class StyledTextParagraph extends StyledTextLine {

    /**
     * An empty paragraph that wraps to no lines.
     */
    public StyledTextParagraph() {
        super(new IPaintableElement[0]);
    }

    public StyledTextParagraph(IPaintableElement... aElements) {
        super(aElements);
    }

    /**
     * Returns a plain line with the same elements, which is painted without wrapping.
     */
    public StyledTextLine asLine() {
        return new StyledTextLine(getElements());
    }
}
