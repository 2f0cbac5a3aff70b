package net.ralsania.dataviewer.ui.support;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.io.Closeable;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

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

import lombok.Generated;

import net.ralsania.datatable.help.CDT;
import net.ralsania.dataviewer.ui.UIHelper;
import net.ralsania.dataviewer.ui.ViewerRootPane;
import net.ralsania.dataviewer.ui.actions.SimpleAction;
import net.ralsania.dataviewer.ui.adapters.MouseAdapterEx;

import org.jspecify.annotations.Nullable;

public class UpdateUiSupport implements Closeable {

    private final ViewerRootPane vrp;

    protected final AtomicInteger exportListenerResult = new AtomicInteger();
    private final MouseAdapterEx mouseAdapter = new MouseAdapterEx();
    private final JLabel statusLabel;
    private final JPanel statusPanel;
    private final JButton btnAbort;
    protected final AtomicBoolean closed = new AtomicBoolean(false);
    private final AtomicBoolean internBusy = new AtomicBoolean(false);

    private static final Map<JFrame, UpdateUiSupport> PINNED = new WeakHashMap<>();

    public UpdateUiSupport(final ViewerRootPane aPane) {

        vrp = aPane;

        statusLabel = new JLabel(UIHelper.getUIString("support.update.label.update.text"));
        statusLabel.setHorizontalAlignment(SwingConstants.CENTER);
        statusLabel.setVerticalAlignment(SwingConstants.CENTER);
        statusLabel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        statusPanel = new JPanel();
        statusPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        statusPanel.setLayout(new BorderLayout(5, 5));
        statusPanel.setOpaque(true);
        statusPanel.add(statusLabel, BorderLayout.CENTER);

        final JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 5, 5));
        btnAbort = new JButton(new SimpleAction().setName(UIHelper.getUIString("support.update.abort.text"))
                .setRunnable(this::abortPressed));
        btnPanel.add(btnAbort);

        statusPanel.add(btnPanel, BorderLayout.SOUTH);

        final Dimension prefSize = new Dimension(400, 200);
        statusPanel.setSize(prefSize);
    }

    public void setAbortable(final boolean aIsAbortable) {
        btnAbort.setEnabled(aIsAbortable);
    }

    public final void setStatusTextKey(final String aKey) {
        final String text = UIHelper.getUIString(aKey);
        setStatusText(text);
    }

    public void setStatusTextKey(final String aKey, final Object... aObjects) {
        String text = UIHelper.getUIString(aKey);
        if (text == null) {
            text = aKey;
        } else if (!CDT.isEmptyOrNull(aObjects)) {
            text = MessageFormat.format(text, aObjects);
        }
        setStatusText(text);
    }

    public void setStatusText(@Nullable final String aText) {
        statusLabel.setText(aText);
        statusPanel.doLayout();
        final Dimension curSize = statusPanel.getSize();
        final Dimension prefSize = statusPanel.getPreferredSize();
        prefSize.width = Math.max(prefSize.width, curSize.width);
        prefSize.height = Math.max(prefSize.height, curSize.height);
        if (!curSize.equals(prefSize)) {
            statusPanel.setSize(prefSize);
        }
    }

    @Override
    public void close() {
        closed.set(true);
        SwingUtilities.invokeLater(() -> setUiBlockedStatus(false));
    }

    public void setBlocked(final boolean aBlocked) {
        if (SwingUtilities.isEventDispatchThread()) {
            setUiBlockedStatus(aBlocked);
            return;
        }
        try {
            SwingUtilities.invokeAndWait(() -> setUiBlockedStatus(aBlocked));
        } catch (final InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while updating UI block state", ex);
        } catch (final InvocationTargetException ex) {
            throw new IllegalStateException("Failed to update UI block state", ex);
        }
    }

    protected void abortPressed() {
        if (exportListenerResult.incrementAndGet() > 1) {
            close();
        }
    }

    protected boolean isPinned() {
        return false;
    }

    protected @Nullable JFrame getBlockedFrame() {
        return vrp.getController().getFrame();
    }

    protected void setRootPaneBusy(final boolean aBusy) {
        vrp.setBusy(aBusy);
    }

    protected void setUiBlockedStatus(final boolean aStatus) {
        final JFrame frm = getBlockedFrame();
        if (frm == null) {
            return;
        }
        if (aStatus || internBusy.get()) {
            if (isPinned()) {
                if (aStatus) {
                    PINNED.put(frm, this);
                } else {
                    PINNED.remove(frm, this);
                }
            }
            applyBlockedStatus(frm, aStatus);
            // when unblocking, a still pinned support of another owner re-blocks the frame
            final UpdateUiSupport pinned = aStatus ? null : PINNED.get(frm);
            if (pinned != null && pinned != this) {
                pinned.applyBlockedStatus(frm, true);
            }
        }
    }

    private void applyBlockedStatus(final JFrame frm, final boolean aStatus) {
        final JComponent glassPane = (JComponent) frm.getGlassPane();
        final JMenuBar jmb = frm.getJMenuBar();
        if (internBusy.getAndSet(aStatus) != aStatus) {
            setRootPaneBusy(aStatus);
        }
        jmb.setEnabled(!aStatus);
        for (int i = 0; i < jmb.getMenuCount(); i++) {
            jmb.getMenu(i).setEnabled(!aStatus);
        }
        glassPane.setVisible(aStatus);
        if (aStatus) {
            glassPane.removeMouseListener(mouseAdapter);
            glassPane.addMouseListener(mouseAdapter);
            glassPane.setLayout(new GridBagLayout());
            final Color b = UIManager.getColor("Panel.background");
            glassPane.setBackground(new Color(b.getRed(), b.getGreen(), b.getBlue(), 200));
            glassPane.setOpaque(true);
            glassPane.add(statusPanel);
        } else {
            glassPane.removeMouseListener(mouseAdapter);
            glassPane.remove(statusPanel);
        }
    }

    @Generated
    public ViewerRootPane getVrp() {
        return vrp;
    }
}
