/*
 * Puts an overlay on the viewer frame's glass pane: a translucent panel with a status label and an
 * abort button, while the menus are disabled and the root pane is marked busy. Subclasses feed
 * progress events into setStatusTextKey and toggle blocking through setUiBlockedStatus on the
 * Swing event thread; other threads use setBlocked. Abort presses are counted in a shared field
 * that subclasses return to their progress source. close flags the instance so that listeners stop
 * posting, and removes the overlay.
 */
package net.ralsania.dataviewer.ui.support;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.io.Closeable;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import lombok.Getter;

import net.ralsania.datatable.help.CDT;
import net.ralsania.dataviewer.ui.UIHelper;
import net.ralsania.dataviewer.ui.ViewerRootPane;
import net.ralsania.dataviewer.ui.actions.SimpleAction;
import net.ralsania.dataviewer.ui.adapters.MouseAdapterEx;

import org.jspecify.annotations.Nullable;

public class UpdateUiSupport implements Closeable {

    @Getter
    private final ViewerRootPane vrp;
    /**
     * Counts abort presses. The subclass listeners report any nonzero value as 1.
     */
    protected int exportListenerResult = 0;
    /**
     * Attached to the glass pane only while blocked, so that the visible pane takes mouse events
     * and they do not reach the components beneath it.
     */
    private final MouseAdapterEx mouseAdapter = new MouseAdapterEx();
    private final JLabel statusLabel;
    private JPanel statusPanel;
    private JButton btnAbort;
    /**
     * Atomic because progress listeners read it on worker threads while close sets it.
     */
    protected final AtomicBoolean closed = new AtomicBoolean(false);
    /**
     * Holds the last state passed to the root pane, so setBusy runs only when the state really
     * changes.
     */
    private boolean internBusy = false;

    public UpdateUiSupport(final ViewerRootPane aPane) {
        vrp = aPane;
        statusLabel = new JLabel(UIHelper.getUIString("support.update.label.update.text"));
        statusLabel.setHorizontalAlignment(SwingConstants.CENTER);
        statusLabel.setVerticalAlignment(SwingConstants.CENTER);
        statusLabel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        statusPanel = new JPanel();
        statusPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        statusPanel.setLayout(new BorderLayout(5,5));
        statusPanel.setOpaque(true);
        statusPanel.add(statusLabel, BorderLayout.CENTER);
        JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 5, 5));
        btnAbort = new JButton(new SimpleAction().setName(UIHelper.getUIString("support.update.abort.text"))
                .setRunnable(this::abortPressed));
        btnPanel.add(btnAbort);
        statusPanel.add(btnPanel, BorderLayout.SOUTH);
        final Dimension prefSize = new Dimension(400, 200);
        // Gives a starting size of 400 by 200, which setStatusText only ever enlarges.
        statusPanel.setSize(prefSize);
    }

    public void setAbortable(final boolean aIsAbortable) { btnAbort.setEnabled(aIsAbortable); }

    public void setStatusTextKey(final String aKey) {
        String text = UIHelper.getUIString(aKey);
        setStatusText(text);
    }

    public void setStatusTextKey(final String aKey, final Object... aObjects) {
        String text = UIHelper.getUIString(aKey);
        // When the resource is missing, the key itself is shown and the format arguments are
        // dropped.
        if (text == null) {
            text = aKey;
        } else if (!CDT.isEmptyOrNull(aObjects)) {
            // MessageFormat fills {0}, {1} and so on in argument order, such as the row count, the
            // total and the percentage.
            text = MessageFormat.format(text, aObjects);
        }
        setStatusText(text);
    }

    public void setStatusText(@Nullable final String aText) {
        statusLabel.setText(aText);
        statusPanel.doLayout();
        final Dimension curSize = statusPanel.getSize();
        final Dimension prefSize = statusPanel.getPreferredSize();
        // The size only grows. At 400x200 with a preferred size of 450x120 the panel becomes
        // 450x200, so it never shrinks between updates.
        prefSize.width = Math.max(prefSize.width, curSize.width);
        prefSize.height = Math.max(prefSize.height, curSize.height);
        if (!curSize.equals(prefSize)) statusPanel.setSize(prefSize);
    }

    @Override
    public void close() {
        closed.set(true);
        // Unblocking is posted rather than run, so close can be called from any thread.
        SwingUtilities.invokeLater(() -> setUiBlockedStatus(false));
    }

    public void setBlocked(final boolean aBlocked) {
        // On the event thread the change is applied directly, because invokeAndWait throws when
        // called from that thread.
        if (SwingUtilities.isEventDispatchThread()) {
            setUiBlockedStatus(aBlocked);
            return;
        }
        try {
            SwingUtilities.invokeAndWait(() -> setUiBlockedStatus(aBlocked));
        } catch (InterruptedException ex) {
            // Restores the interrupt flag before reporting the failure to the caller.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while updating UI block state", ex);
        } catch (InvocationTargetException ex) {
            throw new IllegalStateException("Failed to update UI block state", ex);
        }
    }

    // First press requests cancellation, a second press closes the support
    private void abortPressed() {
        ++exportListenerResult;
        if (exportListenerResult > 1) close();
    }

    protected void setUiBlockedStatus(final boolean aStatus) {
        final JFrame frm = vrp.getController().getFrame();
        // Without a frame nothing is blocked or unblocked, and the busy state stays unchanged.
        if (frm == null) return;
        JComponent glassPane = (JComponent)frm.getGlassPane();
        JMenuBar jmb = frm.getJMenuBar();
        if (aStatus != internBusy) {
            internBusy = aStatus;
            vrp.setBusy(aStatus);
        }
        jmb.setEnabled(!aStatus);
        // Each menu is disabled on its own as well, so that no menu can be opened while the
        // overlay is shown.
        for (int i = 0; i < jmb.getMenuCount(); ++i) jmb.getMenu(i).setEnabled(!aStatus);
        glassPane.setVisible(aStatus);
        if (aStatus) {
            glassPane.addMouseListener(mouseAdapter);
            glassPane.setLayout(new GridBagLayout());
            final Color b = UIManager.getColor("Panel.background");
            // The panel background with alpha 200 out of 255 lets the frame show faintly through
            // the overlay.
            glassPane.setBackground(new Color(b.getRed(), b.getGreen(), b.getBlue(), 200));
            glassPane.setOpaque(true);
            glassPane.add(statusPanel);
        } else {
            glassPane.removeMouseListener(mouseAdapter);
            // Removes the panel and the listener, so the next block adds them once more rather
            // than a second time.
            glassPane.remove(statusPanel);
        }
    }

}
