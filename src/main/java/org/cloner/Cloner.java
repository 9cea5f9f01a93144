package org.cloner;

/**
 * Deep copies of objects; hands the work to the cloning library (com.rits.cloning).
 */
public class Cloner {

    // created on first use: on Java 17+ without --add-opens the constructor throws, and callers
    // (PojoHelper.createPojoClone) fall back to serialization
    private static com.rits.cloning.Cloner cloner;

    private Cloner() {
    }

    /**
     * A deep copy of obj.
     *
     * @param type the class of obj (the copy has the same class)
     */
    public static <T> T deepClone(T obj, Class<?> type) {
        if (cloner == null)
            cloner = new com.rits.cloning.Cloner();
        return cloner.deepClone(obj);
    }
}
