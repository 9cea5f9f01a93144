package de.ixnovo.Kai;
import de.ixnovo.Basics.B2Convert;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.data.DtaAbiStammPKey;
import de.ixnovo.Kai.data.DtaCountData;
import de.ixnovo.Kai.data.DtaErgListe;
import de.ixnovo.Kai.data.DtaErgListePKey;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.data.DtaInvFoto;
import de.ixnovo.Kai.data.DtaInvFotoTmp;
import de.ixnovo.Kai.data.DtaInvPKey;
import de.ixnovo.Kai.data.DtaInvTmp;
import de.ixnovo.Kai.data.DtaRubrik;
import de.ixnovo.Kai.freeItems.FreeItem;
import de.ixnovo.Kai.pojo.Inventar;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.halloServer.AbstractApplication;
import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.halloServer.messages.B3MessageListener;
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * Programmteil für die Anwendung KAI
 */
public class Application extends AbstractApplication implements B3MessageListener{

	private ServiceProvider serviceProvider;
	private AbstractSql sql;
	private JournalWorker journalWorker;

    /**
     * Transfers the selected rows of the result list into inventar in pages of at most 50. Only
     * the first call (empty token) runs the checks for the maximum count, already existing numbers
     * and duplicate foreign keys.
     */
    private void writeErgebnisse(B3MessageQryRequest req, B3MessageQryResponse rsp, String userid) throws Exception {
		B2Protocol.getInstance().startTimer(Level.SEVERE, "writeergebnisse");
		try {
	        DtaAbiStammPKey aKey=(DtaAbiStammPKey)req.sKey;
			ResultSet rs = null, rs2 = null;

			// wird die Inventur beendet, so darf die maximale Anzahl Inventare
			// durch die neu erfassten Anlagen nicht überschritten werden
			if (req.token.isContentEmpty()) {
				// Written once, at the start of the first call of a completion run.
				journalWorker.add("ABISTAT", "ENDE", aKey.getMandant(), aKey.getBucKr(), userid, 0, "Inventur " + aKey.abinummer.toString().trim() + " wird fertiggestellt.");
				rs = sql.executeQuery("select count(*) from ergebnisliste where "
						+ aKey.getWhereString() + " and gangnr='999' and neu='X'",
						aKey);
				int anz = 0;
				try {
					if (rs.next())
						anz = rs.getInt(1);
				} finally {
					sql.close(rs);
				}
				if (anz > 0) {
					int[] anzInv = getMaxInventarCount(aKey.getMandant().trim());
					// The check applies only when two values come back: anzInv[0] plus the new
					// entries must not exceed anzInv[1]. For example, 95 + 10 > 100 is rejected.
					if (anzInv.length == 2 && anzInv[0] + anz > anzInv[1]) {
						throw new Exception("Maximale Anzahl Inventare ("
								+ anzInv[1] + ") erreicht.");
					}
				}
			}

			List<String> inventarReklamationen = new ArrayList<String>();
			// wird die Inventur beendet, so darf sie keine neu erfassten Anlagen
			// enthalten, die es schon gibt
			if (req.token.isContentEmpty()) {
				DtaInvPKey invKey = new DtaInvPKey();
				rs = sql.executeQuery(
						"select "
								+ invKey.getSelectString("i")
								+ " from ergebnisliste e left join inventar i on e.mandant=i.mandant and e.nummer=i.nummer where "
								+ aKey.getWhereString("e")
								+ " and e.gangnr='999' and e.chkfertig='X' and e.neu='X' and not i.nummer is null",
						aKey);
				try {
					while (rs.next()) {
						invKey.setContent(rs);
						inventarReklamationen.add(invKey.nummer.toString());

						// Each new entry that already exists is deselected and its gang 999
						// location is cleared before the exception below is thrown, so every
						// affected entry is reset, not only the first.
						if (sql.executeUpdate(
								"update ergebnisliste set chkfertig=' ', chkauswahl=' ' where " + aKey.getWhereString() +" and nummer=?",
								aKey, invKey.nummer) == 0)
							throw new Exception("Fehler beim Beenden der Inventur.");

						if (sql.executeUpdate(
								"update ergebnisliste set gebaeude=?, etage=?, raum=?, menge=0, userid=?, zeitstempel=? where "+aKey.getWhereString()+" and gangnr='999' and nummer=?",
								"", "", "", "", "", aKey, invKey.nummer) == 0)
							throw new Exception("Fehler beim Beenden der Inventur.");
					}
				} finally {
					sql.close(rs);
				}
			}

			if (inventarReklamationen.size() > 0) {
				StringBuffer buffer = new StringBuffer();
				if (inventarReklamationen.size() == 1)
					buffer.append("Das neu erfasste Inventar " + inventarReklamationen.get(0) + " ist bereits vorhanden.");
				else {
					buffer.append(new Integer(inventarReklamationen.size()).toString()
							+ " neu erfasste Inventare sind bereits vorhanden:\n\n");
					// At most five numbers are listed. With 8 duplicates, 5 are listed followed by
					// " und 3 weitere...".
					for (int i = 0; i < 5; i++)
						if (i < inventarReklamationen.size())
							buffer.append(inventarReklamationen.get(i) + "\n");
					if (inventarReklamationen.size() > 5)
						buffer.append(" und " + (inventarReklamationen.size() - 5)
								+ " weitere...");
				}
				buffer.append("\n");
				throw new Exception(buffer.toString());
			}

			// wird die Inventur beendet, so dürfen die Fremdschlüssel nicht mehrfach
			// vorkommen
			if (req.token.isContentEmpty()) {
				// Empty foreign keys are stored as 50 blanks and are excluded by this comparison.
				// The first duplicate found aborts the call.
				rs = sql.executeQuery(
						"select fremdschluessel, count(*) from ergebnisliste where "
								+ aKey.getWhereString()
								+ " and gangnr='999' and chkignore=' '"
								+ " and fremdschluessel<>? group by fremdschluessel",
						aKey, B2Convert.fill("", 50));
				try {
					while (rs.next()) {
						String fs = rs.getString(1);
						int count = rs.getInt(2);
						if (count > 1) {
							DtaErgListePKey eKey = new DtaErgListePKey();
							rs2 = sql
									.executeQuery(
											"select "
													+ eKey.getSelectString()
													+ " from ergebnisliste where "
													+ aKey.getWhereString()
													+ " and gangnr='999' and chkignore=' '"
													+ " and fremdschluessel=?", aKey, fs);
							try {
								if (rs2.next()) {
									eKey.setContent(rs2);
									throw new Exception("Inventar "
											+ eKey.gangnr.toString() + "/"
											+ eKey.nummer.toString().trim()
											+ ": Fremdschlüssel " + fs.trim()
											+ " wird mehrfach verwendet.");
								} else
									throw new Exception("Fremdschlüssel " + fs.trim()
											+ " wird mehrfach verwendet.");
							} finally {
								sql.close(rs2);
							}
						}
					}
				} finally {
					sql.close(rs);
				}

				// A foreign key that inventarfremd already assigns to a different number also
				// counts as a duplicate. Every grouped row has a count of at least 1.
				rs = sql.executeQuery(
						"select i.nummer, i.fremdschluessel, count(*) from inventarfremd i join ergebnisliste e on i.mandant=e.mandant and i.fremdschluessel=e.fremdschluessel and "
								+ "e.gangnr='999' and chkignore=' '"
								+ " and i.nummer<>e.nummer where "
								+ aKey.getWhereString("e") + " group by i.nummer, i.fremdschluessel",
						aKey);
				try {
					while (rs.next()) {
						String fs = rs.getString(2);
						int count = rs.getInt(3);
						if (count > 0) {
							DtaErgListePKey eKey = new DtaErgListePKey();
							rs2 = sql
									.executeQuery(
											"select "
													+ eKey.getSelectString()
													+ " from ergebnisliste where "
													+ aKey.getWhereString()
													+ " and gangnr='999' and chkignore=' '"
													+ " and fremdschluessel=?", aKey, fs);
							try {
								if (rs2.next()) {
									eKey.setContent(rs2);
									throw new Exception("Inventar "
											+ eKey.gangnr.toString() + "/"
											+ eKey.nummer.toString().trim()
											+ ": Fremdschlüssel " + fs.trim()
											+ " wird mehrfach verwendet.");
								} else
									throw new Exception("Fremdschlüssel " + fs.trim()
											+ " wird mehrfach verwendet.");
							} finally {
								sql.close(rs2);
							}
						}
					}
				} finally {
					sql.close(rs);
				}
			}

			// Bemerkungen nach Reklamation ermitteln
			Map<String, String> nachMap = getNachBemerkungen(aKey, B2Convert.fill(req.token.toString(),30));

			User user = getUser(aKey.manHH.mandant.toString().trim(), userid);

			// nun alle ausgewählten Ergebnisse übernehmen
	        DtaErgListe eData=new DtaErgListe();
			rs = sql.executeQuery(
					"select "
							+ eData.getSelectString()
							+ " from ergebnisliste where "
							+ aKey.getWhereString()
							+ " and chkauswahl='X' and chkignore=' '"
							+ " and nummer>? order by nummer, gangnr", aKey, B2Convert.fill(req.token.toString(),30));
			int rec=0;
			try {
				while (rs.next()) {
					// The counter reaches 51 when a 51st row exists; the loop then stops before
					// setContent, so eData still holds the 50th row and the token below names the
					// last row actually written.
					rec++;
					// höchstens 50 Sätze pro Aufruf
					if (rec>50)
						break;
	                eData.setContent(rs);

					DtaInvTmp itData = new DtaInvTmp();
					itData.pKey.gangkey.abikey.copyFrom(eData.pKey.abikey);
					itData.pKey.gangkey.gangnr.copyFrom(eData.pKey.gangnr);
					itData.pKey.nummer.copyFrom(eData.pKey.nummer);
					ResultSet rsIT = sql.executeQuery(
							"select " + itData.data.getSelectString()
									+ " from inventartmp where "
									+ itData.pKey.getWhereString(), itData.pKey);
					try {
						DtaInv iData = new DtaInv();
						iData.pKey.manHH.copyFrom(eData.pKey.abikey.manHH);
						iData.pKey.nummer.copyFrom(eData.pKey.nummer);
						ResultSet rsInv = sql.executeQuery("select " + iData.data.getSelectString()+" from inventar_view where "+iData.pKey.getWhereString(), iData.pKey);
						try {
							DtaInv mData=new DtaInv();
							mData.pKey.manHH.copyFrom(eData.pKey.abikey.manHH);
							mData.pKey.nummer.copyFrom(eData.pKey.nummer);
							// Master data, free items and the photo are taken over only when a
							// temporary record exists for this gang and number.
							boolean zugang = rsIT.next();
							if (zugang)
								itData.data.setContent(rsIT);

				            DtaInvFotoTmp fotoItData=new DtaInvFotoTmp();
				            fotoItData.pKey.copyFrom(itData.pKey);
				            boolean withFoto=false, hasPhoto=false;
				            ResultSet rsFotoTmp = sql.executeQuery("select " + fotoItData.data.getSelectString()
				            		+ " from inventarfototmp where "
				            		+ fotoItData.pKey.getWhereString(), fotoItData.pKey);
				            try {
				            	withFoto=rsFotoTmp.next();
				            	if (withFoto) {
				            		byte[] photo=rsFotoTmp.getBytes(1);
				            		// A row with a null or empty image counts as no new photo.
				            		if (photo != null && photo.length > 0) {
					            		fotoItData.data.daten.setByteContent(photo);
					            		hasPhoto=true;
				            		}
				            	}
	        				} finally {
	        					sql.close(rsFotoTmp);
	        				}

							// If the number already exists in inventar_view, the record is
							// updated; otherwise a new one is inserted.
							boolean update=rsInv.next();
							if (update) {
								iData.data.setContent(rsInv);
								mData.data.copyFrom(iData.data);
			            	}
			            	mData.data.kzAbgang.copyFrom(eData.data.chkabgang);
							// With "U" only kzAbgang is taken from the list. Foreign key,
							// location, quantity and disposal data stay as they are.
							if (!eData.data.chkabgang.toString().equals("U")) {
								mData.data.fremdschluessel.copyFrom(eData.data.fremdschluessel);
								if (eData.data.chkabgang.toString().equals("A")) {
									// ohne Standort wird der Standort aus Gang 000 übernommen
									if (eData.data.gebaeude.isContentEmpty()) {
										DtaErgListe e2Data=new DtaErgListe();
										e2Data.copyFrom(eData);
										e2Data.pKey.gangnr.setContent("000");
										ResultSet rs3 = sql.executeQuery("select " + e2Data.getSelectString()+" from ergebnisliste where "+e2Data.pKey.getWhereString(), e2Data.pKey);
										try {
											if (rs3.next()) {
												e2Data.setContent(rs3);
												eData.data.gebaeude.copyFrom(e2Data.data.gebaeude);
												eData.data.etage.copyFrom(e2Data.data.etage);
												eData.data.raum.copyFrom(e2Data.data.raum);
											}
										} finally {
											sql.close(rs3);
										}
									}
									// Disposal is dated today unless the temporary record brings
									// its own reason; in that case its date is used when it is
									// set.
									mData.data.datumAbgang.setContent(new SimpleDateFormat("yyyyMMdd").format(new Date()));
									if (itData.data.grundabgang.isContentEmpty())
										mData.data.grundabgang.setContent("Abgang durch Inventur "+eData.pKey.abikey.abinummer.toString());
									else {
										mData.data.grundabgang.copyFrom(itData.data.grundabgang);
										if (!itData.data.datumAbgang.isContentEmpty())
											mData.data.datumAbgang.copyFrom(itData.data.datumAbgang);
									}
								} else if (eData.data.chkabgang.isContentEmpty()) {
									mData.data.datumAbgang.setContent("");
									mData.data.grundabgang.setContent("");
								} else {
									mData.data.datumAbgang.setContent("");
									mData.data.grundabgang.copyFrom(itData.data.grundabgang);
								}
			            		mData.data.gebaeude.copyFrom(eData.data.gebaeude);
			            		mData.data.etage.copyFrom(eData.data.etage);
			            		mData.data.raum.copyFrom(eData.data.raum);
		            			// For a disposal the stored quantity and unit are kept.
		            			if (!eData.data.chkabgang.toString().equals("A")) {
		            				mData.data.menge.copyFrom(eData.data.menge);
		            				mData.data.einheit.copyFrom(eData.data.einheit);
		            			}
								if (zugang) {
									mData.data.hauptTyp.copyFrom(itData.data.hauptTyp);
									mData.data.unterTyp.copyFrom(itData.data.unterTyp);
									mData.data.orgEinheit.copyFrom(itData.data.orgEinheit);
									mData.data.bereich.copyFrom(itData.data.bereich);
									mData.data.invMuster.copyFrom(itData.data.invMuster);
									mData.data.bez.copyFrom(itData.data.bez);
									mData.data.beschreib.copyFrom(itData.data.beschreib);
									mData.data.datumZugang.copyFrom(itData.data.datumZugang);
									mData.data.noaAnlBu.copyFrom(itData.data.noaAnlBu);
									mData.data.applid.copyFrom(itData.data.applid);
									mData.data.anlkey.copyFrom(itData.data.anlkey);
									mData.data.batchnum.copyFrom(itData.data.batchnum);
									mData.data.iskoppelnummer.copyFrom(itData.data.iskoppelnummer);
									// FreeItems zusammenbacken
									Map<String, FreeItem> fiMapTarget=getFiMap(mData.pKey.manHH, mData.data.hauptTyp, mData.data.unterTyp, null);
									// erzeugen mit Default-Werten laut Anlagentyp
									FreeItem.xmlStringToFreeItems(mData.data.freeItemsData.toString(), fiMapTarget);
									// The source starts from the same defaults and is then
									// overlaid with the temporary data. Its values are copied back
									// by name, so fields missing in the temporary data keep their
									// defaults.
									Map<String, FreeItem> fiMapSource=B2Utils.deepCopyMap(fiMapTarget);
									// mit Daten aus itData ergänzen
									FreeItem.xmlStringToFreeItems(itData.data.freeItemsData.toString(), fiMapSource);
									for (FreeItem fiS : fiMapSource.values()) {
										FreeItem fiT=fiMapTarget.get(fiS.getName());
										fiT.setStringValue(fiS.getStringValue());
									}
									// als XML in mData stopfen
									Map<String, DtaRubrik> rubrikMap = getRubrikMap(mData.pKey.manHH);
									mData.data.freeItemsData.setContent(FreeItem.freeItemsToXMLString(fiMapTarget, rubrikMap));

									mData.data.withFoto.setContent(hasPhoto);
								}
							}
							mData.data.datumLetzteInventur.setContent(new SimpleDateFormat("yyyyMMdd").format(new Date()));
							updateFormelFelder(user, mData.pKey, mData.data, null, true);
							updateSuchFelder(mData.pKey, mData.data);
							// The foreign key is written separately by
							// insertOrUpdateFremdschluessel after the update or insert.
							mData.data.fremdschluessel.setDbFieldName(null);
							if (update) {
								// Date and user of the status change are set only when kzAbgang
								// actually changes.
								if (!iData.data.kzAbgang.isContentEqual(mData.data.kzAbgang)) {
									mData.data.datumStatusAenderung.setContent(new SimpleDateFormat("yyyyMMdd").format(new Date()));
									mData.data.useridStatusAenderung.fromExternalString(user.getUserid());
								}
								Inventar inventar = (Inventar) PojoConverter.convertToPojo(mData, new Inventar());
								try {
									// Errors from this service are only logged; the inventory
									// update continues.
									serviceProvider.getAnlagenService().verschrottung(user, inventar);
								}
								catch (ServiceException e) {
									B2Protocol.getInstance().printError(e);
								}

								// History is written only when exactly one row was changed.
								if (sql.executeUpdate(
										"update inventar set "
												+ mData.data.getUpdateString()
												+ " where "
												+ mData.pKey.getWhereString(),
										mData.data, mData.pKey) == 1) {
									// Historie
									writeHistorie("IUPI", null, mData.pKey, mData.data, iData.data,user,
											"Inventur " + eData.pKey.abikey.abinummer.toString(),
											eData.data.zaehlbemerkung1.toString(),
											eData.data.zaehlbemerkung2.toString(),
											nachMap.get(eData.pKey.nummer.toString().trim()));
								}

								insertOrUpdateFremdschluessel("IUPD", mData.pKey, mData.data);
							} else {
								mData.data.datumErfassung.setContent(new SimpleDateFormat("yyyyMMdd").format(new Date()));
								if (sql.executeUpdate(
										"insert into inventar "
												+ mData.getInsertString(),
										mData) == 1) {
									// Historie
									writeHistorie("IWRI", null, mData.pKey, mData.data, null,user,
											"Inventur " + eData.pKey.abikey.abinummer.toString(),
											eData.data.zaehlbemerkung1.toString(),
											eData.data.zaehlbemerkung2.toString(),
											nachMap.get(eData.pKey.nummer.toString().trim()));
								}

								insertOrUpdateFremdschluessel("IWRT", mData.pKey, mData.data);
							}

							// Bilder behandeln
							if (zugang) {
								DtaInvFoto itfData=new DtaInvFoto();
								itfData.pKey.manHH.copyFrom(eData.pKey.abikey.manHH);
								itfData.pKey.nummer.copyFrom(eData.pKey.nummer);
								// existiert schon ein Bild zu der Inventarnummer?
								ResultSet rsF = sql.executeQuery("select " + itfData.data.getSelectString()
										+ " from inventarfoto where "
										+ itfData.pKey.getWhereString(), itfData.pKey);
								boolean zugangFoto = rsF.next();
								try {
									DtaInvFoto mfData=new DtaInvFoto();
									mfData.pKey.manHH.copyFrom(eData.pKey.abikey.manHH);
									mfData.pKey.nummer.copyFrom(eData.pKey.nummer);
									if (zugangFoto) {
										byte[] bytes=rsF.getBytes(1);
										itfData.data.daten.setByteContent(bytes);
										mfData.data.copyFrom(itfData.data);
										// A stored photo with no bytes is treated as absent.
										zugangFoto = bytes != null && bytes.length > 0;
									}
									// With "U" the stored photo is kept, so an update rewrites the
									// same bytes.
									if (!eData.data.chkabgang.toString().equals("U") && hasPhoto)
										mfData.data.copyFrom(fotoItData.data);
									// Stored and new photo: update. Stored only: delete. New only:
									// insert. Neither: nothing is written.
									if (zugangFoto && hasPhoto) {
						        		sql.executeUpdate("update inventarfoto set "
						        					+ mfData.data.getUpdateString()
													+ " where "
													+ mfData.pKey.getWhereString(), mfData.data.daten.getByteContent(), mfData.pKey);
										writeHistorie("FERT", mfData.pKey, userid, "Foto wurde geändert.");
									} else {
										if (zugangFoto) {
											sql.executeUpdate("delete from inventarfoto where "
													+ mfData.pKey.getWhereString(), mfData.pKey);
											writeHistorie("FERT", mfData.pKey, userid, "Foto wurde gelöscht.");
										} else if (hasPhoto) {
											sql.executeUpdate("insert into inventarfoto "+ mfData.getInsertString(), mfData.pKey, mfData.data.daten.getByteContent());
											writeHistorie("FERT", mfData.pKey, userid, "Foto wurde eingefügt.");
										}
									}
								} finally {
									sql.close(rsF);
								}
							}
						} finally {
							sql.close(rsInv);
						}
					} finally {
						sql.close(rsIT);
					}
				}

				// in der Antwort wird die zuletzt bearbeitete Inventarnummer gesetzt;
				// count 0 bedeutet, dass nichts mehr zu bearbeiten ist
				rsp.token.setContent( eData.pKey.nummer.toString() );
				// count is 1 as long as rows were processed; the client keeps calling until it
				// receives 0, which also writes the final journal entry.
				rsp.count.setContent( rec > 0 ? 1 : 0 );
				DtaCountData cData = (DtaCountData)rsp.getZeile(0);
				cData.count.setContent(rec);

				if (rsp.count.getContent() == 0) {
					journalWorker.add("ABISTAT", "ENDE", aKey.getMandant(), aKey.getBucKr(), userid, 0, "Inventur " + aKey.abinummer.toString().trim() + " ist fertiggestellt.");
				}
			} finally {
				sql.close(rs);
			}
		} finally {
			// The timer is stopped even when a check or a write throws.
			B2Protocol.getInstance().stopTimer(Level.SEVERE, "writeergebnisse");
		}
	}

}
