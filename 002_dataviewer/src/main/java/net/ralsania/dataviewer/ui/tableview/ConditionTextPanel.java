package net.ralsania.dataviewer.ui.tableview;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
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

/**
 * Panel for condition setup with text area.
 * It allows setup condition using text definition.
 * 
 */
public final class ConditionTextPanel extends JPanel {

    private static final long serialVersionUID = -2021385441819110341L;

    /** Text area for display and input condition. */
    private final JTextArea textArea;
    /** Condition parser. */
    private final transient ConditionParser parser;
    /**
     * Current condition state.
     * If {@code null} then condition definition is not valid.
     */
    @Getter
    private transient @Nullable ICondition condition;

    /**
     * Constructor.
     * @param aController table view controller.
     * @param aCondition condition to be set as initial value, or {@code null}.
     */
    public ConditionTextPanel(TableViewController aController, @Nullable ICondition aCondition) {
        setLayout(new BorderLayout());

        textArea = new JTextArea();
        JScrollPane scrollPane = new JScrollPane(textArea);
        scrollPane.setPreferredSize(new Dimension(400,200));
        add(scrollPane, BorderLayout.CENTER);

        if (aCondition != null) {
            textArea.setText(aCondition.toString());
        }

        parser = new ConditionParser(aController.getTableMeta());
        // Parses the initial text once before the listener is attached, so condition and the
        // border already match the text set above.
        updateParsingHint(null);
        DocumentAdapterEx adapter = new DocumentAdapterEx();
        // Every insert, remove and change of the document reparses the whole text, keeping
        // condition in step with what is shown.
        adapter.setAllEvents(this::updateParsingHint);
        textArea.getDocument().addDocumentListener(adapter);
    }

    /**
     * Get condition string.
     * @return condition string.
     */
    public String getConditionString() {
        return textArea.getText();
    }

    /**
     * Update condition state and display in a text area.
     * Display red border frame if parsing fails.
     * @param aE document event, or {@code null}.
     */
    private void updateParsingHint(@Nullable DocumentEvent aE) {
        // Text the parser cannot read marks the text as invalid; the condition stays null
        // until the text parses again, so callers must check getCondition for null.
        condition = parser.parse(getConditionString());
        // An empty border of the same width as the red line border keeps the text area from
        // shifting when the border switches.
        textArea.setBorder(condition == null ? BorderFactory.createLineBorder(Color.red) : BorderFactory.createEmptyBorder(1,1,1,1));
    }

    /**
     * Show this panel as modal dialog.
     * @param aParent parent component.
     * @param aTitle dialog title.
     * @return 1 if OK was pressed, 0 otherwise.
     */
    public int showAsDialog(final Component aParent, final String aTitle) {
        // Получаем родительское окно (если нет - используем null)
        Window window = SwingUtilities.getWindowAncestor(aParent);

        // Создаем модальное диалоговое окно
        final JDialog dialog = new JDialog(window);
        dialog.setTitle(aTitle);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        // 1 - OK, 0 - отмена
        final int result[] = new int[1];
        // Stays 0 when the window is closed with the title bar button, because only okRun sets 1.
        result[0] = 0;

        Runnable okRun = () -> {
            result[0] = 1;
            dialog.setVisible(false);
            dialog.dispose();
        };
        Runnable cancelRun = () -> {
            result[0] = 0;
            dialog.setVisible(false);
            dialog.dispose();
        };

        // Создаем кнопки с действиями
        SimpleAction okAction = new SimpleAction()
            .setName("OK")
            .setRunnable(okRun);
        SimpleAction cancelAction = new SimpleAction()
            .setName("Cancel")
            .setRunnable(cancelRun);

        // Создаем панель кнопок
        JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 5, 5));
        btnPanel.add(new JButton(okAction));
        btnPanel.add(new JButton(cancelAction));

        // Создаем основную панель и добавляем в нее компоненты
        JPanel contentPanel = new JPanel(new BorderLayout());
        contentPanel.add(this, BorderLayout.CENTER);
        contentPanel.add(btnPanel, BorderLayout.SOUTH);

        // Добавляем обработчики клавиатуры через InputMap/ActionMap
        InputMap inputMap = contentPanel.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        // Both shortcuts need Ctrl held down; a plain Enter keeps inserting a new line in the text
        // area.
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, KeyEvent.CTRL_DOWN_MASK), "ok");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, KeyEvent.CTRL_DOWN_MASK), "cancel");
        contentPanel.getActionMap().put("ok", okAction);
        contentPanel.getActionMap().put("cancel", cancelAction);

        // Настраиваем и показываем диалог
        dialog.setContentPane(contentPanel);
        dialog.pack();
        dialog.setLocationRelativeTo(aParent);
        dialog.setModal(true);
        // Because the dialog is modal, this call blocks until okRun, cancelRun or the window close
        // hides it, so result[0] is final when execution continues.
        dialog.setVisible(true);

        dialog.dispose();
        // The panel is detached from the disposed dialog's content pane so the same instance can
        // be added to a new dialog by a later call.
        contentPanel.remove(this); // Чтобы можно было переиспользовать

        // Возвращаем результат
        return result[0];
    }
}
