package net.ralsania.dataviewer.ui.settings.pages;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.swing.JComponent;
import javax.swing.JPanel;

import net.ralsania.dataviewer.ui.AppConfig;
import net.ralsania.dataviewer.ui.ViewerRootPane;
import net.ralsania.dataviewer.ui.beans.RecentFile;
import net.ralsania.dataviewer.ui.beans.RecentFiles;
import net.ralsania.dataviewer.ui.menus.RecentFilesEditorPanel;
import net.ralsania.dataviewer.ui.settings.AbstractSettingsGroup;
import net.ralsania.dataviewer.ui.settings.ConfigElementStore;
import net.ralsania.dataviewer.ui.settings.FieldKind;
import net.ralsania.dataviewer.ui.settings.FieldWriteException;
import net.ralsania.dataviewer.ui.settings.ListField;
import net.ralsania.dataviewer.ui.settings.ListOperation;
import net.ralsania.dataviewer.ui.settings.OperationListStore;
import net.ralsania.dataviewer.ui.settings.SettingsContext;
import net.ralsania.dataviewer.ui.settings.SettingsField;
import net.ralsania.dataviewer.ui.settings.SettingsPage;
import net.ralsania.dataviewer.ui.settings.ValueField;

import org.jspecify.annotations.Nullable;

/**
 * Recent Files settings group, a page holding two fields:
 *
 * <ul>
 * <li>the <b>Maximum name length</b> preference, a spinner above the list;</li>
 * <li>the Recent Files <b>list</b>, edited through a {@link RecentFilesEditorPanel}.</li>
 * </ul>
 */
public final class RecentFilesGroup extends AbstractSettingsGroup
{

    public static final String ID = "general.recentFiles";

    /**
     * The {@link RecentFile} property names used by property operations on the list.
     */
    static final String PROPERTY_NAME = "name";
    static final String PROPERTY_PINNED = "pinned";
    static final String PROPERTY_PROPERTIES = "properties";


    public RecentFilesGroup()
    {
        // The trailing number is passed to the base group as given; fields and createPage rely on
        // this group having exactly two fields.
        super(ID, "general", "Recent Files", 2);
    }


    @Override
    public List<SettingsField<?>> fields(SettingsContext aContext)
    {
        var cfg = aContext.config();
        ValueField<Integer> length = new ValueField<>("general.recentFilesMaxNameLength",
                "Maximum name length in the menus",
                FieldKind.PREFERENCE,
                new ConfigElementStore<>(cfg.recentFilesMaxNameLength, 80, null,
                        "The File menu reads it at the next start; the path boxes at once.", null),
                aContext.edt());
        ListField<RecentFile> list = new ListField<>("general.recentFiles", "Recent files",
                FieldKind.USER_DATA, "recent file", new Store(aContext.pane(), cfg), aContext.edt());
        return List.of(length, list);
    }


    @Override
    public SettingsPage createPage(SettingsContext aContext, List<SettingsField<?>> aFields)
    {
        // The casts depend on the order returned by fields: the length first, the list second.
        @SuppressWarnings("unchecked")
        ValueField<Integer> length = (ValueField<Integer>) aFields.get(0);
        @SuppressWarnings("unchecked")
        ListField<RecentFile> list = (ListField<RecentFile>) aFields.get(1);
        return new Page(length, list);
    }


    /**
     * Source and sink of the list field. Entries are keyed by their {@code uri}; {@link #apply} applies
     * removals and property changes to the current entry set and writes the result back.
     */
    static final class Store implements OperationListStore<RecentFile>
    {
        private final @Nullable ViewerRootPane pane;
        private final AppConfig cfg;


        Store(@Nullable ViewerRootPane aPane, AppConfig aCfg)
        {
            pane = aPane;
            cfg = aCfg;
        }


        private RecentFiles current()
        {
            // Without a window, entries come from the stored config; when nothing is stored yet
            // the list is empty rather than absent.
            return pane != null ? pane.getRecentFiles()
                    : cfg.recentFiles.get().orElse(RecentFiles.builder().build());
        }


