package net.ralsania.dataviewer.ui.settings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import lombok.CustomLog;

import org.jspecify.annotations.Nullable;

/** The non-GUI heart of the settings dialog: field discovery, the hierarchy, dirty tracking, saving, and reverting. */
@CustomLog
public final class SettingsModel {

    /** One group in the hierarchy; holds its widget-free {@linkplain SettingsField fields}. */
    public static final class Node {

        private final SettingsGroup group;
        private final List<SettingsField<?>> fields;
        private final List<Node> children = new ArrayList<>();
        /**
         * Callers get a read-only view; only the model links children, through the backing list.
         */
        private final List<Node> childrenView = Collections.unmodifiableList(children);
        @Nullable
        private Node parent;
        /** Set when building the fields threw. */
        @Nullable
        private final RuntimeException failure;

        Node(final SettingsGroup aGroup, final List<SettingsField<?>> aFields) {
            this(aGroup, aFields, null);
        }

        Node(final SettingsGroup aGroup, final List<SettingsField<?>> aFields, @Nullable final RuntimeException aFailure) {
            group = aGroup;
            // A copy, so a later change to the caller's list does not reach the node.
            fields = List.copyOf(aFields);
            failure = aFailure;
        }

        @Nullable
        public RuntimeException failure() {
            return failure;
        }

        public SettingsGroup group() {
            return group;
        }

        public String id() {
            return group.id();
        }

        public List<SettingsField<?>> fields() {
            return fields;
        }

        public List<Node> children() {
            return childrenView;
        }

        @Nullable
        public Node parent() {
            return parent;
        }

        /** The subtree rooted here, this node first. */
        public List<Node> withDescendants() {
            final var res = new ArrayList<Node>();
            res.add(this);
            for (final var c : children) {
                res.addAll(c.withDescendants());
            }
            return res;
        }

        @Override
        public String toString() {
            return "Node[" + group.id() + "]";
        }

        /** Whether any of this node's own fields was changed by the user. */
        public boolean isDirty() {
            return fields.stream().anyMatch(SettingsField::isDirty);
        }

        /** Whether this node or any descendant is dirty. */
        public boolean isDirtyDeep() {
            if (isDirty()) {
                return true;
            }
            return children.stream().anyMatch(Node::isDirtyDeep);
        }

        /** Whether the group holds any {@linkplain FieldKind#USER_DATA} field. */
        public boolean hasUserData() {
            return fields.stream().anyMatch(f -> f.kind() == FieldKind.USER_DATA);
        }

    }

    private final SettingsContext context;
    private final List<Node> roots = new ArrayList<>();
    private final Map<String, Node> byId = new LinkedHashMap<>();
    private final BooleanSupplier persist;
    private final List<Runnable> dirtyListeners = new CopyOnWriteArrayList<>();
    private final Map<SettingsField<?>, Node> nodeOfField = new LinkedHashMap<>();

    /** The thrown error as a runtime failure: what was thrown, or the throwable wrapped as one. */
    static RuntimeException asFailure(final Throwable aThrown) {
        // Errors that are not runtime exceptions, such as linkage errors, are wrapped so a node
        // can always hold a runtime failure.
        return aThrown instanceof RuntimeException re ? re : new IllegalStateException(aThrown.toString(), aThrown);
    }

    /**
     * Groups are built in list order; a later group with an id already seen replaces the earlier
     * node in the id map, though that earlier node's fields stay registered.
     */
    public SettingsModel(final SettingsContext aContext, final List<SettingsGroup> aGroups, final BooleanSupplier aPersist) {
        context = Objects.requireNonNull(aContext, "context");
        persist = Objects.requireNonNull(aPersist, "persist");
        for (final var g : aGroups) {
            Node n;
            try {
                n = new Node(g, g.fields(aContext));
            } catch (final RuntimeException | LinkageError ex) {
                // One broken group must not take the whole dialog down with it: its failure is kept on its node.
                LOGGER.log(System.Logger.Level.ERROR, "Settings: the fields of " + g.id() + " failed to build", ex);
                n = new Node(g, List.of(), asFailure(ex));
            }
            byId.put(g.id(), n);
            for (final var f : n.fields()) {
                nodeOfField.put(f, n);
                // Each field change notifies every dirty listener once, whether or not the dirty
                // state really flipped.
                f.addListener(field -> fireDirtyChanged());
            }
        }
        // Parents are linked only after every group is in the map, so a child may come before its
        // parent in the list; a missing parent puts the group at the root.
        for (final var n : byId.values()) {
            final var parentId = n.group().parentId();
            final var parent = parentId != null ? byId.get(parentId) : null;
            if (parentId != null && parent == null) {
                LOGGER.log(System.Logger.Level.WARNING,
                        "Settings group ''{0}'' names the unknown parent ''{1}''; shown at the root", n.id(), parentId);
            }
            if (parent != null) {
                n.parent = parent;
                parent.children.add(n);
            } else {
                roots.add(n);
            }
        }
        // Order value first, id second, so groups with equal order still sort the same way every
        // time.
        final var order = Comparator.comparingInt((Node n) -> n.group().order()).thenComparing(Node::id);
        roots.sort(order);
        for (final var n : byId.values()) {
            n.children.sort(order);
        }
    }

