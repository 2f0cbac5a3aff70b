package net.ralsania.dataviewer.ui;

import java.awt.LayoutManager;
import java.io.Serial;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.ralsania.dataviewer.ui.region.RegionRole;

import org.jspecify.annotations.Nullable;

/**
 * An {@link AbstractView} is everything that can be used inside a {@link ViewerRootPane}.
 * It supplies an icon, a title and the hooks the viewer uses when docking and closing it.
 */
public class AbstractView extends JPanel {

  @Serial
  private static final long serialVersionUID = -2903725231328204149L;

  /**
   * A JPanel created this way keeps its default FlowLayout.
   */
  public AbstractView() {}

  /**
   * Creates a new instance of {@link AbstractView}.
   *
   * @param aLayout a {@link java.awt.LayoutManager} object.
   */
  public AbstractView(final LayoutManager aLayout) {
      super(aLayout);
  }

  /**
   * This method getIcon. If overriding, make sure to return a nice icon as well!
   *
   * @return a {@link javax.swing.Icon} object, or {@code null} for none.
   */
  @Nullable
  public Icon getIcon() {
    return null; // no icon by default.
  }

  /**
   * @return the title used for this view's tab / header. Defaults to the view's {@link #getName},
   *     falling back to {@link #viewKind}; overriders compose on top or return a custom string
   *     entirely. Together with {@link #fireTitleChanged} the tab title follows changes.
   */
  public String getViewTitle() {
    // A null name falls back to the view kind, so the tab title is never null.
    String name = getName();
    return name != null ? name : viewKind();
  }

  /**
   * Tells the owning container to re-read {@link #getViewTitle} for this view's tab - no-op when
   * the view is not docked anywhere at the moment, so editors may call it unconditionally from
   * any state change the title depends on. Call it on the EDT.
   */
  public void fireTitleChanged() {
    // The lookup walks the parent chain, so a view nested inside another component still reaches
    // its container.
    UiViewContainer container =
        (UiViewContainer) SwingUtilities.getAncestorOfClass(UiViewContainer.class, this);
    // A view that is not docked has no container ancestor, which makes this call a no-op.
    if (container != null) {
      container.refreshTabTitle(this);
    }
  }

  /**
   * All tabs of a {@link UiViewContainer} show their title as a string. This method allows the using
   * class to return a custom component for the tab. If this is not overridden, {@code null} is
   * returned and the viewer provides its own tab with the proper title string.
   *
   * @return null
   */
  public @Nullable JComponent getTabComponent() {
    return null;
  }

  /**
   * Overridable hook - closing this view is rejected while it returns {@code false}.
   *
   * @return whether the view may be closed; {@code true} by default.
   */
  public boolean canClose() {
    return true;
  }

  /**
   * User-facing counterpart of {@link #canClose()} - asked when the view is about to be closed by
   * the user, so the view may ask the user for confirmation.
   *
   * <p>Invoked on the EDT.
   *
   * @return whether closing is confirmed; {@code true} by default.
   */
  public boolean confirmClose() {
    return true;
  }

  /**
   * Whether this view is kept in the persisted layout.
   *
   * @return {@code true} by default.
   */
  public boolean isPersistentInLayout() {
    return true;
  }

  /**
   * Closes down this view. If your panel has e.g. ui elements that have need to be halted etc.
   * you should do it here.
   */
  public void close() {
    // by default, do nothing.
  }

  /**
   * View kind for logging and for the layout file - <strong>not meant for the user's
   * eye</strong>, see {@link #getName}. Defaults to the simple class name.
   *
   * @return a short label describing the view.
   */
  public String viewKind() {
    // The simple class name is empty for anonymous subclasses, and the view id then inherits that
    // empty value.
    return getClass().getSimpleName();
  }

  /**
   * Stable id used to find this view again. Defaults to {@link #viewKind()}.
   *
   * @return the view id.
   */
  public String viewId() {
    // Views of the same class share this default id, so a class that may be open more than once
    // needs to override it.
    return viewKind();
  }

  /**
   * The default docking region for this view.
   *
   * @return the default role, or {@code null} for none.
   */
  public @Nullable RegionRole preferredRole() {
    return null;
  }

  /**
   * The preferred docking path for this view.
   *
   * @return the path to dock to, or {@code null} for none.
   */
  public @Nullable String preferredPath() {
    return null;
  }


  /**
   * callback that is fired <em>before</em> an object is told to close it's window (dock).
   * Overwrite this in case you want to e.g. tell your cache to reset the relevant objects
   * or to flush out your ui pointers etc.
   */
  public void onClose() {
    // nothing.
  }

}
