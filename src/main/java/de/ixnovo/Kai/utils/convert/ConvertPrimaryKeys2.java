/*
 * Rebuilds a fixed set of tables in place under a new schema. It first checks that all 47 expected
 * tables exist, drops the inventar_view view and shortens hisdetail field names longer than 15
 * characters. It then drops each table's indexes and renames the table to <name>_TMP, and
 * createNewDatabase recreates the tables from a script. Each table is refilled from its _TMP copy
 * by a generated INSERT ... SELECT, after which the copy is dropped. createIndex, the recreated
 * view and a per-database cleanup of blank mandant and buckr values come last. The order matters
 * because the copy reads its column lists from the new tables, so they must exist first.
 */
package de.ixnovo.Kai.utils.convert;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.halloServer.AbstractSql;

import java.io.ByteArrayInputStream;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.logging.Level;

/**
 * Has no state; every member is static, and execute is the only entry point, driving the private
 * helpers below in a fixed sequence.
 */
public class ConvertPrimaryKeys2
{
   /**
    * Execute update de program.
    * 0) Fehler in HISDETAIL ausbügeln, Feldnamen mit length(rtrim(feldname)) > 15 auf 15 Zeichen kürzen.
    * 1) Liste aller Tabellen ermitteln. Fehlt eine Tabelle, dann Abbruch.
    * 2) Loop über alle Tabellen. Indizes löschen und Tabelle xyz in xyz_TMP umbenennen.
    * 3) Die neuen Tabellen anlegen.
    * 4) Einfügen aller Daten aus xyz_TMP in xyz. Mit COALESCE(NULLIF(RTRIM(feld),''),' ').
    * 5) Tabelle xyz_TMP droppen.
    * 6) Indizes und View anlegen.
    */
   public static void execute(AbstractSql sql) throws Exception
   {
      // Starts the overall timer. The finally block at the end stops it under the same label, and
      // per-table timers are nested inside it.
      B2Protocol.getInstance().startTimer(Level.SEVERE,"ConvertPrimaryKeys2");
      
      // The metadata is used twice: to find the old tables before any change and to read column
      // lists from the new tables after createNewDatabase. Its connection is handed back in the
      // outer finally.
      DatabaseMetaData metaData = sql.getDatabaseMetaData();
      try
      {
         // Schema and catalog restrict every metadata lookup (tables, indexes, columns) to the
         // database's own schema.
         String schema = sql.getSchema();
         String catalog = sql.getCatalog();
         // Lower-case names of the 47 tables to convert. The size check below compares against
         // this count, so adding or removing a name here means changing that number too.
         String[] _tables = new String[]{"abibereich", "abistamm", "anltab", "anltabfieldext",
               "anltabfields", "benutzer", "bereich", "bewcolvalue", "bewegungen", "btfsystem", "buchungskreise",
               "connections", "ergebnisliste", "etagen", "etilay", "etipos", "etityp", "freeitemsdef",
               "freeitemsext", "gangliste", "gebaeude", "haupttypen", "hisdetail", "historie", "layoutdef",
               "inventar", "inventarfoto", "inventarfototmp", "inventarfremd", "inventartmp", "journal",
               "journaldetail", "mandanten", "meldeclientconfig", "mengeneinheit", "orgeinheit", "permissions",
               "raeume", "raumliste", "rubrik", "sperre", "stapel", "suchfelder", "suchkriterien", "tabellen",
               "untertypen", "zaehlliste"
         };

         ArrayList<String> tables = new ArrayList<>();
         for (String _table : _tables)
         {
            // The filter is matched against stored identifiers, so it is converted to the case the
            // database stores. For example, where upper case is stored, "inventar" becomes
            // "INVENTAR". If neither case is reported, the filter stays null and getTables lists
            // every table, leaving the match to the comparison below.
            String tableFilter = null;
            if (metaData.storesLowerCaseIdentifiers())
               tableFilter = _table.toLowerCase();
            else if (metaData.storesUpperCaseIdentifiers()) tableFilter = _table.toUpperCase();

            // erzeuge eine Liste aller vorhandenen Tabellen
            try (ResultSet resultSet = metaData.getTables(catalog, schema, tableFilter, null))
            {
               while (resultSet.next())
               {
                  // Comparing without regard to case finds the table whatever its stored case. The
                  // name is kept exactly as the database returned it, so later statements and
                  // metadata calls use the stored spelling.
                  String name = resultSet.getString("TABLE_NAME");
                  if (_table.equalsIgnoreCase(name))
                  {
                     tables.add(name);
                     // Stops after the first match, so each expected name adds at most one entry
                     // and duplicates cannot inflate the count.
                     break;
                  }
               }
            }
         }
         // Since each of the 47 names adds at most one entry, a count of 47 means every table was
         // found. Otherwise the found names are logged and the method throws before anything in
         // the database has been changed.
         if (tables.size() != 47)
         {
            B2Protocol.getInstance().severe("Liste der Datenbanktabellen fehlerhaft:");
            tables.forEach(t -> B2Protocol.getInstance().severe(t));
            throw new Exception("Fehler bei der Auflistung der Datenbank-Tabellen.");
         }

         // dropping the view for inventar inklusive fremdschluessel
         // we recreate the view at the very end
         try
         {
            // The view reads from inventar, inventarfremd and suchfelder, which are about to be
            // renamed and dropped. A failure here, for example when the view does not exist, is
            // only logged and the conversion goes on.
            sql.executeUpdate("DROP VIEW inventar_view", null);
         }
         catch (Exception e)
         {
            B2Protocol.getInstance().severe(e.getMessage());
         }
        
         // MSSQL has len instead of length. rtrim keeps trailing spaces from counting, so a
         // 15-character name padded with blanks is not counted.
         ResultSet resultSet = sql
               .executeQuery(sql.getDataBaseType().equalsIgnoreCase("MSSQL") ?
                           "select count(*) from hisdetail where len(rtrim(feldname))>15" :
                           "select count(*) from hisdetail where length(rtrim(feldname))>15",
                     null);
         int count = 0;
         try
         {
            if (resultSet.next()) count = resultSet.getInt(1);
         }
         finally
         {
            // Closes the result set through the sql helper, even when reading the count fails.
            sql.close(resultSet);
         }
         // This must happen before the tables are renamed: the new hisdetail declares feldname as
         // varchar(15), so longer values would not fit when the rows are copied back.
         if (count > 0)
         {
            B2Protocol.getInstance()
                  .severe("Tabelle hisdetail: " + count + " Feldnamen länger als 15 Zeichen.");
            // Keeps the first 15 characters, so a 16-character name "ABCDEFGHIJKLMNOP" becomes
            // "ABCDEFGHIJKLMNO". The WHERE clause matches the count query, so the logged update
            // count should equal the reported count.
            int updateCount = sql.getDataBaseType().equalsIgnoreCase("MSSQL") ?
                  sql.executeUpdate(
                        "UPDATE hisdetail set feldname=SUBSTRING(feldname, 1, 15) where len(rtrim(feldname))>15",
                        null) :
                  sql.executeUpdate(
                        "UPDATE hisdetail set feldname=SUBSTR(feldname, 1, 15) where length(rtrim(feldname))>15",
                        null);
            B2Protocol.getInstance()
                  .severe("Tabelle hisdetail: " + updateCount + " Feldnamen auf 15 Zeichen gekürzt.");
         }
         
         // Drop indices and rename tables
         for (String table : tables)
         {
            // Indexes stay with a renamed table. Dropping them first frees names such as
            // inventar_maninv, which createIndex later uses on the new tables where index names
            // are unique per schema.
            for (String indexName : sql.getIndexNames(catalog, schema, table))
            {
               dropIndex(sql, table, indexName);
            }
            // Renaming comes after the index drops because getIndexNames and dropIndex address the
            // table by its current name.
            renameTables(sql, table);
         }
         
         // create new database schema
         createNewDatabase(sql);
        
         //
         // loop over all tables and copy _TMP --> normal
         //
         for (String table : tables)
         {
            // Each table gets its own timer, and the finally below stops it even when the copy
            // fails.
            B2Protocol.getInstance().startTimer(Level.SEVERE,"\tTabelle: " + table);
            try
            {
               // liste der Datenbankfelder bestimmen
               final ArrayList<DBFieldInfo> fields = new ArrayList<>();
               // The columns are read from the new table, not the _TMP copy. Only columns present
               // in the new schema are copied, and each one must also exist in the _TMP table.
               try (ResultSet columns = metaData.getColumns(catalog, schema, table, null))
               {
                  // read column names except autoincrement and ID columns
                  while (columns.next())
                  {
                     boolean seqGenerated = columns.getString("IS_AUTOINCREMENT").equals("YES");
                     // Auto-increment and ID columns are left out of the column list so the new
                     // table fills them itself instead of taking the old values.
                     if (seqGenerated) continue;
                     if (columns.getString("COLUMN_NAME").equalsIgnoreCase("ID")) continue;

                     String columnName = columns.getString("COLUMN_NAME");
                     int columnType = columns.getInt("DATA_TYPE");
                     boolean isNullable = columns.getString("IS_NULLABLE").equals("YES");
                     fields.add(new DBFieldInfo(columnName, columnType, isNullable));
                  }
               }
               
               // Aufbau der INSERT-Anweisung
               final StringBuilder fieldNameList = new StringBuilder();
               // Builds "INSERT INTO t (a,b,...) SELECT ... FROM t_TMP". Each name is followed by
               // a comma, and the last comma is overwritten with the closing parenthesis.
               fieldNameList.append("INSERT INTO ").append(table).append(" (");
               fields.forEach(f -> fieldNameList.append(f.getColumnName()).append(","));
               fieldNameList.setCharAt(fieldNameList.length() - 1, ')');
               fieldNameList.append(" SELECT ");

               fields.forEach(f -> {
                  // For character columns, RTRIM strips trailing blanks, NULLIF turns the
                  // resulting empty string into NULL, and COALESCE turns NULL into a single blank.
                  // So NULL, '' and '   ' all arrive as ' ', and 'abc  ' arrives as 'abc'. Other
                  // types are copied unchanged.
                  if (f.getDataType() == Types.CHAR || f.getDataType() == Types.VARCHAR)
                     fieldNameList.append("COALESCE(NULLIF(RTRIM(").append(f.getColumnName()).append("),''),' ')");
                  else
                     fieldNameList.append(f.getColumnName());
                  fieldNameList.append(",");
               });
               // The trailing comma after the last select expression is replaced with a space,
               // which separates it from the FROM clause appended next.
               fieldNameList.setCharAt(fieldNameList.length() - 1, ' ');

               // For mengeneinheit the finished statement reads "INSERT INTO mengeneinheit
               // (mandant,haushalt,einheit,bezeichnung) SELECT
               // COALESCE(NULLIF(RTRIM(mandant),''),' '),... FROM mengeneinheit_TMP".
               fieldNameList.append("FROM ").append(table).append("_TMP");

               // execute update
               sql.executeUpdate(fieldNameList.toString(), null);

               // finally drop temp table
               sql.executeUpdate("DROP TABLE " + table + "_TMP", null);
            }
            finally
            {
               // If an insert or drop throws, the loop ends with this table's _TMP copy, and those
               // of all later tables, still in place.
               B2Protocol.getInstance().stopTimer(Level.SEVERE,"\tTabelle: " + table);
            }
         } // loop über alle Tabellen

         // creating indices
         createIndex(sql);
         
         // recreate view for inventar (inklusive fremdschlüssel)
         sql.executeUpdate("CREATE VIEW inventar_view "
               + "AS SELECT i.*, f.fremdschluessel, "
               + "s.suchfeld1, s.suchfeld2, s.suchfeld3, s.suchfeld4, s.suchfeld5, s.suchfeld6, s.suchfeld7, s.suchfeld8, s.suchfeld9, s.suchfeld10, "
               + "s.suchfeld11, s.suchfeld12, s.suchfeld13, s.suchfeld14, s.suchfeld15, s.suchfeld16, s.suchfeld17, s.suchfeld18, s.suchfeld19, s.suchfeld20, "
               + "s.suchfeld21, s.suchfeld22, s.suchfeld23, s.suchfeld24, s.suchfeld25, s.suchfeld26, s.suchfeld27, s.suchfeld28, s.suchfeld29, s.suchfeld30 "
               + "FROM (inventar i left outer join inventarfremd f on i.mandant=f.mandant and i.nummer=f.nummer) "
               + "LEFT OUTER JOIN suchfelder s ON i.mandant=s.mandant AND i.nummer=s.nummer", null);

         // normalize empty mandant and buckr values
         if (sql.getDataBaseType().equalsIgnoreCase("ORACLE"))
         {
            sql.executeUpdate("UPDATE benutzer SET mandant=' ' WHERE TRIM(mandant)=''", null);
            sql.executeUpdate("UPDATE permissions SET mandant=' ' WHERE TRIM(mandant)=''", null);
            sql.executeUpdate("UPDATE permissions SET buckr=' ' WHERE TRIM(buckr)=''", null);
         }
         else
         {
            sql.executeUpdate("UPDATE benutzer SET mandant='' WHERE RTRIM(mandant)=''", null);
            sql.executeUpdate("UPDATE permissions SET mandant='' WHERE RTRIM(mandant)=''", null);
            sql.executeUpdate("UPDATE permissions SET buckr='' WHERE RTRIM(buckr)=''", null);
         }
      }
      finally
      {
         // Returns the connection behind the metadata object taken at the start, after success or
         // failure alike.
         sql.releaseConnection(metaData.getConnection());
         B2Protocol.getInstance().stopTimer(Level.SEVERE,"ConvertPrimaryKeys2");
      }
   }
   
