package de.ixnovo.Kai;

import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.Basics.B2Convert;
import de.ixnovo.DataItems.B2DataElementItem;
import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.DataItems.B3AbstractDataGroupItem;
import de.ixnovo.Kai.cache.EtageCache;
import de.ixnovo.Kai.cache.RaumCache;
import de.ixnovo.Kai.data.DtaEtageData;
import de.ixnovo.Kai.data.DtaEtagePKey;
import de.ixnovo.Kai.data.DtaGebaeudePKey;
import de.ixnovo.Kai.data.DtaMandant;
import de.ixnovo.Kai.data.DtaMandantPKey;
import de.ixnovo.Kai.data.DtaPerm;
import de.ixnovo.Kai.data.DtaRaum;
import de.ixnovo.Kai.data.DtaRaumPKey;
import de.ixnovo.halloServer.AbstractApplication;
import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.halloServer.messages.B3MessageGetRequest;
import de.ixnovo.halloServer.messages.B3MessageListener;
import de.ixnovo.halloServer.messages.B3MessagePutRequest;
import de.ixnovo.halloServer.messages.B3MessagePutResponse;
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;
import java.lang.reflect.InvocationTargetException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.TreeMap;

public class Application extends AbstractApplication implements B3MessageListener {

	/**
	 * The cache names come from the cache classes' simple names, so renaming those classes changes
	 * the keys passed to incCacheVersion.
	 */
	public final static String ETAGE_CACHENAME = EtageCache.class.getSimpleName();
	public final static String RAUM_CACHENAME = RaumCache.class.getSimpleName();

	private AbstractSql sql = null;
	private JournalWorker journalWorker = null;

	////////////////// TABLE ETAGE ///////////////

