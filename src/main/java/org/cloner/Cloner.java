package org.cloner;

/**
 * Deep copies of objects; hands the work to the cloning library (com.rits.cloning).
 */
public class Cloner {

    private static final com.rits.cloning.Cloner cloner = new com.rits.cloning.Cloner();

    private Cloner() {
    }

    /**
     * A deep copy of obj.
     *
     * @param type the class of obj (the copy has the same class)
     */
    public static <T> T deepClone(T obj, Class<?> type) {
        return cloner.deepClone(obj);
    }
}