   /**
    * Recreates the converted tables by feeding a script to sql.checkDBVersion, naming btfsystem
    * and dbversion as the version table and column. btfsystem has just been renamed to
    * btfsystem_TMP, so no table of that name exists when this runs.
    */
   private static void createNewDatabase(AbstractSql sql) throws DatabaseException
   {
      // Each line of the script is "<prefix>:<statement>" ending in a newline. All lines share the
      // same prefix, and some statements carry a database tag such as ORACLE=, MSSQL=, DERBY=,
      // MYSQL= or DEFAULT=.
      String updates = "";
      // The four tagged btfsystem variants differ only in the type of the lizenz column (clob,
      // mediumtext or text). The RESETDEFAULT line closes the group.
      updates += "20200401:ORACLE=CREATE TABLE btfsystem(dbversion int, lizenz clob)\n";
      updates += "20200401:DERBY=CREATE TABLE btfsystem(dbversion int, lizenz clob)\n";
      updates += "20200401:MYSQL=CREATE TABLE btfsystem(dbversion int, lizenz mediumtext)\n";
      updates += "20200401:DEFAULT=CREATE TABLE btfsystem(dbversion int, lizenz text)\n";
      updates += "20200401:RESETDEFAULT\n";
      // The untagged statements declare their keys with a BUSINESS KEY clause rather than plain
      // SQL keys. The table set matches the names execute checks for.
      updates += "20200401:CREATE TABLE bereich (mandant varchar(3), haushalt varchar(4), orgeinheit varchar(10), bereich varchar(4), bezeichnung varchar(100), fremdschluessel varchar(50), BUSINESS KEY (mandant,haushalt,orgeinheit,bereich))\n";
      updates += "20200401:CREATE TABLE benutzer (mandant varchar(3), userid varchar(50), passwd varchar(20), pwddate varchar(8), faultylogin int, lastlogin varchar(18), lastloginok int, name varchar(100), email varchar(100), permissionparent varchar(50), gesperrt int, BUSINESS KEY(mandant, userid))\n";
      updates += "20200401:CREATE TABLE etagen (mandant varchar(3), haushalt varchar(4), gebaeude varchar(10), etage varchar(4), bezeichnung varchar(100), fremdschluessel varchar(50), BUSINESS KEY (mandant,haushalt,gebaeude,etage))\n";
      updates += "20200401:CREATE TABLE freeitemsdef (mandant varchar(3), haushalt varchar(4), haupttyp varchar(3), untertyp varchar(3), name varchar(8), bezeichnung varchar(50), datatyp varchar(10), len int, scale int, withthousandseparator int,withleadingzeroes int,blankwhenzeroes int,withsign int,keyformat varchar(12),fillchar varchar(1),alignment varchar(12),dateformat varchar(10), numtyp varchar(10), rubrik varchar(8), pos int, pflichtfeld int, laptoppflichtfeld int, laptopsyncfeld int, suchfeldnr int, kategorie varchar(8), formel varchar(255), werte varchar(255), aufteilung varchar(20), retriever varchar(255), musterflag varchar(1), fremdschluessel varchar(50), BUSINESS KEY (mandant,haushalt,haupttyp,untertyp,name))\n";
      updates += "20200401:CREATE TABLE gebaeude (mandant varchar(3), haushalt varchar(4), gebaeude varchar(10), bezeichnung varchar(100), fremdschluessel varchar(50), BUSINESS KEY(mandant,haushalt,gebaeude))\n";
      updates += "20200401:CREATE TABLE haupttypen (mandant varchar(3), haushalt varchar(4), haupttyp varchar(3), bezeichnung varchar(100), fremdschluessel varchar(50), BUSINESS KEY (mandant,haushalt,haupttyp))\n";
      updates += "20200401:CREATE TABLE mengeneinheit (mandant varchar(3), haushalt varchar(4), einheit varchar(3), bezeichnung varchar(100), BUSINESS KEY (mandant,haushalt,einheit))\n";
      updates += "20200401:CREATE TABLE rubrik (mandant varchar(3), haushalt varchar(4), rubrik varchar(8), bezeichnung varchar(100), pos int, bewegung int, aenderbar int, fsichtbar varchar(255), BUSINESS KEY(mandant,haushalt,rubrik))\n";
      updates += "20200401:CREATE TABLE orgeinheit (mandant varchar(3), haushalt varchar(4), orgeinheit varchar(10), bezeichnung varchar(100), fremdschluessel varchar(50), BUSINESS KEY(mandant,haushalt,orgeinheit))\n";
      updates += "20200401:CREATE TABLE raeume (mandant varchar(3), haushalt varchar(4), gebaeude varchar(10), etage varchar(4), raum varchar(6), bezeichnung varchar(100), fremdschluessel varchar(50), BUSINESS KEY (mandant,haushalt,gebaeude,etage,raum))\n";
      updates += "20200401:CREATE TABLE untertypen (mandant varchar(3), haushalt varchar(4), haupttyp varchar(3), untertyp varchar(3), bezeichnung varchar(100), fremdschluessel varchar(50), BUSINESS KEY (mandant,haushalt,haupttyp,untertyp))\n";
      updates += "20200401:CREATE TABLE bewegungen (mandant varchar(3), haushalt varchar(4), nummer varchar(30), rubrik varchar(8), lfdnr int, BUSINESS KEY(mandant,haushalt,nummer,rubrik,lfdnr))\n";
      updates += "20200401:CREATE TABLE bewcolvalue (mandant varchar(3), haushalt varchar(4), rubrik varchar(8), nummer varchar(30), lfdnr int, name varchar(8), value varchar(255),  BUSINESS KEY(mandant,haushalt,nummer,rubrik,lfdnr,name))\n";
      updates += "20200401:CREATE TABLE tabellen (mandant varchar(3), haushalt varchar(4), key1 varchar(50), key2 varchar(50), key3 varchar(50), key4 varchar(50), key5 varchar(50), key6 varchar(50), daten varchar(50), BUSINESS KEY(mandant, haushalt, key1, key2, key3, key4, key5, key6))\n";
      updates += "20200401:CREATE TABLE stapel (mandant varchar(3), haushalt varchar(4), userid varchar(50), modus varchar(1), nummer varchar(30), BUSINESS KEY(mandant,haushalt,userid,modus,nummer))\n";
      updates += "20200401:CREATE TABLE freeitemsext (mandant varchar(3), haushalt varchar(4), haupttyp varchar(3), untertyp varchar(3), name varchar(8), bemerkung varchar(255), BUSINESS KEY (mandant,haushalt,haupttyp,untertyp,name))\n";
      updates += "20200401:CREATE TABLE sperre (mandant varchar(3), userid varchar(50), sperrtext varchar(255), BUSINESS KEY (mandant))\n";
      updates += "20200401:CREATE TABLE inventar (mandant varchar(3), haushalt varchar(4), nummer varchar(30), haupttyp varchar(3), untertyp varchar(3), orgeinheit varchar(10), bereich varchar(4), invMuster varchar(30), bezeichnung varchar(50), beschreibung varchar(255), gebaeude varchar(10), etage varchar(4), raum varchar(6), kzAbgang varchar(1), datumZugang varchar(8), datumAbgang varchar(8), menge decimal(14,2), einheit varchar(3), freeitemsdata1 varchar(255), freeitemsdata2 varchar(255), freeitemsdata3 varchar(255), freeitemsdata4 varchar(255), freeitemsdata5 varchar(255), freeitemsdata6 varchar(255), grundabgang varchar(100), abinummer varchar(10), aapplid varchar(4), anlkey varchar(40), noaanlbu varchar(1), batchnum varchar(18), iskoppelnummer varchar(1), datumletzteinvent varchar(8), datumerfassung varchar(8), withfoto varchar(1), BUSINESS KEY (mandant,haushalt,nummer))\n";
      updates += "20200401:CREATE TABLE inventartmp (mandant varchar(3), haushalt varchar(4), abinummer varchar(10), gangnr varchar(3), nummer varchar(30), fremdschluessel varchar(50), haupttyp varchar(3), untertyp varchar(3), orgeinheit varchar(10), bereich varchar(4), invMuster varchar(30), bezeichnung varchar(50), beschreibung varchar(255), gebaeude varchar(10), etage varchar(4), raum varchar(6), kzAbgang varchar(1), datumZugang varchar(8), datumAbgang varchar(8), menge decimal(14,2), einheit varchar(3), freeitemsdata1 varchar(255), freeitemsdata2 varchar(255), freeitemsdata3 varchar(255), freeitemsdata4 varchar(255), freeitemsdata5 varchar(255), freeitemsdata6 varchar(255), grundabgang varchar(100), aapplid varchar(4), anlkey varchar(40), noaanlbu varchar(1), batchnum varchar(18), iskoppelnummer varchar(1), withfoto varchar(1), BUSINESS KEY(mandant,haushalt,abinummer,gangnr,nummer))\n";
      updates += "20200401:CREATE TABLE historie (mandant varchar(3), haushalt varchar(4), nummer varchar(30), zeitstempel varchar(18), userid varchar(50), text1 varchar(50), text2 varchar(50), BUSINESS KEY (mandant,haushalt,nummer,zeitstempel))\n";
      // feldname is varchar(15) here, which is why execute shortens longer names in the old
      // hisdetail before the copy.
      updates += "20200401:CREATE TABLE hisdetail (mandant varchar(3), haushalt varchar(4), nummer varchar(30), zeitstempel varchar(18), lfdnr int, feldname varchar(15), oldvalue varchar(50), newvalue varchar(50), BUSINESS KEY(mandant,haushalt,nummer,zeitstempel,lfdnr))\n";
      updates += "20200401:CREATE TABLE layoutdef (mandant varchar(3), haushalt varchar(4), userid varchar(50), layout varchar(8), name varchar(50), pagebreaklevel int, level0 varchar(50), level1 varchar(50), level2 varchar(50), level3 varchar(50), level4 varchar(50), level5 varchar(50), level6 varchar(50), level7 varchar(50), freeitems varchar(255), freeitems2 varchar(255), freeitems3 varchar(255), hisfelder1 varchar(255), hisfelder2 varchar(255), hisfelder3 varchar(255), BUSINESS KEY (mandant, haushalt, userid, layout))\n";
      updates += "20200401:CREATE TABLE mandanten (mandant varchar(3), bezeichnung varchar(255), BUSINESS KEY(mandant))\n";
      updates += "20200401:CREATE TABLE buchungskreise (mandant varchar(3), buckr varchar(4), bezeichnung varchar(255), barcodehead varchar(255), barcodefoot varchar(255), conname varchar(8), dialogtab varchar(8), importtab varchar(8), exporttab varchar(8), invnumformatclass varchar(255), exportdir varchar(255), autoinvnum int, noanlbu int, etityp varchar(20), etilay varchar(20), invnummervorb varchar(30), bezeichnungGebaeude varchar(50), bezeichnungGebaeude2 varchar(50), bezeichnungEtage varchar(50), bezeichnungEtagen varchar(50), bezeichnungRaum varchar(50), bezeichnungRaeume varchar(50), bezeichnungOrgeinheiten varchar(50), bezeichnungOrgeinheit varchar(50), bezeichnungBereich varchar(50), bezeichnungBereiche varchar(50), BUSINESS KEY(mandant,buckr))\n";
      updates += "20200401:CREATE TABLE connections (mandant varchar(3), haushalt varchar(4), name varchar(8), bezeichnung varchar(50), applid varchar(4), type varchar(8), url varchar(255), port int, timeout int, configparams1 varchar(255), configparams2 varchar(255), configparams3 varchar(255), configparams4 varchar(255), proxyserver varchar(255), clientcertificate varchar(255), clientcertificatepassphrase varchar(255), servercertificate varchar(255), servercertificatepassphrase varchar(255), userid varchar(50), passwd varchar(255), BUSINESS KEY (mandant,haushalt,name))\n";
      updates += "20200401:CREATE TABLE abistamm (mandant varchar(3), haushalt varchar(4), abinummer varchar(10), bezeichnung varchar(50), datumzugang varchar(8), datumstart varchar(8), datumende varchar(8), status int, datumstatus varchar(8), inventurleiter varchar(50), ersterf varchar(1), zyklus varchar(12), BUSINESS KEY(mandant, haushalt, abinummer))\n";
      updates += "20200401:CREATE TABLE abibereich (mandant varchar(3), haushalt varchar(4), abinummer varchar(10), bernummer varchar(10), orgeinheit varchar(10), bereich varchar(4), gebaeude varchar(10), etage varchar(4), raum varchar(6), haupttyp varchar(3), untertyp varchar(3), formel varchar(255), BUSINESS KEY(mandant, haushalt, abinummer, bernummer))\n";
      updates += "20200401:CREATE TABLE zaehlliste (mandant varchar(3), haushalt varchar(4), abinummer varchar(10), gangnr varchar(3), nummer varchar(30), fremdschluessel varchar(50), bezeichnung varchar(50), sollgebaeude varchar(10), istgebaeude varchar(10), solletage varchar(4), istetage varchar(4), sollraum varchar(6), istraum varchar(6), sollmenge decimal(14,2), istmenge decimal(14,2), einheit varchar(3), userid varchar(50), zeitstempel varchar(18), bemerkung1 varchar(50), bemerkung2 varchar(100), neu varchar(1), withfoto varchar(1), BUSINESS KEY(mandant, haushalt, abinummer, gangnr, nummer))\n";
      updates += "20200401:CREATE TABLE raumliste (mandant varchar(3), haushalt varchar(4), abinummer varchar(10), gangnr varchar(3), gebaeude varchar(10), etage varchar(4), raum varchar(6), status int, bemerkung varchar(100), BUSINESS KEY(mandant, haushalt, abinummer, gangnr, gebaeude, etage, raum))\n";
      updates += "20200401:CREATE TABLE gangliste (mandant varchar(3), haushalt varchar(4), abinummer varchar(10), gangnr varchar(3), ansager varchar(50), aufschreiber varchar(50), kontrolleur varchar(50), inventurleiter varchar(50), datumstart varchar(8), datumende varchar(8), status int, numvon varchar(30), numbis varchar(30), bemerkung varchar(50), resourceid varchar(8), BUSINESS KEY(mandant, haushalt, abinummer, gangnr))\n";
      updates += "20200401:CREATE TABLE ergebnisliste (mandant varchar(3), haushalt varchar(4), abinummer varchar(10), nummer varchar(30), gangnr varchar(3), origbuckr varchar(4), fremdschluessel varchar(50), bezeichnung varchar(50), gebaeude varchar(10), etage varchar(4), raum varchar(6), menge decimal(14,2), einheit varchar(3), userid varchar(50), zeitstempel varchar(18), zaehlbemerkung1 varchar(50), zaehlbemerkung2 varchar(100), raumbemerkung varchar(100), nachbemerkung varchar(100), grundabgang varchar(100), neu varchar(1), chkfertig varchar(1), chkabgang varchar(1), chkignore varchar(1), chkauswahl varchar(1), BUSINESS KEY(mandant, haushalt, abinummer, nummer, gangnr))\n";
      updates += "20200401:CREATE TABLE permissions (mandant varchar(3), userid varchar(50), buckr varchar(4), p_online int, p_offline int, p_anl int, p_config int, p_admin int, oe01 varchar(10), oe02 varchar(10), oe03 varchar(10), oe04 varchar(10), oe05 varchar(10), oe06 varchar(10), oe07 varchar(10), oe08 varchar(10), oe09 varchar(10), oe10 varchar(10), be01 varchar(4), be02 varchar(4), be03 varchar(4), be04 varchar(4), be05 varchar(4), be06 varchar(4), be07 varchar(4), be08 varchar(4), be09 varchar(4), be10 varchar(4), BUSINESS KEY(mandant, userid, buckr))\n";
      updates += "20200401:CREATE TABLE anltab (mandant varchar(3), haushalt varchar(4), tabname varchar(8), applid varchar(4), applmode varchar(6), bezeichnung varchar(30), version int, BUSINESS KEY(mandant, haushalt, tabname))\n";
      updates += "20200401:CREATE TABLE anltabfields (mandant varchar(3), haushalt varchar(4), tabname varchar(8), fieldname varchar(5), bezeichnung varchar(50), datatyp varchar(10), len int, scale int, withthousandseparator int,withleadingzeroes int,blankwhenzeroes int,withsign int,keyformat varchar(12),fillchar varchar(1),alignment varchar(12), dateformat varchar(10), modus varchar(8), kategorie varchar(8), formel varchar(255), werte varchar(255), source varchar(8), updatemode varchar(1), BUSINESS KEY(mandant, haushalt, tabname, fieldname))\n";
      updates += "20200401:CREATE TABLE anltabfieldext (mandant varchar(3), haushalt varchar(4), tabname varchar(8), fieldname varchar(5), bemerkung varchar(255), BUSINESS KEY (mandant, haushalt, tabname, fieldname))\n";
      updates += "20200401:CREATE TABLE etityp (mandant varchar(3), haushalt varchar(4), etityp varchar(20), bezeichnung varchar(30), papierbreite int, papierhoehe int, papierausrichtung varchar(1), papierrandoben int, papierrandunten int, papierrandlinks int, papierrandrechts int, anzahlspalten int, anzahlzeilen int, etikettenzeilenabstand int, etikettenspaltenabstand int, veraenderbar int, BUSINESS KEY (mandant, haushalt, etityp))\n";
      updates += "20200401:CREATE TABLE etilay (mandant varchar(3), haushalt varchar(4), etityp varchar(20), etilay varchar(20), bezeichnung varchar(30), invetikett int, anlagenetikett int, raumetikett int, veraenderbar int, ordner varchar(255), dateiname varchar(255), dateiendung varchar(3), BUSINESS KEY (mandant, haushalt, etityp, etilay))\n";
      updates += "20200401:CREATE TABLE etipos (mandant varchar(3), haushalt varchar(4), etityp varchar(20), etilay varchar(20), xpos int, ypos int, breite int, ausrichtung int, schrift varchar(30), groesse int, fett int, kursiv int, unterstrichen int, formel varchar(255), BUSINESS KEY (mandant, haushalt, etityp, etilay, xpos, ypos))\n";
      updates += "20200401:CREATE TABLE suchfelder (mandant varchar(3), nummer varchar(30), suchfeld1 varchar(50), suchfeld2 varchar(50), suchfeld3 varchar(50), suchfeld4 varchar(50), suchfeld5 varchar(50), suchfeld6 varchar(50), suchfeld7 varchar(50), suchfeld8 varchar(50), suchfeld9 varchar(50), suchfeld10 varchar(50), suchfeld11 varchar(50), suchfeld12 varchar(50), suchfeld13 varchar(50), suchfeld14 varchar(50), suchfeld15 varchar(50), suchfeld16 varchar(50), suchfeld17 varchar(50), suchfeld18 varchar(50), suchfeld19 varchar(50), suchfeld20 varchar(50), suchfeld21 varchar(50), suchfeld22 varchar(50), suchfeld23 varchar(50), suchfeld24 varchar(50), suchfeld25 varchar(50), suchfeld26 varchar(50), suchfeld27 varchar(50), suchfeld28 varchar(50), suchfeld29 varchar(50), suchfeld30 varchar(50), BUSINESS KEY(mandant,nummer))\n";
      updates += "20200401:CREATE TABLE inventarfremd (mandant varchar(3), nummer varchar(30), fremdschluessel varchar(50), BUSINESS KEY(mandant,nummer))\n";
      updates += "20200401:CREATE TABLE meldeclientconfig (mandant varchar(3), emailadresse varchar(255), smtphost varchar(255), smtpport varchar(5), usessl int, username varchar(255), password varchar(255), emailmessagefield1 varchar(255), emailmessagefield2 varchar(255), emailmessagefield3 varchar(255), emailmessagefield4 varchar(255), emailbetreff varchar(255), meldeclientuser varchar(50), leitfadenlink varchar(255), BUSINESS KEY (mandant))\n";
      updates += "20200401:CREATE TABLE journal (mandant varchar(3), haushalt varchar(4), zeitstempel varchar(18), userid varchar(50), tac varchar(12), opc varchar(4), rc int, msg varchar(255), hasdetail varchar(1), BUSINESS KEY(mandant, haushalt, zeitstempel))\n";
      updates += "20200401:CREATE TABLE journaldetail (mandant varchar(3), haushalt varchar(4), zeitstempel varchar(18), lfdnr int, feldname varchar(50), alterwert varchar(255), neuerwert varchar(255), BUSINESS KEY(mandant, haushalt, zeitstempel, lfdnr))\n";
      updates += "20200401:CREATE TABLE suchkriterien(mandant varchar(3), haushalt varchar(4), userid varchar(50), kriterium varchar(20), beschreibung varchar(255), wert1 varchar(255), wert2 varchar(255), wert3 varchar(255), wert4 varchar(255), wert5 varchar(255), wert6 varchar(255), BUSINESS KEY(mandant, haushalt, userid, kriterium))\n";
      // inventarfoto and inventarfototmp each come in four variants that differ only in the binary
      // type of daten (blob, varbinary(max) or longblob). Each group is again closed by
      // RESETDEFAULT.
      updates += "20200401:ORACLE=CREATE TABLE inventarfoto(mandant varchar(3), haushalt varchar(4), nummer varchar(30), daten blob not null, BUSINESS KEY(mandant,haushalt,nummer))\n";
      updates += "20200401:MSSQL=CREATE TABLE inventarfoto(mandant varchar(3), haushalt varchar(4), nummer varchar(30), daten varbinary(max) not null, BUSINESS KEY(mandant,haushalt,nummer))\n";
      updates += "20200401:DERBY=CREATE TABLE inventarfoto(mandant varchar(3), haushalt varchar(4), nummer varchar(30), daten blob not null, BUSINESS KEY(mandant,haushalt,nummer))\n";
      updates += "20200401:DEFAULT=CREATE TABLE inventarfoto(mandant varchar(3), haushalt varchar(4), nummer varchar(30), daten longblob not null, BUSINESS KEY(mandant,haushalt,nummer))\n";
      updates += "20200401:RESETDEFAULT\n";
      updates += "20200401:ORACLE=CREATE TABLE inventarfototmp(mandant varchar(3), haushalt varchar(4), abinummer varchar(10), gangnr varchar(3), nummer varchar(30), daten blob not null, BUSINESS KEY(mandant,haushalt,abinummer,gangnr,nummer))\n";
      updates += "20200401:MSSQL=CREATE TABLE inventarfototmp(mandant varchar(3), haushalt varchar(4), abinummer varchar(10), gangnr varchar(3), nummer varchar(30), daten varbinary(max) not null, BUSINESS KEY(mandant,haushalt,abinummer,gangnr,nummer))\n";
      updates += "20200401:DERBY=CREATE TABLE inventarfototmp(mandant varchar(3), haushalt varchar(4), abinummer varchar(10), gangnr varchar(3), nummer varchar(30), daten blob not null, BUSINESS KEY(mandant,haushalt,abinummer,gangnr,nummer))\n";
      updates += "20200401:DEFAULT=CREATE TABLE inventarfototmp(mandant varchar(3), haushalt varchar(4), abinummer varchar(10), gangnr varchar(3), nummer varchar(30), daten longblob not null, BUSINESS KEY(mandant,haushalt,abinummer,gangnr,nummer))\n";
      updates += "20200401:RESETDEFAULT\n";

      // The script is ASCII only, so encoding it with the default charset leaves the text
      // unchanged.
      ByteArrayInputStream bais = new ByteArrayInputStream(updates.getBytes());
      sql.checkDBVersion(bais, "btfsystem", "dbversion", null);
   }
   
