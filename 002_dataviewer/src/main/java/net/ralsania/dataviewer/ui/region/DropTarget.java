package net.ralsania.dataviewer.ui.region;

import java.awt.Rectangle;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import net.ralsania.swingx.msp.MultiSplitLayout;

/**
 * A snapshot of a valid drop position: the layout node a drop lands against, the
 * {@link SplitDirection} the drop corresponds to, and the rectangle the renderer highlights for
 * the hover.
 */
@AllArgsConstructor
@EqualsAndHashCode
@ToString
public final class DropTarget {
	/**
	 * Lombok generates the constructor, equality and toString from these three fields, so two
	 * targets with the same node, direction and rectangle are equal.
	 */
	private final MultiSplitLayout.Node targetNode;
	private final SplitDirection direction;
	private final Rectangle highlightRect;

	public MultiSplitLayout.Node getTargetNode() {
		return targetNode;
	}

	public SplitDirection getDirection() {
		return direction;
	}

	/**
	 * Returns the held Rectangle itself; changing it also changes this target and its equality.
	 */
	public Rectangle getHighlightRect() {
		return highlightRect;
	}
}
