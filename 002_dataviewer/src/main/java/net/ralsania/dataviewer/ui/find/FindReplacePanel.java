/*
 * Swing panel that collects find options from its controls, keeps a map of named feature values
 * and runs searches through an assigned IFindWorker. Every control change goes through
 * updateFeatureValue, which records the value, notifies feature listeners and, for the search text
 * with Incremental ticked, schedules an incremental find. performTask and submitFind build or take
 * a FindRequest, get a Supplier from the worker and run it with CompletableFuture.supplyAsync. A
 * handler then resets the Find/Abort buttons, writes the status line and asks the worker to
 * highlight findings. Only one search is tracked at a time, because starting a new one or changing
 * the worker first aborts the running one. showAsDialog hosts the panel in a non-modal dialog and
 * closes a Closeable worker when that dialog is closed.
 */
package net.ralsania.dataviewer.ui.find;

import com.jgoodies.common.base.Objects;
import com.jgoodies.forms.builder.FormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.io.Closeable;
import java.io.Serial;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import net.ralsania.datatable.help.AsyncSupport;
import net.ralsania.datatable.help.CDT;
import net.ralsania.dataviewer.ui.AWTExecutor;
import net.ralsania.dataviewer.ui.actions.SimpleAction;
import net.ralsania.dataviewer.ui.notification.NotificationManager;

import org.jspecify.annotations.Nullable;

/**
 * Provides a search panel. You can assign an implementation of {@link IFindWorker} to the panel to perform the actual
 * search.
 *
 */
public final class FindReplacePanel extends JPanel implements IFindAndReplaceUI {
  private static final System.Logger LOGGER = System.getLogger(FindReplacePanel.class.getName());
  @Serial
  private static final long serialVersionUID = -6127681048098639429L;
  /**
   * Used as the title of the warning notification in both completion handlers whenever a search
   * fails with anything other than a cancellation.
   */
  private static final String MSG_FIND_FAILED = "Find failed";
  final JComboBox<String> findText;
  final JCheckBox cbxWholeWords;
  final JCheckBox cbxCaseSensitive;
  final JCheckBox cbxRegExp;
  final JCheckBox cbxRestart;
  final JCheckBox cbxHighlight;
  final JCheckBox cbxIncremental;
  final JRadioButton btnForward;
  final JRadioButton btnBackward;
  final JRadioButton btnEverywhere;
  final JRadioButton btnSelecton;
  final JButton btnFind;
  final JButton btnAbort;
  final JTextField txtStatus;
  /**
   * Maps feature keys to the controls that hold them, for the generic code in setFeature,
   * getFeature and the lock methods; "direction" and "scope" are not in it because they span two
   * radio buttons each.
   */
  private final transient Map<Object, JComponent> featureMap = new HashMap<>();
  /**
   * Last value reported per feature, used by updateFeatureValue to fire change events only when a
   * value really differs; it is filled lazily, so a feature has no entry until its control first
   * reports.
   */
  private final transient Map<Object, Object> featureValueMap = new HashMap<>();
  /**
   * Dispatches each FeatureChangedEvent to every registered listener through
   * fireFeatureChangeEvent.
   */
  private final transient EventListenerHandler<IFeatureChangedListener, FeatureChangedEvent> featureChangeEventHandler =
      new EventListenerHandler<>(this::fireFeatureChangeEvent);
  private transient @Nullable IFindWorker worker;
  private transient @Nullable Runnable closeAction;
  /**
   * Nesting counter: while above zero, feature change events and incremental finds are suppressed;
   * performTask raises it while it reorders the combo box so that reordering does not trigger
   * another search.
   */
  private final transient AtomicInteger ignoreUpdates = new AtomicInteger(0);
  /**
   * Request and future of the search in progress, both null when idle; abortRunningFind cancels
   * and clears them, and the completion handlers compare against them to tell whether their own
   * search is still the current one.
   */
  private transient @Nullable FindRequest runningFindRequest;
  private transient @Nullable CompletableFuture<FindResult> runningFindFuture;
  /**
   * Dialog created by showAsDialog; cleared when that dialog is closed so the next call builds a
   * new one.
   */
  private @Nullable JDialog dialog;

