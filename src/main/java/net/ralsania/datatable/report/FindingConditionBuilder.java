package net.ralsania.datatable.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.condition.ConcatOperator;
import net.ralsania.datatable.condition.ConditionOperator;
import net.ralsania.datatable.condition.ConditionSimple;
import net.ralsania.datatable.condition.ConditionStacked;
import net.ralsania.datatable.condition.ICondition;
import net.ralsania.datatable.values.DataValueSupport;

import org.jspecify.annotations.Nullable;

/**
 * Turns findings that name no row, but values of their variables, into conditions on a table:
 * a row matches when it has all those values.
 */
public final class FindingConditionBuilder {
  private final DataTableMeta meta;

  public FindingConditionBuilder(DataTableMeta aMeta) {
    meta = aMeta;
  }

  /** The condition matching the rows of any of the findings that can be expressed; {@code null} for none. */
  public @Nullable ICondition build(List<ValidationFinding> aFindings) {
    // Only findings on no real row; row findings are already placed by their index.
    List<ICondition> conds = aFindings.stream().filter(f -> f.getRowCount() == 0).map(this::buildToBean)
        .filter(Objects::nonNull).map(FindingConditionBean::getCondition).toList();
    if (conds.isEmpty()) {
      return null;
    }
    // A single condition is returned as it is rather than wrapped in a one-item OR.
    return conds.size() == 1 ? conds.get(0)
        : ConditionStacked.builder().operator(ConcatOperator.OR).setConditions(conds).build();
  }

  /** The finding as a condition, {@code null} when it carries no value of a column of the table. */
  public @Nullable FindingConditionBean buildToBean(ValidationFinding aFinding) {
    RowFindingSlab rows = aFinding.getRows();
    // Exactly one value set is needed: with none there is nothing to match, and with several no
    // single AND holds.
    if (rows.rowCount() != 1) {
      return null;
    }
    List<ICondition> parts = new ArrayList<>();
    List<String> columns = new ArrayList<>();
    List<String> names = aFinding.getVariableNames();
    for (int i = 0; i < names.size(); i++) {
      // Variables the table lacks, or that carry no value, are skipped rather than failing the
      // finding.
      DataTableColumnMeta col = meta.getOptionalColumn(names.get(i));
      String value = rows.valueAt(0, i);
      if (col == null || value == null) {
        continue;
      }
      try {
        parts.add(ConditionSimple.builder().column(col.getName()).operator(ConditionOperator.EQ)
            .value(DataValueSupport.getAsDataValue(value, col.getType())).build());
      } catch (IllegalArgumentException e) {
        return null; // a value the column cannot hold matches no row
      }
      // Anchors still narrow the match, but they are not marked as columns.
      if (!aFinding.getLocation().isHiddenAnchorIdentity(names.get(i))) {
        columns.add(col.getName().toUpperCase(Locale.ROOT));
      }
    }
    // A finding with only anchor values gives null, since it would match rows without marking any
    // column.
    if (parts.isEmpty() || columns.isEmpty()) {
      return null;
    }
    ICondition c = parts.size() == 1 ? parts.get(0)
        : ConditionStacked.builder().operator(ConcatOperator.AND).setConditions(parts).build();
    return new FindingConditionBean(aFinding, c, columns);
  }
}