   /**
    * Failures are contained per index: an SQLException is logged and the caller goes on to the
    * next index. Database types other than the four branches drop nothing.
    */
   private static void dropIndex(AbstractSql sql, String table, String index)
   {
      try
      {
         if (sql.getDataBaseType().equalsIgnoreCase("ORACLE"))
         {
            // Indexes whose names start with SYS are skipped on Oracle and left on the table.
            if (!index.startsWith("SYS"))
            {
               sql.executeUpdate("DROP INDEX " + index, null);
            }
         }
         else if (sql.getDataBaseType().equalsIgnoreCase("DERBY"))
         {
            // On Derby, names starting with SQL are skipped and those indexes are kept.
            if (!index.startsWith("SQL"))
            {
               sql.executeUpdate("DROP INDEX " + index, null);
            }
         }
         else if (sql.getDataBaseType().equalsIgnoreCase("MSSQL"))
         {
            // On MSSQL, indexes named with a PK_ prefix are kept, and the drop statement names the
            // index qualified by its table.
            if (!index.startsWith("PK_"))
            {
               try
               {
                  // executeUpdate may throw SQLException without declaring it
                  if (false)
                  {
                     throw (SQLException) null;
                  }
                  sql.executeUpdate("DROP INDEX " + table + "." + index, null);
               }
               catch (SQLException e)
               {
                  // Only the SQLException with error code 3723 and SQLState S0005 is swallowed.
                  // Any other is rethrown and ends up in the outer catch, which logs it.
                  if (e.getErrorCode() != 3723 || !"S0005".equals(e.getSQLState()))
                  {
                     throw e;
                  }
               }
            }
         }
         else if (sql.getDataBaseType().equalsIgnoreCase("MySql") || sql.getDataBaseType()
               .equalsIgnoreCase("MariaDB"))
         {
            // On MySQL and MariaDB the index named PRIMARY is kept; other indexes are dropped with
            // the DROP INDEX ... ON table form.
            if (!index.equals("PRIMARY"))
            {
               sql.executeUpdate("DROP INDEX " + index + " ON " + table, null);
            }
         }
      }
      catch (SQLException e)
      {
         B2Protocol.getInstance().printError(e);
      }
   }

