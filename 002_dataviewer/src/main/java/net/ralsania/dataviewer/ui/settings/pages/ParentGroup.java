package net.ralsania.dataviewer.ui.settings.pages;

import java.util.List;

import net.ralsania.dataviewer.ui.settings.AbstractSettingsGroup;
import net.ralsania.dataviewer.ui.settings.SettingsContext;
import net.ralsania.dataviewer.ui.settings.SettingsField;
import net.ralsania.dataviewer.ui.settings.SettingsPage;

import org.jspecify.annotations.Nullable;

/**
 * A group with no fields of its own whose page shows only a note; other groups can hang off it as children.
 */
public final class ParentGroup extends AbstractSettingsGroup {

  private final String note;

  public ParentGroup(String aId, @Nullable String aParentId, String aTitle, int aOrder, String aNote) {
    super(aId, aParentId, aTitle, aOrder);
    note = aNote;
  }

  @Override
  public List<SettingsField<?>> fields(SettingsContext aContext) {
    // No fields, so the page has nothing to bind or save.
    return List.of();
  }

  @Override
  public SettingsPage createPage(SettingsContext aContext, List<SettingsField<?>> aFields) {
    // The page has a single line, so it carries no gap row.
    return new PageForm().note(note);
  }
}
