/*
 * Builds a new test database through KaiTestDb and checks that btfsystem holds dbversion 1, that a
 * second run of create.sql via checkDBVersion leaves the version at 1, and that each listed pojo
 * class reads through SQLHelper.selectAll as an empty table. The helper dbVersion reads the single
 * version row and closes its result set in every case.
 */
package de.ixnovo.Kai.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.ixnovo.Kai.pojo.AbiUebersicht;
import de.ixnovo.Kai.pojo.AnlTab;
import de.ixnovo.Kai.pojo.AnlTabFeldDef;
import de.ixnovo.Kai.pojo.Bereich;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Connection;
import de.ixnovo.Kai.pojo.DocumentTemplate;
import de.ixnovo.Kai.pojo.EtikettenLayout;
import de.ixnovo.Kai.pojo.EtikettenPosition;
import de.ixnovo.Kai.pojo.EtikettenTyp;
import de.ixnovo.Kai.pojo.FreifeldDef;
import de.ixnovo.Kai.pojo.HauptTyp;
import de.ixnovo.Kai.pojo.Hisdetail;
import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.MengenEinheit;
import de.ixnovo.Kai.pojo.OrgEinheit;
import de.ixnovo.Kai.pojo.Permission;
import de.ixnovo.Kai.pojo.Raumliste;
import de.ixnovo.Kai.pojo.Rubrik;
import de.ixnovo.Kai.pojo.Standort1;
import de.ixnovo.Kai.pojo.Standort2;
import de.ixnovo.Kai.pojo.Standort3;
import de.ixnovo.Kai.pojo.Tabelle;
import de.ixnovo.Kai.pojo.UnterTyp;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.KaiTestDb;
import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.spring.SQLHelper;

import java.sql.ResultSet;

import org.junit.Test;

public class LocalServiceProviderImplTest {

    /**
     * create.sql baut eine neue Datenbank auf dem aktuellen Stand; ein zweiter Lauf ändert nichts,
     * und jede Pojo-Tabelle lässt sich lesen.
     */
    @Test
    public void newDatabaseComesUpAtCurrentVersion() throws Exception {
        LocalServiceProviderImpl sp = KaiTestDb.create();
        AbstractSql sql = sp.getSqlBean().get();
        assertEquals(1, dbVersion(sql));
        // A second run with the same script must find the database current; reading the version
        // again proves nothing was reapplied.
        sql.checkDBVersion("/db/create.sql", "btfsystem", "dbversion", null);
        assertEquals(1, dbVersion(sql));

        // Each class here must have a readable table; its simple name is the assertion message, so
        // a failing pojo is named in the report.
        Class<?>[] pojos = {AbiUebersicht.class, AnlTab.class, AnlTabFeldDef.class, Bereich.class, Buchungskreis.class,
                Connection.class, DocumentTemplate.class, EtikettenLayout.class, EtikettenPosition.class, EtikettenTyp.class,
                FreifeldDef.class, HauptTyp.class, Hisdetail.class, Inventar.class, Mandant.class, MengenEinheit.class,
                OrgEinheit.class, Permission.class, Raumliste.class, Rubrik.class, Standort1.class, Standort2.class,
                Standort3.class, Tabelle.class, UnterTyp.class, User.class};
        for (Class<?> pojo : pojos)
            assertTrue(pojo.getSimpleName(), SQLHelper.selectAll(sql, pojo).isEmpty());
        sp.reset();
    }

    private static int dbVersion(AbstractSql sql) throws Exception {
        ResultSet rs = sql.executeQuery("select dbversion from btfsystem", null);
        // The finally closes the result set through the same AbstractSql even when the row
        // assertion fails.
        try {
            assertTrue(rs.next());
            return rs.getInt(1);
        } finally {
            sql.close(rs);
        }
    }
}
