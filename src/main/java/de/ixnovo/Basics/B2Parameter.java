package de.ixnovo.Basics;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Collects the parameters of a process (parameter file, servlet init parameters, values set at
 * run time). A name that is not set here is looked up in the System properties.
 */
public class B2Parameter {

    private static final B2Parameter instance = new B2Parameter();

    /* the live parameter set; callers add to it and hand it on */
    private final Properties properties = new Properties();

    private B2Parameter() {
    }

    public static B2Parameter getInstance() {
        return instance;
    }

    /**
     * Adds the parameters of a parameter file (Properties format, e.g. an .ini file). A name
     * that is not found as a file is looked up on the class path.
     */
    public void load(String parameterFile) throws IOException {
        InputStream is = null;
        try {
            if (new java.io.File(parameterFile).exists())
                is = new FileInputStream(parameterFile);
            else
                is = B2Parameter.class.getResourceAsStream(parameterFile.startsWith("/") ? parameterFile : "/" + parameterFile);
            if (is == null)
                throw new IOException("Parameterdatei " + parameterFile + " nicht gefunden.");
            Properties p = new Properties();
            p.load(is);
            properties.putAll(p);
        } finally {
            if (is != null)
                is.close();
        }
    }

    /** the value of a parameter, else the System property of that name, else null */
    public String get(String name) {
        Object value = properties.get(name);
        if (value != null)
            return value.toString();
        return System.getProperty(name);
    }

    public String get(String name, String defaultValue) {
        String value = get(name);
        return value != null ? value : defaultValue;
    }

    /** sets a parameter; null removes it */
    public void setProperty(String name, Object value) {
        if (value == null)
            properties.remove(name);
        else
            properties.put(name, value);
    }

    /** the live parameter set, not a copy */
    public Properties getProperties() {
        return properties;
    }
}
