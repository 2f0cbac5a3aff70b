package net.ralsania.datatable.report;

import java.util.stream.IntStream;

import org.jspecify.annotations.Nullable;

/**
 * The rows a finding stands on, each with the values of the finding's variables. Row indices are
 * 0-based; {@code -1} is a value set that belongs to no known row.
 */
public final class RowFindingSlab {
  /**
   * Shared by findings without rows; rowCount() is 0.
   */
  static final RowFindingSlab EMPTY = new RowFindingSlab(new int[0], new String[0][]);

  private final int[] rows;
  /**
   * One value array per entry of rows, matched by index. An array may be null or shorter than the
   * variable list.
   */
  private final @Nullable String[][] values;

  public RowFindingSlab(int[] aRows, @Nullable String[][] aValues) {
    rows = aRows;
    values = aValues;
  }

  public int rowCount() {
    return rows.length;
  }

  public int rowIndexAt(int aIndex) {
    return rows[aIndex];
  }

  public IntStream rowIndicesStream() {
    return IntStream.of(rows);
  }

  /** The value of variable {@code aVariable} on slab row {@code aIndex}, {@code null} when unknown. */
  public @Nullable String valueAt(int aIndex, int aVariable) {
    String[] v = values[aIndex];
    // A null array, or a variable past its end, gives null rather than an exception.
    return v != null && aVariable < v.length ? v[aVariable] : null;
  }
}
