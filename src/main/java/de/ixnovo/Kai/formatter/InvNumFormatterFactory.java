/*
 * Registry of inventory-number formatters keyed by fully qualified class name, with a per-thread
 * current selection. The static map holds one instance of each pattern, shared by every thread and
 * factory, while getInstance gives each thread its own factory whose formatter field is set by
 * setFormatter. getFormatter returns null until setFormatter has succeeded on that thread. The
 * static lookups translate between class names and display names without touching the selection.
 */
package de.ixnovo.Kai.formatter;

import de.ixnovo.DataItems.IFormatter;
import de.ixnovo.DataItems.IFormatterFactory;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class InvNumFormatterFactory implements IFormatterFactory {
    /**
     * Singleton-Instanz dieser Klasse
     */
    private static final ThreadLocal localInstance = new ThreadLocal();
    /**
     * Liste aller Inventarnummernformatierer
     */
    private static Map formatterList = new LinkedHashMap();

    static {
        // Insertion order is kept by the LinkedHashMap, so display-name lookups search in this
        // order and return the first match.
        formatterList.put(StandardPattern.class.getName(), new StandardPattern());
        formatterList.put(NumericPattern06.class.getName(), new NumericPattern06());
        formatterList.put(NumericPattern07.class.getName(), new NumericPattern07());
        formatterList.put(NumericPattern08.class.getName(), new NumericPattern08());
        formatterList.put(NumericPattern09.class.getName(), new NumericPattern09());
        formatterList.put(NumericPattern10.class.getName(), new NumericPattern10());
        formatterList.put(AlphaNumericPattern08.class.getName(), new AlphaNumericPattern08());
        formatterList.put(AlphaNumericPattern09.class.getName(), new AlphaNumericPattern09());
        formatterList.put(AlphaNumericPattern10.class.getName(), new AlphaNumericPattern10());
        formatterList.put(GenericPattern10.class.getName(), new GenericPattern10());
    }

    private IFormatter formatter;

    /**
     * Instanz dieser Klasse
     */
    public static InvNumFormatterFactory getInstance() {
        if (localInstance.get() == null) {
            localInstance.set(new InvNumFormatterFactory());
        }
        return (InvNumFormatterFactory) localInstance.get();
    }

    /**
     * Constructor
     */
    private InvNumFormatterFactory() {
        super();
    }

    public IFormatter getFormatter() {
        return formatter;
    }

    public void setFormatter(String className) {
        // An unknown name leaves formatter null before the exception, so a failed call also clears
        // the previous selection.
        formatter = (IFormatter) formatterList.get(className);
        if (formatter == null)
            throw new RuntimeException("Unbekannte Formatter-Klasse: " + className);
    }

    public static String getFormatterClassName(String name) {
        for (Iterator it = formatterList.keySet().iterator(); it.hasNext(); ) {
            String className = (String) it.next();
            if (getFormatterName(className).equals(name)) {
                return className;
            }
        }
        // Also reached for a null name, since equals(null) is false for every entry.
        throw new RuntimeException("Unbekannter Formatierer: " + name);
    }

    public static String getFormatterName(String className) {
        IInvNumFormatter f = (IInvNumFormatter) formatterList.get(className);
        if (f == null)
            throw new RuntimeException("Unbekannte Formatter-Klasse: " + className);
        return f.getName();
    }

    public static IFormatter getFormatterByClassName(String className) {
        // Unlike the other lookups, an unknown class name yields null here instead of an
        // exception.
        return (IFormatter) formatterList.get(className);
    }

}
