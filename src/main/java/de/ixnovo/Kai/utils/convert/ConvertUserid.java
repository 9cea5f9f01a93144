/*
 * Rebuilds the user-related tables so that userid is a varchar(50) column in each of them, and
 * benutzer gains mandant as part of its key. A single static entry point runs the steps in a fixed
 * order: benutzer first, then permissions, then five tables that only carry a userid column. Each
 * step copies a table into a *_tmp table with the new schema, drops and recreates the original
 * with the same schema, copies the rows back and drops the temporary table. SQL text is chosen by
 * the string returned from getDataBaseType(), and on Oracle every copied userid goes through RPAD
 * to 50 characters. A failing statement is logged with its step name and rethrown, which stops the
 * steps after it.
 */
package de.ixnovo.Kai.utils.convert;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.halloServer.AbstractSql;

/**
 * Holds no state; every step receives the same AbstractSql instance from execute and issues its
 * statements through executeUpdate. No transaction is opened or committed anywhere in this class.
 */
public class ConvertUserid {

    /**
     * The order matters: changePermissions deletes permissions that have no benutzer row with the
     * same mandant and userid, so benutzer must already be rebuilt and, on Oracle, already padded.
     * The five steps after changePermissions each touch only their own table and do not read the
     * others.
     */
    public static void execute(final AbstractSql sql){
        changeBenutzer(sql);
        changePermissions(sql);
        // From here on each step only reshapes its own table; no rows are filtered or deleted.
        changeStapel(sql);
        changeLayoutdef(sql);
        changeHistorie(sql);
        changeZaehlliste(sql);
        changeErgebnisliste(sql);
    }

    /**
     * Cleans up users, then rebuilds benutzer with one row per user and mandant, where mandant
     * comes from permissions rather than from the old benutzer table. Example: a user 'abc' with
     * permissions for mandant '001' under two buckr values and for mandant '002' becomes the rows
     * ('001','abc') and ('002','abc'). The permissions with a single-blank userid are deleted
     * first so that they cannot keep a matching benutzer row alive in the next delete.
     */
    private static void changeBenutzer(final AbstractSql sql){
        // Any exception skips the remaining statements of this step, is logged with the step name
        // and is rethrown to execute.
        try {
            // als erstes alle permissions löschen, deren user ' ' ist
            sql.executeUpdate("DELETE from permissions WHERE userid=' '",null);

            // alle Benutzer löschen, die keinen Eintrag in permissions haben
	        if (sql.getDataBaseType().equals("Derby") || sql.getDataBaseType().equals("Oracle")) { // nur Derby und Oracle
            // Correlated NOT EXISTS form for Derby and Oracle, which do not accept the DELETE
            // alias FROM ... JOIN syntax used in the other branch. Removes each benutzer whose
            // userid has no permissions row at all, so the LEFT JOIN in the copy below finds at
            // least one permissions row for every remaining user.
            sql.executeUpdate("DELETE FROM benutzer b WHERE NOT EXISTS (SELECT 1 FROM permissions p WHERE b.userid=p.userid)",null);
            } else {
            // Multi-table delete: the LEFT JOIN gives benutzer rows without a permissions partner
            // a NULL p.mandant, and only those rows are deleted.
            sql.executeUpdate("DELETE b FROM benutzer b LEFT JOIN permissions p ON b.userid=p.userid WHERE p.mandant IS NULL",null);
            }
            // Konvertiere table benutzer

            if (sql.getDataBaseType().equals("Oracle")) {
                // Oracle: userid mit RPAD auf 50 Zeichen auffüllen
                sql.executeUpdate("CREATE TABLE benutzer_tmp (mandant char(3 CHAR), userid varchar(50 CHAR), passwd varchar(20 CHAR), pwddate char(8 CHAR), faultylogin int, lastlogin char(18 CHAR), lastloginok int, name varchar(100 CHAR), email varchar(100 CHAR), permissionparent varchar(50 CHAR), PRIMARY KEY (mandant, userid))",null);
                // DISTINCT collapses the several permissions rows of one user and mandant (one per
                // buckr) into a single row, so the (mandant, userid) primary key of benutzer_tmp
                // holds. RPAD pads with blanks to 50 characters, e.g. 'abc' becomes 'abc' followed
                // by 47 blanks, and cuts longer values to 50. The join still compares the unpadded
                // values, because permissions is only padded in the next step.
                sql.executeUpdate("INSERT INTO benutzer_tmp (mandant, userid, passwd, pwddate, faultylogin, lastlogin, lastloginok, name, email) SELECT DISTINCT p.mandant, RPAD(b.userid,50), b.passwd, b.pwddate, b.faultylogin, b.lastlogin, b.lastloginok, b.name, b.email FROM benutzer b LEFT JOIN permissions p ON b.userid=p.userid",null);
                // From here until the copy back the rows exist only in benutzer_tmp; a failure in
                // between leaves no benutzer table, and a rerun would stop at the CREATE of
                // benutzer_tmp because that table still exists.
                sql.executeUpdate("DROP TABLE benutzer",null);
                // Same definition and column order as benutzer_tmp; the CHAR qualifier gives
                // Oracle character length semantics, so varchar(50 CHAR) holds 50 characters
                // rather than 50 bytes.
                sql.executeUpdate("CREATE TABLE benutzer (mandant char(3 CHAR), userid varchar(50 CHAR), passwd varchar(20 CHAR), pwddate char(8 CHAR), faultylogin int, lastlogin char(18 CHAR), lastloginok int, name varchar(100 CHAR), email varchar(100 CHAR), permissionparent varchar(50 CHAR), PRIMARY KEY (mandant, userid))",null);
                // permissionparent is left out of the column list, so it is NULL in every copied
                // row, since neither CREATE declares a default for it.
                sql.executeUpdate("INSERT INTO benutzer (mandant, userid, passwd, pwddate, faultylogin, lastlogin, lastloginok, name, email) SELECT mandant, userid, passwd, pwddate, faultylogin, lastlogin, lastloginok, name, email FROM benutzer_tmp",null);
                // The temporary table is dropped only after the copy back has succeeded; a failing
                // INSERT is rethrown before this DROP runs.
                sql.executeUpdate("DROP TABLE benutzer_tmp",null);
            } else {
                // Same layout as the Oracle branch without the CHAR length qualifiers; used for
                // every database type other than Oracle, Derby included.
                sql.executeUpdate("CREATE TABLE benutzer_tmp (mandant char(3), userid varchar(50), passwd varchar(20), pwddate char(8), faultylogin int, lastlogin char(18), lastloginok int, name varchar(100), email varchar(100), permissionparent varchar(50), PRIMARY KEY (mandant, userid))",null);
                // Same DISTINCT copy as on Oracle, but userid is copied unchanged, so no padding
                // happens on these databases.
                sql.executeUpdate("INSERT INTO benutzer_tmp (mandant, userid, passwd, pwddate, faultylogin, lastlogin, lastloginok, name, email) SELECT DISTINCT p.mandant, b.userid, b.passwd, b.pwddate, b.faultylogin, b.lastlogin, b.lastloginok, b.name, b.email FROM benutzer b LEFT JOIN permissions p ON b.userid=p.userid",null);
                sql.executeUpdate("DROP TABLE benutzer",null);
                sql.executeUpdate("CREATE TABLE benutzer (mandant char(3), userid varchar(50), passwd varchar(20), pwddate char(8), faultylogin int, lastlogin char(18), lastloginok int, name varchar(100), email varchar(100), permissionparent varchar(50), PRIMARY KEY (mandant, userid))",null);
                // The column list leaves permissionparent out here too, so it stays NULL after the
                // conversion.
                sql.executeUpdate("INSERT INTO benutzer (mandant, userid, passwd, pwddate, faultylogin, lastlogin, lastloginok, name, email) SELECT mandant, userid, passwd, pwddate, faultylogin, lastlogin, lastloginok, name, email FROM benutzer_tmp",null);
                sql.executeUpdate("DROP TABLE benutzer_tmp",null);
            }

            // Einträge mit Mandant löschen, wenn der Benutzer auch ohne Mandant existiert
            if (sql.getDataBaseType().equals("Derby") || sql.getDataBaseType().equals("Oracle")) {
                // Removes the mandant-specific rows of any user who also has a row whose mandant
                // is three blanks; the blank-mandant row itself is kept. Example: ('   ','abc')
                // and ('001','abc') leave only ('   ','abc'). Correlated EXISTS form again for
                // Derby and Oracle.
                sql.executeUpdate("DELETE from benutzer b2 WHERE EXISTS (SELECT 1 FROM benutzer b1 WHERE b1.userid=b2.userid AND b1.mandant='   ') AND b2.mandant<>'   '",null);
            } else if (sql.getDataBaseType().equals("MySql") || sql.getDataBaseType().equals("MariaDB")) {
                // Self-join form: b1 is the blank-mandant row, b2 every other row with the same
                // userid, and only the b2 rows are removed.
                sql.executeUpdate("DELETE b2 FROM benutzer b1 JOIN benutzer b2 ON b1.userid=b2.userid WHERE b1.mandant='   ' and b2.mandant<>'   '",null);
            } else {
                // Used for every database type not named above, such as the MSSql value checked in
                // later steps. Because the WHERE clause needs values from both b1 and b2, the
                // unmatched rows a FULL JOIN adds are filtered out, so the same rows are deleted
                // as with the inner join above.
                sql.executeUpdate("DELETE b2 FROM benutzer b1 FULL JOIN benutzer b2 ON b1.userid=b2.userid WHERE b1.mandant='   ' and b2.mandant<>'   '",null);
            }
        } catch (Exception e) {
            // Logs only the message together with the step name; the full exception travels on
            // with the rethrow.
            B2Protocol.getInstance().severe("Fehler bei der Datenbank-Konvertierung [ConvertUserid - changeBenutzer]: "+e.getMessage());
            // Rethrowing ends execute, so none of the later steps run.
            throw e;
        }
    }

