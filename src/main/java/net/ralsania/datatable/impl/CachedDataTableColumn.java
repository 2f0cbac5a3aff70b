/*
 * Stores one column's cells in a growable array, picking at construction a double array for
 * numeric types or an object array for the rest; each append converts its input to that form, and
 * reads turn stored entries back into typed data values.
 */
package net.ralsania.datatable.impl;

import java.util.Arrays;

import lombok.Getter;

import net.ralsania.datatable.values.DataValueBoolean;
import net.ralsania.datatable.values.DataValueDouble;
import net.ralsania.datatable.values.DataValueLong;
import net.ralsania.datatable.values.DataValueMissing;
import net.ralsania.datatable.values.DataValueString;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.IDataValue;
import net.ralsania.datatable.values.MissingValue;

import org.jspecify.annotations.Nullable;

/**
 * The values of one column held in memory, appended row by row. DOUBLE, LONG and BOOLEAN columns
 * keep doubles (missing values as their NaN codes), the others strings or missing values.
 */
public final class CachedDataTableColumn {
  @Getter
  private final DataValueType type;
  private final boolean numeric;
  private double[] numbers = new double[0];
  private @Nullable Object[] objects = new Object[0];
  private int size;

  public CachedDataTableColumn(final DataValueType aType) {
    type = aType;
    numeric = aType == DataValueType.DOUBLE || aType == DataValueType.LONG
        || aType == DataValueType.BOOLEAN;
  }

  public int size() {
    return size;
  }

  public void addElement(final double aValue) {
    if (numeric) {
      ensureCapacity();
      numbers[size++] = aValue;
    }
    else {
      // A non-numeric column keeps the number's text as DataValueDouble renders it.
      addObject(new DataValueDouble(aValue).getValueAsString());
    }
  }

  public void addElement(final MissingValue aValue) {
    if (numeric) {
      // A numeric column holds a missing value as its NaN code, which getDataValue maps back.
      addElement(aValue.asDouble());
    }
    else {
      addObject(aValue);
    }
  }

  /** A text; in a numeric column it is parsed, and what does not parse is a MIS_ERROR. */
  public void addElement(final @Nullable String aValue) {
    if (aValue == null) {
      addElement(MissingValue.MIS);
    }
    else if (numeric) {
      try {
        // Whitespace is stripped first, so " 3.5 " stores 3.5, while "abc" stores the MIS_ERROR
        // code.
        addElement(Double.parseDouble(aValue.strip()));
      }
      catch (final NumberFormatException e) {
        addElement(MissingValue.MIS_ERROR);
      }
    }
    else {
      addObject(aValue);
    }
  }

  private void addObject(final Object aValue) {
    ensureCapacity();
    objects[size++] = aValue;
  }

  private void ensureCapacity() {
    if (numeric && size == numbers.length) {
      // Capacity starts at 16 and then doubles: the 17th append grows 16 slots to 32.
      numbers = Arrays.copyOf(numbers, Math.max(16, size * 2));
    }
    else if (!numeric && size == objects.length) {
      objects = Arrays.copyOf(objects, Math.max(16, size * 2));
    }
  }

  public IDataValue getDataValue(final long aRow) {
    // The narrowing comes before the check, but the check uses the long, so an out-of-range row
    // still throws.
    final int row = (int) aRow;
    if (aRow < 0 || aRow >= size) {
      throw new IndexOutOfBoundsException("row " + aRow + " of " + size);
    }
    if (numeric) {
      final double d = numbers[row];
      // Any NaN is read as a missing value; MissingValue.forValue resolves its code, with
      // MIS_UNKNOWN passed alongside.
      if (Double.isNaN(d)) {
        return new DataValueMissing(MissingValue.forValue(d, MissingValue.MIS_UNKNOWN));
      }
      return switch (type) {
        // The cast truncates toward zero, so 2.7 reads as 2; for BOOLEAN any non-zero value is
        // true.
        case LONG -> new DataValueLong((long) d);
        case BOOLEAN -> new DataValueBoolean(d != 0);
        default -> new DataValueDouble(d);
      };
    }
    return objects[row] instanceof final MissingValue mv ? new DataValueMissing(mv)
        : new DataValueString((String) objects[row]);
  }
}
