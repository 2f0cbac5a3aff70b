package net.ralsania.dataviewer.ui;

import static java.lang.System.Logger.Level.WARNING;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Objects;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.JToolTip;
import javax.swing.JWindow;
import javax.swing.KeyStroke;
import javax.swing.LookAndFeel;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicToolTipUI;
import javax.swing.text.html.HTMLDocument;

import lombok.CustomLog;

import org.jspecify.annotations.Nullable;

/**
 * An implementation of a Java Swing tool tip UI.
 *
 * <p>This implementation behaves like a standard Java tool tip UI with support for HTML markup.
 *
 * <p>In addition, users can press a key (default is F2) to put the tool tip into 'focus' mode which
 * allows focusing the tool tip display and scroll if longer than the maximum allowed size. For long
 * tip texts, a popup with a scroll pane is displayed as soon as the key is pressed, no mouse needed
 * as the usual mouse would cursor interferes.
 *
 * <p>The following properties (here we assume the property UIPrefix to be "ToolTip.
 * ") can be customized in an installed look and feel:
 *
 * <table class="striped">
 * <caption>Tool Tip UI properties</caption>
 * <thead>
 * <tr><th scope="col"> Property string <th scope="col"> Object description <th scope="col"> Note
 * </thead>
 * <tbody>
 * <tr><th scope="row"> {@code UIPrefix.background} <td> used to configure the tip text display
 * background <td> The resulted color of this property effects the background of the tips main text
 * display
 * <tr><th scope="row"> {@code UIPrefix.foreground} <td> used to configure the tip text display
 * text color <td> The resulted color of this property effects the text color of the tips main text
 * display
 * <tr><th scope="row"> {@code UIPrefix.font} <td> used to configure the tip text display
 * font <td> The resulted font of this property effects the tips main text display
 * </tbody>
 * </table>
 * ToDo items for this UI:
 * - optimize HTML scroll-pane draw and dimension calculation for display
 * - improve display circumstances for maximum allowed tip text display size
 */
