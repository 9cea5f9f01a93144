package de.ixnovo.Kai;

import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.Basics.B2Convert;
import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.Kai.data.DtaAbiStammPKey;
import de.ixnovo.Kai.data.DtaGangPKey;
import de.ixnovo.Kai.data.DtaInvFoto;
import de.ixnovo.Kai.data.DtaInvFotoGetReq;
import de.ixnovo.Kai.data.DtaInvFotoGetResp;
import de.ixnovo.Kai.data.DtaInvFotoPKey;
import de.ixnovo.Kai.data.DtaInvFotoPutReq;
import de.ixnovo.Kai.data.DtaInvFotoPutResp;
import de.ixnovo.Kai.data.DtaInvFotoTmpGetReq;
import de.ixnovo.Kai.data.DtaMandantPKey;
import de.ixnovo.Kai.data.DtaZaehlListe;
import de.ixnovo.Kai.data.DtaZaehlListePKey;
import de.ixnovo.halloServer.AbstractApplication;
import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.halloServer.messages.B3MessageGetRequest;
import de.ixnovo.halloServer.messages.B3MessageGetResponse;
import de.ixnovo.halloServer.messages.B3MessageListener;
import de.ixnovo.halloServer.messages.B3MessagePutRequest;
import de.ixnovo.halloServer.messages.B3MessagePutResponse;
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;

public class Application extends AbstractApplication implements B3MessageListener {

	// Suchbegriffe (Alle, ausgezaehlt, nicht, etc.)
	private static int STAT_ALL;
	private static int STAT_COUNTED;
	private static int STAT_NOTCOUNTED;
	private static int STAT_READY;
	private static int STAT_NOTREADY;
	private static int STAT_UNBEKANNT;
	private static int STAT_ABGANG;
	private static int STAT_UNGEKLAERT;
	private static int STAT_NEU;
	private static int STAT_IGNORED;
	private static int STAT_NEUIGNORED;

	//Variable jeder Instanz
	private AbstractSql sql = null;

	private static File getTempFotoFile(String fileName) throws IOException {
		File tmpDir = new File(System.getProperty("java.io.tmpdir")).getCanonicalFile();
		File f = new File(fileName).getCanonicalFile();
		// Both paths are canonicalized first, so ".." or links cannot slip past the check. Only
		// files directly inside the system temp directory whose name starts with kai_foto_ are
		// accepted, which is the prefix createTempFile uses below; anything else fails with
		// IOException.
		if (!tmpDir.equals(f.getParentFile()) || !f.getName().startsWith("kai_foto_")) {
			throw new IOException("Ung\u00fcltiger Dateiname: " + fileName);
		}
		return f;
	}

	/**
	 * Counts the rows of the abi in inventar. The result is 0 when the query returns no row.
	 */
	private int statgetDabei(
			String mandant,
			String haushalt,
			String abinummer) throws SQLException {
		ResultSet rs = null;
		try {
			String cmd = "select count(*) from inventar where "
					+ "mandant=? and haushalt=? and abinummer=?";
			rs = sql.executeQuery(cmd, mandant, haushalt, abinummer);
			if (rs.next())
				return rs.getInt(1);
		} finally {
			if (rs != null)
				sql.close(rs);
			rs = null;
		}
		return 0;
	}

