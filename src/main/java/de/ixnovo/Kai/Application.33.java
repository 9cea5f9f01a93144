package de.ixnovo.Kai;

import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.Basics.B2Convert;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.DataItems.B2DataElementItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.DataItems.B3AbstractDataGroupItem;
import de.ixnovo.DataItems.B3DataGroupItem;
import de.ixnovo.Kai.cache.GangCache;
import de.ixnovo.Kai.cache.RaumListeCache;
import de.ixnovo.Kai.cache.ZaehllisteCache;
import de.ixnovo.Kai.data.DtaAbiStamm;
import de.ixnovo.Kai.data.DtaAbiStammPKey;
import de.ixnovo.Kai.data.DtaFreeItem;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.data.DtaInvData;
import de.ixnovo.Kai.data.DtaInvFotoPKey;
import de.ixnovo.Kai.data.DtaInvFotoPutResp;
import de.ixnovo.Kai.data.DtaInvFotoTmp;
import de.ixnovo.Kai.data.DtaInvFotoTmpPutReq;
import de.ixnovo.Kai.data.DtaInvPKey;
import de.ixnovo.Kai.data.DtaRubrik;
import de.ixnovo.Kai.data.DtaSuchFelder;
import de.ixnovo.Kai.data.DtaZaehlListePKey;
import de.ixnovo.Kai.freeItems.FormelFunctions;
import de.ixnovo.Kai.freeItems.FormelParser;
import de.ixnovo.Kai.freeItems.FreeItem;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.halloServer.AbstractApplication;
import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.halloServer.messages.B3MessageListener;
import de.ixnovo.halloServer.messages.B3MessagePutRequest;
import de.ixnovo.halloServer.messages.B3MessagePutResponse;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Application extends AbstractApplication implements B3MessageListener {
	/**
	 * The cache names are the simple names of the cache classes, so renaming such a class changes
	 * the name passed to incCacheVersion.
	 */
	public static final String GANGLISTE_CACHENAME	= GangCache.class.getSimpleName();
	public static final String RAUMLISTE_CACHENAME	= RaumListeCache.class.getSimpleName();
	public static final String ZAEHLLISTE_CACHENAME	= ZaehllisteCache.class.getSimpleName();
	
	private JournalWorker journalWorker;
	private ServiceProvider serviceProvider;
	private AbstractSql sql;

	private B2DataItem fotoTmpPut(B2ByteBuffer buf, String opCode) throws IOException {
		B3MessagePutRequest req = MessageFactory.newPutReq(MessageFactory.putFotoTmpReq);
		B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putFotoTmpResp);

		req.liesDich(buf);
		DtaZaehlListePKey pKey = (DtaZaehlListePKey) req.getPKeyZeile(0);
		DtaInvFotoTmpPutReq invFotoPutReq = (DtaInvFotoTmpPutReq) req.getDataZeile(0);

		// IPUT uploads a photo in chunks. The first chunk comes with an empty file name. The
		// generated name is returned so that later chunks append to the same file.
		if (opCode.equals("IPUT")) {
			String fileName = invFotoPutReq.fileName.getContent().trim();
			if (fileName.isEmpty()) {
				File tmpFile = File.createTempFile("kai_foto_", null);
				fileName = tmpFile.getAbsolutePath();
			} else if (!isFotoTmpFile(new File(fileName))) {
				throw new IOException("Ungueltiger Dateiname: " + fileName);
			}
			DtaInvFotoPutResp fotoPutResp = (DtaInvFotoPutResp) resp.data;
			fotoPutResp.fileName.setContent(fileName);
			if (invFotoPutReq.dtaInvFotoTmp.data.daten.myContent.len > 0) {
				FileOutputStream fos = new FileOutputStream(fileName, true);
				try {
					fos.write(invFotoPutReq.dtaInvFotoTmp.data.daten.getByteContent(), 0, invFotoPutReq.dtaInvFotoTmp.data.daten.myContent.len);
					fos.flush();
				} finally {
					fos.close();
				}
			}
			// ein nicht volles Paket ist das letzte: Datei in die Datenbank uebernehmen
			if (invFotoPutReq.dtaInvFotoTmp.data.daten.myContent.len != 32767) {
				byte[] imgBytes = getFileContent(fileName);
				// The old row is deleted first, so a finished upload replaces the photo. An empty
				// file leaves no photo row at all.
				deleteFoto(pKey);
				if (imgBytes.length > 0) {
					DtaInvFotoTmp fdata = new DtaInvFotoTmp();
					fdata.pKey.copyFrom(pKey);
					fdata.data.daten.setByteContent(imgBytes);
					sql.executeUpdate("insert into inventarfototmp "+fdata.getInsertString(), fdata.pKey, fdata.data.daten.getByteContent());
				}
				// The temp file is removed only after its bytes have been read into the database
				// row.
				File file = new File(fileName);
				if (file.exists())
					file.delete();
			}
		} else if (opCode.equals("IDEL")) {
			deleteFoto(pKey);
		} else {
			// An unknown opcode sets return code 98 and still sends back the empty response.
			setReturnCode(98);
		}
		return resp;
	}
	
	private static boolean isFotoTmpFile(File file) throws IOException {
		// Both paths are canonicalized so that ".." segments and links cannot move the target out
		// of the temp directory.
		File tmpDir = new File(System.getProperty("java.io.tmpdir")).getCanonicalFile();
		File canonical = file.getCanonicalFile();
		return tmpDir.equals(canonical.getParentFile()) && canonical.getName().startsWith("kai_foto_");
	}

	private byte[] readFoto(B3DataGroupItem pkey) throws SQLException {
		String query;
		// The table depends on the key type: count-list keys address the temporary photos, all
		// other keys the permanent ones.
		if (pkey instanceof DtaZaehlListePKey)
			query = "select daten from inventarfototmp where "+pkey.getWhereString();
		else
			query = "select daten from inventarfoto where "+pkey.getWhereString();
		
		ResultSet rs = sql.executeQuery(query, pkey);

		try {
			if (rs.next()) {
				return rs.getBytes(1);
			} else
				return null;

		} finally {
			sql.close(rs);
		}
	}
	
	private void deleteFoto(B3DataGroupItem pkey) {
		String query;
		if (pkey instanceof DtaZaehlListePKey)
			query = "delete from inventarfototmp where "+pkey.getWhereString();
		else
			query = "delete from inventarfoto where "+pkey.getWhereString();
		
		sql.executeUpdate(query, pkey);
	}
	
	private void copyFoto(DtaZaehlListePKey pKey) throws SQLException {
		DtaInvFotoPKey pK2 = new DtaInvFotoPKey();
		// The permanent photo is looked up by mandant, household and number only. The count-list
		// key is then used for the temporary copy.
		pK2.manHH.copyFrom(pKey.gangkey.abikey.manHH);
		pK2.nummer.copyFrom(pKey.nummer);
		ResultSet rs;
		rs = sql.executeQuery("select daten from inventarfoto where " + pK2.getWhereString(), pK2);

		try {
			if (rs.next()) {
				DtaInvFotoTmp data = new DtaInvFotoTmp();
				data.pKey.copyFrom(pKey);
				byte[] imgBytes = rs.getBytes(1);
				// A permanent photo row with no bytes copies nothing. No permanent row at all
				// removes the temporary photo.
				if (imgBytes != null && imgBytes.length > 0) {
					data.data.daten.setByteContent(imgBytes);
					sql.executeUpdate("insert into inventarfototmp "+data.getInsertString(), data.pKey, data.data.daten.getByteContent());
				}

			} else {
				sql.executeUpdate("delete from inventarfototmp where " +pKey.getWhereString(), pKey);
			}

		} finally {
			sql.close(rs);
		}
	}
		
	private void updateFormelFelder(User user, DtaInvPKey pKey, DtaInvData data, FreeItem abiFreeItem, boolean basicFlag)
			throws SQLException {
		// Vorbelegungen und Formel-Felder errechnen; uebernommen wird nur, wenn mindestens
		// ein Vorbelegungswert existiert und kein aktuelles Data vorhanden ist (oder basicFlag
		// gesetzt ist) und der aktuelle Wert nicht im Vorrat steht; Formelfelder
		// werden immer geschrieben
		DtaInv inv = new DtaInv();
		inv.pKey.copyFrom(pKey);
		inv.data.copyFrom(data);
		FormelFunctions ff = new FormelFunctions(serviceProvider, user, inv);
		Map<String, FreeItem> fiMap = getFiMap(pKey.manHH, data.hauptTyp, data.unterTyp, null);
		FreeItem.xmlStringToFreeItems(data.freeItemsData.toString(), fiMap);
		if (abiFreeItem != null)
			fiMap.put(" ", abiFreeItem);
		for (Object iKey : fiMap.keySet()) {
			FreeItem fi = fiMap.get(iKey);
			if (fi.getKategorie().equals("Werte")) {
				String data2 = fi.getStringValue().trim();
				// A Werte field is checked when it is empty, or always when basicFlag is set. A
				// value found in the list is kept, otherwise the first list entry is taken.
				if (basicFlag || data2.length() == 0) {
					String[] vWerte = (String[]) fi.getWerteVorrat(ff);
					boolean found = false;
					for (int i = 0; i < vWerte.length && !found; i++)
						found = data2.equals(vWerte[i].trim());
					if (!found && vWerte.length > 0) {
						fi.setStringValue(vWerte[0]);
					}
				}
			}
		}
		// Formulas are computed after the Werte defaults, so they see those values. Werte2 fields
		// come after the formulas because their value list is built from fiMap.
		FormelParser fParser = new FormelParser();
		fParser.init(fiMap, ff);
		fParser.computeAllFormeln(false);
		// dann die Datenfelder
		for (FreeItem fi : fiMap.values()) {
			if (fi.getKategorie().equals("Werte2")) {
				String data2 = fi.getStringValue().trim();
				if (basicFlag || data2.length() == 0) {
					Object vorrat = fi.getWerteVorrat(0, fiMap, ff);
					if (vorrat instanceof String[]) {
						String[] vWerte = (String[]) vorrat;
						boolean found = false;
						for (int i = 0; i < vWerte.length && !found; i++)
							found = data2.equals(vWerte[i].trim());
						if (!found && vWerte.length > 0) {
							fi.setStringValue(vWerte[0]);
						}
					} else if (vorrat instanceof Map) {
						Map<String, String> map = (Map<String, String>) vorrat;
						boolean found = false;
						Iterator<String> iter = map.keySet().iterator();
						while (iter.hasNext() && !found)
							found = data2.equals(iter.next().trim());
						if (!found && map.size() > 0) {
							// For a map-valued list, the default is the first key in the map's
							// iteration order.
							fi.setStringValue(map.keySet().iterator().next());
						}
					}
				}
			}
		}
		Map<String, DtaRubrik> rubMap = getRubrikMap(pKey.manHH);
		String xmlString = FreeItem.freeItemsToXMLString(fiMap, rubMap);
		data.freeItemsData.setContent(xmlString);
	}
	
	private void cleanMusterData(DtaInvPKey pKey, DtaInvData data) throws SQLException {
		// Template numbers must not carry values for fields whose musterflag is N. Those fields
		// are removed from the compressed XML.
		if (Methods.isInTemplateRange(pKey.nummer.toString())) {
			String fiSource = B2Utils.decompress(data.freeItemsData.toString());
			Map<String, DtaFreeItem> fiMap = getFiDefs(pKey.manHH, data.hauptTyp, data.unterTyp, null);
			for (DtaFreeItem fi : fiMap.values()) {
				if (fi.data.musterflag.toString().equals("N")) {
					fiSource = FreeItem.updateDataInXmlString(fi.pKey.name.toString().trim(), null, fiSource);
				}
			}
			data.freeItemsData.setContent(FreeItem.compress(fiSource));
		}
	}
	
	private boolean updateMusterFelder(DtaInvPKey pKey, DtaInvData data) throws SQLException {
		boolean changed = false;

		// Only non-template items that name a template are filled from it. A missing template, or
		// one with another main or sub type, clears the reference.
		if (!Methods.isInTemplateRange(pKey.nummer.toString()) && !data.invMuster.isContentEmpty()) {
			DtaInv dataMuster = new DtaInv();
			ResultSet rsMuster = sql.executeQuery("select "+dataMuster.getSelectString()+" from inventar_view where mandant=? and haushalt=? and nummer=?", pKey.manHH, data.invMuster);
			try {
				if (rsMuster.next()) {
					dataMuster.setContent(rsMuster);
				} else 
					dataMuster = null;
					
			} finally {
				sql.close(rsMuster);
			}
			if (dataMuster != null) {
				if (!data.hauptTyp.isContentEqual(dataMuster.data.hauptTyp) || !data.unterTyp.isContentEqual(dataMuster.data.unterTyp)) {
					data.invMuster.setContent("");
					
				} else {
					// Description and unit are always copied from the template. Fields flagged H
					// are copied only when the template has free item data.
					data.bez.copyFrom(dataMuster.data.bez);
					data.einheit.copyFrom(dataMuster.data.einheit);
					String fiTarget = B2Utils.decompress(data.freeItemsData.toString());
					String fiSource = B2Utils.decompress(dataMuster.data.freeItemsData.toString());
					if (fiSource.length() > 0) {
						Map<String, DtaFreeItem> fiMap = getFiDefs(pKey.manHH, data.hauptTyp, data.unterTyp, null);
						for (DtaFreeItem fi : fiMap.values()) {
							if (fi.data.musterflag.toString().equals("H")) {
								String value = FreeItem.extractDataFromXmlString(fi.pKey.name.toString().trim(), fiSource);
								fiTarget = FreeItem.updateDataInXmlString(fi.pKey.name.toString().trim(), value, fiTarget);
							}
						}
						data.freeItemsData.setContent(FreeItem.compress(fiTarget));
						// Returns true only when the free item data was rewritten. Clearing the
						// reference or copying bez and einheit alone returns false.
						changed = true;
					}
				}
			} else {
				data.invMuster.setContent("");				
			}
		}
		return changed;
	}
	
	private void updateSuchFelder(DtaInvPKey pKey, DtaInvData data) throws SQLException {
		DtaSuchFelder dataSuch = new DtaSuchFelder();
		dataSuch.pKey.mandant.copyFrom(pKey.manHH.mandant);
		dataSuch.pKey.nummer.copyFrom(pKey.nummer);
		// The search row is deleted and always inserted again, even when there are no free items,
		// in which case all search fields are blank.
		sql.executeUpdate("delete from suchfelder where "+dataSuch.pKey.getWhereString(), dataSuch.pKey);
		
		String fiSource = B2Utils.decompress(data.freeItemsData.toString());
		int ii;

		if (fiSource.length() > 0) {
			Map<String, DtaFreeItem> fiMap = getFiDefs(pKey.manHH, data.hauptTyp, data.unterTyp, null);
			for (DtaFreeItem fi : fiMap.values()) {
				// suchfeldnr is 1-based: 0 means no search field, 3 fills suchfeld[2].
				ii = fi.data.suchfeldnr.getContent();
				if (ii > 0) {
					StringBuffer suchString = new StringBuffer();
					String valStr = FreeItem.extractDataFromXmlString(fi.pKey.name.toString().trim(), fiSource);
					B2DataElementItem[] dataItems = FreeItem.createDataItemArray(fi.data);
					// The stored value is split across the field's data items by external length.
					// With lengths 4 and 6, "ABCD123456" gives "ABCD" and "123456". A part that
					// fails to parse counts as empty.
					for (int i = 0; i < dataItems.length; i++) {
						try {
							dataItems[i].fromExternalString(valStr);
						} catch (Exception e) {
							B2Protocol.getInstance().fine(fi.pKey.name.toString().trim() + ": " + e.getMessage());
							dataItems[i].fromExternalString("");
						}
						suchString.append(dataItems[i].toCompareString());
						// Math.min keeps substring in range when the stored value is shorter than
						// the items expect.
						valStr = valStr.substring(Math.min(valStr.length(), dataItems[i].extLen()));
					}
					dataSuch.data.suchfeld[ii-1].fromExternalString(suchString.toString());
				}
			}
		}
		List<Object> sbList = new ArrayList<Object>();
		sbList.add(dataSuch.pKey);
		for (B2DataElementStringItem sFeld : dataSuch.data.suchfeld)
			sbList.add(B2Convert.withoutTrailingBlanks(sFeld.toExternalString()));
		sql.executeUpdate("insert into suchfelder "+dataSuch.getInsertString(), sbList.toArray());
	}

	private void reorgFoto(DtaInvPKey pKey, DtaInvData data) throws SQLException {
		boolean fotoOn = false;
		B3AbstractDataGroupItem pK2 = new DtaInvFotoPKey();
		pK2.copyFrom(pKey);
		ResultSet rs;
		rs = sql.executeQuery("select daten from inventarfoto where " + pK2.getWhereString(), pK2);

		try {
			if (rs.next()) {
				// withFoto reflects only whether a photo row exists, not whether it contains
				// bytes.
				fotoOn = true;
			}

		} finally {
			sql.close(rs);
		}
		data.withFoto.setContent(fotoOn);
	}
	
	private boolean updateInventurStatus(DtaAbiStamm abistamm, int status, String userName) throws SQLException {
		int newStatus = status;
		int oldStatus = abistamm.data.status.getContent();
		DtaAbiStammPKey abikey = abistamm.pKey;
		
		setInvNumFormatter(abikey.manHH);
		// Only a step of exactly one between old and new status is accepted. Everything else is
		// reported as already being in the requested status.
		if (Math.abs(newStatus - oldStatus) != 1) {
			setMessageText("Inventur ist bereits im Status \""+Const.inventurStatus[newStatus]+"\".");
			return false;
		} else if (newStatus < oldStatus) {
			if (oldStatus == 0 || oldStatus == 1) {
				// nichts zu pruefen
			} else if (oldStatus == 2) {
				// Check auf vollständige Abdeckung
				if (isInventurComplete(abikey)) {
					// The count list is dropped only once every room is covered by a corridor
					// (Gang).
					sql.executeUpdate("delete from zaehlliste where "+abikey.getWhereString(), abikey);
				} else {
					setMessageText("Inventur ist nicht vollständig durch Gänge abgedeckt.");
					return false;
				}
			} else if (oldStatus == 3) {
				// Check auf Fertigstellung Gänge
				if (isGaengeReady(abikey)) {
					sql.executeUpdate("delete from ergebnisliste where "+abikey.getWhereString(), abikey);
				} else {
					setMessageText("Es sind noch nicht alle Gänge fertig gemeldet.");
					return false;
				}
			} else if (oldStatus == 4 || oldStatus == 5) {
				// Check auf Fertigstellung Nachbearbeitung
				if (isNachbearbeitungReady(abikey)) {
					
				} else {
					setMessageText("Es sind noch nicht alle Zählergebnisse fertig gemeldet.");
					return false;
				}
			}
		} else if (newStatus > oldStatus) {
			if (oldStatus == 0) {
				// Resetting from 0 drops room and corridor lists and clears abinummer on the
				// inventory. The cache versions are raised so that clients reload these lists.
				sql.executeUpdate("delete from raumliste where "+abikey.getWhereString(), abikey);
				sql.executeUpdate("delete from gangliste where "+abikey.getWhereString(), abikey);
				sql.executeUpdate("update inventar set abinummer=? where "+abikey.getWhereString(), "", abikey);
				incCacheVersion(abistamm.getMandant(), GANGLISTE_CACHENAME, true);
				incCacheVersion(abistamm.getMandant(), RAUMLISTE_CACHENAME, true);
				journalWorker.add("ABIPUT", "IUPS", abikey.getMandant(), abikey.getBucKr(), userName, 0, "Inventur "+abikey.abinummer.toString().trim()+" "
						+ "zurückgesetzt (eröffnet=>neu).");

			} else if (oldStatus == 1) {
				// Resetting from 1 keeps rooms and corridors but sets them back to status 0. It
				// discards counts, temporary inventory rows and temporary photos.
				sql.executeUpdate("update raumliste set status=0, bemerkung=? where "+abikey.getWhereString(), "", abikey);
				sql.executeUpdate("update gangliste set status=0 where "+abikey.getWhereString(), abikey);
				sql.executeUpdate("delete from zaehlliste where "+abikey.getWhereString(), abikey);
				sql.executeUpdate("delete from inventartmp where "+abikey.getWhereString(), abikey);
				sql.executeUpdate("delete from inventarfototmp where "+abikey.getWhereString(), abikey);
				incCacheVersion(abistamm.getMandant(), RAUMLISTE_CACHENAME, true);
				incCacheVersion(abistamm.getMandant(), GANGLISTE_CACHENAME, true);
				incCacheVersion(abistamm.getMandant(), ZAEHLLISTE_CACHENAME, true);
				journalWorker.add("ABIPUT", "IUPS", abikey.getMandant(), abikey.getBucKr(), userName, 0, "Inventur "+abikey.abinummer.toString().trim()+" "
						+ "zurückgesetzt (gestartet=>eröffnet).");

			} else if (oldStatus == 2) {
				sql.executeUpdate("delete from ergebnisliste where "+abikey.getWhereString(), abikey);
				journalWorker.add("ABIPUT", "IUPS", abikey.getMandant(), abikey.getBucKr(), userName, 0, "Inventur "+abikey.abinummer.toString().trim()+" "
						+ "zurückgesetzt (Zählung beendet=>gestartet).");

			} else if (oldStatus == 3) {
				journalWorker.add("ABIPUT", "IUPS", abikey.getMandant(), abikey.getBucKr(), userName, 0, "Inventur "+abikey.abinummer.toString().trim()+" "
						+ "zurückgesetzt (Inventur fertiggestellt=>Zählung beendet).");

			}
		}
		return true;
	}
	
	private boolean isInventurComplete(DtaAbiStammPKey abikey) throws SQLException {
		// Anzahl der Räume der Inventur mit der Anzahl der Standorte der Bereiche vergleichen
		int raumCount = 0;
		int standortCount = 0;
		ResultSet rs;
		// Each database needs its own derived-table syntax: Oracle takes no AS alias, Informix
		// uses table(multiset(...)), and other databases need an alias.
		if (sql.getDataBaseType().equals("Oracle"))
			rs = sql.executeQuery("select count(*) from (select distinct abinummer, gebaeude, etage, raum from raumliste where "+abikey.getWhereString()+")", abikey);
		else if (sql.getDataBaseType().equals("Informix"))
			rs = sql.executeQuery("select count(*) from table(multiset(select distinct abinummer, gebaeude, etage, raum from raumliste where "+abikey.getWhereString()+"))", abikey);
		else
			rs = sql.executeQuery("select count(*) from (select distinct abinummer, gebaeude, etage, raum from raumliste where "+abikey.getWhereString()+") as raumliste", abikey);

		try {
			if (rs.next())
				raumCount = rs.getInt(1);

		} finally {
			sql.close(rs);
		}
		
		String bucKrWhere = Methods.getBucKrWhere("", abikey.manHH.haushalt.toString(), true, false);
		rs = sql.executeQuery("select distinct gebaeude, etage, raum from abibereich where "+abikey.getWhereString()+" order by gebaeude, etage, raum", abikey);
		try {
			while (rs.next())
				standortCount += countStandorte(abikey.manHH.mandant.toString(), bucKrWhere, rs.getString(1), rs.getString(2), rs.getString(3));
			
		} finally {
			sql.close(rs);
		}
		// Complete means the number of distinct rooms in raumliste equals the sum of locations
		// over all distinct areas in abibereich.
		return raumCount == standortCount;
	}
	
	private boolean isGaengeReady(DtaAbiStammPKey abikey) throws SQLException {
		// gehen wir durch die Gänge
		int count = -1;
		ResultSet rs;
		// Corridors below status 2 are not yet reported as finished. No result row counts as not
		// ready.
		rs = sql.executeQuery("select count(*) from gangliste where "+abikey.getWhereString()+" and status<2", abikey);

		try {
			if (rs.next())
				count = rs.getInt(1);
			else
				return false;
			
		} finally {
			sql.close(rs);
		}
		return count == 0;
	}
	
	private boolean isNachbearbeitungReady(DtaAbiStammPKey abikey) throws SQLException {
		// check Nachbearbeitung, Gang 999: muessen alle Zaehldaten bestaetigt sein
		int count = -1;
		ResultSet rs;
		// Corridor 999 holds the follow-up work. Every row there must have chkfertig='X'.
		rs = sql.executeQuery("select count(*) from ergebnisliste where "+abikey.getWhereString()+" and gangnr='999' and chkfertig<>'X'", abikey);

		try {
			if (rs.next())
				count = rs.getInt(1);
			else
				return false;
			
		} finally {
			sql.close(rs);
		}
		return count == 0;
	}
}