        @Override
        public List<RecentFile> read()
        {
            return current().getRecentFilesStream().toList();
        }


        @Override
        public String keyOf(RecentFile aEntry)
        {
            return aEntry.getUri();
        }


        @Override
        public List<Refusal> apply(List<ListOperation> aOperations) throws FieldWriteException
        {
            // Keyed by uri in read order; replacing an entry keeps its position.
            Map<String, RecentFile> byKey = new LinkedHashMap<>();
            for (RecentFile f : read())
            {
                byKey.put(keyOf(f), f);
            }
            for (ListOperation op : aOperations)
            {
                // operations on entries that are no longer present are skipped
                if (!byKey.containsKey(op.key()))
                {
                    continue;
                }
                switch (op)
                {
                case ListOperation.Remove ignored -> byKey.remove(op.key());
                // Several property changes to one entry stack in queue order, each applied to the
                // result of the previous one.
                case ListOperation.SetProperty s -> byKey.put(op.key(), applyProperty(byKey.get(op.key()), s));
                default ->
                {
                    // other operation kinds are ignored
                }
                }
            }
            // An empty map builds an empty list; it is still written, so removing every entry
            // clears the stored list.
            RecentFiles next = RecentFiles.builder()
                    .recentFiles(new ArrayList<>(byKey.values()).toArray(RecentFile[]::new))
                    .build();
            // With a window, set the list there and store what the window keeps.
            if (pane != null)
            {
                // The stored value is read back from the window, so the config holds what the
                // window accepted and not the list built here.
                pane.setRecentFiles(next);
                cfg.recentFiles.set(pane.getRecentFiles());
            }
            else
            {
                cfg.recentFiles.set(next);
            }
            // No operation is ever refused; operations on missing keys are dropped silently
            // instead.
            return List.of();
        }
    }


    static RecentFile applyProperty(RecentFile aEntry, ListOperation.SetProperty aOp)
    {
        return switch (aOp.property())
        {
        // The name value is passed through toString, so a null value here throws a
        // NullPointerException.
        case PROPERTY_NAME -> aEntry.toBuilder().name(aOp.value().toString()).build();
        // Only Boolean.TRUE pins the entry; null or any other value unpins it.
        case PROPERTY_PINNED -> aEntry.toBuilder().pinned(Boolean.TRUE.equals(aOp.value())).build();
        case PROPERTY_PROPERTIES -> aEntry.toBuilder()
                .properties(aOp.value() instanceof Optional<?> o ? (@Nullable Map<String, String>) o.orElse(null)
                        : null)
                .build();
        // Unknown property names leave the entry unchanged.
        default -> aEntry;
        };
    }


    /**
     * The page: the maximum name length spinner above, the recent files editor below. Editor changes are
     * queued as operations on the list field, and changes of the field are mirrored back into the editor.
     */
    static final class Page implements SettingsPage
    {
        private final JPanel panel = new JPanel(new BorderLayout(0, 8));

        private final ListField<RecentFile> list;
        private final RecentFilesEditorPanel editor;

        /**
         * This guard stops feedback loops: diff changes the field, which fires resync, and resync
         * rewrites the model, which fires diff.
         */
        private boolean syncing;


        Page(ValueField<Integer> aLength, ListField<RecentFile> aList)
        {
            list = aList;
            editor = new RecentFilesEditorPanel(RecentFiles.builder().recentFiles(
                    aList.shown().toArray(RecentFile[]::new)).build());

            PageForm top = new PageForm().spinner(aLength, 10, 500, 5);
            panel.add(top.component(), BorderLayout.NORTH);
            panel.add(editor, BorderLayout.CENTER);

            // Every table change is compared against the field as a whole, so the result does not
            // depend on which row fired the event.
            editor.getModel().addTableModelListener(event -> {
                if (!syncing)
                {
                    diff();
                }
            });
            aList.addListener(field -> resync());
        }