	//Zaehlliste
	private int statgetZaehlliste(
			String mandant,
			String haushalt,
			String abinummer,
			String gangnr,
			int kriterium) throws SQLException {
		ResultSet rs = null;
		DtaZaehlListe astruct = new DtaZaehlListe();
		int r = 0;
		try {
			StringBuffer cmd = new StringBuffer();
			cmd.append("select count(*) from zaehlliste where "
					+ "mandant=? and haushalt=? and abinummer=? and gangnr=? ");
			// The value comes from a new, unfilled DtaZaehlListe. If it is empty it is replaced by
			// one space, and counted rows are those whose istgebaeude sorts above that value.
			String geb = astruct.data.istgebaeude.toString().trim();
			if (geb.isEmpty())
				geb = " ";

			if (kriterium == STAT_ALL) {
				// Alle auslesen
			} else if (kriterium == STAT_COUNTED) {
				cmd.append("and istgebaeude>'").append(geb).append("'");
			} else if (kriterium == STAT_NOTCOUNTED) {
				cmd.append("and istgebaeude='").append(geb).append("'");
			} else if (kriterium == STAT_UNBEKANNT) {
				cmd.append("and sollgebaeude='").append(geb).append("' ")
				.append("and bezeichnung='")
						.append("unbekanntes Inventargut").append("'");
			} else if (kriterium == STAT_NEU) {
				cmd.append("and neu='X'");
			} else if (kriterium == STAT_ABGANG) {
				cmd.append("and istgebaeude>'").append(geb).append("' and istmenge=0");
			} else {
				// An unhandled criterion yields 0 without querying.
				return 0;
			}

			rs = sql.executeQuery(cmd.toString(),
					mandant,
					haushalt,
					abinummer,
					gangnr);
			if (rs.next())
				r = rs.getInt(1);
		} finally {
			if (rs != null)
				sql.close(rs);
			rs = null;
		}

		return r;
	}

	private int statgetErgebnisliste(
			String mandant,
			String haushalt,
			String abinummer,
			int kriterium) throws SQLException {
		ResultSet rs = null;
		int r = 0;
		StringBuffer cmd = new StringBuffer();
		cmd.append("select count(*) from ergebnisliste where "
				+ "mandant=? and haushalt=? and abinummer=? and gangnr='999' ");

		if (kriterium == STAT_ALL) {
			// Alle auslesen
		} else if (kriterium == STAT_READY) {
			// Alles was ausgezaehlt ist
			cmd.append("and chkfertig='X'");
		} else if (kriterium == STAT_NOTREADY) {
			// Alle die noch nicht ausgezaehlt sind
			cmd.append("and chkfertig<>'X'");
		} else if (kriterium == STAT_UNGEKLAERT) {
			// Ungeklärte Abgänge
			cmd.append("and chkabgang='U'");
		} else if (kriterium == STAT_ABGANG) {
			// Abgänge
			cmd.append("and chkabgang='A'");
		} else if (kriterium == STAT_NEU) {
			// Nur Neuzugänge
			cmd.append("and neu='X'");
		} else if (kriterium == STAT_IGNORED) {
			// Gegenstände mit gesetztem Ignoreflag (keine Neuzugänge)
			cmd = new StringBuffer();
			// The base query is discarded because the correlated subquery needs the table aliases
			// e1 and e2.
			cmd.append("select count(*) from ergebnisliste e1 ");
			cmd.append("where e1.mandant=? and e1.haushalt=? and e1.abinummer=? ");
			cmd.append("and e1.gangnr='999' and e1.chkignore='X' and e1.chkfertig='X' ");
			cmd.append("and not exists(");
			cmd.append("select 1 from ergebnisliste e2 ");
			// The two ignore criteria split ignored, finished rows by whether any row of the same
			// nummer, in any gang, is marked neu='X'.
			cmd.append("where e1.mandant=e2.mandant and e1.haushalt=e2.haushalt and e1.abinummer=e2.abinummer and e1.nummer=e2.nummer ");
			cmd.append("and neu='X'");
			cmd.append(")");
		} else if (kriterium == STAT_NEUIGNORED) {
			// Nur Neuzugänge mit gesetztem Ignoreflag
			cmd = new StringBuffer();
			cmd.append("select count(*) from ergebnisliste e1 ");
			cmd.append("where e1.mandant=? and e1.haushalt=? and e1.abinummer=? ");
			cmd.append("and e1.gangnr='999' and e1.chkignore='X' and e1.chkfertig='X' ");
			cmd.append("and exists(");
			cmd.append("select 1 from ergebnisliste e2 ");
			cmd.append("where e1.mandant=e2.mandant and e1.haushalt=e2.haushalt and e1.abinummer=e2.abinummer and e1.nummer=e2.nummer ");
			cmd.append("and neu='X'");
			cmd.append(")");
		} else {
			// An unhandled criterion yields 0 without querying.
			return 0;
		}

		rs = sql.executeQuery(cmd.toString(), mandant, haushalt, abinummer);
		try {
			if (rs.next())
				r = rs.getInt(1);
		} finally {
			if (rs != null)
				sql.close(rs);
			rs = null;
		}
		return r;
	}