    /**
     * Rebuilds permissions with userid as varchar(50), keeping all other columns, then deletes
     * each permissions row without a benutzer row of the same mandant and userid. This cleanup
     * builds on changeBenutzer: when ('001','abc') was removed there next to ('   ','abc'), the
     * permissions of 'abc' under mandant '001' are removed here.
     */
    private static void changePermissions(final AbstractSql sql){
        // Konvertiere table permissions
        try {
            // The database type is matched by exact, case-sensitive string comparison; any other
            // value takes the generic branch.
            if (sql.getDataBaseType().equals("Oracle")) {
                // Oracle: userid mit RPAD auf 50 Zeichen auffüllen
                sql.executeUpdate("CREATE TABLE permissions_tmp (mandant char(3 CHAR), userid varchar(50 CHAR), buckr char(4 CHAR), p_online int, p_offline int, p_anl int, p_config int, p_admin int, oe01 char(10 CHAR), oe02 char(10 CHAR), oe03 char(10 CHAR), oe04 char(10 CHAR), oe05 char(10 CHAR), oe06 char(10 CHAR), oe07 char(10 CHAR), oe08 char(10 CHAR), oe09 char(10 CHAR), oe10 char(10 CHAR), be01 char(4 CHAR), be02 char(4 CHAR), be03 char(4 CHAR), be04 char(4 CHAR), be05 char(4 CHAR), be06 char(4 CHAR), be07 char(4 CHAR), be08 char(4 CHAR), be09 char(4 CHAR), be10 char(4 CHAR), PRIMARY KEY (mandant, userid, buckr))",null);
                // RPAD pads userid just as in changeBenutzer, so on Oracle these values match the
                // already padded benutzer.userid values when the cleanup below compares them.
                sql.executeUpdate("INSERT INTO permissions_tmp (mandant, userid, buckr, p_online, p_offline, p_anl, p_config, p_admin, oe01, oe02, oe03, oe04, oe05, oe06, oe07, oe08, oe09, oe10, be01, be02, be03, be04, be05, be06, be07, be08, be09, be10) SELECT mandant, RPAD(userid,50), buckr, p_online, p_offline, p_anl, p_config, p_admin, oe01, oe02, oe03, oe04, oe05, oe06, oe07, oe08, oe09, oe10, be01, be02, be03, be04, be05, be06, be07, be08, be09, be10 FROM permissions",null);
                sql.executeUpdate("DROP TABLE permissions",null);
                sql.executeUpdate("CREATE TABLE permissions (mandant char(3 CHAR), userid varchar(50 CHAR), buckr char(4 CHAR), p_online int, p_offline int, p_anl int, p_config int, p_admin int, oe01 char(10 CHAR), oe02 char(10 CHAR), oe03 char(10 CHAR), oe04 char(10 CHAR), oe05 char(10 CHAR), oe06 char(10 CHAR), oe07 char(10 CHAR), oe08 char(10 CHAR), oe09 char(10 CHAR), oe10 char(10 CHAR), be01 char(4 CHAR), be02 char(4 CHAR), be03 char(4 CHAR), be04 char(4 CHAR), be05 char(4 CHAR), be06 char(4 CHAR), be07 char(4 CHAR), be08 char(4 CHAR), be09 char(4 CHAR), be10 char(4 CHAR), PRIMARY KEY (mandant, userid, buckr))",null);
                // SELECT * copies by position, so permissions_tmp and the recreated permissions
                // must keep the same column order; both CREATE statements list the columns
                // identically.
                sql.executeUpdate("INSERT INTO permissions select * FROM permissions_tmp",null);
                sql.executeUpdate("DROP TABLE permissions_tmp",null);
            } else {
                sql.executeUpdate("CREATE TABLE permissions_tmp (mandant char(3), userid varchar(50), buckr char(4), p_online int, p_offline int, p_anl int, p_config int, p_admin int, oe01 char(10), oe02 char(10), oe03 char(10), oe04 char(10), oe05 char(10), oe06 char(10), oe07 char(10), oe08 char(10), oe09 char(10), oe10 char(10), be01 char(4), be02 char(4), be03 char(4), be04 char(4), be05 char(4), be06 char(4), be07 char(4), be08 char(4), be09 char(4), be10 char(4), PRIMARY KEY (mandant, userid, buckr))",null);
                // userid is copied unchanged; rows that repeat a (mandant, userid, buckr) triple
                // would violate the primary key of permissions_tmp and make this INSERT fail.
                sql.executeUpdate("INSERT INTO permissions_tmp (mandant, userid, buckr, p_online, p_offline, p_anl, p_config, p_admin, oe01, oe02, oe03, oe04, oe05, oe06, oe07, oe08, oe09, oe10, be01, be02, be03, be04, be05, be06, be07, be08, be09, be10) SELECT mandant, userid, buckr, p_online, p_offline, p_anl, p_config, p_admin, oe01, oe02, oe03, oe04, oe05, oe06, oe07, oe08, oe09, oe10, be01, be02, be03, be04, be05, be06, be07, be08, be09, be10 FROM permissions",null);
                sql.executeUpdate("DROP TABLE permissions",null);
                sql.executeUpdate("CREATE TABLE permissions (mandant char(3), userid varchar(50), buckr char(4), p_online int, p_offline int, p_anl int, p_config int, p_admin int, oe01 char(10), oe02 char(10), oe03 char(10), oe04 char(10), oe05 char(10), oe06 char(10), oe07 char(10), oe08 char(10), oe09 char(10), oe10 char(10), be01 char(4), be02 char(4), be03 char(4), be04 char(4), be05 char(4), be06 char(4), be07 char(4), be08 char(4), be09 char(4), be10 char(4), PRIMARY KEY (mandant, userid, buckr))",null);
                // Positional copy back, relying on the two identical CREATE statements of this
                // branch.
                sql.executeUpdate("INSERT INTO permissions select * FROM permissions_tmp",null);
                sql.executeUpdate("DROP TABLE permissions_tmp",null);
            }

            // Berechtigungen ohne passenden Benutzer löschen
            if (sql.getDataBaseType().equals("Derby") || sql.getDataBaseType().equals("Oracle")) {
                // Correlated NOT EXISTS for Derby and Oracle: removes permissions whose (mandant,
                // userid) pair has no benutzer row, including those whose row changeBenutzer
                // deleted.
                sql.executeUpdate("DELETE from permissions p WHERE NOT EXISTS (SELECT 1 FROM benutzer b WHERE b.mandant=p.mandant AND b.userid=p.userid)",null);
            } else {
                // Join form for the other databases: unmatched permissions get a NULL b.mandant
                // from the LEFT JOIN and only those are deleted.
                sql.executeUpdate("DELETE p FROM permissions p LEFT JOIN benutzer b ON b.mandant=p.mandant and b.userid=p.userid where b.mandant is null",null);
            }
        } catch (Exception e) {
            // Logged with this step's name before rethrowing, like the other steps.
            B2Protocol.getInstance().severe("Fehler bei der Datenbank-Konvertierung [ConvertUserid - changePermissions]: "+e.getMessage());
            throw e;
        }
    }

