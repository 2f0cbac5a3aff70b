/*
 * Builds the Startup settings group: fields returns one preference field whose value is read and
 * written through a UserConfFileStore on the shared SingleInstanceSetting, and createPage shows
 * that field as a check box under a note naming the setting's file.
 */
package net.ralsania.dataviewer.ui.settings.pages;

import java.util.List;

import net.ralsania.dataviewer.ui.SingleInstanceSetting;
import net.ralsania.dataviewer.ui.settings.AbstractSettingsGroup;
import net.ralsania.dataviewer.ui.settings.FieldKind;
import net.ralsania.dataviewer.ui.settings.SettingsContext;
import net.ralsania.dataviewer.ui.settings.SettingsField;
import net.ralsania.dataviewer.ui.settings.SettingsPage;
import net.ralsania.dataviewer.ui.settings.UserConfFileStore;
import net.ralsania.dataviewer.ui.settings.ValueField;

/**
 * Startup settings group - one field, the single-instance switch, stored through a
 * {@link UserConfFileStore} on the {@link SingleInstanceSetting}.
 */
public final class StartupGroup extends AbstractSettingsGroup
{

    public static final String ID = "general.startup";

    /**
     * Shared by the field's store and the page note, so both refer to the same file.
     */
    private final SingleInstanceSetting setting;


    public StartupGroup(SingleInstanceSetting aSetting)
    {
        super(ID, "general", "Startup", 1);
        setting = aSetting;
    }


    @Override
    public List<SettingsField<?>> fields(SettingsContext aContext)
    {
        return List.of(new ValueField<>("startup.singleInstance",
                "Single instance",
                FieldKind.PREFERENCE,
                new UserConfFileStore(setting),
                aContext.edt()));
    }


    /**
     * Expects the list returned by fields, so index 0 is the single-instance field; the raw cast
     * lets the field be passed to check without naming its value type.
     */
    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    public SettingsPage createPage(SettingsContext aContext, List<SettingsField<?>> aFields)
    {
        // The note embeds setting.file(), so the text names whatever file the setting reports.
        return new PageForm()
                .note("A data set opened from the file manager or the command line goes to the running data "
                        + "browser instead of starting a second one. Written to your user " + setting.file() +
                        ".")
                .check((ValueField) aFields.get(0));
    }
}