	/**
	 * Prüft den Bearbeitungsstand der Inventarliste einer Abi (IGET).<br>
	 * Returncode:
	 * <ul>
	 * <li>0 -> keine der Prüfungen schlägt an
	 * <li>1 -> Gegenstände der Ergebnisliste sind nicht in der Historie zurückgemeldet
	 * <li>2 -> Fremdschlüssel der Inventarliste passen nicht zu inventarfremd
	 * <li>3 -> Inventarliste (inventartmp) eingelesen
	 * <li>4 -> Zählliste vorhanden
	 * <li>5 -> Inventar vorhanden
	 * <li>98 -> unbekannte Message
	 * </ul>
	 * @throws SQLException 
	 */
	private B2DataItem invCheck(B2ByteBuffer buffer, String message_name) throws SQLException {
		// The checks run in order, and the first non-zero result stops the rest. The result goes
		// out only through setReturnCode, and the response carries no data.
		int r = 99;

		B3MessageGetRequest request = MessageFactory.newGetReq(MessageFactory.getInvCheckReq, this);
		B3MessageGetResponse response = MessageFactory.newGetResp(MessageFactory.getInvCheckResp);
		DtaAbiStammPKey key;

		request.liesDich(buffer);

		// Any message other than IGET returns the empty response with code 98.
		if (message_name.equals("IGET"))
		{
			/** 1. Pruefen ob alle Gegenstaende der Ergebnisliste in der Historie zurueckgemeldet sind. */
			key = (DtaAbiStammPKey)request.pKey;
			r = invCheckHistory(key);

			/** 2. Pruefen ob Fremdschlüssel in Eingelesender Inventarliste zu allen vorhandenen Nummern passt */
			if (r == 0)
			{	
				r = invCheckFremdschluessel(key);
			}

			if (r == 0)
			{
				/** 3. Pruefen ob eine Inventarliste (inventartmp) eingelesen ist */
				ResultSet rs = sql.executeQuery(
						"select count(*) from inventartmp where "
								+ "mandant=? and haushalt=? and abinummer=?",
								key);
				try {
					if (rs.next())
					{
						if (rs.getInt(1) > 0)
							r = 3;
					}
				} finally {
					if (rs != null)
						sql.close(rs);
				}
			}

			if (r == 0)
			{
				/** 4. Pruefen ob eine Zählliste vorhanden ist. */
				ResultSet rs = sql.executeQuery("select count(*) from zaehlliste where "
						+ "mandant=? and haushalt=? and abinummer=?",
						key);
				try {
					if (rs.next())
					{
						if (rs.getInt(1) > 0)
							r = 4;
					}
				} finally {
					if (rs != null)
						sql.close(rs);
				}
			}

			if (r == 0)
			{
				/** 5. Pruefen ob bereits bearbeitetes Inventar (inventar) vorhanden ist.*/
				ResultSet rs = sql.executeQuery("select count(*) from inventar where "
						+ "mandant=? and haushalt=? and abinummer=?",
						key);
				try {
					if (rs.next())
					{
						if (rs.getInt(1) > 0)
							r = 5;
					}
				} finally {
					if (rs != null)
						sql.close(rs);
				}
			}

			setReturnCode(r);
			return response;
		} else {
			setReturnCode(98);
			return response;
		}
	}

