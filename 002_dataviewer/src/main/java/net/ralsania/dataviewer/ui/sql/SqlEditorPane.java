package net.ralsania.dataviewer.ui.sql;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;

import lombok.Getter;

import net.ralsania.dataviewer.ui.UIHelper;
import net.ralsania.dataviewer.ui.actions.SimpleAction;

import org.fife.ui.autocomplete.AutoCompletion;
import org.fife.ui.autocomplete.BasicCompletion;
import org.fife.ui.autocomplete.Completion;
import org.fife.ui.autocomplete.CompletionProvider;
import org.fife.ui.rsyntaxtextarea.RSyntaxDocument;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.SyntaxConstants;
import org.fife.ui.rsyntaxtextarea.Theme;
import org.fife.ui.rsyntaxtextarea.parser.AbstractParser;
import org.fife.ui.rsyntaxtextarea.parser.DefaultParseResult;
import org.fife.ui.rsyntaxtextarea.parser.DefaultParserNotice;
import org.fife.ui.rsyntaxtextarea.parser.ParseResult;
import org.fife.ui.rsyntaxtextarea.parser.ParserNotice;
import org.fife.ui.rtextarea.RTextScrollPane;
import org.jspecify.annotations.Nullable;

/**
 * The embeddable SQL window: a syntax-highlighted editing area with line numbers and a small toolbar
 * carrying the <i>Execute</i> action and a status line. The enclosing panel supplies the document listener
 * and wires the <i>Execute</i> callback. It owns no table model or grid.
 * <p>
 * The editor allows <b>free, unconstrained editing</b> — unbalanced parentheses, unclosed strings and
 * half-finished subqueries are tolerated — <em>except</em> for a few parenthesis conveniences
 * (see {@link ParenAutoPairListener}): <b>typing {@code (} inserts a matching {@code )}
 * with the caret between them</b>, <b>typing {@code )} directly before a {@code )} steps over
 * it</b>, and <kbd>Backspace</kbd> between an empty pair {@code ()} <b>removes both</b>. These
 * only consume the parenthesis keys, so any content remains free to be unbalanced. Offset-anchored
 * parser notices can be shown via {@link #setParserNotices(List)}.
 */
public final class SqlEditorPane extends JPanel {

	private static final System.Logger LOGGER = System.getLogger(SqlEditorPane.class.getName());

	private static final long serialVersionUID = 1L;

	/** Status words shown in the editor's status line. */
	public enum Status {
		OK("OK"),
		NOT_EXPRESSIBLE("Not expressible"),
		NOT_CONVERTIBLE("Not convertible"),
		PARSE_ERROR("Parse error"),
		EXECUTION_ERROR("Execution error"),
		EDITED("Edited");

		@Getter
		private final String displayText;

		Status(String aText) {
			displayText = aText;
		}
	}

	/** Callback invoked when the user triggers execution (Ctrl+Enter or the Execute button). */
	@FunctionalInterface
	public interface CommitListener {
		void commit();
	}

	@Getter
	private final RSyntaxTextArea textArea;
	@Getter
	private final RTextScrollPane scrollPane;
	@Getter
	private final JButton executeButton;
	@Getter
	private final JLabel statusLabel;

	private transient @Nullable CommitListener commitListener;
	private transient @Nullable DocumentListener docListener;

	// --- background-tint bookkeeping (see applyWarningTint / clearBackgroundTint) ---

	/** The look-and-feel text-area background, captured after the theme is applied. */
	private @Nullable Color defaultBackground;
	/** True while the warning tint is applied. */
	private boolean tintActive;

	// --- theme bookkeeping (see applyEditorTheme) ---

	/** Resource path of the theme last applied, so it is only re-applied when the theme really changes. */
	private @Nullable String lastAppliedThemeResource;

	/** Font size of the look-and-feel font last applied to the editor and gutter (< 0 = nothing applied yet). */
	private int lastAppliedFontSize = -1;

	/** Holds the offset-anchored notices shown as squiggles in the editor. */
	private final transient NoticeParser noticeParser = new NoticeParser();

	/**
	 * The auto-completion popup bound to this editor, or {@code null} if not installed. Held as a field so it can
	 * be uninstalled on re-installation and so the popup's selection can be read for the range insertion.
	 */
	@Getter
	@SuppressWarnings("ClassEscapesDefinedScope")
	private transient @Nullable AutoCompletion autoCompletion;

