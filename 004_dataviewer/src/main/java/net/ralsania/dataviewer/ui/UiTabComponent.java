/*
 * Builds a label showing a name and icon, padded by an empty border, held to a minimum width of 80
 * pixels and kept out of keyboard focus.
 */
package net.ralsania.dataviewer.ui;

import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;

import org.jspecify.annotations.Nullable;

public class UiTabComponent extends JLabel {

	private static final long serialVersionUID = 218990617743183287L;

	public UiTabComponent(@Nullable String aName, @Nullable Icon aIcon) {
		super(aName);
		setIcon(aIcon);
		setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));
		// Left transparent so whatever lies behind the label shows through.
		setOpaque(false);
		setMinimumSize(new Dimension(80, 10));
		setFocusable(false);
	}
}
