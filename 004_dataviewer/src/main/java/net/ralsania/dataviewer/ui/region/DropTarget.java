/*
 * Immutable drop candidate: target layout node, split side, and highlight rectangle.
 */
package net.ralsania.dataviewer.ui.region;

import java.awt.Rectangle;

import lombok.Value;

import net.ralsania.dataviewer.ui.msp.MultiSplitLayout;

@Value
public class DropTarget {
  MultiSplitLayout.Node targetNode;
  SplitDirection direction;
  Rectangle highlightRect;
}
