/*
 * Builds a two-tab Swing settings panel, one tab for the chat model provider and one for
 * speech-to-text, seeded from AppConfig in the constructor and written back only when
 * applyToConfig is called. Until then, edits live only in the widgets and in a few flags (key
 * touched, clear requested, microphone touched). Those flags decide whether a stored key or
 * microphone is overwritten, cleared or left alone. Switching provider reloads the chat fields
 * from that provider's own config slots, and refreshHints recomputes the key hint and the Fetch
 * button state after each relevant edit. Model lists are fetched off the calling thread, and the
 * results come back to the combos through AWTExecutor.E.
 */
package net.ralsania.dataviewer.ai;

import com.jgoodies.forms.builder.FormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.lang.System.Logger;
import java.lang.System.Logger.Level;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.ralsania.ai.adapter.LlmException;
import net.ralsania.ai.adapter.ModelCatalog;
import net.ralsania.config.StringConfigElement;
import net.ralsania.datatable.help.AsyncSupport;
import net.ralsania.datatable.help.CDT;
import net.ralsania.dataviewer.ai.AiAgentService.AiProvider;
import net.ralsania.dataviewer.ai.voice.MicRecorder;
import net.ralsania.dataviewer.ai.voice.MicRecorder.MicrophoneOption;
import net.ralsania.dataviewer.ui.AWTExecutor;
import net.ralsania.dataviewer.ui.AppConfig;

import org.jspecify.annotations.Nullable;

/**
 * Options panel for the AI chat provider and speech (Whisper) settings.
 * Lets the user pick between OpenAI- and Anthropic-compatible providers,
 * provide an optional API key, and fetch the list of available models from
 * the provider's API.
 */