	private int invCheckHistory(DtaAbiStammPKey key) throws SQLException {
		StringBuffer sb = new StringBuffer();
		sb.append("select count(*) from ergebnisliste where ");
		sb.append("mandant=? and haushalt=? and abinummer=?");
		// Ignored rows do not need to be reported back in the history.
		sb.append(" and gangnr='999' and chkignore<>'X'");
		// A history row counts for this abi if its text1 contains the abi number anywhere.
		sb.append("and nummer not in (select nummer from historie where mandant=? and text1 like ?)");
		sb.append("and nummer in (select nummer from inventar where mandant=?)");

		ResultSet rs = sql.executeQuery(sb.toString(),
				key.manHH.mandant.getContent(),
				key.manHH.haushalt.getContent(),
				key.abinummer.getContent(),
				key.manHH.mandant.getContent(),
				"%"+key.abinummer.getContent()+"%",
				key.manHH.mandant.getContent());
		try {
			if (rs.next()) {
				int i = rs.getInt(1);
				if (i > 0) {
					return 1;
				}
			}
		} finally {
			sql.close(rs);
		}

		return 0;
	}

	private int invCheckFremdschluessel(DtaAbiStammPKey key) throws SQLException {
		StringBuffer sb = new StringBuffer();
		// First check: any row whose foreign key differs from the one stored in inventarfremd for
		// the same nummer yields 2.
		sb.append("select count(*) from inventartmp i ");
		sb.append("join inventarfremd f on i.mandant=f.mandant and i.nummer=f.nummer ");
		sb.append("where i.mandant=? and i.haushalt=? and i.abinummer=? ");
		sb.append("and i.fremdschluessel<>f.fremdschluessel");

		ResultSet rs = sql.executeQuery(sb.toString(),
				key.manHH.mandant.getContent(),
				key.manHH.haushalt.getContent(),
				key.abinummer.getContent());
		try {
			if (rs.next()) {
				int i = rs.getInt(1);
				if (i > 0) {
					return 2;
				}
			}
		} finally {
			sql.close(rs);
		}

		// Suche nach Fremdschluesseln, die nicht in der Fremdschlusseltabelle vorhanden sind
		sb = new StringBuffer();
		sb.append("select count(*) from inventartmp ");
		sb.append("where mandant=? and haushalt=? and abinummer=? ");
		sb.append("and fremdschluessel>? and nummer not in ");
		sb.append("(select nummer from inventarfremd where mandant=?)");
		rs = sql.executeQuery(sb.toString(),
				key.manHH.mandant.getContent(),
				key.manHH.haushalt.getContent(),
				key.abinummer.getContent(),
				"",
				key.manHH.mandant.getContent());
		try {
			if (rs.next()) {
				int i = rs.getInt(1);
				if (i > 0) {
					return 2;
				}
			}
		} finally {
			sql.close(rs);
		}

		return 0;
	}