	/**
	 * Etagen anlegen, ändern und löschen
	 */
	@SuppressWarnings("unchecked")
	private B2DataItem etaput(B2ByteBuffer my_buffp, String my_request, String my_auth) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, SQLException {

		B3AbstractDataGroupItem my_itemp = null;

		// Request/Key
		B3MessagePutRequest my_putreqp = MessageFactory.newPutReq(MessageFactory.putEtaReq, this);
		B3MessagePutResponse my_putrespp =  MessageFactory.newPutResp(MessageFactory.putEtaResp);
		my_putreqp.liesDich(my_buffp); 
		// The response echoes the request data, so error returns still carry the sent record.
		my_putrespp.data.copyFrom(my_putreqp.getDataZeile(0));

		//--------------------------------------------------------------------
		// Parametercheck
		DtaEtagePKey my_pkp = (DtaEtagePKey) my_putreqp.getPKeyZeile(0);
		DtaEtageData my_datap = (DtaEtageData) my_putreqp.getDataZeile(0);

		// Mandantdaten schnappen
		DtaMandant my_mandp   = getMandantHaushalt(my_pkp.gebaeudeKey.manHH);

		// Return code 99 marks failed input or existence checks, 90 an active inventory
		// protection, 96 a missing etage and 98 an unknown request.
		if ((my_request.equals("IWRT")) 
				|| (my_request.equals("IUPD"))) {

			// Etage angegeben?
			if (my_pkp.etage.isContentEmpty()) {
				setReturnCode(99);
				setMessageText ( my_mandp.data.bezeichnungEtage.getContent().trim() + " erforderlich.");
				return my_putrespp;	
			}

			// Bezeichnung angegeben?
			if (my_datap.bezeichnung.isContentEmpty()) {
				setReturnCode(99);
				setMessageText ( "Bezeichnung erforderlich.");
				return my_putrespp;	
			}

		} else if (my_request.equals("ADEL")) {

			//--------------------------------------------------------------------
			// Berechtigung fuer alle Raeume der Etage pruefen
			// (Haushalt 0000: Raeume aller Haushalte)
			ResultSet my_raeume;
			// Haushalt "0000" is checked against rooms of every haushalt. Any other haushalt only
			// covers its own rooms.
			if (my_pkp.getBucKr().equals("0000")) {
				my_raeume = sql.executeQuery("select " + new DtaRaum().getSelectString() +
						" from raeume where mandant=? and gebaeude=? and etage=?",
						new Object[]{my_pkp.getMandant(),
								my_pkp.gebaeudeKey.gebaeude.toString(),
								my_pkp.etage.toString()});
			} else {
				my_raeume = sql.executeQuery("select " + new DtaRaum().getSelectString() +
						" from raeume where mandant=? and haushalt=? and gebaeude=? and etage=?",
						new Object[]{my_pkp.getMandant(),
								my_pkp.getBucKr(),
								my_pkp.gebaeudeKey.gebaeude.toString(),
								my_pkp.etage.toString()});
			}
			try {
				TreeMap<String, DtaPerm> my_permMap = getPermissionMap(my_pkp.getMandant(), my_auth);
				while (my_raeume.next()) {
					DtaRaum raum = new DtaRaum();
					raum.setContent(my_raeume);
					// Permission is looked up from each room's own haushalt. One room without
					// p_config blocks the whole deletion before anything is changed.
					DtaPerm my_perm = getPerm(my_permMap, raum.pKey.etageKey.gebaeudeKey.manHH);
					if (my_perm == null || my_perm.data.p_config.isContentZero()) {
						setReturnCode(99);
						setMessageText ( "Keine Berechtigung zum Löschen des Raums " + raum.getBucKr().trim()
								+ "/" + raum.pKey.etageKey.gebaeudeKey.gebaeude.toString().trim()
								+ "/" + raum.pKey.etageKey.etage.toString().trim()
								+ "/" + raum.pKey.raum.toString().trim() + ".");
						return my_putrespp;
					}
				}
			} finally {
				// The result set is closed even when the loop returns early on a missing
				// permission.
				sql.close(my_raeume);
			}

		}

		//--------------------------------------------------------------------
		// Inventurbereichschutz Eltern
		if (my_request.equals("IWRT")) {

			// Gebaeude muss vorhanden sein
			if (count2("gebaeude", my_pkp.gebaeudeKey.manHH, new B2DataElementItem[] {	my_pkp.gebaeudeKey.gebaeude },
					false, BuckreisEnum.BUKREISVATER) == 0) {
				setReturnCode(99);
				setMessageText ( my_mandp.data.bezeichnungGebaeude.getContent().trim() + " "
						+ my_pkp.gebaeudeKey.gebaeude.toString().trim()
						+ " nicht vorhanden.");
				return my_putrespp;
			}

			// Eine Etage darf es nicht geben
			if (count2("etagen", my_pkp.gebaeudeKey.manHH, new B2DataElementItem[] {  my_pkp.gebaeudeKey.gebaeude,
					my_pkp.etage
			}, false, BuckreisEnum.BUKREISKINDER, BuckreisEnum.BUKREISVATER) > 0) {
				setReturnCode(99);
				setMessageText ( my_mandp.data.bezeichnungEtage.getContent().trim() + " "
						+ my_pkp.etage.toString().trim()  + " existiert bereits.");
				return my_putrespp;
			}

			// Parents Bereichsschutz nicht verletzt?
			String evtOrt = checkGebaeudeAgainstAbiBereich (my_pkp.gebaeudeKey);
			if (evtOrt != null) {
				setReturnCode(90);
				setMessageText (
						my_mandp.data.bezeichnungEtage.getContent().trim() + " kann wegen Inventur "
								+ evtOrt.trim() + " nicht angelegt werden.");
				return my_putrespp;
			}

		} // new

		//--------------------------------------------------------------------
		// Los
		if (my_request.equals("IWRT")) {

			//--------------------------------------------------------------------
			// Eintragen
			sql.executeUpdate("insert into etagen " + my_putreqp.getInsertString(), new Object[] { my_putreqp });

			//--------------------------------------------------------------------
			// Rueckmeldung
			setMessageText (
					my_mandp.data.bezeichnungEtage.getContent().trim() + " "
							+ my_pkp.etage.toString().trim() + " angelegt."
					);

			//--------------------------------------------------------------------
			// Auftrag an Jounal-Worker
			journalWorker.add(  "ETAPUT",
					my_request,
					my_pkp.getMandant(),
					my_pkp.getBucKr(),
					my_auth,
					my_pkp,
					null,
					my_datap,
					0,
					getMessageText());

			// trigger changed tables
			incCacheVersion(my_pkp.getMandant(), ETAGE_CACHENAME, true);

			//--------------------------------------------------------------------
			// Ende

			return(my_putrespp);
		}

		//--------------------------------------------------------------------
		// Update
		if (my_request.equals("IUPD")) {

			//--------------------------------------------------------------------
			// Lesen des Vorgaenger-Datensatzes zu Journal-Zwecken
			my_itemp = get("etagen", my_pkp, my_datap.getClass()); 

			//--------------------------------------------------------------------
			// Update
			if (sql.executeUpdate(
					"update etagen set " + my_putreqp.getDataZeile(0).getUpdateString() + " where " + my_pkp.getWhereString(),
					new Object[]{my_datap, my_pkp}) > 0) {

				//--------------------------------------------------------------------
				// Rueckmeldung
				setMessageText (
						my_mandp.data.bezeichnungEtage.getContent().trim() + " "
								+ my_pkp.etage.toString().trim() + " geändert."
						);
			} else {
				setMessageText (
						my_mandp.data.bezeichnungEtage.getContent().trim() + " "
								+ my_pkp.etage.toString().trim() + " nicht vorhanden."
						);				
				// Nothing is journaled and no cache version is bumped when the update touched no
				// row.
				setReturnCode(96);
				return my_putrespp;
			}

			//--------------------------------------------------------------------
			// Auftrag an Jounal-Worker
			journalWorker.add(  "ETAPUT",
					my_request,
					my_pkp.getMandant(),
					my_pkp.getBucKr(),
					my_auth,
					my_pkp,
					my_itemp,
					my_datap,
					0,
					getMessageText());

			// trigger changed tables
			incCacheVersion(((DtaEtagePKey)my_putreqp.getPKeyZeile(0)).getMandant(), ETAGE_CACHENAME, true);

			return(my_putrespp);
		}

		//--------------------------------------------------------------------
		// Loeschen
		if ((my_request.equals("IDEL")) 
				|| (my_request.equals("ADEL"))
				|| (my_request.equals("ADET"))) {

			//--------------------------------------------------------------------
			// Vorhanden? Noch abhaengige Daten?
			long my_count = count2("etagen", my_pkp.gebaeudeKey.manHH, new B2DataElementItem[] {  my_pkp.gebaeudeKey.gebaeude,
					my_pkp.etage
			}, false);
			if (my_count == 0) {
				setMessageText ( my_mandp.data.bezeichnungEtage.getContent().trim() + " "
						+ my_pkp.etage.toString().trim() + " nicht vorhanden."
						);				
				setReturnCode(96);
				return my_putrespp;
			}
			// The child checks only run when exactly one etage matched.
			if (my_count == 1) {
				my_count = getDiffCountForChilds("etagen", "inventar", my_pkp.gebaeudeKey.manHH, new B2DataElementItem[] {  my_pkp.gebaeudeKey.gebaeude,
						my_pkp.etage
				});
				if (my_count > 0) {
					// Code 1 is returned when inventory items still exist. This applies to IDEL,
					// ADEL and ADET alike.
					setReturnCode(1);
					if (my_count == 1) {
						setMessageText ( "Für " + my_mandp.data.bezeichnungEtage.getContent().trim() + " "
								+ my_pkp.etage.toString().trim() + " existiert noch ein Inventargut."
								);
					} else {
						setMessageText ( "Für " + my_mandp.data.bezeichnungEtage.getContent().trim() + " "
								+ my_pkp.etage.toString().trim() + " existieren noch " + my_count + " Inventargüter."
								);						
					}
					return my_putrespp;
				}
				// Only IDEL refuses when rooms remain (code 2). ADEL deletes those rooms below,
				// and ADET deletes nothing.
				if (my_request.equals("IDEL")) {
					my_count = getDiffCountForChilds("etagen", "raeume", my_pkp.gebaeudeKey.manHH, new B2DataElementItem[] {  my_pkp.gebaeudeKey.gebaeude,
							my_pkp.etage
					});
					if (my_count > 0) {
						setReturnCode(2);
						if (my_count == 1) {
							setMessageText ( "Für " + my_mandp.data.bezeichnungEtage.getContent().trim() + " "
									+ my_pkp.etage.toString().trim() + " existiert noch " + my_count			+ " " + my_mandp.data.bezeichnungRaum.getContent().trim()
									+ "." );	
						} else {							
							setMessageText ( "Für " + my_mandp.data.bezeichnungEtage.getContent().trim() + " "
									+ my_pkp.etage.toString().trim() + " existieren noch " + my_count			+ " " + my_mandp.data.bezeichnungRaeume.getContent().trim()
									+ "." );							
						}
						return my_putrespp;
					}
				}
			}

			//--------------------------------------------------------------------
			// Inventurbereichsschutz
			String evtOrt = checkEtageAgainstAbiBereich (my_pkp);
			// The inventory protection check comes after the child checks, so child errors are
			// reported first.
			if (evtOrt != null) {
				setReturnCode(90);
				setMessageText (
						my_mandp.data.bezeichnungEtage.getContent().trim() + " kann wegen Inventur nicht gelöscht werden.");
				return my_putrespp;
			}

			//--------------------------------------------------------------------
			// Los

			// Bei ADET wird nichts geloescht
			if( ! my_request.equals("ADET") ) {

				//--------------------------------------------------------------------
				// Loeschen
				sql.executeUpdate(
						"delete from etagen where " + my_pkp.getWhereString(),
						new Object[]{my_pkp});

				//--------------------------------------------------------------------
				// Rueckmeldung
				setMessageText (
						my_mandp.data.bezeichnungEtage.getContent().trim() + " "
								+ my_pkp.etage.toString().trim() + " gelöscht."
						);

				//--------------------------------------------------------------------
				// Auftrag an Jounal-Worker
				journalWorker.add(  "ETAPUT",
						my_request,
						my_pkp.getMandant(),
						my_pkp.getBucKr(),
						my_auth,
						my_pkp,
						my_datap,
						null,
						0,
						getMessageText());

				// Sofort Unterobjekte loeschen ?
				if (my_request.equals("ADEL")) {

					//--------------------------------------------------------------------
					// Lesen des Vorgaenger-Datensaetze zu Journal-Zwecken (Gib alle Raeume aus)
					List<DtaRaum> listRaum = (List<DtaRaum>) query("raeume", my_pkp.gebaeudeKey.manHH, DtaRaum.class, new B2DataElementItem[] {	my_pkp.gebaeudeKey.gebaeude, my_pkp.etage }, 
							BuckreisEnum.BUKREISKINDER);

					DtaRaumPKey my_raumkey;

					// alles in Etage loeschen
					delete("raeume", my_pkp.gebaeudeKey.manHH, new B2DataElementItem[] {	my_pkp.gebaeudeKey.gebaeude, my_pkp.etage }, 
							BuckreisEnum.BUKREISKINDER);

					// jeder Raum bekommt einen Journaleintrag
					for (DtaRaum raum : listRaum) {

						my_raumkey = (DtaRaumPKey)raum.pKey;

						// Each room gets its own RAUPUT entry, carrying the old data and null new
						// data.
						journalWorker.add(  "RAUPUT",
								my_request,
								my_raumkey.getMandant(),
								my_raumkey.getBucKr(),
								my_auth,
								my_raumkey,
								raum.data,
								null,
								0,
								"Raum " + my_raumkey.raum.toString().trim() + " gelöscht.");

					}

					// The room cache version is raised only when rooms were actually removed.
					incCacheVersion(my_pkp.getMandant(), RAUM_CACHENAME, true);

				} // if ADEL

				//--------------------------------------------------------------------
				// Loesche Tabellendaten
				deleteTabellenDaten(my_pkp.gebaeudeKey.manHH, "ETA", my_pkp.gebaeudeKey.gebaeude.getContent(), my_pkp.etage.getContent(), null, null, null);
				deleteTabellenDaten(my_pkp.gebaeudeKey.manHH, "RAU", my_pkp.gebaeudeKey.gebaeude.getContent(), my_pkp.etage.getContent(), null, null, null);

				// trigger changed tables
				incCacheVersion(my_pkp.getMandant(), ETAGE_CACHENAME, true);

			} // if not ADET

			//--------------------------------------------------------------------
			//  Ende
			return(my_putrespp);
		}
		//--------------------------------------------------------------------
		// Unhandled requests
		setReturnCode(98);
		return(my_putrespp);

	}