   /**
    * This runs only after all data is copied and every _TMP table is dropped. inventarfremdkey_idx
    * is unique on (mandant, fremdschluessel), and the copy maps empty values to ' '. Rows whose
    * fremdschluessel is only that blank carry no foreign key and are removed first, so they
    * cannot collide in that index.
    */
   private static void createIndex(AbstractSql sql) {
      // Runs after every table has been refilled, so each index is built over data that is already
      // complete.
      sql.executeUpdate("CREATE INDEX inventar_maninv ON inventar (mandant, nummer)", null);
      sql.executeUpdate("CREATE INDEX inventartmp_maninv ON inventartmp (mandant, nummer)", null);
      // The blank is bound as a parameter. It removes exactly the rows whose fremdschluessel the
      // copy turned into a single blank.
      sql.executeUpdate("DELETE FROM inventarfremd WHERE fremdschluessel=?", new Object[]{" "});
      // The unique index is created after that delete, so two blank keys for the same mandant
      // cannot make it fail.
      sql.executeUpdate("CREATE UNIQUE INDEX inventarfremdkey_idx ON inventarfremd (mandant, fremdschluessel)", null);
      sql.executeUpdate("CREATE INDEX zaehliste_maninv ON zaehlliste (mandant, nummer)", null);
      sql.executeUpdate("CREATE INDEX inventar_zaehl ON inventar (mandant, haushalt, abinummer, gebaeude, etage, raum)", null);
      // The descending last column orders a record's history entries newest first within mandant,
      // haushalt and nummer.
      sql.executeUpdate("CREATE INDEX idx_hisdetail on hisdetail (mandant,haushalt,nummer,zeitstempel,lfdnr desc)", null);
      sql.executeUpdate("CREATE INDEX idx_history on historie (mandant,haushalt,nummer,zeitstempel desc)", null);
      sql.executeUpdate("CREATE INDEX idx_history_text on historie (mandant,haushalt,nummer,text2)", null);
   }

