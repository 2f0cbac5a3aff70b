package net.ralsania.dataviewer.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.lang.System.Logger.Level;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;

import lombok.Generated;
import lombok.Getter;

import org.jspecify.annotations.Nullable;

/**
 * Panel that is containing a scrollable textpane with the license text, a
 * Checkbox for
 * agreement and ok and cancel buttons.
 *
 */
public final class LicensePanel extends JPanel {
	@java.io.Serial
	private static final long serialVersionUID = -7933962613831230522L;

	private final JTextPane licensePane;
	private final JButton btnOk;
	private final JCheckBox cbxAgree;
	/**
	 * Resource path read by the no-arg constructor.
	 */
	static final String LICENSE_RESOURCE = "/net/ralsania/dataviewer/ui/license.txt";
	/**
	 * Notice shown in place of the license text when the resource cannot be read.
	 */
	static final String LICENSE_UNREADABLE = "The license text could not be read, so it cannot be agreed to. "
			+ "The installation may be damaged; please reinstall the application. "
			+ "Details are in the log.";
	/** Return code for this panel: 1 when the license was agreed to, otherwise 0 */
	@Getter
	private int result = 0;

	/**
	 * Creates a new LicensePanel using a default 'license' resource in the same
	 * package as this class.
	 *
	 */
	public LicensePanel() {
		this(LicensePanel.class.getResource(LICENSE_RESOURCE));
	}

	/**
	 * Creates a new LicensePanel.
	 * A null or unreadable <tt>aLicense</tt> does not abort opening the dialog:
	 * the panel instead shows an explanatory message and keeps the agreement
	 * checkbox disabled, so Ok can never be selected.
	 *
	 * @param		aLicense - URL to license text (may reference a missing
	 *              resource)
	 */
	LicensePanel(final @Nullable URL aLicense) {
		super();

		setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		setLayout(new BorderLayout(5, 5));

		licensePane = new JTextPane();
		licensePane.setEditable(false);
		// Degrade gracefully when the license text cannot be loaded: the dialog
		// still opens, explains the problem, and prevents agreement.
		final String text = loadLicense(aLicense);
		licensePane.setText(text == null ? LICENSE_UNREADABLE : text);

		try {
			licensePane.setBackground(UIManager.getColor("TextField.background"));
		} catch (final Exception ex) {
			LOGGER.log(Level.ERROR, ex.getMessage(), ex);
		}

		cbxAgree = new JCheckBox("I agree to the terms of this license");
		cbxAgree.setSelected(false);
		cbxAgree.setEnabled(text != null);

		btnOk = new JButton("Ok");
		btnOk.setEnabled(false);
		final JButton btnCancel = new JButton("Cancel");

		btnCancel.addActionListener(this::btnCancelPressed);
		btnOk.addActionListener(this::btnOkPressed);
		cbxAgree.addChangeListener(this::cbxAgreeChanged);

		final JScrollPane scp = new JScrollPane(licensePane);
		scp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		add(scp, BorderLayout.CENTER);

		final JPanel southPanel = new JPanel(new BorderLayout());
		add(southPanel, BorderLayout.SOUTH);

		final JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 5));
		btnPanel.add(btnOk);
		btnPanel.add(btnCancel);

		southPanel.add(cbxAgree, BorderLayout.CENTER);
		southPanel.add(btnPanel, BorderLayout.SOUTH);

	}

	/**
	 * Reads the license text from the given URL as UTF-8.
	 *
	 * @param		aLicense - URL to read; may be null
	 * @return		the license text, or null if it could not be read (such problems
	 * are already logged)
	 */
	private @Nullable String loadLicense(final @Nullable URL aLicense) {
		try (var in = Objects.requireNonNull(aLicense).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (final Exception ex) {
			LOGGER.log(Level.ERROR, "The license text could not be read: " + aLicense, ex);
			return null;
		}
	}

	/**
	 * Returns the Window that this panel is shown in.
	 *
	 * @return the containing Window
	 */
	private Window getWindow() {
		for (Component cmp = this; cmp != null; cmp = cmp.getParent()) {
			if (cmp instanceof Window w) {
				return w;
			}
		}
		throw new IllegalStateException("LicensePanel is not attached to a Window — cannot close it.");
	}

	/**
	 * Action on the 'agree' checkbox.
	 *
	 * @param		aE - Event
	 */
	private void cbxAgreeChanged(final ChangeEvent aE) {
		btnOk.setEnabled(cbxAgree.isEnabled() && cbxAgree.isSelected());
	}

	/**
	 * Action on the 'OK' button.
	 *
	 * @param		aE - Event
	 */
	private void btnOkPressed(final ActionEvent aE) {
		result = cbxAgree.isSelected() ? 1 : 0;
		final Window w = getWindow();
		w.setVisible(false);
		w.dispose();
	}

	/**
	 * Action on the 'cancel' button.
	 *
	 * @param		aE - Event
	 */
	private void btnCancelPressed(final ActionEvent aE) {
		result = 0;
		final Window w = getWindow();
		w.setVisible(false);
		w.dispose();
	}

	@Generated
	private static final System.Logger LOGGER = System.getLogger(LicensePanel.class.getName());

}