	/**
	 * Creates the editor pane with its toolbar and empty document. Wire the edit listener with
	 * {@link #addDocumentListener(DocumentListener)} and the execute action with
	 * {@link #setCommitListener(CommitListener)}.
	 */
	public SqlEditorPane() {
		super(new BorderLayout(0, 0));
		setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));

		// The caret stays hidden until focus shows it again; removeNotify below hides it likewise,
		// so a detached editor never keeps a visible caret.
		textArea = new CaretStoppingTextArea();
		textArea.getCaret().setVisible(false);
		textArea.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_SQL);
		textArea.setCodeFoldingEnabled(false);
		textArea.setAntiAliasingEnabled(true);
		textArea.setBracketMatchingEnabled(true);
		textArea.setHighlightCurrentLine(false);
		textArea.setTabSize(2);
		// Built-in pairing stays on alongside the paren listener, which consumes the parenthesis
		// keys first so they are not doubled.
		textArea.setInsertPairedCharacters(true);
		textArea.addKeyListener(new ParenAutoPairListener());
		textArea.addParser(noticeParser);

		scrollPane = new RTextScrollPane(textArea);
		scrollPane.setLineNumbersEnabled(true);
		scrollPane.setFoldIndicatorEnabled(false);

		// Runs after the scroll pane exists because the gutter font is resized here;
		// applyEditorTheme returns early while either field is still null.
		applyEditorTheme(); // colour scheme + Look-and-Feel-derived font size (tracks the light/dark theme)

		// Header row: Execute button + status line.
		JPanel header = new JPanel(new BorderLayout(8, 0));
		header.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
		JPanel left = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
		executeButton = new JButton("Execute");
		executeButton.setToolTipText("Apply SQL to the table (Ctrl+Enter)");
		executeButton.addActionListener(event -> fireCommit());
		left.add(executeButton);
		header.add(left, BorderLayout.WEST);
		statusLabel = new JLabel(Status.OK.getDisplayText());
		header.add(statusLabel, BorderLayout.CENTER);

		add(header, BorderLayout.NORTH);
		add(scrollPane, BorderLayout.CENTER);

		// Ctrl+Enter in the editor executes.
		KeyStroke ctrlEnter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.CTRL_DOWN_MASK);
		// WHEN_FOCUSED binds the key only while the editor has focus, so Ctrl+Enter elsewhere in
		// the window does not execute.
		textArea.getInputMap(JComponent.WHEN_FOCUSED).put(ctrlEnter, "sqlPaneCommit");
		textArea.getActionMap().put("sqlPaneCommit", new SimpleAction()
				.runOnPerform(this::fireCommit));
	}

	/**
	 * Sets the callback fired on the Execute button / Ctrl+Enter.
	 *
	 * @param aListener the execute callback
	 */
	public void setCommitListener(CommitListener aListener) {
		commitListener = aListener;
	}

	/**
	 * Attaches a document listener that survives {@link #setTextSilently(String)} (which temporarily
	 * detaches it).
	 *
	 * @param aListener the document listener
	 */
	public void addDocumentListener(DocumentListener aListener) {
		docListener = aListener;
		textArea.getDocument().addDocumentListener(aListener);
	}

	/**
	 * Replaces the editor text <i>without</i> notifying the document listener, moves the caret to the start and
	 * discards the undo history. The document listener is temporarily detached around the change so it does not
	 * self-loop.
	 *
	 * @param aText the new text ({@code null} is treated as empty)
	 */
	public void setTextSilently(String aText) {
		// Detaching first keeps the replacement from reporting an edit; the finally block
		// reattaches even if setText throws, so the listener is never lost.
		if (docListener != null) {
			textArea.getDocument().removeDocumentListener(docListener);
		}
		try {
			textArea.setText(aText == null ? "" : aText);
			textArea.setCaretPosition(0);
			// Clearing undo history after the silent replace stops Undo from restoring text that
			// was loaded rather than typed.
			textArea.discardAllEdits();
		} finally {
			if (docListener != null) {
				textArea.getDocument().addDocumentListener(docListener);
			}
		}
	}

	/** Returns the current text of the editor. */
	public String getText() {
		return textArea.getText();
	}

	/**
	 * Updates the status line.
	 *
	 * @param aStatus the status to display
	 * @param aDetail an optional qualifier/detail appended to the status (may be {@code null})
	 */
	public void setStatus(Status aStatus, @Nullable String aDetail) {
		String text = aStatus.getDisplayText();
		if (aDetail != null && !aDetail.isEmpty()) {
			text += " — " + aDetail;
		}
		statusLabel.setText(text);
	}

	/** Enables/disables editing. */
	public void setReadOnly(boolean aReadOnly) {
		textArea.setEditable(!aReadOnly);
	}

	/** Enables/disables the Execute button. */
	public void setCommitEnabled(boolean aEnabled) {
		executeButton.setEnabled(aEnabled);
	}

	/**
	 * Installs (or replaces) the auto-completion popup driven by the supplied {@link CompletionProvider}.
	 * The popup opens on {@code Ctrl+Space}; once it is visible,
	 * <b>{@code Shift+Up} / {@code Shift+Down} extend a <i>range</i> of consecutive entries</b> (each press clamps
	 * to the list bounds) and confirming inserts the whole range in one go, joined by commas. Passing {@code null}
	 * uninstalls completion. Calling this again reinstalls it with the new provider.
	 *
	 * @param aProvider the completion provider, or {@code null} to remove auto-completion
	 */
	@SuppressWarnings("ClassEscapesDefinedScope")
	public void installAutoCompletion(CompletionProvider aProvider) {
		// The old popup is uninstalled before any null check, so passing null removes completion
		// and a new provider never leaves two popups bound.
		if (autoCompletion != null) {
			autoCompletion.uninstall();
			autoCompletion = null;
		}
		if (aProvider == null) {
			return;
		}
		// Anonymous subclass to insert a selected range of entries at once (see insertCompletion).
		final AutoCompletion ac = new AutoCompletion(aProvider) {
			{
				// Keeps the popup open when the typed prefix is empty, so a full list can be shown
				// and range-selected before anything is typed.
				setHideOnNoText(false);
			}

			/**
			 * When several entries are selected in the popup list, they are read <i>live</i> from the list
			 * ({@link #readSelectedCompletions(AutoCompletion)}) and their replacement texts are joined by commas and
			 * handed to the super class inside a fresh {@link BasicCompletion}. With zero or one selected entry the
			 * given completion is passed through unchanged.
			 *
			 * @param aC                       the completion chosen as the leading entry (its provider is reused)
			 * @param aTypedParamListStartChar whether the "start a param list" char was typed
			 */
			@Override
			protected void insertCompletion(Completion aC, boolean aTypedParamListStartChar) {
				// Read the selection live from the popup list, so every selected entry is seen.
				List<Completion> selected = readSelectedCompletions(this);
				// Only a multi-entry selection is joined; for example entries A, B and C become
				// "A, B, C" inserted as one completion.
				if (selected.size() > 1) {
					String joined = selected.stream()
							.map(Completion::getReplacementText)
							.collect(Collectors.joining(", "));
					// A fresh completion carrying the chosen provider and the joined replacement text, so the
					// real entry is left untouched.
					super.insertCompletion(new BasicCompletion(aC.getProvider(), joined), aTypedParamListStartChar);
				} else {
					super.insertCompletion(aC, aTypedParamListStartChar);
				}
			}
		};
		// The shift-range bindings are installed after ac.install so the action they wrap as
		// fallback is the one already bound at that point.
		ac.setAutoActivationEnabled(false); // no automatic popup while typing
		ac.setShowDescWindow(true); // always show the description pane beside the list
		ac.setAutoCompleteSingleChoices(false); // a single choice is not inserted without the popup
		ac.setTriggerKey(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, InputEvent.CTRL_DOWN_MASK)); // manual popup
		ac.install(textArea);
		autoCompletion = ac;

		// While the popup is open, Shift+Up / Shift+Down extend a range of consecutive entries. The bindings test
		// isPopupVisible() per press and fall back to the editor's previous binding whenever the popup is closed.
		installPopupShiftSelectionBindings();

		// Let the SQL provider know the popup it is installed in.
		if (aProvider instanceof SqlCompletionProvider scp) {
			scp.setAutoCompletion(ac);
		}
	}

	//
	//	BACKGROUND TINT
	//

	/**
	 * Tints the editor background with a warning colour for the active theme ({@link #TINT_LIGHT} /
	 * {@link #TINT_DARK}). The tint survives theme changes until {@link #clearBackgroundTint()} is called.
	 */
	public void applyWarningTint() {
		// The flag is set before painting so a later applyEditorTheme re-applies the tint instead
		// of resetting it to the default background.
		tintActive = true;
		textArea.setBackground(currentTintColor());
	}

	/** Restores the default look-and-feel text-area background, removing any tint. */
	public void clearBackgroundTint() {
		tintActive = false;
		textArea.setBackground(defaultBackground);
	}

	/** Returns the warm tint for the active Look and Feel. */
	private Color currentTintColor() {
		return UIHelper.isDarkTheme() ? TINT_DARK : TINT_LIGHT;
	}

	/** Light warm wash for the light theme. */
	private static final Color TINT_LIGHT = new Color(0xFFF8E1);
	/** Dark warm tone for the dark theme. */
	private static final Color TINT_DARK = new Color(0x3A2F1C);

	/**
	 * Applies the editor colour scheme and the Look-and-Feel-derived font size, so the editor tracks the
	 * application's light/dark theme. Called at construction and whenever the Look and Feel changes
	 * (see {@link #updateUI()}); the theme is only reloaded when the theme resource or font size changed.
	 * <p>
	 * The font size comes from the Look-and-Feel label font. The L&F {@code TextArea.background} is re-read on
	 * every call and becomes the default background, and an active warning tint is re-applied on top.
	 */
	private void applyEditorTheme() {
		// JPanel's constructor calls updateUI before the final fields are assigned, so this guard
		// must stay first.
		if (textArea == null || scrollPane == null) {
			return; // called from updateUI() during super-constructor, before fields are initialised
		}
		String resource = UIHelper.isDarkTheme() ? THEME_DARK : THEME_LIGHT;
		int size = currentLnfFontSize();

		// Comparing against the last applied values avoids reloading the theme on every updateUI
		// when nothing changed.
		boolean themeChanged = !resource.equals(lastAppliedThemeResource);
		boolean sizeChanged = size != lastAppliedFontSize;
		if (themeChanged || sizeChanged) {
			// derive the code font from the L&F font size
			Font baseFont = textArea.getFont().deriveFont((float) size);
			try (InputStream in = SqlEditorPane.class.getResourceAsStream(resource)) {
				if (in != null) {
					Theme theme = Theme.load(in, baseFont);
					theme.apply(textArea);
					// The bookkeeping is updated only after a successful apply, so a missing
					// resource or a load failure is retried on the next pass.
					lastAppliedThemeResource = resource;
					lastAppliedFontSize = size;
				}
			} catch (Exception e) {
				// keep whatever was last applied; the editor remains usable
			}
			// keep the line numbers in step with the code font
			var gutter = scrollPane.getGutter();
			Font gFont = gutter.getLineNumberFont();
			if (gFont != null) {
				gutter.setLineNumberFont(gFont.deriveFont((float) size));
			}
		}
		// Re-read the L&F text-area background every pass, even when the theme and font size are unchanged.
		Color lnfTextBg = UIManager.getColor("TextArea.background");
		if (lnfTextBg != null) {
			textArea.setBackground(lnfTextBg);
		}
		// Captured before the tint is re-applied, so clearBackgroundTint restores the plain
		// look-and-feel colour and not the tint.
		defaultBackground = textArea.getBackground();
		// preserve the warning tint across the theme re-read
		if (tintActive) {
			textArea.setBackground(currentTintColor());
		}
	}

	/** Returns the font size of the current Look and Feel, used to size the editor font and gutter. */
	private static int currentLnfFontSize() {
		Object f = UIManager.get("Label.font");
		// 13 is the size used when the look and feel supplies no Label.font.
		return f instanceof Font font ? font.getSize() : 13;
	}

	@Override
	public void updateUI() {
		super.updateUI();
		applyEditorTheme();
	}

	//
	//	PARSER NOTICES
	//

	/**
	 * Replaces the offset-anchored notices the editor's parser reports — the squiggle underlines in the editor —
	 * and forces a reparse so they are shown at once.
	 *
	 * @param aNotices the notices to display (may be {@code null}; clears any existing notices)
	 */
	public void setParserNotices(List<NoticeRange> aNotices) {
		noticeParser.replaceNotices(aNotices);
		// The notice parser returns a fixed result, so it must be reparsed explicitly for the new
		// notices to show.
		textArea.forceReparsing(noticeParser);
	}

	//
	//	INTERNAL
	//

	private void fireCommit() {
		// Checking the button state makes Ctrl+Enter obey setCommitEnabled the same way the button
		// does.
		if (executeButton.isEnabled() && commitListener != null) {
			commitListener.commit();
		}
	}

	/** Guards one-time installation of the {@link PopupShiftSelectAction} bindings. */
	private boolean popupShiftBindingsInstalled;

	/**
	 * Binds {@code Shift+Up} / {@code Shift+Down} to extend the auto-completion range selection while the popup is
	 * open ({@link PopupShiftSelectAction}). The action routes to the popup only while it is visible and otherwise
	 * falls back to the action previously bound to the key, so ordinary shift-selection keeps working whenever the
	 * popup is closed. Installed only once, even when auto-completion is re-installed.
	 */
	private void installPopupShiftSelectionBindings() {
		// Binding twice would capture the first PopupShiftSelectAction as its own fallback, so
		// re-installation is skipped.
		if (popupShiftBindingsInstalled) {
			return;
		}
		popupShiftBindingsInstalled = true;
		bindPopupShiftKey(KeyEvent.VK_UP, "sqlPopupShiftUp", -1);
		bindPopupShiftKey(KeyEvent.VK_DOWN, "sqlPopupShiftDown", +1);
	}

	/** Binds {@code aKeyCode + Shift} to {@code aActionName}; the action previously bound to that keystroke is kept
	 *  as the fallback for a closed popup. */
	private void bindPopupShiftKey(int aKeyCode, String aActionName, int aDirection) {
		KeyStroke ks = KeyStroke.getKeyStroke(aKeyCode, InputEvent.SHIFT_DOWN_MASK);
		InputMap im = textArea.getInputMap(JComponent.WHEN_FOCUSED);
		ActionMap am = textArea.getActionMap();
		Object originalKey = im.get(ks);
		// The previous action is looked up before the keystroke is rebound; reading it afterwards
		// would return this pane's own action.
		@Nullable Action originalAction = originalKey != null ? am.get(originalKey) : null;
		im.put(ks, aActionName);
		am.put(aActionName, new PopupShiftSelectAction(aDirection, originalAction));
	}

	/**
	 * {@code Shift+Up} / {@code Shift+Down} handler: moves the lead of the popup's selection one entry per press,
	 * keeping the anchor, clamped to the list bounds. Never wraps; the lead is kept scrolled into view.
	 */
	private final class PopupShiftSelectAction extends AbstractAction {
		private static final long serialVersionUID = 1L;
		/** -1 = extend upward, +1 = extend downward. */
		private final int direction;
		private final transient @Nullable Action fallback;

		PopupShiftSelectAction(int aDirection, @Nullable Action aFallback) {
			direction = aDirection;
			fallback = aFallback;
		}

		@Override
		public void actionPerformed(ActionEvent aE) {
			AutoCompletion ac = autoCompletion;
			if (ac != null && ac.isPopupVisible()) {
				extendPopupSelection(ac, direction);
			} else if (fallback != null) {
				// popup closed: ordinary shift-selection stays intact
				fallback.actionPerformed(aE);
			}
		}

		private static void extendPopupSelection(AutoCompletion aAc, int aDirection) {
			JList<?> list = SqlEditorPane.findPopupList(aAc);
			if (list == null) {
				return;
			}
			int size = list.getModel().getSize();
			if (size == 0) {
				return;
			}
			int lead = list.getLeadSelectionIndex();
			int anchor = list.getAnchorSelectionIndex();
			// With no lead or anchor yet, the range starts from the first entry, so a first
			// Shift+Down selects entries 0 to 1.
			if (lead < 0) {
				lead = 0;
			}
			if (anchor < 0) {
				anchor = lead;
			}
			// clamp to the list: pressing Shift+Up at the first / Shift+Down at the last entry is a no-op
			int newLead = Math.clamp((long) lead + aDirection, 0, size - 1);
			list.setSelectionInterval(anchor, newLead); // keeps the anchor, moves the lead to the new entry
			list.ensureIndexIsVisible(newLead);
		}
	}

	/**
	 * The completion entries currently selected in {@code aAc}'s popup, read live from the popup's list — what
	 * {@code insertCompletion} inserts. Returns an empty list when the popup list cannot be found.
	 */
	private static List<Completion> readSelectedCompletions(AutoCompletion aAc) {
		JList<?> list = findPopupList(aAc);
		if (list == null) {
			return List.of();
		}
		@SuppressWarnings("unchecked")
		List<Completion> values = (List<Completion>) list.getSelectedValuesList();
		return values;
	}

	/**
	 * Reads {@link AutoCompletion}'s private popup window by reflection and locates the completion {@link JList}
	 * inside it, or {@code null} when the popup is not yet created or the field cannot be accessed (a warning is
	 * logged then). Shared by selection reading and the keyboard range extension.
	 */
	private static @Nullable JList<?> findPopupList(AutoCompletion aAc) {
		try {
			// The popup window is a private field of AutoCompletion, so its list is reached by
			// name through reflection; renaming the field in the library makes this return null.
			Field f = AutoCompletion.class.getDeclaredField("popupWindow");
			f.setAccessible(true);
			Object popup = f.get(aAc);
			if (!(popup instanceof Container c)) {
				return null;
			}
			return findFirstJList(c);
		} catch (ReflectiveOperationException ex) {
			LOGGER.log(System.Logger.Level.WARNING, "Could not access completion popup window", ex);
			return null;
		}
	}

	/** Recursively finds the first {@link JList} under {@code aContainer}, or {@code null}. */
	private static @Nullable JList<?> findFirstJList(Container aContainer) {
		for (Component child : aContainer.getComponents()) {
			if (child instanceof JList<?> list) {
				return list;
			}
			if (child instanceof Container cc) {
				JList<?> found = findFirstJList(cc);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** A text area that hides the caret when it is removed from its parent. */
	private static final class CaretStoppingTextArea extends RSyntaxTextArea {
		private static final long serialVersionUID = 1L;

		@Override
		public void removeNotify() {
			super.removeNotify();
			getCaret().setVisible(false);
		}
	}

	/**
	 * Parenthesis conveniences that never touch the content the user types inside a pair, so the query stays
	 * free to be unbalanced.
	 * <ul>
	 * <li><kbd>(</kbd>: inserts <kbd>()</kbd> and parks the caret between them.</li>
	 * <li><kbd>)</kbd> with the caret immediately before a <kbd>)</kbd>: steps over it rather than
	 * doubling it up.</li>
	 * <li><kbd>Backspace</kbd> with the caret between an empty <kbd>(</kbd> <kbd>)</kbd> pair: removes both in
	 * one keystroke.</li>
	 * </ul>
	 * In every other case the default behaviour applies. All branches are no-ops while the editor is read-only or
	 * with a selection active.
	 */
	private final class ParenAutoPairListener extends KeyAdapter {

		@Override
		public void keyTyped(KeyEvent aE) {
			// A key consumed by another listener, such as the completion popup, is left alone.
			if (!textArea.isEditable() || aE.isConsumed()) {
				return;
			}
			char c = aE.getKeyChar();
			if (c == '(') {
				pairOpenParen(aE);
			} else if (c == ')') {
				stepOverCloseParen(aE);
			}
		}

		@Override
		public void keyPressed(KeyEvent aE) {
			if (!textArea.isEditable() || aE.isConsumed()) {
				return;
			}
			// Only a bare Backspace is handled, so modified deletes such as Ctrl+Backspace keep
			// their default behaviour.
			if (aE.getKeyCode() == KeyEvent.VK_BACK_SPACE && aE.getModifiersEx() == 0) {
				if (textArea.getSelectionStart() != textArea.getSelectionEnd()) {
					return;
				}
				int pos = textArea.getCaretPosition();
				// Both a character before and one after the caret are needed; at offset 0 or at
				// the end no empty pair can surround it.
				if (pos == 0 || pos >= textArea.getDocument().getLength()) {
					return;
				}
				try {
					char prev = textArea.getDocument().getText(pos - 1, 1).charAt(0);
					char next = textArea.getDocument().getText(pos, 1).charAt(0);
					if (prev == '(' && next == ')') {
						// remove the '(' and its ')' in one backspace
						textArea.getDocument().remove(pos - 1, 2);
						aE.consume();
					}
				} catch (BadLocationException ignore) {
					// leave the default backspace handling
				}
			}
		}

		/** Inserts a {@code ()} pair at the caret and parks the caret between the parentheses; consumes the event. */
		private void pairOpenParen(KeyEvent aE) {
			if (textArea.getSelectionStart() != textArea.getSelectionEnd()) {
				return; // with a selection, keep the default (replace-selection) behaviour
			}
			try {
				int pos = textArea.getCaretPosition();
				textArea.getDocument().insertString(pos, "()", null);
				// Offset pos + 1 lies between the inserted "(" and ")", for example caret 5
				// becomes 6 with "(" at 5.
				textArea.setCaretPosition(pos + 1);
				aE.consume();
			} catch (BadLocationException ignore) {
				// leave the default handling to insert a single '('
			}
		}

		/**
		 * If the caret is immediately before a {@code )}, steps over it and consumes; otherwise falls through to the
		 * default handling so a freely-typed {@code )} is always accepted.
		 */
		private void stepOverCloseParen(KeyEvent aE) {
			if (textArea.getSelectionStart() != textArea.getSelectionEnd()) {
				return;
			}
			int pos = textArea.getCaretPosition();
			// At the end of the document there is no following character, so a typed ')' is
			// inserted normally.
			if (pos >= textArea.getDocument().getLength()) {
				return;
			}
			try {
				if (textArea.getDocument().getText(pos, 1).charAt(0) == ')') {
					textArea.setCaretPosition(pos + 1);
					aE.consume();
				}
			} catch (BadLocationException ignore) {
				// leave the default handling to insert a ')'
			}
		}
	}

	/**
	 * Funnels every document change (insert, remove, attribute change) into {@link #changed()}.
	 */
	public static abstract class AnyChangeListener implements DocumentListener {
		@Override
		public final void insertUpdate(DocumentEvent aE) {
			changed();
		}

		@Override
		public final void removeUpdate(DocumentEvent aE) {
			changed();
		}

		@Override
		public final void changedUpdate(DocumentEvent aE) {
			changed();
		}

		protected abstract void changed();
	}

	/** @see #setParserNotices(List) */
	@Getter
	public static final class NoticeRange {
		/** The start offset of the notice in the document. */
		private final int offset;
		/** The length of the noticed range in the document. */
		private final int length;
		/** The message shown for the notice. */
		private final String message;
		/** The severity of the notice ({@code null} is shown as a warning). */
		private final ParserNotice.Level level;

		public NoticeRange(int aOffset, int aLength, String aMessage, ParserNotice.Level aLevel) {
			offset = aOffset;
			length = aLength;
			message = aMessage;
			level = aLevel;
		}
	}

	//
	//	NESTED CLASSES
	//

	/**
	 * A minimal parser that simply holds a mutable set of offset-anchored notices, which the RSTA parsing
	 * framework underlines in the editor.
	 */
	private static final class NoticeParser extends AbstractParser {

		private final DefaultParseResult result = new DefaultParseResult(this);

		void replaceNotices(List<NoticeRange> aNotices) {
			result.clearNotices();
			if (aNotices == null) {
				return;
			}
			for (NoticeRange n : aNotices) {
				DefaultParserNotice notice = new DefaultParserNotice(this,
						n.getMessage(),
						0,
						n.getOffset(),
						n.getLength());
				// A notice without a level is shown as a warning.
				notice.setLevel(n.getLevel() != null ? n.getLevel() : ParserNotice.Level.WARNING);
				result.addNotice(notice);
			}
		}

		@Override
		public ParseResult parse(RSyntaxDocument aDoc, String aStyle) {
			// The document is not read; the notices from the last replaceNotices are returned as
			// they are.
			return result;
		}
	}

	/** Colour-scheme resources for the light and dark Look and Feel. */
	private static final String THEME_LIGHT = "/org/fife/ui/rsyntaxtextarea/themes/default.xml";
	private static final String THEME_DARK = "/org/fife/ui/rsyntaxtextarea/themes/dark.xml";

}
