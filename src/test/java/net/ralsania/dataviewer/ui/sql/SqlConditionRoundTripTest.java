/*
 * Turns SQL from the SQL editor into conditions and sort orders with SqlToConditionVisitor and
 * evaluates the conditions on in-memory rows with ConditionSupport. It checks that the text form
 * of a condition parses back equal with ConditionParser and renders back to SQL with
 * SqlClauseRenderer. It also checks how SqlClausePatcher wraps a statement and where
 * DataTableRowComparator places missing values. Every row follows META: AGE at index 0, SEX at
 * index 1.
 */
package net.ralsania.dataviewer.ui.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTableRow;
import net.ralsania.datatable.condition.ConditionParser;
import net.ralsania.datatable.condition.ConditionSupport;
import net.ralsania.datatable.condition.ICondition;
import net.ralsania.datatable.order.DataTableRowComparator;
import net.ralsania.datatable.values.DataValueLong;
import net.ralsania.datatable.values.DataValueMissing;
import net.ralsania.datatable.values.DataValueString;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.IDataValue;
import net.ralsania.datatable.values.MissingValue;

/** SQL of the SQL editor to conditions and orders: evaluation on rows, text form round trip, sorting of missing values. */
class SqlConditionRoundTripTest {
	private static final DataTableMeta META = DataTableMeta.builder().name("DM").columns(new DataTableColumnMeta[] {
			DataTableColumnMeta.builder().name("AGE").index(0).type(DataValueType.LONG).build(),
			DataTableColumnMeta.builder().name("SEX").index(1).type(DataValueType.STRING).build() }).build();

	record Row(IDataValue... cells) implements IDataTableRow {
		@Override
		public int getColumnCount() {
			return cells.length;
		}

		@Override
		public IDataValue getDataValue(int aColumn) {
			return cells[aColumn];
		}
	}

	private static Row row(Long aAge, String aSex) {
		return new Row(aAge == null ? new DataValueMissing(MissingValue.MIS) : new DataValueLong(aAge), new DataValueString(aSex));
	}

	private static SqlToConditionVisitor.Result convert(String aSql) throws Exception {
		return new SqlToConditionVisitor("DM", List.of("AGE", "SEX")).convert(aSql);
	}

	@Test
	void conditionEvaluatesAndReadsBackFromText() throws Exception {
		ICondition c = convert("SELECT * FROM DM WHERE (age >= 18 AND NOT sex = 'M') OR age IS NULL OR sex IN ('x', 'y\"z')").getCondition();
		ConditionSupport cs = new ConditionSupport(META);
		// Traced row by row: 30/F passes the first branch; 30/M fails NOT sex = 'M' and both other
		// branches; 10/F is under 18 and matches nothing else; null/M matches IS NULL; 5/y"z
		// matches the IN list.
		assertEquals(List.of(true, false, false, true, true),
				List.of(row(30L, "F"), row(30L, "M"), row(10L, "F"), row(null, "M"), row(5L, "y\"z")).stream().map(r -> cs.applies(c, r)).toList());

		String text = c.toString();
		// The text form writes column names in upper case, strings in double quotes with an inner
		// " escaped as \", the operand of NOT in parentheses, and IS NULL as IS MISSING.
		assertEquals("(AGE >= 18 AND NOT (SEX = \"M\")) OR AGE IS MISSING OR SEX IN (\"x\", \"y\\\"z\")", text);
		ConditionParser parser = new ConditionParser(META);
		assertEquals(c, parser.parse(text));
		assertEquals(parser.parse("AGE >= 18"), parser.parse("age>=18"));
		// Rendering back to SQL turns double quotes into single ones and IS MISSING into IS NULL,
		// and wraps the whole body in parentheses; the inner " needs no escape inside single
		// quotes.
		assertEquals("((AGE >= 18 AND NOT (SEX = 'M')) OR AGE IS NULL OR SEX IN ('x', 'y\"z'))",
				new SqlClauseRenderer().renderWhereBody(parser.parse(text)).getText());
		assertNull(parser.parse("ARM = 1"));
	}

	@Test
	void inFollowedByAndFiltersAndReadsBackFromTheRenderedSql() throws Exception {
		ICondition c = convert("SELECT * FROM DM WHERE SEX IN ('F','M') AND AGE > 40").getCondition();
		ConditionSupport cs = new ConditionSupport(META);
		// 50/F passes both parts, 50/X is not in the list, and 30/M is not over 40.
		assertEquals(List.of(true, false, false), List.of(row(50L, "F"), row(50L, "X"), row(30L, "M")).stream().map(r -> cs.applies(c, r)).toList());
		assertEquals(c, convert("SELECT * FROM DM WHERE " + new SqlClauseRenderer().renderWhereBody(c).getText()).getCondition());
	}

	@Test
	void wrapLeavesTheStatementSemicolonOutsideTheSubquery() {
		// The trailing ";" and newline are dropped before the statement becomes the subquery named
		// q, with the condition as its WHERE.
		assertEquals("SELECT *\nFROM (\nSELECT * FROM DM\n) AS q\nWHERE AGE > 1",
				new SqlClausePatcher().wrap("SELECT * FROM DM;\n", "AGE > 1", null));
	}

	@Test
	void missingValuesSortFirstAscendingAndLastDescending() throws Exception {
		List<Row> rows = List.of(row(3L, "A"), row(null, "B"), row(1L, "C"), row(3L, "D"));
		// Ages are 3, missing, 1, 3 for A, B, C, D. Descending puts A and D first, tied at 3 and
		// ordered by sex, then C, and the missing B last.
		DataTableRowComparator cmp = new DataTableRowComparator(convert("SELECT * FROM DM ORDER BY age DESC, sex").getOrder(), META);
		assertEquals("ADCB", rows.stream().sorted(cmp).map(r -> r.getDataValue(1).getValueAsString()).reduce("", String::concat));
		// Ascending on AGE alone puts the missing B first, then C, then A and D, which keep their
		// input order because sorted on an ordered stream is stable.
		cmp = new DataTableRowComparator(META.getColumn(0));
		assertEquals("BCAD", rows.stream().sorted(cmp).map(r -> r.getDataValue(1).getValueAsString()).reduce("", String::concat));
	}
}
