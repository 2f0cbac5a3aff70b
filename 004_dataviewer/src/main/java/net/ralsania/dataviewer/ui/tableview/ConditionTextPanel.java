/*
 * Lets the user type a filter condition as text, parsed live against the controller's table
 * metadata. Every document change reparses the whole text. A successful parse is kept as the
 * current condition and gives a plain border; a failure clears it to null and draws a red border.
 * showAsDialog wraps the panel with OK and Cancel in a modal dialog and reports which one ended
 * it, after which the caller reads the condition or the raw text.
 */
package net.ralsania.dataviewer.ui.tableview;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;

import lombok.Getter;

import net.ralsania.datatable.condition.ConditionParser;
import net.ralsania.datatable.condition.ICondition;
import net.ralsania.dataviewer.ui.actions.SimpleAction;
import net.ralsania.dataviewer.ui.adapters.DocumentAdapterEx;

import org.jspecify.annotations.Nullable;

public class ConditionTextPanel extends JPanel {

    private static final long serialVersionUID = -2021385441819110341L;

    private JTextArea textArea;

    private transient ConditionParser parser;

    @Getter
    private transient @Nullable ICondition condition;

    public ConditionTextPanel(TableViewController aController, @Nullable ICondition aCondition) {
        setLayout(new BorderLayout());
        this.textArea = new JTextArea();
        JScrollPane scp = new JScrollPane(this.textArea);
        scp.setPreferredSize(new Dimension(400, 200));
        add(scp, BorderLayout.CENTER);
        if (aCondition != null) {
            // The initial text is the condition's toString form, which the parser then reads back
            // in the initial parse below.
            this.textArea.setText(aCondition.toString());
        }
        this.parser = new ConditionParser(aController.getTableMeta());
        // Called once with no event because the document listener is attached only afterwards;
        // without it the condition and border would not reflect the initial text until the first
        // edit.
        updateParsingHint(null);
        DocumentAdapterEx dae = new DocumentAdapterEx();
        dae.setAllEvents(this::updateParsingHint);
        this.textArea.getDocument().addDocumentListener(dae);
    }

    public String getConditionString() {
        return this.textArea.getText();
    }

    /**
     * Any exception from the parser counts as invalid input, so condition is null whenever the
     * current text does not parse, including half-typed text.
     */
    private void updateParsingHint(@Nullable DocumentEvent aE) {
        try {
            this.condition = this.parser.parse(getConditionString());
            this.textArea.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        } catch (Exception e) {
            this.condition = null;
            this.textArea.setBorder(BorderFactory.createLineBorder(Color.red));
        }
    }

    public int showAsDialog(Component aParent, String aTitle) {
        Window w = SwingUtilities.getWindowAncestor(aParent);
        JDialog dlg = new JDialog(w);
        dlg.setTitle(aTitle);
        dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        // 1 = OK, 0 = cancelled
        int[] res = new int[1];
        // A one-element array because the lambdas below can capture only effectively final locals;
        // closing the window through its frame leaves the value 0.
        res[0] = 0;

        Runnable okRun = () -> {
            res[0] = 1;
            dlg.setVisible(false);
            dlg.dispose();
        };
        Runnable cancelRun = () -> {
            res[0] = 0;
            dlg.setVisible(false);
            dlg.dispose();
        };

        SimpleAction okAction = new SimpleAction().setName("OK").setRunnable(okRun);
        SimpleAction cancelAction = new SimpleAction().setName("Cancel").setRunnable(cancelRun);

        JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 5, 5));
        btnPanel.add(new JButton(okAction));
        btnPanel.add(new JButton(cancelAction));

        JPanel cp = new JPanel(new BorderLayout());
        cp.add(this, BorderLayout.CENTER);
        cp.add(btnPanel, BorderLayout.SOUTH);

        // ctrl-enter, ctrl-esc bindings
        InputMap im = cp.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.CTRL_DOWN_MASK), "ok");
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, InputEvent.CTRL_DOWN_MASK), "cancel");
        cp.getActionMap().put("ok", okAction);
        cp.getActionMap().put("cancel", cancelAction);

        dlg.setContentPane(cp);
        dlg.pack();
        dlg.setLocationRelativeTo(aParent);
        dlg.setModal(true);
        // Modal, so this call returns only after OK, Cancel or the window close has hidden the
        // dialog.
        dlg.setVisible(true); // blocks
        dlg.dispose();
        // Detaches the panel from the content pane of the disposed dialog.
        cp.remove(this);

        return res[0];
    }

}