	/**
	 * Diese Methode dient zum Abfragen von Fotos zur Listenanzeige:<br>
	 *<li>IQRA Fotos zum Inventar einer Abi
	 *<li>IQRM Fotos eines Mandanten im Bereich der Vorlage
	 *<p>
	 * Response:<br>
	 * Liste der Fotos wie sie in DtaInvFotoPKey vorliegen. <br>
	 * 
	 * @throws SQLException 
	 */
	private B2DataItem fotoQry(
			B2ByteBuffer buffer,
			String message_name) throws SQLException
			{
		// IQRA: Through All
		if (message_name.equals("IQRA"))
		{	
			B3MessageQryRequest request = MessageFactory.newQryReq(MessageFactory.qryFotoAbiReq, this);
			B3MessageQryResponse response = MessageFactory.newQryResp(MessageFactory.qryFotoResp);
			request.liesDich(buffer);			
			setInvNumFormatter(((DtaAbiStammPKey)request.sKey).manHH);

			int i = 0;
			ResultSet rs = null;
			DtaInvFotoPKey pKey = new DtaInvFotoPKey();

			rs = sql.executeQuery("select "
					+ pKey.getSelectString()
					+ " from inventarfoto f where exists ("
					+ "select 1 from inventar i where f.mandant=i.mandant "
					+ "and f.haushalt=i.haushalt and f.nummer=i.nummer and "
					+ request.sKey.getWhereString()
					+ " and nummer>?) order by mandant, haushalt, nummer",
					request.sKey,
					B2Convert.fill(request.token.toString().trim(), 30));

			try {
				// This loop fills at most one page. The token ends as the nummer of the last row
				// sent, and the next request continues with nummer greater than it. count is the
				// number of rows filled, which is 0 when nothing matched.
				while (i < response.zeile.length && rs.next())
				{
					pKey = (DtaInvFotoPKey)response.getZeile(i);
					pKey.setContent(rs);
					response.token.setContent(pKey.nummer.getContent());
					i++;
				}

				response.count.setContent(i);	
			} finally {
				if (rs != null)
					sql.close(rs);
			}

			// Antwort senden
			return response;
		}
		// IQRM: Through Selection or Template
		else if (message_name.equals("IQRM"))
		{
			B3MessageQryRequest request = MessageFactory.newQryReq(MessageFactory.qryFotoReq, this);			
			B3MessageQryResponse response = MessageFactory.newQryResp(MessageFactory.qryFotoResp);				
			request.liesDich(buffer);

			setInvNumFormatter((DtaMandantPKey)request.sKey);
			// Only numbers within the template range, both ends inclusive, are listed.
			String[] r2 = Methods.getTemplateRange();
			int i = 0;
			ResultSet rs = null;
			DtaInvFotoPKey pKey = new DtaInvFotoPKey();

			rs = sql.executeQuery("select "
					+ pKey.getSelectString()
					+ " from inventarfoto where "
					+ request.sKey.getWhereString()
					+ " and (nummer>= '" + r2[0] + "' and nummer <='" + r2[1]  + "')"
					+ " and nummer >? order by mandant, haushalt, nummer",
					request.sKey,
					B2Convert.fill(request.token.toString().trim(), 30));
			try {
				while (i < response.zeile.length && rs.next())
				{
					pKey = (DtaInvFotoPKey)response.getZeile(i);
					pKey.setContent(rs);
					response.token.setContent(pKey.nummer.getContent());
					i++;
				}

				response.count.setContent(i);
			} finally {
				if (rs != null)
					sql.close(rs);
			}

			// Antwort senden
			return response;

		} else {
			// Unknown messages return null with code 98.
			setReturnCode(98);
			return null;
		}
	}

	/**
	 * Diese Methode dient zum blockweisen Lesen eines Inventarfotos (IGET).
	 * Ist pos leer, wird das Foto aus inventarfoto in eine temporaere Datei
	 * geschrieben, sonst wird ab pos aus der angegebenen Datei weitergelesen.
	 * Ist die Datei zu Ende gelesen, wird sie geloescht.
	 * 
	 * @throws SQLException 
	 * @throws IOException 
	 */
	private B2DataItem fotoGet(B2ByteBuffer buffer, String message_name) throws IOException, SQLException {
		// B3MessageGetRequest impl. from MessageFactory
		B3MessageGetRequest request = MessageFactory.newGetReq(MessageFactory.getFotoReq, new B3MessageListener[]{this});
		B3MessageGetResponse response = MessageFactory.newGetResp(MessageFactory.getFotoResp);

		File fileFoto = null;
		byte[] rgbFoto = null;
		long start = 0;
		int len = 0;
		DtaInvFotoGetReq pKey;
		request.liesDich(buffer);
		DtaInvFotoGetResp dta = (DtaInvFotoGetResp)response.data;

		// IGET
		if (message_name.equals("IGET")) {
			pKey = (DtaInvFotoGetReq)request.pKey;

			// An empty pos starts a read: the whole blob is written to a new kai_foto_ temp file.
			// Later calls send back fileName and pos. Each call returns at most 32767 bytes, and
			// the client advances pos by the returned length. A 70000-byte photo comes back as
			// 32767, 32767 and 4466 bytes; the call with pos 70000 reads -1, returns no data or
			// fileName, and deletes the file.
			if (pKey.pos.isContentEmpty()) {
				// IGET Schleifen Start
				ResultSet rs = sql.executeQuery(
						"select daten from inventarfoto where " + pKey.pKey.getWhereString(),
						pKey.pKey);
				try {
					if (rs.next()) {
						rgbFoto = rs.getBytes(1);
						// A second matching row sets return code 99, but the first row's bytes are
						// still written out and delivered.
						if (rs.next()) {
							setReturnCode(99);
							setMessageText("Zugriff nicht eindeutig.");
						}
					} else {
						setReturnCode(1);
						setMessageText("Foto nicht vorhanden.");
						return response;
					}
				} finally {
					sql.close(rs);
				}

				// Schreiben
				fileFoto = File.createTempFile("kai_foto_", null);
				FileOutputStream fos = new FileOutputStream(fileFoto);
				fos.write(rgbFoto);
				fos.close();
			} else {
				// IGET Fortsetzung
				fileFoto = getTempFotoFile(pKey.fileName.getContent().trim());
				// A pos that is not a number throws NumberFormatException.
				start = Long.parseLong(pKey.pos.getContent().trim());
			}
			FileInputStream fis = new FileInputStream(fileFoto);
			fis.skip(start);
			try {
				byte[] rgbBuffer = new byte[32767];
				len = fis.read(rgbBuffer);
				if (len != -1) {
					dta.fileName.setContent(fileFoto.getAbsolutePath());
					dta.data.daten.setByteContent(rgbBuffer, len);
				}
			} finally {
				fis.close();
				if (len == -1) {
					// cleanup
					fileFoto.delete();
				}
			}

		} else {
			setReturnCode(98);
			return response;
		}
		return response;
	}

