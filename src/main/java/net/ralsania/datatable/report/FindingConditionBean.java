package net.ralsania.datatable.report;

import java.util.List;

import lombok.Value;

import net.ralsania.datatable.condition.ICondition;

/** A row-less finding as a row condition, with the columns (upper case) it marks in matching rows. */
@Value
public class FindingConditionBean {
  ValidationFinding finding;
  ICondition condition;
  /**
   * Never empty: the builder returns no bean without a marked column.
   */
  List<String> columns;
}
