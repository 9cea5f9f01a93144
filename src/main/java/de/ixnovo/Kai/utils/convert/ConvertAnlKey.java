/*
 * Builds asset tableaus for each client and budget, then uses them to write a combined asset key
 * (anlkey) into every linked inventory row. createAnlTableaus goes through the mandanten rows. For
 * each one it inserts anltab and anltabfields rows from XML templates, sets client-specific
 * formulas through initFields and writes the tableau names back to mandanten. It also returns a
 * map from trimmed mandant+haushalt to the albmanhh value. execute must call it first, because
 * that map supplies the asset circle ("kreis") that createAnlKey combines with each row's bu1/bu2
 * values. The static msg list is shared state that keeps repeated warnings out of the log.
 */
package de.ixnovo.Kai.utils.convert;

import de.ixnovo.Basics.B2Convert;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Kai.XML;
import de.ixnovo.Kai.data.DtaAnlTab;
import de.ixnovo.Kai.data.DtaAnlTabField;
import de.ixnovo.halloServer.AbstractSql;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import lombok.SneakyThrows;

import org.jdom2.Document;
import org.jdom2.Element;

/**
 * Anlagenschlüssel konvertieren
 */
public class ConvertAnlKey {

  /**
   * Holds every "ACHTUNG" text that initFields has already logged, so each distinct warning is
   * written only once. Because the list is static, it keeps its entries across repeated execute
   * calls in the same class loader.
   */
  private static ArrayList msg = new ArrayList();

  /**
   * Runs the whole conversion between a start and a stop of timer 0. The timer is stopped in the
   * finally block even when an exception escapes.
   */
  public static void execute(AbstractSql sql) throws SQLException {
    B2Protocol.startTimer(0,"ConvertAnlKey");

    // Must run before the inventory loop, because it creates the tableaus and returns the
    // mandant+haushalt to albmanhh map that supplies each row's kreis.
    Map anlkreise = ConvertAnlKey.createAnlTableaus(sql);

    // This count is only logged. Its filter matches the select below, and the blank literals
    // compare against fixed-width columns: four spaces for aapplid and twenty for each aanlbu
    // field.
    ResultSet rsnew4 = sql.executeQuery("SELECT count(*) from inventar where aapplid<>'    ' and (aanlbu01<>'                    ' or aanlbu02<>'                    ')",null);
    try {
      if (rsnew4.next())
        B2Protocol.getInstance().severe(String.valueOf(rsnew4.getInt(1)) + " verknüpfte Inventargüter werden konvertiert:");
    } finally {
      sql.close(rsnew4);
    }

    // Only rows with an application id and at least one non-blank aanlbu field are converted. The
    // ordering gives steady progress output, and each row is updated by its own key.
    ResultSet rsnew3 = sql.executeQuery("SELECT mandant, haushalt, nummer, aapplid, aanlbu01, aanlbu02 from inventar where aapplid<>'    ' and (aanlbu01<>'                    ' or aanlbu02<>'                    ') order by mandant, haushalt, nummer",null);
    int count=0;
    try {
      while (rsnew3.next()) {
        // Null columns become empty strings so that the trim calls and concatenations below cannot
        // fail on null.
        String mandant = rsnew3.getString(1); if (mandant==null)mandant = "";
        String haushalt = rsnew3.getString(2); if (haushalt==null)haushalt = "";
        String nummer = rsnew3.getString(3); if (nummer==null)nummer = "";
        String applid = rsnew3.getString(4); if (applid==null)applid = "";
        // An INFN id is stored back as "info", and createAnlKey then matches it case-insensitively
        // against INFO.
        if (applid.equalsIgnoreCase("INFN"))applid = "info";
        String bu1 = rsnew3.getString(5); if (bu1==null)bu1 = "";
        String bu2 = rsnew3.getString(6); if (bu2==null)bu2 = "";

        // Same key shape as in createAnlTableaus. For example, mandant "01 " and haushalt "0001"
        // give "010001".
        String key = mandant.trim()+haushalt.trim();
        String kreis = "";
        String kreis_gef = (String) anlkreise.get(key);
        // With no tableau for this pair, kreis stays empty. DAVA, KIRP and VMTO then log a
        // conversion error and get an empty key, while SAPA, SAPB and SASK still pass the empty
        // kreis to B2Convert.fill.
        if (kreis_gef!=null)kreis = kreis_gef;

        // The WHERE clause uses the untrimmed values as read, so it matches the stored column
        // values. Only the key builder receives trimmed values.
        sql.executeUpdate("UPDATE inventar set aapplid=?, anlkey=? where mandant=? and haushalt=? and nummer=?", new Object[] {
            applid,
            createAnlKey(
                mandant.trim(),
                haushalt.trim(),
                nummer.trim(),
                applid.trim(),
                kreis.trim(),
                bu1.trim(),
                bu2.trim()),
            mandant,
            haushalt,
            nummer
        });
        count++;
        // Progress is logged every 1000 rows. The final total is logged in the finally block.
        if (count%1000==0)
          B2Protocol.getInstance().severe(String.valueOf(count)+" Inventargüter konvertiert.");
      }
    } catch (Exception e) {
      // The error is logged and then rethrown. The finally block still closes the result set, logs
      // the count reached and stops the timer.
      B2Protocol.getInstance().printError(e);
      throw e;
    } finally {
      sql.close(rsnew3);
      B2Protocol.getInstance().severe(String.valueOf(count)+" Inventargüter konvertiert.");
      B2Protocol.stopTimer(0,"ConvertAnlKey");
    }

  }

