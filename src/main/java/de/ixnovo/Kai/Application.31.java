package de.ixnovo.Kai;

import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.Kai.data.DtaDownloadSuppRequest;
import de.ixnovo.Kai.data.DtaDownloadSuppResponse;
import de.ixnovo.Kai.data.DtaInvStatistik;
import de.ixnovo.Kai.data.DtaInvStatistikPKey;
import de.ixnovo.Kai.data.DtaJournal;
import de.ixnovo.Kai.data.DtaJournalDetail;
import de.ixnovo.Kai.data.DtaJournalPKey;
import de.ixnovo.Kai.data.DtaJournalSKey01;
import de.ixnovo.Kai.data.DtaSupportFileData;
import de.ixnovo.Kai.data.DtaSupportPackage;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Anwendungslogik der Kai-Anwendung.
 * 
 * Anwendungsspezifische Nachrichten werden per Callback in diese Klasse
 * geroutet und von hier abgearbeitet.
 * 
 */
public class Application extends AbstractApplication implements B3MessageListener {
	private static Map<String,Thread> supportPackagerThreads;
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
	private JournalWorker journalWorker;
	private Properties serverProperties;
	private AbstractSql sql;

	/**
	 * Implementiert die Nachrichten zum Behandeln/Erstellen von Wartungspaketen
	 * 
	 * @param sourceBuffer
	 *            geanderter ByteBuffer
	 * @param gtiKeys
	 *            Funktionsschluessel Zugriffsart (IDEL=delete)
	 * @param user
	 *            aufrufender User
	 * @throws IOException
	 * @throws SQLException 
	 */
	private B2DataItem suppget(B2ByteBuffer sourceBuffer, String gtiKeys, String user) throws IOException, SQLException {
		// DWGT = Download Wartungspaket
		if (gtiKeys.equals("DWGT")) {
			// lese Request
			B3MessageGetRequest getRequest;
			getRequest = MessageFactory.newGetReq(MessageFactory.getDownloadSuppReq, this);

			// bereite Response vor
			B3MessageGetResponse getResponse;
			getResponse = MessageFactory.newGetResp(MessageFactory.getDownloadSuppResp);

			// durchsuche Request nach Daten
			getRequest.liesDich(sourceBuffer);

			// setze Startwerte der Response
			DtaDownloadSuppRequest pKey = (DtaDownloadSuppRequest) getRequest.pKey;
			DtaDownloadSuppResponse data = (DtaDownloadSuppResponse) getResponse.data;
			
			// Packe Wartungspaket in Rueckmeldung
			File file = new File(serverProperties.getProperty("DumpDir", "../dump") + "/" + pKey.dtaSupportPackage.targetManHH.getMandant().trim() + "/" + pKey.dtaSupportPackage.dateiname.toString().trim());
			if( pKey.pos.isContentEmpty() || pKey.pos.toString().trim().equals("0") ) {
				data.pruefziffer.fromExternalString(Methods.getPruefzifferFromFile(file));
			}
			data.size.fromExternalString(""+file.length());
			long pos = Long.parseLong(pKey.pos.getContent().trim());
			FileInputStream fis = new FileInputStream(file);
			fis.skip(pos);
			try {
				byte[] buffer = new byte[32767];
				int cnt = fis.read(buffer);
				if( cnt != -1 ) data.daten.setByteContent(buffer, cnt);
			} finally {
				fis.close();
			}
			
			return getResponse;
		}
		// IMPO = Import Wartungspaket
		else if(gtiKeys.equals("IMPO") ) {
			// lese Request
			B3MessageGetRequest getRequest;
			getRequest = MessageFactory.newGetReq(MessageFactory.getSupportPackageReq, this);
			
			// bereite Response vor
			B3MessageGetResponse getResponse;
			getResponse = MessageFactory.newGetResp(MessageFactory.getSupportPackageResp);

			// durchsuche Request nach Daten
			getRequest.liesDich(sourceBuffer);

			// setze Startwerte der Response
			DtaSupportPackage pKey = (DtaSupportPackage) getRequest.pKey;

			// Importprozess starten
			synchronized(supportPackagerThreads ) {
				checkSupportPackagerThreads();
				Thread thread = supportPackagerThreads.get(pKey.targetManHH.mandant.toString().trim());
				String journalMsg=null;
				if( thread != null && thread.isAlive() ) {
					// laeuft bereits
					setMessageText("Es wird bereits ein Wartungspaket erstellt oder eingespielt.");
					journalMsg = getMessageText();
					setReturnCode(99);
				}
				else {
					// Import in eigenem Thread starten
					String dumpDir = serverProperties.getProperty("DumpDir", "../dump") + "/" + pKey.targetManHH.getMandant().trim();
					String schema = serverProperties.getProperty("dbSchema");
					if( schema == null ) {
						if( sql.getDataBaseType().equals("Oracle") ) schema = sql.getSchema();
					}
					thread = new Thread(new SupportPackager(pKey,dumpDir, sql,schema,serverProperties.getProperty("Kai_dbScriptDir","/db")+"/create.sql"));
					B2UncaughtExceptionHandler.getInstance().setHandler(thread);
					supportPackagerThreads.put(pKey.targetManHH.mandant.toString().trim(),thread);
					thread.start();
					
					setMessageText("Wartungspaket eingespielt.");
					journalMsg = "Wartungspaket wird eingespielt.";
				}
				journalWorker.add("SUPPPUT", gtiKeys, pKey.targetManHH.mandant.getContent() , null, user, getReturnCode(), journalMsg);
			}
			
			getResponse.data.copyFrom(pKey);
			return getResponse;
		}
		else if(gtiKeys.equals("EXPO") ) {
			// EXPO = Export Wartungspaket
			// lese Request
			B3MessageGetRequest getRequest;
			getRequest = MessageFactory.newGetReq(MessageFactory.getSupportPackageReq, this);
			
			// bereite Response vor
			B3MessageGetResponse getResponse;
			getResponse = MessageFactory.newGetResp(MessageFactory.getSupportPackageResp);

			// durchsuche Request nach Daten
			getRequest.liesDich(sourceBuffer);

			// setze Startwerte der Response
			//   Systeminfo etc.
			DtaSupportPackage pKey = (DtaSupportPackage) getRequest.pKey;
			Date date = new Date();
			String datum = new SimpleDateFormat("yyyyMMdd").format(date);
			String uhrzeit = new SimpleDateFormat("HHmmss").format(date);
            pKey.version.fromExternalString("03.00" + Methods.getImplVersion());
            pKey.userPKey.userid.fromExternalString(user);
            pKey.resourceid.fromExternalString("");
            // Kai-03.00_<user>_<datum>-<uhrzeit>_<mandant>_SPS.zip
            pKey.dateiname.fromExternalString("Kai-03.00_" + user + "_" + datum + "-" + uhrzeit + "_" + pKey.targetManHH.mandant.toString().trim() + "_SPS.zip");
			pKey.datum.setContent(datum);
			pKey.uhrzeit.fromExternalString(uhrzeit.substring(0, 2) + ":" + uhrzeit.substring(2, 4) + ":" + uhrzeit.substring(4));

			// Exportprozess starten
			synchronized(supportPackagerThreads ) {
				checkSupportPackagerThreads();
				Thread thread = supportPackagerThreads.get(pKey.targetManHH.mandant.toString().trim());
				String journalMsg=null;
				if( thread != null && thread.isAlive() ) {
					// laeuft bereits
					setMessageText("Es wird bereits ein Wartungspaket erstellt oder eingespielt.");
					journalMsg = getMessageText();
					setReturnCode(99);
				}
				else {
					// Export in eigenem Thread starten
					String dumpDir = serverProperties.getProperty("DumpDir", "../dump") + "/" + pKey.targetManHH.getMandant().trim();
					String logDir = serverProperties.getProperty("LogDir", "../logs");
					String iniDir = serverProperties.getProperty("IniDir", "../ini");
					String schema = serverProperties.getProperty("dbSchema");
					if( schema == null ) {
						if( sql.getDataBaseType().equals("Oracle") ) schema = sql.getSchema();
					}
					thread = new Thread(new SupportPackager(pKey,dumpDir, logDir, iniDir, sql,schema,serverProperties.getProperty("Kai_dbScriptDir","/db")+"/create.sql"));
					B2UncaughtExceptionHandler.getInstance().setHandler(thread);
					supportPackagerThreads.put(pKey.targetManHH.mandant.toString().trim(),thread);
					thread.start();

					setMessageText("Wartungspaket erstellt.");
					journalMsg = "Wartungspaket wird erstellt.";
				}
				journalWorker.add("SUPPPUT", gtiKeys, pKey.targetManHH.mandant.getContent() , null, user, getReturnCode(),journalMsg);
			}
			
			getResponse.data.copyFrom(pKey);
			return getResponse;
		}
		// IDEL=delete Wartungspaket
		else if(gtiKeys.equals("IDEL") ) {
			// lese Request
			B3MessageGetRequest getRequest = MessageFactory.newGetReq(MessageFactory.getSupportPackageReq, this);
			B3MessageGetResponse getResponse = MessageFactory.newGetResp(MessageFactory.getSupportPackageResp);

			// durchsuche Request nach Daten
			getRequest.liesDich(sourceBuffer);

			// setze Startwerte der Response
			DtaSupportPackage pKey = (DtaSupportPackage) getRequest.pKey;

			// Wartungspaket loeschen
			File file = new File(serverProperties.getProperty("DumpDir", "../dump") + "/" + pKey.targetManHH.getMandant().trim() + "/" + pKey.dateiname.toString().trim());
			if (file.delete()) {
				setMessageText("Wartungspaket gel\u00f6scht.");
			} else {
				setReturnCode(96);
				setMessageText("Datei " + file.getName() + " kann nicht gel\u00f6scht werden.");
			}

			return getResponse;
		}
		// STAT=status Wartungspaket
		else if(gtiKeys.equals("STAT") ) {
			// lese Request
			B3MessageGetRequest getRequest;
			getRequest = MessageFactory.newGetReq(MessageFactory.getSupportPackageReq, this);
			
			// bereite Response vor
			B3MessageGetResponse getResponse;
			getResponse = MessageFactory.newGetResp(MessageFactory.getSupportPackageResp);

			// durchsuche Request nach Daten
			getRequest.liesDich(sourceBuffer);

			// setze Startwerte der Response
			DtaSupportPackage pKey = (DtaSupportPackage) getRequest.pKey;

			// Pruefen Exceptions im Thread Importer 
			synchronized(supportPackagerThreads ) {
				Thread thread = supportPackagerThreads.get(pKey.targetManHH.mandant.toString().trim());
				if( thread != null ) {
				    Throwable e = B2UncaughtExceptionHandler.getInstance().getException(thread);
					String journalMsg=null;
					if( e != null ) {
						// Fehler im Thread als Exception abgelegt
						if(e.getCause()!= null ) {
						    setMessageText(e.getCause().getMessage());
						}
						else {
						    setMessageText(e.getMessage());
						}
						supportPackagerThreads.remove(pKey.targetManHH.mandant.toString().trim());
						setReturnCode(1);
						thread.interrupt();
						journalMsg = getMessageText();
						journalWorker.add("SUPPGET", gtiKeys, pKey.targetManHH.mandant.getContent() , null, user, getReturnCode(), journalMsg);
					}
					else if( thread.isAlive() ) {
						// Thread noch aktiv
						setReturnCode(0);
					}
					else {
						// Thread fertig
						//   Thread aus Speicher entfernen
				        supportPackagerThreads.remove(pKey.targetManHH.mandant.toString().trim());
				        String mandant;
				        if( pKey.dateiname.isContentEmpty() ) {
				        	mandant = pKey.manHH.mandant.getContent();
				        	setMessageText("Wartungspaket (Server) erstellt.");
				        }
				        else {
				        	mandant = pKey.targetManHH.mandant.getContent();
				        	setMessageText("Wartungspaket eingespielt.");
				        }
						setReturnCode(2);
						journalWorker.add("SUPPGET", gtiKeys, mandant , null, user, getReturnCode(), getMessageText());
					}
				}
				else {
					setMessageText("Kein Wartungspaket-Thread vorhanden.");
					setReturnCode(0);
					journalWorker.add("SUPPGET", gtiKeys, pKey.manHH.mandant.getContent() , null, user, getReturnCode(), getMessageText());
				}
			}
			
			return getResponse;
		}
		// IMPC/EXPC = Import/Export abbrechen
		else if(gtiKeys.equals("IMPC") || gtiKeys.equals("EXPC")) {
			// lese Request
			B3MessageGetRequest getRequest;
			getRequest = MessageFactory.newGetReq(MessageFactory.getSupportPackageReq, this);
			
			// bereite Response vor
			B3MessageGetResponse getResponse;
			getResponse = MessageFactory.newGetResp(MessageFactory.getSupportPackageResp);

			// durchsuche Request nach Daten
			getRequest.liesDich(sourceBuffer);

			// setze Startwerte der Response
			DtaSupportPackage pKey = (DtaSupportPackage) getRequest.pKey;

			// Thread unterbrechen und loeschen
			synchronized(supportPackagerThreads) {
				 Thread packagerThread= supportPackagerThreads.get(pKey.targetManHH.mandant.toString().trim());
				 packagerThread.interrupt();
			     supportPackagerThreads.remove(pKey.targetManHH.mandant.toString().trim());
			     if( gtiKeys.equals("IMPC") ) {
			    	 setMessageText("Einspielen des Wartungspakets abgebrochen.");
			     }
			     else {
			    	 setMessageText("Erstellen des Wartungspakets abgebrochen.");
			     }
			     journalWorker.add("SUPPGET", gtiKeys, pKey.targetManHH.mandant.getContent() , null, user, getReturnCode(), getMessageText());
			}
			
			return getResponse;
		}
		else {
			setReturnCode(98);
			return null;
		}
	}