	////////////////// TABLE RAUM ///////////////

	/**
	 * Räume blockweise auslesen
	 */
	private B2DataItem rauqry(B2ByteBuffer my_buffp,
							  String my_request) throws SQLException {

		B3MessageQryRequest my_qryreqp = null;
		B3MessageQryResponse my_qryrespp = null;
		ResultSet my_result = null;

		//--------------------------------------------------------------------
		// Selects ?
		if (my_request.equals("IQRY") 
				|| my_request.equals("IQRX")
				|| my_request.equals("IQRE")) {

			// Request/Key
			my_qryreqp  = MessageFactory.newQryReq( MessageFactory.qryRauReq, this);
			my_qryrespp = MessageFactory.newQryResp(MessageFactory.qryRauResp);

			// Holen
			my_qryreqp.liesDich(my_buffp); 

			// Wenn Topsearch ueber Haushalte, sonst nur im Haushalt
			if (my_request.equals("IQRX") || my_request.equals("IQRE")) {

				// IQRE is passed as the last flag, so IQRX and IQRE build different haushalt
				// conditions from the same key.
				String my_bunkr = Methods.getBucKrWhere("", ((DtaEtagePKey)my_qryreqp.sKey).gebaeudeKey.manHH.haushalt.toString(), true, my_request.equals("IQRE") );

				// Background/Top-Search
				my_result= sql.executeQuery("select " + sql.getSelectPrefix(my_qryrespp.zeile.length) + my_qryrespp.getSelectString()  +
						"from raeume where " +
						"mandant=? " + my_bunkr + " and gebaeude=? and etage=? and raum>?" +
						sql.getSelectSuffix("mandant, gebaeude, etage, raum", my_qryrespp.zeile.length),
						new Object[]{((DtaEtagePKey)my_qryreqp.sKey).gebaeudeKey.manHH.mandant.toString(), 
								((DtaEtagePKey)my_qryreqp.sKey).gebaeudeKey.gebaeude.toString(),
								((DtaEtagePKey)my_qryreqp.sKey).etage.toString(),
								B2Convert.fill(my_qryreqp.token.toString().trim(),6)
						});
			} else {

				// Single-Haushalt/Normale-Suche
				my_result= sql.executeQuery("select " + sql.getSelectPrefix(my_qryrespp.zeile.length) + my_qryrespp.getSelectString()  +
						"from raeume where " +
						"mandant=? and haushalt=? and gebaeude=? and etage=? and raum>?" +
						sql.getSelectSuffix("mandant, haushalt, gebaeude, etage, raum", my_qryrespp.zeile.length),
						new Object[]{my_qryreqp.sKey,
								B2Convert.fill(my_qryreqp.token.toString().trim(), 6)
						});
			}

			// Holen
			try {
				int i = 0;
				// The token is updated after every row, so it always names the last filled row. If
				// no row is read, the token is left as it was and count becomes 0.
				while ((i < my_qryrespp.zeile.length) && my_result.next()) {
					DtaRaum z = (DtaRaum)my_qryrespp.getZeile(i);
					z.setContent(my_result); i++;
					my_qryrespp.token.setContent( ((DtaRaum)my_qryrespp.getZeile(i-1)).pKey.raum.toString());
				}
				my_qryrespp.count.setContent(i);
			} finally {
				sql.close(my_result);
			}

			return(my_qryrespp);
		}

		//--------------------------------------------------------------------
		// Selects ?
		if (my_request.equals("BULK")) {

			// Holen
			Object[] whereTemplate = new Object[8];
			my_qryreqp  = MessageFactory.newQryReq( MessageFactory.qryBulkReq, this);
			my_qryrespp = MessageFactory.newQryResp(MessageFactory.qryRauResp);
			my_qryreqp.liesDich(my_buffp); 
			whereTemplate[0] = ((DtaMandantPKey)my_qryreqp.sKey).mandant.toString();

			// Token: Haushalt, Gebaeude, Etage und Raum des zuletzt gelieferten Satzes
			final String haushalt = my_qryreqp.token.toString().substring(0,4);
			// The bulk token is fixed-width: haushalt in characters 0-3, gebaeude 4-13, etage
			// 14-17 and raum 18-23. A token shorter than 24 characters throws here. The token
			// built in the loop below must keep these same widths.
			final String gebaeude = my_qryreqp.token.toString().substring(4,14);
			final String etage = my_qryreqp.token.toString().substring(14,18);
			final String raum = my_qryreqp.token.toString().substring(18,24);

			// The values are in placeholder order. Haushalt, gebaeude and etage each appear twice,
			// once for the ">" test and once for the "=" test.
			whereTemplate[1] = haushalt;
			whereTemplate[2] = haushalt;
			whereTemplate[3] = gebaeude;
			whereTemplate[4] = gebaeude;
			whereTemplate[5] = etage;
			whereTemplate[6] = etage;
			whereTemplate[7] = raum;

			// Bulk-Lesen ab Token
			my_result= sql.executeQuery("select " + sql.getSelectPrefix(my_qryrespp.zeile.length) + my_qryrespp.getSelectString()  +
					"from raeume where " +
					"mandant=? " +
					"and (haushalt>? " +								// all haushalte after current
					"or haushalt=? " +									// all haushalte with current
					"and (gebaeude>? " +								// all gebaeude after current
					"or gebaeude=? " +									// all gebaeude with current
					"and (etage>? " +									// all etages after current
					"or etage=? " +										// all etages with current
					"and raum>?)))" +									// all raeume after current
					sql.getSelectSuffix("mandant, haushalt, gebaeude, etage, raum", my_qryrespp.zeile.length),
					whereTemplate);

			try {

				// Holen
				int i = 0;
				// At most zeile.length rows are read. The token then holds the key of the last
				// delivered room, so the next call continues right after it.
				while ((i < my_qryrespp.zeile.length) && my_result.next()) {
					DtaRaum z = (DtaRaum)my_qryrespp.getZeile(i);
					z.setContent(my_result); i++;
					my_qryrespp.token.setContent( ((DtaRaum)my_qryrespp.getZeile(i-1)).pKey.etageKey.gebaeudeKey.manHH.haushalt.toString() +
							((DtaRaum)my_qryrespp.getZeile(i-1)).pKey.etageKey.gebaeudeKey.gebaeude.toString() + 
							((DtaRaum)my_qryrespp.getZeile(i-1)).pKey.etageKey.etage.toString() +
							((DtaRaum)my_qryrespp.getZeile(i-1)).pKey.raum.toString());
				}
				my_qryrespp.count.setContent(i);

			} finally {
				sql.close(my_result);
			}

			return(my_qryrespp);
		}

		//--------------------------------------------------------------------
		// Unhandled requests
		setReturnCode(98);
		// Unlike the other unhandled branches, this returns null, not a response object.
		return(null);

	}