	/**
	 * Chooses the key layout by application id. ANKM and MACH give an empty key; GISM, INFO, KOMV
	 * and MPS give bu1 alone; the others combine parts of kreis with bu1/bu2. Control reaches the
	 * error log at the end for an unknown id, a DAVA kreis that does not split into exactly two
	 * parts, or a KIRP/VMTO kreis shorter than 3 characters.
	 */
	private static String createAnlKey(String mandant, String haushalt, String nummer, String applid, String kreis, String bu1, String bu2) {

    if (applid.equalsIgnoreCase("ANKM"))
        return "";
    else if (applid.equalsIgnoreCase("DAVA")) {
        if (kreis.length()>0) {
            // The limit -1 keeps trailing empty parts. So "1234567-" splits into two parts and is
            // accepted, while "1-2-3" gives three parts and falls through to the error log.
            String[] daka = kreis.split("\\-",-1);
            if (daka.length==2)
                return B2Convert.fill(daka[0], 7) + B2Convert.fill(daka[1], 5) + bu1.trim();
        }
    } else if (applid.equalsIgnoreCase("GISM"))
        return bu1;
    else if (applid.equalsIgnoreCase("INFO"))
        return bu1;
    else if (applid.equalsIgnoreCase("KIRP")) {
        // Example: kreis "001042" gives a = "001" and b = "042", and the key is fill(a,3) +
        // fill(b,3) + fill(bu1,12) + bu2. A kreis of exactly 3 characters leaves b empty.
        if (kreis.length()>=3) {
          String a = kreis.substring(0,3);
          String b = kreis.substring(3);
          return B2Convert.fill(a, 3) + B2Convert.fill(b, 3) + B2Convert.fill(bu1, 12) + bu2;
        }
    } else if (applid.equalsIgnoreCase("KOMV"))
        return bu1;
    else if (applid.equalsIgnoreCase("MPS"))
        return bu1;
    else if (applid.equalsIgnoreCase("SAPA"))
        return B2Convert.fill(kreis, 7) + bu1 + bu2;
    else if (applid.equalsIgnoreCase("SAPB"))
        return B2Convert.fill(kreis, 7) + bu1 + bu2;
    else if (applid.equalsIgnoreCase("SASK"))
        return B2Convert.fill(kreis, 4) + bu1;
    else if (applid.equalsIgnoreCase("VMTO")) {
        // The first three kreis characters are followed by the literal "8S", then the rest of
        // kreis, bu1 and bu2 passed through fill, and finally six zeros.
        if (kreis.length()>=3)
            return kreis.substring(0, 3) + "8S" + B2Convert.fill(kreis.substring(3), 3) + B2Convert.fill(bu1, 12) + B2Convert.fill(bu2, 5) + "000000";
    } else if (applid.equalsIgnoreCase("MACH"))
        return "";

    // unknown application or unusable Anlagen-Kreis
    B2Protocol.getInstance().severe("Konvertierungsfehler: [" + mandant + "][" + haushalt + "][" + nummer + "][" + applid + "][" + bu1 + "][" + bu2 + "][" + kreis + "]");

    // An empty key is written to anlkey whenever no branch returned; the cause was logged just
    // above.
    return "";
	}

