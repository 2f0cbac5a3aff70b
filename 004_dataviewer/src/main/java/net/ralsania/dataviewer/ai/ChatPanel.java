package net.ralsania.dataviewer.ai;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.Serial;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Element;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

import net.ralsania.ai.agent.AgentEvent;
import net.ralsania.dataviewer.ai.voice.VoiceInputController;
import net.ralsania.dataviewer.ui.AbstractView;
import net.ralsania.dataviewer.ui.AppConfig;
import net.ralsania.dataviewer.ui.IconRegistry;
import net.ralsania.dataviewer.ui.ViewerRootPane;
import net.ralsania.dataviewer.ui.region.RegionRole;

import org.jspecify.annotations.Nullable;

/// Chat UI for the AI assistant.  Layout, outer-to-inner:
///
/// - **North**: small toolbar with an options button, the chat title
///   and a status label.
/// - **Center**: chat history rendered by [ChatHtmlWriter] in a
///   [JEditorPane].  The outer scroll pane always shows the vertical
///   scrollbar and shows the horizontal one when content overflows.
/// - **South**: a wrap-styled prompt area with the send button
///   anchored to its bottom-right corner.  Both the input scroll
///   pane and the send button live in a [JLayeredPane] at
///   `DEFAULT_LAYER` and `PALETTE_LAYER` respectively, with
///   [JLayeredPane#doLayout] positioning them.  Below it sit the
///   mic / clear buttons and the token usage line.
///
/// Agent events arriving through [#onAgentEvent] are handled on the EDT.
///
/// @see AiAgentService

public final class ChatPanel extends AbstractView {

    @Serial
    private static final long serialVersionUID = 3694787302862171784L;

    @Override
    public String viewKind() { return "chat"; }

    @Override
    public RegionRole preferredRole() { return RegionRole.INFO; }

    /// LAF-refresh hook.  Also lets [ChatHtmlWriter#refreshTheme]
    /// pick up the new look and feel.  The writer is still `null`
    /// when the superclass constructor calls this.
    @Override
    public void updateUI() {
        super.updateUI();
        // The superclass constructor calls updateUI before the writer field is assigned, so the
        // null check is required.
        if (writer != null) {
            writer.refreshTheme();
        }
    }

    private static final String UI_KEY_LABEL_DISABLED_FG = "Label.disabledForeground";

    private final JEditorPane chatView;
    private final transient ChatHtmlWriter writer;
    private final JTextArea input;
    private final JButton sendButton;
    private final transient Icon sendIcon;
    private final transient Icon cancelIcon;
    private final JButton clearButton;
    private final JButton optionsButton;
    private final JButton micButton;
    private final transient Icon micReadyIcon;
    private final transient Icon micOnIcon;
    private final JLabel statusLabel;
    private final JLabel usageLabel;
    /// Inline approve/deny bar.  Hidden by default; appears between the
    /// chat view and the input area when a `ConfirmationRequired` event
    /// arrives, and is hidden again as soon as the user responds.
    private final ConfirmationBar confirmationBar;
    private final transient VoiceInputController voice;
    private final transient KeyEventDispatcher voiceKeyDispatcher;
    private boolean voiceKeyHeld;

    private @Nullable String lastToolRowId;
    private @Nullable String lastToolHumanLabel;

    private boolean busy;

    private static final String ACTION_AI_SEND = "ai-send";

    private long totalInputTokens;
    private long totalOutputTokens;
    private long totalCacheCreationTokens;
    private long totalCacheReadTokens;

