package de.ixnovo.kaidroid.sync;

import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Kai.KaiServerSupport;
import de.ixnovo.Kai.server.KaiTestDb;
import de.ixnovo.halloServer.AbstractSql;

import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.util.Properties;

/**
 * The Kai server of KaiServerSupport (web start in Jetty) for the app's tests in Robolectric's sandbox. The sandbox loads
 * every class of the project anew, so a server started from there would share the app's statics (B2Parameter
 * "serviceProvider", which KaiDroidSync overwrites with the sync source, and the JDBC drivers). This class is therefore
 * always run in the JVM's own class loader ({@link #call}): the server keeps its own classes, as in another process, and
 * only JDK types cross. It adds mandant S01 with booking circle 0001, user SYNCER and stocktaking INV0000001 with walk
 * 001 of device GERAET1 (room G1/EG/R1, items 100 and 101) to the server's database.
 */
public final class ServerSide {
    public static final String MANDANT = "S01";
    public static final String BUCKR = "0001";
    public static final String USER = "SYNCER";
    public static final String PASSWORD = "geheim2";
    public static final String RESOURCEID = "GERAET1";

    private static boolean seeded;

    private ServerSide() {
    }

    /** Calls a method of this class in the JVM's class loader (from the sandbox: the server's side); varargs as an array. */
    public static Object call(String method, Object... args) throws Exception {
        Class<?> c = ClassLoader.getSystemClassLoader().loadClass(ServerSide.class.getName());
        for (Method m : c.getMethods())
            if (m.getName().equals(method))
                return m.invoke(null, args);
        throw new NoSuchMethodException(method);
    }

    /** Starts the server once, seeds it once; server.address, server.port and server.servlet.contextPath. */
    public static synchronized Properties start() throws Exception {
        // if the sandbox initialised java.sql.DriverManager first, Derby is not yet registered for this class loader
        Class.forName("org.apache.derby.iapi.jdbc.AutoloadedDriver");
        // Jetty takes the caller's context class loader as parent of the web application and for its threads
        Thread t = Thread.currentThread();
        ClassLoader caller = t.getContextClassLoader();
        t.setContextClassLoader(ServerSide.class.getClassLoader());
        Properties p;
        try {
            p = KaiServerSupport.serverProperties();
        } finally {
            t.setContextClassLoader(caller);
        }
        if (!seeded) {
            AbstractSql s = sql();
            KaiTestDb.insert(s, "mandanten", "mandant, bezeichnung", MANDANT, "Sync");
            KaiTestDb.insert(s, "buchungskreise", "mandant, buckr, bezeichnung, autoinvnum, noanlbu, invnumformatclass", MANDANT, BUCKR, "Rathaus", 0, 0, "de.ixnovo.Kai.formatter.StandardPattern");
            KaiTestDb.insert(s, "benutzer", "mandant, userid, passwd, name, gesperrt, faultylogin, isinitpwd", MANDANT, USER, B2Utils.crypt(PASSWORD, 8), "Sync", 0, 0, 0);
            for (String buckr : new String[]{"", BUCKR})
                KaiTestDb.insert(s, "permissions", "mandant, userid, buckr, p_online, p_offline, p_anl, p_config, p_admin", MANDANT, USER, buckr, 1, 1, 0, 0, 0);
            KaiTestDb.insert(s, "gebaeude", "mandant, haushalt, gebaeude, bezeichnung", MANDANT, BUCKR, "G1", "Haus");
            KaiTestDb.insert(s, "haupttypen", "mandant, haushalt, haupttyp, bezeichnung", MANDANT, BUCKR, "001", "Möbel");
            KaiTestDb.insert(s, "untertypen", "mandant, haushalt, haupttyp, untertyp, bezeichnung", MANDANT, BUCKR, "001", "01", "Stuhl");
            KaiTestDb.insert(s, "abistamm", "mandant, haushalt, abinummer, bezeichnung, status", MANDANT, BUCKR, "INV0000001", "Inventur", 2);
            KaiTestDb.insert(s, "gangliste", "mandant, haushalt, abinummer, gangnr, status, resourceid", MANDANT, BUCKR, "INV0000001", "001", 0, RESOURCEID);
            KaiTestDb.insert(s, "raumliste", "mandant, haushalt, abinummer, gangnr, gebaeude, etage, raum, status", MANDANT, BUCKR, "INV0000001", "001", "G1", "EG", "R1", 0);
            for (String nr : new String[]{"100", "101"}) {
                KaiTestDb.insert(s, "inventar", "mandant, haushalt, nummer, haupttyp, untertyp, bezeichnung, abinummer", MANDANT, BUCKR, nr, "001", "01", "Tisch " + nr, "INV0000001");
                KaiTestDb.insert(s, "zaehlliste", "mandant, haushalt, abinummer, gangnr, nummer, bezeichnung, sollgebaeude, solletage, sollraum, istgebaeude", MANDANT, BUCKR, "INV0000001", "001", nr, "Tisch " + nr, "G1", "EG", "R1", "");
            }
            seeded = true;
        }
        return p;
    }

    private static AbstractSql sql() throws Exception {
        return KaiServerSupport.serviceProvider().getSqlBean().get();
    }

    public static int update(String statement, Object... args) throws Exception {
        return sql().executeUpdate(statement, args);
    }

    /** first column of the first row of a query on the server's database (trimmed text), or null */
    public static String value(String query, Object... args) throws Exception {
        AbstractSql s = sql();
        ResultSet rs = s.executeQuery(query, args);
        try {
            return rs.next() ? String.valueOf(rs.getObject(1)).trim() : null;
        } finally {
            s.close(rs);
        }
    }

    public static byte[] bytes(String query, Object... args) throws Exception {
        AbstractSql s = sql();
        ResultSet rs = s.executeQuery(query, args);
        try {
            return rs.next() ? rs.getBytes(1) : null;
        } finally {
            s.close(rs);
        }
    }
}
