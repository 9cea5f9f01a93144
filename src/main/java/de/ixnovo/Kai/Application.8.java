package de.ixnovo.Kai;

import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.Basics.B2Convert;
import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.DataItems.B2DataElementItem;
import de.ixnovo.DataItems.B2DataElementKeyItem;
import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.DataItems.B3AbstractDataGroupItem;
import de.ixnovo.Kai.cache.FreeItemCache;
import de.ixnovo.Kai.data.DtaCountData;
import de.ixnovo.Kai.data.DtaFreeItem;
import de.ixnovo.Kai.data.DtaFreeItemData;
import de.ixnovo.Kai.data.DtaFreeItemPKey;
import de.ixnovo.Kai.data.DtaHis;
import de.ixnovo.Kai.data.DtaHisPKey;
import de.ixnovo.Kai.data.DtaHisSKey01;
import de.ixnovo.Kai.data.DtaInvPKey;
import de.ixnovo.Kai.data.DtaRubrik;
import de.ixnovo.halloServer.AbstractApplication;
import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.halloServer.messages.B3MessageListener;
import de.ixnovo.halloServer.messages.B3MessagePutRequest;
import de.ixnovo.halloServer.messages.B3MessagePutResponse;
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Diese Klasse nimmt vom Client gesendete Requests entgegen und führt dann die Aktionen aus.
 * Dabei werden Änderungen über die einzelnen Klassen der DATA-Schicht an die Datenbank weitergegeben.<br>
 */
public class Application extends AbstractApplication implements B3MessageListener {
	public static final String FREEITEMSDEF_CACHENAME = FreeItemCache.class.getSimpleName();

	private JournalWorker journalWorker;
	private AbstractSql sql;