public final class AiOptionsPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    private static final Logger LOGGER = System.getLogger(AiOptionsPanel.class.getName());

    /**
     * Shown in a key field instead of a stored key, so the key itself is never loaded into the
     * widget; every later read of a key field compares against it to tell an unchanged stored key
     * from newly typed text.
     */
    private static final String PLACEHOLDER_EXISTING = "\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022";

    /**
     * UIManager key for the look-and-feel's disabled-label colour, reused as the muted colour for
     * hints and for neutral status messages.
     */
    private static final String UI_KEY_LABEL_DISABLED_FG = "Label.disabledForeground";

    /**
     * Chat-tab widgets; setChatProviderLocked disables all of them except keyHintLabel,
     * toolVerboseCheck and statusLabel.
     */
    private final JComboBox<AiProvider> providerCombo;
    private final JPasswordField apiKeyField;
    private final JButton clearKeyButton;
    private final JLabel keyHintLabel;
    private final JTextField apiUrlField;
    /**
     * Editable, so a model name that is not in the fetched list can be typed; applyToConfig reads
     * the editor text rather than the list selection.
     */
    private final JComboBox<String> modelCombo;
    private final JButton fetchButton;
    private final JSpinner maxToolCallsSpinner;
    private final JSpinner maxTokensSpinner;
    private final JCheckBox toolVerboseCheck;
    private final JLabel statusLabel;

    // -- Speech (Whisper) controls --
    private final JComboBox<MicrophoneOption> whisperMicCombo;
    private final JPasswordField whisperKeyField;
    private final JButton whisperClearKeyButton;
    private final JTextField whisperUrlField;
    private final JComboBox<String> whisperModelCombo;
    private final JButton whisperFetchButton;
    private final JComboBox<WhisperLanguage> whisperLanguageCombo;
    private final JCheckBox whisperTrimSilenceCheck;
    private final JSpinner whisperVoiceThresholdSpinner;
    private final JCheckBox whisperAutoSendCheck;
    private final JLabel whisperStatusLabel;
    /**
     * Whisper counterparts of apiKeyTouched and clearStoredKey, set by the Whisper key field's
     * listener and its Clear button and read only by applyToConfig.
     */
    private boolean whisperKeyTouched;
    private boolean whisperClearStoredKey;
    /** Snapshot of the persisted whisper mic id before any edits. */
    private final String originalWhisperMicId;
    /** True once the user has changed the microphone selection. */
    private boolean whisperMicTouched;

    /**
     * Single entry in the Whisper language dropdown. {@code code} is the ISO-639-1
     * value; an empty code means "auto-detect".
     */
    private record WhisperLanguage(String code, String label) {
        @Override
        public String toString() {
            // Forms the text shown in the dropdown and the editor, e.g. ("de", "German") gives
            // German (de), while the auto-detect entry shows only its label; extractLanguageCode
            // parses this form back into a code.
            return code.isEmpty() ? label : label + " (" + code + ")";
        }
    }

    /**
     * Dropdown entries in display order; the auto-detect entry is first, so an empty stored
     * language matches it in the constructor's lookup.
     */
    private static final WhisperLanguage[] LANGUAGE_OPTIONS = {
            new WhisperLanguage("", "Auto-detect"),
            new WhisperLanguage("en", "English"),
            new WhisperLanguage("de", "German"),
            new WhisperLanguage("fr", "French"),
            new WhisperLanguage("es", "Spanish"),
            new WhisperLanguage("it", "Italian"),
            new WhisperLanguage("pt", "Portuguese"),
            new WhisperLanguage("nl", "Dutch"),
            new WhisperLanguage("pl", "Polish"),
            new WhisperLanguage("ru", "Russian"),
            new WhisperLanguage("uk", "Ukrainian"),
            new WhisperLanguage("cs", "Czech"),
            new WhisperLanguage("sv", "Swedish"),
            new WhisperLanguage("da", "Danish"),
            new WhisperLanguage("no", "Norwegian"),
            new WhisperLanguage("fi", "Finnish"),
            new WhisperLanguage("tr", "Turkish"),
            new WhisperLanguage("el", "Greek"),
            new WhisperLanguage("he", "Hebrew"),
            new WhisperLanguage("ar", "Arabic"),
            new WhisperLanguage("hi", "Hindi"),
            new WhisperLanguage("ja", "Japanese"),
            new WhisperLanguage("ko", "Korean"),
            new WhisperLanguage("zh", "Chinese"),
            new WhisperLanguage("vi", "Vietnamese"),
            new WhisperLanguage("th", "Thai"),
            new WhisperLanguage("id", "Indonesian") };

    /** Tracks whether the user has actually edited the key field in this session. */
    private boolean apiKeyTouched;

    /** The provider currently rendered: used to detect provider switches. */
    private AiProvider lastProvider;

    /** Set when the user clicks Clear - overrides the touched-flag at apply time. */
    private boolean clearStoredKey;

    /**
     * When true the Chat tab fields are read-only (a conversation is in
     * progress). The Speech tab stays editable regardless.
     */
    private boolean chatProviderLocked;

    /**
     * Creates every widget from the current AppConfig and lays out the tabs, then loads the chat
     * fields, and only afterwards attaches listeners, so the initial setText and setSelectedItem
     * calls do not mark keys or the microphone as touched.
     */
    public AiOptionsPanel() {
        final AppConfig cfg = AppConfig.get();

        this.providerCombo = new JComboBox<>(AiProvider.values());
        // Selected before the action listener is attached further down, so this does not run
        // onProviderChanged; lastProvider then records it as the provider whose values are on
        // screen.
        this.providerCombo.setSelectedItem(resolveInitialProvider());
        this.lastProvider = (AiProvider) this.providerCombo.getSelectedItem();

        this.apiKeyField = new JPasswordField(40);
        this.clearKeyButton = new JButton("Clear stored key");
        this.keyHintLabel = new JLabel();
        this.keyHintLabel.setFont(
                this.keyHintLabel.getFont().deriveFont(Font.PLAIN, this.keyHintLabel.getFont().getSize() - 1.0f));
        this.keyHintLabel.setForeground(UIManager.getColor(UI_KEY_LABEL_DISABLED_FG));

        this.apiUrlField = new JTextField(50);

        this.modelCombo = new JComboBox<>(new DefaultComboBoxModel<>());
        this.modelCombo.setEditable(true);
        // Fixes the preferred width at 260 pixels so long model ids do not widen the form; the
        // height comes from the combo's own preferred size.
        this.modelCombo.setPreferredSize(new Dimension(260, this.modelCombo.getPreferredSize().height));

        this.fetchButton = new JButton("Fetch models\u2026");

        // Brought into 1..200 before the model is built, as with the threshold spinner below; e.g.
        // a stored 500 shows as 200, and applyToConfig would then save 200.
        final int initialMaxToolCalls = Math.clamp(cfg.aiMaxToolCalls.value(), 1, 200);
        this.maxToolCallsSpinner = new JSpinner(new SpinnerNumberModel(initialMaxToolCalls, 1, 200, 1));
        this.maxToolCallsSpinner.setToolTipText("<html>Hard cap on tool invocations per user message."
                + " Prevents runaway loops.<br>Default 25.</html>");

        // Same clamping into 1024..131072; a stored 512 shows as 1024. The 1024 step only affects
        // arrow clicks, so a stored 5000 stays 5000.
        final int initialMaxTokens = Math.clamp(cfg.aiMaxTokens.value(), 1024, 131072);
        this.maxTokensSpinner = new JSpinner(new SpinnerNumberModel(initialMaxTokens, 1024, 131072, 1024));
        this.maxTokensSpinner.setToolTipText("<html>Upper bound on output tokens per turn"
                + " (provider <code>max_tokens</code>).<br>"
                + "Reasoning-capable models can burn through the budget before the final reply"
                + " \u2014 raise this for long plans, lower it to cap cost.<br>Default 8192.</html>");

        this.toolVerboseCheck = new JCheckBox("Verbose tool output (show parameters and result)",
                cfg.aiToolVerbose.value());
        this.toolVerboseCheck.setToolTipText("<html>When checked, each tool row shows the full argument list and"
                + " a short result summary, soft-wrapped on argument boundaries.<br>"
                + "When unchecked (default), only <code>toolName()</code> is shown inline;"
                + " full call and result are available on hover.</html>");

        // A single space rather than empty text keeps the label's line height reserved in the
        // layout before any status is shown.
        this.statusLabel = new JLabel(" ");
        this.statusLabel.setFont(this.statusLabel.getFont().deriveFont(Font.PLAIN, this.statusLabel.getFont().getSize() - 1.0f));
        this.statusLabel.setForeground(UIManager.getColor(UI_KEY_LABEL_DISABLED_FG));

        // -- Speech (Whisper) --
        this.originalWhisperMicId = cfg.whisperMicrophone.getOrDefault("");
        // The model starts empty and is filled from the detected microphones below.
        this.whisperMicCombo = new JComboBox<>(new DefaultComboBoxModel<>());
        this.whisperMicCombo.setPreferredSize(new Dimension(260, this.whisperMicCombo.getPreferredSize().height));
        // Renders each MicrophoneOption by its label rather than the record's toString, and a null
        // entry as empty text.
        this.whisperMicCombo.setRenderer(new DefaultListCellRenderer() {
            private static final long serialVersionUID = 1L;

            @Override
            public Component getListCellRendererComponent(JList<?> aList, Object aValue, int aIndex,
                                                         boolean aIsSelected, boolean aCellHasFocus) {
                final String text;
                if (aValue instanceof MicrophoneOption opt) {
                    text = opt.label();
                } else {
                    text = aValue == null ? "" : aValue.toString();
                }
                return super.getListCellRendererComponent(aList, text, aIndex, aIsSelected, aCellHasFocus);
            }
        });
        // Selects the first microphone whose id equals the stored id. If none matches, the first
        // detected microphone is shown instead, and with no microphones nothing is selected. The
        // shown fallback is not saved unless the user changes the selection; see applyToConfig.
        final List<MicrophoneOption> mics = MicRecorder.listAvailableMicrophones();
        @SuppressWarnings("unchecked")
        final DefaultComboBoxModel<MicrophoneOption> micModel =
                (DefaultComboBoxModel<MicrophoneOption>) this.whisperMicCombo.getModel();
        MicrophoneOption initialMic = null;
        for (MicrophoneOption opt : mics) {
            micModel.addElement(opt);
            // The initialMic == null test keeps the first match when several options carry the
            // stored id.
            if (opt.id().equals(this.originalWhisperMicId) && initialMic == null) {
                initialMic = opt;
            }
        }
        if (initialMic == null && !mics.isEmpty()) {
            initialMic = mics.get(0);
        }
        if (initialMic != null) {
            // Runs before the action listener is added near the end of the constructor, so it does
            // not set whisperMicTouched.
            this.whisperMicCombo.setSelectedItem(initialMic);
        }

        this.whisperKeyField = new JPasswordField(40);
        this.whisperClearKeyButton = new JButton("Clear stored key");
        final String storedWhisperKey = cfg.whisperApiKey.get().orElse(null);
        // Only the placeholder goes into the field, never the stored key; the field's document
        // listener does not exist yet, so whisperKeyTouched stays false.
        this.whisperKeyField.setText(CDT.isBlankOrNull(storedWhisperKey) ? "" : PLACEHOLDER_EXISTING);
        // Evaluated only here; the chat key's override lock is instead re-checked in every
        // refreshHints call.
        applyOverrideLock(this.whisperKeyField, this.whisperClearKeyButton, cfg.whisperApiKey);

        this.whisperUrlField = new JTextField(50);
        final String storedWhisperUrl = cfg.whisperBaseUrl.get().orElse(null);
        // A blank stored URL shows the OpenAI transcription endpoint, and applyToConfig then saves
        // whatever the field holds as an explicit value.
        this.whisperUrlField.setText(CDT.isBlankOrNull(storedWhisperUrl)
                ? "https://api.openai.com/v1/audio/transcriptions" : storedWhisperUrl);

        this.whisperModelCombo = new JComboBox<>(new DefaultComboBoxModel<>());
        this.whisperModelCombo.setEditable(true);
        this.whisperModelCombo.setPreferredSize(new Dimension(260, this.whisperModelCombo.getPreferredSize().height));
        // Defaults to whisper-1 when nothing is stored; that value becomes the only list entry and
        // stays selected until a fetch replaces the list.
        final String storedWhisperModel = cfg.whisperModel.getOrDefault("whisper-1");
        if (!CDT.isBlankOrNull(storedWhisperModel)) {
            ((DefaultComboBoxModel<String>) this.whisperModelCombo.getModel()).addElement(storedWhisperModel);
            this.whisperModelCombo.setSelectedItem(storedWhisperModel);
        }

        this.whisperFetchButton = new JButton("Fetch models\u2026");

        // Editable so that a language code not in LANGUAGE_OPTIONS can be typed.
        this.whisperLanguageCombo = new JComboBox<>(LANGUAGE_OPTIONS);
        this.whisperLanguageCombo.setEditable(true);
        this.whisperLanguageCombo.setPreferredSize(new Dimension(260, this.whisperLanguageCombo.getPreferredSize().height));
        // Case-insensitive lookup of the stored code. E.g. stored DE selects German (de), and an
        // empty stored value selects Auto-detect. An unlisted code such as ga is put into the
        // editor as plain text, which applyToConfig later passes through extractLanguageCode.
        final String storedLang = cfg.whisperLanguage.getOrDefault("");
        WhisperLanguage storedMatch = null;
        for (WhisperLanguage opt : LANGUAGE_OPTIONS) {
            if (opt.code().equalsIgnoreCase(storedLang)) {
                storedMatch = opt;
                break;
            }
        }
        if (storedMatch != null) {
            this.whisperLanguageCombo.setSelectedItem(storedMatch);
        } else {
            this.whisperLanguageCombo.getEditor().setItem(storedLang);
        }

        this.whisperTrimSilenceCheck = new JCheckBox("Trim leading/trailing silence before upload",
                cfg.whisperTrimSilence.value());
        this.whisperTrimSilenceCheck.setToolTipText("<html>Client-side RMS voice detector: strips quiet audio at"
                + " the start and end of each recording before sending it to Whisper, and skips the upload"
                + " entirely if the whole recording is below the voice threshold.<br>"
                + "Reduces payload size and transcription cost. 100 ms guard band around detected voice.<br>"
                + "When <b>disabled</b>, the full recording is always sent \u2014 no voice gate.</html>");

        // The stored threshold is clamped into -60..-20, because SpinnerNumberModel rejects an
        // initial value outside min..max.
        this.whisperVoiceThresholdSpinner = new JSpinner(new SpinnerNumberModel(
                Math.clamp(cfg.whisperVoiceThresholdDbfs.value(), -60, -20), -60, -20, 1));
        this.whisperVoiceThresholdSpinner.setToolTipText("<html>Voice detection threshold in dBFS. Frames quieter"
                + " than this count as silence.<br>Only used when <b>Trim silence</b> is enabled.<br>"
                + "Lower values (e.g. -50) accept quieter speech \u2014 useful for distant or low-gain microphones.<br>"
                + "Higher values (e.g. -30) reject more background noise at the cost of clipping quiet speech.</html>");

        this.whisperAutoSendCheck = new JCheckBox(
                "Auto-send after voice", cfg.aiVoiceAutoSend.value());
        this.whisperAutoSendCheck.setToolTipText("When checked, a successful voice transcription submits"
                + " immediately instead of waiting for the user to hit Send.");

        this.whisperStatusLabel = new JLabel(" ");
        this.whisperStatusLabel.setFont(
                this.whisperStatusLabel.getFont().deriveFont(Font.PLAIN, this.whisperStatusLabel.getFont().getSize() - 1.0f));
        this.whisperStatusLabel.setForeground(UIManager.getColor(UI_KEY_LABEL_DISABLED_FG));

        setLayout(new BorderLayout());

        // Tabs are built only after every field exists, because the builders just place
        // already-created widgets.
        final JTabbedPane tabs = new JTabbedPane();
        tabs.addTab("AI Chat", buildChatTab());
        tabs.addTab("Speech", buildSpeechTab());
        add(tabs, BorderLayout.CENTER);

        // initial load
        loadFromConfig(cfg, this.lastProvider);
        // Sets the key hint and the Fetch button state once, since no listener has fired yet.
        refreshHints();

        // Listeners are attached only after the initial load, so the programmatic field setup does
        // not count as a user edit.
        this.providerCombo.addActionListener(evt -> onProviderChanged());
        this.clearKeyButton.addActionListener(evt -> onClearKey());
        this.fetchButton.addActionListener(evt -> onFetchModels());

        // Any insert or removal in the chat key field counts as a user edit and cancels a pending
        // Clear. This also fires when code calls setText, which is why loadFromConfig resets the
        // flags after setting the text.
        final DocumentListener refresh = new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent aE) {
                AiOptionsPanel.this.apiKeyTouched = true;
                AiOptionsPanel.this.clearStoredKey = false;
                refreshHints();
            }

            @Override
            public void removeUpdate(DocumentEvent aE) {
                AiOptionsPanel.this.apiKeyTouched = true;
                AiOptionsPanel.this.clearStoredKey = false;
                refreshHints();
            }

            @Override
            public void changedUpdate(DocumentEvent aE) {
                refreshHints();
            }
        };
        this.apiKeyField.getDocument().addDocumentListener(refresh);

        // URL edits only change whether Fetch is enabled, so this listener refreshes hints without
        // touching the key flags.
        final DocumentListener urlListener = new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent aE) {
                refreshHints();
            }

            @Override
            public void removeUpdate(DocumentEvent aE) {
                refreshHints();
            }

            @Override
            public void changedUpdate(DocumentEvent aE) {
                refreshHints();
            }
        };
        this.apiUrlField.getDocument().addDocumentListener(urlListener);

        // The field is emptied first because setText fires removeUpdate, which resets
        // whisperClearStoredKey; setting the flags afterwards keeps the clear request.
        this.whisperClearKeyButton.addActionListener(evt -> {
            this.whisperKeyField.setText("");
            this.whisperKeyTouched = true;
            this.whisperClearStoredKey = true;
        });
        this.whisperFetchButton.addActionListener(evt -> onFetchWhisperModels());
        // Any later selection change marks the microphone as chosen, including changes made by
        // code.
        this.whisperMicCombo.addActionListener(evt -> this.whisperMicTouched = true);
        // Mirror of the chat key listener for the Whisper field, without a hint refresh.
        this.whisperKeyField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent aE) {
                AiOptionsPanel.this.whisperKeyTouched = true;
                AiOptionsPanel.this.whisperClearStoredKey = false;
            }

            @Override
            public void removeUpdate(DocumentEvent aE) {
                AiOptionsPanel.this.whisperKeyTouched = true;
                AiOptionsPanel.this.whisperClearStoredKey = false;
            }

            @Override
            public void changedUpdate(DocumentEvent aE) {
                // attribute changes are ignored
            }
        });

        // Uses the preferred size computed after both tabs were added, so the panel's minimum
        // covers the full form.
        setMinimumSize(getPreferredSize());
    }

    /** Build the existing chat/LLM controls grouped in a panel. */
    private JPanel buildChatTab() {
        // Seven columns: label in column 2, field in column 4 and trailing button in column 6,
        // with dlu gaps between them; content sits on even rows 2 to 18, and the odd rows are
        // spacing.
        final FormLayout layout = new FormLayout(
                "2dlu, right:pref, 4dlu, pref:grow, 4dlu, pref, 2dlu",
                "2dlu, pref, 3dlu, pref, 2dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu,"
                        + " pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 2dlu");
        final JPanel panel = new JPanel();
        final FormBuilder fb = FormBuilder.create().layout(layout).panel(panel);
        fb.add(new JLabel("Provider:")).xy(2, 2);
        fb.add(this.providerCombo).xy(4, 2);
        fb.add(new JLabel("API Key:")).xy(2, 4);
        fb.add(this.apiKeyField).xy(4, 4);
        fb.add(this.clearKeyButton).xy(6, 4);
        fb.add(this.keyHintLabel).xyw(4, 6, 3);
        fb.add(new JLabel("API URL:")).xy(2, 8);
        fb.add(this.apiUrlField).xyw(4, 8, 3);
        fb.add(new JLabel("Model:")).xy(2, 10);
        fb.add(this.modelCombo).xy(4, 10);
        fb.add(this.fetchButton).xy(6, 10);
        fb.add(new JLabel("Max tool calls:")).xy(2, 12);
        fb.add(this.maxToolCallsSpinner).xy(4, 12);
        fb.add(new JLabel("Max tokens:")).xy(2, 14);
        fb.add(this.maxTokensSpinner).xy(4, 14);
        // Spans five columns, from the label column through the button column.
        fb.add(this.toolVerboseCheck).xyw(2, 16, 5);
        fb.add(this.statusLabel).xyw(4, 18, 3);
        return panel;
    }

    /** Build the Whisper / speech-to-text controls in a dedicated tab. */
    private JPanel buildSpeechTab() {
        // Same column scheme as the chat tab; the controls occupy even rows 2 to 18.
        final FormLayout layout = new FormLayout(
                "2dlu, right:pref, 4dlu, pref:grow, 4dlu, pref, 2dlu",
                "2dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref,"
                        + " 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 2dlu, pref, 2dlu");
        final JPanel panel = new JPanel();
        final FormBuilder fb = FormBuilder.create().layout(layout).panel(panel);
        fb.add(new JLabel("Microphone:")).xy(2, 2);
        fb.add(this.whisperMicCombo).xyw(4, 2, 3);
        fb.add(new JLabel("API Key:")).xy(2, 4);
        fb.add(this.whisperKeyField).xy(4, 4);
        fb.add(this.whisperClearKeyButton).xy(6, 4);
        fb.add(new JLabel("API URL:")).xy(2, 6);
        fb.add(this.whisperUrlField).xyw(4, 6, 3);
        fb.add(new JLabel("Model:")).xy(2, 8);
        fb.add(this.whisperModelCombo).xy(4, 8);
        fb.add(this.whisperFetchButton).xy(6, 8);
        fb.add(new JLabel("Language:")).xy(2, 10);
        fb.add(this.whisperLanguageCombo).xy(4, 10);
        fb.add(this.whisperTrimSilenceCheck).xyw(4, 12, 3);
        fb.add(new JLabel("Voice threshold (dBFS):")).xy(2, 14);
        fb.add(this.whisperVoiceThresholdSpinner).xy(4, 14);
        fb.add(this.whisperAutoSendCheck).xyw(4, 16, 3);
        fb.add(this.whisperStatusLabel).xyw(4, 18, 3);
        return panel;
    }

    /**
     * Fills the key, URL and model fields from the given provider's own slots. OpenAI uses the
     * aiOpenAi elements; the other provider uses aiAnthropicApiKey, aiAnthropicBaseUrl and
     * aiModel. The flags are reset after setText, because the document listener would otherwise
     * have marked the key as touched during a provider switch.
     */
    private void loadFromConfig(AppConfig aCfg, AiProvider aProvider) {
        final String storedKey = aProvider == AiProvider.OPENAI
                ? aCfg.aiOpenAiApiKey.get().orElse(null)
                : aCfg.aiAnthropicApiKey.get().orElse(null);
        this.apiKeyField.setText(CDT.isBlankOrNull(storedKey) ? "" : PLACEHOLDER_EXISTING);
        this.apiKeyTouched = false;
        this.clearStoredKey = false;

        String storedUrl = aProvider == AiProvider.OPENAI
                ? aCfg.aiOpenAiBaseUrl.get().orElse(null)
                : aCfg.aiAnthropicBaseUrl.get().orElse(null);
        if (CDT.isBlankOrNull(storedUrl)) {
            // A blank stored URL shows that provider's default endpoint, e.g. the Anthropic
            // messages URL when no Anthropic URL is configured.
            storedUrl = aProvider == AiProvider.OPENAI ? "https://api.openai.com/v1/chat/completions"
                    : "https://api.anthropic.com/v1/messages";
        }
        this.apiUrlField.setText(storedUrl);

        final String storedModel = aProvider == AiProvider.OPENAI
                ? aCfg.aiOpenAiModel.get().orElse(null)
                : aCfg.aiModel.get().orElse(null);
        @SuppressWarnings("unchecked")
        final DefaultComboBoxModel<String> m = (DefaultComboBoxModel<String>) this.modelCombo.getModel();
        // The list is emptied and then holds at most the stored model, so models fetched for the
        // previous provider are dropped on a switch.
        m.removeAllElements();
        if (!CDT.isBlankOrNull(storedModel)) {
            m.addElement(storedModel);
            this.modelCombo.setSelectedItem(storedModel);
        }
    }

    private AiProvider resolveInitialProvider() {
        return AiProvider.resolve();
    }

    /**
     * Returns early when the selection is null or equals lastProvider, so repeated events for the
     * provider already shown do not reload the fields and discard unsaved edits.
     */
    private void onProviderChanged() {
        final AiProvider next = (AiProvider) this.providerCombo.getSelectedItem();
        if (next == null || next == this.lastProvider) return;

        final AppConfig cfg = AppConfig.get();

        // If the user had not overridden the URL field with a custom endpoint
        // (i.e. it still showed the previous provider's default), silently
        // pre-fill the new provider's default endpoint.
        final String current = this.apiUrlField.getText().trim();
        // Computed from lastProvider before it is reassigned just below; a blank field also counts
        // as the old default. E.g. switching away from OpenAI while the field still shows the
        // OpenAI chat completions URL gives urlIsOldDefault = true. The reassignment must come
        // before refreshHints, which picks config slots by lastProvider.
        final String oldDefault = this.lastProvider == AiProvider.OPENAI
                ? "https://api.openai.com/v1/chat/completions" : "https://api.anthropic.com/v1/messages";
        final boolean urlIsOldDefault = current.equals(oldDefault) || current.isBlank();

        // Now swap provider field + load its values.
        this.lastProvider = next;
        loadFromConfig(cfg, next);
        final String nextStoredUrl = next == AiProvider.OPENAI
                ? cfg.aiOpenAiBaseUrl.get().orElse(null)
                : cfg.aiAnthropicBaseUrl.get().orElse(null);
        // Applies only when the new provider has no stored URL; loadFromConfig has then already
        // shown that provider's default, so the field ends on the new default endpoint.
        if (urlIsOldDefault && CDT.isBlankOrNull(nextStoredUrl)) {
            this.apiUrlField.setText(next == AiProvider.OPENAI
                    ? "https://api.openai.com/v1/chat/completions" : "https://api.anthropic.com/v1/messages");
        }

        // Clears a fetch result or error left over from the previous provider.
        this.statusLabel.setText(" ");
        refreshHints();
    }

    /**
     * Marks the stored key for deletion at apply time. The flags are set after the field is
     * emptied because the emptying fires removeUpdate. refreshHints then shows the fallback hint
     * and, for the non-OpenAI provider, disables Fetch because no key is present.
     */
    private void onClearKey() {
        this.apiKeyField.setText("");
        this.apiKeyTouched = true;
        this.clearStoredKey = true;
        refreshHints();
    }

    /**
     * Recomputes the key field lock, the hint text and the Fetch enablement from the current
     * widgets and config; it runs after key and URL edits, provider switches, Clear, unlocking and
     * each chat fetch result.
     */
    private void refreshHints() {
        // If the currently-active key config is overridden by VM property or env
        // var, both the field and clear button are locked and the hint explains
        // which override is in effect.
        final AppConfig cfgForKey = AppConfig.get();
        final StringConfigElement keyEl = this.lastProvider == AiProvider.OPENAI
                ? cfgForKey.aiOpenAiApiKey : cfgForKey.aiAnthropicApiKey;
        // For an overridden key, the field and Clear stay disabled, and Fetch depends only on a
        // non-empty URL and the lock, whichever provider is selected.
        if (keyEl.isOverridden()) {
            this.apiKeyField.setEnabled(false);
            this.clearKeyButton.setEnabled(false);
            this.keyHintLabel.setText(overrideHint(keyEl));
            this.fetchButton.setEnabled(!this.chatProviderLocked
                    && !this.apiUrlField.getText().trim().isEmpty());
            return;
        }
        // Re-enable in case the previous provider had a locked field.
        if (!this.chatProviderLocked) {
            // Skipped while the chat tab is locked, so the lock keeps these disabled.
            this.apiKeyField.setEnabled(true);
            this.clearKeyButton.setEnabled(true);
        }

        // Mention env-var fallback. Do not expose the actual key value anywhere.
        final String env = resolveEnvKeyName(this.lastProvider);
        // The password copy is blanked right after the check; the placeholder counts as no typed
        // key.
        final char[] pw = this.apiKeyField.getPassword();
        final boolean hasTypedKey = pw.length > 0
                && !new String(pw).equals(PLACEHOLDER_EXISTING);
        java.util.Arrays.fill(pw, ' ');

        // Hint priority: a newly typed key first, then a pending clear, then the default
        // keep-or-fallback text.
        if (hasTypedKey) {
            this.keyHintLabel.setText(
                    "Will be stored in ~/.ralsaniaDataBrowser/config.json (plain text).");
        } else if (this.clearStoredKey) {
            this.keyHintLabel.setText(
                    "Stored key will be cleared on OK (falls back to " + env + " env var).");
        } else {
            this.keyHintLabel.setText(
                    "Leave blank to keep current value or fall back to " + env
                            + " env var / VM property.");
        }

        // Fetch enabled logic: OpenAI only needs a non-empty base URL; the
        // other provider additionally needs a key.
        final boolean urlPresent = !this.apiUrlField.getText().trim().isEmpty();
        // A stored key counts only while the field is untouched, so after Clear, or after deleting
        // the placeholder, keyPresent stays false until new text is typed. E.g. for Anthropic with
        // the placeholder untouched and a stored key, Fetch is enabled; after Clear it is
        // disabled.
        final boolean keyPresent = hasTypedKey || (!this.apiKeyTouched && hasExistingStoredKey());
        final AiProvider p = (AiProvider) this.providerCombo.getSelectedItem();
        final boolean fetchOk;
        if (p == AiProvider.OPENAI) {
            // E.g. OpenAI with an empty key field and a URL still enables Fetch; onFetchModels
            // then resolves the key itself and reports when none is found.
            fetchOk = urlPresent;
        } else {
            fetchOk = urlPresent && keyPresent;
        }
        this.fetchButton.setEnabled(fetchOk);
    }

    /**
     * Reads the stored key for lastProvider straight from AppConfig, not from the field.
     */
    private boolean hasExistingStoredKey() {
        final AppConfig cfg = AppConfig.get();
        final String stored = this.lastProvider == AiProvider.OPENAI
                ? cfg.aiOpenAiApiKey.get().orElse(null)
                : cfg.aiAnthropicApiKey.get().orElse(null);
        return !CDT.isBlankOrNull(stored);
    }

    /**
     * Used only to name the variable in hint text; its value is not read here.
     */
    private static String resolveEnvKeyName(AiProvider aProvider) {
        return aProvider == AiProvider.OPENAI ? "OPENAI_API_KEY" : "ANTHROPIC_API_KEY";
    }

    /**
     * Build a hint sentence pointing the user at the override that locks
     * {@code aEl}.
     */
    private static String overrideHint(StringConfigElement aEl) {
        // The hint names the property or variable behind the override; any other source gets the
        // generic text.
        return switch (aEl.getSource()) {
            case SYSTEM_PROPERTY -> "Fixed by VM property -D"
                    + aEl.getSystemPropertyName() + " (read-only).";
            case ENVIRONMENT -> "Fixed by environment variable "
                    + aEl.getEnvVarName() + " (read-only).";
            default -> "Fixed by an override (read-only).";
        };
    }

    /** Disable {@code aField}/{@code aClearButton} and apply a tooltip when {@code aEl} is overridden. */
    private static void applyOverrideLock(JPasswordField aField, JButton aClearButton,
            StringConfigElement aEl) {
        // Applied to the Whisper key at construction; the tooltip is set to null when there is no
        // override.
        final boolean overridden = aEl.isOverridden();
        aField.setEnabled(!overridden);
        aClearButton.setEnabled(!overridden);
        aField.setToolTipText(overridden ? overrideHint(aEl) : null);
    }

    /**
     * Resolves a key, disables Fetch and shows Loading, then lists the models on the default async
     * pool of CompletableFuture. Success and failure are handled through AWTExecutor.E, and both
     * handlers call refreshHints, which re-enables the button.
     */
    private void onFetchModels() {
        final AiProvider provider = (AiProvider) this.providerCombo.getSelectedItem();
        final String url = this.apiUrlField.getText().trim();
        // Typed text takes priority; otherwise the key comes from AiAgentService.retrieveApiKey,
        // so a key that is not shown in the field can still be used. A null result stops the fetch
        // with a message.
        final String keyForFetch = effectiveKeyForFetch();
        if (keyForFetch == null) {
            this.statusLabel.setForeground(UIManager.getColor(UI_KEY_LABEL_DISABLED_FG));
            this.statusLabel.setText("Enter an API key first.");
            return;
        }
        this.fetchButton.setEnabled(false);
        this.statusLabel.setForeground(UIManager.getColor(UI_KEY_LABEL_DISABLED_FG));
        this.statusLabel.setText("Loading\u2026");

        // Provider, URL and key are captured before the async call, so edits made while loading do
        // not affect this request. LlmException is checked and cannot leave the lambda, so it is
        // wrapped in IllegalStateException.
        final var future = CompletableFuture.supplyAsync(() -> {
            try {
                return provider == AiProvider.OPENAI
                        ? ModelCatalog.listOpenAiModels(keyForFetch, url)
                        : ModelCatalog.listClaudeModels(keyForFetch, url);
            } catch (LlmException ex) {
                throw new IllegalStateException(ex);
            }
        });
        // Because exceptionallyAsync is chained after the success handler, it also receives
        // anything onFetchSuccess throws.
        AsyncSupport.fireAndForget(
                future.thenAcceptAsync(this::onFetchSuccess, AWTExecutor.E)
                        .exceptionallyAsync(this::onFetchFailure, AWTExecutor.E));
    }

    /**
     * Replaces the list with the fetched ids. E.g. if the previous selection was gpt-x and the
     * result contains it, gpt-x stays selected; otherwise the first id is chosen. An empty result
     * leaves the combo empty and reports Found 0 models.
     */
    private void onFetchSuccess(List<String> aModels) {
        @SuppressWarnings("unchecked")
        final DefaultComboBoxModel<String> m = (DefaultComboBoxModel<String>) this.modelCombo.getModel();
        final Object previouslySelected = this.modelCombo.getSelectedItem();
        m.removeAllElements();
        for (String id : aModels) {
            m.addElement(id);
        }
        // Prefer preserving prior selection if still available; otherwise pick first.
        if (previouslySelected instanceof String s && aModels.contains(s)) {
            this.modelCombo.setSelectedItem(s);
        } else if (!aModels.isEmpty()) {
            this.modelCombo.setSelectedItem(aModels.get(0));
        }
        this.statusLabel.setForeground(UIManager.getColor(UI_KEY_LABEL_DISABLED_FG));
        this.statusLabel.setText("Found " + aModels.size() + " models.");
        // Re-enables Fetch, which onFetchModels disabled.
        refreshHints();
    }

    /**
     * The throwable here is the chain's CompletionException, so one getCause() reaches the
     * IllegalStateException, whose message is the wrapped LlmException's toString().
     */
    private Void onFetchFailure(Throwable aEx) {
        final Throwable cause = aEx.getCause() != null ? aEx.getCause() : aEx;
        LOGGER.log(Level.WARNING, "Model fetch failed", cause);
        final String msg = cause.getMessage() != null ? cause.getMessage() : cause.toString();
        this.statusLabel.setForeground(new Color(180, 40, 40));
        // Messages longer than 160 characters are cut to 160 and get an ellipsis, so a
        // 300-character error shows as 161 characters; the red colour marks the failure.
        this.statusLabel.setText(msg.length() > 160 ? msg.substring(0, 160) + "\u2026" : msg);
        refreshHints();
        return null;
    }

    /**
     * Same flow as onFetchModels for the speech endpoint, but a key is always required, and the
     * handlers re-enable the Whisper button directly instead of calling refreshHints.
     */
    private void onFetchWhisperModels() {
        final String url = this.whisperUrlField.getText().trim();
        final String keyForFetch = effectiveWhisperKeyForFetch();
        if (keyForFetch == null) {
            this.whisperStatusLabel.setForeground(
                    UIManager.getColor(UI_KEY_LABEL_DISABLED_FG));
            this.whisperStatusLabel.setText("Enter a Whisper API key first.");
            return;
        }
        this.whisperFetchButton.setEnabled(false);
        this.whisperStatusLabel.setForeground(UIManager.getColor(UI_KEY_LABEL_DISABLED_FG));
        this.whisperStatusLabel.setText("Loading\u2026");

        final var future = CompletableFuture.supplyAsync(() -> {
            try {
                return ModelCatalog.listWhisperModels(keyForFetch, url);
            } catch (LlmException ex) {
                throw new IllegalStateException(ex);
            }
        });
        AsyncSupport.fireAndForget(
                future.thenAcceptAsync(this::onFetchWhisperSuccess, AWTExecutor.E)
                        .exceptionallyAsync(this::onFetchWhisperFailure, AWTExecutor.E));
    }

    /**
     * Applies the same selection rule as onFetchSuccess: keep the prior selection if it is listed,
     * else take the first id.
     */
    private void onFetchWhisperSuccess(List<String> aModels) {
        @SuppressWarnings("unchecked")
        final DefaultComboBoxModel<String> m = (DefaultComboBoxModel<String>) this.whisperModelCombo.getModel();
        final Object previouslySelected = this.whisperModelCombo.getSelectedItem();
        m.removeAllElements();
        for (String id : aModels) {
            m.addElement(id);
        }
        if (previouslySelected instanceof String s && aModels.contains(s)) {
            this.whisperModelCombo.setSelectedItem(s);
        } else if (!aModels.isEmpty()) {
            this.whisperModelCombo.setSelectedItem(aModels.get(0));
        }
        this.whisperStatusLabel.setForeground(UIManager.getColor(UI_KEY_LABEL_DISABLED_FG));
        this.whisperStatusLabel.setText("Found " + aModels.size() + " models.");
        // Re-enables the button that onFetchWhisperModels disabled.
        this.whisperFetchButton.setEnabled(true);
    }

    /**
     * Unwraps, logs and truncates exactly as onFetchFailure does.
     */
    private Void onFetchWhisperFailure(Throwable aEx) {
        final Throwable cause = aEx.getCause() != null ? aEx.getCause() : aEx;
        LOGGER.log(Level.WARNING, "Whisper model fetch failed", cause);
        final String msg = cause.getMessage() != null ? cause.getMessage() : cause.toString();
        this.whisperStatusLabel.setForeground(new Color(180, 40, 40));
        this.whisperStatusLabel.setText(msg.length() > 160 ? msg.substring(0, 160) + "\u2026" : msg);
        this.whisperFetchButton.setEnabled(true);
        return null;
    }

    /**
     * Returns typed text unless it is empty or the placeholder; otherwise it returns whatever
     * AiAgentService.retrieveWhisperApiKey yields, which may be null.
     */
    private @Nullable String effectiveWhisperKeyForFetch() {
        final char[] pw = this.whisperKeyField.getPassword();
        final String typed = new String(pw);
        java.util.Arrays.fill(pw, ' ');
        if (!typed.isEmpty() && !typed.equals(PLACEHOLDER_EXISTING)) return typed;
        return AiAgentService.retrieveWhisperApiKey();
    }

    /**
     * Key lookup for the selected provider, used only for fetching; it never writes to config.
     */
    private @Nullable String effectiveKeyForFetch() {
        final char[] pw = this.apiKeyField.getPassword();
        final String typed = new String(pw);
        java.util.Arrays.fill(pw, ' ');
        if (!typed.isEmpty() && !typed.equals(PLACEHOLDER_EXISTING)) return typed;
        final AiProvider p = (AiProvider) this.providerCombo.getSelectedItem();
        return AiAgentService.retrieveApiKey(p);
    }

    /**
     * Locks / unlocks the Chat tab fields. Callers use this while a
     * conversation is active so the user cannot swap provider, key, URL,
     * or model. The Speech tab stays editable regardless.
     */
    public void setChatProviderLocked(boolean aLocked) {
        // The flag is stored first because refreshHints, called on unlock, consults it.
        this.chatProviderLocked = aLocked;
        this.providerCombo.setEnabled(!aLocked);
        this.apiKeyField.setEnabled(!aLocked);
        this.clearKeyButton.setEnabled(!aLocked);
        this.apiUrlField.setEnabled(!aLocked);
        this.modelCombo.setEnabled(!aLocked);
        this.fetchButton.setEnabled(!aLocked);
        this.maxToolCallsSpinner.setEnabled(!aLocked);
        this.maxTokensSpinner.setEnabled(!aLocked);
        if (aLocked) {
            this.statusLabel.setForeground(UIManager.getColor(UI_KEY_LABEL_DISABLED_FG));
            this.statusLabel.setText(
                    "Chat provider fields are locked while a conversation is active."
                            + " Clear the conversation to change them.");
        } else {
            // Unlocking goes through refreshHints, so an overridden key stays disabled and Fetch
            // follows the usual key and URL rules rather than being enabled unconditionally.
            this.statusLabel.setText(" ");
            refreshHints();
        }
    }

    /** Persist user choices into AppConfig. */
    public void applyToConfig() {
        // Chat values go to the slots of the selected provider, so a key typed under one provider
        // is never saved to the other. The whole chat block is skipped while locked.
        final AppConfig cfg = AppConfig.get();

        // Chat tab - skipped while the chat provider fields are locked.
        if (!this.chatProviderLocked) {
            final AiProvider provider = (AiProvider) this.providerCombo.getSelectedItem();
            if (provider != null) {
                cfg.aiProvider.set(provider.name());
            }

            // Key write rules: a pending clear stores an empty key. A touched field that does not
            // hold the placeholder stores its text, so deleting the placeholder and typing nothing
            // also stores an empty key. An untouched field leaves the stored key as it is.
            final char[] pw = this.apiKeyField.getPassword();
            final String typed = new String(pw);
            java.util.Arrays.fill(pw, ' ');
            final boolean isPlaceholder = typed.equals(PLACEHOLDER_EXISTING);

            if (this.clearStoredKey) {
                final var keyEl = (provider == AiProvider.OPENAI)
                        ? cfg.aiOpenAiApiKey : cfg.aiAnthropicApiKey;
                keyEl.set("");
            } else if (this.apiKeyTouched && !isPlaceholder) {
                final var keyEl = (provider == AiProvider.OPENAI)
                        ? cfg.aiOpenAiApiKey : cfg.aiAnthropicApiKey;
                keyEl.set(typed);
            }

            // The URL is always written, even when unchanged.
            final String url = this.apiUrlField.getText().trim();
            final var urlEl = (provider == AiProvider.OPENAI)
                    ? cfg.aiOpenAiBaseUrl : cfg.aiAnthropicBaseUrl;
            urlEl.set(url);

            // Taken from the editor, so a typed model name that is not in the list is kept.
            final Object modelItem = this.modelCombo.getEditor().getItem();
            final String model = modelItem != null ? modelItem.toString().trim() : "";
            final var modelEl = (provider == AiProvider.OPENAI)
                    ? cfg.aiOpenAiModel : cfg.aiModel;
            modelEl.set(model);

            cfg.aiMaxToolCalls.set(((Number) this.maxToolCallsSpinner.getValue()).intValue());
            cfg.aiMaxTokens.set(((Number) this.maxTokensSpinner.getValue()).intValue());
        }
        // Saved outside the lock check; setChatProviderLocked does not disable this checkbox.
        cfg.aiToolVerbose.set(this.toolVerboseCheck.isSelected());

        // Speech tab
        final char[] wpw = this.whisperKeyField.getPassword();
        // Same three-way key rule as the chat key, using the Whisper flags.
        final String wTyped = new String(wpw);
        java.util.Arrays.fill(wpw, ' ');
        final boolean wIsPlaceholder = wTyped.equals(PLACEHOLDER_EXISTING);
        if (this.whisperClearStoredKey) {
            cfg.whisperApiKey.set("");
        } else if (this.whisperKeyTouched && !wIsPlaceholder) {
            cfg.whisperApiKey.set(wTyped);
        }

        cfg.whisperBaseUrl.set(this.whisperUrlField.getText().trim());
        final Object whisperModelItem = this.whisperModelCombo.getEditor().getItem();
        final String whisperModel = whisperModelItem != null ? whisperModelItem.toString().trim() : "";
        cfg.whisperModel.set(whisperModel);

        // The editor may return the WhisperLanguage record when an entry was picked, or a String
        // when text was typed. A picked entry yields its code directly, e.g. Auto-detect gives an
        // empty code.
        final Object langItem = this.whisperLanguageCombo.getEditor().getItem();
        final String whisperLang;
        if (langItem instanceof WhisperLanguage wl) {
            whisperLang = wl.code();
        } else if (langItem != null) {
            whisperLang = extractLanguageCode(langItem.toString());
        } else {
            whisperLang = "";
        }
        cfg.whisperLanguage.set(whisperLang);

        cfg.whisperTrimSilence.set(this.whisperTrimSilenceCheck.isSelected());
        // Always within -60..-20, because the spinner model enforces that range.
        cfg.whisperVoiceThresholdDbfs.set(
                ((Number) this.whisperVoiceThresholdSpinner.getValue()).intValue());
        cfg.aiVoiceAutoSend.set(this.whisperAutoSendCheck.isSelected());

        // Without a user change the original id is written back, so a stored microphone that is
        // not currently detected is not replaced by the first one shown. A selection that is not a
        // MicrophoneOption saves an empty id.
        if (this.whisperMicTouched) {
            final Object selected = this.whisperMicCombo.getSelectedItem();
            String micId = "";
            if (selected instanceof MicrophoneOption opt) {
                micId = opt.id();
            }
            cfg.whisperMicrophone.set(micId);
        } else {
            cfg.whisperMicrophone.set(this.originalWhisperMicId);
        }
    }

    /**
     * Recover an ISO-639-1 code from the editor text. Accepts either a bare
     * code ({@code de}), the dropdown's own {@code toString()} form
     * ({@code German (de)}), or the literal {@code Auto-detect}.
     */
    private static String extractLanguageCode(String aRaw) {
        if (aRaw == null) return "";
        final String s = aRaw.trim();
        if (s.isEmpty() || s.equalsIgnoreCase("Auto-detect")) return "";
        // Takes the text inside the last parentheses: German (de) has open 7 and close 10, giving
        // de. A bare code has no parentheses and is returned trimmed; text such as () fails close
        // > open + 1 and is returned unchanged.
        final int open = s.lastIndexOf('(');
        final int close = s.lastIndexOf(')');
        if (open >= 0 && close > open + 1) {
            return s.substring(open + 1, close).trim();
        }
        return s;
    }
}
