package net.ralsania.dataviewer.ui.region;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

/**
 * The minimal top-level window that hosts a {@link RegionSplitPane} for the secondary-window
 * flow. {@link SecondaryViewerWindow} delegates the {@link JFrame} construction here. Holds no
 * I/O or business state — it only builds the frame shell and accepts the split pane.
 */
public final class SecondaryWindowFrame extends JFrame {
	private static final System.Logger LOGGER = System.getLogger(SecondaryWindowFrame.class.getName());
	private static final long serialVersionUID = 1L;

	/** Constructs an empty secondary frame with a fixed title; the content split pane is added later. */
	public SecondaryWindowFrame() {
		super("Ralsania DataViewer - Secondary");
		// DISPOSE_ON_CLOSE lets windowClosed fire after windowClosing, so the owner hears
		// prepareForClose first and onFrameClosed second.
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		getContentPane().setLayout(new BorderLayout());
	}

	/**
	 * Swaps the supplied pre-built region split pane in as the frame's sole content.
	 *
	 * @param aSplitPane
	 *            the split pane to host; must not be {@code null}
	 */
	public void setContentSplitPane(RegionSplitPane aSplitPane) {
		// Null is rejected before removeAll, so a bad call never leaves the frame empty.
		if (aSplitPane == null) {
			throw new IllegalArgumentException("splitPane must not be null");
		}

		getContentPane().removeAll();
		getContentPane().add(aSplitPane, BorderLayout.CENTER);
		// Revalidate is needed after changing children of a shown frame, or the new pane is not
		// laid out until the next resize.
		revalidate();
		repaint();
	}

	/**
	 * Wires the frame's close lifecycle to the {@link SecondaryViewerWindow} owner's callbacks —
	 * {@code windowClosed -> aOwner.onFrameClosed()} and
	 * {@code windowClosing -> aOwner.prepareForClose()}. A no-op when {@code aOwner} is null.
	 *
	 * @param aOwner
	 *            the secondary window owner to notify on close; may be null (skipped)
	 */
	public void attachCloseListener(SecondaryViewerWindow aOwner) {
		if (aOwner == null) {
			return;
		}

		// Every call adds one more listener, so attaching twice calls the owner twice per close.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent aE) {
				aOwner.onFrameClosed();
			}

			@Override
			public void windowClosing(WindowEvent aE) {
				aOwner.prepareForClose();
			}
		});
	}

	/**
	 * Forwards the primary frame's registered accelerators/menu shortcuts to this secondary frame's root pane,
	 * so a shortcut still fires while keyboard focus is in the secondary window. Copies the InputMap bindings
	 * and their ActionMap entries for both {@link JComponent#WHEN_IN_FOCUSED_WINDOW} and
	 * {@link JComponent#WHEN_ANCESTOR_OF_FOCUSED_COMPONENT}. A forwarded keystroke already bound in the
	 * secondary window is LEFT INTACT (its local binding wins) and logged. Both inputs tolerate an absent map.
	 *
	 * @param aPrimaryRoot
	 *            the primary frame's root pane carrying the registered accelerators; may be null (no-op)
	 */
	public void forwardShortcutsFrom(JRootPane aPrimaryRoot) {
		if (aPrimaryRoot == null) {
			return;
		}

		JRootPane ownRoot = getRootPane();
		if (ownRoot == null) {
			return;
		}

		List<String> conflicts = new ArrayList<>();
		// The primary root pane's ActionMap is used for both conditions; a conflict in either
		// condition is added to the same list.
		forwardInputMap(aPrimaryRoot, ownRoot, JComponent.WHEN_IN_FOCUSED_WINDOW, conflicts);
		forwardInputMap(aPrimaryRoot, ownRoot, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, conflicts);
		if (!conflicts.isEmpty()) {
			/*
			 * The secondary window kept its own binding for each listed keystroke; the list shows which
			 * primary shortcuts were not forwarded.
			 */
			LOGGER.log(System.Logger.Level.WARNING, "forwardShortcutsFrom: {0} keystroke(s) already bound in the secondary window; kept its bindings: {1}", conflicts.size(), conflicts);
		}
	}

	/**
	 * Copies the {@code aCondition} bindings (and each key's {@link Action}) from the primary root pane into
	 * this frame's root pane, skipping/logging a keystroke the secondary window already binds (local wins).
	 *
	 * @param aSource
	 *            the primary root pane (bindings are read from here)
	 * @param aTarget
	 *            this frame's root pane (bindings are written here)
	 * @param aCondition
	 *            the focus condition whose bindings are forwarded
	 * @param aConflicts
	 *            collects keystrokes kept local (their bindings win) for the caller's grouped warning
	 */
	private static void forwardInputMap(JRootPane aSource, JRootPane aTarget, int aCondition, List<String> aConflicts) {
		InputMap srcIn = aSource.getInputMap(aCondition);
		ActionMap srcAct = aSource.getActionMap();
		if (srcIn == null || srcAct == null) {
			return;
		}

		InputMap dstIn = aTarget.getInputMap(aCondition);
		ActionMap dstAct = aTarget.getActionMap();
		KeyStroke[] allKeys = srcIn.allKeys();
		if (allKeys == null) {
			return;
		}

		for (KeyStroke ks : allKeys) {
			Object cmd = srcIn.get(ks);
			if (cmd == null) {
				continue;
			}

			Action action = srcAct.get(cmd);
			if (action == null) {
				continue;
			}

			Object existing = dstIn.get(ks);
			// A keystroke already mapped to the same command is written again; only a different
			// command counts as a conflict.
			if (existing != null && !existing.equals(cmd)) {
				aConflicts.add(ks + " -> " + existing + " (skipping " + cmd + ")");
			} else {
				dstIn.put(ks, cmd);
				// The action is shared, not copied, so its enabled state and behavior follow the
				// primary window.
				dstAct.put(cmd, action);
			}
		}
	}
}
