package net.ralsania.dataviewer.ai.settings;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import net.ralsania.ai.adapter.LlmException;
import net.ralsania.datatable.help.AsyncSupport;
import net.ralsania.dataviewer.ai.AiAgentService;
import net.ralsania.dataviewer.ai.AiConfig;
import net.ralsania.dataviewer.ai.AiFeature;
import net.ralsania.dataviewer.ai.voice.MicRecorder;
import net.ralsania.dataviewer.ui.AWTExecutor;
import net.ralsania.dataviewer.ui.settings.AbstractSettingsGroup;
import net.ralsania.dataviewer.ui.settings.BlockableStore;
import net.ralsania.dataviewer.ui.settings.ConfigElementStore;
import net.ralsania.dataviewer.ui.settings.FieldBinder;
import net.ralsania.dataviewer.ui.settings.FieldKind;
import net.ralsania.dataviewer.ui.settings.FieldRow;
import net.ralsania.dataviewer.ui.settings.SettingsContext;
import net.ralsania.dataviewer.ui.settings.SettingsField;
import net.ralsania.dataviewer.ui.settings.SettingsPage;
import net.ralsania.dataviewer.ui.settings.ValueField;
import net.ralsania.dataviewer.ui.settings.pages.PageForm;

/**
 * Voice input settings: Whisper endpoint, model, API key, language, silence trim, voice
 * threshold, microphone, auto-send, and the voice feature toggle.
 */
public final class AiVoiceGroup extends AbstractSettingsGroup {

    /** The group id the tree selects by ({@link AiSettingsGroups#VOICE_ID}). */
    public static final String ID = AiSettingsGroups.VOICE_ID;

    /** A language display entry: {@code code} empty for auto-detect, otherwise a language
     *  code shown as {@code Label (code)} - so the config stores the code, the user reads
     *  the name. */
    public record Language(String code, String label) {

        @Override
        public String toString() {
            // The empty code marks auto-detect and shows the bare label. Every other entry shows
            // as "Label (code)", which codeOf reads back.
            return code.isEmpty() ? label : label + " (" + code + ")";
        }

    }

    /** Languages offered in the language combo; the combo is editable, so other codes can
     *  be typed in. */
    public static final List<Language> LANGUAGES = List.of(
            new Language("", "Auto-detect"),
            new Language("en", "English"), new Language("de", "German"),
            new Language("fr", "French"), new Language("es", "Spanish"),
            new Language("it", "Italian"), new Language("pt", "Portuguese"),
            new Language("nl", "Dutch"), new Language("pl", "Polish"),
            new Language("ru", "Russian"), new Language("uk", "Ukrainian"),
            new Language("cs", "Czech"), new Language("sv", "Swedish"),
            new Language("da", "Danish"), new Language("fi", "Finnish"),
            new Language("no", "Norwegian"), new Language("tr", "Turkish"),
            new Language("ja", "Japanese"), new Language("zh", "Chinese"),
            new Language("ko", "Korean"), new Language("ar", "Arabic"),
            new Language("hi", "Hindi"));

    /** The live assistant the fetch-models action calls through; the runtime seam keeps the
     *  adapter's model listing below this point. */
    private final AiRuntime runtime;

    /**
     * Group id, parent, title, order.
     *
     * @param aRuntime the live assistant the fetch action calls through
     */
    public AiVoiceGroup(AiRuntime aRuntime) {
        // Order 1 under the AI root.
        super(ID, AiSettingsGroups.AI_ID, "Voice", 1);
        runtime = aRuntime;
    }