	/**
	 * Behandelt die zum Importieren eines Wartungspakets noetigen Puts (Upload)
	 * 
	 * @param sourceBuffer
	 *            geaenderter ByteBuffer
	 * @param gtiKeys
	 *            Zugriffsart (UPLD=upload)
	 * @param user
	 *            aufrufender User
	 * @throws IOException 
	 */
	private B2DataItem suppput(B2ByteBuffer sourceBuffer, String gtiKeys, String user) throws IOException {
		// UPLD=upload
		if (gtiKeys.equals("UPLD")) {
			// lese Request
			B3MessagePutRequest putRequest = MessageFactory.newPutReq(MessageFactory.putSupportPackageUploadReq, this);

			// bereite Response vor
			B3MessagePutResponse putResponse = MessageFactory.newPutResp(MessageFactory.putSupportPackageUploadResp);

			// durchsuche Request nach Daten
			putRequest.liesDich(sourceBuffer);

			// Wartungspaket speichern
			DtaSupportPackage pKey = (DtaSupportPackage) putRequest.getPKeyZeile(0);
			DtaSupportFileData data = (DtaSupportFileData) putRequest.getDataZeile(0);
			String absoluteFileName = serverProperties.getProperty("DumpDir", "../dump") +  "/" + pKey.targetManHH.getMandant().trim() + "/" + pKey.dateiname.getContent().trim();
			if( data.daten.myContent.len == 0 ) {
				// leerer Datenblock: die Datei darf noch nicht existieren
				File uploadFile = new File(absoluteFileName);
				if( uploadFile.exists() ) {
					setReturnCode(1);
					setMessageText("Datei \"" + uploadFile.getName() + "\" existiert bereits.");
					return putResponse;
				}
			}
			FileOutputStream fos = new FileOutputStream(absoluteFileName, true);
			try {
				fos.write(data.daten.getByteContent(), 0, data.daten.myContent.len);
				fos.flush();
			} finally {
				fos.close();
			}

			return putResponse;
		} else {
			setReturnCode(98);
			return null;
		}
	}

