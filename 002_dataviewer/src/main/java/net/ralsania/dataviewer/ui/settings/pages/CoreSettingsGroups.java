/*
 * Builds the core settings groups afresh on each call, in a fixed order where each ParentGroup
 * header precedes the groups filed under it. register hands one instance to
 * SettingsGroups.registerCore. The metadata store, dictionaries and extensions groups need the
 * context's root pane and are left out when it is null. The certificates group is always added;
 * without an installed trust manager, it shows only a note.
 */
package net.ralsania.dataviewer.ui.settings.pages;

import java.util.ArrayList;
import java.util.List;

import net.ralsania.dataviewer.ui.LookAndFeelService;
import net.ralsania.dataviewer.ui.SingleInstanceSetting;
import net.ralsania.dataviewer.ui.ViewerRootPane;
import net.ralsania.dataviewer.ui.settings.SettingsContext;
import net.ralsania.dataviewer.ui.settings.SettingsGroup;
import net.ralsania.dataviewer.ui.settings.SettingsGroupContribution;
import net.ralsania.dataviewer.ui.settings.SettingsGroups;

/**
 * The core's settings groups, registered as a {@link SettingsGroupContribution} through
 * {@link SettingsGroups#registerCore}. The groups that need the viewer's root pane are only added
 * when the context has one.
 *
 * @see SettingsGroups
 */
public final class CoreSettingsGroups implements SettingsGroupContribution {

  /**
   * Package-private, so outside this package instances come only through register.
   */
  CoreSettingsGroups() {}

  /** Registers these groups as the core contribution. */
  public static void register() {
    SettingsGroups.registerCore(new CoreSettingsGroups());
  }

  @Override
  public List<SettingsGroup> groups(SettingsContext aContext) {
    List<SettingsGroup> res = new ArrayList<>();
    res.add(new ParentGroup("general", null, "General", 1, "Startup, recent files, history and the licence."));
    res.add(new StartupGroup(SingleInstanceSetting.ofThisProcess()));
    res.add(new RecentFilesGroup());
    res.add(new HistoryGroup());
    res.add(new AppearanceGroup(LookAndFeelService.getInstance()));
    res.add(new DisplayGroup());
    res.add(new LoadingGroup());
    res.add(new ParentGroup("filters", null, "Filters", 4, "The memorized filters and the stored table settings."));
    res.add(new MemorizedFiltersGroup());
    res.add(new StoredSettingsGroup());
    res.add(new LicenceGroup());
    res.add(new ParentGroup("validation", null, "Validation", 5,
        "The metadata store and the CDISC dictionaries validation reads on this machine."));
    // Read once; both pane-dependent blocks below test this same value.
    ViewerRootPane pane = aContext.pane();
    if (pane != null) {
      res.add(MetadataStoreGroup.installed(pane));
      res.add(DictionariesGroup.installed(pane));
    }
    // Children find their parent by this id: CertificatesGroup passes "connections" as its parent,
    // and DictionariesGroup passes "validation".
    res.add(new ParentGroup("connections", null, "Connections", 6,
        "Trusted certificates, and the connections the installed extensions add."));
    res.add(CertificatesGroup.installed());
    if (pane != null)
      res.add(ExtensionsGroup.of(pane.getExtensions().states()));
    return res;
  }
}
