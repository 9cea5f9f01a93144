package de.ixnovo.Kai;

import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.Basics.B2Convert;
import de.ixnovo.DataItems.B2DataElementItem;
import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.DataItems.B3AbstractDataGroupItem;
import de.ixnovo.Kai.cache.TabellenCache;
import de.ixnovo.Kai.data.DtaPerm;
import de.ixnovo.Kai.data.DtaTabellen;
import de.ixnovo.Kai.data.DtaTabellenData;
import de.ixnovo.Kai.data.DtaTabellenPKey;
import de.ixnovo.Kai.utils.TableKeyKonverterInfo;
import de.ixnovo.halloServer.AbstractApplication;
import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.halloServer.messages.B3MessageListener;
import de.ixnovo.halloServer.messages.B3MessagePutRequest;
import de.ixnovo.halloServer.messages.B3MessagePutResponse;
import java.lang.reflect.InvocationTargetException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class Application extends AbstractApplication implements B3MessageListener {
	/**
	 * Derived from the class name, so renaming TabellenCache changes the name under which cache
	 * versions are counted.
	 */
	public static final String TABELLEN_CACHENAME = TabellenCache.class.getSimpleName();

////////////////////////////////////////////////////////////////////////////////
// members
	
	private AbstractSql sql;
    private JournalWorker journalWorker;

////////////////////////////////////////////////////////////////////////////////
//  methods
	
	private B2DataItem tabput(B2ByteBuffer data,String action,String user) throws 
		InstantiationException,
		IllegalAccessException,
		SQLException,
		NoSuchMethodException,
		InvocationTargetException
	{
		// Always returns resp, which carries the request's key and data. The outcome is in the
		// return code and message: 99 rejected, 96 row not found, 2 sub-entries block a delete, 1
		// done with an adjustment, 98 unknown action.
		B3MessagePutRequest v = MessageFactory.newPutReq(MessageFactory.putTabReq,this);
		B3MessagePutResponse resp = MessageFactory.newPutResp(MessageFactory.putTabResp);
		v.liesDich(data);
		((DtaTabellen) resp.data).data.copyFrom(v.getDataZeile(0));
		((DtaTabellen) resp.data).pKey.copyFrom(v.getPKeyZeile(0));
		ResultSet rs;
        B2DataElementItem[] keys = null;
        String text;
        boolean changed = false;
		DtaTabellenPKey pkey = (DtaTabellenPKey)v.getPKeyZeile(0);
		DtaTabellenData daten = (DtaTabellenData)v.getDataZeile(0);
		if (action.equals("IWRT") || action.equals("IUPD")) {
			if (pkey.key1.isContentEmpty()) {
				this.setReturnCode(99);
				this.setMessageText("Tabellenname erforderlich.");
				return resp;
			}
			// Keys must be filled without gaps. An empty key followed by a filled one is rejected.
			for (int i = 1;i<pkey.keys.length - 1;i++) {
				if (pkey.keys[i].isContentEmpty() && pkey.keys[i+1].isContentEmpty() == false) {
					this.setReturnCode(99);
					this.setMessageText("Wert für Schlüssel " + i + " erforderlich.");
					return resp;
				}
			}
			boolean ok = true;
			boolean infoPruefen = true;
			// key1 is one of three kinds: a table with an info key (a key of TABELLE_KEY1_NAMES),
			// an info table (some entry's default-value table), or neither. Only the last kind
			// needs content, and it skips the info checks.
			if (Const.TABELLE_KEY1_NAMES.containsKey(pkey.key1.getContent().trim()) == false) {
				for (Iterator it = Const.TABELLE_KEY1_NAMES.values().iterator();it.hasNext();) {
					TableKeyKonverterInfo get = (TableKeyKonverterInfo)it.next();
					if (pkey.key1.getContent().trim().equals(get.getDefaultValueTable())) {
						ok = false;
						break;
					}
				}
				if (ok) {
					if (daten.daten.isContentEmpty()) {
						this.setReturnCode(99);
						this.setMessageText("Inhalt erforderlich.");
						return resp;
					}
					// Weder Tabelle mit Info-Schlüssel noch Info-Tabelle -> keine weitere Prüfung
					infoPruefen = false;
				}
			}
			if (infoPruefen) {
				if (Const.TABELLE_KEY1_NAMES.containsKey(de.ixnovo.Basics.B2Convert.withoutTrailingBlanks(pkey.key1.getContent()))) {
					TableKeyKonverterInfo y = (TableKeyKonverterInfo)Const.TABELLE_KEY1_NAMES.get(de.ixnovo.Basics.B2Convert.withoutTrailingBlanks(pkey.key1.getContent()));
					int keyNo = y.getKeyPos();
					DtaTabellenPKey neu = new DtaTabellenPKey();
					neu.manHH.copyFrom(pkey.manHH);
					neu.key1.fromExternalString(y.getDefaultValueTable());
					// The value at the entry's key position must exist as key2 of the info table
					// for the same manHH, else 99.
					neu.key2.copyFrom(pkey.keys[keyNo]);
					keys = new B2DataElementItem[6];
					keys[0] = neu.key1;
					keys[1] = neu.key2;
					keys[2] = neu.key3;
					keys[3] = neu.key4;
					keys[4] = neu.key5;
					keys[5] = neu.key6;
					int count = count2("tabellen",neu.manHH,keys,false,BuckreisEnum.BUKREISVATER);
					if (count == 0) {
						this.setReturnCode(99);
						this.setMessageText("Info-Schlüssel nicht vorhanden.");
						return resp;
					}
					// On a table with an info key, IUPD becomes IDEL when the info-key value is
					// filled but the content is empty. It becomes IWRT when no row with this key
					// exists yet. changed makes the message say "geändert" either way. The action
					// is rewritten here, so the IWRT and IDEL blocks below pick it up.
					if (action.equals("IUPD")) {
						// Von Info schlüssel ohne Info -> löschen
						if (pkey.keys[keyNo].isContentEmpty() == false && daten.daten.isContentEmpty()) {
							action = "IDEL";
							changed = true;
						}
						else {
							// Von Info schlüssel mit Info -> schreiben
							if (count2("tabellen", pkey.manHH, new B2DataElementItem[] {pkey.key1,pkey.key2,pkey.key3,pkey.key4,pkey.key5,pkey.key6},false) == 0) {
								action = "IWRT";
								changed = true;
							}
						}
					}
				} else {
					for (Iterator it = Const.TABELLE_KEY1_NAMES.values().iterator();it.hasNext();) {
						TableKeyKonverterInfo get = (TableKeyKonverterInfo)it.next();
						if (B2Convert.withoutTrailingBlanks(pkey.key1.getContent()).equals(get.getDefaultValueTable())) {
							// An info table holds at most key1 and key2 and never has content.
							if (pkey.key3.isContentEmpty() == false) {
								this.setReturnCode(99);
								this.setMessageText("Maximal 2 Schlüssel erlaubt.");
								return resp;
							}
							if (daten.daten.isContentEmpty() == false) {
								this.setReturnCode(99);
								this.setMessageText("Bei Info-Schlüssel ist kein Inhalt erlaubt.");
								return resp;
							}
							if (pkey.key2.isContentEmpty()) {
								// The header row of an info table (key2 empty) is written under
								// buckr 0000 so it applies to all. resp gets the changed key and
								// code 1.
								if (pkey.getBucKr().equals("0000") == false && action.equals("IWRT")) {
									// Info ist für alle vorhanden
									pkey.setBucKr("0000");
									((DtaTabellen) resp.data).pKey.copyFrom(pkey);
									this.setReturnCode(1);
								}
							}
						}
					}
				}
			}
		}
			
		// ADEL checks config permission on every row it would delete before anything is removed.
		// The first row without permission aborts the whole delete with 99.
		if (action.equals("ADEL")) {
			StringBuffer where = new StringBuffer();
			ArrayList pvector = new ArrayList();
			where.append("mandant=?");
			pvector.add(pkey.getMandant());
			// Buckr 0000 drops the haushalt filter, so every haushalt of the mandant is covered.
			// Keys are added as a prefix, up to the first empty one.
			if (pkey.getBucKr().equals("0000") == false) {
				where.append(" and haushalt=?");
				pvector.add(pkey.getBucKr());
			}
			where.append(" and key1=?");
			pvector.add(pkey.key1.toString());
			if (pkey.key2.isContentEmpty() == false) {
				where.append(" and key2=?");
				pvector.add(pkey.key2.toString());
				if (pkey.key3.isContentEmpty() == false) {
					where.append(" and key3=?");
					pvector.add(pkey.key3.toString());
					if (pkey.key4.isContentEmpty() == false) {
						where.append(" and key4=?");
						pvector.add(pkey.key4.toString());
						if (pkey.key5.isContentEmpty() == false) {
							where.append(" and key5=?");
							pvector.add(pkey.key5.toString());
							if (pkey.key6.isContentEmpty() == false) {
								where.append(" and key6=?");
								pvector.add(pkey.key6.toString());
							}
						}
					}
				}
			}
			// Example: buckr 0010, key1 T, key2 A, key3 empty gives "mandant=? and haushalt=? and
			// key1=? and key2=?" with four parameters.
			rs = sql.executeQuery("select " +
					new DtaTabellen().getSelectString() +
					" from tabellen where " + where.toString(),pvector.toArray());
			try {
				TreeMap<String, DtaPerm> perm = getPermissionMap(pkey.getMandant(),user);
				while (rs.next()) {
					DtaTabellen z = new DtaTabellen();
					z.setContent(rs);
					DtaPerm b = getPerm(perm, z.pKey.manHH);
					// A row passes only with a permission entry for its manHH whose p_config is
					// nonzero. No entry counts as no permission.
					if (b != null && b.data.p_config.isContentZero() == false) {
						continue;
					}
					this.setReturnCode(99);
					StringBuffer key = new StringBuffer();
					if (z.pKey.key2.isContentEmpty() == false) {
						key.append("/" + z.pKey.key2.toString().trim());
						if (z.pKey.key3.isContentEmpty() == false) {
							key.append("/" + z.pKey.key3.toString().trim());
							if (z.pKey.key4.isContentEmpty() == false) {
								key.append("/" + z.pKey.key4.toString().trim());
								if (z.pKey.key5.isContentEmpty() == false) {
									key.append("/" + z.pKey.key5.toString().trim());
									if (z.pKey.key6.isContentEmpty() == false) {
										key.append("/" + z.pKey.key6.toString().trim());
									}
								}
							}
						}
					}
					// Names the row as buckr/key1/key2/..., e.g. "0010/T/A/B".
					this.setMessageText("Keine Berechtigung zum Löschen der Tabellenzeile "
							+ z.getBucKr().trim() + "/"
							+ z.pKey.key1.toString().trim()
							+ key.toString() + ".");
					return resp;
				}
			} finally {
				// The finally block also closes rs when the loop returns early.
				sql.close(rs);
			}
		}

		if (action.equals("IWRT")) {
			int count=0;
			B2DataElementItem[] existKeys;
			// Under haushalt 0000 the existence check uses key1 alone. A hit there blocks the
			// insert only if count2 with BUKREISKINDER also finds the full key.
			if (pkey.manHH.haushalt.toString().equals("0000")) {
				existKeys = new B2DataElementItem[1];
				existKeys[0] = pkey.key1;
			} else {
				existKeys = new B2DataElementItem[6];
				existKeys[0] = pkey.key1;
				existKeys[1] = pkey.key2;
				existKeys[2] = pkey.key3;
				existKeys[3] = pkey.key4;
				existKeys[4] = pkey.key5;
				existKeys[5] = pkey.key6;
			}
			count = count("tabellen",pkey.manHH,existKeys,3);
			if (pkey.manHH.haushalt.toString().equals("0000")) {
				count2("tabellen",pkey.manHH,existKeys,false,BuckreisEnum.BUKREISVATER);
			}
			if (count > 0) {
				if (pkey.manHH.haushalt.toString().equals("0000") == false) {
					text = pkey.key2.isContentEmpty() ? "Tabelle " : "Schlüssel ";
					this.setMessageText(text + this.getTabellenName(pkey) + " existiert bereits.");
					this.setReturnCode(99);
					return resp;
				}
				else {
					if (count2("tabellen",pkey.manHH,getSearchKeyArray(pkey.key1,pkey.key2,pkey.key3,pkey.key4,pkey.key5,pkey.key6),false,BuckreisEnum.BUKREISKINDER) > 0) {
						text = pkey.key2.isContentEmpty() ? "Tabelle " : "Schlüssel ";
						this.setMessageText(text + this.getTabellenName(pkey) + " existiert bereits.");
						this.setReturnCode(99);
						return resp;
					}
				}
			}
			// Test auf Vorgänger
			DtaTabellenPKey before = getTabellenKeyBefore(pkey);
			while (before != null) {
				DtaTabellenPKey key1 = before;
				B2DataElementItem[] k1 = new B2DataElementItem[6];
				k1[0] = key1.key1;
				k1[1] = key1.key2;
				k1[2] = key1.key3;
				k1[3] = key1.key4;
				k1[4] = key1.key5;
				k1[5] = key1.key6;
				if (count2("tabellen",pkey.manHH, k1,false,BuckreisEnum.BUKREISVATER) == 0) {
					// This is set before the key1 check below; a 99 there overrides it.
					this.setReturnCode(1);
					// Vorgänger fehlt -> anlegen
					DtaTabellen dtaTabellen = new DtaTabellen();
					dtaTabellen.pKey.copyFrom(before);

					if (!Const.TABELLE_KEY1_NAMES.containsKey(dtaTabellen.pKey.key1.getContent().trim())) {
						this.setReturnCode(99);
						this.setMessageText("Vorgänger-Tabelle " + this.getTabellenName(before) + " fehlt.");
						return resp;
					}

					// A header predecessor (key2 empty) goes to haushalt 0000. Other predecessors
					// take manHH from getValidTableKeyValue.
					if (dtaTabellen.pKey.key2.isContentEmpty()) {
						dtaTabellen.pKey.manHH.haushalt.setContent("0000");	// Wert legen wir fest!
					} else {
						dtaTabellen.pKey.manHH.copyFrom(getValidTableKeyValue(
								sql,
								(TableKeyKonverterInfo) Const.TABELLE_KEY1_NAMES.get(dtaTabellen.pKey.key1.getContent().trim()),
								dtaTabellen.pKey,
								false).manHH);
					}
					sql.executeUpdate("insert into tabellen " + dtaTabellen.getInsertString(), new Object[]{dtaTabellen});
					// The cache version is raised after each insert so cached tables are reloaded.
					incCacheVersion(pkey.getMandant(), TABELLEN_CACHENAME, true);
				}
				before = getTabellenKeyBefore(before);
			}
			sql.executeUpdate("insert into tabellen " + v.getInsertString(), new Object[]{v});
			if (changed) {
				text = pkey.key2.isContentEmpty() ? "Tabelle " : "Schlüssel ";
				this.setMessageText(text + this.getTabellenName(pkey) + " geändert.");
			} else {
				text = pkey.key2.isContentEmpty() ? "Tabelle " : "Schlüssel ";
				this.setMessageText(text + this.getTabellenName(pkey) + " angelegt.");	
			}
			// The journal records no old data, with the request data as the new value.
			journalWorker.add("TABPUT", action, pkey.getMandant(), pkey.getBucKr(), user, pkey, null, daten, 0, getMessageText());
			incCacheVersion(pkey.getMandant(), TABELLEN_CACHENAME, true);
			return resp;
		}
		
		B3AbstractDataGroupItem daten2 = daten;
		if (action.equals("IUPD")) {
			// The stored row is read first because its data goes into the journal as the old
			// value.
			DtaTabellen x = getTabelle(pkey.manHH,pkey.key1.getContent(),pkey.key2.getContent(),pkey.key3.getContent(),pkey.key4.getContent(),pkey.key5.getContent(),pkey.key6.getContent());
			if (x == null) {
				text = pkey.key2.isContentEmpty() ? "Tabelle " : "Schlüssel ";
				this.setMessageText(text + this.getTabellenName(pkey) + " nicht vorhanden.");
				this.setReturnCode(96);
				return resp;
			}
			else {
				int cnt = sql.executeUpdate("update tabellen set " + daten2.getUpdateString() + "where " +
						pkey.getWhereString(),
						new Object[]{daten2,pkey});
				if (cnt > 0) {
					text = pkey.key2.isContentEmpty() ? "Tabelle " : "Schlüssel ";
					this.setMessageText(text + this.getTabellenName(pkey) + " geändert.");
					journalWorker.add("TABPUT", action, pkey.getMandant(), pkey.getBucKr(), user, pkey, x.data, daten2, 0, getMessageText());
					incCacheVersion(pkey.getMandant(), TABELLEN_CACHENAME, true);
					return resp;
				}
				else {
					text = pkey.key2.isContentEmpty() ? "Tabelle " : "Schlüssel ";
					this.setMessageText(text + this.getTabellenName(pkey) + " nicht vorhanden.");
					this.setReturnCode(96);
					return resp;
				}
			}
		} else if (action.equals("IDEL")) {
			Map.Entry mapEntry = null;
			// Info key2 -> Untereinträge prüfen
			if (pkey.key2.isContentEmpty() == false) {
				for (Iterator it = Const.TABELLE_KEY1_NAMES.entrySet().iterator();it.hasNext();) {
					mapEntry = (Map.Entry) it.next();
					TableKeyKonverterInfo get = (TableKeyKonverterInfo)mapEntry.getValue();
					if (B2Convert.withoutTrailingBlanks(pkey.key1.getContent()).equals(get.getDefaultValueTable())) {
				
						DtaTabellenPKey neu = new DtaTabellenPKey();
						neu.manHH.copyFrom(pkey.manHH);
						neu.key1.fromExternalString((String) mapEntry.getKey());
						neu.keys[get.getKeyPos()].copyFrom(pkey.key2);
						keys = new B2DataElementItem[2];
						keys[0] = neu.key1;
						keys[1] = neu.keys[get.getKeyPos()];
						int count = count2("tabellen",neu.manHH,keys,false,BuckreisEnum.BUKREISKINDER);
						if (count > 0) {
							this.setMessageText("Info-Schlüssel "+this.getTabellenName(pkey)+" kann nicht gelöscht werden, da noch Untereinträge existieren.");
							this.setReturnCode(2);
							return resp;
						}
						break;
					}
				}
			}
			// Counts rows sharing the key prefix up to the first empty key. The row itself counts
			// once, so more than 1 means sub-entries exist. With all six keys filled, count stays
			// 0 and nothing blocks.
			int count = 0;
			if (pkey.key2.isContentEmpty()) {
				count = count("tabellen",pkey.manHH,new B2DataElementItem[] {
						pkey.key1}, 2);
			}
			else if (pkey.key3.isContentEmpty()) {
				count = count("tabellen",pkey.manHH,new B2DataElementItem[] {
						pkey.key1,pkey.key2}, 2);
				}
			else if (pkey.key4.isContentEmpty()) {
				count = count("tabellen",pkey.manHH,new B2DataElementItem[] {
						pkey.key1,pkey.key2,pkey.key3}, 2);
			}
			else if (pkey.key5.isContentEmpty()) {
				count = count("tabellen",pkey.manHH,new B2DataElementItem[] {
						pkey.key1,pkey.key2,pkey.key3,pkey.key4}, 2);
			}
			else if (pkey.key6.isContentEmpty()) {
				count = count("tabellen",pkey.manHH,new B2DataElementItem[] {
						pkey.key1,pkey.key2,pkey.key3,pkey.key4,pkey.key5}, 2);
			}
			if (count > 1) {
				text = pkey.key2.isContentEmpty() ? "Tabelle " : "Schlüssel ";
				this.setMessageText(text + this.getTabellenName(pkey) + " kann nicht gelöscht werden, da noch Untereinträge existieren.");
				this.setReturnCode(2);
				return resp;
			}
			sql.executeUpdate("delete from tabellen where " + pkey.getWhereString(), new Object[]{v.getPKeyZeile(0)});
			if (changed) {
				text = pkey.key2.isContentEmpty() ? "Tabelle " : "Schlüssel ";
				this.setMessageText(text + this.getTabellenName(pkey) + " geändert.");
			} else {
				text = pkey.key2.isContentEmpty() ? "Tabelle " : "Schlüssel ";
				this.setMessageText(text + this.getTabellenName(pkey) + " gelöscht.");	
			}
			// The journal's old value is the request data, not the stored row.
			journalWorker.add("TABPUT", action, pkey.getMandant(), pkey.getBucKr(), user, pkey, daten2, null, 0, getMessageText());
			incCacheVersion(pkey.getMandant(), TABELLEN_CACHENAME, true);
			return resp;
		}
		else if (action.equals("ADEL")) {
			Map.Entry mapEntry = null;
			// Info key2 -> Untereinträge löschen
			if (pkey.key2.isContentEmpty() == false) {
				for (Iterator it = Const.TABELLE_KEY1_NAMES.entrySet().iterator();it.hasNext();) {
					mapEntry = (Map.Entry) it.next();
					TableKeyKonverterInfo get = (TableKeyKonverterInfo)mapEntry.getValue();
					if (B2Convert.withoutTrailingBlanks(pkey.key1.getContent()).equals(get.getDefaultValueTable())) {
				
						DtaTabellenPKey neu = new DtaTabellenPKey();
						neu.manHH.copyFrom(pkey.manHH);
						neu.key1.fromExternalString((String) mapEntry.getKey());
						neu.keys[get.getKeyPos()].copyFrom(pkey.key2);
						keys = new B2DataElementItem[2];
						keys[0] = neu.key1;
						keys[1] = neu.keys[get.getKeyPos()];
						delete("tabellen",neu.manHH,keys,BuckreisEnum.BUKREISKINDER);
						incCacheVersion(pkey.getMandant(), TABELLEN_CACHENAME, true);
						break;
					}
				}
			}
			if (pkey.key2.isContentEmpty()) {
				incCacheVersion(pkey.getMandant(), TABELLEN_CACHENAME, true);
				delete("tabellen",pkey.manHH,new B2DataElementItem[] {pkey.key1},BuckreisEnum.BUKREISKINDER);
			}
			else if (pkey.key3.isContentEmpty()) {
				incCacheVersion(pkey.getMandant(), TABELLEN_CACHENAME, true);
				delete("tabellen",pkey.manHH,new B2DataElementItem[] {pkey.key1,pkey.key2},BuckreisEnum.BUKREISKINDER);
				}
			else if (pkey.key4.isContentEmpty()) {
				incCacheVersion(pkey.getMandant(), TABELLEN_CACHENAME, true);
				delete("tabellen",pkey.manHH,new B2DataElementItem[] {pkey.key1,pkey.key2,pkey.key3},BuckreisEnum.BUKREISKINDER);
			}
			else if (pkey.key5.isContentEmpty()) {
				incCacheVersion(pkey.getMandant(), TABELLEN_CACHENAME, true);
				delete("tabellen",pkey.manHH,new B2DataElementItem[] {pkey.key1,pkey.key2,pkey.key3,pkey.key4},BuckreisEnum.BUKREISKINDER);
			}
			else if (pkey.key6.isContentEmpty()) {
				incCacheVersion(pkey.getMandant(), TABELLEN_CACHENAME, true);
				delete("tabellen",pkey.manHH,new B2DataElementItem[] {pkey.key1,pkey.key2,pkey.key3,pkey.key4,pkey.key5},BuckreisEnum.BUKREISKINDER);
			}
			sql.executeUpdate("delete from tabellen where " + pkey.getWhereString(), new Object[]{v.getPKeyZeile(0)});
			text = pkey.key2.isContentEmpty() ? "Tabelle " : "Schlüssel ";
			this.setMessageText(text + this.getTabellenName(pkey) + " und alle Untereinträge gelöscht.");
			journalWorker.add("TABPUT", action, pkey.getMandant(), pkey.getBucKr(), user, pkey, daten2, null, 0, getMessageText());
			incCacheVersion(pkey.getMandant(), TABELLEN_CACHENAME, true);
			return resp;
		}
		// Only actions other than the four handled above reach here.
		this.setReturnCode(98);
		return resp;
	}
}