	/**
	 * Diese Methode dient zum blockweisen Speichern eines Inventarfotos.
	 * IPUT				Haengt den uebertragenen Block an die temporaere Datei an.
	 * Mit dem letzten (nicht vollen) Block wird das Foto gespeichert,
	 * wenn es neu ist oder sich geaendert hat, und in die Historie geschrieben.
	 * IDEL				Loescht das Foto und schreibt die Historie.
	 * 
	 * @param buffer
	 * @param message_name
	 * @param field_name
	 * @return 
	 * @throws IOException 
	 * @throws SQLException 
	 */
	private B2DataItem fotoPut(B2ByteBuffer buffer, String message_name, String field_name) throws IOException, SQLException {
		// B3MessagePutRequest aus der MessageFactory, mit passender Put Response
		B3MessagePutRequest request = MessageFactory.newPutReq(MessageFactory.putFotoReq);
		B3MessagePutResponse response = MessageFactory.newPutResp(MessageFactory.putFotoResp);

		request.liesDich(buffer);

		// IPUT
		if (message_name.equals("IPUT")) {
			DtaInvFotoPKey pKeyZeile = (DtaInvFotoPKey)request.getPKeyZeile(0);
			DtaInvFotoPutReq dta = (DtaInvFotoPutReq)request.getDataZeile(0);
			String fileName = dta.fileName.getContent().trim();
			File pf ;
			// Temp. Datei erstellen
			if (fileName.isEmpty()) {
				pf = File.createTempFile("kai_foto_", null);
				fileName = pf.getAbsolutePath();
			} else {
				// Blocks are appended in the order they arrive, and nothing here checks their
				// position, so the client must send them in sequence.
				fileName = getTempFotoFile(fileName).getPath();
			}
			((DtaInvFotoPutResp)response.data).fileName.setContent(fileName);			

			// Foto rueber schreiben
			if (dta.dtaInvFoto.data.daten.myContent.len > 0) {
				FileOutputStream fos = new FileOutputStream(fileName, true);
				try {
					fos.write(dta.dtaInvFoto.data.daten.getByteContent(), 0, dta.dtaInvFoto.data.daten.myContent.len);
					fos.flush();
				} finally {
					fos.close();				
				}
			}

			// Foto abspeichern, sobald der letzte (nicht volle) Block uebertragen ist
			if (dta.dtaInvFoto.data.daten.myContent.len != 32767) {
				// Altes Foto aus DB holen
				byte[] rgbOld = this.readFoto(pKeyZeile);
				// Foto aus Datei holen
				byte[] rgbFile = getFileContent(fileName);

				// && binds tighter than ||, so the photo is stored when there is no old photo,
				// when either read gives null, or when the bytes differ and the file is not empty.
				// An identical upload stores nothing and writes no history.
				if (rgbOld == null || rgbFile == null
						|| !Arrays.equals(rgbOld, rgbFile) && rgbFile.length != 0) {
					String text = "Foto wurde eingef\u00fcgt.";
					if (rgbOld == null) {
						// Neu erfassung
					} else {
						// altes Foto löschen
						this.deleteFoto(pKeyZeile);
						text = "Foto wurde ge\u00e4ndert.";
					}

					// speichern
					DtaInvFoto foto = new DtaInvFoto();
					foto.pKey.copyFrom(pKeyZeile);
					foto.data.daten.setByteContent(rgbFile);
					sql.executeUpdate("insert into inventarfoto "
							+ foto.getInsertString(),
							foto.pKey,
							foto.data.daten.getByteContent());
					writeHistorie(message_name, pKeyZeile, field_name, text);

					// Tempfile löschen
					File f = new File(fileName);
					if (f.exists()) {
						f.delete();
					}
				}
			}

			// IDEL
		} else if (message_name.equals("IDEL")) {
			DtaInvFotoPKey pKeyZeile = (DtaInvFotoPKey)request.getPKeyZeile(0);
			
			// Deletion and the history entry happen only if a photo exists; otherwise the response
			// returns unchanged.
			if (this.readFoto(pKeyZeile) != null) {
				//Foto löschen
				this.deleteFoto(request.getPKeyZeile(0));
				writeHistorie(message_name, pKeyZeile, field_name, "Foto wurde gel\u00f6scht.");
			}

		} else {
			setReturnCode(98);
			return response;
		}

		return response;
	}