    public SettingsContext context() {
        return context;
    }

    public List<Node> roots() {
        return Collections.unmodifiableList(roots);
    }

    /** Rebuild the clean list fields from the store. */
    public void refreshUneditedLists() {
        for (final var n : byId.values()) {
            for (final var f : n.fields()) {
                // Dirty lists are left alone so that a refresh never discards the user's unsaved
                // edits.
                if (f instanceof final ListField<?> list && !list.isDirty()) {
                    list.refreshFromStore();
                }
            }
        }
    }

    public List<Node> nodes() {
        return List.copyOf(byId.values());
    }

    @Nullable
    public Node node(@Nullable final String aId) {
        return aId == null ? null : byId.get(aId);
    }

    /**
     * Throws for a field the model did not build, rather than returning null.
     */
    public Node nodeOf(final SettingsField<?> aField) {
        return Objects.requireNonNull(nodeOfField.get(aField), "unknown field " + aField);
    }

    public List<SettingsField<?>> fields() {
        return List.copyOf(nodeOfField.keySet());
    }

    public boolean isDirty() {
        return nodeOfField.keySet().stream().anyMatch(SettingsField::isDirty);
    }

    public List<SettingsField<?>> dirtyFields() {
        final var res = new ArrayList<SettingsField<?>>();
        for (final var f : nodeOfField.keySet()) {
            if (f.isDirty()) {
                res.add(f);
            }
        }
        return res;
    }

    /** Register a callback fired whenever any field's dirty state may have changed. */
    public void addDirtyListener(final Runnable aListener) {
        dirtyListeners.add(aListener);
    }

    /**
     * The listener list is copy-on-write, so a listener may add listeners while a notification
     * runs.
     */
    private void fireDirtyChanged() {
        for (final var l : dirtyListeners) {
            l.run();
        }
    }

    /** Write every dirty but writable field, then run the after-save hooks, then persist once if anything was written. */
    public SaveResult save(final Function<String, @Nullable SettingsPage> aOpenPages) {
        final var skipped = new ArrayList<String>();
        final var written = new LinkedHashMap<Node, Set<SettingsField<?>>>();
        // The list is taken before any write, so writes that clear dirty flags do not disturb the
        // loop.
        for (final var f : dirtyFields()) {
            // Fields that cannot be written are skipped and reported, not written.
            final var reason = SettingsField.notWritableReason(f.state());
            if (reason != null) {
                skipped.add(f.label() + ": " + reason);
                continue;
            }
            try {
                f.write();
                // Written fields are grouped by node in the order first written, so each group's
                // after-save step runs once.
                written.computeIfAbsent(nodeOf(f), node -> new LinkedHashSet<>()).add(f);
            } catch (final FieldWriteException ex) {
                // The expected write outcome: reported as skipped, with the reason.
                LOGGER.log(System.Logger.Level.WARNING, "Settings: {0} was not written: {1}", f.id(), ex.getMessage());
                skipped.add(f.label() + ": " + ex.getMessage());
            } catch (final RuntimeException ex) {
                // A bug in a field, not a user-facing state: the trace is attached, the message kept as is.
                LOGGER.log(System.Logger.Level.ERROR, "Settings: writing " + f.id() + " failed", ex);
                skipped.add(f.label() + ": " + ex);
            }
        }
        // One after-save call per group, handed every field of that group that was written.
        for (final var e : written.entrySet()) {
            final var node = e.getKey();
            // The after-save hooks get an immutable snapshot, not the set that is being built.
            final var fields = Set.copyOf(e.getValue());
            try {
                // The group hook runs before the open page's hook; if the group hook throws, the
                // page hook is not called.
                node.group().afterSave(fields);
                final var page = aOpenPages.apply(node.id());
                if (page != null) {
                    page.afterSave(fields);
                }
            } catch (final RuntimeException ex) {
                LOGGER.log(System.Logger.Level.ERROR, "Settings: the after-save step of " + node.id() + " failed", ex);
                skipped.add(node.group().title() + ": the after-save step failed: " + ex);
            }
        }
        // The store is persisted only when something was written, and at most once per save. With
        // nothing written the save counts as persisted.
        final var persisted = written.isEmpty() || persist.getAsBoolean();
        // Listeners are notified even when every field was skipped, so the UI updates its state
        // after any save.
        fireDirtyChanged();
        return new SaveResult(skipped, persisted);
    }