	/**
	 * For one field of a new tableau, chosen by application id and database field name, sets
	 * kategorie "Formel" and a quoted constant formula built from the client's kreis. The field
	 * then supplies the same client parts that createAnlKey puts into the key. A field that
	 * matches no rule keeps what its caller set, including a "#" formula.
	 */
	private static void initFields(String applid, String kreis2, String fiName0, DtaAnlTabField fdg) {

        if (applid.equalsIgnoreCase("ANKM")) {
            if (fiName0.equalsIgnoreCase("MANDANT")) {
                fdg.data.kategorie.setContent("Formel");
                fdg.data.formel.setContent("\"" + kreis2 + "\"");
            }
        } else if (applid.equalsIgnoreCase("DAVA")) {
            if (fiName0.equalsIgnoreCase("BERATERNR")) {
                // For a DAVA kreis such as "1234567-12345", BERATERNR takes the part before the
                // dash and MANDANTNR the part after it.
                if (kreis2.indexOf("-") != -1) {
                    String[] daka = kreis2.split("\\-",-1);
                    fdg.data.kategorie.setContent("Formel");
                    // The constant is wrapped in double quotes, for example "1234567" becomes
                    // "\"1234567\"".
                    fdg.data.formel.setContent("\"" + daka[0] + "\"");
                } else {
                    String s = "ACHTUNG: " + applid + " - Anlagen-Kreis ungültig: " + kreis2 + " / Mandant="+fdg.pKey.tabKey.manHH.mandant.toString()+" / Buchungskreis=" + fdg.pKey.tabKey.manHH.haushalt.toString();
                    // The text includes mandant and haushalt, so the same invalid kreis is
                    // reported once for each client and budget, not once per field.
                    if (!msg.contains(s)) {
                    	msg.add(s);
                    	B2Protocol.getInstance().severe(s);
                    }
                }
            } else if (fiName0.equalsIgnoreCase("MANDANTNR")) {
                if (kreis2.indexOf("-") != -1) {
                    String[] daka = kreis2.split("\\-",-1);
                   fdg.data.kategorie.setContent("Formel");
                   fdg.data.formel.setContent("\"" + daka[1] + "\"");
                } else {
                    String s = "ACHTUNG: " + applid + " - Anlagen-Kreis ungültig: " + kreis2 + " / Mandant="+fdg.pKey.tabKey.manHH.mandant.toString()+" / Buchungskreis=" + fdg.pKey.tabKey.manHH.haushalt.toString();
                    if (!msg.contains(s)) {
                    	msg.add(s);
                    	B2Protocol.getInstance().severe(s);
                    }
                }
            }
        } else if (applid.equalsIgnoreCase("GISM")) {
        } else if (applid.equalsIgnoreCase("INFO")) {
        } else if (applid.equalsIgnoreCase("KIRP")) {
            // KIRP needs at least 3 characters for the MANDANT/FIR part. The HAUSHALT/HAUHAL
            // formula is set only when characters remain after the first three.
            if (kreis2.length() >= 3) {
                if (fiName0.equalsIgnoreCase("MANDANT") || fiName0.equalsIgnoreCase("FIR")) {
                   fdg.data.kategorie.setContent("Formel");
                   fdg.data.formel.setContent("\"" + kreis2.substring(0, 3) + "\"");
                } else if (fiName0.equalsIgnoreCase("HAUSHALT") || fiName0.equalsIgnoreCase("HAUHAL")) {
                    if (kreis2.length() > 3) {
                       fdg.data.kategorie.setContent("Formel");
                       fdg.data.formel.setContent("\"" + kreis2.substring(3) + "\"");
                    }
                }
            } else {
                    // Unlike the other warnings, this one puts brackets around kreis, so an empty
                    // value still shows in the log.
                    String s = "ACHTUNG: " + applid + " - Anlagen-Kreis ungültig: [" + kreis2 + "] / Mandant="+fdg.pKey.tabKey.manHH.mandant.toString()+" / Buchungskreis=" + fdg.pKey.tabKey.manHH.haushalt.toString();
                    if (!msg.contains(s)) {
                    	msg.add(s);
                    	B2Protocol.getInstance().severe(s);
                    }
            }
        } else if (applid.equalsIgnoreCase("KOMV")) {
            if (fiName0.equalsIgnoreCase("FIRMA")) {
               fdg.data.kategorie.setContent("Formel");
               fdg.data.formel.setContent("\"" + kreis2 + "\"");
            }
        } else if (applid.equalsIgnoreCase("MPS")) {
        } else if (applid.equalsIgnoreCase("SAPA")) {
            // Here SAPA needs more than 3 characters, while createAnlKey uses the whole kreis with
            // no length check. The first three characters go to MANDANT and the rest to
            // KEY_COMPANYCODE.
            if (kreis2.length() > 3) {
                if (fiName0.equalsIgnoreCase("MANDANT")) {
                   fdg.data.kategorie.setContent("Formel");
                   fdg.data.formel.setContent("\"" + kreis2.substring(0, 3) + "\"");
                } else if (fiName0.equalsIgnoreCase("KEY_COMPANYCODE")) {
                   fdg.data.kategorie.setContent("Formel");
                   fdg.data.formel.setContent("\"" + kreis2.substring(3) + "\"");
                    }
            } else {
                    String s = "ACHTUNG: " + applid + " - Anlagen-Kreis ungültig: " + kreis2 + " / Mandant="+fdg.pKey.tabKey.manHH.mandant.toString()+" / Buchungskreis=" + fdg.pKey.tabKey.manHH.haushalt.toString();
                    if (!msg.contains(s)) {
                    	msg.add(s);
                    	B2Protocol.getInstance().severe(s);
                    }
            }
        } else if (applid.equalsIgnoreCase("SAPB")) {
            // Same split and length rule as SAPA.
            if (kreis2.length() > 3) {
                if (fiName0.equalsIgnoreCase("MANDANT")) {
                   fdg.data.kategorie.setContent("Formel");
                   fdg.data.formel.setContent("\"" + kreis2.substring(0, 3) + "\"");
                } else if (fiName0.equalsIgnoreCase("KEY_COMPANYCODE")) {
                   fdg.data.kategorie.setContent("Formel");
                   fdg.data.formel.setContent("\"" + kreis2.substring(3) + "\"");
                    }
            } else {
                    String s = "ACHTUNG: " + applid + " - Anlagen-Kreis ungültig: " + kreis2 + " / Mandant="+fdg.pKey.tabKey.manHH.mandant.toString()+" / Buchungskreis=" + fdg.pKey.tabKey.manHH.haushalt.toString();
                    if (!msg.contains(s)) {
                    	msg.add(s);
                    	B2Protocol.getInstance().severe(s);
                    }
            }
        } else if (applid.equalsIgnoreCase("SASK")) {
            // SASK puts the whole kreis into MAND, just as createAnlKey puts the whole kreis first
            // in the key.
            if (fiName0.equalsIgnoreCase("MAND")) {
               fdg.data.kategorie.setContent("Formel");
               fdg.data.formel.setContent("\"" + kreis2 + "\"");
            }
        } else if (applid.equalsIgnoreCase("VMTO")) {
            // VMTO needs more than 3 characters here, although createAnlKey already accepts
            // exactly 3.
            if (kreis2.length() > 3) {
                if (fiName0.equalsIgnoreCase("FIRMA")) {
                   fdg.data.kategorie.setContent("Formel");
                   fdg.data.formel.setContent("\"" + kreis2.substring(0, 3) + "\"");
                } else if (fiName0.equalsIgnoreCase("Haushalt")) {
                   fdg.data.kategorie.setContent("Formel");
                   fdg.data.formel.setContent("\"" + kreis2.substring(3) + "\"");
                    }
            } else {
                String s = "ACHTUNG: " + applid + " - Anlagen-Kreis ungültig: " + kreis2 + " / Mandant="+fdg.pKey.tabKey.manHH.mandant.toString()+" / Buchungskreis=" + fdg.pKey.tabKey.manHH.haushalt.toString();
                if (!msg.contains(s)) {
                	msg.add(s);
                	B2Protocol.getInstance().severe(s);
                }
            }
        }
    }