	/**
	 * Behandelt Queries auf die Journaltabelle
	 * @param sourceBuffer
	 * @param gtiKeys
	 * @throws SQLException
	 */
	private B2DataItem jouqry(B2ByteBuffer sourceBuffer, String gtiKeys) throws SQLException {
		int i=0;
		
		// lese Request
		B3MessageQryRequest queryRequest = MessageFactory.newQryReq(MessageFactory.qryJournalReq, new B3MessageListener[] { this });

		// durchsuche Request nach Daten
		queryRequest.liesDich(sourceBuffer);

		if (gtiKeys.equals("QRYB")) {
			// Business spezifischer Teil
			DtaJournalSKey01 skey = (DtaJournalSKey01) queryRequest.sKey;
			StringBuffer where = new StringBuffer(skey.whereKlausel.toString().trim());

			/*
			 * Bereite Response vor und durchlaufe die Treffer
			 */
			B3MessageQryResponse queryResponse = MessageFactory.newQryResp(MessageFactory.qryJournalResp);

			// bilde eindeutige Where-Klausel
			if (where.length() > 0)
				where.append(" and");
			where.append(" zeitstempel<?");
			String q = "select " + queryResponse.getSelectString() + "from journal where " + where + sql.getSelectSuffix("zeitstempel desc", 1000);

			// finde
			Object[] bindValues = new Object[] { queryRequest.token.toString().substring(0, 18) };
			ResultSet rs = sql.executeQuery(q, bindValues);
			try {
				// fuelle Response
				while (i < queryResponse.zeile.length && rs.next()) {
					DtaJournal zeile = (DtaJournal) queryResponse.getZeile(i);
					zeile.setContent(rs);
					queryResponse.token.setContent(zeile.pKey.zeitstempel.toString());
					i++;
				}
				queryResponse.count.setContent(i);
			} finally {
				sql.close(rs);
			}

			return queryResponse;
		} else {
			setReturnCode(98);
			return null;
		}
	}

	
	/**
	 * Behandelt Queries auf die Journaldetailtabelle
	 * @param sourceBuffer
	 * @param gtiKeys
	 * @throws SQLException
	 */
	private B2DataItem jodqry(B2ByteBuffer sourceBuffer, String gtiKeys) throws SQLException{
		int i=0;
		
		// lese Request
		B3MessageQryRequest queryRequest = MessageFactory.newQryReq(MessageFactory.qryJournalDetailReq, new B3MessageListener[] { this });
		B3MessageQryResponse queryResponse = MessageFactory.newQryResp(MessageFactory.qryJournalDetailResp);
		// durchsuche Request nach Daten
		queryRequest.liesDich(sourceBuffer);

		if (gtiKeys.equals("IQRY")) {
			// Business spezifischer Teil
			DtaJournalPKey skey = (DtaJournalPKey) queryRequest.sKey;
			Integer last_lfdnr;
			if( queryRequest.token.isContentEmpty() ) last_lfdnr = -1;
			else last_lfdnr = Integer.valueOf(queryRequest.token.toString().trim());

			/*
			 * Bereite Response vor und durchlaufe die Treffer
			 */

			// finde
			String q = "select " + queryResponse.getSelectString() + "from journaldetail where " + skey.getWhereString() + " and lfdnr>? " + sql.getSelectSuffix("mandant, haushalt, zeitstempel, lfdnr", -1);
			Object[] bindValues2 = new Object[] { queryRequest.sKey, last_lfdnr };
			ResultSet rs = sql.executeQuery(q, bindValues2);
			try {
				// fuelle Response
				while (i < queryResponse.zeile.length && rs.next()) {
					queryResponse.getZeile(i).setContent(rs);
					queryResponse.token.setContent(((DtaJournalDetail) queryResponse.getZeile(i)).pKey.lfdnr.toString());
					i++;
				}
				queryResponse.count.setContent(i);
			} finally {
				sql.close(rs);
			}

			return queryResponse;
		} else {
			setReturnCode(98);
			return queryResponse;
		}
	}
	