    /**
     * Rebuilds stapel with userid as varchar(50); every row is copied and nothing is deleted.
     * userid is part of the primary key (mandant, haushalt, userid, modus, nummer), so on Oracle
     * two userid values that become equal after RPAD, e.g. ones sharing their first 50 characters,
     * would violate that key and stop the copy.
     */
    private static void changeStapel(final AbstractSql sql) {
        // Konvertiere table stapel
        try {
            if (sql.getDataBaseType().equals("Oracle")) {
                // Oracle: userid mit RPAD auf 50 Zeichen auffüllen
                sql.executeUpdate("CREATE TABLE stapel_tmp (mandant char(3 CHAR), haushalt char(4 CHAR), userid varchar(50 CHAR), modus char(1 CHAR), nummer char(30 CHAR), PRIMARY KEY (mandant,haushalt,userid,modus,nummer))",null);
                // Padded to 50 characters the same way as benutzer and permissions, so on Oracle
                // userid values in stapel stay comparable with those tables.
                sql.executeUpdate("INSERT INTO stapel_tmp (mandant, haushalt, userid, modus, nummer) SELECT mandant, haushalt, RPAD(userid,50), modus, nummer FROM stapel",null);
                sql.executeUpdate("DROP TABLE stapel",null);
                sql.executeUpdate("CREATE TABLE stapel (mandant char(3 CHAR), haushalt char(4 CHAR), userid varchar(50 CHAR), modus char(1 CHAR), nummer char(30 CHAR), PRIMARY KEY (mandant,haushalt,userid,modus,nummer))",null);
                // Positional copy back; stapel_tmp and stapel are created with the same column
                // order.
                sql.executeUpdate("INSERT INTO stapel SELECT * FROM stapel_tmp",null);
                sql.executeUpdate("DROP TABLE stapel_tmp",null);
            } else {
                sql.executeUpdate("CREATE TABLE stapel_tmp (mandant char(3), haushalt char(4), userid varchar(50), modus char(1), nummer char(30), PRIMARY KEY (mandant,haushalt,userid,modus,nummer))",null);
                // Non-Oracle copy with userid unchanged.
                sql.executeUpdate("INSERT INTO stapel_tmp (mandant, haushalt, userid, modus, nummer) SELECT mandant, haushalt, userid, modus, nummer FROM stapel",null);
                sql.executeUpdate("DROP TABLE stapel",null);
                sql.executeUpdate("CREATE TABLE stapel (mandant char(3), haushalt char(4), userid varchar(50), modus char(1), nummer char(30), PRIMARY KEY (mandant,haushalt,userid,modus,nummer))",null);
                // Positional copy back, relying on the two identical CREATE statements of this
                // branch.
                sql.executeUpdate("INSERT INTO stapel SELECT * FROM stapel_tmp",null);
                sql.executeUpdate("DROP TABLE stapel_tmp",null);
            }
        } catch (Exception e) {
            B2Protocol.getInstance().severe("Fehler bei der Datenbank-Konvertierung [ConvertUserid - changeStapel]: "+e.getMessage());
            throw e;
        }
    }

