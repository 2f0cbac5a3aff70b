package net.ralsania.dataviewer.ui.widgets;

import com.jgoodies.forms.builder.FormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.ralsania.datatable.io.FileInfo;
import net.ralsania.dataviewer.ui.ToolTipBuilder;
import net.ralsania.dataviewer.ui.beans.FileType;

import org.jspecify.annotations.Nullable;

/**
 * Reusable panel combining a URI text entry field, a recent-path history combo-box,
 * and an optional {@link FileInfo} type combo-box.  URI validation (red border on invalid URI)
 * is built in.
 *
 */
public final class UriPickerField extends JPanel {

    private static final System.Logger LOGGER = System.getLogger(UriPickerField.class.getName());

    private static final long serialVersionUID = 1L;

    /** DLU column width for the wide variant. */
    static final int WIDE_DLU = 320;

    /** Extra width (px) to reserve for decorations / insets when computing usable screen width. */
    private static final int SCREEN_RESERVE_PX = 96;

    private final boolean showFileInfoCombo;
    private final boolean wide;
    private final RecentPathComboBox combo;
    private @Nullable JComboBox<FileInfo> fileInfoCombo;

    /**
     * Create a new UriPickerField.
     *
     * @param aLabelText    the label displayed on the left (e.g. "URI:" or "File:")
     * @param aShowFileInfoCombo whether to show the file-info type combo-box
     */
    public UriPickerField(String aLabelText, boolean aShowFileInfoCombo) {
        this(aLabelText, aShowFileInfoCombo, false);
    }

    /**
     * Create a new UriPickerField.
     *
     * @param aLabelText         the label displayed on the left (e.g. "URI:" or "File:")
     * @param aShowFileInfoCombo whether to show the file-info type combo-box
     * @param aWide              if {@code true}, the text field is significantly wider
     */
    public UriPickerField(String aLabelText, boolean aShowFileInfoCombo, boolean aWide) {
        super(new BorderLayout());
        showFileInfoCombo = aShowFileInfoCombo;
        wide = aWide;

        combo = new RecentPathComboBox();
        // Default: allow both local and remote URIs
        combo.setSchemeFilter(null);
        combo.addRecentPathSelectionListener(this::onRecentPathSelected);

        if (showFileInfoCombo) {
            fileInfoCombo = new JComboBox<FileInfo>();
        }

        attachUriValidation();
        buildLayout(aLabelText);
    }

    private void buildLayout(String aLabelText) {
        // Three columns: label, 4 dlu gap, field. The screen is measured once at construction, so
        // moving the window to another display later does not update the limit.
        String columnSpec = "pref, 4dlu, " + fieldColumn(wide, usableScreenWidth());

        FormLayout layout;
        if (showFileInfoCombo) {
            // A second row for the type combo, separated by a 4 dlu gap, is added only when the
            // FileInfo combo is shown.
            layout = new FormLayout(columnSpec, "pref, 4dlu, pref");
        } else {
            layout = new FormLayout(columnSpec, "pref");
        }

        JPanel inner = new JPanel();
        FormBuilder fb = FormBuilder.create().layout(layout).panel(inner);

        fb.add(new JLabel(aLabelText)).xy(1, 1);
        fb.add(combo).xy(3, 1);

        if (showFileInfoCombo) {
            fb.add(new JLabel("Type:")).xy(1, 3);
            fb.add(fileInfoCombo).xy(3, 3);
        }

        add(inner, BorderLayout.CENTER);
    }

    /**
     * Compute the FormLayout column spec for the middle field column.
     * <ul>
     *   <li>Non-wide: {@code "0:grow"} &mdash; grows with the available space and may
     *       shrink down to zero.</li>
     *   <li>Wide: {@code "[0px,320dlu,&lt;max&gt;px]:grow"} &mdash; min 0, preferred 320 DLU,
     *       max the larger of half the screen width and the screen width minus a fixed reserve.</li>
     *   <li>Wide with unknown screen width: {@code "320dlu:grow"}.</li>
     * </ul>
     *
     * @param aWide        whether the wide variant is requested
     * @param aScreenWidth usable screen width in pixels (&le;&nbsp;0 if unknown/headless)
     * @return the FormLayout column spec string
     */
    static String fieldColumn(boolean aWide, int aScreenWidth) {
        if (!aWide) {
            // Could be larger, but can also be less then pref.
            return "0:grow";
        }
        if (aScreenWidth <= 0) {
            // Can't measure the screen; fall back to the pref-only wide form.
            return WIDE_DLU + "dlu:grow";
        }
        // The larger of half the width and width minus the reserve: on a 1920 px screen that is
        // max(960, 1824) = 1824 px, while on a 150 px screen it is max(75, 54) = 75 px, so narrow
        // screens keep at least half.
        int maxPx = Math.max(aScreenWidth / 2, aScreenWidth - SCREEN_RESERVE_PX);
        return "[0px," + WIDE_DLU + "dlu," + maxPx + "px]:grow";
    }

    /**
     * Usable screen width (display width minus the OS screen insets), from the active
     * window's {@link GraphicsConfiguration} (falling back to the primary display). Returns
     * 0 in a headless environment.
     */
    static int usableScreenWidth() {
        if (GraphicsEnvironment.isHeadless()) {
            return 0;
        }
        Window active = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
        // Uses the display holding the focused window, so a dialog opened on a secondary monitor
        // is sized for that monitor.
        GraphicsConfiguration gc = (active != null)
                ? active.getGraphicsConfiguration()
                : GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();
        Rectangle bounds = gc.getBounds();
        Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(gc);
        // Subtracts screen insets such as a taskbar, e.g. 1920 wide with a 48 px left bar gives
        // 1872.
        return bounds.width - insets.left - insets.right;
    }