	//Einzelfoto waehrend des Zaehlens					
	/**
	 * Diese Methode dient zum Abfragen der temporaeren Fotos zur Listenanzeige (IQRY).
	 * Die Liste wird ab der im Token uebergebenen Nummer fortgesetzt.
	 *<p>
	 * Response:<br>
	 * DtaZaehlListePKey: Liste der Fotos wie sie in der inventarfototmp vorliegen. <br>
	 * 
	 * @throws SQLException 
	 */
	private B2DataItem fotoTmpQry(B2ByteBuffer buffer, String message_name) throws SQLException {

		// IQRY
		if (message_name.equals("IQRY"))
		{	
			B3MessageQryRequest request = MessageFactory.newQryReq(MessageFactory.qryFotoTmpReq, new B3MessageListener[]{this});
			B3MessageQryResponse response = MessageFactory.newQryResp(MessageFactory.qryFotoTmpResp);

			request.liesDich(buffer);			
			setInvNumFormatter(((DtaGangPKey)request.sKey).abikey.manHH);

			int i = 0;
			ResultSet rs = null;

			DtaZaehlListePKey pKey = null;

			AbstractSql sql = this.sql;
			StringBuffer selectString = new StringBuffer();
			selectString.append("select ");
			// The page size and the column nummer are passed to the dialect's prefix and suffix;
			// the loop still stops at zeile.length on its own.
			selectString.append(sql.getSelectPrefix(response.zeile.length));
			selectString.append(response.getSelectString());
			selectString.append("from inventarfototmp where ");
			selectString.append(request.sKey.getWhereString());
			selectString.append(" and nummer>? ");
			selectString.append(this.sql.getSelectSuffix("nummer", response.zeile.length));

			rs = sql.executeQuery(selectString.toString(),
					request.sKey,
					B2Convert.fill(request.token.toString().trim(), 30));

			try {
				while(i < response.zeile.length && rs.next()) {
					pKey = (DtaZaehlListePKey)response.getZeile(i);

					pKey.setContent(rs);
					response.token.setContent(pKey.nummer.getContent());
					i++;
				}

				response.count.setContent(i);
			} finally {
				sql.close(rs);
			}

			// Antwort senden
			return response;

		} else {
			// Unknown messages return null with code 98.
			setReturnCode(98);
			return null;
		}
	}