    /**
     * Rebuilds layoutdef with userid as varchar(50), copying every row; userid stays in the
     * primary key (mandant, haushalt, userid, layout), so the same RPAD collision rule as in
     * stapel applies on Oracle.
     */
    private static void changeLayoutdef(final AbstractSql sql) {
        // Konvertiere userid in Layoutdef
        try {
            if (sql.getDataBaseType().equals("Oracle")) {
                // Oracle: userid mit RPAD auf 50 Zeichen auffüllen
                sql.executeUpdate("CREATE TABLE layoutdef_tmp (mandant char(3 CHAR), haushalt char(4 CHAR), userid varchar(50 CHAR), layout char(8 CHAR), name varchar(50 CHAR), pagebreaklevel int, level0 varchar(50 CHAR), level1 varchar(50 CHAR), level2 varchar(50 CHAR), level3 varchar(50 CHAR), level4 varchar(50 CHAR), level5 varchar(50 CHAR), level6 varchar(50 CHAR), level7 varchar(50 CHAR), freeitems varchar(255 CHAR), freeitems2 varchar(255 CHAR), freeitems3 varchar(255 CHAR), hisfelder1 varchar(255 CHAR), hisfelder2 varchar(255 CHAR), hisfelder3 varchar(255 CHAR), PRIMARY KEY (mandant, haushalt, userid, layout))",null);
                // The copy into layoutdef_tmp names all twenty columns, so it does not depend on
                // the column order of the old table, while the copy back with SELECT * depends on
                // both CREATE statements keeping the same order.
                sql.executeUpdate("INSERT INTO layoutdef_tmp (mandant, haushalt, userid, layout, name, pagebreaklevel, level0, level1, level2, level3, level4, level5, level6, level7, freeitems, freeitems2, freeitems3, hisfelder1, hisfelder2, hisfelder3) SELECT mandant, haushalt, RPAD(userid,50), layout, name, pagebreaklevel, level0, level1, level2, level3, level4, level5, level6, level7, freeitems, freeitems2, freeitems3, hisfelder1, hisfelder2, hisfelder3 FROM layoutdef",null);
                sql.executeUpdate("DROP TABLE layoutdef",null);
                sql.executeUpdate("CREATE TABLE layoutdef (mandant char(3 CHAR), haushalt char(4 CHAR), userid varchar(50 CHAR), layout char(8 CHAR), name varchar(50 CHAR), pagebreaklevel int, level0 varchar(50 CHAR), level1 varchar(50 CHAR), level2 varchar(50 CHAR), level3 varchar(50 CHAR), level4 varchar(50 CHAR), level5 varchar(50 CHAR), level6 varchar(50 CHAR), level7 varchar(50 CHAR), freeitems varchar(255 CHAR), freeitems2 varchar(255 CHAR), freeitems3 varchar(255 CHAR), hisfelder1 varchar(255 CHAR), hisfelder2 varchar(255 CHAR), hisfelder3 varchar(255 CHAR), PRIMARY KEY (mandant, haushalt, userid, layout))",null);
                // Positional copy back into the freshly created layoutdef.
                sql.executeUpdate("INSERT INTO layoutdef SELECT * FROM layoutdef_tmp",null);
                sql.executeUpdate("DROP TABLE layoutdef_tmp",null);
            } else {
                sql.executeUpdate("CREATE TABLE layoutdef_tmp (mandant char(3), haushalt char(4), userid varchar(50), layout char(8), name varchar(50), pagebreaklevel int, level0 varchar(50), level1 varchar(50), level2 varchar(50), level3 varchar(50), level4 varchar(50), level5 varchar(50), level6 varchar(50), level7 varchar(50), freeitems varchar(255), freeitems2 varchar(255), freeitems3 varchar(255), hisfelder1 varchar(255), hisfelder2 varchar(255), hisfelder3 varchar(255), PRIMARY KEY (mandant, haushalt, userid, layout))",null);
                // Non-Oracle copy: userid unchanged, other columns copied by name.
                sql.executeUpdate("INSERT INTO layoutdef_tmp (mandant, haushalt, userid, layout, name, pagebreaklevel, level0, level1, level2, level3, level4, level5, level6, level7, freeitems, freeitems2, freeitems3, hisfelder1, hisfelder2, hisfelder3) SELECT mandant, haushalt, userid, layout, name, pagebreaklevel, level0, level1, level2, level3, level4, level5, level6, level7, freeitems, freeitems2, freeitems3, hisfelder1, hisfelder2, hisfelder3 FROM layoutdef",null);
                sql.executeUpdate("DROP TABLE layoutdef",null);
                sql.executeUpdate("CREATE TABLE layoutdef (mandant char(3), haushalt char(4), userid varchar(50), layout char(8), name varchar(50), pagebreaklevel int, level0 varchar(50), level1 varchar(50), level2 varchar(50), level3 varchar(50), level4 varchar(50), level5 varchar(50), level6 varchar(50), level7 varchar(50), freeitems varchar(255), freeitems2 varchar(255), freeitems3 varchar(255), hisfelder1 varchar(255), hisfelder2 varchar(255), hisfelder3 varchar(255), PRIMARY KEY (mandant, haushalt, userid, layout))",null);
                // Positional copy back, relying on the two identical CREATE statements of this
                // branch.
                sql.executeUpdate("INSERT INTO layoutdef SELECT * FROM layoutdef_tmp",null);
                sql.executeUpdate("DROP TABLE layoutdef_tmp",null);
            }
        } catch (Exception e) {
            B2Protocol.getInstance().severe("Fehler bei der Datenbank-Konvertierung [ConvertUserid - changeLayoutdef]: "+e.getMessage());
            throw e;
        }
    }

