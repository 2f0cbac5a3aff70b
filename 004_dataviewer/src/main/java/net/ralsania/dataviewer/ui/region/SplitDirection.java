package net.ralsania.dataviewer.ui.region;

/** Where a drop on a target rect would place the dropped view. */
public enum SplitDirection {
  /**
   * Side of the target region on which a drop places the view.
   */
  LEFT,
  RIGHT,
  ABOVE,
  BELOW
}
