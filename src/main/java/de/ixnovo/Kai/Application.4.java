package de.ixnovo.Kai;

import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.Basics.B2Convert;
import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.Kai.data.DtaCountData;
import de.ixnovo.Kai.data.DtaInvNum;
import de.ixnovo.Kai.data.DtaMandantPKey;
import de.ixnovo.Kai.data.DtaStapel;
import de.ixnovo.Kai.data.DtaTabellen;
import de.ixnovo.Kai.data.DtaTabellenPKey;
import de.ixnovo.Kai.data.DtaUTypePKey;
import de.ixnovo.Kai.shared.enumeration.SuchArt;
import de.ixnovo.Kai.utils.TableKeyKonverterInfo;
import de.ixnovo.halloServer.AbstractApplication;
import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.halloServer.messages.B3MessageListener;
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;
import java.lang.reflect.InvocationTargetException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class Application extends AbstractApplication implements B3MessageListener {

  private AbstractSql sql;

  /**
   * Stapelabfrage
   */
  private B2DataItem staqry(B2ByteBuffer msg, String reply, String userid) throws SQLException {
    int i;
    B3MessageQryRequest req = MessageFactory.newQryReq(MessageFactory.qryStapelReq, this);
    B3MessageQryResponse rsp = MessageFactory.newQryResp(MessageFactory.qryStapelResp);
    req.liesDich(msg);
    // Only the IQRY, IQRM, IQRA and IQA* replies are handled. Any other reply sets return code 98
    // and returns the empty response without touching the database.
    if (!reply.equals("IQRY") && !reply.equals("IQRM") && !reply.equals("IQRA") && !reply.startsWith("IQA")) {
      this.setReturnCode(98);
      return rsp;
    }

    DtaMandantPKey sKey = (DtaMandantPKey) req.sKey;
    this.setInvNumFormatter(sKey);

    // Modus aufbereiten
    String modus = SuchArt.I.name();
    if (reply.equals("IQRM")) {
      modus = SuchArt.M.name();
    } else if (reply.equals("IQRA")) {
      modus = SuchArt.A.name();
    }

    ResultSet rs = null;
    // Abfrage
    if (sKey.haushalt.getContent().equals("0000")) {
      rs = sql.executeQuery(
          "select " +
              sql.getSelectPrefix(rsp.zeile.length) +
              rsp.getSelectString() + "from stapel s where " +
              "mandant=? and " +
              "userid=? and " +
              "modus=? and " +
              "nummer>? and " +
              // Nur Stapeleinträge, zu denen ein Inventar existiert:
              "exists (select 1 from inventar i where s.mandant=i.mandant and s.nummer=i.nummer)" +
              sql.getSelectSuffix("mandant, haushalt, nummer", rsp.zeile.length),
          new Object[]{
              sKey.mandant,
              B2Convert.fill(userid, 50),
              modus,
              B2Convert.fill(req.token.toString().trim(), 30)
          });
    } else {
      rs = sql.executeQuery(
          "select " +
              sql.getSelectPrefix(rsp.zeile.length) +
              rsp.getSelectString() + "from stapel s where " +
              "mandant=? and " +
              "userid=? and " +
              "modus=? and " +
              "nummer>? and " +
              // Nur Stapeleinträge, zu denen ein Inventar im Haushalt existiert:
              "exists (select 1 from inventar i where s.mandant=i.mandant and i.haushalt=? and s.nummer=i.nummer)" +
              sql.getSelectSuffix("mandant, haushalt, nummer", rsp.zeile.length),
          new Object[]{
              sKey.mandant,
              B2Convert.fill(userid, 50),
              modus,
              B2Convert.fill(req.token.toString().trim(), 30),
              sKey.haushalt
          });
    }
    try {
      // Keyset paging: the token holds the last nummer sent, and the query returns only larger
      // numbers. The loop stops at the response capacity or when the rows run out. The token is
      // then the nummer of the last row filled.
      for (i = 0; i < rsp.zeile.length && rs.next(); i++) {
        // Stapel-Record Data
        rsp.getZeile(i).setContent(rs);
        // ResumeHandle
        rsp.token.setContent(((DtaStapel) rsp.getZeile(i)).pKey.nummer.toString());
      }
      // i is the number of rows actually filled, 0 if nothing matched.
      rsp.count.setContent(i);
    } finally {
      sql.close(rs);
    }
    return rsp;
  }

  /**
   * Inventarnummernabfrage
   */
  private B2DataItem inuqry(B2ByteBuffer msg, String reply) throws SQLException {
    int i = 0;
    B3MessageQryRequest req = MessageFactory.newQryReq(MessageFactory.qryInvNumReq, this);
    B3MessageQryResponse rsp = MessageFactory.newQryResp(MessageFactory.qryInvNumResp);
    req.liesDich(msg);

    // Only IQRY is supported here. Any other reply sets return code 98 and returns the empty
    // response.
    if (reply.equals("IQRY")) {
      DtaUTypePKey sKey = (DtaUTypePKey) req.sKey;
      String[] szen = Methods.getTemplateRange();
      ResultSet rs = null;
      // Nummern aus dem Template-Bereich werden ausgeschlossen
      if (sKey.hauptTypeKey.haupttyp.isContentEmpty()) {
        rs = sql.executeQuery(
            "select " +
                sql.getSelectPrefix(rsp.zeile.length) +
                rsp.getSelectString() + "from inventar where " +
                sKey.hauptTypeKey.manHH.getWhereString() + " and " +
                "not (nummer>=? and nummer<=?) and " +
                "nummer>?" +
                sql.getSelectSuffix("mandant, haushalt, nummer", rsp.zeile.length),
            new Object[]{
                sKey.hauptTypeKey.manHH,
                szen[0],
                szen[1],
                B2Convert.fill(req.token.toString().trim(), 30)
            });
      } else if (sKey.untertyp.isContentEmpty()) {
        rs = sql.executeQuery(
            "select " +
                sql.getSelectPrefix(rsp.zeile.length) +
                rsp.getSelectString() + "from inventar where " +
                sKey.hauptTypeKey.getWhereString() + " and " +
                "not (nummer>=? and nummer<=?) and " +
                "nummer>?" +
                sql.getSelectSuffix("mandant, haushalt, nummer", rsp.zeile.length),
            new Object[]{
                sKey.hauptTypeKey,
                szen[0],
                szen[1],
                B2Convert.fill(req.token.toString().trim(), 30)
            });
      } else {
        rs = sql.executeQuery(
            "select " +
                sql.getSelectPrefix(rsp.zeile.length) +
                rsp.getSelectString() + "from inventar where " +
                sKey.getWhereString() + " and " +
                "not (nummer>=? and nummer<=?) and " +
                "nummer>?" +
                sql.getSelectSuffix("mandant, haushalt, nummer", rsp.zeile.length),
            new Object[]{
                sKey,
                szen[0],
                szen[1],
                B2Convert.fill(req.token.toString().trim(), 30)
            });
      }
      try {
        for (i = 0; i < rsp.zeile.length && rs.next(); i++) {
          // Inventar-Record Data
          rsp.getZeile(i).setContent(rs);
          // ResumeHandle
          rsp.token.setContent(((DtaInvNum) rsp.getZeile(i)).pKey.nummer.toString());
        }
        rsp.count.setContent(i);
      } finally {
        sql.close(rs);
      }
    } else {
      // Gibts nicht, kann nur auf Fehler abprüfen
      this.setReturnCode(98);
    }
    return rsp;
  }

  /**
   * Tabellenabfrage
   */
  private B2DataItem tabqry(B2ByteBuffer msg, String reply) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, SQLException {
    if (reply.equals("IQRY") || reply.equals("IQRE")) {
      int i;
      B3MessageQryRequest req = MessageFactory.newQryReq(MessageFactory.qryTabReq, this);
      B3MessageQryResponse rsp = MessageFactory.newQryResp(MessageFactory.qryTabResp);
      req.liesDich(msg);
      DtaTabellenPKey sKey = (DtaTabellenPKey) req.sKey;
      List<DtaTabellen> tabellen = this.getTabellen(sKey, req.token.toString(),
          reply.equals("IQRE"), rsp.zeile.length);
      for (i = 0; i < tabellen.size(); i++) {
        rsp.getZeile(i).copyFrom(tabellen.get(i));
      }
      rsp.count.setContent(tabellen.size());
      // Handle
      if (tabellen.size() > 0) {
        DtaTabellen tab = tabellen.get(tabellen.size() - 1);
        if (sKey.key1.isContentEmpty()) {
          rsp.token.setContent(tab.pKey.getBucKr() + tab.pKey.key1.toString());
        } else if (sKey.key2.isContentEmpty()) {
          rsp.token.setContent(tab.pKey.getBucKr() + tab.pKey.key2.toString());
        } else if (sKey.key3.isContentEmpty()) {
          rsp.token.setContent(tab.pKey.getBucKr() + tab.pKey.key3.toString());
        } else if (sKey.key4.isContentEmpty()) {
          rsp.token.setContent(tab.pKey.getBucKr() + tab.pKey.key4.toString());
        } else if (sKey.key5.isContentEmpty()) {
          rsp.token.setContent(tab.pKey.getBucKr() + tab.pKey.key5.toString());
        } else {
          rsp.token.setContent(tab.pKey.getBucKr() + tab.pKey.key6.toString());
        }
      }
      // Response
      return rsp;
    } else if (reply.equals("BULK")) {
      B3MessageQryRequest req = MessageFactory.newQryReq(MessageFactory.qryBulkReq, this);
      B3MessageQryResponse rsp = MessageFactory.newQryResp(MessageFactory.qryTabResp);
      req.liesDich(msg);
      String scrm = ((DtaMandantPKey) req.sKey).mandant.toString();
      String scrh = ((DtaMandantPKey) req.sKey).haushalt.toString();
      StringBuilder sqry = new StringBuilder();
      ResultSet rs = null;
      int i = 0;
      // Schlüssel aus dem Token lesen, Format: "Key1|Key2|Key3|Key4|Key5|Key6"
      String[] strKeys = req.token.toString().split("\\|", 6);
      DtaTabellenPKey tabKeys = new DtaTabellenPKey();
      for (i = 0; i < strKeys.length; i++) {
        tabKeys.keys[i].fromExternalString(strKeys[i]);
      }
      // The nested condition selects rows whose (key1..key6) tuple is strictly greater than the
      // token's tuple. For this, key1..key5 are each bound twice (> and =) and key6 once. Together
      // with mandant and haushalt that is 13 parameters, in the order of the placeholders.
      sqry.append("select ")
          .append(sql.getSelectPrefix(rsp.zeile.length))
          .append(rsp.getSelectString())
          .append("from tabellen where ")
          .append("mandant=? and ")
          .append("(haushalt=? or haushalt='0000') and ")
          .append("(key1>? or key1=? and (key2>? or key2=? and (key3>? or key3=? and (key4>? or key4=? and (key5>? or key5=? and key6>?)))))")
          .append(sql.getSelectSuffix("haushalt, key1, key2, key3, key4, key5, key6", rsp.zeile.length));
      rs = sql.executeQuery(sqry.toString(), new Object[]{
          scrm, scrh,
          tabKeys.key1, tabKeys.key1, tabKeys.key2, tabKeys.key2, tabKeys.key3, tabKeys.key3, tabKeys.key4, tabKeys.key4, tabKeys.key5, tabKeys.key5, tabKeys.key6
      });
      try {
        // Werte auslesen und übergeben
        for (i = 0; i < rsp.zeile.length && rs.next(); i++) {
          // Tabellen-Record Data
          ((DtaTabellen) rsp.getZeile(i)).setContent(rs);
        }
        // Handle
        if (i > 0) {
          // The next token is built from the last filled row as "k1|k2|k3|k4|k5|k6|", each key
          // trimmed.
          DtaTabellen tab = (DtaTabellen) rsp.getZeile(i - 1);
          StringBuilder sTab = new StringBuilder(100);
          for (B2DataElementKeyItem key : tab.pKey.keys) {
            sTab.append(key.toExternalString().trim()).append("|");
          }
          // Tokens over 100 characters abort the whole request instead of being truncated.
          if (sTab.length() > 100) {
            throw new RuntimeException("TABQRY/BULK: Token zu groß!");
          }
          rsp.token.setContent(sTab.toString());
        }
        rsp.count.setContent(i);
      } finally {
        sql.close(rs);
      }
      return rsp;
    } else if (reply.equals("BCNT")) {
      Object[] whrparams = new Object[2];
      String whrstring;
      B3MessageQryRequest req = MessageFactory.newQryReq(MessageFactory.qryBulkReq, this);
      B3MessageQryResponse rsp = MessageFactory.newQryResp(MessageFactory.qryCountResp);
      req.liesDich(msg);
      whrparams[0] = ((DtaMandantPKey) req.sKey).mandant.toString();
      whrparams[1] = ((DtaMandantPKey) req.sKey).haushalt.toString();
      // Like BULK, the count includes household '0000' rows, so it matches the set that BULK pages
      // through.
      whrstring = "select count(*) from tabellen where mandant=? and (haushalt=? or haushalt='0000')";
      ResultSet rs = sql.executeQuery(whrstring, whrparams);
      try {
        // NUR if(), da Daten genau ein Satz und NIE kein Satz enthalten können
        if (rs.next()) {
          rsp.count.setContent(1);
          ((DtaCountData) rsp.getZeile(0)).count.setContent(rs.getInt(1));
        }
      } finally {
        sql.close(rs);
      }
      return rsp;
    } else if (reply.startsWith("CN")) {
      B3MessageQryRequest req = MessageFactory.newQryReq(MessageFactory.qryTabReq, this);
      B3MessageQryResponse rsp = MessageFactory.newQryResp(MessageFactory.qryCountResp);
      req.liesDich(msg);
      DtaTabellenPKey sKey = (DtaTabellenPKey) req.sKey;

      // Dynamische Conditions erzeugen
      ResultSet rs = null;
      StringBuffer qry = new StringBuffer();
      qry.append("select count(*) from tabellen where mandant=?");
      // Index 0 always holds 'C' because the reply starts with "CN", so "> 0" means the letter
      // appears anywhere after it.
      boolean doInclA = reply.indexOf('V') > 0;
      boolean doWhrK = reply.indexOf('K') > 0;
      qry.append(Methods.getBucKrWhere("", sKey.manHH.haushalt.toString(), doInclA, doWhrK));
      ArrayList<Object> wvar = new ArrayList<Object>();
      wvar.add(sKey.manHH.mandant);
      if (!sKey.key1.isContentEmpty()) {
        // Key conditions are added in order only up to the first empty key. Keys filled after a
        // gap are ignored.
        for (B2DataElementKeyItem key : sKey.keys) {
          if (!key.isContentEmpty()) {
            qry.append(" and " + key.getDbFieldName() + "=?");
            wvar.add(key);
          } else {
            break;
          }
        }
        // For a known key1 name, keys 2 to keyPos+1 must be non-blank. For example, keyPos 2 adds
        // key2<>? and key3<>?, each compared against 50 spaces.
        if (Const.TABELLE_KEY1_NAMES.containsKey(sKey.key1.getContent().trim())) {
          TableKeyKonverterInfo ti = (TableKeyKonverterInfo) Const.TABELLE_KEY1_NAMES
              .get(sKey.key1.getContent().trim());
          String mpty = B2Convert.fill("", 50, ' ');
          for (int i = 2; i <= ti.getKeyPos() + 1; i++) {
            qry.append(" and key" + i + "<>?");
            wvar.add(mpty);
          }
        }
      } else {
        // Without key1, every known key1 name is excluded from the count. Each name is padded to
        // 50 characters to match the stored width.
        for (String name : (Set<String>) Const.TABELLE_KEY1_NAMES.keySet()) {
          qry.append(" and key1<>?");
          wvar.add(B2Convert.fill(name, 50, ' '));
        }
      }
      rs = sql.executeQuery(qry.toString(), wvar.toArray());
      try {
        // NUR if(), da Daten genau ein Satz und NIE kein Satz enthalten können
        if (rs.next()) {
          rsp.count.setContent(1);
          ((DtaCountData) rsp.getZeile(0)).count.setContent(rs.getInt(1));
        }
      } finally {
        sql.close(rs);
      }
      return rsp;
    } else {
      // Unlike the other queries, an unknown reply here returns null rather than an empty
      // response, besides setting return code 98.
      this.setReturnCode(98);
      return null;
    }
  }

  /**
   * Uses the key's own bucKr as the prefix.
   */
  private String getTabellenMapKey(final DtaTabellenPKey key) {
    return this.getTabellenMapKey(null, key);
  }

  private String getTabellenMapKey(final String HHMan, final DtaTabellenPKey key) {
    StringBuffer retInt = new StringBuffer();
    // A null HHMan falls back to the key's bucKr. The map key is that prefix followed by the
    // compare strings of all keys in order.
    retInt.append((HHMan == null) ? key.getBucKr() : HHMan);
    for (int i = 0; i < key.keys.length; i++) {
      retInt.append(key.keys[i].toCompareString());
    }
    return retInt.toString();
  }

}