	/**
	 * Die Funktion FIDPUT führt alle Änderungen an Freifeldern durch. Es können neue Freifelder
	 * angelegt, vorhandene geändert oder gelöscht werden.<br>
	 *
	 * @param b3ByteBuffer Buffer für Message
	 * @param clientver Funktionscode (IWRT, IUPD, IDEL)
	 * @param user Benutzer für das Journal
	 * @return B2DataItem
	 * @throws Exception Bei Fehler
	 */
	private B2DataItem fidput(B2ByteBuffer b3ByteBuffer, String clientver, String user) throws Exception {
		B3MessagePutRequest putReq;
		B3MessagePutResponse putResp;
		DtaFreeItemData freeItemData;
		putReq = MessageFactory.newPutReq(MessageFactory.putFreeItemReq, this);
		putResp = MessageFactory.newPutResp(MessageFactory.putFreeItemResp);
		putReq.liesDich(b3ByteBuffer);

		DtaFreeItemPKey pkeyAct = (DtaFreeItemPKey) putReq.getPKeyZeile(0);
		freeItemData = (DtaFreeItemData) putReq.getDataZeile(0);

		putResp.data.copyFrom(freeItemData);

		if (clientver.equals("IWRT") || clientver.equals("IUPD")) {
			B2DataElementKeyItem deKey = pkeyAct.name;
			ResultSet rs;

			// Erstmal schauen, ob der Eintrag bereits vorhanden ist
			int v = 0;

			rs = sql.executeQuery("select count(*) from freeitemsdef where " + pkeyAct.getWhereString(), new Object[] { pkeyAct });
			try {
				if (rs.next())
					v = rs.getInt(1);
				if (clientver.equals("IWRT") && v > 0) {
					setReturnCode(99);
					setMessageText("Freifeld " + deKey.toString().trim() + " existiert bereits.");
					return putResp;
				}
				if (clientver.equals("IUPD")) {
					if (v == 0) {
						setReturnCode(99);
						setMessageText("Freifeld " + deKey.toString().trim() + " nicht vorhanden.");
						return putResp;
					}
				}
			} finally {
				sql.close(rs);
			}

			// Suchfeldnummer darf nicht doppelt belegt sein
			if (checkFreeItemSuchfeldNrIsOk(pkeyAct, freeItemData.suchfeldnr) == false) {
				setReturnCode(99);
				setMessageText("Suchfeldnummer " + freeItemData.suchfeldnr.getContent() + " wird bereits verwendet.");
				return putResp;
			}

			// Wenn Haupttyp gefüllt ist, muss er in der Tabelle haupttypen vorhanden sein
			if (pkeyAct.typeKey.hauptTypeKey.haupttyp.isContentEmpty() == false)
				if (count("haupttypen", pkeyAct.typeKey.hauptTypeKey.manHH, new B2DataElementItem[] { pkeyAct.typeKey.hauptTypeKey.haupttyp }, 1) == 0) {
					setReturnCode(99);
					setMessageText("H-Typ " + pkeyAct.typeKey.hauptTypeKey.haupttyp.toString().trim() + " nicht vorhanden.");
					return putResp;
				}

			// Ein Untertyp erfordert einen Haupttyp
			if (pkeyAct.typeKey.hauptTypeKey.haupttyp.isContentEmpty() && pkeyAct.typeKey.untertyp.isContentEmpty() == false) {
				setReturnCode(99);
				setMessageText("H-Typ erforderlich.");
				return putResp;
			}

			// Wenn Untertyp gefüllt ist, muss er in der Tabelle untertypen vorhanden sein
			if (pkeyAct.typeKey.untertyp.isContentEmpty() == false)
				if (count("untertypen", pkeyAct.typeKey.hauptTypeKey.manHH, new B2DataElementItem[] { pkeyAct.typeKey.hauptTypeKey.haupttyp, pkeyAct.typeKey.untertyp }, 1) == 0) {
					setReturnCode(99);
					setMessageText("U-Typ " + pkeyAct.typeKey.untertyp.toString().trim() + " nicht vorhanden.");
					return putResp;
				}

			if (freeItemData.rubrik.isContentEmpty()) {
				setReturnCode(99);
				setMessageText("Rubrik erforderlich.");
				return putResp;
			}

			// Rubriken auf gültigkeit prüfen
			if (count("rubrik", pkeyAct.typeKey.hauptTypeKey.manHH, new B2DataElementItem[] { freeItemData.rubrik }, 1) == 0) {
				setReturnCode(99);
				setMessageText("Rubrik " + freeItemData.rubrik.toString().trim() + " nicht vorhanden.");
				return putResp;
			}

			// Ohne Laptop-Sync kein Laptop-Pflichtfeld
			if (freeItemData.laptopsyncfeld.isFalse()) {
				freeItemData.laptoppflichtfeld.setContent(0);
			}

		}

		DtaFreeItem rootItemCurrent = getRootFreeItem(pkeyAct);

		if (clientver.equals("IWRT") == true) {
			DtaRubrik rubrik = getRubrik(pkeyAct.typeKey.hauptTypeKey.manHH, freeItemData.rubrik.getContent());

			if (rootItemCurrent != null) {
				// Wenn Freifeld bereits vorhanden in anderer (H)Typengruppe, dann prüfen, ob die Einstellungen kompatibel sind
				DtaRubrik rootRubrik = getRubrik(rootItemCurrent.pKey.typeKey.hauptTypeKey.manHH, rootItemCurrent.data.rubrik.getContent());
				if (!Methods.checkFIDIsCompatible(freeItemData, rootRubrik, rootItemCurrent.data, rubrik)) {
					setMessageText("Freifeld " + pkeyAct.name.toString().trim() +
							" existiert bereits mit anderen Einstellungen (" +
							rootItemCurrent.pKey.typeKey.hauptTypeKey.manHH.haushalt.getContent() + "-" +
							rootItemCurrent.pKey.typeKey.hauptTypeKey.haupttyp.getContent() + "-" +
							rootItemCurrent.pKey.typeKey.untertyp.getContent() + ").");
					setReturnCode(99);
					return putResp;
				}
			}

			// Bei allen anderen Freifeldern gleichen Namens prüfen, ob die Einstellungen kompatibel sind
			List<DtaFreeItem> freeItemList = new ArrayList<DtaFreeItem>(getUpdateChildFreeItems(pkeyAct));
			if (freeItemList.size() > 0) {
				DtaFreeItem item0 = freeItemList.get(0);
				DtaRubrik rubrikData0 = getRubrik(item0.pKey.typeKey.hauptTypeKey.manHH, item0.data.rubrik.getContent());
				if (freeItemList.size() > 1) {
					for (DtaFreeItem itemi : freeItemList.subList(1, freeItemList.size())) {
						DtaRubrik rubrikDatai = getRubrik(itemi.pKey.typeKey.hauptTypeKey.manHH, itemi.data.rubrik.getContent());
						if (!Methods.checkFIDIsCompatible(item0.data, rubrikData0, itemi.data, rubrikDatai)) {
							setMessageText("Freifeld " + pkeyAct.name.toString().trim() +
									" existiert bereits mit unterschiedlichen Einstellungen (" +
									item0.pKey.typeKey.hauptTypeKey.manHH.haushalt.getContent() + "-" +
									item0.pKey.typeKey.hauptTypeKey.haupttyp.getContent() + "-" +
									item0.pKey.typeKey.untertyp.getContent() + "-" +
									item0.pKey.name.toString().trim() + " <> " +
									itemi.pKey.typeKey.hauptTypeKey.manHH.haushalt.getContent() + "-" +
									itemi.pKey.typeKey.hauptTypeKey.haupttyp.getContent() + "-" +
									itemi.pKey.typeKey.untertyp.getContent() + "-" +
									itemi.pKey.name.toString().trim() + ").");
							setReturnCode(99);
							return putResp;
						}
					}
				}

				// Trotz Existenz gleicher Freifelder ist das neue Freifeld nur dann zulässig,
				// wenn es mit den vorhandenen kompatibel ist
				DtaRubrik rubrikDataXX = getRubrik(pkeyAct.typeKey.hauptTypeKey.manHH, freeItemData.rubrik.getContent());
				if (!Methods.checkFIDIsCompatible(item0.data, rubrikData0, freeItemData, rubrikDataXX)) {
					setMessageText("Freifeld " + pkeyAct.name.toString().trim() +
							" existiert bereits mit anderen Einstellungen (" +
							item0.pKey.typeKey.hauptTypeKey.manHH.haushalt.getContent() + "-" +
							item0.pKey.typeKey.hauptTypeKey.haupttyp.getContent() + "-" +
							item0.pKey.typeKey.untertyp.getContent() + ").");
					setReturnCode(99);
					return putResp;
				}

			}
			sql.executeUpdate("insert into freeitemsdef " + putReq.getInsertString(), new Object[] { putReq });
			setMessageText("Freifeld " + ((DtaFreeItemPKey) putReq.getPKeyZeile(0)).name.toString().trim() + " angelegt.");

			// Journal schreiben ...
			journalWorker.add("FIDPUT", clientver, pkeyAct.getMandant(), pkeyAct.getBucKr(), user, pkeyAct, null, freeItemData,0, getMessageText());

			// Freifelder im Cache als veraltet markieren
			incCacheVersion(pkeyAct.getMandant(), FREEITEMSDEF_CACHENAME, true);
			return putResp;
		} else if (clientver.equals("IUPD") == true) {
			if (rootItemCurrent == null) {
				throw new Exception("Freifeld " + pkeyAct.name.toString().trim() + " nicht gefunden.");
			}
			B3AbstractDataGroupItem old = get("freeitemsdef", pkeyAct, freeItemData.getClass());
			if (sql.executeUpdate("update freeitemsdef set " + freeItemData.getUpdateString() + " where " + pkeyAct.getWhereString(), new Object[] { freeItemData, pkeyAct }) <= 0) {
				throw new Exception("Freifeld " + pkeyAct.name.toString().trim() + " nicht gefunden.");
			}
			setMessageText("Freifeld " + pkeyAct.name.toString().trim() + " geändert.");
			// Journal schreiben ...
			journalWorker.add("FIDPUT", clientver, pkeyAct.getMandant(), pkeyAct.getBucKr(), user, pkeyAct, old, freeItemData, 0, getMessageText());
			if (rootItemCurrent.data.bezeichnung.isContentEqual(freeItemData.bezeichnung) == false ||
				rootItemCurrent.data.datatyp.isContentEqual(freeItemData.datatyp) == false ||
				rootItemCurrent.data.len.isContentEqual(freeItemData.len) == false ||
				rootItemCurrent.data.scale.isContentEqual(freeItemData.scale) == false ||
				rootItemCurrent.data.withthousandseparator.isContentEqual(freeItemData.withthousandseparator) == false ||
				rootItemCurrent.data.withleadingzeroes.isContentEqual(freeItemData.withleadingzeroes) == false ||
				rootItemCurrent.data.blankwhenzeroes.isContentEqual(freeItemData.blankwhenzeroes) == false ||
				rootItemCurrent.data.withsign.isContentEqual(freeItemData.withsign) == false ||
				rootItemCurrent.data.keyformat.isContentEqual(freeItemData.keyformat) == false ||
				rootItemCurrent.data.fillchar.isContentEqual(freeItemData.fillchar) == false ||
				rootItemCurrent.data.alignment.isContentEqual(freeItemData.alignment) == false ||
				rootItemCurrent.data.dateformat.isContentEqual(freeItemData.dateformat) == false ||
				rootItemCurrent.data.numtyp.isContentEqual(freeItemData.numtyp) == false ||
				rootItemCurrent.data.aufteilung.isContentEqual(freeItemData.aufteilung) == false) {

				// Alle Freifelder dieses Namens im Mandanten ebenfalls aktualisieren,
				// wenn sich eine der obigen Einstellungen geändert hat
				String kk = Methods.getBucKrWhere("", rootItemCurrent.pKey.typeKey.hauptTypeKey.manHH.haushalt.toString(), true, true);
				List<DtaFreeItem> freeItemList = new ArrayList<DtaFreeItem>();
				DtaFreeItem dataBlanko = new DtaFreeItem();
				ResultSet rs = sql.executeQuery("select " + dataBlanko.getSelectString() + " from freeitemsdef where mandant=? " + kk + " and name=? ", new Object[] { rootItemCurrent.pKey.typeKey.hauptTypeKey.manHH.mandant,rootItemCurrent.pKey.name });
				try {
					while (rs.next()) {
						DtaFreeItem freeItem = new DtaFreeItem();
						freeItem.setContent(rs);
						freeItemList.add(freeItem);
					}
				} finally {
					sql.close(rs);
				}
				int anz = sql.executeUpdate("update freeitemsdef set bezeichnung=?, datatyp=?, len=?, scale=?, withthousandseparator=?, withleadingzeroes=?, blankwhenzeroes=?, withsign=?, keyformat=?, fillchar=?, alignment=?, dateformat=?, numtyp=?, aufteilung=? where mandant=? " + kk + " and name=? ",
						new Object[]{freeItemData.bezeichnung,freeItemData.datatyp,freeItemData.len,freeItemData.scale,freeItemData.withthousandseparator,freeItemData.withleadingzeroes,
							freeItemData.blankwhenzeroes,freeItemData.withsign,freeItemData.keyformat,freeItemData.fillchar,freeItemData.alignment,freeItemData.dateformat,freeItemData.numtyp,freeItemData.aufteilung,rootItemCurrent.pKey.typeKey.hauptTypeKey.manHH.mandant,rootItemCurrent.pKey.name});

				if (anz>1) {
					setMessageText(anz + " Freifelder " + pkeyAct.name.toString().trim() + " geändert.");
					for (DtaFreeItem freeItem : freeItemList) {
						DtaFreeItem oldData = getFreeItemsDef(freeItem.pKey);
						// Journal schreiben ...
						journalWorker.add("FIDPUT", clientver, freeItem.pKey.getMandant(), freeItem.pKey.getBucKr(), user, freeItem.pKey, freeItem.data, oldData != null ? oldData.data : null, 0, getMessageText());
					}
					incCacheVersion(pkeyAct.getMandant(), FREEITEMSDEF_CACHENAME, true);
				}
			}
			// Freifelder im Cache als veraltet markieren
			incCacheVersion(pkeyAct.getMandant(), FREEITEMSDEF_CACHENAME, true);
			return putResp;
		} else if (clientver.equals("IDEL") == true) {
			sql.executeUpdate("delete from freeitemsdef where " + pkeyAct.getWhereString(), new Object[] { pkeyAct });
			setMessageText("Freifeld " + pkeyAct.name.toString().trim() + " gelöscht.");
			// Journal schreiben ...
			journalWorker.add("FIDPUT", clientver, pkeyAct.getMandant(), pkeyAct.getBucKr(), user, pkeyAct, freeItemData, null, 0, getMessageText());
			// Freifelder im Cache als veraltet markieren
			incCacheVersion(pkeyAct.getMandant(), FREEITEMSDEF_CACHENAME, true);
			return putResp;
		} else {
			setReturnCode(98);
			return putResp;
		}

	}

