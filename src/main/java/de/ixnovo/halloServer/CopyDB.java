package de.ixnovo.halloServer;

import de.ixnovo.Basics.B2Protocol;

/**
 * Kopiert eine Datenbank in eine andere.
 *
 */
public class CopyDB {
    /**
     *
     * @param args keine Programmparameter erforderlich, stattdessen dienen Systemeigenschaften als Parameter:
     * source=jdbc:mysql://localhost:3306/test?user=root&password=root
     * target=jdbc:db2:test
     * checkDBVersion=true
     */
    public static void main(String[] args) {
        final String source = System.getProperty("source");
        final String target = System.getProperty("target");
        // checkDBVersion defaults to "". Unset source or target stay null. Every failure is only
        // logged and the process ends normally.
        final String checkDBVersion = System.getProperty("checkDBVersion", "");
        try {
            AbstractSql.copyDatabase(source, target, checkDBVersion);
        }
        catch (Exception e) {
            B2Protocol.protocol(0, e.getMessage());
        }
    }
}
