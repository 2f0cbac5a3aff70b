/*
 * A JFrame that holds one RegionSplitPane as its whole content and passes closing and closed
 * events to its owning SecondaryViewerWindow. It can also copy the primary window's focused-window
 * key bindings into its own root pane.
 */
package net.ralsania.dataviewer.ui.region;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JRootPane;

public class SecondaryWindowFrame extends JFrame {
  private static final System.Logger LOGGER = System.getLogger(SecondaryWindowFrame.class.getName());

  private static final long serialVersionUID = 1L;

  public SecondaryWindowFrame() {
    super("Ralsania DataViewer - Secondary");
    // DISPOSE_ON_CLOSE disposes only this frame when it is closed, which then fires windowClosed
    // and reaches the owner's onFrameClosed.
    setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    getContentPane().setLayout(new BorderLayout());
  }

  public void setContentSplitPane(final RegionSplitPane aSplitPane) {
    if (aSplitPane == null) {
      throw new IllegalArgumentException("splitPane must not be null");
    }
    // Replaces any earlier content, so a second call swaps the split pane instead of adding
    // another one.
    getContentPane().removeAll();
    getContentPane().add(aSplitPane, BorderLayout.CENTER);
    revalidate();
    repaint();
  }

  public void attachCloseListener(final SecondaryViewerWindow aOwner) {
    if (aOwner == null) {
      return;
    }
    // windowClosing arrives first, while the frame still exists, and lets the owner migrate its
    // views; windowClosed follows disposal and unregisters the owner.
    addWindowListener(
      new WindowAdapter() {
        @Override
        public void windowClosed(final WindowEvent aE) {
          aOwner.onFrameClosed();
        }

        @Override
        public void windowClosing(final WindowEvent aE) {
          aOwner.prepareForClose();
        }
      }
    );
  }

  /**
   * Forward the primary window's keyboard shortcuts into the secondary window
   * by copying the primary window's input-map bindings into this window's root
   * pane. Bindings mapped only in the primary are added; bindings already mapped
   * here win on conflict. Logs the number of keystrokes that exist in both maps
   * with a different action.
   */
  public void forwardShortcutsFrom(final JRootPane aPrimaryRoot) {
    if (aPrimaryRoot == null) {
      return;
    }
    final JRootPane ownRoot = getRootPane();
    if (ownRoot == null) {
      return;
    }
    final javax.swing.InputMap srcIn = aPrimaryRoot.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
    final javax.swing.ActionMap srcAct = aPrimaryRoot.getActionMap();
    // Without the primary's maps there is nothing to copy; keys with no command or no action are
    // skipped below.
    if (srcIn == null || srcAct == null) {
      return;
    }
    final javax.swing.InputMap dstIn = ownRoot.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
    final javax.swing.ActionMap dstAct = ownRoot.getActionMap();
    final javax.swing.KeyStroke[] allKeys = srcIn.allKeys();
    if (allKeys == null || allKeys.length == 0) {
      return;
    }
    final List<String> conflicts = new ArrayList<>();
    for (javax.swing.KeyStroke ks : allKeys) {
      final Object cmd = srcIn.get(ks);
      if (cmd == null) {
        continue;
      }
      final Action action = srcAct.get(cmd);
      if (action == null) {
        continue;
      }
      final Object existing = dstIn.get(ks);
      // A keystroke bound here to a different command keeps its binding and is only counted. If it
      // is bound to the same command, the primary's action replaces the one stored under that
      // command.
      if (existing != null && !existing.equals(cmd)) {
        conflicts.add(ks + " -> " + existing + " (skipping new " + cmd + ")");
        continue;
      }
      dstIn.put(ks, cmd);
      dstAct.put(cmd, action);
    }
    if (!conflicts.isEmpty()) {
      LOGGER.log(System.Logger.Level.WARNING,
        "forwardShortcutsFrom: {0} keystroke(s) already bound in secondary; keeping primary bindings",
        conflicts.size()
      );
    }
  }
}