	/**
	 * Prüfen, ob eine bestimmte Freifeldnummer bereits vergeben ist. Hierbei gibt es folgende
	 * Varianten:
	 * <li>
	 * <ul><b>Freifeldnummer</b> ist <code>0</code>, dann ist diese OK und muss nicht eindeutig sein.</ul>
	 * <ul>Freifeldnummer ist größer <code>0</code>, dann muss diese je Mandant eindeutig sein, wenn kein H-Typ angegeben wurde,
	 * <b>oder</b> je Mandant/Haupttyp eindeutig sein, wenn kein Untertyp angegeben wurde, <b>oder</b>
	 * je Mandant/Haupttyp/Untertyp eindeutig sein, wenn ein Untertyp angegeben wurde.</ul>
	 * </li>
	 *
	 * @param pKey Referenz auf Primär-Key Freifeld
	 * @param suchfeldnr Freifeldnummer
	 * @return Freifeldnummer ist in Ordnung
	 * @throws SQLException Bei Datenbankfehler
	 */
	private boolean checkFreeItemSuchfeldNrIsOk(DtaFreeItemPKey pKey, B2DataElementIntegerItem suchfeldnr) throws SQLException {
		// Wenn 0, dann OK
		if (suchfeldnr.getContent()==0)
			return true;

		final String kk = Methods.getBucKrWhere("", pKey.typeKey.hauptTypeKey.manHH.haushalt.toString(), true, true);

		// Wenn kein Typ bzw. Haupttyp angegeben, dann Prüfung je Mandant
		ResultSet rs;
		if (pKey.typeKey.hauptTypeKey.haupttyp.getContent().trim().length()==0)
			rs = sql.executeQuery("select count(*) from freeitemsdef where mandant=? "
					+ kk + " and (name<>? and suchfeldnr=?)", new Object[] {
				pKey.typeKey.hauptTypeKey.manHH.mandant,
				pKey.name, suchfeldnr });

		// Oder wenn kein Untertyp angegeben dann Prüfung je Haupttyp bzw. je Haupttyp und H-Typ " "
		else if (pKey.typeKey.untertyp.getContent().trim().length()==0)
			rs = sql.executeQuery("select count(*) from freeitemsdef where mandant=? "
								+ kk + " and name<>? and (haupttyp=' ' or haupttyp=?) and suchfeldnr=?", new Object[] {
					pKey.typeKey.hauptTypeKey.manHH.mandant,
					pKey.name,
					pKey.typeKey.hauptTypeKey.haupttyp,
					suchfeldnr });

		// Sonst Prüfung je Haupttyp und Untertyp, je Haupttyp und Untertyp " " sowie je H-Typ " "
		else
			rs = sql.executeQuery("select count(*) from freeitemsdef where mandant=? "
								+ kk + " and name<>? and (haupttyp=' ' or (haupttyp=? and (untertyp=' ' or untertyp=? ))) and suchfeldnr=? ", new Object[] {
					pKey.typeKey.hauptTypeKey.manHH.mandant,
					pKey.name,
					pKey.typeKey.hauptTypeKey.haupttyp,
					pKey.typeKey.untertyp,
					suchfeldnr });

		// 0 Datensätze gefunden, dann nummer noch frei
		try {
			if (rs.next())
				return rs.getInt(1)==0;
		} finally {
			sql.close(rs);
		}
		return true;
	}

