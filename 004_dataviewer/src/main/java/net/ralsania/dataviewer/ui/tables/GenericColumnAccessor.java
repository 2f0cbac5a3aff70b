/*
 * Implements a column whose read and write behaviour comes from optional lambdas that can be set
 * or swapped after construction. Without a getter every cell reads as null. Without a setter the
 * column is read-only and writes are ignored. Writes are checked against the declared column class
 * before they reach the setter.
 */
package net.ralsania.dataviewer.ui.tables;

import java.util.function.BiConsumer;
import java.util.function.Function;

import lombok.Getter;
import lombok.Setter;

import org.jspecify.annotations.Nullable;

public class GenericColumnAccessor<R, T>  implements IColumnAccessor<R, T> {

   @Getter
   private final Class<T> columnClass;
   @Getter
   private final String columnName;
   
   @Setter
   @Getter
   private @Nullable BiConsumer<R, T> columnValueSetter;
   @Setter
   @Getter
   private @Nullable Function<R, T>   columnValueGetter;

   public GenericColumnAccessor(Class<T> aColumnClass, String aColumnName) {
		this.columnClass = aColumnClass;
		this.columnName = aColumnName;
   }

   /**
    * A column is editable once a value setter has been set.
    */
   @Override
   public boolean isEditable(R aObject) {
      return this.columnValueSetter != null;
   }

   @Override
   public @Nullable T getValue(R aObject) {
      if (this.columnValueGetter != null) {
         return this.columnValueGetter.apply(aObject);
      }
      return null;
   }

   @Override
   public void setValue(R aObject, Object aValue) {
      if (this.columnValueSetter != null) {
         // isInstance is false for null, so a null value is rejected whenever a setter is present;
         // a String passed to an Integer column also throws.
         if (!this.columnClass.isInstance(aValue)) {
            throw new IllegalArgumentException("Invalid value type.");
         }
         this.columnValueSetter.accept(aObject, this.columnClass.cast(aValue));
      }
   }

}
