/*
 * Builds the History settings page under the General heading from four string lists of user data:
 * open paths, regex patterns, and the per-library settings of two checks. fields wraps each list
 * in a KeyedStore that reads the current entries, removes a set of keys, and hooks a change
 * listener onto the matching config element. createPage shows each field as a ClearRow, whose
 * button only resets the field. The actual removal happens later, when the store's apply receives
 * Remove operations. apply removes by key and only keys still present, so entries that appear
 * between Clear and Save survive.
 */
package net.ralsania.dataviewer.ui.settings.pages;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.ralsania.dataviewer.ui.AppConfig;
import net.ralsania.dataviewer.ui.ViewerRootPane;
import net.ralsania.dataviewer.ui.beans.PathHistory;
import net.ralsania.dataviewer.ui.beans.PathHistoryEntry;
import net.ralsania.dataviewer.ui.settings.AbstractSettingsGroup;
import net.ralsania.dataviewer.ui.settings.FieldKind;
import net.ralsania.dataviewer.ui.settings.FieldWriteException;
import net.ralsania.dataviewer.ui.settings.ListField;
import net.ralsania.dataviewer.ui.settings.ListOperation;
import net.ralsania.dataviewer.ui.settings.OperationListStore;
import net.ralsania.dataviewer.ui.settings.SettingsContext;
import net.ralsania.dataviewer.ui.settings.SettingsField;
import net.ralsania.dataviewer.ui.settings.SettingsPage;

import org.jspecify.annotations.Nullable;

/**
 * The history keepers as one page, each list a {@link ListField}
 * row: the open-path history, the regex history, and the per-library
 * check settings. A clear marks the list pending — "Clear" empties
 * what is shown, the Save applies it by the entries' stable keys, so
 * an entry added meanwhile is kept.
 */
public final class HistoryGroup extends AbstractSettingsGroup {

    public static final String ID = "general.history"; //$NON-NLS-1$

    public HistoryGroup() {
        super(ID, GeneralGroup.ID, "History", 3); //$NON-NLS-1$
    }

    @Override
    public List<SettingsField<?>> fields(final SettingsContext aContext) {
        AppConfig cfg = aContext.config();
        ViewerRootPane pane = aContext.pane();
        Executor edt = aContext.edt();
        List<SettingsField<?>> res = new ArrayList<>();
        // The path history lives on the pane when there is one and in the config otherwise, so
        // both reading (pathUris) and removing branch on a null pane.
        res.add(new ListField<>("general.pathHistory", "Open-path history", FieldKind.USER_DATA, //$NON-NLS-1$ //$NON-NLS-2$
                "path", new KeyedStore(() -> pathUris(pane, cfg), keys -> { //$NON-NLS-1$
                    if (pane != null) {
                        // The pane's history is rebuilt without the keys first and then copied
                        // into the config. The open window and the stored config then hold the
                        // same history.
                        pane.setPathHistory(pane.getPathHistory().toBuilder().removeUris(keys).build());
                        cfg.pathHistory.set(pane.getPathHistory());
                    } else {
                        // Without a pane, a missing config value counts as an empty history; the
                        // keys are removed from it and the result is stored back.
                        cfg.pathHistory.set(cfg.pathHistory.get().orElse(PathHistory.builder().build())
                                .toBuilder().removeUris(keys).build());
                    }
                }, l -> cfg.pathHistory.addListener(e -> l.run())), edt));
        res.add(new ListField<>("filter.regexHistory", "Regex history", FieldKind.USER_DATA, //$NON-NLS-1$ //$NON-NLS-2$
                "pattern", new KeyedStore(() -> { //$NON-NLS-1$
                    // A null pattern array reads as an empty list, so the row shows 0 entries.
                    String[] p = cfg.getRegexHistory().getPatterns();
                    return p == null ? List.<String>of() : List.<String>of(p);
                }, cfg::removeRegexHistoryPatterns, l -> cfg.regexHistory.addListener(e -> l.run())), edt));
        // Both check histories already offer their URI lists and key-based removers on AppConfig,
        // so the store takes them as method references.
        res.add(new ListField<>("coreCheck.history", "coreJ check settings per library", FieldKind.USER_DATA, //$NON-NLS-1$ //$NON-NLS-2$
                "library", new KeyedStore(cfg::coreCheckHistoryUris, cfg::removeCoreCheckHistory, //$NON-NLS-1$
                        l -> cfg.coreCheckHistory.addListener(e -> l.run())), edt));
        res.add(new ListField<>("defineCheck.history", "Define-check settings per library", //$NON-NLS-1$ //$NON-NLS-2$
                FieldKind.USER_DATA, "library", new KeyedStore(cfg::defineCheckHistoryUris, //$NON-NLS-1$
                        cfg::removeDefineCheckHistory, l -> cfg.defineCheckHistory.addListener(e -> l.run())), edt));
        return res;
    }

