package net.ralsania.dataviewer.ui.settings;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * Data holder for the per-group constants every {@link SettingsGroup} shares:
 * id, parent, title, and display order. A convenience base, not required —
 * {@link SettingsGroup} may also be implemented directly.
 *
 */
public abstract class AbstractSettingsGroup implements SettingsGroup {

   private final String id;
   private final @Nullable String parentId;
   private final String title;
   private final int order;

   /**
    * Creates the group with its metadata.
    *
    * @param aId id (non-{@code null})
    * @param aParentId parent group id, or {@code null} for a top-level group
    * @param aTitle display title (non-{@code null})
    * @param aOrder sort order among siblings
    */
   protected AbstractSettingsGroup(final String aId, final @Nullable String aParentId, final String aTitle,
         final int aOrder) {
      // Id and title are required up front so a group without them fails here, not later when
      // sorted or shown; the parent may stay null for a top-level group.
      id = Objects.requireNonNull(aId, "id");
      parentId = aParentId;
      title = Objects.requireNonNull(aTitle, "title");
      order = aOrder;
   }

   @Override
   public String id() {
      return id;
   }

   @Override
   public @Nullable String parentId() {
      return parentId;
   }

   @Override
   public String title() {
      return title;
   }

   @Override
   public int order() {
      return order;
   }

   @Override
   public String toString() {
      // Only the simple class name and id appear, so two groups with the same id print alike.
      return getClass().getSimpleName() + "[" + id + "]";
   }
}
