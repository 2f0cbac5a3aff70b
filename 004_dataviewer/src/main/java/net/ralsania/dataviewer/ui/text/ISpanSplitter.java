package net.ralsania.dataviewer.ui.text;

/**
 * ISpanSplitter splits a text element into several elements for layouting.
 * For example, text elements are usually split into words based on whitespace,
 * so that text can wrap in line layout.
 */
public interface ISpanSplitter {

	/**
	 * Split text element into multiple elements.
	 *
	 * @param aElement the element to split
	 * @return the resulting elements
	 */
	IPaintableElement[] split(IPaintableElement aElement);

}