  /** Initializes a new instance of this type. */
  public FindReplacePanel() {
    // Initialize all controls ...
    this.findText = new JComboBox<>();
    // Editable, so the user can type new search text; typed entries are added to the list only by
    // performTask.
    this.findText.setEditable(true);
    // Selection changes report the item as the search text; JComboBox fires the deselection of the
    // old item before the selection of the new one, so the new item is the value that remains.
    this.findText.addItemListener(this::comboItemStateChanged);
    // The editor fires an action when Enter is pressed in it, which starts a normal find.
    this.findText.getEditor().addActionListener(this::performFind);

    // The editor component is cast to JTextComponent so its document can be watched; each insert
    // or remove reports the full current text as "searchText", which drives incremental search
    // while typing.
    final var findEditorCmp = (JTextComponent) this.findText.getEditor().getEditorComponent();
    findEditorCmp.getDocument()
        .addDocumentListener(new TextFeatureDocumentListener("searchText", findEditorCmp));

    this.cbxWholeWords = new JCheckBox("Whole Words");
    this.cbxCaseSensitive = new JCheckBox("Case Sensitive");
    this.cbxRegExp = new JCheckBox("Regular Expression");
    this.cbxIncremental = new JCheckBox("Incremental");
    this.cbxHighlight = new JCheckBox("Highlight");
    this.cbxRestart = new JCheckBox("Restart");
    this.btnForward = new JRadioButton("Forward");
    this.btnBackward = new JRadioButton("Backward");
    this.btnEverywhere = new JRadioButton("All");
    this.btnSelecton = new JRadioButton("Selection");
    // Each pair sits in a ButtonGroup, so exactly one direction and one scope stay selected;
    // Forward and All are the defaults.
    final var dirGroup = new ButtonGroup();
    dirGroup.add(this.btnForward);
    dirGroup.add(this.btnBackward);
    this.btnForward.setSelected(true);
    final var scopeGroup = new ButtonGroup();
    scopeGroup.add(this.btnEverywhere);
    scopeGroup.add(this.btnSelecton);
    this.btnEverywhere.setSelected(true);
    this.btnFind = createButton("Find", this::performFind);
    this.btnAbort = createButton("Abort", this::performAbort);
    // Status line; read-only and written only through setStatus.
    this.txtStatus = new JTextField("Ready ...");
    this.txtStatus.setEditable(false);

    // Construct some helper maps.
    this.featureMap.put("searchText", this.findText);
    // Keys here must match the strings used in getFeature, createRequest and
    // checkBoxItemStateChanged.
    this.featureMap.put("caseSensitive", this.cbxCaseSensitive);
    this.featureMap.put("incremental", this.cbxIncremental);
    this.featureMap.put("regExp", this.cbxRegExp);
    this.featureMap.put("restart", this.cbxRestart);
    this.featureMap.put("wholeWords", this.cbxWholeWords);
    this.featureMap.put("highlight", this.cbxHighlight);

    // Add appropriate listeners to sync checkboxes and "real" feature values with the feature map ...
    this.cbxCaseSensitive.addItemListener(this::checkBoxItemStateChanged);
    this.cbxHighlight.addItemListener(this::checkBoxItemStateChanged);
    this.cbxIncremental.addItemListener(this::checkBoxItemStateChanged);
    this.cbxRegExp.addItemListener(this::checkBoxItemStateChanged);
    this.cbxRestart.addItemListener(this::checkBoxItemStateChanged);
    this.cbxWholeWords.addItemListener(this::checkBoxItemStateChanged);
    // Switching a radio pair fires a deselect and a select event; both handlers read the currently
    // selected button instead of the event, so both events report the same value and the second is
    // dropped by the equality check in updateFeatureValue.
    this.btnForward.addItemListener(this::directionChanged);
    this.btnBackward.addItemListener(this::directionChanged);
    this.btnEverywhere.addItemListener(this::scopeChanged);
    this.btnSelecton.addItemListener(this::scopeChanged);
    // Listeners are attached before layout, and no control changes state afterwards, so the
    // construction itself fires no feature events.
    init();

    // Register a "default" keystroke to close the panel ...
    getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
        .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "close-dialog");
    // Escape is bound for any focused control inside the panel and runs performClose, which aborts
    // the search and then runs the close action if one is set.
    getActionMap().put("close-dialog", new SimpleAction().setActionListener(this::performClose));
  }

  private void fireFeatureChangeEvent(final IFeatureChangedListener aListener, final FeatureChangedEvent aEvent) {
    aListener.featureChanged(aEvent);
  }

  @Override
  public void addFeatureChangeListener(IFeatureChangedListener aListener) {
    this.featureChangeEventHandler.addListener(aListener);
  }

  @Override
  public void removeFeatureChangeListener(IFeatureChangedListener aListener) {
    this.featureChangeEventHandler.removeListener(aListener);
  }

  /**
   * Returns silently while ignoreUpdates is positive, so programmatic combo reordering in
   * performTask reaches no listener.
   */
  void fireFeatureChange(final Object aFeature, final @Nullable Object aOldValue, final @Nullable Object aNewValue) {
    if (this.ignoreUpdates.get() > 0) {
      return;
    }
    LOGGER.log(System.Logger.Level.TRACE, "Feature {0} changed to {1}", aFeature, aNewValue);
    final FeatureChangedEvent e = new FeatureChangedEvent(this, aFeature, aOldValue, aNewValue);
    this.featureChangeEventHandler.fireEvent(e);
  }

  /**
   * Stores the new value and fires a change event only when it differs from the stored one.
   * Separately, every "searchText" report made with Incremental ticked and updates not ignored
   * queues findIncremental with invokeLater, so the combo editor finishes applying its text before
   * the request reads it.
   */
  void updateFeatureValue(final Object aFeature, final @Nullable Object aValue) {
    final var oldValue = this.featureValueMap.get(aFeature);
    if (!Objects.equals(oldValue, aValue)) {
      this.featureValueMap.put(aFeature, aValue);
      fireFeatureChange(aFeature, oldValue, aValue);
    }

    // Since this update might have come "from elsewhere" we assume that the value of this feature has changed but the
    // control was not updated (this call comes from the controls listeners).
    if (this.ignoreUpdates.get() == 0 && "searchText".equals(aFeature) && this.cbxIncremental.isSelected()) {
      // We must postpone the find action until the controls internal changes were applied!
      SwingUtilities.invokeLater(this::findIncremental);
    }
  }

  /**
   * Runs through performTask like a normal find; the running search, if any, is aborted first, so
   * fast typing keeps only the search for the latest text.
   */
  void findIncremental() {
    performTask(SearchTask.FIND_INCREMENTAL);
  }

  @Override
  public List<Object> getSupportedFeatures() {
    // Includes "replaceText", "direction" and "scope", which have no entry in featureMap;
    // getFeature answers "replaceText" with null because no control in this panel holds it.
    return Arrays.asList(new Object[] {"caseSensitive", "direction", "highlight",
        "incremental", "regExp", "replaceText",
        "restart", "scope", "searchText",
        "wholeWords"});
  }

  /**
   * Assigns a new worker to this control. Aborts the running find task if any.
   *
   * @param aWorker
   *          The worker to be assigned. Use null to remove current worker.
   */
  public void setWorker(final IFindWorker aWorker) {
    // Assigning the same worker again keeps a running search alive; any other value, including
    // null, aborts it before the swap so a result is not delivered to a worker that was replaced.
    if (aWorker == this.worker) {
      return;
    }
    abortRunningFind();
    this.worker = aWorker;
  }

  /**
   * Creates a button with specified listener to handle click events.
   *
   * @param aText
   *          The button text.
   * @param aListener
   *          The click event handler.
   * @return A newly constructed button.
   */
  JButton createButton(final String aText, final ActionListener aListener) {
    final var res = new JButton(aText);
    res.addActionListener(aListener);
    return res;
  }

  /** Initializes the panel. */
  void init() {
    // Columns 2 and 4 hold content with 2dlu gaps around them, and rows 2, 4, 6, 8 and 10 hold the
    // find field, radio panels, options, buttons and status, separated by small gap rows.
    setBorder(BorderFactory.createEmptyBorder(5, 5, 2, 5));
    final FormLayout layout =
        new FormLayout("2dlu, pref:grow, 2dlu, pref:grow, 2dlu", "3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 4dlu, pref, 1dlu");
    setLayout(new BorderLayout());
    setBorder(BorderFactory.createEmptyBorder(2, 5, 3, 5));
    FormBuilder fb = FormBuilder.create();
    fb.layout(layout);
    final var pnlFind = new JPanel(new BorderLayout(5, 5));
    pnlFind.add(new JLabel("Find: "), BorderLayout.WEST);
    pnlFind.add(this.findText, BorderLayout.CENTER);
    // A width of 4 starting at column 2 covers columns 2 to 5, so the find field also spans the
    // trailing gap column; the options and status rows span columns 2 to 4.
    fb.add(pnlFind).xyw(2, 2, 4);
    fb.add(createRadioPanel("Direction", this.btnForward, this.btnBackward)).xy(2, 4);
    fb.add(createRadioPanel("Scope", this.btnEverywhere, this.btnSelecton)).xy(4, 4);
    fb.add(createOptionsPanel(this.cbxCaseSensitive, this.cbxRegExp, this.cbxWholeWords, this.cbxRestart, this.cbxIncremental,
        this.cbxHighlight)).xyw(2, 6, 3);
    fb.add(this.btnFind).xy(2, 8);
    fb.add(this.btnAbort).xy(4, 8);
    fb.add(this.txtStatus).xyw(2, 10, 3);
    add(fb.getPanel(), BorderLayout.CENTER);
  }

  /**
   * The source check guards against the listener being attached to another component; such events
   * are only logged.
   */
  private void comboItemStateChanged(final ItemEvent e) {
    if (e.getSource() == this.findText) {
      updateFeatureValue("searchText", e.getItem());
    } else {
      LOGGER.log(System.Logger.Level.WARNING, "Unknown source for ItemEvent!");
    }
  }

  /**
   * Maps the checkbox that fired to its feature key and reports its current selected state; events
   * from unknown sources are ignored.
   */
  private void checkBoxItemStateChanged(final ItemEvent e) {
    final var src = e.getSource();
    if (src == this.cbxCaseSensitive) {
      updateFeatureValue("caseSensitive", this.cbxCaseSensitive.isSelected());
    } else if (src == this.cbxIncremental) {
      updateFeatureValue("incremental", this.cbxIncremental.isSelected());
    } else if (src == this.cbxRegExp) {
      updateFeatureValue("regExp", this.cbxRegExp.isSelected());
    } else if (src == this.cbxRestart) {
      updateFeatureValue("restart", this.cbxRestart.isSelected());
    } else if (src == this.cbxWholeWords) {
      updateFeatureValue("wholeWords", this.cbxWholeWords.isSelected());
    } else if (src == this.cbxHighlight) {
      updateFeatureValue("highlight", this.cbxHighlight.isSelected());
    }
  }

  /**
   * When neither button is selected (a transient state between the deselect and select events),
   * nothing is reported.
   */
  private void directionChanged(final ItemEvent e) {
    if (this.btnForward.isSelected()) {
      updateFeatureValue("direction", SearchDirection.FORWARD);
    } else if (this.btnBackward.isSelected()) {
      updateFeatureValue("direction", SearchDirection.BACKWARD);
    }
  }

  private void scopeChanged(final ItemEvent e) {
    if (this.btnEverywhere.isSelected()) {
      updateFeatureValue("scope", SearchScope.ALL);
    } else if (this.btnSelecton.isSelected()) {
      updateFeatureValue("scope", SearchScope.SELECTION);
    }
  }

  @Override
  public void setFeature(final Object aFeature, final @Nullable Object aValue) {
    // Direction and scope are set by selecting the matching radio button, whose item listener then
    // reports the value; a null or unknown enum value leaves the selection unchanged.
    if (aFeature.equals("direction")) {
      final var d = (SearchDirection) aValue;
      if (d == SearchDirection.FORWARD) {
        this.btnForward.setSelected(true);
      } else if (d == SearchDirection.BACKWARD) {
        this.btnBackward.setSelected(true);
      }
      return;
    }
    if (aFeature.equals("scope")) {
      final var s = (SearchScope) aValue;
      if (s == SearchScope.ALL) {
        this.btnEverywhere.setSelected(true);
      } else if (s == SearchScope.SELECTION) {
        this.btnSelecton.setSelected(true);
      }
      return;
    }
    // Keys that are not in featureMap, such as "replaceText", are ignored.
    final var cmp = this.featureMap.get(aFeature);
    if (cmp == null) {
      return;
    } else if (cmp instanceof final JComboBox<?> comboBox) {
      // Setting the editor item changes the editor document, so the value comes back through
      // TextFeatureDocumentListener and may start an incremental search.
      comboBox.getEditor().setItem(aValue);
    } else if (cmp instanceof final JCheckBox checkBox) {
      // Anything other than Boolean.TRUE, including null, clears the checkbox.
      checkBox.setSelected(Boolean.TRUE.equals(aValue));
    }
  }

  @Override
  public void setFeatureLocked(final Object aFeature, final @Nullable Object aValue, final boolean aLocked) {
    // Locking disables the controls and unlocking enables them; for the two radio pairs only
    // enablement changes here, and the method returns before the value step below.
    if (aFeature.equals("direction")) {
      this.btnForward.setEnabled(!aLocked);
      this.btnBackward.setEnabled(!aLocked);
      return;
    }
    if (aFeature.equals("scope")) {
      this.btnEverywhere.setEnabled(!aLocked);
      this.btnSelecton.setEnabled(!aLocked);
      return;
    }
    final var cmp = this.featureMap.get(aFeature);
    if (cmp == null) {
      return;
    }
    if (cmp instanceof final JCheckBox checkBox) {
      checkBox.setEnabled(!aLocked);
    } else if (cmp instanceof final JComboBox<?> comboBox) {
      comboBox.setEnabled(!aLocked);
    }

    // A null value only changes the lock state and leaves the control's current value as it is.
    if (aValue != null) {
      setFeature(aFeature, aValue);
    }
  }

  @Override
  public boolean isFeatureLocked(final Object aFeature) {
    // Both direction buttons are always enabled or disabled together by setFeatureLocked, so the
    // Forward button alone reflects the lock.
    if (aFeature.equals("direction")) {
      return !this.btnForward.isEnabled();
    }
    if (aFeature.equals("scope")) {
      return !this.btnEverywhere.isEnabled();
    }
    final var cmp = this.featureMap.get(aFeature);
    if (cmp == null) {
      // Unknown features count as locked, so callers treat them as not editable.
      return true;
    } else if (cmp instanceof final JCheckBox checkBox) {
      return !checkBox.isEnabled();
    } else if (cmp instanceof final JComboBox<?> comboBox) {
      return !comboBox.isEnabled();
    } else {
      return false;
    }
  }

  /**
   * Returns true only for Boolean.TRUE; null from an unknown feature reads as false.
   */
  public boolean getFeatureB(final Object aFeature) {
    return Boolean.TRUE.equals(getFeature(aFeature));
  }

  @Override
  public @Nullable Object getFeature(final Object aFeature) {
    // Anything but Forward reads as BACKWARD, and anything but All reads as SELECTION.
    if (aFeature.equals("direction")) {
      return this.btnForward.isSelected() ? SearchDirection.FORWARD : SearchDirection.BACKWARD;
    }
    if (aFeature.equals("scope")) {
      return this.btnEverywhere.isSelected() ? SearchScope.ALL : SearchScope.SELECTION;
    }
    final var cmp = this.featureMap.get(aFeature);
    if (cmp == null) {
      return null;
    }
    if (cmp instanceof final JCheckBox checkBox) {
      return checkBox.isSelected();
    } else if (cmp instanceof final JComboBox<?> comboBox) {
      // Returns the editor's live text, which can differ from the combo's selected item while the
      // user is typing.
      return ((JTextComponent) comboBox.getEditor().getEditorComponent()).getText();
    } else {
      return null;
    }
  }

  @Override
  public void setStatus(final String aText) {
    // Callable from any thread; off the event dispatch thread the update is queued with
    // invokeLater and applied there.
    if (!SwingUtilities.isEventDispatchThread()) {
      SwingUtilities.invokeLater(() -> setStatus(aText));
      return;
    }
    this.txtStatus.setText(aText);
  }

  /**
   * Shows this panel in a dialog next to the given component.
   *
   * @param aParent
   *          The control for which this dialog is displayed.
   * @param aTitle
   *          The title for the dialog.
   */
  public void showAsDialog(final Component aParent, final String aTitle) {
    // A dialog that is still displayable is reused: it is shown if hidden, brought to the front
    // and the find field gets focus, so repeated calls never stack dialogs.
    if (this.dialog != null && this.dialog.isDisplayable()) {
      if (!this.dialog.isVisible()) {
        this.dialog.setVisible(true);
      }
      this.dialog.toFront();
      this.dialog.requestFocus();
      this.findText.requestFocusInWindow();
      return;
    }

    // Always display this panel in its preferred size and center it relative to its aParent control ...
    JDialog dlg;
    {
      // Walks up the parent chain to the nearest Window so the dialog gets that window as owner;
      // with a null parent or no window ancestor, the dialog has no owner.
      var cmp = aParent;
      while (cmp != null && !(cmp instanceof Window)) {
        cmp = cmp.getParent();
      }
      // Frame and Dialog are checked first so their specific JDialog constructors are used; other
      // windows go through the generic Window constructor.
      if (cmp instanceof final Frame frame) {
        dlg = new JDialog(frame, aTitle);
      } else if (cmp instanceof final Dialog owningDialog) {
        dlg = new JDialog(owningDialog, aTitle);
      } else if (cmp != null) {
        dlg = new JDialog((Window) cmp, aTitle);
      } else {
        dlg = new JDialog((Frame) null, aTitle);
      }
    }
    dlg.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    // Escape and performClose reach the dialog through this close action, which hides and disposes
    // it and so triggers the windowClosed handler below.
    setCloseAction(() -> {
      dlg.setVisible(false);
      dlg.dispose();
    });
    // Without a worker the panel creates a GenericSwingFindWorker bound to itself, so the dialog
    // can search right away.
    if (this.worker == null) {
      // There is no worker installed. We will make one up to be useful anyhow ..
      final var gsw = new GenericSwingFindWorker(this);
      setWorker(gsw);
    }

    final var wa = new WindowAdapterEx();
    // On close the dialog reference is dropped; a Closeable worker is closed and cleared, so a
    // later showAsDialog call installs a new worker, while a worker that is not Closeable stays
    // assigned. Close errors are only logged.
    wa.setWindowClosed(event -> {
      this.dialog = null;
      final var currentWorker = this.worker;
      if (currentWorker instanceof final Closeable c) {
        this.worker = null;
        try {
          c.close();
        } catch (final Exception ex) {
          LOGGER.log(System.Logger.Level.ERROR, ex.getMessage(), ex);
        }
      }
    });
    dlg.addWindowListener(wa);

    dlg.setContentPane(this);
    dlg.setModal(false);
    dlg.pack();
    // Fixing the packed size as the minimum keeps the form from being shrunk below its preferred
    // layout.
    dlg.setMinimumSize(dlg.getSize());
    dlg.getRootPane().setMinimumSize(dlg.getRootPane().getSize());
    // Centers the dialog over the parent; a null parent centers it on the screen.
    dlg.setLocationRelativeTo(aParent);
    this.dialog = dlg;
    dlg.setVisible(true);
    this.findText.requestFocusInWindow();
  }

  /**
   * Creates a radio panel with specified title.
   *
   * @param aTitle
   *          The radio panel title.
   * @param aButton1
   *          First button.
   * @param aButton2
   *          Second button.
   * @return A newly constructed panel.
   */
  JPanel createRadioPanel(final String aTitle, final JRadioButton aButton1, final JRadioButton aButton2) {
    // Two rows with a 2dlu gap between them; the titled line border takes its color from this
    // panel's current foreground.
    final FormLayout layout = new FormLayout("pref:grow", "pref, 2dlu, pref");
    final FormBuilder fb = FormBuilder.create();
    fb.layout(layout);
    fb.addRaw(aButton1).xy(1, 1);
    fb.addRaw(aButton2).xy(1, 3);
    final var lb = BorderFactory.createLineBorder(getForeground());
    final var b = BorderFactory.createTitledBorder(lb, aTitle);
    fb.border(b);
    return fb.getPanel();
  }

  /**
   * Creates the options panel.
   *
   * @param aOptions
   *          The options checkboxes.
   * @return A newly constructed panel.
   */
  JPanel createOptionsPanel(final JCheckBox... aOptions) {
    FormLayout layout = new FormLayout("pref:grow, 2dlu, pref:grow", "pref, 2dlu, pref, 2dlu, pref");
    final FormBuilder fb = FormBuilder.create();
    fb.layout(layout);
    for (int i = 0; i < aOptions.length; i++) {
      // Fills three rows per column, top to bottom: with six options, index 4 gives c = (4/3)*2+1
      // = 3 and r = (4%3)*2+1 = 3, the second content row of the second content column; more than
      // six options would reach rows and columns the layout does not define.
      final var c = (i / 3) * 2 + 1;
      final var r = (i % 3) * 2 + 1;
      fb.addRaw(aOptions[i]).xy(c, r);
    }
    final var lb = BorderFactory.createLineBorder(getForeground());
    final var b = BorderFactory.createTitledBorder(lb, "Options");
    return fb.border(b).getPanel();
  }

  /**
   * Creates a request object and populates it with appropriate values.
   *
   * @param aTask
   *          The task executed by the request.
   * @return The newly created request.
   */
  FindRequest createRequest(final SearchTask aTask) {
    // Takes a snapshot of the current control values; the request does not follow later UI
    // changes, and replaceText is null because getFeature has no control for it.
    return FindRequest.builder()
        .task(aTask)
        .caseSensitive(getFeatureB("caseSensitive"))
        .direction((SearchDirection) getFeature("direction"))
        .findText((String) getFeature("searchText"))
        .regExp(getFeatureB("regExp"))
        .replaceText((String) getFeature("replaceText"))
        .restart(getFeatureB("restart"))
        .scope((SearchScope) getFeature("scope"))
        .wholeWords(getFeatureB("wholeWords"))
        .build();
  }

  /** Aborts any running find task. */
  void abortRunningFind() {
    // The request is cancelled as well as the future, because cancelling a CompletableFuture does
    // not interrupt the thread running its supplier.
    if (this.runningFindFuture != null) {
      LOGGER.log(System.Logger.Level.DEBUG, "Will cancel a running find future.");
      // A cancelled future still completes its handleAsync stage with a CancellationException, so
      // that search's handler later sets the status to "Aborted" unless a newer search has taken
      // over.
      this.runningFindFuture.cancel(true);
      this.runningFindFuture = null;
    }
    if (this.runningFindRequest != null) {
      LOGGER.log(System.Logger.Level.DEBUG, "Will cancel a running find request.");
      this.runningFindRequest.cancel();
      this.runningFindRequest = null;
    }
  }

  /**
   * Performs specified task on worker.
   *
   * @param aTask
   *          The task to perform.
   */
  void performTask(final SearchTask aTask) {
    // 1. Update combo box contents to make sure the new element is found on top ...
    this.ignoreUpdates.incrementAndGet();
    // Moves the current text to the top of the history: the first equal entry is removed and the
    // text inserted at index 0, so repeated searches do not duplicate it. The counter keeps the
    // resulting item events from firing feature changes or another incremental find, and finally
    // restores it even if the cast or reorder fails.
    try {
      final var val = this.findText.getEditor().getItem();
      this.findText.removeItem(val);
      this.findText.insertItemAt((String) val, 0);
      this.findText.setSelectedIndex(0);
    } catch (final Exception ex) {
      LOGGER.log(System.Logger.Level.ERROR, ex.getMessage(), ex);
    } finally {
      this.ignoreUpdates.decrementAndGet();
    }

    // Create & initialize current find request ...
    final var activeWorker = this.worker;
    // The history is updated even without a worker; only the search itself is skipped, with a
    // warning in the log.
    if (activeWorker == null) {
      LOGGER.log(System.Logger.Level.WARNING, "Will not perform {0} because no worker is assigned.", aTask);
      return;
    }
    LOGGER.log(System.Logger.Level.DEBUG, "Will perform " + aTask);
    // Aborted before the new request is built, so the old handler sees that no request (or a
    // different one) is current.
    abortRunningFind();
    final var req = createRequest(aTask);
    // The worker only builds the supplier here; the search itself runs later on the common pool
    // through supplyAsync.
    final Supplier<FindResult> s = activeWorker.createFindTask(req);
    // Runs once the future completes in any way. Example: search A is running and B starts;
    // abortRunningFind clears A, B becomes current, and A's handler then sees B's request and
    // returns without touching buttons or status. After a plain Abort no request is current, so
    // A's handler resets the buttons and reports "Aborted".
    final BiFunction<FindResult, Throwable, FindResult> handler = (res, ex) -> {
      // A newer search has replaced this one; leave its state untouched.
      if (this.runningFindRequest != null && this.runningFindRequest != req) {
        return res;
      }
      this.runningFindFuture = null;
      this.runningFindRequest = null;
      this.btnFind.setEnabled(true);
      this.btnAbort.setEnabled(false);
      // res and ex are exclusive: a result sets the status to the first finding's location, after
      // the worker highlights the whole result, or to a no-findings message; a failure goes to the
      // branch below.
      if (res != null) {
        final var findings = res.getFindings();
        if (!CDT.isEmptyOrNull(findings)) {
          activeWorker.highlight(res);
          setStatus("Found at: %s.".formatted(findings.get(0).getLocation()));
        } else {
          setStatus("No more findings for %s.".formatted(req.getFindText()));
        }
      }
      // Cancellation is reported only in the status line, while other failures also raise a
      // warning notification; blank messages are replaced by a generic text.
      if (ex != null) {
        if (ex instanceof CancellationException) {
          setStatus("Aborted");
        } else if (!CDT.isBlankOrNull(ex.getMessage())) {
          setStatus("ERROR: " + ex.getMessage());
          NotificationManager.reportWarning(MSG_FIND_FAILED, ex);
        } else {
          setStatus("ERROR: Unknown error");
          NotificationManager.reportWarning(MSG_FIND_FAILED, ex);
        }
      }
      return res;
    };
    // Fields and buttons are set before the future starts, so a search that finishes at once still
    // finds itself current in the handler.
    setStatus("Searching for %s ...".formatted(req.getFindText()));
    this.runningFindRequest = req;
    this.btnFind.setEnabled(false);
    this.btnAbort.setEnabled(true);
    this.runningFindFuture = CompletableFuture.supplyAsync(s);
    // The handler runs on AWTExecutor.E, where it updates Swing buttons and status; fireAndForget
    // takes the resulting stage, which nobody else waits on.
    AsyncSupport.fireAndForget(this.runningFindFuture.handleAsync(handler, AWTExecutor.E));
  }

  void performFind(final ActionEvent aE) {
    performTask(SearchTask.FIND);
  }

  /**
   * Submits the given find request for asynchronous execution through the currently assigned worker.
   *
   * <p>
   * Any previously running find request or task is aborted first. The returned future completes with the {@link FindResult}
   * produced by the worker and is automatically chained into the same bookkeeping as a panel-initiated find: it keeps the
   * panel's Find/Abort button state in sync, updates the status line, and — if the result carries findings — triggers the
   * assigned worker's highlight action.
   *
   * @param aRequest
   *          The find request to execute.
   * @return A future delivering the produced {@link FindResult}.
   * @throws IllegalStateException
   *           If no worker is currently assigned to this panel.
   */
  public CompletableFuture<FindResult> submitFind(final FindRequest aRequest) {
    // Unlike performTask, a missing worker is an error here, and the combo history and controls
    // are not touched; the request is used as given.
    final var activeWorker = this.worker;
    if (activeWorker == null) {
      throw new IllegalStateException("No worker assigned \u2014 call setWorker(...) before submitFind(...).");
    }
    // Same single-search rule as performTask: starting this search aborts any running one.
    abortRunningFind();
    final Supplier<FindResult> s = activeWorker.createFindTask(aRequest);
    final var f = CompletableFuture.supplyAsync(s);
    this.runningFindRequest = aRequest;
    this.runningFindFuture = f;
    this.btnFind.setEnabled(false);
    this.btnAbort.setEnabled(true);
    setStatus("Searching for %s ...".formatted(aRequest.getFindText()));
    final BiFunction<FindResult, Throwable, FindResult> handler = (res, ex) -> {
      // A newer search has replaced this one; leave its state untouched.
      if (this.runningFindFuture != null && this.runningFindFuture != f) {
        return res;
      }
      this.runningFindFuture = null;
      this.runningFindRequest = null;
      this.btnFind.setEnabled(true);
      this.btnAbort.setEnabled(false);
      if (res != null) {
        final var findings = res.getFindings();
        if (!CDT.isEmptyOrNull(findings)) {
          activeWorker.highlight(res);
          setStatus("Found at: %s.".formatted(findings.get(0).getLocation()));
        } else {
          setStatus("No more findings for %s.".formatted(aRequest.getFindText()));
        }
      }
      if (ex != null) {
        if (ex instanceof CancellationException) {
          setStatus("Aborted");
        } else if (!CDT.isBlankOrNull(ex.getMessage())) {
          setStatus("ERROR: " + ex.getMessage());
          NotificationManager.reportWarning(MSG_FIND_FAILED, ex);
        } else {
          setStatus("ERROR: Unknown error");
          NotificationManager.reportWarning(MSG_FIND_FAILED, ex);
        }
      }
      return res;
    };
    // Status handling is chained separately; the caller gets the raw supplyAsync future, so it
    // sees the worker's result or failure whether or not the handler has run yet.
    AsyncSupport.fireAndForget(f.handleAsync(handler, AWTExecutor.E));
    return f;
  }

  /**
   * Abort leaves the buttons alone; the handler of the cancelled search resets them once its
   * future completes.
   */
  void performAbort(final ActionEvent aE) {
    abortRunningFind();
  }

  /**
   * The running search is aborted before the close action so no result arrives for a hidden panel;
   * without a close action only the abort happens.
   */
  void performClose(final ActionEvent aE) {
    performAbort(aE);
    if (this.closeAction != null) {
      this.closeAction.run();
    }
  }

  /**
   * Sometimes useful for testing.
   *
   * @param args
   *          Argument array used to start application from command line.
   * @throws Exception
   *           This method can fail ...
   */
  public static void main(final String[] args) throws Exception {
    // Shows the panel in a plain frame with no worker assigned, so Find only logs a warning there.
    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    final var panel = new FindReplacePanel();
    final var frm = new JFrame("Example Find Replace Frame");
    frm.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    frm.setContentPane(panel);
    frm.pack();
    frm.setLocationByPlatform(true);
    frm.setVisible(true);
    Dimension ps = frm.getPreferredSize();
    frm.setMinimumSize(ps);
    // After doubling, the maximum size allows twice the packed width and the same height.
    ps.width *= 2;
    frm.setMaximumSize(ps);
  }

  public void setCloseAction(final @Nullable Runnable closeAction) {
    this.closeAction = closeAction;
  }

  /**
   * Forwards every document change of the given text component as the component's full text under
   * one feature key; insert, remove and attribute changes are treated alike.
   */
  private class TextFeatureDocumentListener implements DocumentListener {
    private final Object feature;
    private final JTextComponent component;

    TextFeatureDocumentListener(final Object aFeature, final JTextComponent aComponent) {
      this.feature = aFeature;
      this.component = aComponent;
    }

    @Override
    public void insertUpdate(final DocumentEvent e) {
      // Reads the whole text rather than the event's delta, so the reported value always matches
      // what the field shows.
      updateFeatureValue(this.feature, this.component.getText());
    }

    @Override
    public void removeUpdate(final DocumentEvent e) {
      updateFeatureValue(this.feature, this.component.getText());
    }

    @Override
    public void changedUpdate(final DocumentEvent e) {
      updateFeatureValue(this.feature, this.component.getText());
    }
  }
}
