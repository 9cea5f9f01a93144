package de.ixnovo.Kai;

import de.ixnovo.Basics.B2Utils;
import de.ixnovo.DataItems.B2DataElementItem;
import de.ixnovo.Kai.data.DtaFreeItem;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.data.DtaInvData;
import de.ixnovo.Kai.data.DtaInvPKey;
import de.ixnovo.Kai.data.DtaMandant;
import de.ixnovo.Kai.data.DtaRubrik;
import de.ixnovo.Kai.freeItems.FormelFunctions;
import de.ixnovo.Kai.freeItems.FreeItem;
import de.ixnovo.Kai.freeItems.FreeItemException;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.halloServer.AbstractApplication;
import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.halloServer.messages.B3MessageListener;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Application extends AbstractApplication implements B3MessageListener {
	private AbstractSql sql;
	private ServiceProvider serviceProvider;

	/**
	 * Validates one inventory record for the given target. It stops at the first failure, sets the
	 * message text, usually marks the offending field with 'X' and returns false. oldInvData is
	 * null for a new record, and lookups are repeated only for fields that changed.
	 */
	private boolean validateInvData(User user, DtaInvPKey invPKey, DtaInvData invData, DtaInvPKey oldInvPKey,
			DtaInvData oldInvData, String target, boolean dialogContext) throws FreeItemException, SQLException {
		String stmtStr;

		DtaMandant dtaMandantWork = getMandantHaushalt( invPKey.manHH);

		/* Bezeichnung */
		if (invData.bez.isContentEmpty()) {
			invData.bez.setFAttribut('X');
			setMessageText("Bezeichnung erforderlich.");
			return false;
		}

		// This name is rejected regardless of case and surrounding blanks.
		if (invData.bez.toString().trim().equalsIgnoreCase("unbekanntes Inventargut")) {
			invData.bez.setFAttribut('X');
			setMessageText("Ungültige Bezeichnung \"unbekanntes Inventargut\".");
			return false;
		}

		// Numbers in the template range are validated as templates (Muster) in the else branch
		// below, which skips lock, quantity and free-field checks.
		boolean valueInTemplateRange = Methods.isInTemplateRange(invPKey.nummer.toString());

		if (!valueInTemplateRange) {

			/* Inventarmuster */
			if (!invData.invMuster.isContentEmpty() && (oldInvData==null||!oldInvData.invMuster.isContentEqual(invData.invMuster))) {
				// The field name is switched to "nummer" so that count matches the template
				// against the key column of the inventar table. It is set back to "invMuster"
				// afterwards.
				invData.invMuster.setDbFieldName("nummer");
				if (count("inventar", invPKey.manHH, new B2DataElementItem[] { invData.invMuster }, 0) == 0) {
					invData.invMuster.setFAttribut('X');
					setMessageText("Muster " + invData.invMuster.toString().trim() + " nicht vorhanden.");
					return false;
				}

				invData.invMuster.setDbFieldName("invMuster");
			}

			/* Abgangsdatum */
			if (!invData.datumAbgang.isContentEmpty()) {
				// The dates are compared as internal strings, lexicographically.
				if (invData.datumAbgang.toInternalString().compareTo(invData.datumZugang.toInternalString()) < 0) {
					invData.datumAbgang.setFAttribut('X');
					setMessageText("Datum Abgang liegt vor Datum Zugang.");
					return false;
				}
			}

			/* Haupttyp */
			if (target.equals("IUPN") || oldInvData==null
					|| !invData.hauptTyp.isContentEqual(oldInvData.hauptTyp)
					|| !invData.unterTyp.isContentEqual(oldInvData.unterTyp)
					|| oldInvPKey!=null && !oldInvPKey.isContentEqual(invPKey)) {
				// These checks run for IUPN, new records, a changed type or a changed key. An
				// empty value is allowed only while the mandant/haushalt has no entries in the
				// table; a filled value must exist there.
				if (invData.hauptTyp.isContentEmpty()) {
					if (count("haupttypen", invPKey.manHH, null, 1) > 0) {
						invData.hauptTyp.setFAttribut('X');
						setMessageText("Typ erforderlich.");
						return false;
					}
				} else {
					if (count("haupttypen", invPKey.manHH, new B2DataElementItem[] { invData.hauptTyp }, 1) == 0) {
						invData.hauptTyp.setFAttribut('X');
						setMessageText("Typ " + invData.hauptTyp.toString().trim() + " nicht vorhanden.");
						return false;
					}
				}

				// A subtype is required only if subtypes exist for the chosen main type. A filled
				// subtype must exist under that main type.
				if (invData.unterTyp.isContentEmpty()) {
					if (count("untertypen", invPKey.manHH, new B2DataElementItem[] { invData.hauptTyp }, 1) > 0) {
						invData.unterTyp.setFAttribut('X');
						setMessageText("U-Typ erforderlich.");
						return false;
					}
				} else {
					if (count("untertypen", invPKey.manHH, new B2DataElementItem[] { invData.hauptTyp, invData.unterTyp }, 1) == 0) {
						invData.unterTyp.setFAttribut('X');
						setMessageText("U-Typ " + invData.unterTyp.toString().trim() + " nicht vorhanden.");
						return false;
					}
				}
			}

			/* Organisationseinheit */
			if (oldInvData==null || !invData.orgEinheit.isContentEqual(oldInvData.orgEinheit)
					|| !invData.bereich.isContentEqual(oldInvData.bereich)
					|| oldInvPKey!=null && !oldInvPKey.isContentEqual(invPKey)) {
				// Same pattern as the type check: required only if the lookup table is non-empty,
				// and must exist if filled. Messages use the mandant's own field labels.
				if (invData.orgEinheit.isContentEmpty()) {
					if (count("orgeinheit", invPKey.manHH, null, 1) > 0) {
						invData.orgEinheit.setFAttribut('X');
						setMessageText(dtaMandantWork.data.bezeichnungOrgeinheit.getContent().trim() + " erforderlich.");
						return false;
					}
				} else {
					if (count("orgeinheit", invPKey.manHH, new B2DataElementItem[] { invData.orgEinheit }, 1) == 0) {
						invData.orgEinheit.setFAttribut('X');
						setMessageText(dtaMandantWork.data.bezeichnungOrgeinheit.getContent().trim() + " "
								+ invData.orgEinheit.toString().trim() + " nicht vorhanden.");
						return false;
					}
				}

				if (invData.bereich.isContentEmpty()) {
					if (count("bereich", invPKey.manHH, new B2DataElementItem[] { invData.orgEinheit }, 1) > 0) {
						invData.bereich.setFAttribut('X');
						setMessageText(dtaMandantWork.data.bezeichnungBereich.getContent().trim() + " erforderlich.");
						return false;
					}
				} else {
					if (count("bereich", invPKey.manHH,
							new B2DataElementItem[] { invData.orgEinheit, invData.bereich }, 1) == 0) {
						invData.bereich.setFAttribut('X');
						setMessageText(dtaMandantWork.data.bezeichnungBereich.getContent().trim() + " "
								+ invData.bereich.toString().trim() + " nicht vorhanden.");
						return false;
					}
				}
			}

			/* Standort */
			if (oldInvData==null || !invData.gebaeude.isContentEqual(oldInvData.gebaeude)
					|| !invData.etage.isContentEqual(oldInvData.etage) || !invData.raum.isContentEqual(oldInvData.raum)
					|| oldInvPKey!=null && !oldInvPKey.isContentEqual(invPKey)) {
				if (invData.gebaeude.isContentEmpty()) {
					if (count("gebaeude", invPKey.manHH, null, 1) > 0) {
						invData.gebaeude.setFAttribut('X');
						setMessageText(dtaMandantWork.data.bezeichnungGebaeude.getContent().trim() + " erforderlich.");
						return false;
					}
				} else {
					if (count("gebaeude", invPKey.manHH, new B2DataElementItem[] { invData.gebaeude }, 1) == 0) {
						invData.gebaeude.setFAttribut('X');
						setMessageText(dtaMandantWork.data.bezeichnungGebaeude.getContent().trim() + " "
								+ invData.gebaeude.toString().trim() + " nicht vorhanden.");
						return false;
					}
				}

				if (invData.etage.isContentEmpty()) {
					if (count("etagen", invPKey.manHH, new B2DataElementItem[] { invData.gebaeude }, 1) > 0) {
						invData.etage.setFAttribut('X');
						setMessageText(dtaMandantWork.data.bezeichnungEtage.getContent().trim() + " erforderlich.");
						return false;
					}
				} else {
					if (count("etagen", invPKey.manHH, new B2DataElementItem[] { invData.gebaeude, invData.etage },
							1) == 0) {
						invData.etage.setFAttribut('X');
						setMessageText(dtaMandantWork.data.bezeichnungEtage.getContent().trim() + " "
								+ invData.etage.toString().trim() + " nicht vorhanden.");
						return false;
					}
				}

				if (invData.raum.isContentEmpty()) {
					if (count("raeume", invPKey.manHH, new B2DataElementItem[] { invData.gebaeude, invData.etage }, 1) > 0) {
						invData.raum.setFAttribut('X');
						setMessageText(dtaMandantWork.data.bezeichnungRaum.getContent().trim() + " erforderlich.");
						return false;
					}
				} else {
					if (count("raeume", invPKey.manHH,
							new B2DataElementItem[] { invData.gebaeude, invData.etage, invData.raum }, 1) == 0) {
						invData.raum.setFAttribut('X');
						setMessageText(dtaMandantWork.data.bezeichnungRaum.getContent().trim() + " "
								+ invData.raum.toString().trim() + " nicht vorhanden.");
						return false;
					}
				}
			}

			/* Schutz gegen Inventarsperre */
			if( target.equals("REORG") )
				oldInvData = invData;
			if (target.equals("IUPD") || target.equals("ISUP") || target.equals("ITST")
					|| target.equals("ISTS") || target.equals("REORG")) {
				// Only a change to location, organisation, type or kzAbgang makes a record
				// relevant to a running inventory lock.
				if (oldInvData.gebaeude.toString().equals(invData.gebaeude.toString())
						&& oldInvData.etage.toString().equals(invData.etage.toString())
						&& oldInvData.raum.toString().equals(invData.raum.toString())
						&& oldInvData.orgEinheit.toString().equals(invData.orgEinheit.toString())
						&& oldInvData.bereich.toString().equals(invData.bereich.toString())
						&& oldInvData.hauptTyp.toString().equals(invData.hauptTyp.toString())
						&& oldInvData.unterTyp.toString().equals(invData.unterTyp.toString())
						&& oldInvData.kzAbgang.toString().equals(invData.kzAbgang.toString())) {
					/* keine sperrbedeutsamen Merkmale b2 Inventar verändert */
				} else
					/* sonst: ist Gut für Inventursperre relevant? */
				{
					String abiNummer = checkInventarAgainstAbiBereich(invPKey, invData);
					if (abiNummer != null) {
						setMessageText("Inventargut kann wegen laufender Inventur " + abiNummer.trim()
								+ " nicht geändert werden.");
						return false;
					}
				}

				// A record already assigned to an inventory run (abinummer) may not change applid,
				// anlkey or noaAnlBu while a row for it exists in inventartmp.
				if (!invData.abinummer.isContentEmpty()) {
					if (!oldInvData.applid.isContentEqual(invData.applid) || !oldInvData.anlkey.isContentEqual(invData.anlkey)
							|| !oldInvData.noaAnlBu.isContentEqual(invData.noaAnlBu)) {
						stmtStr = "select count(*) from inventartmp where mandant=? and haushalt=? and abinummer=? and nummer=?";
						ResultSet rs = sql.executeQuery(stmtStr, new Object[] { invPKey.manHH.mandant,
								invPKey.manHH.haushalt, invData.abinummer, invPKey.nummer });
						try {
							if (rs.next()) {
								if (rs.getInt(1) > 0) {
									setMessageText("Inventargut kann wegen laufender Inventur "
											+ invData.abinummer.toString().trim() + " nicht geändert werden.");
									return false;
								}
							}
						} finally {
							sql.close(rs);
						}
					}
				}
			}

			/* Schutz gegen bereits laufende Inventur */
			else if (target.equals("IWRI") || target.equals("IUPI") || target.equals("IUPN")
					|| target.equals("IWRN") || target.equals("CHKI") || target.equals("CHKN")) {

			} else {
				// Targets not named in either list above are treated as new records and checked
				// against running inventories, hence "angelegt" in the message.
				String abiNummer = checkInventarAgainstAbiBereich(invPKey, invData);
				if (abiNummer != null) {
					setMessageText("Inventargut kann wegen laufender Inventur " + abiNummer.trim()
							+ " nicht angelegt werden.");
					return false;
				}
			}

			/* Menge */
			if (target.equals("IWRI") && invData.menge.getContentUnscaled() == 0) {
				invData.menge.myFAttribut = 'X';
				setMessageText("Menge erforderlich.");
				return false;
			}

			if (oldInvData==null || invData.menge.getContentUnscaled() != oldInvData.menge.getContentUnscaled()
					|| !invData.einheit.toString().equals(oldInvData.einheit.toString())
					|| oldInvPKey!=null && !oldInvPKey.isContentEqual(invPKey)) {
				// The unit is checked before the quantity, so a missing unit is reported first. A
				// unit is required only when the quantity is non-zero and units are defined.
				if (invData.menge.getContentUnscaled() != 0 && invData.einheit.isContentEmpty()) {
					if (count("mengeneinheit", invPKey.manHH, null, 1) > 0) {
						invData.einheit.setFAttribut('X');
						setMessageText("Mengeneinheit erforderlich.");
						return false;
					}
				} else if (!invData.einheit.isContentEmpty()) {
					if (count("mengeneinheit", invPKey.manHH, new B2DataElementItem[] { invData.einheit }, 1) == 0) {
						invData.einheit.setFAttribut('X');
						setMessageText("Mengeneinheit " + invData.einheit.toString().trim() + " nicht vorhanden.");
						return false;
					}
				}

				if (invData.menge.getContentUnscaled() == 0) {
					invData.menge.myFAttribut = 'X';
					setMessageText("Menge erforderlich.");
					return false;
				}
			}

			// IWRI and IUPI check the laptoppflichtfeld levels instead of pflichtfeld.
			boolean mayEditLaptopFelder = target.equals("IWRI") || target.equals("IUPI");

			/* Freifelder */
			Map<String, DtaFreeItem> fiDefinitions = getFiDefs(invPKey.manHH, invData.hauptTyp, invData.unterTyp, null);

			// Free-field data is stored compressed. A new record has no old data, so every old
			// value extracts as an empty string.
			String invDatenFIs = B2Utils.decompress(invData.freeItemsData.toString());

			String freeItemsData_old;
			if (oldInvData!=null)
				freeItemsData_old = B2Utils.decompress(oldInvData.freeItemsData.toString());
			else
				freeItemsData_old = "";

			Map<String, DtaRubrik> rubrikten = getRubrikMap(invPKey.manHH);

			// Caches rubric visibility so each rubric's visibility is evaluated at most once per
			// call.
			Map<DtaRubrik, Boolean> visibleRubrics = new HashMap<>();

			// Formulas and value lists are evaluated against a DtaInv built from the key and data
			// under validation.
			DtaInv dtaInv = new DtaInv();
			dtaInv.pKey.copyFrom(invPKey);
			dtaInv.data.copyFrom(invData);
			FormelFunctions formelFunctions = new FormelFunctions(serviceProvider, user, dtaInv);
			for (DtaFreeItem freeItem : fiDefinitions.values()) {
				String fieldName = freeItem.pKey.name.toString().trim();
				DtaRubrik rubrik = rubrikten.get(freeItem.data.rubrik.toString());
				if (rubrik == null) {
					setMessageText("Rubrik " + freeItem.data.rubrik.getContent() + " nicht gefunden!");
					return false;
				}
				// Fields in a rubric flagged as bewegung get no value-list or mandatory check at
				// all.
				if (rubrik.data.bewegung.getContent())
					continue;

				if (freeItem.data.kategorie.toString().trim().equals("Werte")
						|| freeItem.data.kategorie.toString().trim().equals("Werte2")) {
					Map<String, FreeItem> freeItems = new HashMap<>();
					for (Map.Entry<String, DtaFreeItem> entry : fiDefinitions.entrySet())
						freeItems.put(entry.getKey(), new FreeItem(entry.getValue()));
					FreeItem.xmlStringToFreeItems(invData.freeItemsData.toString(), freeItems);
					FreeItem fi = freeItems.get(freeItem.pKey.name.toString().trim());

					if (fi.getKategorie().equals("Werte")) {
						B2DataElementItem itemDefinedInDb = (B2DataElementItem) fi.getDataItem().clone();
						itemDefinedInDb.fromExternalString(fi.getStringValue());

						/* ist der Wert in der Werteliste enthalten? */
						if (!target.equals("IWRI") || fi.isLaptopSyncfeld() || !itemDefinedInDb.isContentEmpty()) {
							Object itemDefinedInList = fi.getWerteVorrat(0, freeItems, formelFunctions);
							// Only a String[] result is checked; any other result type accepts the
							// value.
							if (itemDefinedInList instanceof String[]) {
								String itemAsStringList = "";
								String[] stringList = (String[]) itemDefinedInList;
								boolean found = false;
								for (String s : stringList) {
									itemAsStringList = s;
									B2DataElementItem dEI = (B2DataElementItem) fi.getDataItem().clone();
									dEI.fromExternalString(itemAsStringList);
									// Entries are compared as parsed data items, not raw strings,
									// so formatting differences do not cause a mismatch.
									if (dEI.isContentEqual(itemDefinedInDb)) {
										found = true;
										break;
									}
								}
								if (!found) {
									setMessageText(fi.getName() + ": Wert \"" + fi.getStringValue()
											+ "\" nicht in der Werteliste vorhanden.");
									return false;
								}
							}
						}
					} else if (fi.getKategorie().equals("Werte2")) {
						// Case-insensitive match: formulas containing ANLBU( are not checked
						// against a value list.
						if (!fi.getFormel().matches("(?i).*ANLBU(.*).*")) {
							List<String> fmDbgInfo = new ArrayList<>();
							Object o = fi.getWerteVorrat(0, freeItems, formelFunctions, fmDbgInfo);
							// Any debug output from evaluating the formula is treated as an error,
							// and its first entry becomes the message.
							if (!fmDbgInfo.isEmpty()) {
								setMessageText(fmDbgInfo.get(0));
								return false;
							}
							if (o instanceof String[]) {
								B2DataElementItem itemDefinedInDb = (B2DataElementItem) fi.getDataItem().clone();
								itemDefinedInDb.fromExternalString(fi.getStringValue());
								/* ist der Wert in der Werteliste enthalten? */
								if (!target.equals("IWRI") || fi.isLaptopSyncfeld()
										|| !itemDefinedInDb.isContentEmpty()) {
									String[] stringList = (String[]) o;
									String itemAsStringList = "";
									boolean found = false;
									for (String s : stringList) {
										itemAsStringList = s;
										B2DataElementItem dEI = (B2DataElementItem) fi.getDataItem().clone();
										dEI.fromExternalString(itemAsStringList);
										if (dEI.isContentEqual(itemDefinedInDb)) {
											found = true;
											break;
										}
									}
									if (!found) {
										setMessageText(fi.getName() + ": Wert \"" + fi.getStringValue()
												+ "\" nicht in der Werteliste vorhanden.");
										return false;
									}

								}
							} else if (o instanceof Map<?, ?>) {
								Map fiList = (Map) o;
								String itemAsStringList = fi.getStringValue().trim();
								// An empty value with an empty map passes. Otherwise a null key
								// matches an empty value and other keys are compared trimmed.
								if (!itemAsStringList.equals("") || fiList.size() > 0) {
									boolean found = false;
									for (Object key : fiList.keySet()) {
										if (key == null) {
											if (itemAsStringList.length() == 0) {
												found = true;
												break;
											}
										} else {
											if (key.toString().trim().equals(itemAsStringList)) {
												found = true;
												break;
											}
										}
									}

									if (!found) {
										setMessageText(fi.getName() + ": Wert \"" + fi.getStringValue()
												+ "\" nicht in der Werteliste vorhanden.");
										return false;
									}
								}
							}
						}
					}
				}

				/* PFLICHTFELDPRÜFUNG */
				if (mayEditLaptopFelder && freeItem.data.laptoppflichtfeld.getContent() == 1
						|| !mayEditLaptopFelder && freeItem.data.pflichtfeld.getContent() == 1) {
					// Level 1 means mandatory. Fields in a rubric that evaluates as invisible are
					// not required.
					Boolean b = visibleRubrics.get(rubrik);
					if(b==null) {
						b = Methods.isRubrikSichtbar(formelFunctions, rubrik, fiDefinitions);
						visibleRubrics.put(rubrik, b);
					}
					if(!b)
						continue;

					String freeItemStr_old = FreeItem.extractDataFromXmlString(fieldName, freeItemsData_old).trim();
					String freeItemStr_new = FreeItem.extractDataFromXmlString(fieldName, invDatenFIs).trim();

					/* Feld gilt als nicht gefüllt, wenn der neue Wert der Vorbelegung entspricht */
					FreeItem freeItemObj_old = new FreeItem(freeItem);
					FreeItem freeItemObj_new = (FreeItem) freeItemObj_old.clone();
					freeItemObj_old.setStringValue(freeItemStr_new);
					if (freeItemObj_old.getStringValue().equals(freeItemObj_new.getStringValue())) {
						// Write and check targets always reject an unfilled mandatory field.
						// Update targets reject it only when the stored record already had a
						// value, so older records that never had the field can still be saved.
						// CHCK appears in both lists, and the first list wins.
						if (target.equals("IWRT") || target.equals("IWRI") || target.equals("CHKN")
								|| target.equals("CHCK") || target.equals("IWRN")) {
							setMessageText("Freifeld \"" + freeItem.data.bezeichnung.toString().trim()
									+ "\" muss gefüllt werden.");

							invData.fiNameWithError.setContent(fieldName);
							return false;
						} else if (freeItemStr_old.length() > 0) {
							if (target.equals("IUPD") || target.equals("IUPI")
									|| target.equals("IUPN") || target.equals("CHKI")
									|| target.equals("CHCK")) {
								setMessageText("Freifeld \"" + freeItem.data.bezeichnung.toString().trim()
										+ "\" muss gefüllt werden.");
								invData.fiNameWithError.setContent(fieldName);
								return false;
							}
						}
					}

				} else if (mayEditLaptopFelder && freeItem.data.laptoppflichtfeld.getContent() == 2
						|| !mayEditLaptopFelder && freeItem.data.pflichtfeld.getContent() == 2) {
					/* ein gefülltes Feld wird als Meldung zurückgegeben */
					String freeItemsData_new = FreeItem.extractDataFromXmlString(fieldName, invDatenFIs).trim();
					// Level 2 turns any non-empty value into a rejection that shows the value
					// itself as the message.
					if (freeItemsData_new.length() > 0) {
						setMessageText("Meldung: "+freeItemsData_new);
						return false;
					}
				}
			}

		}
		else { // Muster
			if (invData.hauptTyp.isContentEmpty()) {
				if (count("haupttypen", invPKey.manHH, null, 1) > 0) {
					invData.hauptTyp.setFAttribut('X');
					setMessageText("Typ erforderlich.");
					return false;
				}
			} else {
				if (count("haupttypen", invPKey.manHH, new B2DataElementItem[] { invData.hauptTyp }, 1) == 0) {
					invData.hauptTyp.setFAttribut('X');
					setMessageText("Typ " + invData.hauptTyp.toString().trim() + " nicht vorhanden.");
					return false;
				}
			}

			if (invData.unterTyp.isContentEmpty()) {
				if (count("untertypen", invPKey.manHH, new B2DataElementItem[] { invData.hauptTyp }, 1) > 0) {
					invData.unterTyp.setFAttribut('X');
					setMessageText("U-Typ erforderlich.");
					return false;
				}
			} else {
				if (count("untertypen", invPKey.manHH, new B2DataElementItem[] { invData.hauptTyp, invData.unterTyp }, 1) == 0) {
					invData.unterTyp.setFAttribut('X');
					setMessageText("U-Typ " + invData.unterTyp.toString().trim() + " nicht vorhanden.");
					return false;
				}
			}


			if (invData.einheit.isContentEmpty()) {
				if (count("mengeneinheit", invPKey.manHH, null, 1) > 0) {
					invData.einheit.setFAttribut('X');
					setMessageText("Mengeneinheit erforderlich.");
					return false;
				}
			} else {
				if (count("mengeneinheit", invPKey.manHH, new B2DataElementItem[] { invData.einheit }, 1) == 0) {
					invData.einheit.setFAttribut('X');
					setMessageText("Mengeneinheit " + invData.einheit.toString().trim() + " nicht vorhanden.");
					return false;
				}
			}

			// Templates carry no location, organisation, foreign key, asset link, batch number or
			// disposal data.
			if (!invData.gebaeude.isContentEmpty() || !invData.etage.isContentEmpty() || !invData.raum.isContentEmpty()) {
				setMessageText("Muster dürfen keine Standorte enthalten.");
				return false;
			}

			if (!invData.orgEinheit.isContentEmpty() || !invData.bereich.isContentEmpty()) {
				setMessageText("Muster dürfen keine Org.-Einheiten enthalten.");
				return false;
			}

			if (!invData.fremdschluessel.isContentEmpty()) {
				setMessageText("Muster dürfen keinen Fremdschlüssel enthalten.");
				return false;
			}

			if (!invData.anlkey.isContentEmpty()) {
				setMessageText("Muster dürfen keine Verbindung zur Anlagenbuchhaltung enthalten.");
				return false;
			}

			if (!invData.applid.isContentEmpty()) {
				setMessageText("Muster dürfen keine Anlagennummer enthalten.");
				return false;
			}

			if (!invData.batchnum.isContentEmpty()) {
				setMessageText("Muster dürfen keine Batchnummer enthalten.");
				return false;
			}

			if (!invData.datumAbgang.isContentEmpty()) {
				setMessageText("Muster dürfen kein Abgangsdatum enthalten.");
				return false;
			}

			if (!invData.kzAbgang.isContentEmpty()) {
				setMessageText("Muster dürfen keinen Status enthalten.");
				return false;
			}

			if (!invData.grundabgang.isContentEmpty()) {
				setMessageText("Muster dürfen keinen Abgangsgrund enthalten.");
				return false;
			}
		}

		// This runs for both branches, and only after validation has passed. Without a status the
		// disposal reason is cleared, and unless the status is "A" the disposal date is cleared.
		if(invData.kzAbgang.isContentEmpty())
			invData.grundabgang.setContent("");
		if(!invData.kzAbgang.toString().equals("A"))
			invData.datumAbgang.setContent("");

		return true;
	}

}
