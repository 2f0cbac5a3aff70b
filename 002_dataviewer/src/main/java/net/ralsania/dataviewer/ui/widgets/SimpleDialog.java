/*
 * Wraps a caller's panel in a dialog with a centred row of buttons chosen by a DialogOption, each
 * bound to an action that records a ResultOption, hides and disposes the dialog. initialize
 * presets a default result, so closing the window without a button still yields a defined answer.
 * askUser shows the dialog modally and returns whatever result was last stored, either by a
 * button, setDefaultResult or the preset. confirmAction keeps the OK or Yes action so callers can
 * enable or disable confirmation while the dialog is open.
 */
package net.ralsania.dataviewer.ui.widgets;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRootPane;

import lombok.Getter;
import lombok.NonNull;

import net.ralsania.dataviewer.ui.actions.SimpleAction;
import net.ralsania.dataviewer.ui.support.ActionSupport;

import org.jspecify.annotations.Nullable;

public class SimpleDialog extends JDialog {
    private static final long serialVersionUID = 731312896914995624L;

    @Getter
    private @Nullable ResultOption result;
    private final @Nullable Component parent;
    private transient @Nullable Action confirmAction;

    /**
     * Walks up the parent chain, starting with the component itself, and returns the first Window;
     * yields null for a null or detached component, which leaves the dialog without an owner.
     */
    public static @Nullable Window getWindowFor(@Nullable Component aComponent) {
        for (var c = aComponent; c != null; c = c.getParent()) {
            if (c instanceof Window wnd) {
                return wnd;
            }
        }
        return null;
    }

    public SimpleDialog(@Nullable Component aParent, JPanel aPanel, DialogOption aOptions) {
        // The owner has to be worked out by a static call because nothing on this instance can run
        // before the super constructor.
        super(getWindowFor(aParent));
        this.parent = aParent;
        this.initialize(aPanel, aOptions);
    }

