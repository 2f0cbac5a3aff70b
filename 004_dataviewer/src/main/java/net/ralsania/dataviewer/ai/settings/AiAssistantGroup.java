package net.ralsania.dataviewer.ai.settings;

import java.awt.Color;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.UIManager;

import net.ralsania.ai.adapter.LlmException;
import net.ralsania.datatable.help.AsyncSupport;
import net.ralsania.dataviewer.ai.AiAgentService;
import net.ralsania.dataviewer.ai.AiConfig;
import net.ralsania.dataviewer.ui.AWTExecutor;
import net.ralsania.dataviewer.ui.settings.AbstractSettingsGroup;
import net.ralsania.dataviewer.ui.settings.BlockableStore;
import net.ralsania.dataviewer.ui.settings.ConfigElementStore;
import net.ralsania.dataviewer.ui.settings.FieldBinder;
import net.ralsania.dataviewer.ui.settings.FieldKind;
import net.ralsania.dataviewer.ui.settings.FieldRow;
import net.ralsania.dataviewer.ui.settings.FieldState;
import net.ralsania.dataviewer.ui.settings.FieldStore;
import net.ralsania.dataviewer.ui.settings.MappedStore;
import net.ralsania.dataviewer.ui.settings.SettingsContext;
import net.ralsania.dataviewer.ui.settings.SettingsField;
import net.ralsania.dataviewer.ui.settings.SettingsPage;
import net.ralsania.dataviewer.ui.settings.ValueField;
import net.ralsania.dataviewer.ui.settings.pages.PageForm;

import org.jspecify.annotations.Nullable;

/**
 * The "ai" group: provider, models, fetches and keys. A change to a provider field marks the
 * assistant for reconstruction; the page plays its effect in the {@link AiRuntime} of the running
 * application.
 *
 * @hidden
 */
public final class AiAssistantGroup extends AbstractSettingsGroup {

	/** The group id. */
	public static final String ID = "ai";

	/** The "disabled while a conversation runs" text, shared with the other AI groups. */
	public static final String CONVERSATION_IN_PROGRESS = "A conversation is in progress";

	/** The escape-hatch action of the blocked provider fields. */
	public static final String NEW_CONVERSATION = "New conversation";

	private final AiRuntime runtime;

	/**
	 * Creates the group.
	 *
	 * @param aRuntime the runtime the page's effect plays on
	 */
	public AiAssistantGroup(final AiRuntime aRuntime) {
		super(ID, null, "AI Assistant", 8);
		runtime = aRuntime;
	}

	/** This group's conversation block, resolved live against the current runtime. */
	private @Nullable FieldState block() { return conversationBlock(runtime); }

	/** The "disabled while a conversation runs" state, with an escape-hatch action, or none. */
	static @Nullable FieldState conversationBlock(final AiRuntime aRuntime) {
		// The escape hatch starts a new conversation, which ends the active one and so lifts the
		// block.
		return aRuntime.conversationActive()
			? FieldState.blocked(CONVERSATION_IN_PROGRESS, NEW_CONVERSATION,
				aRuntime::newConversation)
			: null;
	}

	/** {@code aStore}, blocked while a conversation runs. */
	private <T> FieldStore<T> blockable(final FieldStore<T> aStore) {
		return new BlockableStore<>(aStore, this::block);
	}

	@Override
	public List<SettingsField<?>> fields(final SettingsContext aContext) {
		AiConfig cfg = AiConfig.over(aContext.config());
		Executor edt = aContext.edt();
		// The provider is stored as a string; an unknown stored value reads as CLAUDE, and the
		// enum name is written back.
		ValueField<AiAgentService.AiProvider> provider = new ValueField<>("ai.provider", "Provider",
			FieldKind.PREFERENCE,
			blockable(new MappedStore<>(new ConfigElementStore<>(cfg.aiProvider, "CLAUDE"),
				AiAssistantGroup::providerOf, Enum::name)),
			edt);
		ValueField<String> anthropicUrl = new ValueField<>("ai.anthropic.baseUrl", "Anthropic API URL",
			FieldKind.PREFERENCE,
			blockable(new ConfigElementStore<>(cfg.aiAnthropicBaseUrl,
				"https://api.anthropic.com/v1/messages", "https://api.anthropic.com/v1/messages",
				null, null)),
			edt);
		ValueField<String> anthropicModel = new ValueField<>("ai.model", "Anthropic model",
			FieldKind.PREFERENCE, blockable(new ConfigElementStore<>(cfg.aiModel)), edt);
		ValueField<String> anthropicKey = new ValueField<>("ai.anthropic.apiKey", "Anthropic API key",
			FieldKind.CREDENTIAL, blockable(new ConfigElementStore<>(cfg.aiAnthropicApiKey, "")),
			edt);
		ValueField<String> openAiUrl = new ValueField<>("ai.openai.baseUrl", "OpenAI API URL",
			FieldKind.PREFERENCE,
			blockable(new ConfigElementStore<>(cfg.aiOpenAiBaseUrl,
				"https://api.openai.com/v1/chat/completions",
				"https://api.openai.com/v1/chat/completions", null, null)),
			edt);
		ValueField<String> openAiModel = new ValueField<>("ai.openai.model", "OpenAI model",
			FieldKind.PREFERENCE, blockable(new ConfigElementStore<>(cfg.aiOpenAiModel)), edt);
		ValueField<String> openAiKey = new ValueField<>("ai.openai.apiKey", "OpenAI API key",
			FieldKind.CREDENTIAL, blockable(new ConfigElementStore<>(cfg.aiOpenAiApiKey, "")), edt);
		// The order of this list is a contract: createPage reads the fields by index 0 to 6, so
		// any reordering here must be mirrored there.
		return List.of(provider, anthropicUrl, anthropicModel, anthropicKey, openAiUrl, openAiModel,
			openAiKey);
	}