@CustomLog
public class ToolTipUI extends BasicToolTipUI {
    /**
     * The key stroke to set the permanent focus for a tool tip.
     */
    private static final KeyStroke FOCUS_KEY_STROKE = KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0);
    /**
     * The main tool tip text display background color property key.
     */
    private static final String TOOLTIP_BACKGROUND = "ToolTip.background";
    /**
     * The main tool tip text display foreground color property key.
     */
    private static final String TOOLTIP_FOREGROUND = "ToolTip.foreground";
    /**
     * The tool tip text font property key.
     */
    private static final String TOOLTIP_FONT = "ToolTip.font";
    /**
     * The current active tool tip UI instance, or {@code null}.
     */
    private static volatile @Nullable ToolTipUI activeInstance;

    /**
     * Updates the text of the currently displayed tool tip window to the given text, and performs
     * the necessary adjustments.
     *
     * @param aText the new main display text, can be {@code null}
     */
    public static void updateCurrentTipText(String aText) {
        var current = activeInstance;
        var tip = current != null ? current.toolTip : null;
        if (tip == null || !tip.isShowing()) {
            return;
        }
        apply(tip, aText);
    }

    /**
     * Like {@code updateCurrentTipText(String)} but only acts when the tool tip currently
     * showing is for exactly {@code aSource} and its current tip text equals
     * {@code aExpectedText}. Lets callers update a live tool tip without clobbering
     * a different tool tip that happens to be the active instance.
     *
     * @param aSource       the component the caller believes the active tip belongs to
     * @param aExpectedText the tip text the caller believes is currently displayed
     * @param aText         the new tool tip text
     * @return {@code true} if the tool tip was updated, {@code false} otherwise
     */
    public static boolean updateCurrentTipTextIf(Component aSource, String aExpectedText,
                                                 String aText) {
        var current = activeInstance;
        var tip = current != null ? current.toolTip : null;
        // The reference check against aSource and the equality check on the expected text together
        // stop an update meant for one tip from overwriting another that became active meanwhile.
        if (tip == null || !tip.isShowing() || tip.getComponent() != aSource
                || !aExpectedText.equals(tip.getTipText())) {
            return false;
        }
        apply(tip, aText);
        return true;
    }

    /**
     * Applies the given main display text to the given tool tip and performs the necessary
     * adjustments to the enclosing window.
     *
     * @param aTip  the tool tip to update
     * @param aText the new main display text, can be {@code null}
     */
    private static void apply(JToolTip aTip, String aText) {
        aTip.setTipText(aText);
        var wnd = SwingUtilities.getWindowAncestor(aTip);
        // Lightweight and medium-weight popups live in a layered pane rather than their own
        // JWindow, so they are resized in place instead of packed.
        if (!(wnd instanceof JWindow)) {
            resizeInPlace(aTip);
            return;
        }
        // A hidden window is neither packed nor moved; the new text is already set on the tip and
        // takes effect when it is shown again.
        if (!wnd.isVisible()) {
            return;
        }
        // Packing first lets the window take the preferred size of the new text before its bounds
        // are clamped to the screen.
        wnd.pack();
        var gd = getGraphicsDeviceFor(wnd);
        // Falls back to the window's own configuration when no screen device intersects the
        // window, which is always the case in a headless environment.
        var gc = gd != null ? gd.getDefaultConfiguration() : wnd.getGraphicsConfiguration();
        if (gc != null) {
            var screen = gc.getBounds();
            var in = Toolkit.getDefaultToolkit().getScreenInsets(gc);
            // Shrinks the device bounds by the screen insets so the window is kept clear of areas
            // such as task bars; e.g. bounds 0,0,1920x1080 with bottom inset 40 gives
            // 0,0,1920x1040.
            screen = new Rectangle(screen.x + in.left,
                    screen.y + in.top,
                    screen.width - in.left - in.right,
                    screen.height - in.top - in.bottom);
            var p = clampInto(wnd.getBounds(), screen);
            if (!p.equals(wnd.getLocation())) {
                wnd.setLocation(p);
            }
        }
    }

    /**
     * Resizes the component holding the given tool tip directly inside a {@link JLayeredPane}
     * (or the tool tip itself if there is no such pane).
     */
    private static void resizeInPlace(JToolTip aTip) {
        Component popup = aTip;
        // Climbs to the child directly below the JLayeredPane, which is the popup container whose
        // size must follow the tip.
        while (popup.getParent() != null && !(popup.getParent() instanceof JLayeredPane)) {
            popup = popup.getParent();
        }
        // Without a layered pane ancestor the top of the chain is not a popup container, so only
        // the tip itself is resized.
        var target = popup.getParent() instanceof JLayeredPane ? popup : aTip;
        target.setSize(target.getPreferredSize());
        target.validate();
        target.repaint();
    }

    /**
     * Returns the location for {@code aWindow} that keeps it inside {@code aScreen}, keeping the
     * window's original top-left corner when it already fits and pulling it back in when it would
     * stick out.
     *
     * <p>When the window is larger than the usable area in either dimension, it is anchored at the
     * corresponding top or left edge of {@code aScreen}.
     *
     * @param aWindow the window's current bounds
     * @param aScreen the screen area to stay within
     * @return the location for the window's top-left corner
     */
    static Point clampInto(Rectangle aWindow, Rectangle aScreen) {
        // If the window is wider than the usable area, the inner min yields a value below
        // aScreen.x and the outer max anchors it at the left edge; e.g. screen x=0,w=1000, window
        // x=900,w=300 gives min(900,700)=700.
        int x = Math.max(aScreen.x, Math.min(aWindow.x, aScreen.x + aScreen.width - aWindow.width));
        // Same rule vertically: a window taller than the usable height is pinned to the top edge,
        // so its top stays reachable even though its bottom is cut off.
        int y = Math.max(aScreen.y, Math.min(aWindow.y, aScreen.y + aScreen.height - aWindow.height));
        return new Point(x, y);
    }

    /**
     * Creates an instance of an implementation for a given tool tip display component.
     *
     * @param aComponent the tip display component
     * @return the user interface implementation instance
     */
    public static ComponentUI createUI(JComponent aComponent) {
        // Only exact JToolTip instances get this UI; subclasses may rely on their own layout, so
        // they receive the basic UI.
        if (aComponent != null && aComponent.getClass() == JToolTip.class) {
            return new ToolTipUI();
        }
        return BasicToolTipUI.createUI(aComponent);
    }

    /**
     * Converts a given color into CSS formatted hex color value.
     *
     * @param aColor the color to convert
     * @return the converted color
     */
    private static String asCssHex(Color aColor) {
        return ("#%02x%02x%02x").formatted(aColor.getRed(), aColor.getGreen(), aColor.getBlue());
    }

    /**
     * The tip text change handler instance.
     */
    protected final PropertyChangeListener tipTextChangeHandler = this::tipTextChanged;
    /**
     * The component property change handler instance.
     */
    protected final PropertyChangeListener cmpPropCngHandler = this::componentPropertyChange;
    /**
     * The tool tip hierarchy listener
     */
    protected final HierarchyListener tipHierarchyListener = this::toolTipHierarchyChanged;
    /**
     * The focus property change listener which is installed only for focused tip displays.
     */
    protected final PropertyChangeListener focusOwnerListener = this::focusPropChanged;
    /**
     * The tip key event listener, which is used to focus the tip popup.
     */
    protected final KeyEventDispatcher focusKeyListener = this::focusKeyListener;
    /**
     * The current tool tip text display component.
     */
    protected @Nullable JToolTip toolTip;
    /**
     * The focusable popup instance as soon as {@code FOCUS_KEY_STROKE} is pressed while tool tip
     * is already visible.
     */
    protected @Nullable Popup focusablePopup;
    /**
     * The main display text pane.
     */
    protected @Nullable JTextPane textPane;
    /**
     * The main component scroll display.
     */
    protected @Nullable JScrollPane scrollPane;
    /**
     * The focus hint display label which is only displayed if a focus popup is not yet created.
     */
    protected @Nullable JLabel focusLabel;
    /**
     * The main panel which is displayed either as part of the tool tip display window or as a
     * popup overlay as soon as {@code FOCUS_KEY_STROKE} is pressed.
     */
    protected @Nullable JPanel mainPanel;
    /**
     * {@code true} if a key event dispatcher is currently installed.
     */
    protected boolean keyEventDispatcherInstalled = false;

    @Override
    public void installUI(JComponent aC) {
        if (toolTip != null) {
            // Installing again on the same tool tip is a no-op, so repeated installUI calls do not
            // add a second main panel.
            if (toolTip == aC) {
                return;
            }
            throw new IllegalStateException("Component already installed!");
        }
        if (!(aC instanceof JToolTip ttc)) {
            throw new IllegalStateException("Not a JToolTip!");
        }
        toolTip = ttc;
        super.installUI(toolTip);
        // The main panel replaces the basic painted text, so the tip needs a layout that lets the
        // panel fill it.
        toolTip.setLayout(new BorderLayout());
        toolTip.setMinimumSize(new Dimension(200, 50));
        toolTip.add(createMainPanel(), BorderLayout.CENTER);
    }

    @Override
    protected void installListeners(JComponent aC) {
        super.installListeners(aC);
        aC.addPropertyChangeListener("tiptext", tipTextChangeHandler);
        aC.addHierarchyListener(tipHierarchyListener);
        aC.addPropertyChangeListener("component", cmpPropCngHandler);
    }

    @Override
    public void uninstallUI(JComponent aC) {
        super.uninstallUI(aC);
        toolTip = null;
    }

    @Override
    protected void uninstallListeners(JComponent aC) {
        super.uninstallListeners(aC);
        aC.removePropertyChangeListener("tiptext", tipTextChangeHandler);
        aC.removeHierarchyListener(tipHierarchyListener);
        aC.removePropertyChangeListener("component", cmpPropCngHandler);
        releaseKeyEventDispatcher();
    }

    /**
     * Creates the main panel used for the tip text display.
     *
     * @return the created tip text display panel
     */
    protected JPanel createMainPanel() {
        textPane = new JTextPane();
        textPane.setEditable(false);
        textPane.setFocusable(true);
        textPane.setBorder(null);
        LookAndFeel.installColorsAndFont(textPane, TOOLTIP_BACKGROUND, TOOLTIP_FOREGROUND,
                TOOLTIP_FONT);

        scrollPane = new JScrollPane(textPane);
        scrollPane.setBorder(null);
        LookAndFeel.installColorsAndFont(scrollPane, TOOLTIP_BACKGROUND, TOOLTIP_FOREGROUND,
                TOOLTIP_FONT);

        focusLabel = new JLabel();
        focusLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        LookAndFeel.installColorsAndFont(focusLabel, TOOLTIP_BACKGROUND, TOOLTIP_FOREGROUND,
                TOOLTIP_FONT);
        var keyName = FOCUS_KEY_STROKE.toString()
                .replace("pressed", "")
                .replace("released", "")
                .replace("  ", " ");
        focusLabel.setText("Press " + keyName.trim() + " to focus!");

        mainPanel = new JPanel(new BorderLayout());
        LookAndFeel.installColorsAndFont(mainPanel, TOOLTIP_BACKGROUND, TOOLTIP_FOREGROUND,
                TOOLTIP_FONT);
        mainPanel.setOpaque(true);
        mainPanel.setMinimumSize(new Dimension(250, 100));
        mainPanel.add(scrollPane, BorderLayout.CENTER);
        mainPanel.add(focusLabel, BorderLayout.SOUTH);

        return mainPanel;
    }

    @Override
    public Dimension getPreferredSize(JComponent aC) {
        var panel = Objects.requireNonNull(mainPanel);
        var scroll = Objects.requireNonNull(scrollPane);

        var pSize = panel.getPreferredSize();
        // Adds a fixed 20 pixel margin on each axis on top of the panel size and the tip insets.
        pSize.width += 20;
        pSize.height += 20;
        var is = aC.getInsets();
        if (is != null) {
            pSize.width += is.left + is.right;
            pSize.height += is.top + is.bottom;
        }
        if (aC.isMaximumSizeSet()) {
            var maxSize = aC.getMaximumSize();
            // When the width will be cut to the maximum, a horizontal scroll bar appears, so its
            // height is reserved first; likewise a vertical bar adds width when the height is cut.
            if (pSize.width > maxSize.width) {
                pSize.height += scroll.getHorizontalScrollBar().getPreferredSize().height;
            }
            if (pSize.height > maxSize.height) {
                pSize.width += scroll.getVerticalScrollBar().getPreferredSize().width;
            }
            // Clamping comes after the scroll bar reservation, so the reserved space may itself be
            // cut off by the maximum.
            pSize.width = Math.min(pSize.width, maxSize.width);
            pSize.height = Math.min(pSize.height, maxSize.height);
        }
        // The minimum is applied last and therefore wins over the maximum when both are set and
        // conflict.
        if (aC.isMinimumSizeSet()) {
            var minSize = aC.getMinimumSize();
            pSize.width = Math.max(pSize.width, minSize.width);
            pSize.height = Math.max(pSize.height, minSize.height);
        }
        return pSize;
    }

    /**
     * Creates the CSS body and paragraph rules for a text display text pane.
     *
     * @param aTextPane the text pane to create the rules for
     * @return the created rules
     */
    protected String createBodyRule(JTextPane aTextPane) {
        var f = aTextPane.getFont();
        var fontSize = f.getSize();
        var fontFamily = f.getFamily();
        var fgc = aTextPane.getForeground();
        var bgc = aTextPane.getBackground();
        // The second text block starts with a line separator so the body and p rules become
        // separate lines in the style sheet.
        return ("""
                body {white-space: nowrap; font-family:'%s';font-size:%dpt;color:%s;background-color:%s;}""" + """
                %np {margin-top:0px;padding-top:0px;margin-bottom:0px;padding-bottom:0px;}""").formatted(
                fontFamily, fontSize, asCssHex(fgc), asCssHex(bgc));
    }

    /**
     * Updates the current text display text as soon as the tip text changes.
     */
    protected void updateTipText() {
        var tip = Objects.requireNonNull(toolTip);
        var pane = Objects.requireNonNull(textPane);
        var panel = Objects.requireNonNull(mainPanel);
        var tipText = tip.getTipText();
        // Only text starting with "<html>", ignoring case, is rendered as HTML; null or any other
        // text is shown as plain text.
        if (tipText != null && tipText.regionMatches(true, 0, "<html>", 0, 6)) {
            pane.setContentType("text/html");
            ((HTMLDocument) pane.getDocument()).getStyleSheet().addRule(createBodyRule(pane));
        }
        else {
            pane.setContentType("text/plain");
        }
        pane.setText(tipText);
        // Resets the caret to the start so the scroll pane shows the beginning of a long text
        // instead of its end.
        pane.setCaretPosition(0);
        panel.revalidate();
        // Clearing an explicit preferred size makes the tip ask this UI again, so the size follows
        // the new text.
        tip.setPreferredSize(null);
    }

    /**
     * Opens a tip popup in focusable mode.
     */
    protected void showFocusedPopup() {
        // At most one focusable popup exists; a second press of the focus key while it is shown
        // does nothing.
        if (focusablePopup != null) {
            return;
        }
        var tip = Objects.requireNonNull(toolTip);
        var panel = Objects.requireNonNull(mainPanel);
        // The screen position of the tip's top-left corner is taken before the popup is created,
        // so the popup opens exactly where the tip was shown.
        var oldLocation = new Point(0, 0);
        SwingUtilities.convertPointToScreen(oldLocation, tip);
        var parent = tip.getComponent();
        var parentWnd = parent != null ? SwingUtilities.getWindowAncestor(parent) : null;
        var popupFactory = PopupFactory.getSharedInstance();
        var popup = popupFactory.getPopup(parentWnd, tip, oldLocation.x, oldLocation.y);
        focusablePopup = popup;
        popup.show();
        var tipWnd = SwingUtilities.getWindowAncestor(tip);
        if (tipWnd != null) {
            // Tool tip windows are normally not focusable; the text pane can only take keyboard
            // focus once this is switched on.
            tipWnd.setFocusableWindowState(true);
            // Listening on the window lets a later show of this window request focus for the text
            // pane.
            tipWnd.addHierarchyListener(tipHierarchyListener);
        }
        // Turning off the manager keeps it from hiding or replacing the tip on mouse movement
        // while the focused popup is open; hideFocusedPopup turns it back on.
        ToolTipManager.sharedInstance().setEnabled(false);
        if (focusLabel != null) {
            // The focus hint is removed once focus mode is entered and is never added back to this
            // panel.
            panel.remove(focusLabel);
        }
        KeyboardFocusManager.getCurrentKeyboardFocusManager()
                .addPropertyChangeListener(focusOwnerListener);
    }

    /**
     * Hides a focused tip popup.
     */
    protected void hideFocusedPopup() {
        if (focusablePopup == null) {
            return;
        }
        // The listener is removed before the popup hides, so focus changes caused by hiding do not
        // call back into this method.
        KeyboardFocusManager.getCurrentKeyboardFocusManager()
                .removePropertyChangeListener(focusOwnerListener);
        ToolTipManager.sharedInstance().setEnabled(true);
        var tip = toolTip;
        var tipWnd = tip != null ? SwingUtilities.getWindowAncestor(tip) : null;
        if (tipWnd != null) {
            tipWnd.removeHierarchyListener(tipHierarchyListener);
        }
        focusablePopup.hide();
        focusablePopup = null;
    }

    /**
     * Installs the tip key event listener, which will be used to open the tip popup in focusable
     * mode.
     */
    protected void registerKeyEventDispatcher() {
        if (!keyEventDispatcherInstalled) {
            // The flag keeps the dispatcher from being added twice, which would handle each key
            // event twice.
            keyEventDispatcherInstalled = true;
            KeyboardFocusManager.getCurrentKeyboardFocusManager()
                    .addKeyEventDispatcher(focusKeyListener);
        }
    }

    /**
     * Removes the previously installed tip key event lister.
     */
    protected void releaseKeyEventDispatcher() {
        // Removal runs even when the flag is false, so calling it repeatedly is harmless.
        KeyboardFocusManager.getCurrentKeyboardFocusManager()
                .removeKeyEventDispatcher(focusKeyListener);
        keyEventDispatcherInstalled = false;
    }

    /**
     * Focus (un-focus) listens for window / component un-focus changes.
     *
     * @param aEvt the focus change property event
     */
    private void focusPropChanged(PropertyChangeEvent aEvt) {
        if (aEvt == null) {
            return;
        }
        if ("activeWindow".equals(aEvt.getPropertyName())) {
            // Hide focusable tip if no window of the application is active any more.
            if (aEvt.getNewValue() == null) {
                hideFocusedPopup();
            }
            return;
        }
        if ("permanentFocusOwner".equals(aEvt.getPropertyName())) {
            // Hide focusable tip when another component gets the focus.
            var obj = aEvt.getNewValue();
            var tip = toolTip;
            // Focus moving into a component inside the tip, such as the text pane, keeps the popup
            // open.
            if (obj instanceof Component cmp && (tip != null && !tip.isAncestorOf(cmp))) {
                hideFocusedPopup();
            }
        }
    }

    /**
     * Key event listener, which is used to set focus to a tip display popup and to close the tip
     * on escape.
     *
     * @param aE the key event
     * @return {@code true} if the key event was fully handled here, {@code false} to allow further
     * key event listeners to handle the key press
     */
    private boolean focusKeyListener(KeyEvent aE) {
        var tip = toolTip;
        // A dispatcher still receiving events for a tip that is not showing means the hierarchy
        // event was missed, so it removes itself and lets the event pass.
        if (tip == null || !tip.isShowing()) {
            LOGGER.log(WARNING, "Key dispatcher not correctly removed!");
            releaseKeyEventDispatcher();
            return false;
        }
        if (aE.getKeyCode() == FOCUS_KEY_STROKE.getKeyCode() &&
                aE.getModifiersEx() == FOCUS_KEY_STROKE.getModifiers()) {
            if (aE.getID() == KeyEvent.KEY_PRESSED) {
                showFocusedPopup();
            }
            // Both press and release of the focus key are consumed so no other component sees
            // them, but only the press opens the popup.
            aE.consume();
            return true;
        }
        else if (aE.getKeyCode() == KeyEvent.VK_ESCAPE && aE.getModifiersEx() == 0) {
            if (aE.getID() == KeyEvent.KEY_PRESSED) {
                tip.setVisible(false);
                releaseKeyEventDispatcher();
                // With a focused popup, escape is fully handled here and returns true; otherwise
                // it is consumed but still returned as not handled.
                if (focusablePopup != null) {
                    hideFocusedPopup();
                    aE.consume();
                    return true;
                }
                var src = aE.getSource();
                if (src instanceof JComponent cmp) {
                    // A synthetic exit event makes the tool tip manager drop its current tip, as
                    // if the mouse had left the component.
                    ToolTipManager.sharedInstance().mouseExited(
                            new MouseEvent(cmp, MouseEvent.MOUSE_EXITED, System.currentTimeMillis(), 0, cmp.getX(),
                                    cmp.getY(), 0, false));
                }
            }
            aE.consume();
        }
        return false;
    }

    /**
     * Installs the key listener as soon as the tool tip gets shown and removes it as soon as the
     * tool tip gets hidden.
     *
     * @param aE the hierarchy event
     */
    private void toolTipHierarchyChanged(HierarchyEvent aE) {
        var cmp = aE.getComponent();
        if (cmp.isDisplayable() && cmp.isVisible()) {
            // Only the most recently shown tip receives text updates through the static methods.
            activeInstance = this;
            registerKeyEventDispatcher();
            var wnd = SwingUtilities.getWindowAncestor(textPane);
            if (wnd instanceof JWindow) {
                wnd.pack();
            }
            var pane = textPane;
            if (focusablePopup != null && pane != null) {
                // Focus is requested later because the popup window may not be able to take focus
                // during this event.
                SwingUtilities.invokeLater(pane::requestFocus);
            }
        }
        else {
            // Clears the instance only if it is still this one, so hiding an older tip cannot
            // clear a newer active one.
            if (activeInstance == this) {
                activeInstance = null;
            }
            releaseKeyEventDispatcher();
        }
    }

    /**
     * Listens for tip text updates by third party instances.
     *
     * @param aE the property change event
     */
    private void tipTextChanged(PropertyChangeEvent aE) {
        updateTipText();
    }

    /**
     * Updates the maximum tip display size as soon as the component (e.g. the panel shown tip
     * refers to) changes.
     *
     * @param aEvt the change event
     */
    private void componentPropertyChange(PropertyChangeEvent aEvt) {
        var newVal = aEvt.getNewValue();
        if (newVal instanceof Component cmp) {
            var gd = getGraphicsDeviceFor(cmp);
            var bounds = getScreenBounds(gd);
            // Without a screen that intersects the component, the earlier maximum size is kept.
            if (bounds != null) {
                var maxSize = bounds.getSize();
                // The maximum size leaves 200 pixels of width and one third of the height free;
                // e.g. a 1920x1080 screen gives 1720x720.
                maxSize.width -= 200;
                maxSize.height -= maxSize.height / 3;
                var tip = toolTip;
                if (tip != null) {
                    tip.setMaximumSize(maxSize);
                }
            }
        }
    }

    /**
     * Determines the graphics device on which a particular component {@code aComponent} is
     * visible.
     *
     * @param aComponent the component to get the graphics device for
     * @return the graphics device or {@code null} if the component is not visible on any
     * graphics device.
     */
    private static @Nullable GraphicsDevice getGraphicsDeviceFor(Component aComponent) {
        if (GraphicsEnvironment.isHeadless()) {
            return null;
        }

        var cmpBounds = aComponent.getBounds();

        var p = new Point(0, 0);
        SwingUtilities.convertPointToScreen(p, aComponent);
        // Component bounds are relative to the parent, so only the origin is replaced with its
        // screen position while the size stays the same.
        cmpBounds.x = p.x;
        cmpBounds.y = p.y;

        var ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        for (var gd : ge.getScreenDevices()) {
            var gc = gd.getDefaultConfiguration();
            var rec = gc.getBounds();
            // The first device in list order whose bounds intersect wins, even if another device
            // holds more of the component.
            if (rec.intersects(cmpBounds)) {
                return gd;
            }
        }
        return null;
    }

    /**
     * Returns the visible range of a graphics device.
     *
     * @param aScreen the screen / graphics device
     * @return the visible bounds or {@code null} if aScreen is also {@code null}
     */
    private static @Nullable Rectangle getScreenBounds(@Nullable GraphicsDevice aScreen) {
        if (aScreen == null) {
            return null;
        }
        return aScreen.getDefaultConfiguration().getBounds();
    }
}