    /** The URIs of the path history: the pane's when there is one, else the config's. */
    private static List<String> pathUris(final @Nullable ViewerRootPane aPane, final AppConfig aCfg) {
        PathHistory h = aPane != null ? aPane.getPathHistory()
                : aCfg.pathHistory.get().orElse(PathHistory.builder().build());
        List<String> res = new ArrayList<>();
        for (PathHistoryEntry e : h.getEntriesStream().toList()) {
            res.add(e.getUri());
        }
        return res;
    }

    @SuppressWarnings("unchecked")
    @Override
    public SettingsPage createPage(final SettingsContext aContext, final List<SettingsField<?>> aFields) {
        PageForm form = new PageForm().note("Each list is cleared when you Save; entries added meanwhile are kept."); //$NON-NLS-1$
        for (SettingsField<?> f : aFields) {
            ClearRow row = new ClearRow((ListField<String>) f);
            form.labelled(f.label(), row.widget());
        }
        return form;
    }

    /**
     * The operation store of one history: removals are applied by key,
     * other operations are ignored.
     */
    static final class KeyedStore implements OperationListStore<String> {

        private final Supplier<List<String>> reader;
        private final Consumer<Set<String>> remover;
        private final @Nullable Consumer<Runnable> listenerHook;

        KeyedStore(final Supplier<List<String>> aReader, final Consumer<Set<String>> aRemover,
                final @Nullable Consumer<Runnable> aListenerHook) {
            reader = aReader;
            remover = aRemover;
            listenerHook = aListenerHook;
        }

        @Override
        public void addChangeListener(final Runnable aListener) {
            // Without a hook the listener is dropped and the field never learns of outside
            // changes; every store built in this class passes one.
            if (listenerHook != null) {
                listenerHook.accept(aListener);
            }
        }

        @Override
        public List<String> read() {
            return reader.get();
        }

        @Override
        public String keyOf(final String aEntry) {
            // An entry string serves as its own key, which is why apply can intersect Remove keys
            // directly with read().
            return aEntry;
        }

        @Override
        public List<OperationListStore.Refusal> apply(final List<ListOperation> aOperations)
                throws FieldWriteException {
            // The LinkedHashSet drops duplicate keys and keeps the order of the operations.
            // Operations other than Remove are ignored.
            Set<String> keys = new LinkedHashSet<>();
            for (ListOperation op : aOperations) {
                if (op instanceof ListOperation.Remove r) {
                    keys.add(r.key());
                }
            }
            // remove only what is still there — on the store's state
            keys.retainAll(new HashSet<>(read()));
            if (!keys.isEmpty()) {
                remover.accept(keys);
            }
            // nothing a history can refuse
            return List.of();
        }
    }

    /** A history row: the entry count and its clear button. */
    static final class ClearRow {

        private final JLabel count = new JLabel();
        private final JButton clear = new JButton("Clear"); //$NON-NLS-1$
        private final JPanel widget = PageForm.inline(count, clear);

        ClearRow(final ListField<String> aField) {
            clear.setName("history.clear." + aField.id()); //$NON-NLS-1$
            // The button only resets the field, which marks the list pending; nothing is removed
            // until Save.
            clear.addActionListener(e -> aField.resetToDefault());
            // The label refreshes on every field change and once now, so it is right before the
            // first event.
            aField.addListener(f -> refresh(aField));
            refresh(aField);
        }

        private void refresh(final ListField<String> aField) {
            // The count comes from current(). While the field is dirty, the text adds the
            // difference to shown(); for example, 5 current and 0 shown reads "5 entries (5
            // cleared on Save)".
            int n = aField.current().size();
            int shown = aField.shown().size();
            count.setText(n == 1 ? "1 entry" //$NON-NLS-1$
                    : n + " entries"); //$NON-NLS-1$
            if (aField.isDirty()) {
                count.setText(count.getText() + " (" //$NON-NLS-1$
                        + (n - shown) + " cleared on Save)"); //$NON-NLS-1$
            }
            // The button is disabled once nothing is shown, such as right after a clear or for an
            // empty history.
            clear.setEnabled(shown > 0);
        }

        JPanel widget() {
            return widget;
        }
    }
}