	/**
	 * Die Funktion HISPUT schreibt neue Datensätze in die Historientabelle. Es wird genau 1 Datensatz
	 * je Funktionsaufruf geschrieben.<br>
	 *
	 * @param b3ByteBuffer Buffer für Message
	 * @param clientver Funktionscode (IWRT)
	 * @param user Benutzer
	 * @return B2DataItem
	 */
	private B2DataItem hisput(B2ByteBuffer b3ByteBuffer, String clientver, String user) {
		B3MessagePutRequest putReq;
		B3MessagePutResponse putResp;
		putReq = MessageFactory.newPutReq(MessageFactory.putHisReq, this);
		putResp = MessageFactory.newPutResp(MessageFactory.putHisResp);
		putReq.liesDich(b3ByteBuffer);
		//Zeitstempel neu erzeugen
		DtaHisPKey hisPKey = (DtaHisPKey) putReq.getPKeyZeile(0);
		hisPKey.zeitstempel.fromExternalString(Methods.getCurrentDateTime());
		putResp.data.copyFrom(putReq.getDataZeile(0));
		// Kein Journal !!!
		if (clientver.equals("IWRT") == true) {
			sql.executeUpdate("insert into historie " + putReq.getInsertString(), new Object[] { putReq });
			return putResp;
		} else {
			setReturnCode(98);
			return putResp;
		}
	}