	@SneakyThrows
	private static Map createAnlTableaus(AbstractSql sql) {
        // Flat pairs of template key and tableau name. The key is the lower-case application id
        // followed by "Dialog" or "Export".
        String[] tabellen = {
            "ankmExport","ANLKEXP",
            "davaExport","DAVAEXP",
            "gismDialog","GISMDLG",
            "infoDialog","INFODLG",
            "infoExport","INFOEXP",
            "kirpDialog","KIRPDLG",
            "kirpExport","KIRPEXP",
            "komvDialog","KOMVDLG",
            "mpsDialog","MPSDLG",
            "mpsExport","MPSEXP",
            "sapaDialog","SAPADLG",
            "sapaExport","SAPAEXP",
            "sapbDialog","SAPBDLG",
            "sapbExport","SAPBEXP",
            "saskDialog","SASKDLG",
            "saskExport","SASKEXP",
            "vmtoDialog","VMTODLG"
        };
        // String keys in a TreeMap compare case-sensitively, so anlbu must be spelled like the
        // lower-case prefix. "sapa"+"Dialog" is found, but "SAPA"+"Dialog" is not.
        Map hm = new TreeMap();
        for (int i = 0; i < tabellen.length;i+=2)
          hm.put(tabellen[i],tabellen[i + 1]);
        Map erg = new TreeMap();
        ResultSet rs = sql.executeQuery("SELECT mandant, haushalt, albmanhh, anlbu from mandanten",null);
        try {
          while(rs.next()) {
            String mandant = rs.getString(1); if (mandant==null)mandant="";
            String haushalt = rs.getString(2); if (haushalt==null)haushalt="";
            // Rows with no mandant or haushalt, and the shared "0000" budget, get neither a
            // tableau nor a map entry.
            if((mandant.length() == 0) || (haushalt.length() == 0)) {
              continue;
            }
            if(haushalt.equals("0000")) {
              continue;
            }
            String albmanhh = rs.getString(3); if (albmanhh==null)albmanhh="";
            String anlbu = rs.getString(4);
            if((anlbu != null) && anlbu.equalsIgnoreCase("INFN")) {
                anlbu = "info";
            }
            // A client with no anlbu is left out of the map, so its inventory rows are converted
            // with an empty kreis.
            if(anlbu == null || anlbu.length() <= 0) {
              continue;
            }
            // The map entry is made before the tableaus are built, so the kreis is still available
            // when building a tableau fails.
            erg.put(mandant.trim() + haushalt.trim(),albmanhh);
            String modus[] = {
                "Dialog","Export"
            };
            String bezeichnungAufTableau[] = {
                "",""
            };
            for(int i = 0; i < 2; i++) {
                  // A missing combination leaves null in the array, which the mandanten update
                  // then writes. For example, "ankm" has only Export and "vmto" only Dialog.
                  bezeichnungAufTableau[i] = (String) hm.get(anlbu + modus[i]);
                  if (bezeichnungAufTableau[i]==null)
                    continue;
                  ArrayList tabellenFelder = new ArrayList();
                  // Trimmed names of free items defined for this client, either in its own budget
                  // or in the shared "0000" budget, used below to match each field's oldfiname.
                  ResultSet rs1 = sql.executeQuery("SELECT name from freeitemsdef where mandant=? and (haushalt='0000' or haushalt=?) and haupttyp='   ' and untertyp='   '", new Object[]{mandant, haushalt});
                  try {
                    while (rs1.next()) {
                      tabellenFelder.add(rs1.getString(1).trim());
                    }
                  } finally {
                    sql.close(rs1);
                  }

                  // Only RuntimeExceptions are caught here. They are logged and the loop continues
                  // with the next mode, while SQLExceptions leave the whole method.
                  try {
                    Document newDoc = XML.getAnlTabDocument(anlbu.trim(), modus[i].trim());

                    DtaAnlTab newAnlTab = new DtaAnlTab();
                    newAnlTab.pKey.manHH.mandant.setContent(mandant);
                    newAnlTab.pKey.manHH.haushalt.setContent(haushalt);
                    newAnlTab.pKey.tabname.setContent(bezeichnungAufTableau[i]);
                    newAnlTab.data.applid.setContent(anlbu);
                    newAnlTab.data.applmode.setContent(modus[i]);
                    newAnlTab.data.bezeichnung.setContent("Erzeugt durch Datenkonvertierung");
                    String s = newDoc.getRootElement().getAttributeValue("version");
                    // The template's version attribute is parsed as an integer. A missing or
                    // non-numeric value throws NumberFormatException, which the catch below
                    // handles.
                    newAnlTab.data.version.setContent(Integer.valueOf(s));

                    sql.executeUpdate("insert into anltab " + newAnlTab.getInsertString(), new Object[] {newAnlTab});

                    // Each <feld> element of the template becomes one anltabfields row for this
                    // tableau.
                    for (Iterator iterator = XML.getResultList(anlbu, modus[i],"//feld").iterator(); iterator.hasNext();) {
                      Element element = (Element) iterator.next();
                      DtaAnlTabField newDtaAnlTabField = XML.createDtaAnlTabFieldFromXml(newAnlTab.pKey, element);
                      String oldInfo = element.getChildText("oldfiname");
                      // A field whose old name is a defined free item first gets the formula "#" +
                      // name. initFields may then replace it with a client constant.
                      if (tabellenFelder.contains(oldInfo)) {
                          newDtaAnlTabField.data.kategorie.setContent("Formel");
                          newDtaAnlTabField.data.formel.setContent("#" + oldInfo);
                      }

                      String db = element.getChildText("dbfieldname");
                      if (db==null)db="";
                      // Runs after the free-item rule, so client-specific formulas take
                      // precedence.
                      initFields(anlbu.trim(), albmanhh.trim(), db, newDtaAnlTabField);

                      sql.executeUpdate("insert into anltabfields (mandant,haushalt,tabname,fieldName,bezeichnung,datatyp,len,scale,withthousandseparator,withleadingzeroes,blankwhenzeroes,keyformat,fillchar,alignment,dateformat,modus,kategorie,formel,werte) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                          new Object[] {
                          newDtaAnlTabField.pKey,
                          newDtaAnlTabField.data.bezeichnung,
                          newDtaAnlTabField.data.datatyp,
                          newDtaAnlTabField.data.len,
                          newDtaAnlTabField.data.scale,
                          newDtaAnlTabField.data.withthousandseparator,
                          newDtaAnlTabField.data.withleadingzeroes,
                          newDtaAnlTabField.data.blankwhenzeroes,
                          newDtaAnlTabField.data.keyformat,
                          newDtaAnlTabField.data.fillchar,
                          newDtaAnlTabField.data.alignment,
                          newDtaAnlTabField.data.dateformat,
                          newDtaAnlTabField.data.modus,
                          newDtaAnlTabField.data.kategorie.toString(),
                          newDtaAnlTabField.data.formel,
                          newDtaAnlTabField.data.werte,
                      });

                    }
                  } catch(RuntimeException runtimeexception) {
                    B2Protocol.getInstance().severe("Anlagentableau kann nicht erstellt werden für " + anlbu + "-" + modus[i]);
                  }
            } // for
            // Runs even when both template lookups failed, storing the normalized anlbu and
            // whichever tableau names were found.
            sql.executeUpdate("update mandanten set anlbu=?, dialogtab=?, exporttab=? where mandant=? and haushalt=?",
                new Object[] {anlbu, bezeichnungAufTableau[0], bezeichnungAufTableau[1], mandant, haushalt});
          }
        } catch(Exception e) {
          // The error is logged and rethrown, and the mandanten result set is closed in finally.
          B2Protocol.getInstance().printError(e);
          throw e;
        } finally {
      		sql.close(rs);
        }
        // Contains only clients with a usable anlbu, keyed as trimmed mandant followed by trimmed
        // haushalt.
        return erg;
    }

}
