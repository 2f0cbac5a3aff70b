package net.ralsania.dataviewer.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import net.ralsania.datatable.condition.ConditionParser;
import net.ralsania.datatable.condition.ICondition;
import net.ralsania.datatable.order.DataTableColumnOrder;
import net.ralsania.datatable.order.DataTableOrder;
import net.ralsania.datatable.order.OrderDirection;
import net.ralsania.dataviewer.ui.beans.MemorizedFilter;
import net.ralsania.dataviewer.ui.stored.StoredTableEntry;
import net.ralsania.dataviewer.ui.stored.StoredTableSettings;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A memorized AND/OR filter and stored settings with a filter and a sort order are read back after a restart. */
class StoredConditionRestartTest {

	@Test
	void memorizedFilterAndStoredSettingsSurviveRestart(@TempDir Path aDir) {
		Path file = aDir.resolve("config.json");
		ICondition cond = new ConditionParser(null).parse(
				"(SEX = \"F\" OR AGE > 40.5) AND NOT (ARM IN (\"A\", 2) OR `my col` IS NOT MISSING) AND @ROW NOT IN (3, 1)");
		DataTableOrder order = DataTableOrder.builder().byGroupCount(1).orders(
				DataTableColumnOrder.builder().column("SEX").direction(OrderDirection.DESCENDING).build(),
				DataTableColumnOrder.builder().column("ARM").caseSensitive(false).build()).build();
		StoredTableEntry entry = StoredTableEntry.builder().level(StoredTableEntry.Level.DATASET).managerId("local")
				.key("file:/dm.csv").filter(cond).order(order).build();

		AppConfig.initialize(file);
		AppConfig.get().updateMemorizedFilters(f -> f.add(MemorizedFilter.builder().name("mine").condition(cond).build()));
		AppConfig.get().setStoredTableSettings(StoredTableSettings.builder().entries(List.of(entry)).build());
		AppConfig.initialize(file);

		assertEquals(List.of(cond), AppConfig.get().getMemorizedFilters().stream().map(MemorizedFilter::getCondition).toList());
		assertEquals(List.of(entry), AppConfig.get().getStoredTableSettings().getEntries());
	}
}
