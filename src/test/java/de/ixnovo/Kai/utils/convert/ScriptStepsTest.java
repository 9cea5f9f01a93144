/*
 * Checks that a freshly created server database has the autoincrement id in layoutdef and the
 * named indexes the create script sets up. It then runs three check and maintenance steps and
 * confirms that an inventar row survives while the helper table CHECKDB is gone.
 */
package de.ixnovo.Kai.utils.convert;

import static de.ixnovo.Kai.server.KaiTestDb.insert;
import static de.ixnovo.Kai.utils.convert.ConvertDb.rows;
import static de.ixnovo.Kai.utils.convert.ConvertDb.run;
import static de.ixnovo.Kai.utils.convert.ConvertDb.upgrade;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.ixnovo.halloServer.AbstractSql;

import java.util.List;

import org.junit.Test;

/**
 * Die Schritte, die /db/create.sql selbst ausführt (CheckDatabaseType, CreateLayoutDef, Create*Index),
 * und die Prüf- und Wartungsschritte CheckDbFeatures, CheckDuplicateInventar, ShrinkDerbyDB.
 */
public class ScriptStepsTest {

    @Test
    public void createScriptStepsAndMaintenance() throws Exception {
        AbstractSql sql = ConvertDb.server();
        // CreateLayoutDef: Tabelle mit id und eindeutigem Index auf dem Geschäftsschlüssel
        assertEquals(List.of("ID|Y"), rows(sql, "select c.columnname, case when c.autoincrementinc is null then 'N' else 'Y' end from sys.syscolumns c join sys.systables t on c.referenceid=t.tableid where t.tablename='LAYOUTDEF' and c.columnname='ID'"));
        // Derby gives generated names starting with SQL to indexes backing constraints, so
        // excluding them leaves only explicitly named indexes.
        List<String> indexes = rows(sql, "select conglomeratename from sys.sysconglomerates where isindex and conglomeratename not like 'SQL%' order by conglomeratename");
        for (String idx : List.of("LAYOUTDEF_UIDX", "INVENTAR_MANINV", "IDX_HISDETAIL", "IDX_HISTORY", "IDX_HISTORY_TEXT", "INVENTAR_ZAEHL", "INVENTARTMP_MANINV", "ZAEHLLISTE_MANINV"))
            assertTrue(idx + " in " + indexes, indexes.contains(idx));

        // A single inventar row gives CheckDuplicateInventar no duplicate to act on, and the check
        // below expects it unchanged after ShrinkDerbyDB.
        insert(sql, "inventar", "mandant, haushalt, nummer", "001", "0000", "N1");
        upgrade(sql, run("CheckDbFeatures", "CheckDuplicateInventar", "ShrinkDerbyDB"));
        // die Prüftabelle ist wieder weg, die Daten bleiben
        assertEquals(List.of(), rows(sql, "select tablename from sys.systables where tablename='CHECKDB'"));
        assertEquals(List.of("0000|N1"), rows(sql, "select haushalt, nummer from inventar"));
    }
}