	/**
	 * Die Funktion HISQRY führt Abfragen in der Historientabelle durch. Es werden höchstens so viele
	 * Datensätze gelesen, wie die Antwort Zeilen hat, absteigend nach Zeitstempel.<br>
	 *
	 * @param b3ByteBuffer Buffer für Message
	 * @param clientver Funktionscode (IQRY, ICNT)
	 * @return B2DataItem
	 * @throws SQLException Bei Datenbankfehler
	 */
	private B2DataItem hisqry(B2ByteBuffer b3ByteBuffer, String clientver) throws SQLException {
		B3MessageQryRequest qryReq;
		B3MessageQryResponse qryResp;
		DtaInvPKey pKey;
		int anzahl = 0;
		qryReq = MessageFactory.newQryReq(MessageFactory.qryHisReq, new B3MessageListener[] { this });
		qryReq.liesDich(b3ByteBuffer);
		pKey = new DtaInvPKey();
		pKey.copyFrom(((DtaHisSKey01) qryReq.sKey).invPkey);
		// auf Auflistung UND auf count prüfen, je nachdem wird dann Response anders aufgebaut
		if (clientver.equals("IQRY") == true) {
			qryResp = MessageFactory.newQryResp(MessageFactory.qryHisResp);
			ResultSet rs = sql.executeQuery("select " + sql.getSelectPrefix(qryResp.zeile.length) + qryResp.getSelectString() + "from historie where mandant=? and haushalt=? and nummer=? and zeitstempel<?  " + ((DtaHisSKey01) qryReq.sKey).whereKlausel.toString().trim() + sql.getSelectSuffix("mandant, haushalt, nummer, zeitstempel desc", qryResp.zeile.length), new Object[] { pKey, B2Convert.fill(qryReq.token.toString().trim(), 18) });
			try {
				while (anzahl < qryResp.zeile.length && rs.next()) {
					qryResp.getZeile(anzahl).setContent(rs);
					qryResp.token.setContent(((DtaHis) qryResp.getZeile(anzahl)).pKey.zeitstempel.toString());
					anzahl++;
				}
				qryResp.count.setContent(anzahl);
			} finally {
				sql.close(rs);
			}
			return qryResp;
		} else if (clientver.equals("ICNT") == true) {
			qryResp = MessageFactory.newQryResp(MessageFactory.qryCountResp);
			ResultSet rs = sql.executeQuery("select count(*) from historie where mandant=? and haushalt=? and nummer=? " + ((DtaHisSKey01) qryReq.sKey).whereKlausel.toString().trim(), new Object[] { pKey });
			try {
				if (rs.next()) {
					((DtaCountData) qryResp.getZeile(0)).count.setContent(rs.getInt(1));
					qryResp.count.setContent(1);
				}
			} finally {
				sql.close(rs);
			}
			return qryResp;
		} else {
			setReturnCode(98);
			return null;
		}
	}

}