    /**
     * Rebuilds historie with userid as varchar(50). Here userid is not part of the primary key
     * (mandant, haushalt, nummer, zeitstempel), so padding or cutting it on Oracle cannot cause
     * key collisions in this table.
     */
    private static void changeHistorie(final AbstractSql sql) {
        // Konvertiere userid in historie
        try {
            if (sql.getDataBaseType().equals("Oracle")) {
                // Oracle: userid mit RPAD auf 50 Zeichen auffüllen
                sql.executeUpdate("CREATE TABLE historie_tmp (mandant char(3 CHAR), haushalt char(4 CHAR), nummer char(30 CHAR), zeitstempel char(18 CHAR), userid varchar(50 CHAR), text1 varchar(50 CHAR), text2 varchar(50 CHAR), PRIMARY KEY  (mandant,haushalt,nummer,zeitstempel))",null);
                // Only userid is padded; text1 and text2 are copied as they are.
                sql.executeUpdate("INSERT INTO historie_tmp (mandant, haushalt, nummer, zeitstempel, userid, text1, text2) SELECT mandant, haushalt, nummer, zeitstempel, RPAD(userid,50), text1, text2 FROM historie",null);
                sql.executeUpdate("DROP TABLE historie",null);
                sql.executeUpdate("CREATE TABLE historie (mandant char(3 CHAR), haushalt char(4 CHAR), nummer char(30 CHAR), zeitstempel char(18 CHAR), userid varchar(50 CHAR), text1 varchar(50 CHAR), text2 varchar(50 CHAR), PRIMARY KEY  (mandant,haushalt,nummer,zeitstempel))",null);
                // Positional copy back; historie_tmp and historie share the same column order.
                sql.executeUpdate("INSERT INTO historie SELECT * FROM historie_tmp",null);
                sql.executeUpdate("DROP TABLE historie_tmp",null);
            } else {
                sql.executeUpdate("CREATE TABLE historie_tmp (mandant char(3), haushalt char(4), nummer char(30), zeitstempel char(18), userid varchar(50), text1 varchar(50), text2 varchar(50), PRIMARY KEY  (mandant,haushalt,nummer,zeitstempel))",null);
                // Non-Oracle copy with userid unchanged.
                sql.executeUpdate("INSERT INTO historie_tmp (mandant, haushalt, nummer, zeitstempel, userid, text1, text2) SELECT mandant, haushalt, nummer, zeitstempel, userid, text1, text2 FROM historie",null);
                sql.executeUpdate("DROP TABLE historie",null);
                sql.executeUpdate("CREATE TABLE historie (mandant char(3), haushalt char(4), nummer char(30), zeitstempel char(18), userid varchar(50), text1 varchar(50), text2 varchar(50), PRIMARY KEY  (mandant,haushalt,nummer,zeitstempel))",null);
                // Positional copy back, relying on the two identical CREATE statements of this
                // branch.
                sql.executeUpdate("INSERT INTO historie SELECT * FROM historie_tmp",null);
                sql.executeUpdate("DROP TABLE historie_tmp",null);
            }
        } catch (Exception e) {
            B2Protocol.getInstance().severe("Fehler bei der Datenbank-Konvertierung [ConvertUserid - changeHistorie]: "+e.getMessage());
            throw e;
        }
    }