    public ChatPanel() {
        super(new BorderLayout(4, 4));
        setBorder(new EmptyBorder(6, 6, 6, 6));

        IconRegistry icons = IconRegistry.getInstance();

        // Top toolbar.
        JPanel toolbar = new JPanel();
        toolbar.setLayout(new BoxLayout(toolbar, BoxLayout.X_AXIS));
        optionsButton = new JButton();
        optionsButton.setIcon(icons.getIconForName("menu"));
        optionsButton.setToolTipText("Click the menu icon (\u2630) at the top of this panel "
                + "to choose a provider and enter your API key.");
        optionsButton.addActionListener(e -> doOptions());
        toolbar.add(optionsButton);
        toolbar.add(Box.createHorizontalStrut(8));
        JLabel title = new JLabel("AI Assistant");
        title.setFont(title.getFont().deriveFont(Font.BOLD));
        toolbar.add(title);
        toolbar.add(Box.createHorizontalStrut(12));
        statusLabel = new JLabel(" ");
        statusLabel.setForeground(UIManager.getColor(UI_KEY_LABEL_DISABLED_FG));
        toolbar.add(statusLabel);
        toolbar.add(Box.createHorizontalGlue());
        add(toolbar, BorderLayout.NORTH);

        clearButton = new JButton();
        clearButton.setIcon(icons.getIconForName("ai-clear"));
        clearButton.setToolTipText("Clear the conversation. "
                + "Discards all messages and resets token counts. "
                + "The next prompt starts a fresh chat.");
        clearButton.addActionListener(e -> doClear());

        // Greeting / transcript area, rendered as HTML by ChatHtmlWriter.
        chatView = new JEditorPane() {
            @Serial
            private static final long serialVersionUID = 1L;
            /// Tracks the viewport width only while the preferred
            /// width fits, so wider content makes the outer
            /// [JScrollPane]'s horizontal scrollbar appear.
            @Override
            public boolean getScrollableTracksViewportWidth() {
                Container parent = getParent();
                if (parent == null) {
                    return true;
                }
                // This compares the editor's own preferred width, taken from its UI, against the
                // parent's current width. For example, with a 600px preferred width in a 400px
                // viewport it returns false, the view keeps 600px and the horizontal scrollbar
                // appears. With no parent it tracks the viewport.
                return getUI().getPreferredSize(this).width <= parent.getSize().width;
            }
            /// Surfaces the per-row tool tooltip on hover.  Walks up
            /// from the character element under the mouse looking for
            /// the nearest `id` attribute that has a tooltip registered
            /// in the writer — see [ChatHtmlWriter#appendTool] for how
            /// those ids are generated.  Falls back to the default
            /// tooltip when none is found.
            @Override
            public String getToolTipText(MouseEvent event) {
                // Swing calls getToolTipText on the pane at any time. Before the writer field is
                // assigned, no tool-row tooltips can be looked up.
                if (writer == null) {
                    return super.getToolTipText(event);
                }
                if (!(getDocument() instanceof HTMLDocument htmlDoc)) {
                    return super.getToolTipText(event);
                }
                // A negative position means the point maps to no model offset.
                int pos = viewToModel2D(event.getPoint());
                if (pos < 0) {
                    return super.getToolTipText(event);
                }
                Element el = htmlDoc.getCharacterElement(pos);
                // This walks from the leaf outward so the innermost element carrying an id with a
                // non-empty registered tooltip wins. Ids without a tooltip are skipped and the
                // walk continues to the parent.
                while (el != null) {
                    Object id = el.getAttributes().getAttribute(HTML.Attribute.ID);
                    if (id != null) {
                        String tip = writer.getToolTooltip(id.toString());
                        if (tip != null && !tip.isEmpty()) {
                            return tip;
                        }
                    }
                    el = el.getParentElement();
                }
                return super.getToolTipText(event);
            }
        };
        // Tooltips are only requested for components registered with
        // the ToolTipManager.
        ToolTipManager.sharedInstance().registerComponent(chatView);
        writer = new ChatHtmlWriter(chatView);
        final JScrollPane chatScroll = new JScrollPane(chatView);
        chatScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        chatScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        // Scroll 20px per wheel / arrow step.
        chatScroll.getVerticalScrollBar().setUnitIncrement(20);
        chatScroll.getHorizontalScrollBar().setUnitIncrement(20);
        chatScroll.setBorder(BorderFactory.createEtchedBorder());
        // Size the view to the viewport width whenever the viewport is
        // resized, so content is laid out against the visible width.
        chatScroll.getViewport().addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                // Width 0 occurs before the viewport is first laid out. Skipping it avoids laying
                // the HTML out at zero width.
                int w = chatScroll.getViewport().getWidth();
                if (w > 0) {
                    // Height 0 is a placeholder. The editor's preferred height is recomputed for
                    // width w on revalidate.
                    chatView.setSize(w, 0);
                    chatView.revalidate();
                }
            }
        });

        // Inline confirmation bar (above the input row).  Hidden by
        // default; appears when a tool call needs the user's approval.
        this.confirmationBar = new ConfirmationBar();
        confirmationBar.setVisible(false);

        // Bottom: input row + buttons.
        JPanel inputPanel = new JPanel(new BorderLayout(4, 4));
        input = new JTextArea(3, 20);
        input.setLineWrap(true);
        input.setWrapStyleWord(true);
        final JScrollPane inputScroll = new JScrollPane(input);

        this.voice = new VoiceInputController(new VoiceCallbacks());
        this.micReadyIcon = icons.getIconForName("mic-ready");
        this.micOnIcon = icons.getIconForName("mic-on");
        micButton = new JButton();
        micButton.setIcon(micReadyIcon);
        micButton.setToolTipText("<html>Hold to record, release to transcribe.<br>"
                + "Hotkey: Ctrl+Shift+Space (while the AI chat is visible).</html>");
        micButton.setFocusable(false);
        micButton.setEnabled(VoiceInputController.isEnabled());
        micButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                voice.press();
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                voice.release();
            }
        });

        this.sendIcon = icons.getIconForName("ai-send");
        this.cancelIcon = icons.getIconForName("ai-stop");
        sendButton = new JButton();
        sendButton.setIcon(sendIcon);
        sendButton.setToolTipText("Send the message to the AI. Disabled while the input is empty.");
        // The same button sends or cancels, depending on busy. setBusy swaps its icon and tooltip
        // to match.
        sendButton.addActionListener(e -> {
            if (busy) {
                doCancel();
            } else {
                doSend();
            }
        });
        // The button starts disabled because the input is empty. From then on it is only toggled
        // through refreshSendEnabled.
        sendButton.setEnabled(false);
        input.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) { refreshSendEnabled(); }
            @Override
            public void removeUpdate(DocumentEvent e) { refreshSendEnabled(); }
            @Override
            public void changedUpdate(DocumentEvent e) { refreshSendEnabled(); }
        });

        // Layer the input area and send button.  A JLayeredPane with
        // a doLayout override gives the input scroll pane the area
        // left of the reserved button column and places the send
        // button at the bottom-right at preferred size; the input
        // scroll pane paints first, the send button paints on top.
        final JLayeredPane inputLayered = new JLayeredPane() {
            @Serial
            private static final long serialVersionUID = 1L;
            @Override
            public void doLayout() {
                int w = getWidth();
                int h = getHeight();
                Dimension sb = sendButton.getPreferredSize();
                int margin = 6;
                // The reserved column is the button width plus a 6px margin on each side. For
                // example, a 32px button reserves 44px, so a 300px-wide pane gives the input
                // 256px. Math.max keeps the width from going negative when the pane is narrower
                // than the column.
                int reserved = sb.width + margin * 2;
                inputScroll.setBounds(0, 0, Math.max(0, w - reserved), h);
                // The button sits 6px from the right and bottom edges, overlapping the input
                // scroll pane's area in height. It is on PALETTE_LAYER so it paints above it.
                sendButton.setBounds(
                        w - sb.width - margin,
                        h - sb.height - margin,
                        sb.width, sb.height);
            }
            @Override
            public Dimension getPreferredSize() {
                Dimension d = inputScroll.getPreferredSize();
                Dimension sb = sendButton.getPreferredSize();
                // The 12 here equals margin * 2 in doLayout. The two must change together,
                // otherwise the preferred width would not fit the reserved column.
                return new Dimension(d.width + sb.width + 12,
                        Math.max(d.height, sb.height + 12));
            }
        };
        inputLayered.add(inputScroll, JLayeredPane.DEFAULT_LAYER);
        inputLayered.add(sendButton, JLayeredPane.PALETTE_LAYER);
        inputPanel.add(inputLayered, BorderLayout.CENTER);

        JPanel buttonRow = new JPanel();
        buttonRow.setLayout(new BoxLayout(buttonRow, BoxLayout.X_AXIS));
        buttonRow.add(micButton);
        buttonRow.add(Box.createHorizontalGlue());
        buttonRow.add(clearButton);
        buttonRow.add(Box.createHorizontalStrut(6));
        inputPanel.add(buttonRow, BorderLayout.SOUTH);

        // Tiny status row below the input: running token usage,
        // cumulative across the conversation.  Cleared on Clear.
        this.usageLabel = new JLabel(" ");
        usageLabel.setFont(usageLabel.getFont().deriveFont(Font.PLAIN, usageLabel.getFont().getSize() - 1f));
        usageLabel.setForeground(UIManager.getColor(UI_KEY_LABEL_DISABLED_FG));
        usageLabel.setBorder(new EmptyBorder(3, 2, 0, 2));
        updateUsageLabel();

        // South region: confirmation bar on top, then the input panel,
        // then the usage line beneath.
        JPanel southPanel = new JPanel(new BorderLayout());
        southPanel.add(confirmationBar, BorderLayout.NORTH);
        southPanel.add(inputPanel, BorderLayout.CENTER);
        southPanel.add(usageLabel, BorderLayout.SOUTH);

        JSplitPane chatSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT, chatScroll, southPanel);
        // A resize weight of 1.0 gives all extra height to the chat history. The south input area
        // keeps its preferred height.
        chatSplit.setResizeWeight(1.0);
        chatSplit.setBorder(null);
        chatSplit.setContinuousLayout(true);
        add(chatSplit, BorderLayout.CENTER);

        // Enter to send is handled by a binding on the text area so we
        // do not pick up Enter from other components.
        input.getInputMap().put(
                KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
                ACTION_AI_SEND);
        input.getActionMap().put(ACTION_AI_SEND, new AbstractAction() {
            @Serial
            private static final long serialVersionUID = 1L;
            @Override
            public void actionPerformed(ActionEvent e) {
                if (!busy) {
                    doSend();
                }
            }
        });

        // The KeyEventDispatcher fires on every key event delivered
        // to a component in this JVM, before Swing's normal
        // key-bindings processing.  Consume only the event combos
        // we care about: Ctrl+Shift+Space down (start) and Space up
        // (stop).  All other events pass through unmodified so
        // ordinary typing in the JTextArea continues to work.
        this.voiceKeyDispatcher = this::handleVoiceKeyEvent;
        // Lifecycle hook: register while the panel is showing,
        // deregister when it's hidden, since the dispatcher hears
        // every key event in the JVM.
        addHierarchyListener(e -> {
            // Other hierarchy changes, such as reparenting without a visibility change, must not
            // add the dispatcher a second time.
            if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) == 0) return;
            if (isShowing()) {
                KeyboardFocusManager.getCurrentKeyboardFocusManager()
                        .addKeyEventDispatcher(voiceKeyDispatcher);
            } else {
                KeyboardFocusManager.getCurrentKeyboardFocusManager()
                        .removeKeyEventDispatcher(voiceKeyDispatcher);
                // A Space release can no longer reach the dispatcher after it is removed. An
                // in-progress hotkey recording is therefore ended here, otherwise voiceKeyHeld
                // would stay true and the controller would keep recording.
                if (voiceKeyHeld) {
                    voiceKeyHeld = false;
                    voice.release();
                }
            }
        });

        setPreferredSize(new Dimension(420, 480));

        attachToService();
        showGreeting();
    }

    /// Routes the service's agent events to this panel (a panel made after startup attaches itself).
    public void attachToService() {
        AiAgentService svc = AiAgentService.getInstance();
        if (svc != null) {
            svc.setEventListener(this::onAgentEvent);
        }
    }

    /// Clears the conversation, as the Clear button does.
    public void clearConversation() {
        doClear();
    }

    /**
     * Returns true only for events this method consumes, which the KeyboardFocusManager then drops
     * before normal key-binding processing. Every non-Space key returns false at once, so ordinary
     * typing is never affected.
     */
    private boolean handleVoiceKeyEvent(KeyEvent event) {
        if (event.getKeyCode() != KeyEvent.VK_SPACE) return false;
        int mods = event.getModifiersEx();
        boolean ctrl = (mods & InputEvent.CTRL_DOWN_MASK) != 0;
        boolean shift = (mods & InputEvent.SHIFT_DOWN_MASK) != 0;
        if (ctrl && shift) {
            if (event.getID() == KeyEvent.KEY_PRESSED) {
                // Key auto-repeat delivers repeated KEY_PRESSED events while Space is held. The
                // voiceKeyHeld guard makes only the first one start a recording, and the repeats
                // are still consumed so no spaces reach the text area.
                if (!voiceKeyHeld) {
                    voiceKeyHeld = true;
                    voice.press();
                }
                return true;
            }
            if (event.getID() == KeyEvent.KEY_RELEASED) {
                if (voiceKeyHeld) {
                    voiceKeyHeld = false;
                    voice.release();
                }
                return true;
            }
            // KEY_TYPED with Ctrl+Shift held is not consumed here. It falls through to normal
            // processing.
            return false;
        }
        // Once we've started capturing via Ctrl+Shift+Space, the
        // Space release ends the recording even if the user has
        // already lifted Ctrl or Shift.
        if (event.getID() == KeyEvent.KEY_RELEASED && voiceKeyHeld) {
            voiceKeyHeld = false;
            voice.release();
            return true;
        }
        return false;
    }

    private void showGreeting() {
        AiAgentService svc = AiAgentService.getInstance();
        if (svc != null && svc.isConfigured()) {
            writer.appendInfo("Ready to help you.");
        } else {
            writer.appendInfo(
                    "API key not configured. Set ANTHROPIC_API_KEY as an environment variable " +
                    "or pass -Danthropic.api.key=... on the JVM command line, then restart.");
        }
    }

    /// Refresh the greeting after a configuration change.  Clears the
    /// transcript so a stale "API key not configured" warning does not
    /// remain above a now-ready greeting.  Earlier messages are cleared
    /// from the view as well by [ChatHtmlWriter#clear].
    public void refreshGreeting() {
        // The tool-row fields are cleared together with the transcript so a late completion cannot
        // target a row that no longer exists.
        writer.clear();
        lastToolRowId = null;
        lastToolHumanLabel = null;
        showGreeting();
    }

    private void doSend() {
        String text = input.getText().trim();
        if (text.isEmpty()) {
            return;
        }
        AiAgentService svc = AiAgentService.getInstance();
        if (svc == null) {
            writer.appendError("Agent service not initialized.");
            return;
        }
        if (!svc.isConfigured()) {
            writer.appendError(
                    "API key not configured. See ANTHROPIC_API_KEY or -Danthropic.api.key.");
            return;
        }
        // The input is cleared only after both service checks pass, so a failed send keeps the
        // typed text.
        input.setText("");
        writer.appendUser(text);
        // The user row is written and busy is set before submitting, so events from the service
        // arrive after the panel is in the busy state.
        setBusy(true);
        svc.submitUserMessage(text);
    }

    private void doCancel() {
        AiAgentService svc = AiAgentService.getInstance();
        if (svc != null) {
            svc.cancelCurrent();
            statusLabel.setText("Cancelling\u2026");
        }
    }

    private void doClear() {
        AiAgentService svc = AiAgentService.getInstance();
        if (svc != null) {
            svc.resetConversation();
        }
        resetConversationView();
    }

    private void doOptions() {
        ViewerRootPane vrp = ViewerRootPane.getFor(this).orElse(null);
        if (vrp == null) return;
        AiOptionsAction.openDialog(vrp);
        // Refresh tooltip state so the button reflects the current
        // locked / unlocked status after the dialog.
        refreshOptionsButtonState();
    }

    /// Adjust the Options button's tooltip so users can see at a
    /// glance whether the chat provider fields are currently locked
    /// ([AiAgentService#hasActiveConversation]).
    private void refreshOptionsButtonState() {
        AiAgentService svc = AiAgentService.getInstance();
        // The button always stays enabled; only its tooltip changes.
        optionsButton.setEnabled(true);
        if (svc != null && svc.hasActiveConversation()) {
            optionsButton.setToolTipText(
                    "Configure AI options. Chat provider fields are locked while a "
                    + "conversation is active \u2014 clear the conversation to change them.");
        } else {
            optionsButton.setToolTipText(
                    "Configure AI provider, API key, URL, and model.");
        }
    }

    private void resetConversationView() {
        writer.clear();
        lastToolRowId = null;
        lastToolHumanLabel = null;
        // Any pending approval is resolved as denied before the view is wiped, so the agent
        // waiting on it is released.
        confirmationBar.reset();
        totalInputTokens = 0L;
        totalOutputTokens = 0L;
        totalCacheCreationTokens = 0L;
        totalCacheReadTokens = 0L;
        updateUsageLabel();
        // busy is cleared before the greeting and options refresh. The options tooltip then reads
        // the service state after the reset.
        setBusy(false);
        showGreeting();
        refreshOptionsButtonState();
    }

    private void refreshSendEnabled() {
        // While busy, the button is the cancel affordance and must
        // stay enabled even though the input is empty (the message
        // field clears immediately on submit).  Otherwise gate on
        // input content.
        this.sendButton.setEnabled(busy || !this.input.getText().trim().isEmpty());
    }

    private void setBusy(boolean isBusy) {
        this.busy = isBusy;
        if (isBusy) {
            this.sendButton.setIcon(cancelIcon);
            this.sendButton.setToolTipText(
                    "Cancel the running request. "
                    + "Stops the agent loop in progress, "
                    + "keeps the conversation history so you can retry or edit the prompt.");
        } else {
            this.sendButton.setIcon(sendIcon);
            this.sendButton
                    .setToolTipText("Send the message to the AI. Disabled while the input is empty.");
        }
        refreshSendEnabled();
        this.statusLabel.setText(isBusy ? "Working\u2026" : " ");
        refreshOptionsButtonState();
    }

    /// Entry point for agent events; may be called from any thread,
    /// handling is moved onto the EDT.
    public void onAgentEvent(AgentEvent event) {
        // Every event is queued to the EDT in arrival order, so streaming chunks and completion
        // are applied in the order the service emitted them.
        SwingUtilities.invokeLater(() -> dispatch(event));
    }

    private void dispatch(AgentEvent event) {
        switch (event) {
            case AgentEvent.AgentText t -> writer.appendAgent(t.text());
            case AgentEvent.AgentTextChunk c -> {
                // beginStreaming is called before every chunk. The writer is relied on to start a
                // streaming block only when none is open.
                writer.beginStreaming();
                writer.appendStreamingChunk(c.delta());
            }
            case AgentEvent.AgentTextComplete c -> writer.endStreaming(c.fullText());
            case AgentEvent.ToolCallStarted s -> handleToolCallStarted(s);
            case AgentEvent.ToolCallCompleted fin -> handleToolCallCompleted(fin);
            // Showing a new request replaces any outstanding one without completing it. The bar
            // holds only one request at a time.
            case AgentEvent.ConfirmationRequired r -> confirmationBar.show(r);
            case AgentEvent.UsageUpdate u -> {
                // The totals are long and add per-update deltas. They are reset only by
                // resetConversationView.
                totalInputTokens += u.inputTokens();
                totalOutputTokens += u.outputTokens();
                totalCacheCreationTokens += u.cacheCreationTokens();
                totalCacheReadTokens += u.cacheReadTokens();
                updateUsageLabel();
            }
            case AgentEvent.Reconfigured ignored -> {
                // Wipe the chat view to match the service's cleared
                // conversation history.
                resetConversationView();
                micButton.setEnabled(VoiceInputController.isEnabled());
            }
            // Completed and Error both clear busy. This restores the send icon and re-evaluates
            // the button's enabled state against the current input.
            case AgentEvent.Completed ignored -> setBusy(false);
            case AgentEvent.Error err -> {
                setBusy(false);
                writer.appendError(err.message());
            }
        }
    }

    /// Appends a pending transcript row for the tool call and records
    /// its id so the matching completion can update that row.
    private void handleToolCallStarted(AgentEvent.ToolCallStarted s) {
        // Only the most recent tool row is tracked. If calls overlap, a completion updates the
        // last started row.
        this.lastToolHumanLabel = s.humanReadable();
        boolean verbose = AppConfig.get().aiToolVerbose.value();
        this.lastToolRowId =
                writer.appendTool(this.lastToolHumanLabel, "pending", verbose);
    }

    private void handleToolCallCompleted(AgentEvent.ToolCallCompleted fin) {
        // A completion with no recorded row, for example after a clear, is ignored instead of
        // adding a new row.
        if (this.lastToolRowId == null) return;
        // The label from the start event is preferred. The raw tool name is used only when no
        // human label was recorded.
        String label = this.lastToolHumanLabel != null
                ? this.lastToolHumanLabel
                : fin.toolName();
        boolean verbose = AppConfig.get().aiToolVerbose.value();
        writer.updateTool(this.lastToolRowId, label, fin.success(), fin.resultSummary(), verbose);
    }

    private void updateUsageLabel() {
        // An all-zero total shows a dash instead of "in: 0 out: 0". This is also the initial state
        // and the state after a clear.
        if (totalInputTokens == 0L && totalOutputTokens == 0L
                && totalCacheReadTokens == 0L && totalCacheCreationTokens == 0L) {
            usageLabel.setText("Tokens: \u2014");
            return;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("Tokens  in: ").append(formatCount(totalInputTokens));
        if (totalCacheReadTokens > 0) {
            sb.append("  (cached: ").append(formatCount(totalCacheReadTokens)).append(')');
        }
        if (totalCacheCreationTokens > 0) {
            sb.append("  (write: ").append(formatCount(totalCacheCreationTokens)).append(')');
        }
        sb.append("   out: ").append(formatCount(totalOutputTokens));
        usageLabel.setText(sb.toString());
    }

    private static String formatCount(long n) {
        // Locale.ROOT gives a fixed comma grouping regardless of the user's locale, for example
        // 1234567 becomes "1,234,567".
        return String.format(Locale.ROOT, "%,d", n);
    }

    /// Inline confirmation row that surfaces above the input area
    /// when a tool call is awaiting approval.  Holds a single
    /// outstanding [AgentEvent.ConfirmationRequired] at a time.
    private static final class ConfirmationBar extends JPanel {

        @Serial
        private static final long serialVersionUID = 1L;

        private final JLabel question;
        private final JButton yes;
        private final JButton no;
        /// Outstanding request.  `null` while idle.
        private transient AgentEvent.@Nullable ConfirmationRequired current;

        ConfirmationBar() {
            super(new BorderLayout(4, 4));
            setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createLineBorder(
                            UIManager.getColor("Component.borderColor"), 1),
                    new EmptyBorder(4, 8, 4, 8)));
            this.question = new JLabel(" ");
            this.yes = new JButton("Yes");
            this.no = new JButton("No");
            JPanel buttons = new JPanel();
            buttons.setLayout(new BoxLayout(buttons, BoxLayout.X_AXIS));
            buttons.add(yes);
            buttons.add(Box.createHorizontalStrut(4));
            buttons.add(no);
            add(question, BorderLayout.CENTER);
            add(buttons, BorderLayout.EAST);
            this.yes.addActionListener(e -> respond(true));
            this.no.addActionListener(e -> respond(false));
        }

        void show(AgentEvent.ConfirmationRequired request) {
            this.current = request;
            this.question.setText("Approve " + request.humanReadable() + "?");
            this.yes.setEnabled(true);
            this.no.setEnabled(true);
            setVisible(true);
            revalidate();
            repaint();
        }

        private void respond(boolean approved) {
            if (this.current != null) {
                // current is cleared after completing, so a second click cannot complete the same
                // future twice. The buttons are disabled as well.
                this.current.response().complete(approved);
                this.current = null;
            }
            this.yes.setEnabled(false);
            this.no.setEnabled(false);
            setVisible(false);
            revalidate();
            repaint();
        }

        /// Called by the panel when the conversation is cleared.
        /// Resolves any outstanding confirmation as **denied** so
        /// the waiting future doesn't block forever.
        void reset() {
            if (this.current != null) {
                this.current.response().complete(Boolean.FALSE);
                this.current = null;
            }
            setVisible(false);
        }
    }

    private final class VoiceCallbacks implements VoiceInputController.Callbacks {
        private @Nullable String originalStatusText;

        @Override
        public void onRecordingStarted() {
            // The pre-recording status, such as "Working…", is restored after transcription or an
            // error.
            this.originalStatusText = statusLabel.getText();
            micButton.setIcon(micOnIcon);
            statusLabel.setText("\u25cf Recording\u2026 0s");
            statusLabel.setForeground(new Color(0xC8, 0x28, 0x28));
        }

        @Override
        public void onRecordingTick(int elapsedSeconds) {
            statusLabel.setText("\u25cf Recording\u2026 " + elapsedSeconds + "s");
        }

        @Override
        public void onRecordingStopped() {
            micButton.setIcon(micReadyIcon);
            statusLabel.setText("Transcribing\u2026");
            statusLabel.setForeground(UIManager.getColor(UI_KEY_LABEL_DISABLED_FG));
        }

        @Override
        public void onTranscribed(String text) {
            statusLabel.setText(originalStatusText != null ? originalStatusText : " ");
            statusLabel.setForeground(UIManager.getColor(UI_KEY_LABEL_DISABLED_FG));
            // A null or whitespace-only transcript is treated as no speech, and the input text is
            // left unchanged.
            String trimmed = text == null ? "" : text.trim();
            if (trimmed.isEmpty()) {
                writer.appendInfo("(No speech detected.)");
                return;
            }
            String existing = input.getText();
            String joined;
            // The separator rule avoids a double space. For example, "hi" plus "there" gives "hi
            // there", while "hi " plus "there" gives "hi there" with no extra space.
            if (existing == null || existing.isEmpty()) {
                joined = trimmed;
            } else if (existing.endsWith(" ") || existing.endsWith("\n")) {
                joined = existing + trimmed;
            } else {
                joined = existing + " " + trimmed;
            }
            input.setText(joined);
            input.setCaretPosition(input.getDocument().getLength());
            // Auto-send goes through doSend, so the empty and configuration checks still apply to
            // the joined text. While a request is running, the text waits in the input instead.
            if (AppConfig.get().aiVoiceAutoSend.value() && !busy) {
                doSend();
            } else {
                input.requestFocusInWindow();
            }
        }

        @Override
        public void onError(@Nullable String message) {
            micButton.setIcon(micReadyIcon);
            statusLabel.setText(originalStatusText != null ? originalStatusText : " ");
            statusLabel.setForeground(UIManager.getColor(UI_KEY_LABEL_DISABLED_FG));
            // A null message is appended as-is through string concatenation.
            writer.appendError("Voice input: " + message);
        }
    }

}
