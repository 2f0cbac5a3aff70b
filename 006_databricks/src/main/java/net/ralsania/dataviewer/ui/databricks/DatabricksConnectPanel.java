package net.ralsania.dataviewer.ui.databricks;

import com.jgoodies.forms.builder.FormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.UIManager;

import org.jspecify.annotations.Nullable;

/** The “connect to Databricks” form: workspace, sign-in method and — for the local simulator only — its two local endpoints. */
public final class DatabricksConnectPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    // The URL is an editable combo: the remembered workspaces plus whatever is typed. Without a remembered
    // workspace it starts with just the scheme.
    private final JComboBox<String> urlCombo = new JComboBox<>();

    private final JComboBox<DatabricksAuthMethod> methodCombo = new JComboBox<>();

    private final JPasswordField tokenField = new JPasswordField(32);

    private final JLabel tokenLabel = new JLabel("Access token:");

    // Simulator-only — see DatabricksConnectSettings for why these never exist for a real workspace.
    private final JTextField issuerField = new JTextField(32);

    private final JLabel issuerLabel = new JLabel("Identity provider:");

    private final JTextField s3Field = new JTextField(32);

    private final JLabel s3Label = new JLabel("S3 endpoint:");

    // "Use the existing sign-in" adopts a session already signed in for this workspace instead of prompting again.
    // Offered only when a live session already exists — see DatabricksUi#liveSession.
    private final JCheckBox reuseBox = new JCheckBox("Use the existing sign-in");

    private final JLabel hintLabel = new JLabel(" ");

    private final boolean offerReuse;

    private final transient List<DatabricksConnectSettings> remembered;

    /**
     * @param aRemembered Remembered workspaces for the URL dropdown, the first one pre-selected (may be empty).
     * @param aPreset Workspace/method pre-selected; may be {@code null}.
     * @param aOfferReuse Whether to offer "use the existing sign-in" (shown only if a live session exists for the workspace).
     */
    public DatabricksConnectPanel(final List<DatabricksConnectSettings> aRemembered,
                                  final @Nullable DatabricksConnectSettings aPreset, final boolean aOfferReuse) {
        // The list is copied so later changes to the caller's list cannot alter which URLs
        // urlChanged matches.
        remembered = List.copyOf(aRemembered);
        offerReuse = aOfferReuse;
        // The simulator is offered if the system property asks for it, or if a remembered or
        // preset entry already uses it; otherwise such an entry could not be shown with its own
        // method selected.
        final boolean simulator = DatabricksConnectSettings.simulatorRequested()
                || remembered.stream().anyMatch(saved -> saved.method() == DatabricksAuthMethod.SIMULATOR)
                || aPreset != null && aPreset.method() == DatabricksAuthMethod.SIMULATOR;

        final List<DatabricksAuthMethod> methods = new ArrayList<>(List.of(DatabricksAuthMethod.OAUTH, DatabricksAuthMethod.PAT));
        if (simulator) {
            methods.add(DatabricksAuthMethod.SIMULATOR);
        }
        // OAUTH comes first, so with no preset the combo starts on OAUTH, which is also
        // getMethod's fallback.
        methodCombo.setModel(new DefaultComboBoxModel<>(methods.toArray(DatabricksAuthMethod[]::new)));

        urlCombo.setEditable(true);
        for (final DatabricksConnectSettings saved : remembered) {
            urlCombo.addItem(saved.workspaceUrl().toString());
        }
        urlCombo.setToolTipText("The workspace address, e.g. https://dbc-1234abcd-5678.cloud.databricks.com");
        tokenField.setToolTipText("Held in memory for this session only; never saved.");
        issuerField.setText(DatabricksConnectSettings.SIMULATOR_ISSUER);
        s3Field.setText(DatabricksConnectSettings.SIMULATOR_S3);
        hintLabel.setForeground(UIManager.getColor("Label.disabledForeground"));

        // A preset wins over the first remembered workspace; with neither, the URL starts as the
        // bare scheme, which methodChanged later swaps for the simulator URL.
        final DatabricksConnectSettings initial = aPreset != null ? aPreset
                : remembered.isEmpty() ? null : remembered.getFirst();
        if (initial != null) {
            apply(initial);
        } else {
            urlCombo.setSelectedItem("https://");
        }

        // Listeners are added only after the initial apply, so pre-filling does not fire
        // methodChanged before the layout exists.
        methodCombo.addActionListener(e -> methodChanged());
        urlCombo.addActionListener(e -> urlChanged());

        FormBuilder.create().layout(new FormLayout(
        	    "pref, 4dlu, fill:pref:grow",
        	    "pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 6dlu, pref"))
        	    .panel(this)
        	    .add(new JLabel("Workspace URL:")).xy(1,1).add(urlCombo).xy(3,1)
        	    .add(new JLabel("Sign in with:")).xy(1,3).add(methodCombo).xy(3,3)
        	    .add(tokenLabel).xy(1,5).add(tokenField).xy(3,5)
        	    .add(issuerLabel).xy(1,7).add(issuerField).xy(3,7)
        	    .add(s3Label).xy(1,9).add(s3Field).xy(3,9)
        	    .add(reuseBox).xy(3,11)
        	    .add(hintLabel).xyw(1,13,3)
        	    .build();
        // One explicit call sets field visibility, the reuse box and the hint for the initial
        // method, since no listener has fired yet.
        methodChanged();
    }

    /**
     * A method missing from the combo (the simulator when it is not offered) is skipped, leaving
     * the current method in place. Issuer and S3 texts are replaced only when present, so the
     * simulator defaults stay for non-simulator entries.
     */
    private void apply(final DatabricksConnectSettings aSettings) {
        urlCombo.setSelectedItem(aSettings.workspaceUrl().toString());
        final DefaultComboBoxModel<DatabricksAuthMethod> methods = (DefaultComboBoxModel<DatabricksAuthMethod>)methodCombo.getModel();
        if (methods.getIndexOf(aSettings.method()) >= 0) {
            methodCombo.setSelectedItem(aSettings.method());
        }
        if (aSettings.issuer() != null) {
            issuerField.setText(aSettings.issuer().toString());
        }
        if (aSettings.s3Endpoint() != null) {
            s3Field.setText(aSettings.s3Endpoint().toString());
        }
    }

    /**
     * Picking a remembered URL restores its method and endpoints; a typed URL matches nothing and
     * only refreshes the dependent fields.
     */
    private void urlChanged() {
        final Object selected = urlCombo.getSelectedItem();
        for (final DatabricksConnectSettings saved : remembered) {
            if (Objects.equals(saved.workspaceUrl().toString(), selected)) {
                apply(saved);
                break;
            }
        }
        methodChanged();
    }

    private void methodChanged() {
        final DatabricksAuthMethod method = getMethod();
        final boolean pat = method == DatabricksAuthMethod.PAT;
        final boolean simulator = method == DatabricksAuthMethod.SIMULATOR;
        tokenLabel.setVisible(pat);
        tokenField.setVisible(pat);
        issuerLabel.setVisible(simulator);
        issuerField.setVisible(simulator);
        s3Label.setVisible(simulator);
        s3Field.setVisible(simulator);
        // A URL still at its bare scheme gets the simulator's fixed local host when the simulator is picked.
        if (simulator && "https://".equals(urlCombo.getSelectedItem())) {
            urlCombo.setSelectedItem(DatabricksConnectSettings.SIMULATOR_URL);
        }
        // Offer reuse only when a live session exists for the workspace's authority.
        final String authority = currentAuthority();
        // Reuse needs both the caller's permission and a live session for this exact authority; an
        // unparsable URL yields no authority and so no box.
        final boolean reuseable = offerReuse && authority != null
                && DatabricksUi.liveSession(authority).isPresent();
        reuseBox.setVisible(reuseable);
        // The box is re-ticked on every method or URL change, so an earlier untick does not carry
        // over.
        reuseBox.setSelected(reuseable);
        // The colour is reset here because showError may have switched it to the error colour.
        hintLabel.setForeground(UIManager.getColor("Label.disabledForeground"));
        hintLabel.setText(switch (method) {
            case OAUTH -> "Your browser opens the Databricks login (with your organisation's single sign-on).";
            case PAT -> "Create a token in Databricks under Settings \u25b8 Developer \u25b8 Access tokens.";
            case SIMULATOR -> "The local lakehouse simulator (dev/databricks-sim); the browser opens Keycloak.";
        });
        revalidate();
        // Rows are shown and hidden, so the dialog is repacked to fit the new height; before the
        // panel is placed in a window there is nothing to pack.
        if (getTopLevelAncestor() instanceof final Window window) {
            window.pack();
        }
    }

    /**
     * readSettings also validates the issuer and S3 fields for the simulator, so a bad endpoint
     * suppresses reuse as well.
     */
    private @Nullable String currentAuthority() {
        try {
            return readSettings().authority();
        } catch (final IllegalArgumentException badUrl) {
            return null; // an invalid URL has no authority, so no reuse is offered
        }
    }

    /** The method the user picked. */
    public DatabricksAuthMethod getMethod() {
        final Object method = methodCombo.getSelectedItem();
        // With no selection this falls back to OAUTH, so callers never get null.
        return method instanceof final DatabricksAuthMethod auth ? auth : DatabricksAuthMethod.OAUTH;
    }

    /**
     * The current field values as a {@link DatabricksConnectSettings}.
     *
     * @throws IllegalArgumentException If the URL (or the simulator endpoints) is invalid.
     */
    public DatabricksConnectSettings readSettings() {
        // In an editable combo the editor holds the typed text, which the selected item may not
        // reflect yet.
        final Object selected = urlCombo.isEditable()
                ? urlCombo.getEditor().getItem() : urlCombo.getSelectedItem();
        return DatabricksConnectSettings.parse(selected == null ? null : selected.toString(), getMethod(),
                issuerField.getText(), s3Field.getText());
    }

    /** Whether the user chose to reuse an existing sign-in instead of prompting again. */
    public boolean isReuseExistingSignIn() {
        // An invisible box counts as unticked, even though methodChanged ticks it while hiding it.
        return reuseBox.isVisible() && reuseBox.isSelected();
    }

    /** Whether a token was entered at all. */
    public boolean hasToken() {
        // The copy returned by getPassword is wiped at once, so only the length test outlives it.
        final char[] chars = tokenField.getPassword();
        final boolean res = chars.length > 0;
        Arrays.fill(chars, '\0');
        return res;
    }

    /** The entered access token, clearing the field; the caller OWNS the array and must clear it after use. */
    public char[] takeToken() {
        final char[] chars = tokenField.getPassword();
        // The field is emptied, so a second call returns an empty array.
        tokenField.setText("");
        return chars;
    }

    /** Show {@code aText} — or, with {@code null}, the method's normal hint — under the form (e.g. a failed connection). */
    public void showError(final @Nullable String aText) {
        if (aText == null) {
            methodChanged();
            return;
        }
        hintLabel.setText(aText);
        // When the look and feel has no such colour, the text changes but keeps the hint colour.
        final Color error = UIManager.getColor("Component.error.focusedBorderColor");
        if (error != null) {
            hintLabel.setForeground(error);
        }
    }

    JComboBox<String> getUrlCombo() {
        return urlCombo;
    }

    JComboBox<DatabricksAuthMethod> getMethodCombo() {
        return methodCombo;
    }

    JPasswordField getTokenField() {
        return tokenField;
    }
}