    /**
     * Rebuilds zaehlliste with userid as varchar(50). Unlike the earlier steps it has three
     * branches, because the quantity columns sollmenge and istmenge get a different numeric type
     * per database: number(10,2) on Oracle, decimal(10,2) on MSSql and double otherwise. userid is
     * not part of the primary key, so all rows survive the copy.
     */
    private static void changeZaehlliste(final AbstractSql sql) {
        // Konvertiere userid in zaehlliste

        try {
            if (sql.getDataBaseType().equals("Oracle")) {
                // Oracle: userid mit RPAD auf 50 Zeichen auffüllen
                sql.executeUpdate("CREATE TABLE zaehlliste_tmp (mandant char(3 CHAR), haushalt char(4 CHAR), abinummer char(10 CHAR), gangnr char(3 CHAR), nummer char(30 CHAR), fremdschluessel varchar(50 CHAR), bezeichnung varchar(50 CHAR), sollgebaeude char(10 CHAR), istgebaeude char(10 CHAR), solletage char(4 CHAR), istetage char(4 CHAR), sollraum char(6 CHAR), istraum char(6 CHAR), sollmenge number(10,2), istmenge number(10,2), einheit char(3 CHAR), userid varchar(50 CHAR), zeitstempel char(18 CHAR), bemerkung1 varchar(50 CHAR), bemerkung2 varchar(100 CHAR), neu char(1 CHAR), PRIMARY KEY (mandant, haushalt, abinummer, gangnr, nummer))",null);
                // sollmenge and istmenge land in number(10,2), which keeps two decimal places and
                // rounds the rest, e.g. 2.345 is stored as 2.35; values of 100000000 or more do
                // not fit.
                sql.executeUpdate("INSERT INTO zaehlliste_tmp (mandant, haushalt, abinummer, gangnr, nummer, fremdschluessel, bezeichnung, sollgebaeude, istgebaeude, solletage, istetage, sollraum, istraum, sollmenge, istmenge, einheit, userid, zeitstempel, bemerkung1, bemerkung2, neu) SELECT mandant, haushalt, abinummer, gangnr, nummer, fremdschluessel, bezeichnung, sollgebaeude, istgebaeude, solletage, istetage, sollraum, istraum, sollmenge, istmenge, einheit, RPAD(userid, 50), zeitstempel, bemerkung1, bemerkung2, neu FROM zaehlliste",null);
                sql.executeUpdate("DROP TABLE zaehlliste",null);
                sql.executeUpdate("CREATE TABLE zaehlliste (mandant char(3 CHAR), haushalt char(4 CHAR), abinummer char(10 CHAR), gangnr char(3 CHAR), nummer char(30 CHAR), fremdschluessel varchar(50 CHAR), bezeichnung varchar(50 CHAR), sollgebaeude char(10 CHAR), istgebaeude char(10 CHAR), solletage char(4 CHAR), istetage char(4 CHAR), sollraum char(6 CHAR), istraum char(6 CHAR), sollmenge number(10,2), istmenge number(10,2), einheit char(3 CHAR), userid varchar(50 CHAR), zeitstempel char(18 CHAR), bemerkung1 varchar(50 CHAR), bemerkung2 varchar(100 CHAR), neu char(1 CHAR), PRIMARY KEY (mandant, haushalt, abinummer, gangnr, nummer))",null);
                sql.executeUpdate("INSERT INTO zaehlliste SELECT * FROM zaehlliste_tmp",null);
                sql.executeUpdate("DROP TABLE zaehlliste_tmp",null);
            } else if (sql.getDataBaseType().equals("MSSql")) {
                // Matched only by the exact string MSSql. decimal(10,2) allows eight digits before
                // and two after the decimal point, so a quantity of 100000000 or more makes the
                // INSERT into this table fail.
                sql.executeUpdate("CREATE TABLE zaehlliste_tmp (mandant char(3), haushalt char(4), abinummer char(10), gangnr char(3), nummer char(30), fremdschluessel varchar(50), bezeichnung varchar(50), sollgebaeude char(10), istgebaeude char(10), solletage char(4), istetage char(4), sollraum char(6), istraum char(6), sollmenge decimal(10,2), istmenge decimal(10,2), einheit char(3), userid varchar(50), zeitstempel char(18), bemerkung1 varchar(50), bemerkung2 varchar(100), neu char(1), PRIMARY KEY (mandant, haushalt, abinummer, gangnr, nummer))",null);
                sql.executeUpdate("INSERT INTO zaehlliste_tmp (mandant, haushalt, abinummer, gangnr, nummer, fremdschluessel, bezeichnung, sollgebaeude, istgebaeude, solletage, istetage, sollraum, istraum, sollmenge, istmenge, einheit, userid, zeitstempel, bemerkung1, bemerkung2, neu) SELECT mandant, haushalt, abinummer, gangnr, nummer, fremdschluessel, bezeichnung, sollgebaeude, istgebaeude, solletage, istetage, sollraum, istraum, sollmenge, istmenge, einheit, userid, zeitstempel, bemerkung1, bemerkung2, neu FROM zaehlliste",null);
                sql.executeUpdate("DROP TABLE zaehlliste",null);
                sql.executeUpdate("CREATE TABLE zaehlliste (mandant char(3), haushalt char(4), abinummer char(10), gangnr char(3), nummer char(30), fremdschluessel varchar(50), bezeichnung varchar(50), sollgebaeude char(10), istgebaeude char(10), solletage char(4), istetage char(4), sollraum char(6), istraum char(6), sollmenge decimal(10,2), istmenge decimal(10,2), einheit char(3), userid varchar(50), zeitstempel char(18), bemerkung1 varchar(50), bemerkung2 varchar(100), neu char(1), PRIMARY KEY (mandant, haushalt, abinummer, gangnr, nummer))",null);
                // Positional copy back; zaehlliste_tmp and zaehlliste are created with the same
                // column order.
                sql.executeUpdate("INSERT INTO zaehlliste SELECT * FROM zaehlliste_tmp",null);
                sql.executeUpdate("DROP TABLE zaehlliste_tmp",null);
            } else {
                // Fallback for Derby, MySql, MariaDB and any other non-Oracle, non-MSSql type: the
                // quantities are stored as double, so no rounding to two decimals takes place.
                sql.executeUpdate("CREATE TABLE zaehlliste_tmp (mandant char(3), haushalt char(4), abinummer char(10), gangnr char(3), nummer char(30), fremdschluessel varchar(50), bezeichnung varchar(50), sollgebaeude char(10), istgebaeude char(10), solletage char(4), istetage char(4), sollraum char(6), istraum char(6), sollmenge double, istmenge double, einheit char(3), userid varchar(50), zeitstempel char(18), bemerkung1 varchar(50), bemerkung2 varchar(100), neu char(1), PRIMARY KEY (mandant, haushalt, abinummer, gangnr, nummer))",null);
                // userid is copied without padding.
                sql.executeUpdate("INSERT INTO zaehlliste_tmp (mandant, haushalt, abinummer, gangnr, nummer, fremdschluessel, bezeichnung, sollgebaeude, istgebaeude, solletage, istetage, sollraum, istraum, sollmenge, istmenge, einheit, userid, zeitstempel, bemerkung1, bemerkung2, neu) SELECT mandant, haushalt, abinummer, gangnr, nummer, fremdschluessel, bezeichnung, sollgebaeude, istgebaeude, solletage, istetage, sollraum, istraum, sollmenge, istmenge, einheit, userid, zeitstempel, bemerkung1, bemerkung2, neu FROM zaehlliste",null);
                sql.executeUpdate("DROP TABLE zaehlliste",null);
                sql.executeUpdate("CREATE TABLE zaehlliste (mandant char(3), haushalt char(4), abinummer char(10), gangnr char(3), nummer char(30), fremdschluessel varchar(50), bezeichnung varchar(50), sollgebaeude char(10), istgebaeude char(10), solletage char(4), istetage char(4), sollraum char(6), istraum char(6), sollmenge double, istmenge double, einheit char(3), userid varchar(50), zeitstempel char(18), bemerkung1 varchar(50), bemerkung2 varchar(100), neu char(1), PRIMARY KEY (mandant, haushalt, abinummer, gangnr, nummer))",null);
                // Positional copy back, relying on the two identical CREATE statements of this
                // branch.
                sql.executeUpdate("INSERT INTO zaehlliste SELECT * FROM zaehlliste_tmp",null);
                sql.executeUpdate("DROP TABLE zaehlliste_tmp",null);
            }

        } catch (Exception e) {
            B2Protocol.getInstance().severe("Fehler bei der Datenbank-Konvertierung [ConvertUserid - changeZaehlliste]: "+e.getMessage());
            throw e;
        }
    }

