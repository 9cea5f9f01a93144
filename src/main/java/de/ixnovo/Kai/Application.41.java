package de.ixnovo.Kai;
import de.ixnovo.Basics.B2Convert;
import de.ixnovo.DataItems.B2DataElementDecimalItem;
import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.DataItems.B2DataElementItem;
import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.DataItems.B3AbstractDataGroupItem;
import de.ixnovo.DataItems.B3DataGroupItem;
import de.ixnovo.Kai.data.DtaBewColValue;
import de.ixnovo.Kai.data.DtaBewColValuePKey;
import de.ixnovo.Kai.data.DtaBewegungen;
import de.ixnovo.Kai.data.DtaFreeItem;
import de.ixnovo.Kai.data.DtaFreeItemPKey;
import de.ixnovo.Kai.data.DtaGangData;
import de.ixnovo.Kai.data.DtaHType;
import de.ixnovo.Kai.data.DtaHTypePKey;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.data.DtaInvData;
import de.ixnovo.Kai.data.DtaInvPKey;
import de.ixnovo.Kai.data.DtaInvTmp;
import de.ixnovo.Kai.data.DtaInvTmpData;
import de.ixnovo.Kai.data.DtaRubrik;
import de.ixnovo.Kai.data.DtaUType;
import de.ixnovo.Kai.data.DtaUTypePKey;
import de.ixnovo.Kai.data.DtaZaehlListePKey;
import de.ixnovo.Kai.exception.FieldValidationException;
import de.ixnovo.Kai.freeItems.FormelFunctions;
import de.ixnovo.Kai.freeItems.FormelParser;
import de.ixnovo.Kai.freeItems.FreeItem;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.halloServer.AbstractApplication;
import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.halloServer.messages.B3MessageListener;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Application extends AbstractApplication implements B3MessageListener {

	private AbstractSql sql;
	private ServiceProvider serviceProvider;
	
	/**
	 * Runs in one transaction. Every path either commits or rolls back in the catch block. Mode
	 * "IDEL" deletes the movement and its column values. "IWRT" inserts a new movement. "IUPD"
	 * replaces the column values of an existing one.
	 */
	private B3DataGroupItem saveBewegung(DtaBewegungen bewegung, B3DataGroupItem row, String mode) throws Exception {
		sql.beginTransaction();
		try {
			
			// 0. gibt es das Inventargut?
			DtaInv inventar = getInventar(bewegung.pKey.invPKey);
			if(inventar==null)
				throw new Exception("Bewegungen können erst geschrieben werden wenn das Inventargut in der Datenbank existiert!");
			
			// Deletion commits and returns here, so the column scan below never runs for "IDEL".
			if(mode.equals("IDEL")) {
				// delete Bewegungen
				sql.executeUpdate("delete from bewegungen where "+bewegung.pKey.getWhereString(), new Object[] { bewegung.pKey });
				sql.executeUpdate("delete from bewcolvalue where "+bewegung.pKey.getWhereString(), new Object[] { bewegung.pKey });
				sql.commit();
				return row;
				
			} else if(mode.equals("IWRT")) {
				// insert Bewegung 
				if(bewegung.pKey.lfdnr.getContent()==0) {
					// lfd.-Nr. ermitteln
					ResultSet r = sql.executeQuery("select max(lfdnr) from bewegungen where "+bewegung.pKey.invPKey.getWhereString()+" and rubrik=? ",
							new Object[] { bewegung.pKey.invPKey, bewegung.pKey.rubrik });
					int lfdnr = 0;
					try {
						if(r.next())
							lfdnr = r.getInt(1);
					} finally {
						sql.close(r);
					}
					
					++lfdnr;
					bewegung.pKey.lfdnr.setContent(lfdnr);
				}
				sql.executeUpdate("INSERT INTO bewegungen "+bewegung.getInsertString(), new Object[] { bewegung });
				
			} else if(mode.endsWith("IUPD")) {
				// update nicht vorhandener Bewegung NICHT erlaubt!
				int total = count("bewegungen", bewegung.pKey.invPKey.manHH, 
									new B2DataElementItem[] { bewegung.pKey.lfdnr, bewegung.pKey.rubrik, bewegung.pKey.invPKey.nummer }, 0);
				// An update counts matching movements first, so it never creates a movement that
				// is not already stored.
				if(total==0)
					throw new Exception("Bewegung nicht vorhanden!!");
			}

			// 1.
			// Spalten ermitteln
			List<DtaBewColValue> bewColValues = new ArrayList<DtaBewColValue>();
			for (String fieldName : row.fieldNames()) {
				B2DataItem b2DataItem = row.getItemByFieldName(fieldName);
				// Empty items, integer 0 and decimal zero are all treated as "not filled". Because
				// compareTo ignores scale, 0.00 also counts as zero. Such fields are not stored
				// and go to the mandatory-field check instead.
				if(!b2DataItem.isContentEmpty() &&
						(!(b2DataItem instanceof B2DataElementIntegerItem) || ((B2DataElementIntegerItem)b2DataItem).getContent()!=0) &&
						(!(b2DataItem instanceof B2DataElementDecimalItem) || ((B2DataElementDecimalItem)b2DataItem).getContent().compareTo(new BigDecimal(0))!=0)) {
					DtaBewColValue bewColValue = new DtaBewColValue();
					bewColValue.pKey.bewegungPKey.copyFrom(bewegung.pKey);
					bewColValue.pKey.name.setContent(fieldName);
					bewColValue.data.value.fromExternalString(((B2DataElementItem)b2DataItem).toCompareString());
					bewColValues.add(bewColValue);
				} else {
					// Pruefung auf Pflichtfeld
					DtaFreeItemPKey pKeyFi = new DtaFreeItemPKey();
					pKeyFi.name.fromExternalString(fieldName);
					pKeyFi.typeKey.untertyp.copyFrom(inventar.data.unterTyp);
					pKeyFi.typeKey.hauptTypeKey.haupttyp.copyFrom(inventar.data.hauptTyp);
					pKeyFi.typeKey.hauptTypeKey.manHH.copyFrom(inventar.pKey.manHH);
					DtaFreeItem freeItem = getFreeItemsDefWithInheritance(pKeyFi);
					// A mandatory field with no value always fails on insert. On update it fails
					// only if a value is already stored for it, so a stored value can never be
					// cleared.
					if(freeItem!=null && freeItem.data.pflichtfeld.getContent()==1) {
						if(mode.equals("IWRT"))
							throw new FieldValidationException(fieldName, "Freifeld \""+freeItem.data.bezeichnung.toString().trim()+"\" muss gefüllt werden.");
						else {
							// ein bereits gespeicherter Wert darf nicht geleert werden
							DtaBewColValuePKey pKey = new DtaBewColValuePKey();
							pKey.bewegungPKey.copyFrom(bewegung.pKey);
							pKey.name.setContent(fieldName);
							if(getBewColValue(pKey)!=null)
								throw new FieldValidationException(fieldName, "Freifeld \""+freeItem.data.bezeichnung.toString().trim()+"\" muss gefüllt werden.");
						}
					}
				}
			}

			// On update, all old column values are removed and only the filled ones collected
			// above are written back. Fields that were emptied disappear this way.
			if(mode.equals("IUPD"))
				sql.executeUpdate("delete from bewcolvalue where "+bewegung.pKey.getWhereString(), new Object[] { bewegung.pKey });
			// 2.
			// gefundene Spalten sichern.
			for (DtaBewColValue b2DataSet : bewColValues) {
				// Values are stored without trailing blanks.
				sql.executeUpdate("INSERT INTO bewcolvalue "+b2DataSet.getInsertString(), new Object[] { b2DataSet.pKey, B2Convert.withoutTrailingBlanks(b2DataSet.data.value.toString()) });
			}

			sql.commit();
			return row;
		} catch (Exception e) {
			sql.rollback();
			// A duplicate key only becomes a readable message after the rollback. All other
			// exceptions are rethrown unchanged.
			if (e instanceof SQLException && sql.isDuplicateKey(e)) {
				throw new Exception("Bewegung ist bereits vorhanden.");
			}
			else {
				throw e;
			}
		}
	}
	
	/**
	 * Rebuilds the movement free fields of one inventory item from the current rubric definitions.
	 * It recomputes formulas and selection values and writes every movement back through
	 * saveBewegung.
	 */
	private void reorgBewegungsFelder(final User user, final DtaInvPKey pKey, DtaInvData data) throws Exception {
		// Die Reorganisation wird nur für die Bewegungsfelder durchgeführt.
		
		// Rubrikmap laden
		Map<String, DtaRubrik> rubrikenMap = getRubrikMap(pKey.manHH);

		// Inventarfreifeldmap inkl. der Werte laden
		Map<String,FreeItem> invMap =
				getFiMap(pKey.manHH, data.hauptTyp, data.unterTyp, null);
		
		// Inventargutdatensatz anlegen
		DtaInv inv = new DtaInv();
		inv.data.copyFrom(data);
		inv.pKey.copyFrom(pKey);
		
		// alle vorhandenen Rubriken der Bewegungen ermitteln
		List<String> rubriken = new ArrayList<String>();
		ResultSet r = sql.executeQuery("select distinct rubrik from bewegungen where mandant = ? " +
					"and haushalt = ? and nummer = ?", new Object[] { pKey.manHH.mandant, pKey.manHH.haushalt, pKey.nummer } );
		try {
			while(r.next()) {
				// Trimmed so the names match the trimmed rubric keys removed from this list below.
				rubriken.add(r.getString(1).trim());
			}
		} finally {
			sql.close(r);
		}
		
		// wir arbeiten nun immer mit einer rohfassung des inventargutfreifeldes
		FreeItem.xmlStringToFreeItems(data.freeItemsData.toString(), invMap);
		// über die Rubriken gehen und angelegte Bewegungsfelder in Bewegungen überführen
		FormelFunctions formelFunctions = new FormelFunctions(serviceProvider, user, inv);
		for (DtaRubrik rubrik : rubrikenMap.values()) {
			// keine Bewegung?
			if (rubrik.data.bewegung.isFalse())
				continue;
			
			// Rubriken entsprechend kennzeichnen
			rubriken.remove(rubrik.pKey.rubrik.getContent().trim());
			
			// Freifeldmap der Rubrik laden
			Map<String, FreeItem> bewMap =
					getFiMap(pKey.manHH, data.hauptTyp, data.unterTyp, rubrik.pKey.rubrik);
			
			if(bewMap.size()>0) {
				// group item
				B3DataGroupItem bewGroupItem =
					Methods.createNewBewegungGroupItem(bewMap.values(), null, false);
				
				// bewegungen
				DtaBewegungen bewGroup = new DtaBewegungen();
				bewGroup.pKey.invPKey.copyFrom(pKey);
				bewGroup.pKey.lfdnr.setContent(99999999);
				bewGroup.pKey.rubrik.copyFrom(rubrik.pKey.rubrik);
				
				// laden
				List<B3DataGroupItem> items =
						getBewegungen(bewGroupItem, bewGroup, 100);
				
				// vorhandene Muster laden
				List<FreeItem> freiItemsMuster = new ArrayList<FreeItem>();
				B3AbstractDataGroupItem musterItem = null;
				if(data.invMuster.getContent().trim().length()!=0) {
					for (FreeItem item : bewMap.values()) {
						if (item.getMusterFlag().equals("H"))
							freiItemsMuster.add(item);
					}
					if (freiItemsMuster.size() > 0) {
						// group item
						B3DataGroupItem selectItem =
								Methods.createNewBewegungGroupItem(freiItemsMuster, null, true);
						
						// bewegungen
						DtaBewegungen musterBewGroup = new DtaBewegungen();
						musterBewGroup.pKey.invPKey.copyFrom(pKey);
						musterBewGroup.pKey.invPKey.nummer.copyFrom(data.invMuster);
						musterBewGroup.pKey.lfdnr.setContent(2);
						musterBewGroup.pKey.rubrik.copyFrom(rubrik.pKey.rubrik);
						
						// laden
						final List<B3DataGroupItem> musterItems =
								getBewegungen(selectItem, musterBewGroup, 1);
						
						if (musterItems.size() > 0)
							musterItem = musterItems.get(0);
						if (musterItem != null) {
							// AbstractDataGroupItem verknüpfung entfernen
							musterItem.deRegister("_DTA_BEWEGUNGEN_");
						}
					}
				}
				
				// beide Freifeldbereiche übernehmen
				Map<String,FreeItem> map = new HashMap<String, FreeItem>();
				map.putAll(bewMap);
				map.putAll(invMap);
				// den Formelparser brauchen wir hier nicht jedesmal neu anlegen
				FormelParser fp = new FormelParser();

				// Movements are read in batches of 100. After each batch, bewGroup holds the key
				// of the last item processed, and that key is passed to the next getBewegungen
				// call. The loop ends only when an empty list comes back.
				while (items.size()>0) {
					for (B3DataGroupItem item : items) {
						bewGroup.copyFrom(item.getItemByFieldName("_DTA_BEWEGUNGEN_"));
						// AbstractDataGroupItem verknüpfung entfernen
						item.deRegister("_DTA_BEWEGUNGEN_");

						// nun noch Freifelder importieren
						if (rubrik.data.aenderbar.isTrue()) {
							// Muster importieren
							if (musterItem != null) {
								item.copyFrom(musterItem);
							}
							// Freifelder uebernehmen.
							for (FreeItem free : bewMap.values()) {
								free.getDataItem().copyFrom(item.getItemByFieldName(free.getName()));
							}

							// Formeln neu berechnen
							fp.init(map, formelFunctions);
							fp.computeAllFormeln(false); 
							// Es gelten nun alle Formel- und Standardwerte.

							for (FreeItem freeItem : bewMap.values()) {
								// Bei Freifeldern vom Typ "Werte" bzw. "Werte2" die i.d.R. abhängig von vorgegebenen
								// Vorratswerten sind, muss nun die Liste des jeweiligen Vorrates zur Auswahl gestellt werden.
								// Wenn sich der vor Änderung ausgewählte Wert sich noch unter den anzuzeigenden Vorratswerten befindet,
								// soll dieser als Startwert belassen bleiben, ansonsten soll der erste Wert als Startwert eingetragen werden.
								if (freeItem.getKategorie().equals("Werte2") || freeItem.getKategorie().equals("Werte")) {
									int index = 0; // Feld 1.
									Object werte = freeItem.getWerteVorrat(index, bewMap, formelFunctions);
									if(werte instanceof Map) {
										Map<?, ?> vorrat = (Map<?, ?>) werte;
										if (vorrat.isEmpty()) {
											// Keine Auswahlmöglichkeit vorhanden
											freeItem.getDataItem().fromExternalString("");
										}
										else {
											boolean found = false;
											for (Object l : vorrat.keySet()) {
												if (l.toString().trim().equals(freeItem.getDataItem().toCompareString().trim())) {
													found = true;
													break;
												}
											}
											if (!found) {
												freeItem.getDataItem().fromExternalString(vorrat.keySet().iterator().next().toString());
											}
										}
									} else if(werte instanceof String[]) {
										String[] vorrat = (String[]) werte;
										if (vorrat.length==0) {
											// Keine Auswahlmöglichkeit vorhanden
											freeItem.getDataItem().fromExternalString("");
										}
										else {
											boolean found = false;
											for (String s : vorrat) {
												if (s!=null && s.trim().equals(freeItem.getDataItem().toCompareString().trim())) {
													found = true;
													break;
												}
											}
											if (!found) {
												freeItem.getDataItem().fromExternalString(vorrat[0]);
											}
										}
									}
								}
								// Inhalte merken
								item.getItemByFieldName(freeItem.getName()).copyFrom(freeItem.getDataItem());
							}
						}
						
						// Bewegungen updaten
						if (bewMap.size() == 0)
							saveBewegung(bewGroup, item, "IDEL");
						else
							saveBewegung(bewGroup, item, "IUPD");
					}
					// es können immer noch mehr Bewegungen vorhanden sein; erneut To-Do
					items = getBewegungen(bewGroupItem, bewGroup, 100);
				}
			}
		} // for all rubriken
		
		// die rest rubriken entfernen
		for (String s : rubriken) {
			// bewegungen löschen
			sql.executeUpdate("delete from bewegungen where " + pKey.getWhereString() + " and rubrik = ? ",
														  new Object[] { pKey, s });
			// wenn vorhanden bewcolvalues löschen
			sql.executeUpdate("delete from bewcolvalue where " + pKey.getWhereString() + " and rubrik = ? ",
					  	  								 			   new Object[] { pKey, s });
		}
	}
	
	/**
	 * The finally block copies pKey and data into temp on every exit, including the null returns.
	 * A caller that gets temp back on a failed validation therefore sees the entered data.
	 */
	private DtaInv insertInventar(User user, DtaInvPKey pKey, DtaInvData data) throws Exception {
		DtaInv temp = new DtaInv();
		try {
			// beim BuKrs 0000 dürfen keine Inventargüter angelegt werden.
			if(pKey.manHH.haushalt.toString().equals("0000")) {
				setReturnCode(96);
				setMessageText("Im Buchungskreis 0000 können keine Inventargüter angelegt werden.");
				return null;
			}
			// create new Number
			boolean isTemplateRange;
			try {
				pKey.nummer.fromExternalString(Methods.createNewNumber(sql, pKey, null, true, true));
				isTemplateRange = Methods.isInTemplateRange(pKey.nummer.toString().trim());
			}
			catch (Exception e) {
				setMessageText(e.getMessage());
				setReturnCode(96);
				return null;
			}
			
			// Anzahlbegrenzung prüfen
			if (!isTemplateRange) {
				// The limit applies only outside the template range and only when two values come
				// back. For example, 500 existing with a limit of 500 gives return code 10.
				int[] i = getMaxInventarCount(pKey.manHH.mandant.toString().trim());
				if (i.length==2 && i[0]>=i[1]) {
					setReturnCode(10);
					setMessageText("Maximale Anzahl Inventare ("+i[1]+") erreicht.");
					return null;
				}
			}
			
			// PKeys existiert?
			DtaInvPKey pTemp = new DtaInvPKey();
			ResultSet r;
			// Template numbers must be unique per posting area. All other numbers are looked up
			// across all posting areas of the client, and a hit in another posting area does not
			// stop the insert.
			if(isTemplateRange)
				r = sql.executeQuery("select " + pTemp.getSelectString()
						+ " from inventar where mandant=? and haushalt=? and nummer=?", new Object[] { pKey });
			else
				r = sql.executeQuery("select " + pTemp.getSelectString()
						+ " from inventar where mandant=? and nummer=?",
						new Object[] { pKey.manHH.mandant, pKey.nummer });
			try {
				if(r.next()) {
					pTemp.setContent(r);
					setReturnCode(1); 
					// im selben Buchungskreis bereits vorhanden: Abbruch,
					// in einem anderen Buchungskreis: Anlage wird fortgesetzt
					if (pTemp.manHH.haushalt.isContentEqual(pKey.manHH.haushalt)) {
						setMessageText((isTemplateRange ? "Musternummer " : "Inventarnummer ")+pKey.nummer.toString().trim()+" ist bereits vorhanden.");
						return null;
					}
				}
			} finally {
				sql.close(r);
			}

			//////////////////////////// ab hier wurde geprüft ///////////////////////////////////////////////////////////////

			// Formelfelder mit Standardwerten versorgen
			if(!isTemplateRange)
				updateFormelFelder(user, pKey, data, null, false);
			
			// Vor dem Wegschreiben noch nach Fremdschlüssel prüfen und Eingaben validieren.
			if(!validateInvData(user, pKey, data, null, null, "IWRT", false)) {
				// Validierung fehlgeschlagen
				setReturnCode(1);
				return temp;
			}
			
			// Suchfelder belegen
			updateSuchFelder(pKey, data);
			
			data.fremdschluessel.setDbFieldName(null);
			
			temp.data.fremdschluessel.setDbFieldName(null);
			// The capture date is stored as eight digits, year, month, day. The inventory and
			// status-change fields always start empty.
			data.datumErfassung.setContent(new SimpleDateFormat("yyyyMMdd").format(new Date()));
			data.datumLetzteInventur.setContent("");
			data.datumStatusAenderung.setContent("");
			data.useridStatusAenderung.setContent("");
			
			int ret = sql.executeUpdate("insert into inventar " + temp.getInsertString(),
					new Object[] { pKey, data });
			if (ret != 1) {
				setReturnCode(1);
				setMessageText("Insert-Fehler.");
				return null;
			}
			
			// Creating a template bumps the client's "MusterCache" version.
			if (Methods.isInTemplateRange(pKey.nummer.toString())) {
				incCacheVersion(pKey.manHH.getMandant(), "MusterCache", true);
			}
			
			// Fremdschlüssel-Relation einhängen
			try {
				insertOrUpdateFremdschluessel("IWRT", pKey, data);
			} catch (Exception e) {
				// alles rückgängig machen.
				sql.executeUpdate("delete from inventar where "+pKey.getWhereString(), new Object[] { pKey });
				throw e;
			}
			
			// Historienwaltung
			final String comment = data.historyComment.toString().trim();
			writeHistorie("IWRT", null, pKey, data, null, user, comment, null, null, null);
			
			setMessageText((isTemplateRange ? "Muster " : "Inventargut ")+pKey.nummer.toString().trim()+" angelegt.");
			return temp;
		} finally {
			temp.pKey.copyFrom(pKey);
			temp.data.copyFrom(data);
		}
	}

	/**
	 * Inventory data is validated as a full inventory item built from the count-list key. Only
	 * mode "IWRI" checks that the aisle exists and draws a new number.
	 */
	private DtaInvTmp insertInventarTmp(User user, String mode, DtaZaehlListePKey pKey, DtaInvTmpData data) throws Exception {
		DtaInvTmp temp = new DtaInvTmp();
		try {
			// Vor dem Wegschreiben noch nach Fremdschlüssel prüfen.
			if(!checkFremdschluessel(mode, pKey, data))
				return null;
			
			// DtaInvTmp in Inventargut übernehmen
			DtaInv inv = new DtaInv();
			inv.pKey.manHH.copyFrom(pKey.gangkey.abikey.manHH);
			inv.pKey.nummer.copyFrom(pKey.nummer);
			inv.data.copyFrom(data);
			// zunächst nur validieren
			
			// create new Number
			if(mode.equals("IWRI")) {
				// Existenz des Ganges prüfen
				B3AbstractDataGroupItem gangData = new DtaGangData();
				ResultSet res =
						sql.executeQuery("select " + gangData.getSelectString() +
								"from gangliste where " + pKey.gangkey.getWhereString(), new Object[] { pKey.gangkey });
				try {
					if(!res.next())
						throw new Exception("Inventur-Gang "+pKey.gangkey.gangnr.toString().trim()+" nicht vorhanden.");
					gangData.setContent(res);
				}
				finally {
					sql.close(res);
				}
				
				inv.pKey.nummer.fromExternalString(Methods.createNewNumber(sql, inv.pKey, null, false, false));
			}
			
			if(!validateInvData(user, inv.pKey, inv.data, null, null, mode, false)) {
				// Validierung fehlgeschlagen
				setReturnCode(1);
				// On failed validation, changes made during validation are handed back through
				// data, and the finally block also copies them into temp.
				data.copyFrom(inv.data);
				return temp;
			}
			
			// ok. Insert
			// vorhandene Tmp-Sätze löschen
			sql.executeUpdate("delete from inventartmp where "+pKey.getWhereString(), new Object[] { pKey });
			int ret =
				sql.executeUpdate("insert into inventartmp " + temp.getInsertString(), new Object[] { pKey, data });
			if (ret != 1) {
				setReturnCode(1);
				setMessageText("Insert-Fehler.");
				return null;
			}
			setMessageText("Inventargut "+pKey.nummer.toString().trim()+" angelegt.");
			return temp;
		} finally {
			temp.pKey.copyFrom(pKey);
			temp.data.copyFrom(data);
		}
	}

	/**
	 * Returns null when no row matches. Only the first matching row is used.
	 */
	public DtaHType getHauptType(DtaHTypePKey pKeyHType)
			throws SQLException {
		DtaHType hType = new DtaHType();
		ResultSet res =
				sql.executeQuery("select " + hType.getSelectString()
								 + " from haupttypen where mandant=? "+Methods.getBucKrWhere("", pKeyHType.manHH.haushalt.toString(), true, false)
								 + "and haupttyp=? "
								 , new Object[] { pKeyHType.manHH.mandant, pKeyHType.haupttyp });
		try {
			if (!res.next())
				return null;
			hType.setContent(res);
		} finally {
			sql.close(res);
		}
		return hType;
	}

	/**
	 * Returns null when no row matches. Only the first matching row is used.
	 */
	public DtaUType getUnterType(DtaUTypePKey pKeyUType)
			throws SQLException {
		DtaUType hType = new DtaUType();
		ResultSet res =
				sql.executeQuery("select " + hType.getSelectString()
								 + " from untertypen where mandant=? "+Methods.getBucKrWhere("", pKeyUType.hauptTypeKey.manHH.haushalt.toString(), true, false)
								 + " and haupttyp=? and untertyp=? ",
								new Object[] { pKeyUType.hauptTypeKey.manHH.mandant, 
								 			   pKeyUType.hauptTypeKey.haupttyp,
								 			   pKeyUType.untertyp });
		try {
			if (!res.next())
				return null;
			hType.setContent(res);
		} finally {
			sql.close(res);
		}
		return hType;
	}
}
