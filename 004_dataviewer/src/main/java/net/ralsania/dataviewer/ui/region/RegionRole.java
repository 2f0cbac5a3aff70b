package net.ralsania.dataviewer.ui.region;

/**
 * Semantic role of a {@link net.ralsania.dataviewer.ui.UiViewContainer UiViewContainer}.
 */
public enum RegionRole {
  /**
   * Navigator, editor and info regions in a window.
   */
  NAVIGATOR,
  EDITOR,
  INFO
}
