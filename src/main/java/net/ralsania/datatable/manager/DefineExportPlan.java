package net.ralsania.datatable.manager;

import java.util.Locale;
import java.util.Map;

/**
 * The export properties, by property name, each data set of a library gets so that the exported
 * files agree with the define.xml written next to them.
 */
public final class DefineExportPlan {
  /**
   * Every notApplicable plan is this one instance, with no data sets.
   */
  private static final DefineExportPlan NOT_APPLICABLE = new DefineExportPlan(false, Map.of());

  private final boolean applicable;
  private final Map<String, Map<String, String>> byDataset;

  private DefineExportPlan(boolean aApplicable, Map<String, Map<String, String>> aByDataset) {
    applicable = aApplicable;
    byDataset = aByDataset;
  }

  public static DefineExportPlan notApplicable() {
    return NOT_APPLICABLE;
  }

  /** A plan giving the data set named by each key (any case) its properties. */
  public static DefineExportPlan of(Map<String, Map<String, String>> aByDataset) {
    Map<String, Map<String, String>> m = new java.util.HashMap<>();
    // Keys are upper-cased with Locale.ROOT so lookups ignore case in any locale. Keys that differ
    // only in case collide, and the later one in iteration wins. Map.copyOf rejects null keys and
    // values.
    aByDataset.forEach((k, v) -> m.put(k.toUpperCase(Locale.ROOT), Map.copyOf(v)));
    return new DefineExportPlan(true, m);
  }

  public boolean applicable() {
    return applicable;
  }

  public Map<String, String> exportPropertiesFor(String aDataset) {
    // Unknown data sets get an empty map, and so does every data set of a notApplicable plan.
    return byDataset.getOrDefault(aDataset.toUpperCase(Locale.ROOT), Map.of());
  }
}
