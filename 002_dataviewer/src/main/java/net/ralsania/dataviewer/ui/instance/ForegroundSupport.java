package net.ralsania.dataviewer.ui.instance;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/** Brings a window to the front and finds a modal dialog standing in the way. */
public final class ForegroundSupport {

  private ForegroundSupport() {}

  /**
   * Raises a window without touching its always-on-top flag. {@link Frame}'s state is masked rather
   * than compared to {@code ICONIFIED}, since the extended state may carry other bits as well, and
   * {@code toFront} does not deiconify. A no-op for a {@code null} window.
   */
  public static void bringToFront(@Nullable Window aWindow) {
    if (aWindow == null) {
      return;
    }
    // Only a Frame has an iconified state; other windows are just raised.
    if (aWindow instanceof Frame frame
        && (frame.getExtendedState() & Frame.ICONIFIED) != 0) {
      // Clearing only the ICONIFIED bit keeps any other bits, such as maximized, in place.
      frame.setExtendedState(frame.getExtendedState() & ~Frame.ICONIFIED);
    }
    aWindow.toFront();
    aWindow.requestFocus();
  }

  /** The first visible dialog that is not modeless, if any. */
  public static Optional<Dialog> visibleModalDialog() {
    // Windows come in the order getWindows returns them, so with several modal dialogs the first
    // one found wins.
    for (Window w : Window.getWindows()) {
      if (w instanceof Dialog d && d.isVisible() && d.getModalityType() != Dialog.ModalityType.MODELESS) {
        return Optional.of(d);
      }
    }
    return Optional.empty();
  }
}