	private B2DataItem statqry(B2ByteBuffer sourceBuffer, String gtiKeys) throws SQLException {
		// lese Request
		B3MessageQryRequest queryRequest = MessageFactory.newQryReq(MessageFactory.qryInvStatistikReq, this);
		B3MessageQryResponse queryResponse = MessageFactory.newQryResp(MessageFactory.getInvStatistikResp);
		// durchsuche Request nach Daten
		queryRequest.liesDich(sourceBuffer);
		int cnt = 0;
		
		if (gtiKeys.equals("IQRY")) {
			/*
			 * Bereite Response vor und durchlaufe die Treffer
			 */
			// Feststellen des Status (aus Abinummerntabelle)
			String sql = "select status from abistamm where mandant=? and haushalt=? and abinummer=?";
			Object[] bindValues = new Object[]{((DtaInvStatistikPKey)queryRequest.sKey).manHH.getMandant().trim(), ((DtaInvStatistikPKey)queryRequest.sKey).manHH.getBucKr().trim(), ((DtaInvStatistikPKey)queryRequest.sKey).abinummer.toExternalString()};
			ResultSet rs = this.sql.executeQuery(sql, bindValues);
			int status;
			try {
				if( rs.next() ) status = rs.getInt(1);
				else status = 0;
			} finally {
				this.sql.close(rs);
			}
			
			DtaInvStatistikPKey min = (DtaInvStatistikPKey)queryRequest.sKey;
			DtaInvStatistikPKey pKey = new DtaInvStatistikPKey();
			pKey.copyFrom(min);
			pKey.gangnr.setContent("");
			DtaInvStatistikPKey max = new DtaInvStatistikPKey();
			max.copyFrom(min);
			max.gangnr.setContent("999");
			
			// Statistikdaten holen
			List<String> gaenge;
			
			switch (status) {
			case 0:
				// keine weitere Bearbeitung moeglich
				break;
			case 1:
				// Ausschluss von IG
				DtaInvStatistik zeile0 = (DtaInvStatistik)queryResponse.getZeile(cnt);
				zeile0.pKey.copyFrom(queryRequest.sKey);
				zeile0.pKey.gangnr.setContent("999");
				zeile0.data.anzIG.setContent(statgetDabei(
						min.manHH.getMandant().trim(),
						min.manHH.getBucKr().trim(),
						min.abinummer.toExternalString()));
				cnt++;
				break;
			case 2:
				// Zaehllisten erstellt - Gesamtueberblick und Einzelgaenge
				// Gesamtueberblick
				zeile0 = (DtaInvStatistik)queryResponse.getZeile(cnt);
				zeile0.pKey.copyFrom(queryRequest.sKey);
				zeile0.pKey.gangnr.setContent("999");
				zeile0.data.anzIG.setContent(statgetDabei(
						min.manHH.getMandant().trim(),
						min.manHH.getBucKr().trim(),
						min.abinummer.toExternalString()));
				cnt++;
				
				// Einzelgaenge
				gaenge = getAllGaenge(
						min.manHH.getMandant().trim(),
						min.manHH.getBucKr().trim(),
						min.abinummer.toExternalString());
				for( String gang : gaenge ) {
					zeile0 = (DtaInvStatistik)queryResponse.getZeile(cnt);
					zeile0.pKey.copyFrom(queryRequest.sKey);
					zeile0.pKey.gangnr.setContent(gang);
					zeile0.data.anzIG.setContent(statgetZaehlliste(
							min.manHH.getMandant().trim(),
							min.manHH.getBucKr().trim(),
							min.abinummer.toExternalString(),
							gang,STAT_ALL));
					zeile0.data.anzCounted.setContent(statgetZaehlliste(
							min.manHH.getMandant().trim(),
							min.manHH.getBucKr().trim(),
							min.abinummer.toExternalString(),
							gang,STAT_COUNTED));
					zeile0.data.anzNotCounted.setContent(statgetZaehlliste(
							min.manHH.getMandant().trim(),
							min.manHH.getBucKr().trim(),
							min.abinummer.toExternalString(),
							gang,STAT_NOTCOUNTED));
					zeile0.data.anzUnknown.setContent(statgetZaehlliste(
							min.manHH.getMandant().trim(),
							min.manHH.getBucKr().trim(),
							min.abinummer.toExternalString(),
							gang,STAT_UNBEKANNT));
					zeile0.data.anzNew.setContent(statgetZaehlliste(
							min.manHH.getMandant().trim(),
							min.manHH.getBucKr().trim(),
							min.abinummer.toExternalString(),
							gang,STAT_NEU));
					zeile0.data.anzEx.setContent(statgetZaehlliste(
							min.manHH.getMandant().trim(),
							min.manHH.getBucKr().trim(),
							min.abinummer.toExternalString(),
							gang,STAT_ABGANG));
					cnt++;
				}
				break;
			case 3:
				// Ergebnislisten erstellt
				zeile0 = (DtaInvStatistik)queryResponse.getZeile(0);
				zeile0.pKey.copyFrom(queryRequest.sKey);
				zeile0.pKey.gangnr.setContent("999");
				zeile0.data.anzIG.setContent(statgetErgebnisliste(
						min.manHH.getMandant().trim(),
						min.manHH.getBucKr().trim(),
						min.abinummer.toExternalString(),
						STAT_ALL));
				zeile0.data.anzReady.setContent(statgetErgebnisliste(
						min.manHH.getMandant().trim(),
						min.manHH.getBucKr().trim(),
						min.abinummer.toExternalString(),
						STAT_READY));
				zeile0.data.anzNotReady.setContent(statgetErgebnisliste(
						min.manHH.getMandant().trim(),
						min.manHH.getBucKr().trim(),
						min.abinummer.toExternalString(),
						STAT_NOTREADY));
				zeile0.data.anzUnexplained.setContent(statgetErgebnisliste(
						min.manHH.getMandant().trim(),
						min.manHH.getBucKr().trim(),
						min.abinummer.toExternalString(),
						STAT_UNGEKLAERT));
				zeile0.data.anzEx.setContent(statgetErgebnisliste(
						min.manHH.getMandant().trim(),
						min.manHH.getBucKr().trim(),
						min.abinummer.toExternalString(),
						STAT_ABGANG));
				zeile0.data.anzIgnored.setContent(statgetErgebnisliste(
						min.manHH.getMandant().trim(),
						min.manHH.getBucKr().trim(),
						min.abinummer.toExternalString(),
						STAT_IGNORED));
				zeile0.data.anzNew.setContent(statgetErgebnisliste(
						min.manHH.getMandant().trim(),
						min.manHH.getBucKr().trim(),
						min.abinummer.toExternalString(),
						STAT_NEU));
				zeile0.data.anzIgnoredNew.setContent(statgetErgebnisliste(
						min.manHH.getMandant().trim(),
						min.manHH.getBucKr().trim(),
						min.abinummer.toExternalString(),
						STAT_NEUIGNORED));
				cnt++;
				break;
			case 4:
				// alle Gaenge abgeschlossen
				// Uebersicht (nicht 'ready' und nicht 'unbekannt')
				zeile0 = (DtaInvStatistik)queryResponse.getZeile(cnt);
				zeile0.pKey.copyFrom(queryRequest.sKey);
				zeile0.pKey.gangnr.setContent("999");
				zeile0.data.anzIG.setContent(statgetErgebnisliste(
						min.manHH.getMandant().trim(),
						min.manHH.getBucKr().trim(),
						min.abinummer.toExternalString(),
						STAT_ALL));
				zeile0.data.anzUnexplained.setContent(statgetErgebnisliste(
						min.manHH.getMandant().trim(),
						min.manHH.getBucKr().trim(),
						min.abinummer.toExternalString(),
						STAT_UNGEKLAERT));
				zeile0.data.anzEx.setContent(statgetErgebnisliste(
						min.manHH.getMandant().trim(),
						min.manHH.getBucKr().trim(),
						min.abinummer.toExternalString(),
						STAT_ABGANG));
				zeile0.data.anzIgnored.setContent(statgetErgebnisliste(
						min.manHH.getMandant().trim(),
						min.manHH.getBucKr().trim(),
						min.abinummer.toExternalString(),
						STAT_IGNORED));
				zeile0.data.anzNew.setContent(statgetErgebnisliste(
						min.manHH.getMandant().trim(),
						min.manHH.getBucKr().trim(),
						min.abinummer.toExternalString(),
						STAT_NEU));
				zeile0.data.anzIgnoredNew.setContent(statgetErgebnisliste(
						min.manHH.getMandant().trim(),
						min.manHH.getBucKr().trim(),
						min.abinummer.toExternalString(),
						STAT_NEUIGNORED));
				cnt++;
				break;
			}

			queryResponse.count.setContent(cnt);
			return queryResponse;
		} else {
			setReturnCode(98);
			return queryResponse;
		}
	}

	/**
	 * Liste aller Einzelgaenge fuer eine Inventurliste
	 * 
	 * @param mandant
	 * @param haushalt
	 * @param abinummer
	 * @throws SQLException
	 */
	private List<String> getAllGaenge(String mandant, String haushalt, String abinummer) throws SQLException {
		List<String> result = new ArrayList<String>();
		String sql = "select gangnr from gangliste where mandant=? and haushalt=? and abinummer=? "+this.sql.getSelectSuffix("mandant, haushalt, abinummer, gangnr",-1);
		Object[] values = new Object[]{mandant,haushalt,abinummer};
		ResultSet rs = this.sql.executeQuery(sql,values);
		try {
			while( rs.next() ) {
				result.add(rs.getString("gangnr"));
			}
		} finally {
			this.sql.close(rs);
		}
		return result;
	}

}