	/**
	 * Diese Methode dient zum blockweisen Lesen eines temporaeren Inventarfotos.
	 * IGET				Foto aus inventarfototmp
	 * IANZ				wie IGET; fehlt das temporaere Foto, wird das Foto
	 * aus inventarfoto gelesen
	 * Ist pos leer, wird das Foto in eine temporaere Datei geschrieben,
	 * sonst wird ab pos aus der angegebenen Datei weitergelesen.
	 * Ist die Datei zu Ende gelesen, wird sie geloescht.
	 * 
	 * @throws SQLException 
	 * @throws IOException 
	 */
	private B2DataItem fotoTmpGet(B2ByteBuffer buffer, String message_name) throws IOException, SQLException {
		// B3MessageGetRequest impl. from MessageFactory
		B3MessageGetRequest request = MessageFactory.newGetReq(MessageFactory.getFotoTmpReq, new B3MessageListener[]{this});
		B3MessageGetResponse response = MessageFactory.newGetResp(MessageFactory.getFotoTmpResp);

		File fileFoto = null;
		byte[] rgbFoto = null;
		long start = 0;
		int len = 0;
		DtaInvFotoTmpGetReq pKey;
		request.liesDich(buffer);
		DtaInvFotoGetResp dta = (DtaInvFotoGetResp)response.data;

		// IGET oder IANZ
		if (message_name.equals("IGET") || message_name.equals("IANZ")) {
			pKey = (DtaInvFotoTmpGetReq)request.pKey;

			if (pKey.pos.isContentEmpty()) {
				// IGET oder IANZ Schleifen Start
				ResultSet rs = sql.executeQuery(
						"select daten from inventarfototmp where "
								+ pKey.pKey.getWhereString(),
								pKey.pKey);
				try {
					// For IANZ the empty temp result is closed and replaced by a lookup in
					// inventarfoto, keyed by mandant and haushalt from the gang key plus nummer.
					// For IGET the same exhausted result is asked again below, which reports the
					// missing photo with return code 1.
					if (!rs.next()) {
						if (message_name.equals("IANZ")) {
							// Temporaeres Foto nicht vorhanden: Originalfoto aus inventarfoto lesen
							sql.close(rs);
							DtaInvFotoPKey origPKey = new DtaInvFotoPKey();
							origPKey.manHH.copyFrom(pKey.pKey.gangkey.abikey.manHH);
							origPKey.nummer.copyFrom(pKey.pKey.nummer);
							rs = sql.executeQuery(
									"select daten from inventarfoto where "
											+ origPKey.getWhereString(),
											origPKey);
						}
						if (!rs.next()) {
							setReturnCode(1);
							setMessageText("Foto nicht vorhanden.");
							return response;
						}
					}
					rgbFoto = rs.getBytes(1);
					if (rs.next()) {
						setReturnCode(99);
						setMessageText("Zugriff nicht eindeutig.");
					}
				} finally {
					sql.close(rs);
				}

				// Schreiben
				fileFoto = File.createTempFile("kai_foto_", null);
				FileOutputStream fos = new FileOutputStream(fileFoto);
				fos.write(rgbFoto);
				fos.close();
			} else {
				// IGET oder IANZ Fortsetzung
				fileFoto = getTempFotoFile(pKey.fileName.getContent().trim());
				// A pos that is not a number throws NumberFormatException.
				start = Long.parseLong(pKey.pos.getContent().trim());
			}
			FileInputStream fis = new FileInputStream(fileFoto);
			fis.skip(start);
			try {
				byte[] rgbBuffer = new byte[32767];
				len = fis.read(rgbBuffer);
				if (len != -1) {
					dta.fileName.setContent(fileFoto.getAbsolutePath());
					dta.data.daten.setByteContent(rgbBuffer, len);
				}
			} finally {
				fis.close();
				if (len == -1) {
					// cleanup
					fileFoto.delete();
				}
			}

		} else {
			setReturnCode(98);
			return response;
		}
		return response;
	}

}
