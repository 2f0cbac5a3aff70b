package net.ralsania.datatable.report;

import java.util.List;

import lombok.Getter;

/** The findings a report holds for one of its data sets. */
@Getter
public final class ValidationReportMember {
  private final String name;
  private final List<ValidationFinding> findings;

  public ValidationReportMember(String aName, List<ValidationFinding> aFindings) {
    name = aName;
    // Copied, so later changes to the given list do not show here.
    findings = List.copyOf(aFindings);
  }
}
