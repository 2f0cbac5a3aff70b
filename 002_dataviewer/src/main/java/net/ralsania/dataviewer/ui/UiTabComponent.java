package net.ralsania.dataviewer.ui;

import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;

import org.jspecify.annotations.Nullable;

/** UI component for a file tab label. */
public final class UiTabComponent extends JLabel {
    /**
     * for serialisation.
     */
    private static final long serialVersionUID = 218990617743183287L;

    /**
     * standard constructor.
     *
     * @param aName file name
     * @param aIcon file icon
     */
    public UiTabComponent(@Nullable String aName, @Nullable Icon aIcon) {
        // The name and icon may both be null, which gives a tab with no text or no icon.
        super(aName);
        setIcon(aIcon);
        // add some space around the label
        setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));
        // transparent background
        setOpaque(false);
        // minimum tab size
        setMinimumSize(new Dimension(80, 10));
        // Not focusable, so clicks on the tab label do not take keyboard focus.
        setFocusable(false);
    }
}