    /** Revert every field to its stored value and notify the dirty listeners. */
    public void revert() {
        for (final var f : nodeOfField.keySet()) {
            f.revert();
        }
        fireDirtyChanged();
    }

    /** What a group's reset would touch, for the confirmation dialog; empty when nothing would be reset. */
    public List<String> describeGroupReset(final Node aNode) {
        final var res = new ArrayList<String>();
        for (final var n : aNode.withDescendants()) {
            for (final var f : n.fields()) {
                // Fields that cannot be written are left out, since a reset would skip them.
                if (SettingsField.notWritableReason(f.state()) != null) {
                    continue;
                }
                if (f.kind() == FieldKind.USER_DATA) {
                    final var what = f.describeReset();
                    if (what != null) {
                        res.add(f.label() + ": " + what + ".");
                    }
                } else if (f.kind() == FieldKind.CREDENTIAL) {
                    // Credentials are always listed: resetting one clears the stored value at the
                    // next save.
                    res.add(f.label() + ": clears the stored value when you Save.");
                }
            }
        }
        return res;
    }

    /** Reset one group and its descendants to their defaults. */
    public ResetReport resetGroupToDefault(final Node aNode) {
        var reset = 0;
        final var skipped = new ArrayList<String>();
        for (final var n : aNode.withDescendants()) {
            for (final var f : n.fields()) {
                // A non-null result is the reason the field was not reset. Unlike reset-all, this
                // resets every kind of field.
                final var reason = f.resetToDefault();
                if (reason != null) {
                    skipped.add(f.label() + ": " + reason);
                } else {
                    reset++;
                }
            }
        }
        fireDirtyChanged();
        return new ResetReport(reset, skipped, List.of());
    }

    /** Reset every {@linkplain FieldKind#resetByResetAll resettable} field; the rest stay untouched and are reported. */
    public ResetReport resetAllToDefault() {
        var reset = 0;
        final var skipped = new ArrayList<String>();
        // A sorted set removes duplicates: a group with several fields of the same kind is listed
        // once, in alphabetical order.
        final var untouched = new TreeSet<String>();
        for (final var n : byId.values()) {
            for (final var f : n.fields()) {
                // Kinds excluded from reset-all are listed as untouched and never reset here.
                if (!f.kind().resetByResetAll()) {
                    untouched.add(n.group().title() + " (" + kindName(f.kind()) + ")");
                    continue;
                }
                final var reason = f.resetToDefault();
                if (reason != null) {
                    skipped.add(f.label() + ": " + reason);
                } else {
                    reset++;
                }
            }
        }
        fireDirtyChanged();
        return new ResetReport(reset, skipped, new ArrayList<>(untouched));
    }

    /** What reset-all would leave untouched, for the warning dialog; empty when every group is resettable. */
    public List<String> untouchedByResetAll() {
        // Uses the same rule and labels as resetAllToDefault, so the warning matches what
        // reset-all will do.
        final var untouched = new TreeSet<String>();
        for (final var n : byId.values()) {
            for (final var f : n.fields()) {
                if (!f.kind().resetByResetAll()) {
                    untouched.add(n.group().title() + " (" + kindName(f.kind()) + ")");
                }
            }
        }
        return new ArrayList<>(untouched);
    }

    /**
     * The nodes that pass a filter: matching, or an ancestor of a match (so the hit nests in its place); an empty
     * filter passes every node.
     */
    public Set<Node> matching(@Nullable final String aFilter) {
        final var res = new LinkedHashSet<Node>();
        // A null filter acts like an empty one; the filter is trimmed, and matching is
        // case-insensitive with the root locale, so the system locale does not affect it.
        final var needle = aFilter == null ? "" : aFilter.trim().toLowerCase(Locale.ROOT);
        for (final var n : byId.values()) {
            if (needle.isEmpty() || matches(n, needle)) {
                // Each match adds its ancestors too, so the tree can show the hit under its
                // parents.
                for (Node p = n; p != null; p = p.parent()) {
                    res.add(p);
                }
            }
        }
        return res;
    }

    private static boolean matches(final Node aNode, final String aNeedle) {
        if (aNode.group().title().toLowerCase(Locale.ROOT).contains(aNeedle)) {
            return true;
        }
        // A group matches on its title or on any field label.
        return aNode.fields().stream().anyMatch(f -> f.label().toLowerCase(Locale.ROOT).contains(aNeedle));
    }

    /** A human-facing name for a {@linkplain FieldKind kind} (lists, warnings). */
    static String kindName(final FieldKind aKind) {
        // The switch has no default, so a new field kind will not compile until it gets a name
        // here.
        return switch (aKind) {
            case PREFERENCE -> "preferences";
            case USER_DATA -> "user data";
            case LOCATION -> "locations";
            case CREDENTIAL -> "credentials";
        };
    }

}