	/** The provider of a stored value, "claude" for an unknown one. */
	static AiAgentService.AiProvider providerOf(final String aRaw) {
		// Matching ignores case and surrounding blanks, so " OpenAI " and "gpt" both map to
		// OPENAI; anything else, including an empty string, maps to CLAUDE.
		return switch (aRaw.trim().toLowerCase(Locale.ROOT)) {
			case "openai", "gpt", "ollama" -> AiAgentService.AiProvider.OPENAI;
			default -> AiAgentService.AiProvider.CLAUDE;
		};
	}

	/** Whether the runtime must be reconstructed for these writes (every write of this group does). */
	static boolean rebuilds(final Set<SettingsField<?>> aWritten) {
		// Every field of this group feeds the provider setup, so any non-empty write set rebuilds.
		return !aWritten.isEmpty();
	}

	@Override
	public void afterSave(final Set<SettingsField<?>> aWritten) {
		if (rebuilds(aWritten)) reinitialize(runtime);
	}

	/**
	 * Applies provider changes: at once while no conversation runs, otherwise for the next one.
	 *
	 * @param aRuntime the runtime
	 */
	static void reinitialize(final AiRuntime aRuntime) {
		// Rebuilding during a conversation would replace the assistant under it, so the rebuild is
		// deferred to the next conversation.
		if (aRuntime.conversationActive()) aRuntime.reinitializeOnNextConversation();
		else aRuntime.reinitialize();
	}

	@Override
	public SettingsPage createPage(final SettingsContext aContext,
		final List<SettingsField<?>> aFields) {
		// Index 0 is the provider, 1 to 3 the Anthropic URL, model and key, 4 to 6 the OpenAI
		// ones, as built in fields.
		return new Page(runtime, (ValueField<AiAgentService.AiProvider>)aFields.get(0),
			new ProviderFields((ValueField<String>)aFields.get(1),
				(ValueField<String>)aFields.get(2), (ValueField<String>)aFields.get(3)),
			new ProviderFields((ValueField<String>)aFields.get(4),
				(ValueField<String>)aFields.get(5), (ValueField<String>)aFields.get(6)));
	}

	/** One provider's fields, in section order: URL, model, key. */
	record ProviderFields(ValueField<String> url, ValueField<String> model, ValueField<String> key) {}

	/**
	 * The page: the provider selector switches between the two provider sections, which both stay
	 * mounted, so the pending values of the inactive provider are not lost.
	 */
	static final class Page extends ConversationPage {

		/**
		 * Creates the page.
		 *
		 * @param aRuntime the runtime holding the conversation
		 * @param aProvider the provider selector field
		 * @param aClaude the Anthropic fields
		 * @param aOpenAi the OpenAI fields
		 */
		Page(final AiRuntime aRuntime, final ValueField<AiAgentService.AiProvider> aProvider,
			final ProviderFields aClaude, final ProviderFields aOpenAi) {
			super(aRuntime);
			JComboBox<AiAgentService.AiProvider> providerCombo =
				new JComboBox<>(AiAgentService.AiProvider.values());
			FieldBinder.bind(providerCombo, aProvider);
			row(new FieldRow(aProvider, providerCombo, null));
			PageForm.Section claude =
				section(() -> provider(aRuntime, AiAgentService.AiProvider.CLAUDE, "Anthropic",
					aClaude));
			PageForm.Section openAi =
				section(() -> provider(aRuntime, AiAgentService.AiProvider.OPENAI, "OpenAI",
					aOpenAi));
			note("The other provider's values stay pending too; both are saved together.");
			// Both sections stay in the form and are only hidden, so edits to the inactive
			// provider remain pending and are saved too.
			Runnable show = () -> {
				boolean isClaude = aProvider.value() == AiAgentService.AiProvider.CLAUDE;
				claude.setVisible(isClaude);
				openAi.setVisible(!isClaude);
			};
			aProvider.addListener(field -> show.run());
			// Run once so the initial visibility matches the stored provider before any change
			// event.
			show.run();
		}