	/**
	 * Einen Raum auslesen
	 */
	private B2DataItem rauget(B2ByteBuffer my_buffp, String my_request) throws SQLException {

		B3MessageGetRequest  my_getreqp  = null;
		B3AbstractDataGroupItem my_getrespp = null;
		ResultSet my_result = null;

		// Request/Key
		my_getreqp  = MessageFactory.newGetReq( MessageFactory.getRauReq, this);
		my_getrespp = MessageFactory.newGetResp(MessageFactory.getRauResp);
		my_getreqp.liesDich(my_buffp); 

		//--------------------------------------------------------------------
		// Mandantdaten schnappen
		DtaMandant   my_mandp = getMandantHaushalt(((DtaRaumPKey)my_getreqp.pKey).etageKey.gebaeudeKey.manHH);

		//--------------------------------------------------------------------
		// Get/Gib aus ?
		if (my_request.equals("IANZ")) {

			//--------------------------------------------------------------------
			// Lesen
			my_result = sql.executeQuery("select " + my_getrespp.getSelectString() +
					"from raeume where mandant=? and haushalt=? and gebaeude=? and etage=? and raum=? ",
					new Object[] { my_getreqp.pKey });

			// Holen
			try {
				if (my_result.next())
					my_getrespp.setContent(my_result);
				else {
					// When the room is missing, code 1 is set, but the unfilled response is still
					// returned.
					setReturnCode(1);
					setMessageText ( my_mandp.data.bezeichnungRaum.getContent().trim() + " "
							+ ((DtaRaumPKey)my_getreqp.pKey).raum.toString().trim()
							+ " nicht vorhanden.");
				}
			} finally {
				sql.close(my_result);
			}

			return(my_getrespp);
		}

		//--------------------------------------------------------------------
		// Unhandled requests
		setReturnCode(98);
		return(my_getrespp);

	}

}