    /**
     * Rebuilds ergebnisliste with userid as varchar(50), using the same three-way split as
     * changeZaehlliste for the single quantity column menge: number(10,2) on Oracle, decimal(10,2)
     * on MSSql, double otherwise. All rows are copied; userid is not in the primary key (mandant,
     * haushalt, abinummer, nummer, gangnr).
     */
    private static void changeErgebnisliste(final AbstractSql sql) {
        // Konvertiere userid in ergebnisliste
        try {
            if (sql.getDataBaseType().equals("Oracle")) {
                // Oracle: userid mit RPAD auf 50 Zeichen auffüllen
                sql.executeUpdate("CREATE TABLE ergebnisliste_tmp (mandant char(3 CHAR), haushalt char(4 CHAR), abinummer char(10 CHAR), nummer char(30 CHAR), gangnr char(3 CHAR), origbuckr char(4 CHAR), fremdschluessel varchar(50 CHAR), bezeichnung varchar(50 CHAR), gebaeude char(10 CHAR), etage char(4 CHAR), raum char(6 CHAR), menge number(10,2), einheit char(3 CHAR), userid varchar(50 CHAR), zeitstempel char(18 CHAR), zaehlbemerkung1 varchar(50 CHAR), zaehlbemerkung2 varchar(100 CHAR), raumbemerkung varchar(100 CHAR), nachbemerkung varchar(100 CHAR), grundabgang varchar(100 CHAR), neu char(1 CHAR), chkfertig char(1 CHAR), chkabgang char(1 CHAR), chkignore char(1 CHAR), chkauswahl char(1 CHAR), PRIMARY KEY (mandant, haushalt, abinummer, nummer, gangnr))",null);
                // Only userid goes through RPAD; the flag columns neu and chk* are copied
                // unchanged.
                sql.executeUpdate("INSERT INTO ergebnisliste_tmp (mandant, haushalt, abinummer, nummer, gangnr, origbuckr, fremdschluessel, bezeichnung, gebaeude, etage, raum, menge, einheit, userid, zeitstempel, zaehlbemerkung1, zaehlbemerkung2, raumbemerkung, nachbemerkung, grundabgang, neu, chkfertig, chkabgang, chkignore, chkauswahl) SELECT mandant, haushalt, abinummer, nummer, gangnr, origbuckr, fremdschluessel, bezeichnung, gebaeude, etage, raum, menge, einheit, RPAD(userid,50), zeitstempel, zaehlbemerkung1, zaehlbemerkung2, raumbemerkung, nachbemerkung, grundabgang, neu, chkfertig, chkabgang, chkignore, chkauswahl FROM ergebnisliste",null);
                sql.executeUpdate("DROP TABLE ergebnisliste",null);
                sql.executeUpdate("CREATE TABLE ergebnisliste (mandant char(3 CHAR), haushalt char(4 CHAR), abinummer char(10 CHAR), nummer char(30 CHAR), gangnr char(3 CHAR), origbuckr char(4 CHAR), fremdschluessel varchar(50 CHAR), bezeichnung varchar(50 CHAR), gebaeude char(10 CHAR), etage char(4 CHAR), raum char(6 CHAR), menge number(10,2), einheit char(3 CHAR), userid varchar(50 CHAR), zeitstempel char(18 CHAR), zaehlbemerkung1 varchar(50 CHAR), zaehlbemerkung2 varchar(100 CHAR), raumbemerkung varchar(100 CHAR), nachbemerkung varchar(100 CHAR), grundabgang varchar(100 CHAR), neu char(1 CHAR), chkfertig char(1 CHAR), chkabgang char(1 CHAR), chkignore char(1 CHAR), chkauswahl char(1 CHAR), PRIMARY KEY (mandant, haushalt, abinummer, nummer, gangnr))",null);
                // Positional copy back; ergebnisliste_tmp and ergebnisliste list their 25 columns
                // in the same order.
                sql.executeUpdate("INSERT INTO ergebnisliste SELECT * FROM ergebnisliste_tmp",null);
                sql.executeUpdate("DROP TABLE ergebnisliste_tmp",null);
            } else if (sql.getDataBaseType().equals("MSSql")) {
                // MSSql branch: menge becomes decimal(10,2), so values must stay below 100000000,
                // as in zaehlliste.
                sql.executeUpdate("CREATE TABLE ergebnisliste_tmp (mandant char(3), haushalt char(4), abinummer char(10), nummer char(30), gangnr char(3), origbuckr char(4), fremdschluessel varchar(50), bezeichnung varchar(50), gebaeude char(10), etage char(4), raum char(6), menge decimal(10,2), einheit char(3), userid varchar(50), zeitstempel char(18), zaehlbemerkung1 varchar(50), zaehlbemerkung2 varchar(100), raumbemerkung varchar(100), nachbemerkung varchar(100), grundabgang varchar(100), neu char(1), chkfertig char(1), chkabgang char(1), chkignore char(1), chkauswahl char(1), PRIMARY KEY (mandant, haushalt, abinummer, nummer, gangnr))",null);
                sql.executeUpdate("INSERT INTO ergebnisliste_tmp (mandant, haushalt, abinummer, nummer, gangnr, origbuckr, fremdschluessel, bezeichnung, gebaeude, etage, raum, menge, einheit, userid, zeitstempel, zaehlbemerkung1, zaehlbemerkung2, raumbemerkung, nachbemerkung, grundabgang, neu, chkfertig, chkabgang, chkignore, chkauswahl) SELECT mandant, haushalt, abinummer, nummer, gangnr, origbuckr, fremdschluessel, bezeichnung, gebaeude, etage, raum, menge, einheit, userid, zeitstempel, zaehlbemerkung1, zaehlbemerkung2, raumbemerkung, nachbemerkung, grundabgang, neu, chkfertig, chkabgang, chkignore, chkauswahl FROM ergebnisliste",null);
                sql.executeUpdate("DROP TABLE ergebnisliste",null);
                sql.executeUpdate("CREATE TABLE ergebnisliste (mandant char(3), haushalt char(4), abinummer char(10), nummer char(30), gangnr char(3), origbuckr char(4), fremdschluessel varchar(50), bezeichnung varchar(50), gebaeude char(10), etage char(4), raum char(6), menge decimal(10,2), einheit char(3), userid varchar(50), zeitstempel char(18), zaehlbemerkung1 varchar(50), zaehlbemerkung2 varchar(100), raumbemerkung varchar(100), nachbemerkung varchar(100), grundabgang varchar(100), neu char(1), chkfertig char(1), chkabgang char(1), chkignore char(1), chkauswahl char(1), PRIMARY KEY (mandant, haushalt, abinummer, nummer, gangnr))",null);
                // Positional copy back, relying on the two identical CREATE statements of this
                // branch.
                sql.executeUpdate("INSERT INTO ergebnisliste SELECT * FROM ergebnisliste_tmp",null);
                sql.executeUpdate("DROP TABLE ergebnisliste_tmp",null);
            } else {
                // Fallback for every other non-Oracle type, with menge stored as double.
                sql.executeUpdate("CREATE TABLE ergebnisliste_tmp (mandant char(3), haushalt char(4), abinummer char(10), nummer char(30), gangnr char(3), origbuckr char(4), fremdschluessel varchar(50), bezeichnung varchar(50), gebaeude char(10), etage char(4), raum char(6), menge double, einheit char(3), userid varchar(50), zeitstempel char(18), zaehlbemerkung1 varchar(50), zaehlbemerkung2 varchar(100), raumbemerkung varchar(100), nachbemerkung varchar(100), grundabgang varchar(100), neu char(1), chkfertig char(1), chkabgang char(1), chkignore char(1), chkauswahl char(1), PRIMARY KEY (mandant, haushalt, abinummer, nummer, gangnr))",null);
                sql.executeUpdate("INSERT INTO ergebnisliste_tmp (mandant, haushalt, abinummer, nummer, gangnr, origbuckr, fremdschluessel, bezeichnung, gebaeude, etage, raum, menge, einheit, userid, zeitstempel, zaehlbemerkung1, zaehlbemerkung2, raumbemerkung, nachbemerkung, grundabgang, neu, chkfertig, chkabgang, chkignore, chkauswahl) SELECT mandant, haushalt, abinummer, nummer, gangnr, origbuckr, fremdschluessel, bezeichnung, gebaeude, etage, raum, menge, einheit, userid, zeitstempel, zaehlbemerkung1, zaehlbemerkung2, raumbemerkung, nachbemerkung, grundabgang, neu, chkfertig, chkabgang, chkignore, chkauswahl FROM ergebnisliste",null);
                sql.executeUpdate("DROP TABLE ergebnisliste",null);
                sql.executeUpdate("CREATE TABLE ergebnisliste (mandant char(3), haushalt char(4), abinummer char(10), nummer char(30), gangnr char(3), origbuckr char(4), fremdschluessel varchar(50), bezeichnung varchar(50), gebaeude char(10), etage char(4), raum char(6), menge double, einheit char(3), userid varchar(50), zeitstempel char(18), zaehlbemerkung1 varchar(50), zaehlbemerkung2 varchar(100), raumbemerkung varchar(100), nachbemerkung varchar(100), grundabgang varchar(100), neu char(1), chkfertig char(1), chkabgang char(1), chkignore char(1), chkauswahl char(1), PRIMARY KEY (mandant, haushalt, abinummer, nummer, gangnr))",null);
                // Positional copy back, relying on the two identical CREATE statements of this
                // branch.
                sql.executeUpdate("INSERT INTO ergebnisliste SELECT * FROM ergebnisliste_tmp",null);
                sql.executeUpdate("DROP TABLE ergebnisliste_tmp",null);
            }
        } catch (Exception e) {
            B2Protocol.getInstance().severe("Fehler bei der Datenbank-Konvertierung [ConvertUserid - changeErgebnisliste]: "+e.getMessage());
            // Last step: by the time this rethrow reaches execute, all earlier steps have already
            // run their statements.
            throw e;
        }
    }
}