   /**
    * Renames a table to <table>_TMP using each database's syntax. The copy step in execute reads
    * from exactly that name and later drops it.
    */
   private static void renameTables(AbstractSql sql, String table)
   {
      if (sql.getDataBaseType().equalsIgnoreCase("MSSQL"))
      {
         // MSSQL renames through the sp_rename procedure, with both names passed as quoted
         // strings.
         sql.executeUpdate("EXEC sp_rename '" + table + "','" + table + "_TMP';", null);
      }
      else
      {
         if (sql.getDataBaseType().equalsIgnoreCase("ORACLE"))
         {
            // Oracle uses RENAME without the TABLE keyword. All other types, including Derby,
            // MySQL and MariaDB, take the RENAME TABLE form below.
            sql.executeUpdate("RENAME " + table + " TO " + table + "_TMP", null);
         }
         else
         {
            sql.executeUpdate("RENAME TABLE " + table + " TO " + table + "_TMP", null);
         }
      }
   }

   /**
    * Hilfsklasse für Datenbankfelder
    */
   private static class DBFieldInfo
   {
      /**
       * Column name as returned by the metadata. It is used both in the INSERT column list and in
       * the SELECT expressions.
       */
      private final String columnName;
      /**
       * A java.sql.Types code. The copy wraps a column in the blank-normalizing expression only
       * when this is CHAR or VARCHAR.
       */
      private final int dataType;
      private final boolean isNullable;

      /**
       * Built once per copied column while the column metadata is read in execute.
       */
      public DBFieldInfo(String columnName, int dataType, boolean isNullable)
      {
         this.columnName = columnName;
         this.dataType = dataType;
         this.isNullable = isNullable;
      }

      public String getColumnName()
      {
         return columnName;
      }

      private int getDataType()
      {
         return dataType;
      }

      private boolean isNullable()
      {
         return isNullable;
      }
   }
}
