package net.ralsania.dataviewer.ui.settings.pages;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JPanel;

import net.ralsania.dataviewer.ui.AppConfig;
import net.ralsania.dataviewer.ui.ViewerRootPane;
import net.ralsania.dataviewer.ui.settings.AbstractSettingsGroup;
import net.ralsania.dataviewer.ui.settings.FieldKind;
import net.ralsania.dataviewer.ui.settings.FieldWriteException;
import net.ralsania.dataviewer.ui.settings.ListField;
import net.ralsania.dataviewer.ui.settings.ListOperation;
import net.ralsania.dataviewer.ui.settings.OperationListStore;
import net.ralsania.dataviewer.ui.settings.SettingsContext;
import net.ralsania.dataviewer.ui.settings.SettingsField;
import net.ralsania.dataviewer.ui.settings.SettingsPage;
import net.ralsania.dataviewer.ui.stored.ApplyPlan;
import net.ralsania.dataviewer.ui.stored.ManageStoredSettingsModel;
import net.ralsania.dataviewer.ui.stored.ManageStoredSettingsPanel;
import net.ralsania.dataviewer.ui.stored.StoredTableEntry;
import net.ralsania.dataviewer.ui.stored.StoredTableSettings;
import net.ralsania.dataviewer.ui.widgets.WrappedText;

import org.jspecify.annotations.Nullable;

/**
 * The stored table settings group: the saved column, sort and filter settings, shown under the Filters group as
 * one list field. Its page embeds the shared {@link ManageStoredSettingsPanel} and translates edits made in it
 * into pending list operations; its write folds the operations one by one, skipping rows no longer saved, then
 * writes once. On save the library tree repaints.
 */
public final class StoredSettingsGroup extends AbstractSettingsGroup {

    /** The id of this group. */
    public static final String ID = "filters.stored";

    /** Operation property setting a row's ask-before-applying flag. */
    static final String PROPERTY_ASK = "ask";
    /** Operation property prefix removing one part, named after its {@link ApplyPlan.Part}. */
    static final String PROPERTY_REMOVE_PART = "removePart.";

    public StoredSettingsGroup() {
        super(ID, "filters", "Stored Table Settings", 2);
    }

    @Override
    public List<SettingsField<?>> fields(SettingsContext aContext) {
        return List.of(new ListField<StoredTableEntry>("filter.storedSettings",
                "Stored table settings", FieldKind.USER_DATA, "stored setting", new Store(aContext.config()),
                aContext.edt()));
    }

    @Override
    public SettingsPage createPage(SettingsContext aContext, List<SettingsField<?>> aFields) {
        // This relies on fields returning exactly one field, the ListField, at index 0.
        return new Page((ListField<StoredTableEntry>) aFields.get(0), aContext.pane());
    }

    /** The map key a row is addressed by - the identity that survives editing its parts. */
    static String keyOf(final StoredTableEntry aEntry) {
        // A row is identified by its level, manager id and key only, so toggling the ask flag or
        // dropping parts keeps the same key. The same entry at two levels gives two keys.
        return aEntry.getLevel() + "|" + aEntry.getManagerId() + "|" + aEntry.getKey();
    }

    /**
     * Applies one pending operation to an entry - the translation used both for the page's snapshot and for the
     * persisted store. A flag is set, a part removed (an entry left with no parts is gone, returned as
     * {@code null}), and anything else leaves the entry unchanged.
     *
     * @param aEntry
     *            The entry as currently held.
     * @param aOp
     *            The pending set-property operation.
     * @return The edited entry, or {@code null} when it no longer has any part.
     */
    static @Nullable StoredTableEntry applyProperty(final StoredTableEntry aEntry, final ListOperation.SetProperty aOp) {
        // A value that is not a Boolean falls through; it only matches the prefix check below if
        // the property name does.
        if (PROPERTY_ASK.equals(aOp.property()) && aOp.value() instanceof Boolean ask) {
            return aEntry.toBuilder().askBeforeApplying(ask).build();
        }
        if (aOp.property().startsWith(PROPERTY_REMOVE_PART)) {
            // The suffix must be an exact ApplyPlan.Part constant name; an unknown name makes
            // valueOf throw IllegalArgumentException. diff builds these names from part.name().
            var part = ApplyPlan.Part.valueOf(aOp.property().substring(PROPERTY_REMOVE_PART.length()));
            StoredTableEntry.StoredTableEntryBuilder b = aEntry.toBuilder();
            switch (part) {
                case COLUMNS -> b.columns(null);
                case SORT -> b.order(null);
                case FILTER -> b.filter(null);
                default -> {
                }
            }
            StoredTableEntry edited = b.build();
            return edited.hasParts() ? edited : null;
        }
        return aEntry;
    }