        /**
         * Queue the editor's differences from the field's entries as operations. An entry that vanished is
         * a removal; a changed name, pin or properties is a property change. An entry edited back to its
         * saved state has its pending operations undone.
         */
        private void diff()
        {
            Map<String, RecentFile> shown = new LinkedHashMap<>();
            for (RecentFile f : editor.getRecentFiles().getRecentFilesStream().toList())
            {
                shown.put(f.getUri(), f);
            }
            syncing = true;
            try
            {
                // Only committed entries are compared. An editor row whose uri matches no entry in
                // the field is not queued.
                for (RecentFile saved : list.current())
                {
                    RecentFile now = shown.get(saved.getUri());
                    if (now == null)
                    {
                        // The isRemoved check keeps the same removal from being queued again each
                        // time the table changes.
                        if (!list.isRemoved(saved))
                        {
                            list.remove(saved);
                        }
                        continue;
                    }
                    // Same as the saved entry: drop any pending edits.
                    if (sameEdit(saved, now))
                    {
                        // An undo is needed only when the pending operations actually change the
                        // entry; otherwise there is nothing to drop.
                        if (!sameEdit(withPending(list, saved), saved))
                        {
                            list.undo(saved); // back to exactly the committed entry
                        }
                        continue;
                    }
                    // replace the pending edits with the current differences
                    list.undo(saved);
                    if (!Objects.equals(saved.getName(), now.getName()))
                    {
                        list.setProperty(saved, PROPERTY_NAME, now.getName());
                    }
                    if (saved.isPinned() != now.isPinned())
                    {
                        list.setProperty(saved, PROPERTY_PINNED, now.isPinned());
                    }
                    if (!Objects.equals(saved.getProperties(), now.getProperties()))
                    {
                        // Wrapping in Optional lets a null properties map travel as a value that
                        // applyProperty can read as "clear".
                        list.setProperty(saved, PROPERTY_PROPERTIES, Optional.ofNullable(now.getProperties()));
                    }
                }
            }
            finally
            {
                syncing = false;
            }
        }


        private static boolean sameEdit(RecentFile aA, RecentFile aB)
        {
            // The uri is left out of the comparison because it is the key, so it matches by
            // construction.
            return Objects.equals(aA.getName(), aB.getName())
                    && aA.isPinned() == aB.isPinned()
                    && Objects.equals(aA.getProperties(), aB.getProperties());
        }


        /**
         * Rebuild the editor rows from the field's shown entries with the pending property changes applied.
         * The model is replaced only if the rows differ.
         */
        private void resync()
        {
            if (syncing)
            {
                return; // changes caused by diff itself
            }
            syncing = true;
            try
            {
                List<RecentFile> rows = new ArrayList<>();
                for (RecentFile f : list.shown())
                {
                    rows.add(withPending(list, f));
                }
                List<RecentFile> shown = editor.getRecentFiles().getRecentFilesStream().toList();
                // Rebuilding only when the rows differ keeps the editor's state when a change came
                // from the editor itself.
                if (!shown.equals(rows))
                {
                    // Clearing and re-adding fires model events, but diff does not run on them
                    // while syncing is true.
                    editor.getModel().clear();
                    editor.getModel().addAll(rows);
                }
            }
            finally
            {
                syncing = false;
            }
        }


        @Override
        public JComponent component()
        {
            return panel;
        }


        @Override
        public boolean fillsHeight()
        {
            return true;
        }
    }


    /**
     * One saved entry with every pending property change of that entry applied - the row the page shows
     * while the edit is pending.
     */
    static RecentFile withPending(ListField<RecentFile> aList, RecentFile aEntry)
    {
        String key = aList.keyOf(aEntry);
        RecentFile res = aEntry;
        // Operations are applied in queue order, so a later change to the same property overrides
        // an earlier one.
        for (ListOperation op : aList.operations())
        {
            // Removals are not applied here; a removed entry is returned with only its property
            // changes.
            if (op instanceof ListOperation.SetProperty s && s.key().equals(key))
            {
                res = applyProperty(res, s);
            }
        }
        return res;
    }
}