		/** Builds one provider section: endpoint, model (editable + a fetch), key. */
		private void provider(final AiRuntime aRuntime, final AiAgentService.AiProvider aProvider,
			final String aTitle, final ProviderFields aFields) {
			heading(aTitle);
			JTextField url = new JTextField(50);
			FieldBinder.bind(url, aFields.url());
			row(new FieldRow(aFields.url(), url, null));
			JComboBox<String> model = new JComboBox<>(new DefaultComboBoxModel<>());
			model.setPrototypeDisplayValue(AiVoiceGroup.COMBO_PROTOTYPE);
			FieldBinder.bindEditable(model, aFields.model());
			JButton fetch = new JButton("Fetch models…");
			// Names carry the provider so the two otherwise identical buttons can be told apart.
			fetch.setName("ai.fetchModels." + aProvider.name());
			// A single space keeps the label's height reserved so the layout does not jump when
			// status text appears.
			JLabel status = new JLabel(" ");
			status.setForeground(UIManager.getColor("Label.disabledForeground"));
			JPanel modelRow = inline(model, fetch);
			FieldRow modelFieldRow = new FieldRow(aFields.model(), modelRow, null);
			row(modelFieldRow);
			addInFieldColumn(status);
			fetch.addActionListener(event -> fetchModels(aRuntime, aProvider, aFields, model,
				fetch, status, modelFieldRow));
			JPasswordField key = new JPasswordField(40);
			JButton clear = new JButton("Clear stored key");
			clear.setName("ai.clearKey." + aProvider.name());
			FieldBinder.bindCredential(key, clear, aFields.key());
			JPanel keyRow = inline(key, clear);
			row(new FieldRow(aFields.key(), keyRow, null));
			addInFieldColumn(new JLabel("Stored in ~/.ralsaniaDataBrowser/config.json (plain text);"
				+ " blank keeps the stored key, or fall back to the environment variable."));
		}

		/** Loads the provider's model list into the combo box; without a key, asks for one inline. */
		private static void fetchModels(final AiRuntime aRuntime,
			final AiAgentService.AiProvider aProvider, final ProviderFields aFields,
			final JComboBox<String> aModel, final JButton aFetch, final JLabel aStatus,
			final FieldRow aRow) {
			String url = aFields.url().value().trim();
			// A blank key field means "keep the stored key", so the fetch falls back to the key
			// the service retrieves for this provider.
			String key = aFields.key().value().isEmpty()
				? AiAgentService.retrieveApiKey(aProvider) : aFields.key().value();
			if (key == null || key.isEmpty()) {
				aStatus.setText("Enter an API key first.");
				return;
			}
			// The button stays disabled until the result or the failure handler re-enables it,
			// which prevents overlapping fetches.
			aFetch.setEnabled(false);
			aStatus.setForeground(UIManager.getColor("Label.disabledForeground"));
			aStatus.setText("Loading…");
			AsyncSupport.fireAndForget(CompletableFuture.supplyAsync(() -> {
				try {
					// The checked LlmException is wrapped so it can leave the supplier; the
					// failure handler unwraps it through getCause.
					return aRuntime.listModels(aProvider, key, url);
				} catch (LlmException aEx) {
					throw new IllegalStateException(aEx);
				}
			}).thenAcceptAsync(models -> {
				// Runs on the AWT executor because it touches Swing components.
				applyModels(models, aFields.model(), aModel);
				aStatus.setText("Found " + models.size() + " models.");
				aFetch.setEnabled(true);
				aRow.refresh();
			}, AWTExecutor.E).exceptionallyAsync(ex -> {
				// Failures arrive wrapped in a CompletionException, so the cause carries the
				// useful message.
				Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
				String msg = cause.getMessage() != null ? cause.getMessage() : cause.toString();
				aStatus.setForeground(new Color(0xB4, 0x28, 0x28));
				// Long messages are cut to 160 characters plus an ellipsis to keep the row narrow.
				aStatus.setText(msg.length() > 160 ? msg.substring(0, 160) + "…" : msg);
				aFetch.setEnabled(true);
				aRow.refresh();
				return null;
			}, AWTExecutor.E));
		}

		/**
		 * Fills the model combo box with the listed ids; the current value is kept when the list
		 * contains it, otherwise the first entry is queued.
		 */
		static void applyModels(final List<String> aModels, final ValueField<String> aField,
			final JComboBox<String> aCombo) {
			@SuppressWarnings("unchecked")
			DefaultComboBoxModel<String> m = (DefaultComboBoxModel<String>)aCombo.getModel();
			String current = aField.value();
			m.removeAllElements();
			for (String id : aModels) m.addElement(id);
			// A current value found in the list only selects it; otherwise the first id becomes a
			// pending edit, and an empty list leaves the field unchanged.
			if (aModels.contains(current)) aCombo.setSelectedItem(current);
			else if (!aModels.isEmpty()) {
				aCombo.setSelectedItem(aModels.get(0));
				aField.edit(aModels.get(0));
			}
		}
	}
}
