package net.ralsania.datatable.edit;

/**
 * Key of a cell edit: the real row index (or synthetic id of an added row) and the original column
 * name (the synthetic name for an added column).
 */
public record CellKey(long realRowIndex, String originalColumnName) {
}