    /** Whether this instance uses the wide variant. */
    public boolean isWide() {
        return wide;
    }

    // ------------------------------------------------------------------
    //  URI validation
    // ------------------------------------------------------------------

    private void attachUriValidation() {
        // Validation is only attached when the combo's editor is a JTextField; otherwise no border
        // feedback is given.
        if (combo.getEditor() == null
                || !(combo.getEditor().getEditorComponent() instanceof JTextField tf)) {
            return;
        }
        tf.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                validateBorder(tf);
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                validateBorder(tf);
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                validateBorder(tf);
            }
        });
    }

    private void validateBorder(JTextField aField) {
        String text = aField.getText();
        // Empty or blank input shows the normal border, so an empty field is not flagged as
        // invalid.
        if (text == null || text.isBlank()) {
            aField.setBorder(UIManager.getBorder("TextField.border"));
            return;
        }
        try {
            // Valid means the text parses as a URI and converts to a URL; a relative URI such as
            // "data.csv" throws IllegalArgumentException and is flagged.
            new URI(text).toURL();
            aField.setBorder(UIManager.getBorder("TextField.border"));
        } catch (URISyntaxException | IllegalArgumentException e) {
            aField.setBorder(BorderFactory.createLineBorder(Color.red, 3, true));
        } catch (Exception ex) {
            // URL parsing can throw MalformedURLException (checked)
            aField.setBorder(BorderFactory.createLineBorder(Color.red, 3, true));
            LOGGER.log(System.Logger.Level.DEBUG, ex.getMessage(), ex);
        }
    }

    // ------------------------------------------------------------------
    //  Public API
    // ------------------------------------------------------------------

    /**
     * Set the allowed {@link FileInfo} list and optionally select a default.
     *
     * @param aInfos    available file info types (may be {@code null})
     * @param aSelected the FileInfo to select, or {@code null}
     */
    public void setFileInfos(@Nullable List<FileInfo> aInfos, @Nullable FileInfo aSelected) {
        // The recent-path combo is restricted even when the type combo is hidden.
        combo.setAllowedFileInfos(aInfos);
        if (showFileInfoCombo && fileInfoCombo != null) {
            fileInfoCombo.removeAllItems();
            if (aInfos != null) {
                for (FileInfo fi : aInfos) {
                    fileInfoCombo.addItem(fi);
                }
            }
            if (aSelected != null) {
                // A selected FileInfo that is absent from the list is appended, so it can always
                // be selected.
                if (aInfos == null || !aInfos.contains(aSelected)) {
                    fileInfoCombo.addItem(aSelected);
                }
                fileInfoCombo.setSelectedItem(aSelected);
            }
        }
    }

    /**
     * Set a {@link FileType} filter on the underlying recent-path combo-box.
     * Paths whose extension is not accepted by the filter will be hidden in the
     * dropdown.  Pass {@code null} to remove the filter.
     *
     * @param aType the file type to filter by, or {@code null}
     */
    public void setFileTypeFilter(@Nullable FileType aType) {
        combo.setFileTypeFilter(aType);
    }

    /**
     * Retrieve the current URI text from the combo editor / selection.
     *
     * @return the URI text (never {@code null}, may be empty)
     */
    public String getSelectedUriText() {
        return combo.getSelectedUriText();
    }

    /**
     * Retrieve the current URI as a {@link URI}.
     *
     * @return the URI, or {@code null} if invalid
     */
    public @Nullable URI getSelectedUri() {
        return combo.getSelectedUri();
    }

    /**
     * Retrieve the currently selected {@link FileInfo}.
     *
     * @return the selected FileInfo, or {@code null}
     */
    public @Nullable FileInfo getSelectedFileInfo() {
        if (showFileInfoCombo && fileInfoCombo != null) {
            return (FileInfo) fileInfoCombo.getSelectedItem();
        }
        return null;
    }

    /**
     * Select a URI programmatically. Updates the combo text and, if a FileInfo is
     * given, selects it in the type combo-box (adding it if not present).
     *
     * @param aUri the URI to select
     * @param aFi  the FileInfo to select, or {@code null}
     */
    public void setSelected(@Nullable URI aUri, @Nullable FileInfo aFi) {
        if (aUri != null) {
            // Text is written via ToolTipBuilder formatting, so what appears may differ from
            // aUri.toString(); the validation listener fires on this change as well.
            combo.setSelectedUriText(ToolTipBuilder.buildUriString(aUri));
        } else {
            // A null URI clears the text but leaves the current type selection unchanged.
            combo.setSelectedUriText("");
        }
        if (showFileInfoCombo && fileInfoCombo != null && aFi != null) {
            // Try to find by equality
            for (int i = 0; i < fileInfoCombo.getItemCount(); i++) {
                if (aFi.equals(fileInfoCombo.getItemAt(i))) {
                    fileInfoCombo.setSelectedIndex(i);
                    return;
                }
            }
            // Not found - add it
            fileInfoCombo.addItem(aFi);
            fileInfoCombo.setSelectedItem(aFi);
        }
    }

    private void onRecentPathSelected(RecentPathComboBox.RecentPathSelection aSel) {
        // A recent entry is matched by its stored FileInfo UUID; if no listed type matches, the
        // current type stays selected.
        if (showFileInfoCombo && fileInfoCombo != null && aSel.fileInfoId() != null) {
            for (int i = 0; i < fileInfoCombo.getItemCount(); i++) {
                FileInfo fi = fileInfoCombo.getItemAt(i);
                if (fi != null && aSel.fileInfoId().equals(fi.getUuid())) {
                    fileInfoCombo.setSelectedIndex(i);
                    return;
                }
            }
        }
    }
}
