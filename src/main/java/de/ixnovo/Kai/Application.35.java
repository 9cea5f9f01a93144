package de.ixnovo.Kai;
import de.ixnovo.Basics.B2Convert;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Kai.data.DtaAbiStammData;
import de.ixnovo.Kai.data.DtaAbiStammPKey;
import de.ixnovo.Kai.data.DtaCountData;
import de.ixnovo.Kai.data.DtaErgListe;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.data.DtaInvTmp;
import de.ixnovo.Kai.data.DtaRaumListe;
import de.ixnovo.Kai.data.DtaRubrik;
import de.ixnovo.Kai.data.DtaZaehlListe;
import de.ixnovo.Kai.data.DtaZaehlListePKey;
import de.ixnovo.Kai.freeItems.FormelFunctions;
import de.ixnovo.Kai.freeItems.FormelParser;
import de.ixnovo.Kai.freeItems.FreeItem;
import de.ixnovo.Kai.freeItems.FreeItemException;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.halloServer.AbstractApplication;
import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.halloServer.messages.B3MessageListener;
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;
import java.lang.reflect.InvocationTargetException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class Application extends AbstractApplication implements B3MessageListener {

	private AbstractSql			sql;
	private JournalWorker		journalWorker;
	private ServiceProvider		serviceProvider;
	
	/**
	 * Builds result-list rows page by page: each call resumes after request.token and handles at
	 * most 10 inventory numbers. Response count 1 means call again with the returned token; 0
	 * means the count is finished.
	 */
	private void createErgebnisliste(final B3MessageQryRequest request, final B3MessageQryResponse response, final String workstationIdentifier) throws DatabaseException, FreeItemException, CloneNotSupportedException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, SQLException {
		
		DtaAbiStammPKey sKey = (DtaAbiStammPKey)request.sKey;
		DtaAbiStammData dtaAbiStamm = new DtaAbiStammData();
		
		// An empty token marks the first page, so the start of the closing step is journalled only
		// once.
		if (request.token.isContentEmpty()) {
			journalWorker.add("ABISTAT", "ENDE", sKey.getMandant(), sKey.getBucKr(), workstationIdentifier, 0, "Zählung der Inventur " + sKey.abinummer.toString().trim() + " wird beendet.");
		}

		// inventurdata holen
		ResultSet rs = sql.executeQuery("select " + dtaAbiStamm.getSelectString() + " from abistamm where "+sKey.getWhereString(), new Object[] {sKey} );
		try {
			// If no abistamm row exists, dtaAbiStamm keeps its default content, which is what the
			// ersterf check reads later.
			if (rs.next()) {
				dtaAbiStamm.setContent(rs);
			}
		}
		finally {
			sql.close(rs);
		}
		
		// Bemerkungen aller Räume einlesen, um sie auch ins Ergebnis mitnehmen zu können
		Map<String, String> mapRaumbemerkungen = new TreeMap<>();
		DtaRaumListe dtaRaumliste = new DtaRaumListe();
		rs = sql.executeQuery("select "+dtaRaumliste.getSelectString()+" from raumliste where " + sKey.getWhereString()+" and bemerkung<>' ' and not bemerkung is null", new Object[] {sKey});
		try {
			while (rs.next()) {
				dtaRaumliste.setContent(rs);
				// The key is gang + building + floor + room, untrimmed. The lookup further down
				// builds it the same way from the ist room, so both must stay in step.
				mapRaumbemerkungen.put(dtaRaumliste.pKey.gangkey.gangnr.toString() + dtaRaumliste.pKey.gebaeude.toString() + dtaRaumliste.pKey.etage.toString() + dtaRaumliste.pKey.raum.toString(), dtaRaumliste.data.bemerkung.toString().trim());
			}
		}
		finally {
			sql.close(rs);
		}
		
		// vorher alle existierenden Fremdschlüssel holen!
		Map<String, Set<String>> invfremds = new TreeMap<>();
		// Foreign keys come from inventarfremd for the whole mandant plus from this inventory's
		// counting list. A set per key drops a number that appears in both.
		rs = sql.executeQuery("select nummer, fremdschluessel from inventarfremd where mandant=?", new Object[] {sKey.manHH.mandant} );
		try {
			while (rs.next()) {
				String nummer = rs.getString(1);
				String fremds = rs.getString(2);
				if (nummer != null && fremds != null) {
					Set<String> stringList = invfremds.get(fremds.trim());
					if (stringList == null) {
						stringList = new HashSet<String>();
						invfremds.put(fremds.trim(), stringList);
					}
					stringList.add(nummer.trim());
				}
			}
		}
		finally {
			sql.close(rs);
		}
		
		rs = sql.executeQuery("select nummer, fremdschluessel from zaehlliste where " + sKey.getWhereString(), new Object[] {sKey} );
		try {
			while (rs.next()) {
				String nummer = rs.getString(1);
				String fremds = rs.getString(2);
				if (nummer != null && fremds != null) {
					Set<String> stringList = invfremds.get(fremds.trim());
					if (stringList == null) {
						stringList = new HashSet<String>();
						invfremds.put(fremds.trim(), stringList);
					}
					stringList.add(nummer.trim());
				}
			}
		}
		finally {
			sql.close(rs);
		}
		
		User user = getUser(sKey.manHH.mandant.toString().trim(), workstationIdentifier);
		FormelFunctions formelFunctions = new FormelFunctions(serviceProvider, user);
		
		// Zähllisteneinträge, deren Ist- oder Sollraum abgeschlossen ist (Status 3), ab dem Token
		DtaZaehlListe dtaZaehlliste = new DtaZaehlListe();
		// DISTINCT is needed because the join matches on either the ist or the soll room, so one
		// counting row can meet two closed rooms. The sort by number groups all gangs of a number
		// together.
		rs = sql.executeQuery("select distinct " + dtaZaehlliste.getSelectString("z")
				+ " from zaehlliste z"
				+ " left join raumliste r on z.mandant=r.mandant and z.haushalt=r.haushalt and z.abinummer=r.abinummer and z.gangnr=r.gangnr"
				+ " and ((z.istgebaeude=r.gebaeude and z.istetage=r.etage and z.istraum=r.raum) or (z.sollgebaeude=r.gebaeude and z.solletage=r.etage and z.sollraum=r.raum))"
				+ " where " + sKey.getWhereString("z") + " and r.status=3"
				+ " and z.nummer>?"
				+ " order by z.nummer, z.gangnr", new Object[] {sKey, B2Convert.fill(request.token.toString(), 30)} );
		String lastNum = null;
		String lastToken = null;
		DtaErgListe ergListeFirst = null;
		DtaErgListe ergListe999 = null;
		DtaErgListe ergListe000 = null;
		DtaInv dtaInv = null; // aus view
		boolean bisErstGleich = true;
		int durchlaeufe = 0;
		try {
			while (rs.next()) {
				dtaZaehlliste.setContent(rs);
				// The original number is captured before any substitution, so the next page
				// resumes after this row and not after the replacement number.
				String nummerToInsert = dtaZaehlliste.pKey.nummer.toInternalString(); // damit Tokenaufbau richtig geht!
				if (dtaZaehlliste.pKey.nummer.toString().startsWith("\\")) {
					// Ersatznummer: die erste Nummer mit gleichem Fremdschlüssel verwenden, die noch nicht in der Zählliste steht
					boolean useAlt = false;
					for (String nr: invfremds.get(dtaZaehlliste.data.fremdschluessel.toString().trim())) {
						// Other replacement numbers are never chosen.
						if (nr.startsWith("\\")) continue;
						DtaZaehlListePKey pKeyZ = new DtaZaehlListePKey();
						pKeyZ.copyFrom(dtaZaehlliste.pKey);
						pKeyZ.nummer.setContent(nr);
						ResultSet rsZ = sql.executeQuery("select count(*) from zaehlliste where " + pKeyZ.getWhereString(), new Object[] {pKeyZ} );
						try {
							// The first candidate not yet in the counting list wins. When several
							// qualify, the set's iteration order decides.
							if (rsZ.next() && rsZ.getInt(1) == 0) {
								// Den Eintrag benutzen. 
								dtaZaehlliste.pKey.nummer.setContent(nr);
								useAlt = true;
							}
						}
						finally {
							sql.close(rsZ);
						}
						if (useAlt) break;
					}
				}
				// Neue Inventarnummer: vorheriges Satzpaar schreiben und ein neues Satzpaar Soll/Ist anlegen
				if (!dtaZaehlliste.pKey.nummer.toInternalString().equals(lastNum)) {
					// Stopping before the counter increments means the 11th number is neither
					// processed nor put in the token, so the next call starts with it.
					if (durchlaeufe > 9) break; // nur max. 10 Nummern zurückgeben.
					durchlaeufe++;
					lastNum = dtaZaehlliste.pKey.nummer.toInternalString();
					// This writes the pair of the previous number. On the first number all
					// arguments are still null.
					insertSollIstSatz(user, ergListe000, ergListe999, ergListeFirst, dtaInv);
					// Sätze der Gänge 000 und 999 anlegen und Inventardaten ermitteln
					ergListe000 = new DtaErgListe();
					ergListe000.pKey.abikey.copyFrom(dtaZaehlliste.pKey.gangkey.abikey);
					ergListe000.pKey.nummer.copyFrom(dtaZaehlliste.pKey.nummer);
					ergListe000.pKey.gangnr.setContent("000");
					ergListe999 = new DtaErgListe();
					ergListe999.pKey.abikey.copyFrom(dtaZaehlliste.pKey.gangkey.abikey);
					ergListe999.pKey.nummer.copyFrom(dtaZaehlliste.pKey.nummer);
					ergListe999.pKey.gangnr.setContent("999");
					dtaInv = new DtaInv();
					dtaInv.pKey.manHH.copyFrom(dtaZaehlliste.pKey.gangkey.abikey.manHH);
					dtaInv.pKey.nummer.copyFrom(dtaZaehlliste.pKey.nummer);
					ResultSet rsInv = sql.executeQuery("select " + dtaInv.getSelectString() + " from inventar_view" + " where mandant=? and nummer=?", new Object[] {ergListe000.pKey.abikey.manHH.mandant, ergListe000.pKey.nummer} );
					try {
						if (rsInv.next()) {
							dtaInv.setContent(rsInv);
						}
						else {
							// A null dtaInv means the number is unknown in the inventory view. The
							// checks below rely on that.
							dtaInv = null;
						}
					}
					finally {
						sql.close(rsInv);
					}
					ergListeFirst = null;
					bisErstGleich = true;
				}
				
				// alle Raumbemerkungen!
				String raumbemerkung = mapRaumbemerkungen.get(dtaZaehlliste.pKey.gangkey.gangnr.toString() + dtaZaehlliste.data.istgebaeude.toString() + dtaZaehlliste.data.istetage.toString() + dtaZaehlliste.data.istraum.toString());

				DtaErgListe dtaErgListe = new DtaErgListe();
				dtaErgListe.pKey.abikey.copyFrom(dtaZaehlliste.pKey.gangkey.abikey);
				dtaErgListe.pKey.nummer.copyFrom(dtaZaehlliste.pKey.nummer);
				dtaErgListe.pKey.gangnr.copyFrom(dtaZaehlliste.pKey.gangkey.gangnr);
				
				dtaErgListe.data.fremdschluessel.copyFrom(dtaZaehlliste.data.fremdschluessel);
				dtaErgListe.data.bezeichnung.copyFrom(dtaZaehlliste.data.bezeichnung);
				dtaErgListe.data.gebaeude.copyFrom(dtaZaehlliste.data.istgebaeude);
				dtaErgListe.data.etage.copyFrom(dtaZaehlliste.data.istetage);
				dtaErgListe.data.raum.copyFrom(dtaZaehlliste.data.istraum);
				dtaErgListe.data.zaehlbemerkung1.copyFrom(dtaZaehlliste.data.bemerkung1);
				dtaErgListe.data.zaehlbemerkung2.copyFrom(dtaZaehlliste.data.bemerkung2);
				dtaErgListe.data.userid.copyFrom(dtaZaehlliste.data.userid);
				dtaErgListe.data.zeitstempel.copyFrom(dtaZaehlliste.data.zeitstempel);
				if (raumbemerkung != null) dtaErgListe.data.raumbemerkung.setContent(raumbemerkung);
				// An empty ist building with zero quantity gives "U". A set building with zero
				// quantity gives "A". Only the second branch copies quantity and the neu flag.
				if (dtaZaehlliste.data.istgebaeude.isContentEmpty() && dtaZaehlliste.data.istmenge.isContentZero()) {
					dtaErgListe.data.chkabgang.setContent("U");
					dtaErgListe.data.einheit.copyFrom(dtaZaehlliste.data.einheit);
				}
				else {
					if (!dtaZaehlliste.data.istgebaeude.isContentEmpty() && dtaZaehlliste.data.istmenge.isContentZero()) dtaErgListe.data.chkabgang.setContent("A");
					dtaErgListe.data.menge.copyFrom(dtaZaehlliste.data.istmenge);
					dtaErgListe.data.einheit.copyFrom(dtaZaehlliste.data.einheit);
					dtaErgListe.data.neu.copyFrom(dtaZaehlliste.data.neu);
				}
				
				// Sollsatz (Gang 000) mit den Solldaten füllen, solange er noch keine Menge hat
				if (ergListe000.data.menge.isContentZero()
						&& (
							// Soll- und Istmenge nicht 0
							(!dtaZaehlliste.data.sollmenge.isContentZero() && !dtaZaehlliste.data.istmenge.isContentZero())
						||	// Satz in zaehlliste ein neu
							!dtaZaehlliste.data.neu.isContentEmpty()
							))
				{
					// Only a row with a quantity fills the soll record. Once its quantity is
					// non-zero, later rows of the number leave it alone.
					if (dtaInv != null) {
						ergListe000.data.bezeichnung.copyFrom(dtaInv.data.bez);
						ergListe000.data.fremdschluessel.copyFrom(dtaInv.data.fremdschluessel);
					}
					else ergListe000.data.bezeichnung.copyFrom(dtaZaehlliste.data.bezeichnung);
					ergListe000.data.gebaeude.copyFrom(dtaZaehlliste.data.sollgebaeude);
					ergListe000.data.etage.copyFrom(dtaZaehlliste.data.solletage);
					ergListe000.data.raum.copyFrom(dtaZaehlliste.data.sollraum);
					ergListe000.data.menge.copyFrom(dtaZaehlliste.data.sollmenge);
					ergListe000.data.einheit.copyFrom(dtaZaehlliste.data.einheit);
				}
				
				// Only rows of known inventory that are not marked neu are reconciled with
				// inventartmp.
				if (dtaInv != null && dtaErgListe.data.neu.isContentEmpty()) {
					// Satz in inventartmp mit den Inventardaten abgleichen
					DtaInvTmp dtaInvTmp = new DtaInvTmp();
					dtaInvTmp.pKey.gangkey.abikey.copyFrom(dtaErgListe.pKey.abikey);
					dtaInvTmp.pKey.gangkey.gangnr.copyFrom(dtaErgListe.pKey.gangnr);
					dtaInvTmp.pKey.nummer.copyFrom(dtaErgListe.pKey.nummer);
					ResultSet rsInvTmp = sql.executeQuery("select " + dtaInvTmp.getSelectString() + " from inventartmp where " + dtaInvTmp.pKey.getWhereString(), new Object[] {dtaInvTmp.pKey} );
					try {
						if (rsInvTmp.next()) {
							dtaInvTmp.setContent(rsInvTmp);
							ergListe000.data.fremdschluessel.copyFrom(dtaInv.data.fremdschluessel);
							ergListe000.data.bezeichnung.copyFrom(dtaInv.data.bez);
							if (!dtaInvTmp.data.kzAbgang.isContentEmpty()) dtaErgListe.data.grundabgang.copyFrom(dtaInvTmp.data.grundabgang);
							
							Map<String, FreeItem> fiMapVon = getFiMap(dtaInv.pKey.manHH, dtaInv.data.hauptTyp, dtaInv.data.unterTyp, null);
							FreeItem.xmlStringToFreeItems(dtaInv.data.freeItemsData.toString(), fiMapVon);
							Map<String, FreeItem> fiMapNach = B2Utils.deepCopyMap(getFiMap(dtaInvTmp.pKey.gangkey.abikey.manHH, dtaInvTmp.data.hauptTyp, dtaInvTmp.data.unterTyp, null));
							FreeItem.xmlStringToFreeItems(dtaInvTmp.data.freeItemsData.toString(), fiMapNach);
							// Werte uebernehmen wenn keine Laptopsyncfelder
							for (FreeItem fi: fiMapVon.values()) {
								// Laptop sync fields keep their inventartmp values. All other
								// fields take the inventory value, then formulas are recomputed
								// over the merged set.
								if (fi.isLaptopSyncfeld()) continue;
								FreeItem fiNach = fiMapNach.get(fi.getName());
								if (fiNach != null) {
									fiNach.setStringValue(fi.getStringValue());
								}
							}

							DtaInv dtaInv1 = new DtaInv();
							dtaInv1.pKey.copyFrom(dtaInv.pKey);
							// Formulas run against the inventory key combined with the inventartmp
							// data.
							dtaInv1.data.copyFrom(dtaInvTmp.data);
							FormelParser formelParser = new FormelParser();
							formelParser.init(fiMapNach, formelFunctions.setInv(dtaInv1));
							formelParser.computeAllFormeln(false);

							Map<String, DtaRubrik> dtaRubrikMap = getRubrikMap(dtaInvTmp.pKey.gangkey.abikey.manHH);
							dtaInvTmp.data.freeItemsData.setContent(FreeItem.freeItemsToXMLString(fiMapNach, dtaRubrikMap));
							
							dtaInvTmp.data.applid.copyFrom(dtaInv.data.applid);
							dtaInvTmp.data.anlkey.copyFrom(dtaInv.data.anlkey);
							dtaInvTmp.data.noaAnlBu.copyFrom(dtaInv.data.noaAnlBu);
							dtaInvTmp.data.iskoppelnummer.copyFrom(dtaInv.data.iskoppelnummer);
							dtaInvTmp.data.batchnum.copyFrom(dtaInv.data.batchnum);
							sql.executeUpdate("update inventartmp set " + dtaInvTmp.data.getUpdateString() + " where "+dtaInvTmp.pKey.getWhereString(), new Object[] {dtaInvTmp.data, dtaInvTmp.pKey});
						}
					}
					finally {
						sql.close(rsInvTmp);
					}
				}
				
				// Every counting row is written, whether or not it ends up as the proposal.
				sql.executeUpdate("insert into ergebnisliste " + dtaErgListe.getInsertString(), new Object[] {dtaErgListe});

				// Inventarsatz gehört zu einer anderen Inventur
				if (bisErstGleich && dtaInv != null && !dtaInv.data.abinummer.isContentEqual(dtaZaehlliste.pKey.gangkey.abikey.abinummer)) {
					bisErstGleich = false;
					ergListeFirst = null;
				}
				if (dtaInv == null && dtaErgListe.data.neu.isContentEmpty()) {
					// Unbekannte Nummer
					bisErstGleich = false;
					ergListeFirst = null;
				}
				// With ersterf set, the first row is taken without comparing it to the soll
				// record. Otherwise a row must equal the soll record to stay a candidate.
				if (bisErstGleich && ((dtaAbiStamm.ersterf.isTrue() && ergListeFirst == null) || isZaehlEqualSoll(dtaErgListe, ergListe000))) {
					// das erste Mal wird immer das Ergebnis genommen
					if (ergListeFirst == null) ergListeFirst = dtaErgListe;
				}
				else {
					bisErstGleich = false;
					ergListeFirst = null;
				}

				if (bisErstGleich) {
					if (!dtaZaehlliste.data.bemerkung1.isContentEmpty() || !dtaZaehlliste.data.bemerkung2.isContentEmpty()) {
						// Bemerkungen: nicht für Vorschlag
						bisErstGleich = false;
						ergListeFirst = null;
					}
				}

				if (bisErstGleich) {
					if (!dtaZaehlliste.data.fremdschluessel.isContentEmpty()) {
						Set<String> fremdList = invfremds.get(dtaZaehlliste.data.fremdschluessel.toString().trim());
						// More than one number under this foreign key, from inventarfremd or the
						// counting list, makes the key ambiguous.
						if (fremdList != null && fremdList.size() > 1) {
							// Fremdschluessel nicht einmalig
							bisErstGleich = false;
							ergListeFirst = null;
						}
						else {
							if (dtaInv != null && !dtaInv.data.fremdschluessel.isContentEqual(dtaZaehlliste.data.fremdschluessel)) {
								// Fremdschluessel abweichend
								bisErstGleich = false;
								ergListeFirst = null;
							}
						}
					}
					else {
						if (dtaInv != null && !dtaInv.data.fremdschluessel.isContentEqual(dtaZaehlliste.data.fremdschluessel)) {
							// Fremdschluessel abweichend
							bisErstGleich = false;
							ergListeFirst = null;
						}
					}
				}
				
				if (bisErstGleich) {
					if (dtaInv != null && !dtaZaehlliste.data.bezeichnung.isContentEqual(dtaInv.data.bez)) {
						bisErstGleich = false;
						ergListeFirst = null;
					}
				}
				
				// Token ist die ursprüngliche Nummer des Zähllisteneintrags
				lastToken = nummerToInsert;
			}
			// Writes the pair of the last number, including when the loop stopped at the page
			// limit.
			insertSollIstSatz(user, ergListe000, ergListe999, ergListeFirst, dtaInv);
			// With no rows, ergListe000 stays null and the response token is left as it is.
			if (ergListe000 != null) {
				response.token.setContent(lastToken);
			}
			// bei verarbeiteten Sätzen eine 1 zurückgeben, damit der Aufrufer weitermachen kann
			response.count.setContent(durchlaeufe > 0 ? 1 : 0); 
			DtaCountData countData = (DtaCountData) response.getZeile(0);
			countData.count.setContent(durchlaeufe);
			if (response.count.getContent()==0) {
				// Ende der Neuberechnung                                                                                                                      
				journalWorker.add("ABISTAT", "ENDE", sKey.getMandant(), sKey.getBucKr(), workstationIdentifier, 0, "Zählung der Inventur " + sKey.abinummer.toString().trim() + " ist beendet.");
			}
		}
		finally {
			sql.close(rs);
		}
	}

	/**
	 * Ermittelt die Nachbemerkungen der Sollsätze (Gang 000) der Ergebnisliste mit einer Nummer größer als lastNum.
	 */
	private Map<String, String> getNachBemerkungen(final DtaAbiStammPKey dtaAbiStammKey, final String lastNum) throws SQLException {
		Map<String, String> result = new TreeMap<>();
		// Only soll records (gang 000) after lastNum are read. Results are keyed by trimmed
		// number, and blank remarks are left out.
		ResultSet rs = sql.executeQuery("select nummer, nachbemerkung from ergebnisliste where " + dtaAbiStammKey.getWhereString() + " and gangnr=? and nummer>?", new Object[] {dtaAbiStammKey, "000", lastNum} );
		try {
			while (rs.next()) {
				String nummer = rs.getString(1);
				String nachbem = rs.getString(2);
				if (nachbem != null) {
					nachbem = nachbem.trim();
					if (!nachbem.trim().isEmpty())
						result.put(nummer.trim(), nachbem);
				}
			}
		}
		finally {
			sql.close(rs);
		}
		return result;
	}

}
