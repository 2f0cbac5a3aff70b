package net.ralsania.dataviewer.ui.propertypanel;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import net.ralsania.datatable.io.LabeledOption;

import org.jspecify.annotations.Nullable;

/**
 * Small shared helpers for the property editors: recursive enablement, generic value-change hooks,
 * and merging a current selection that the live option universe no longer offers.
 */
public final class PropertyEditorSupport
{
    private PropertyEditorSupport()
    {
    }

    /**
     * Enables or disables {@code aComponent} and every child beneath it.
     */
    public static void setEnabledRecursively(Component aComponent, boolean aEnabled)
    {
        // The parent is switched before its children, so every node in the tree ends up with the
        // same state whatever it held before.
        aComponent.setEnabled(aEnabled);
        if (aComponent instanceof Container container)
        {
            for (Component child : container.getComponents())
            {
                setEnabledRecursively(child, aEnabled);
            }
        }
    }

    /**
     * Fires {@code aListener} on any value change beneath {@code aComponent}: text edits,
     * combo selection, spinner changes and button actions.
     */
    public static void addValueChangeListener(Component aComponent, Runnable aListener)
    {
        switch (aComponent)
        {
            // Text edits arrive as document events; all three kinds, including attribute changes,
            // fire the listener, so one keystroke can fire it more than once.
            case JTextComponent text -> text.getDocument().addDocumentListener(new DocumentListener()
            {
                @Override
                public void insertUpdate(DocumentEvent aEvent)
                {
                    aListener.run();
                }

                @Override
                public void removeUpdate(DocumentEvent aEvent)
                {
                    aListener.run();
                }

                @Override
                public void changedUpdate(DocumentEvent aEvent)
                {
                    aListener.run();
                }
            });
            case JComboBox<?> combo -> combo.addActionListener(event -> aListener.run());
            case JSpinner spinner -> spinner.addChangeListener(event -> aListener.run());
            case AbstractButton button -> button.addActionListener(event -> aListener.run());
            // Other components get no listener of their own but are still searched for editable
            // children below.
            default ->
            {
            }
        }
        // Combo boxes and spinners contain internal editor components; recursing into them
        // would wire additional listeners on top of the one registered above.
        if (!(aComponent instanceof JComboBox) && !(aComponent instanceof JSpinner)
                && aComponent instanceof Container container)
        {
            for (Component child : container.getComponents())
            {
                // Every matching descendant gets its own registration, so calling this twice on
                // the same tree fires the listener twice per change.
                addValueChangeListener(child, aListener);
            }
        }
    }

    /** Shows {@code aText} in the empty field (FlatLaf placeholder); null shows none. */
    public static void setPlaceholder(JTextField aField, @Nullable String aText)
    {
        aField.putClientProperty("JTextField.placeholderText", aText);
    }

    /**
     * Convenience overload for {@link JComponent}s.
     */
    public static void addValueChangeListener(JComponent aComponent, Runnable aListener)
    {
        addValueChangeListener((Component) aComponent, aListener);
    }

    /**
     * Returns {@code aUniverse} with any {@code aCurrent} value it does not already offer
     * appended as an "(not offered by the current source)" entry, so the existing selection
     * stays visible instead of silently dropping.
     */
    public static List<LabeledOption> withUnknownValues(List<LabeledOption> aUniverse, Collection<String> aCurrent)
    {
        var known = new HashSet<String>();
        for (LabeledOption option : aUniverse)
        {
            known.add(option.value());
        }
        // Stays null until a missing value turns up, so the common case returns the caller's list
        // unchanged without copying it.
        List<LabeledOption> out = null;
        for (String value : aCurrent)
        {
            if (!known.contains(value))
            {
                if (out == null)
                {
                    // The copy is made lazily; aUniverse itself is never modified.
                    out = new ArrayList<>(aUniverse);
                }
                out.add(new LabeledOption(value, value + "  (not offered by the current source)"));
                // Recording the value here keeps a duplicate in aCurrent from adding a second
                // entry.
                known.add(value);
            }
        }
        // Callers must not assume a fresh list: with no unknown values, the returned list is
        // aUniverse itself.
        return out != null ? out : aUniverse;
    }
}