    /** Values backed by {@link AiConfig} over the context's config. */
    @Override
    public List<SettingsField<?>> fields(SettingsContext aContext) {
        // The field order here is a contract: createPage casts aFields by index 0..8. Reordering
        // or inserting a field breaks those casts.
        AiConfig cfg = AiConfig.over(aContext.config());
        Executor edt = aContext.edt();
        return List.of(
                new ValueField<>("ai.whisper.baseUrl", "Whisper API URL", FieldKind.PREFERENCE,
                        new ConfigElementStore(cfg.whisperBaseUrl,
                                "https://api.openai.com/v1/audio/transcriptions",
                                "https://api.openai.com/v1/audio/transcriptions", null, null), edt),
                new ValueField<>("ai.whisper.model", "Whisper model", FieldKind.PREFERENCE,
                        new ConfigElementStore(cfg.whisperModel), edt),
                new ValueField<>("ai.whisper.apiKey", "Whisper API key", FieldKind.CREDENTIAL,
                        new ConfigElementStore(cfg.whisperApiKey, ""), edt),
                new ValueField<>("ai.whisper.language", "Language", FieldKind.PREFERENCE,
                        new ConfigElementStore(cfg.whisperLanguage, ""), edt),
                new ValueField<>("ai.whisper.trimSilence", "Trim leading/trailing silence before upload",
                        FieldKind.PREFERENCE, new ConfigElementStore(cfg.whisperTrimSilence), edt),
                new ValueField<>("ai.whisper.voiceThresholdDbfs", "Voice threshold (dBFS)",
                        FieldKind.PREFERENCE, new ConfigElementStore(cfg.whisperVoiceThresholdDbfs), edt),
                new ValueField<>("ai.whisper.microphone", "Microphone", FieldKind.PREFERENCE,
                        new ConfigElementStore(cfg.whisperMicrophone, ""), edt),
                new ValueField<>("ai.voice.autoSend", "Auto-send after voice",
                        FieldKind.PREFERENCE, new ConfigElementStore(cfg.aiVoiceAutoSend), edt),
                new ValueField<>(AiFeature.VOICE.path(), "Voice input (microphone and Whisper)",
                        FieldKind.PREFERENCE, new BlockableStore(
                                new ConfigElementStore(cfg.feature(AiFeature.VOICE)),
                                () -> AiAssistantGroup.conversationBlock(runtime)), edt));
    }

    /** Reinitialize the assistant when the voice feature toggle was saved. */
    @Override
    public void afterSave(Set<SettingsField<?>> aWritten) {
        // Only a saved voice toggle re-initializes the assistant. Other voice settings are saved
        // without a restart.
        if (aWritten.stream().anyMatch(f -> AiFeature.VOICE.path().equals(f.id()))) {
            AiAssistantGroup.reinitialize(runtime);
        }
    }

    /**
     * The Whisper API URL, the Model row with its fetch-models action, the API key with
     * its clear control, the language combo (with Auto-detect), the silence trim, the
     * voice threshold, the microphone, auto-send and the voice toggle - the Voice page.
     */
    @Override
    public SettingsPage createPage(SettingsContext aContext, List<SettingsField<?>> aFields) {
        // These unchecked casts rely on the exact order and value types returned by fields().
        ValueField<String> url = (ValueField<String>) aFields.get(0);
        ValueField<String> model = (ValueField<String>) aFields.get(1);
        ValueField<String> key = (ValueField<String>) aFields.get(2);
        ValueField<String> language = (ValueField<String>) aFields.get(3);
        ValueField<Boolean> trim = (ValueField<Boolean>) aFields.get(4);
        ValueField<Integer> threshold = (ValueField<Integer>) aFields.get(5);
        ValueField<String> microphone = (ValueField<String>) aFields.get(6);
        ValueField<Boolean> autoSend = (ValueField<Boolean>) aFields.get(7);
        ValueField<Boolean> voiceOn = (ValueField<Boolean>) aFields.get(8);
        // The page subscribes to conversation changes so the blockable voice toggle refreshes. It
        // unsubscribes in dispose.
        ConversationPage form = new ConversationPage(runtime);
        form.text(url, 50);
        JComboBox<String> modelCombo = new JComboBox<>(new DefaultComboBoxModel<>());
        // Fixed prototype so the combo's width does not follow its contents.
        modelCombo.setPrototypeDisplayValue(COMBO_PROTOTYPE);
        FieldBinder.bindEditable(modelCombo, model);
        JButton fetch = new JButton("Fetch models…");
        fetch.setName("ai.whisper.fetchModels");
        JLabel status = new JLabel(" ");
        status.setForeground(UIManager.getColor("Label.disabledForeground"));
        JPanel modelRow = PageForm.inline(modelCombo, fetch);
        // The status label goes into the model row's field column.
        FieldRow modelFieldRow = new FieldRow(model, modelRow, null);
        // Placing the status under the combo keeps fetch messages aligned with the field instead
        // of taking a row of its own.
        form.row(modelFieldRow).addInFieldColumn(status);
        fetch.addActionListener(e -> fetchModels(
                url, key, model, modelCombo, fetch, status, modelFieldRow));
        JPasswordField keyField = new JPasswordField(40);
        JButton clear = new JButton("Clear stored key");
        clear.setName("ai.whisper.clearKey");
        FieldBinder.bindCredential(keyField, clear, key);
        JPanel keyRow = PageForm.inline(keyField, clear);
        form.row(new FieldRow(key, keyRow, null));
        JComboBox<Object> languageCombo = new JComboBox<>(LANGUAGES.toArray());
        languageCombo.setEditable(true);
        // Fixed width instead of sizing to the current selection.
        languageCombo.setPrototypeDisplayValue(COMBO_PROTOTYPE);
        // Bound before the row is added, so the combo shows the stored code from the start.
        bindLanguage(languageCombo, language);
        form.row(new FieldRow(language, languageCombo, null));
        form.check(trim)
                .spinner(threshold, -60, -20, 1);
        JComboBox<MicRecorder.MicrophoneOption> micCombo =
                new JComboBox<MicRecorder.MicrophoneOption>();
        // Devices are listed once, when the page is built. A microphone plugged in later does not
        // appear until the page is created again.
        List<MicRecorder.MicrophoneOption> mics = MicRecorder.listAvailableMicrophones();
        for (MicRecorder.MicrophoneOption opt : mics) {
            micCombo.addItem(opt);
        }
        micCombo.setRenderer(new MicrophoneRenderer());
        bindMicrophone(micCombo, mics, microphone);
        form.row(new FieldRow(microphone, micCombo, null))
                .note("A stored microphone that is not plugged in right now keeps its id "
                        + "until you choose another.")
                .check(autoSend)
                .check(voiceOn);
        return form;
    }

