package net.ralsania.datatable.manager;

/**
 * Creates managers by class name.
 */
public final class DataTableManagerFactory {

    private DataTableManagerFactory() {
    }

    /**
     * @param aClassName the class of an {@link IDataTableManager} with a public no-argument constructor
     * @throws IllegalArgumentException when the class cannot be loaded, created or is no manager
     */
    public static IDataTableManager newInstance(String aClassName) {
        try {
            // This loads and initialises the class. A failing static initialiser or a missing
            // dependency is a LinkageError and is caught below.
            Class<?> cls = Class.forName(aClassName);
            // The check comes before construction, so no object of a class that is not a manager
            // is made. This exception is not among the caught types and passes out unchanged.
            if (!IDataTableManager.class.isAssignableFrom(cls)) {
                throw new IllegalArgumentException(aClassName + " is no " + IDataTableManager.class.getSimpleName());
            }
            // Only a no-argument constructor is used. A missing or inaccessible one ends in a
            // ReflectiveOperationException.
            return (IDataTableManager) cls.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | LinkageError ex) {
            throw new IllegalArgumentException("Cannot create the manager " + aClassName + ": " + ex, ex);
        }
    }
}
