/*
 * Fixed-length text whose user input an IFormatter rewrites, with the formatter fetched anew on
 * every use. When a factory class name was recorded, getFormatter calls that class's public static
 * getInstance through a shared method cache and falls back to the factory object passed in. The
 * factory field is transient and only the class name is serialized, so after deserialization a
 * formatter can come only through getInstance.
 */
package de.ixnovo.DataItems;

import de.ixnovo.Basics.B2ByteBuffer;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Text fester Länge, dessen Eingaben ein Formatierer aufbereitet. Der Formatierer wird bei jedem
 * Gebrauch bei der Factory erfragt; hat die Factory-Klasse eine statische getInstance(), wird
 * diese gefragt (z. B. eine Factory je Thread). Ohne Formatierer wird der Text unverändert
 * übernommen.
 */
public class B2DataElementFormatItem extends B2DataElementItem {
    private static final long serialVersionUID = 1L;

    private transient IFormatterFactory factory;
    private final String factoryClassName;

    public B2DataElementFormatItem(int len) {
        this(len, null);
    }

    public B2DataElementFormatItem(int len, IFormatterFactory factory) {
        super(len);
        this.factory = factory;
        // The name lets schreibTyp record the factory and lets getFormatter resolve it again
        // later.
        this.factoryClassName = factory == null ? null : factory.getClass().getName();
    }

    static IFormatterFactory factoryFromName(String className) {
        if (className == null) return null;
        try {
            // Loads without running static initializers; only IFormatterFactory types are asked
            // for an instance, and any failure gives null.
            Class<?> c = Class.forName(className, false, B2DataElementFormatItem.class.getClassLoader());
            return IFormatterFactory.class.isAssignableFrom(c) ? getInstance(c) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Lookups per class, shared by all items; concurrent callers may look up the same method
     * twice, which only repeats the put.
     */
    private static final java.util.Map<Class<?>, Method> getInstanceMethods = new java.util.concurrent.ConcurrentHashMap<Class<?>, Method>();

    private static IFormatterFactory getInstance(Class<?> c) throws Exception {
        Method m = getInstanceMethods.get(c);
        if (m == null) {
            m = c.getMethod("getInstance");
            getInstanceMethods.put(c, m);
        }
        // getMethod finds only public methods and throws when none exists; a non-static
        // getInstance gives null, so getFormatter falls back to the held factory.
        if (Modifier.isStatic(m.getModifiers()))
            return (IFormatterFactory) m.invoke(null);
        return null;
    }

    /** aktueller Formatierer oder null */
    public IFormatter getFormatter() {
        IFormatterFactory f = null;
        if (factoryClassName != null) {
            try {
                f = getInstance(Class.forName(factoryClassName));
            } catch (Exception e) {
                f = null;
            }
        }
        if (f == null) f = factory;
        return f == null ? null : f.getFormatter();
    }

    public String getContent() {
        return getPaddedText();
    }

    public void setContent(String s) {
        fromInternalString(s);
    }

    @Override
    public String toExternalString() {
        return rtrim(getText());
    }

    /** Eingabe über IFormatter.formatOutput aufbereiten */
    @Override
    public void fromExternalString(String s) {
        String v = s == null ? "" : s.trim();
        IFormatter f = getFormatter();
        // Blank input skips the formatter and is stored empty; the result is cut to len bytes by
        // setText.
        if (f != null && !v.isEmpty())
            v = f.formatOutput(v);
        setContent(v);
    }

    @Override
    public int extLen() {
        IFormatter f = getFormatter();
        // The display width follows the formatter's size instead of the stored length.
        return f != null ? f.getSize() : len;
    }

    @Override
    void schreibTyp(B2ByteBuffer buf) {
        buf.add("F");
        writeNum(buf, len, 5);
        writeName(buf, factoryClassName);
    }

    @Override
    protected void setContentFromDB(ResultSet rs, int col) throws SQLException {
        String s = rs.getString(col);
        setContent(s == null ? "" : s);
    }
}