    /** Shows each microphone by its label. */
    private static final class MicrophoneRenderer extends DefaultListCellRenderer {
        private static final long serialVersionUID = 1L;

        @Override
        public Component getListCellRendererComponent(
                JList<?> aList, Object aValue, int aIndex, boolean aSelected, boolean aFocus) {
            super.getListCellRendererComponent(aList, aValue, aIndex, aSelected, aFocus);
            if (aValue instanceof MicRecorder.MicrophoneOption opt) {
                setText(opt.label());
            }
            return this;
        }
    }

    /**
     * Bind a microphone combo to {@code microphone}: write the selected option's {@code id}
     * into the field, and track the field so outside changes carry to the combo. A stored id
     * with no matching device shows the first option without editing the field.
     */
    static void bindMicrophone(JComboBox<MicRecorder.MicrophoneOption> aCombo,
            List<MicRecorder.MicrophoneOption> aMics, ValueField<String> aField) {
        // A one-element array acts as a mutable flag the lambdas can share. It stops the item
        // listener from writing back selections made by show.
        boolean[] syncing = { false };
        Runnable show = () -> {
            syncing[0] = true;
            try {
                String id = aField.value();
                MicRecorder.MicrophoneOption match = aMics.stream()
                        .filter(o -> o.id().equals(id)).findFirst().orElse(null);
                if (match != null) {
                    aCombo.setSelectedItem(match);
                } else if (!aMics.isEmpty()) {
                    // With no matching device, the first option is only displayed. Because syncing
                    // is set, the stored id stays unedited. With no microphones at all, the combo
                    // is left empty.
                    aCombo.setSelectedIndex(0);
                }
            } finally {
                syncing[0] = false;
            }
        };
        show.run();
        aCombo.addItemListener(ev -> {
            if (!syncing[0] && ev.getStateChange() == ItemEvent.SELECTED) {
                Object item = ev.getItem();
                if (item instanceof MicRecorder.MicrophoneOption opt) {
                    aField.edit(opt.id());
                }
            }
        });
        aField.addListener(field -> {
            // The field is re-shown only when it is not dirty, so an outside change such as an
            // import or reset reaches the combo without undoing the user's pending edit.
            if (!aField.isDirty()) {
                show.run();
            }
        });
    }

    /** Sizing prototype for the model and language combos. */
    static final String COMBO_PROTOTYPE = "n".repeat(36);

