package net.ralsania.dataviewer.ui.settings;

/**
 * Raised by {@link FieldStore#write} when the field cannot be written.
 *
 */
public class FieldWriteException extends Exception {

   private static final long serialVersionUID = 1L;

   /**
    * @param aReason short explanation naming the reason
    */
   public FieldWriteException(final String aReason) {
      // The reason is the exception message.
      super(aReason);
   }

   /**
    * @param aReason short explanation naming the reason
    * @param aCause the underlying cause
    */
   public FieldWriteException(final String aReason, final Throwable aCause) {
      super(aReason, aCause);
   }
}
