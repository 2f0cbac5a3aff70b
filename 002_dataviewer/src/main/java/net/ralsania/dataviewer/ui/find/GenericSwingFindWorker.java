/*
 * Connects a Swing find-and-replace panel to the component being searched, handing each search,
 * highlight and UI feature change to one current processor built for that component. Both the
 * focus route (the keyboard focus manager's "focusOwner" events) and the constructors end in
 * setSearchComponent, which replaces the processor. Only a JTable yields a processor here, so text
 * components, lists and trees pass the support check but are then logged and refused. close
 * detaches both listeners and closes the processor.
 */
package net.ralsania.dataviewer.ui.find;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Closeable;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.text.JTextComponent;

import lombok.Getter;
import lombok.NonNull;

import org.jspecify.annotations.Nullable;

public final class GenericSwingFindWorker implements IFindWorker, Closeable, IFindFeatures {
    private static final System.Logger LOGGER = System.getLogger(GenericSwingFindWorker.class.getName());
    /**
     * Kept in a field so that close removes this same listener object; a fresh method reference
     * would be a different object and would not match.
     */
    private final PropertyChangeListener focusChangeListener = this::focusPropertyChanged;
    private final IFeatureChangedListener uiFeatureChListener = this::uiFeatureChanged;
    /**
     * Null when nothing is being searched; perform then returns null and highlight does nothing.
     */
    @Nullable IFindProcessor searchProcessor;
    @Getter
    private final IFindAndReplaceUI findUI;

    /**
     * Follows keyboard focus and starts from whatever component currently owns focus.
     */
    public GenericSwingFindWorker(@NonNull IFindAndReplaceUI aFindUI) {
        this(aFindUI, null, true);
    }

    public GenericSwingFindWorker(@NonNull IFindAndReplaceUI aFindUI, @Nullable Component aComponent) {
        // Focus is not followed here, so the component stays fixed until setSearchComponent is
        // called again.
        this(aFindUI, aComponent, false);
        setSearchComponent(aComponent);
    }

    public GenericSwingFindWorker(@NonNull IFindAndReplaceUI aFindUI, @Nullable Component aComponent,
            boolean aFollowFocusedComponent) {
        // isSupportedSearchComponent casts findUI to JComponent and relies on this check.
        if (!(aFindUI instanceof JComponent)) {
            throw new IllegalArgumentException("Only Supports Swing JComponent as UI");
        }
        findUI = aFindUI;
        findUI.addFeatureChangeListener(uiFeatureChListener);
        if (aComponent != null) {
            setSearchComponent(aComponent);
        }
        if (aFollowFocusedComponent) {
            KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
            kfm.addPropertyChangeListener(focusChangeListener);
            // An explicit component wins; later focus changes can still replace it.
            if (aComponent == null) {
                setSearchComponent(kfm.getFocusOwner());
            }
        }
    }

    /**
     * Components inside the find UI itself are never searched.
     */
    public boolean isSupportedSearchComponent(@Nullable Component aComponent) {
        // Container.isAncestorOf returns false for null, so a null component falls through every
        // check and is refused.
        if (((JComponent) findUI).isAncestorOf(aComponent)) {
            return false;
        }
        if (aComponent instanceof JTextComponent) {
            return true;
        }
        if (aComponent instanceof JTable) {
            return true;
        }
        if (aComponent instanceof JList || aComponent instanceof JTree) {
            return true;
        }
        return false;
    }

    @Nullable IFindProcessor createProcessor(@Nullable Component aComponent) {
        if (aComponent instanceof JTable tc) {
            return new TableFindProcessor(this, tc);
        }
        return null;
    }

    public boolean setSearchComponent(@Nullable Component aComponent) {
        // Selecting the component already being searched returns true without rebuilding, so the
        // processor keeps its state when focus comes back.
        if (searchProcessor != null && searchProcessor.getSearchComponent() == aComponent) {
            return true;
        }
        if (!isSupportedSearchComponent(aComponent)) {
            return false;
        }
        IFindProcessor np = createProcessor(aComponent);
        if (np == null) {
            LOGGER.log(System.Logger.Level.WARNING,
                    "Can''t create find processor for supported component of class {0}.",
                    aComponent != null ? aComponent.getClass() : null);
            return false;
        }
        // The old processor is closed only after a replacement exists; if initialization then
        // fails, searchProcessor is left null.
        closeSearchProcessor();
        try {
            np.initializeUIFeatures();
            searchProcessor = np;
            return true;
        } catch (RuntimeException ex) {
            try {
                np.close();
            } catch (RuntimeException closeEx) {
                // A failure while closing is attached to the initialization error so that both
                // appear in the log.
                ex.addSuppressed(closeEx);
            }
            LOGGER.log(System.Logger.Level.ERROR, ex.getMessage(), ex);
            return false;
        }
    }

    private void focusPropertyChanged(PropertyChangeEvent aEvent) {
        if (!"focusOwner".equals(aEvent.getPropertyName())) {
            return;
        }
        Object newOwner = aEvent.getNewValue();
        // A null new owner, or a refused component, leaves the current processor in place because
        // setSearchComponent returns before closing anything.
        if (newOwner instanceof Component cmp) {
            setSearchComponent(cmp);
            return;
        }
    }

    private void uiFeatureChanged(FeatureChangedEvent aEvent) {
        if (searchProcessor != null) {
            searchProcessor.uiFeatureChanged(aEvent);
        }
    }

    @Override
    public List<Object> getSupportedFeatures() {
        // Builds a new fixed-size list on each call.
        return Arrays.asList(new Object[]{"caseSensitive", "direction", "highlight", "incremental", "regExp",
                "replaceText", "restart", "scope", "searchText", "wholeWords"});
    }

    @Override
    public @Nullable FindResult perform(FindRequest aRequest) {
        if (searchProcessor != null) {
            return searchProcessor.perform(aRequest);
        }
        return null;
    }

    @Override
    public void highlight(FindResult aResult) {
        if (searchProcessor != null) {
            searchProcessor.highlightFinding(aResult);
        }
    }

    void closeSearchProcessor() {
        if (searchProcessor == null) {
            return;
        }
        try {
            searchProcessor.close();
        } catch (RuntimeException ex) {
            LOGGER.log(System.Logger.Level.ERROR, ex.getMessage(), ex);
        } finally {
            // Cleared even when close throws, so a processor whose close failed is not used again.
            searchProcessor = null;
        }
    }

    @Override
    public void close() {
        findUI.removeFeatureChangeListener(uiFeatureChListener);
        KeyboardFocusManager.getCurrentKeyboardFocusManager().removePropertyChangeListener(focusChangeListener);
        closeSearchProcessor();
    }

    /**
     * close is redeclared without IOException, so callers need not catch a checked exception.
     */
    public interface IFindProcessor extends Closeable {
        void initializeUIFeatures();

        @Nullable FindResult perform(FindRequest aRequest);

        void highlightFinding(FindResult aResult);

        void uiFeatureChanged(FeatureChangedEvent aEvent);

        Component getSearchComponent();

        @Override
        void close();
    }
}