    /**
     * Bind a language combo to {@code language} (a language code, empty = auto) while showing
     * human names: the selected item writes its code into the field, and a field change
     * (import, reset) selects the matching name - falling back to the raw text in the
     * editor when the code is not in {@link #LANGUAGES}.
     */
    static void bindLanguage(JComboBox<Object> aCombo, ValueField<String> aField) {
        // Same guard as the microphone binding. It keeps show's own selection and editor updates
        // from echoing into the field.
        boolean[] syncing = { false };
        Runnable show = () -> {
            syncing[0] = true;
            try {
                String code = aField.value();
                Language match = LANGUAGES.stream()
                        .filter(l -> l.code().equalsIgnoreCase(code)).findFirst().orElse(null);
                if (match != null) {
                    aCombo.setSelectedItem(match);
                } else {
                    // An unlisted code is put straight into the editor text, so a typed code
                    // survives a reload.
                    aCombo.getEditor().setItem(code);
                }
            } finally {
                syncing[0] = false;
            }
        };
        show.run();
        // Every selection and keystroke writes the code behind the editor text into the field.
        Runnable push = () -> {
            if (syncing[0]) {
                return;
            }
            // The editor item is read rather than the selection, because typed text counts too. A
            // Language yields its code; any other text is parsed by codeOf.
            Object item = aCombo.getEditor().getItem();
            aField.edit(item instanceof Language l ? l.code()
                    : (item == null ? "" : codeOf(item.toString())));
        };
        aCombo.addItemListener(e -> push.run());
        // Document events cover typing, which fires no item event in an editable combo. The check
        // guards against an editor whose component is not a text component.
        if (aCombo.getEditor().getEditorComponent() instanceof JTextComponent t) {
            t.getDocument().addDocumentListener(new DocumentListener() {
                @Override public void insertUpdate(DocumentEvent aE) { push.run(); }
                @Override public void removeUpdate(DocumentEvent aE) { push.run(); }
                @Override public void changedUpdate(DocumentEvent aE) { push.run(); }
            });
        }
        aField.addListener(f -> {
            if (!aField.isDirty()) {
                show.run();
            }
        });
    }

    /** The stored code behind what the user typed: a combo item's text ends with
     *  {@code (code)}, so {@code French (fr)} stores {@code fr}. Empty text and Auto-detect
     *  store the empty code; other plain text (already a code) passes through. */
    static String codeOf(String aRaw) {
        String s = aRaw.trim();
        if (s.isEmpty() || s.equalsIgnoreCase("Auto-detect")) {
            return "";
        }
        // The last parentheses are used, so "X (a) (fr)" stores "fr". "()" fails the close > open
        // + 1 test, so the text passes through unchanged.
        int open = s.lastIndexOf('(');
        int close = s.lastIndexOf(')');
        // Example: "French (fr)" has open=7 and close=10, which gives "fr". A plain "fr" has no
        // parentheses and is returned as typed.
        if (open >= 0 && close > open + 1) {
            return s.substring(open + 1, close).trim();
        }
        return s;
    }

    /** Fetch the Whisper model ids off the EDT and offer them in the Model combo. */
    private void fetchModels(
            ValueField<String> aUrl, ValueField<String> aKey, ValueField<String> aModel,
            JComboBox<String> aCombo, JButton aFetch, JLabel aStatus, FieldRow aRow) {
        String url = aUrl.value().trim();
        // An empty field falls back to the stored key. A key typed but not yet saved is used as it
        // stands.
        String key = aKey.value().isEmpty()
                ? AiAgentService.retrieveWhisperApiKey()
                : aKey.value();
        if (key == null || key.isEmpty()) {
            aStatus.setText("Enter a Whisper API key first.");
            return;
        }
        // The button stays disabled until one of the two EDT stages below re-enables it, so only
        // one fetch runs at a time.
        aFetch.setEnabled(false);
        aStatus.setForeground(UIManager.getColor("Label.disabledForeground"));
        aStatus.setText("Loading…");
        AsyncSupport.fireAndForget(CompletableFuture
                .supplyAsync(() -> {
                    try {
                        return runtime.listWhisperModels(key, url);
                    } catch (LlmException ex) {
                        // The checked exception is wrapped because supplyAsync cannot throw it.
                        // The handler below unwraps it through getCause.
                        throw new IllegalStateException(ex);
                    }
                })
                .thenAcceptAsync(models -> {
                    AiAssistantGroup.Page.applyModels(
                            new ArrayList<>(models), aModel, aCombo);
                    aStatus.setText("Found " + models.size() + " models.");
                    aFetch.setEnabled(true);
                    aRow.refresh();
                }, AWTExecutor.E)
                .exceptionallyAsync(ex -> {
                    // The stage wraps the failure in a CompletionException, so the cause chain can
                    // be two deep. Only one level is unwrapped, which leaves the
                    // IllegalStateException, whose message is the LlmException's toString.
                    Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
                    String msg = cause.getMessage() != null
                            ? cause.getMessage() : cause.toString();
                    aStatus.setForeground(new Color(0xB4, 0x28, 0x28));
                    // Messages are capped at 160 characters plus an ellipsis so a long server
                    // error cannot widen the row.
                    aStatus.setText(msg.length() > 160 ? msg.substring(0, 160) + "…" : msg);
                    aFetch.setEnabled(true);
                    aRow.refresh();
                    return null;
                }, AWTExecutor.E));
    }

}
