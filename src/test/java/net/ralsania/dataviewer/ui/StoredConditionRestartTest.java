/*
 * Builds a layered condition and a sort order, saves them through AppConfig as a memorized filter
 * and as stored table settings, then initializes AppConfig again from the same file and compares
 * what is read back by equals. Initializing again from the file is what stands for the restart.
 */
package net.ralsania.dataviewer.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import net.ralsania.datatable.condition.ConditionIn;
import net.ralsania.datatable.condition.ConditionNegated;
import net.ralsania.datatable.condition.ConditionParser;
import net.ralsania.datatable.condition.ConditionStacked;
import net.ralsania.datatable.condition.ICondition;
import net.ralsania.datatable.order.DataTableColumnOrder;
import net.ralsania.datatable.order.DataTableOrder;
import net.ralsania.datatable.order.OrderDirection;
import net.ralsania.datatable.values.DataValueFormatted;
import net.ralsania.datatable.values.DataValueMissing;
import net.ralsania.datatable.values.DataValueString;
import net.ralsania.datatable.values.IDataValue;
import net.ralsania.datatable.values.MissingValue;
import net.ralsania.dataviewer.ui.beans.MemorizedFilter;
import net.ralsania.dataviewer.ui.stored.StoredTableEntry;
import net.ralsania.dataviewer.ui.stored.StoredTableSettings;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A memorized AND/OR filter and stored settings with a filter and a sort order are read back unchanged after a restart,
 * including forms the text form loses: a labelled value, a special missing kind, NOT around an OR.
 */
class StoredConditionRestartTest {

	@Test
	void memorizedFilterAndStoredSettingsSurviveRestart(@TempDir Path aDir) {
		Path file = aDir.resolve("config.json");
		ConditionParser parser = new ConditionParser(null);
		// The stacked condition combines a parsed AND chain (a backquoted name, a column compared
		// with a column, @ROW NOT IN, a literal TRUE), a NOT around a parsed OR, and an IN built
		// directly with a labelled value and a special missing kind.
		ICondition cond = ConditionStacked.builder().conditions(
				parser.parse("AGE > 40.5 AND `my col` IS NOT MISSING AND VISIT >= START AND @ROW NOT IN (3, 1) AND TRUE"),
				ConditionNegated.builder().condition(parser.parse("SEX = \"F\" OR ARM IN (\"A\", 2) OR FLAG = true")).build(),
				ConditionIn.builder().column("SEX").values(new IDataValue[] {
						new DataValueFormatted(new DataValueString("F"), "Female"), new DataValueMissing(MissingValue.MIS_ERROR) }).build()).build();
		// Two column orders, one descending and one not case-sensitive, with byGroupCount set to
		// 1.
		DataTableOrder order = DataTableOrder.builder().byGroupCount(1).orders(
				DataTableColumnOrder.builder().column("SEX").direction(OrderDirection.DESCENDING).build(),
				DataTableColumnOrder.builder().column("ARM").caseSensitive(false).build()).build();
		StoredTableEntry entry = StoredTableEntry.builder().level(StoredTableEntry.Level.DATASET).managerId("local")
				.key("file:/dm.csv").filter(cond).order(order).build();

		// The file does not yet exist in the fresh directory when AppConfig is first initialized.
		AppConfig.initialize(file);
		AppConfig.get().updateMemorizedFilters(f -> f.add(MemorizedFilter.builder().name("mine").condition(cond).build()));
		AppConfig.get().setStoredTableSettings(StoredTableSettings.builder().entries(List.of(entry)).build());
		// Initializing again from the same file reads back what the two calls above stored.
		AppConfig.initialize(file);

		// The comparison relies on the conditions' equals, so any part lost or changed on the way
		// through the file fails it.
		assertEquals(List.of(cond), AppConfig.get().getMemorizedFilters().stream().map(MemorizedFilter::getCondition).toList());
		assertEquals(List.of(entry), AppConfig.get().getStoredTableSettings().getEntries());
	}
}