    /** The entry a row shows while every applicable pending operation is folded into it. */
    static @Nullable StoredTableEntry withPending(final ListField<StoredTableEntry> aList,
            final StoredTableEntry aEntry) {
        String key = aList.keyOf(aEntry);
        StoredTableEntry res = aEntry;
        for (ListOperation op : aList.operations()) {
            // Once an earlier operation has emptied the entry, res stays null and later operations
            // are not applied, which mirrors how Store.apply skips rows it no longer holds.
            if (res != null && op instanceof ListOperation.SetProperty s && s.key().equals(key)) {
                res = applyProperty(res, s);
            }
        }
        return res;
    }

    /**
     * The adapter between the saved {@link StoredTableSettings} and the pending remove / property operations the
     * page records. The whole settings object is read and written as one.
     *
     * <p>
     * An operation on a row that is no longer saved is skipped rather than failing the fold.
     * </p>
     */
    static final class Store implements OperationListStore<StoredTableEntry> {
        private final AppConfig cfg;

        Store(final AppConfig aCfg) {
            cfg = aCfg;
        }

        @Override
        public List<StoredTableEntry> read() {
            return cfg.getStoredTableSettings().getEntries();
        }

        @Override
        public String keyOf(final StoredTableEntry aEntry) {
            return StoredSettingsGroup.keyOf(aEntry);
        }

        @Override
        public List<Refusal> apply(final List<ListOperation> aOperations) throws FieldWriteException {
            // Rows are rebuilt from a fresh read, keyed by keyOf; the LinkedHashMap keeps the
            // saved order, so the written list keeps it as well, with edited rows staying in their
            // place.
            Map<String, StoredTableEntry> byKey = new LinkedHashMap<>();
            for (StoredTableEntry e : read()) {
                byKey.put(keyOf(e), e);
            }
            boolean changed = false;
            for (ListOperation op : aOperations) {
                // An operation whose row was already removed, by an earlier operation in this list
                // or elsewhere, finds no entry and is skipped. A Remove followed by a SetProperty
                // on the same key therefore leaves the row removed.
                StoredTableEntry current = byKey.get(op.key());
                if (current == null) {
                    continue; // the row is no longer saved
                }
                switch (op) {
                    case ListOperation.Remove remove -> {
                        byKey.remove(op.key());
                        changed = true;
                    }
                    case ListOperation.SetProperty s -> {
                        StoredTableEntry edited = applyProperty(current, s);
                        // A part removal that leaves the entry without columns, sort or filter
                        // drops the whole row, just as an explicit Remove does.
                        if (edited == null) {
                            byKey.remove(op.key());
                        } else {
                            byKey.put(op.key(), edited);
                        }
                        changed = true;
                    }
                    default -> {
                    }
                }
            }
            // The settings are written only when at least one operation matched a saved row, so a
            // list of stale operations causes no write and no change event.
            if (changed) {
                cfg.setStoredTableSettings(
                        StoredTableSettings.builder().entries(new ArrayList<>(byKey.values())).build());
            }
            // No operation is ever refused here; an operation on a missing row is skipped rather
            // than reported.
            return List.of();
        }

        @Override
        public void addChangeListener(final Runnable aListener) {
            cfg.storedTableSettings.addListener(event -> aListener.run());
        }
    }

    /**
     * The stored-settings page: the shared {@link ManageStoredSettingsPanel}, showing the saved rows with the
     * pending operations folded in. Edits in the panel become pending operations; save repaints the library tree.
     */
    static final class Page implements SettingsPage {
        private final JPanel panel = new JPanel(new BorderLayout(0, 6));
        private final ListField<StoredTableEntry> list;
        private final @Nullable ViewerRootPane pane;
        private ManageStoredSettingsModel model;
        private final ManageStoredSettingsPanel editor;
        /** Set while the page itself updates the field or the panel, so the resulting events are ignored. */
        private boolean syncing;

        Page(final ListField<StoredTableEntry> aList, final @Nullable ViewerRootPane aPane) {
            list = aList;
            pane = aPane;
            // The first snapshot already folds in operations that are pending in the field, so a
            // page reopened before Save shows the unsaved edits.
            model = new ManageStoredSettingsModel(snapshot());
            editor = new ManageStoredSettingsPanel(model);
            panel.add(WrappedText.label("The column, sort and filter settings stored per data set, library or "
                    + "globally. A change is pending until you Save."), BorderLayout.NORTH);
            panel.add(editor, BorderLayout.CENTER);
            editor.addChangeListener(() -> {
                if (!syncing) {
                    diff();
                }
            });
            aList.addListener(field -> resync());
        }

