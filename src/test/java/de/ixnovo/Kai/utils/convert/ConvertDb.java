package de.ixnovo.Kai.utils.convert;

import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.halloServer.tools.ServerDb;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * Derby-Datenbanken im Speicher für die Konvertierungsschritte: mit dem Schema des Servers
 * (/db/create.sql) oder leer in Version 1, und ein Upgrade-Skript mit RUN-Zeilen, das wie
 * create.sql über checkDBVersion läuft.
 */
final class ConvertDb {
    private static int count;

    private ConvertDb() {
    }

    /** neue Datenbank mit dem Schema des Servers (Version 1) */
    static AbstractSql server() throws Exception {
        return ServerDb.create("convert" + (++count));
    }

    /** neue Datenbank in Version 1 nur mit den Tabellen (in alter Form) aus ddl */
    static AbstractSql old(String... ddl) throws Exception {
        AbstractSql sql = ServerDb.open("convertold" + (++count));
        sql.executeUpdate("create table btfsystem (dbversion int)", (Object[]) null);
        sql.executeUpdate("insert into btfsystem (dbversion) values (1)", (Object[]) null);
        for (String s : ddl)
            sql.executeUpdate(s, (Object[]) null);
        return sql;
    }

    /**
     * Die Zeilen (z.B. "RUN de.ixnovo.Kai.utils.convert.X") als nächste Version der Datenbank über
     * checkDBVersion ausführen, wie ein create.sql mit neuen Zeilen.
     */
    static void upgrade(AbstractSql sql, String... lines) throws Exception {
        int next = Integer.parseInt(rows(sql, "select dbversion from btfsystem").get(0)) + 1;
        StringBuilder script = new StringBuilder();
        for (String line : lines)
            script.append(next).append(':').append(line).append('\n');
        sql.checkDBVersion(new ByteArrayInputStream(script.toString().getBytes(StandardCharsets.UTF_8)), "btfsystem", "dbversion", null);
        if (!rows(sql, "select dbversion from btfsystem").equals(List.of("" + next)))
            throw new AssertionError("dbversion not raised to " + next);
    }

    /** RUN-Zeilen für die Klassen dieses Pakets */
    static String[] run(String... steps) {
        String[] lines = new String[steps.length];
        for (int i = 0; i < steps.length; i++)
            lines[i] = "RUN de.ixnovo.Kai.utils.convert." + steps[i];
        return lines;
    }

    /** die Zeilen der Abfrage, Spalten durch | getrennt, Texte ohne Leerzeichen am Ende */
    static List<String> rows(AbstractSql sql, String query, Object... params) throws Exception {
        List<String> list = new ArrayList<>();
        ResultSet rs = sql.executeQuery(query, params);
        try {
            while (rs.next()) {
                StringBuilder sb = new StringBuilder();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    String s = rs.getString(i);
                    sb.append(i > 1 ? "|" : "").append(s == null ? null : s.replaceAll("\\s+$", ""));
                }
                list.add(sb.toString());
            }
        } finally {
            sql.close(rs);
        }
        return list;
    }
}
