/*
 * Builds table metadata with a LONG column AGE and an untyped column SEX. It then parses a
 * condition without metadata and prunes it with ConditionPruner.forTable. The test checks both the
 * kept condition and the text PruneReport.describe gives for every part left out.
 */
package net.ralsania.datatable.condition;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.dataviewer.ui.tableview.PruneReport;

/** A filter of another table fitted to this one, as reported to the user. */
class ConditionPrunerTest {
	@Test
	void leavesOutWhatDoesNotFitAndReportsIt() {
		DataTableMeta meta = DataTableMeta.builder().columns(new DataTableColumnMeta[] {
				DataTableColumnMeta.builder().name("AGE").type(DataValueType.LONG).build(),
				DataTableColumnMeta.builder().name("SEX").build() }).build();
		// Parsing with null metadata keeps "age" in lower case and "5" as a string. The pruner
		// matches AGE ignoring case, turns "5" into the number 5 and drops "x", which cannot
		// compare on a LONG column.
		ICondition memorized = new ConditionParser(null).parse(
				"age IN (\"5\", \"x\") AND ARM = \"A\" AND NOT (sex = \"F\" OR ARM IS MISSING) AND @ROW IN (3)");
		PruneResult pr = ConditionPruner.forTable(meta).prune(memorized);
		// Only the AGE term is kept. The NOT group loses its ARM part and is dropped whole rather
		// than narrowed, since removing part of a negation would change what it selects.
		assertEquals("AGE IN (5)", String.valueOf(pr.kept()));
		assertEquals("age IN (\"5\", \"x\") lost [x] (does not compare on AGE of this table); ARM = \"A\" (column ARM missing); "
				+ "NOT (sex = \"F\" OR ARM IS MISSING) (its NOT group lost a part); @ROW IN (3) (a row selection of another table)",
				PruneReport.describe(pr));
	}
}