        /** The shown rows with their pending operations applied; rows left without parts are dropped. */
        private StoredTableSettings snapshot() {
            List<StoredTableEntry> rows = new ArrayList<>();
            for (StoredTableEntry e : list.shown()) {
                StoredTableEntry edited = StoredSettingsGroup.withPending(list, e);
                if (edited != null) {
                    rows.add(edited);
                }
            }
            return StoredTableSettings.builder().entries(rows).build();
        }

        /** Records the difference between the saved rows and the panel's rows as pending operations. */
        private void diff() {
            Map<String, StoredTableEntry> shown = new LinkedHashMap<>();
            for (StoredTableEntry e : model.entries()) {
                shown.put(StoredSettingsGroup.keyOf(e), e);
            }
            // syncing stays set while the field is edited, so the field listener's resync does not
            // reload the panel halfway through this pass.
            syncing = true;
            try {
                // The walk goes over the saved rows, not the panel rows, because the panel can
                // only drop rows or edit them; each difference is rebuilt from scratch against the
                // saved entry.
                for (StoredTableEntry saved : list.current()) {
                    StoredTableEntry now = shown.get(StoredSettingsGroup.keyOf(saved));
                    if (now == null) {
                        // A row that is already pending removal is not removed a second time.
                        if (!list.isRemoved(saved)) {
                            list.remove(saved);
                        }
                        continue;
                    }
                    // The panel row equals the saved row, so any pending edit for it is undone.
                    // This covers a change that the user reverted in the panel.
                    if (Objects.equals(saved, now)) {
                        if (!Objects.equals(StoredSettingsGroup.withPending(list, saved), saved)) {
                            list.undo(saved);
                        }
                        continue;
                    }
                    // Pending edits are cleared first and then recorded again from the full
                    // difference, so the operations for a row never pile up across panel events.
                    list.undo(saved);
                    if (saved.isAskBeforeApplying() != now.isAskBeforeApplying()) {
                        list.setProperty(saved, PROPERTY_ASK, now.isAskBeforeApplying());
                    }
                    List<ApplyPlan.Part> kept = ManageStoredSettingsModel.parts(now);
                    for (ApplyPlan.Part part : ManageStoredSettingsModel.parts(saved)) {
                        if (!kept.contains(part)) {
                            list.setProperty(saved, PROPERTY_REMOVE_PART + part.name(), true);
                        }
                    }
                }
            } finally {
                syncing = false;
            }
        }

        /** Reloads the panel from the field when its rows no longer match. */
        private void resync() {
            // A field event caused by this page's own diff or reload is ignored; otherwise the
            // panel would reload under the user's edit.
            if (syncing) {
                return;
            }
            StoredTableSettings next = snapshot();
            // Rows that already match are left in place, so the panel keeps its selection and
            // state when an outside change makes no visible difference.
            if (next.getEntries().equals(model.entries())) {
                return;
            }
            syncing = true;
            try {
                model = new ManageStoredSettingsModel(next);
                replaceModel();
            } finally {
                syncing = false;
            }
        }

        /** Copies the new rows into the model the panel holds, which is then kept as the page's model. */
        private void replaceModel() {
            // The panel keeps the model it was built with; its rows are replaced in place, and
            // that instance becomes the page's model again so later diffs read the rows the panel
            // shows.
            ManageStoredSettingsModel live = editor.getModel();
            // Removing from index 0 until the list is empty clears the model through its own
            // remove, one row at a time.
            while (!live.entries().isEmpty()) {
                live.remove(0);
            }
            for (StoredTableEntry e : model.entries()) {
                live.add(e);
            }
            model = live;
            editor.refresh();
        }

        @Override
        public void afterSave(final Set<SettingsField<?>> aWritten) {
            // The pane and its library view may both be absent, for example when there is no open
            // window; in that case no repaint takes place.
            if (pane != null && pane.getLibView() != null) {
                pane.getLibView().getTree().repaint();
            }
        }

        @Override
        public JComponent component() {
            return panel;
        }

        @Override
        public boolean fillsHeight() {
            return true;
        }

        /** Exposes the embedded panel. */
        ManageStoredSettingsPanel editor() {
            return editor;
        }
    }
}