    private void initialize(JPanel aPanel, DialogOption aOptions) {
        this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        var cp = new JPanel(new BorderLayout());
        cp.add(aPanel, BorderLayout.CENTER);

        var btnPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 5, 5));
        cp.add(btnPanel, BorderLayout.SOUTH);

        cp.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));

        this.setContentPane(cp);
        // Lock the content's minimum size to its preferred size.
        cp.setMinimumSize(cp.getPreferredSize());

        var as = new ActionSupport(cp);

        // Each branch presets the result returned when the window is closed without a button: OK
        // for OK, CANCEL for OK_CANCEL and YES_NO_CANCEL, and NO for YES_NO. If aOptions matches
        // no branch, no buttons are added and result and confirmAction stay null.
        if (aOptions == DialogOption.OK) {
            var ok = this.createAction(ResultOption.OK);
            btnPanel.add(new JButton(ok));
            as.registerInWindow(ok);
            // confirmAction is the only action setOkEnabled touches; in the Yes-based options it
            // is the Yes action.
            this.confirmAction = ok;
            this.result = ResultOption.OK;
        } else if (aOptions == DialogOption.OK_CANCEL) {
            var ok = this.createAction(ResultOption.OK);
            var cancel = this.createAction(ResultOption.CANCEL);
            btnPanel.add(new JButton(ok));
            btnPanel.add(new JButton(cancel));
            as.registerInWindow(ok, cancel);
            this.confirmAction = ok;
            this.result = ResultOption.CANCEL;
        } else if (aOptions == DialogOption.YES_NO) {
            var yes = this.createAction(ResultOption.YES);
            var no = this.createAction(ResultOption.NO);
            btnPanel.add(new JButton(yes));
            btnPanel.add(new JButton(no));
            as.registerInWindow(yes, no);
            this.confirmAction = yes;
            this.result = ResultOption.NO;
        } else if (aOptions == DialogOption.YES_NO_CANCEL) {
            var yes = this.createAction(ResultOption.YES);
            var no = this.createAction(ResultOption.NO);
            var cancel = this.createAction(ResultOption.CANCEL);
            btnPanel.add(new JButton(yes));
            btnPanel.add(new JButton(no));
            btnPanel.add(new JButton(cancel));
            as.registerInWindow(yes, no, cancel);
            this.confirmAction = yes;
            this.result = ResultOption.CANCEL;
        }

        // Packing before positioning gives the dialog its real size, so setLocationRelativeTo can
        // centre it correctly.
        this.pack();
        // Centre on the parent if there is one; otherwise let the platform
        // place the dialog.
        if (this.parent != null) {
            this.setLocationRelativeTo(this.parent);
        } else {
            this.setLocationByPlatform(true);
        }
    }

    /**
     * Lock the dialog's minimum size to its current size. From this point on the
     * dialog can be resized but never made smaller.
     */
    public void lockAsMinimumSize() {
        // Only meaningful once the dialog has been packed or shown; calling it earlier locks
        // whatever size the dialog happens to have at that moment.
        this.setMinimumSize(this.getSize());
        var rp = this.getRootPane();
        rp.setMinimumSize(rp.getSize());
    }

    /**
     * Replaces the preset from initialize, for example so that closing the window counts as OK
     * instead of CANCEL.
     */
    public void setDefaultResult(@NonNull ResultOption aResult) {
        this.result = aResult;
    }

    /**
     * Enable or disable the dialog's confirm (OK / Yes) button.
     */
    public void setOkEnabled(boolean aEnabled) {
        if (this.confirmAction != null) {
            this.confirmAction.setEnabled(aEnabled);
        }
    }

    protected Action createAction(@SuppressWarnings("exports") ResultOption aOption) {
        // Enter is bound to OK and Yes and Escape to No and Cancel, and each action's runnable
        // routes into doResult with its own option.
        var action = switch (aOption) {
            case OK -> new SimpleAction().setActionCommandKey("OK").setName("OK")
                    .setToolTip("Confirm the dialog").setAcceleratorKey(KeyEvent.VK_ENTER, 0).setRunnable(this::doOk);
            case YES -> new SimpleAction().setActionCommandKey("YES").setName("Yes")
                    .setToolTip("Confirm the dialog").setAcceleratorKey(KeyEvent.VK_ENTER, 0).setRunnable(this::doYes);
            case NO -> new SimpleAction().setActionCommandKey("NO").setName("No")
                    .setToolTip("Reject the dialog").setAcceleratorKey(KeyEvent.VK_ESCAPE, 0).setRunnable(this::doNo);
            case CANCEL -> new SimpleAction().setActionCommandKey("CANCEL").setName("Cancel")
                    .setToolTip("Cancel the dialog").setAcceleratorKey(KeyEvent.VK_ESCAPE, 0).setRunnable(this::doCancel);
        };
        return action;
    }

    public void doResult(ResultOption aOption) {
        // The result is stored before hiding, because hiding releases the blocked setVisible call
        // in askUser, which then reads it.
        this.result = aOption;
        this.setVisible(false);
        this.dispose();
    }

    protected void doOk() {
        this.doResult(ResultOption.OK);
    }

    protected void doCancel() {
        this.doResult(ResultOption.CANCEL);
    }

    protected void doYes() {
        this.doResult(ResultOption.YES);
    }

    protected void doNo() {
        this.doResult(ResultOption.NO);
    }

    public @Nullable ResultOption askUser() {
        // Show the dialog — setVisible blocks because the dialog is modal.
        this.setModal(true);
        // Blocks until doResult or a window close hides the dialog.
        this.setVisible(true);
        // Dispose already occurred in doResult but in case the dialog was closed
        // with the [X] button — thus bypassing doResult().
        this.dispose();

        // Returns null only when aOptions matched no branch in initialize and no default was set
        // afterwards.
        return this.getResult();
    }

    public enum ResultOption {
        OK, YES, NO, CANCEL
    }

    public enum DialogOption {
        OK, YES_NO, YES_NO_CANCEL, OK_CANCEL
    }

}
