package de.ixnovo.Kai;

import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.Kai.data.DtaServerMetaData;
import de.ixnovo.Kai.exception.MandantenSperreException;
import de.ixnovo.Kai.pojo.Lizenz;
import de.ixnovo.Kai.server.KaiAppCtx;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.halloServer.AbstractApplication;
import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.halloServer.messages.B3MessageGetRequest;
import de.ixnovo.halloServer.messages.B3MessageGetResponse;
import de.ixnovo.halloServer.messages.B3MessageListener;
import de.ixnovo.halloServer.messages.MsgPrefix3;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

public class Application extends AbstractApplication implements B3MessageListener {
	public static final Map<String, String> MANDANTEN_CACHE_NAMES = new HashMap<>();
	
	private int dbVersion;

	private JournalWorker journalWorker;
	
	private Lizenz lizenz;

	private Properties serverProperties;

	private static Map<String, Map<String, Integer>> cacheVersions;
	private static int masterCacheVersion;

	private AbstractSql sql;
	
	private ServiceProvider serviceProvider;

	/**
	 * Dient zur Speicherung des aktuellen Benutzers des aktuell in execute laufenden
	 * Threads.
	 */
	private ThreadLocal<String> actUser = new ThreadLocal<>();

	/**
	 * Bearbeitung der Anfrage des Clients und Generierung seiner Antwort.
	 * 
	 * @param input
	 *            der Puffer mit der Anfrage des Clients (<i>readBuffer</i>),
	 * @param output
	 *            der Puffer mit den Daten für den Client (<i>writeBuffer</i>).
	 */
	@Override
	public void execute(B2ByteBuffer input, B2ByteBuffer output) {
		B2DataItem DI = null;                                           // Datenbereich
		MsgPrefix3 msgPrefix = new MsgPrefix3();
          
		msgPrefix.liesDich( input );
		String version = msgPrefix.versionNumber.toString().trim();
		if (!version.equals("03.00")) {
			msgPrefix.returnCode.setContent( "90" ); 
			msgPrefix.fehlermeldung.fromExternalString( "Software-Versionen unterschiedlich (Server: 03.00 / Client: "+version+")");
			msgPrefix.versionNumber.setContent( "03.00" ); 
			msgPrefix.schreibDich( output );
			return;
		}
		setReturnCode( 0 );
		setMessageText( "" );                              

		String tranZustand = msgPrefix.tranZustand.toString().trim();		 
		String opeCode = msgPrefix.opeCode.toString().trim(); 
		String userID = msgPrefix.userID.toString().trim();
		
		actUser.set(userID);

		/*
		 * Globale Initialisierung für inhaltliche Auswertung.
		 */
		clearCaches();


		/* ------------------------------------------------------------ */
		/* Alle wesentlichen Funktionsbereiche werden verzweigt.        */
		/* ------------------------------------------------------------ */
		
		B2Protocol.getInstance().startTimer( Level.INFO, userID + ": " + tranZustand + "/" + opeCode );
		

		try {
			/* ------------------------------------------------------------ */
			/* Die Verzweigung nach den MESSAGE-Tran-Zuständen.             */
			/* ------------------------------------------------------------ */
			if( tranZustand.equals("META") )                         // Metadaten
				DI = meta(input, opeCode, userID);
			
			else if( tranZustand.equals("CACHE") )                   // Cache
				DI =cache(input, opeCode);
			else 
				
			if( tranZustand.equals("FIDQRY") )                         // Festwerte
				DI = fidqry(input, opeCode);
			else if( tranZustand.equals("FIDGET") )
				DI = fidget(input, opeCode);
			else if( tranZustand.equals("FIDPUT") )
				DI = fidput(input, opeCode, userID);    
			else 
				
			if( tranZustand.equals("HISPUT") )
				DI = hisput(input, opeCode, userID);
			else if( tranZustand.equals("HISQRY") )				
				DI = hisqry(input, opeCode);
			else if( tranZustand.equals("HIDQRY") )				
				DI = hidqry(input, opeCode);
			else
				
			if( tranZustand.equals("INVGET") ) 	
				synchronized (Application.class){
					DI = invget(input, opeCode, userID);
				}
			else if( tranZustand.equals("INVPUT") )
				synchronized (Application.class){
					DI = invput( input, opeCode, userID);
				}
			else if( tranZustand.equals("INVCHG") ) 
				synchronized (Application.class){
					DI = invchg( input, opeCode, userID);
				}
			else if( tranZustand.equals("INVQRY") )
				DI = invqry( input, opeCode, userID);
			else if( tranZustand.equals("INVTMPQRY") )
				DI = invtmpqry( input, opeCode);
			else if( tranZustand.equals("INVTMPGET") )
				DI = invtmpget( input, opeCode, userID);
			else if( tranZustand.equals("INVTMPPUT") ) 
				synchronized (Application.class) {
					DI = invtmpput( input, opeCode, userID);
				}
			else if( tranZustand.equals("REORG") )
				DI = reorg( input, opeCode, userID);
			else     
				
			if( tranZustand.equals("ZLSTQRY") )
				DI = zlstqry(input, opeCode);
			else if( tranZustand.equals("ZLSTPUT") )
				synchronized (Application.class) {
					DI = zlstput(input, opeCode);
				}
			else
				
			if( tranZustand.equals("ELSTQRY") )
				DI = elstqry(input, opeCode);
			else if( tranZustand.equals("ELSTPUT") )
				DI = elstput(input, opeCode, userID);
			else
				
			if( tranZustand.equals("RLSTPUT") )
				DI = rlstput(input, opeCode);
			else if( tranZustand.equals("RLSTQRY") )
				DI = rlstqry(input, opeCode);
			else

			if( tranZustand.equals("ABISTAT") )
				DI = abistatus(input, opeCode, userID);
			else if( tranZustand.equals("ABIQRY") )
				DI = abiqry(input, opeCode, userID);
			else if( tranZustand.equals("ABIPUT") )
				DI = abiput(input, opeCode, userID);
			else if( tranZustand.equals("ABIGET") )
				DI = abiget(input, opeCode);
			else if( tranZustand.equals("ABBQRY") )
				DI = abbqry(input, opeCode);
			else if( tranZustand.equals("ABBPUT") )
				DI = abbput(input, opeCode, userID);
			else if( tranZustand.equals("GANGQRY") )
				DI = gangqry(input, opeCode);
			else if( tranZustand.equals("GANGGET") )
				DI = gangget(input, opeCode);
			else if( tranZustand.equals("GANGPUT") )
				DI = gangput(input, opeCode, userID);
			else if( tranZustand.equals("HTYQRY") )
				DI = htyqry(input, opeCode);
			else if( tranZustand.equals("HTYGET") )
				DI = htyget(input, opeCode);
			else if( tranZustand.equals("HTYPUT") )
				DI = htyput(input, opeCode, userID);
			else if( tranZustand.equals("UTYQRY") )
				DI = utyqry(input, opeCode);
			else if( tranZustand.equals("UTYGET") )
				DI = utyget(input, opeCode);
			else if( tranZustand.equals("UTYPUT") )
				DI = utyput(input, opeCode, userID);
			else if( tranZustand.equals("MENQRY") )
				DI = menqry(input, opeCode);
			else if( tranZustand.equals("MENGET") )
				DI = menget(input, opeCode);
			else if( tranZustand.equals("MENPUT") )
				DI = menput(input, opeCode, userID);
			else if( tranZustand.equals("RBKQRY") )
				DI = rbkqry(input, opeCode);
			else if( tranZustand.equals("RBKPUT") )
				DI = rbkput(input, opeCode, userID);
			else if( tranZustand.equals("GEBQRY") )
				DI = gebqry(input, opeCode);
			else if( tranZustand.equals("GEBGET") )
				DI = gebget(input, opeCode);
			else if( tranZustand.equals("GEBPUT") )
				DI = gebput(input, opeCode, userID);
			else if( tranZustand.equals("ETAQRY") )
				DI = etaqry(input, opeCode);
			else if( tranZustand.equals("ETAGET") )
				DI = etaget(input, opeCode);
			else if( tranZustand.equals("ETAPUT") )
				DI = etaput(input, opeCode, userID);
			else if( tranZustand.equals("RAUQRY") )
				DI = rauqry(input, opeCode);
			else if( tranZustand.equals("RAUGET") )
				DI = rauget(input, opeCode);
			else if( tranZustand.equals("RAUPUT") )
				DI = rauput(input, opeCode, userID);
			else if( tranZustand.equals("MUSQRY") )
				DI = musqry(input, opeCode);
			else if( tranZustand.equals("ORGQRY") )
				DI = orgqry(input, opeCode, userID);
			else if( tranZustand.equals("ORGGET") )
				DI = orgget(input, opeCode, userID);
			else if( tranZustand.equals("ORGPUT") )
				DI = orgput(input, opeCode, userID);
			else if( tranZustand.equals("BERQRY") )
				DI = berqry(input, opeCode, userID);
			else if( tranZustand.equals("BERGET") )
				DI = berget(input, opeCode, userID);
			else if( tranZustand.equals("BERPUT") )
				DI = berput(input, opeCode, userID);
			else if( tranZustand.equals("LAYQRY") )
				DI = layqry(input, opeCode, userID);
			else if( tranZustand.equals("LAYPUT") )
				DI = layput(input, opeCode, userID);
			else if( tranZustand.equals("CONQRY"  ) )
				DI = conqry(input, opeCode  );
			else if( tranZustand.equals("CONPUT"  ) )
				DI = conput(input, opeCode, userID);
			else if( tranZustand.equals("PERGET"  ) )
				DI = perget(input, opeCode  );
			else if( tranZustand.equals("SYNC"  ) )
				DI = sync(input, opeCode  );
			else if( tranZustand.equals("ATBQRY") )
				DI = atbqry(input, opeCode);
			else if( tranZustand.equals("ATBGET") )
				DI = atbget(input, opeCode);
			else if( tranZustand.equals("ATBPUT") )
				DI = atbput(input, opeCode, userID);
			else if( tranZustand.equals("ATFQRY") )
				DI = atfqry(input, opeCode);
			else if( tranZustand.equals("ATFGET") )
				DI = atfget(input, opeCode);
			else if( tranZustand.equals("ATFPUT") )
				DI = atfput(input, opeCode, userID);
			else if( tranZustand.equals("BEWPUT") )
				DI = bewput(input, opeCode);
			else if( tranZustand.equals("BEWQRY") )
				DI = bewqry(input, opeCode);
			else if( tranZustand.equals("BEWEXP") )
				DI = bewexp(input, opeCode, userID);
			else if( tranZustand.equals("BEWGET") )
				DI = bewget(input, opeCode);
			else if( tranZustand.equals("ANLGET"  ) )
				DI = anlget(input, opeCode);
			else if( tranZustand.equals("FILEGET"  ) )
				DI = getFile(input, opeCode);
			else if( tranZustand.equals("TABQRY") )
				DI = tabqry(input, opeCode);
			else if( tranZustand.equals("TABPUT") )
				DI = tabput(input, opeCode, userID);
			else if( tranZustand.equals("SUPPQRY") )
				DI = suppqry(input, opeCode);
			else if( tranZustand.equals("SUPPGET") )
				DI = suppget(input, opeCode, userID);
			else if( tranZustand.equals("SUPPPUT") )
				DI = suppput(input, opeCode, userID);
			else if ( tranZustand.equals( "STAQRY" ) )
		        DI = staqry( input, opeCode, userID );
			else if( tranZustand.equals("STAPUT") )
		        DI = staput( input, opeCode );
			else if( tranZustand.equals("INUQRY") )
		        DI = inuqry( input, opeCode );
			else if ( tranZustand.equals( "ETTQRY" ) )
		        DI = ettqry( input, opeCode );
			else if( tranZustand.equals("ETTPUT") )
		        DI = ettput( input, opeCode, userID );
			else if ( tranZustand.equals( "ETLQRY" ) )
		        DI = etlqry( input, opeCode );
			else if( tranZustand.equals("ETLPUT") )
		        DI = etlput( input, opeCode, userID );
			else if ( tranZustand.equals( "ETPQRY" ) )
		        DI = etpqry( input, opeCode );
			else if( tranZustand.equals("ETPPUT") )
		        DI = etpput( input, opeCode, userID );
			else if( tranZustand.equals("JOUQRY") )
		        DI = jouqry( input, opeCode );
			else if( tranZustand.equals("JODQRY") )
		        DI = jodqry( input, opeCode );
			else if( tranZustand.equals("STATQRY") )
		        DI = statqry( input, opeCode );
			else if( tranZustand.equals("INVCHECK"))
				DI = invCheck( input, opeCode);
            else if( tranZustand.equals("FOTOQRY") )
                DI = fotoQry( input, opeCode );
            else if( tranZustand.equals("FOTOGET") )
                DI = fotoGet( input, opeCode );
            else if( tranZustand.equals("FOTOPUT") )
                DI = fotoPut( input, opeCode, userID );
            else if( tranZustand.equals("FOTOTMPQRY") )
                DI = fotoTmpQry( input, opeCode );
            else if( tranZustand.equals("FOTOTMPGET") )
                DI = fotoTmpGet( input, opeCode );
            else if( tranZustand.equals("FOTOTMPPUT") )
                DI = fotoTmpPut( input, opeCode );
			else {
				setReturnCode( 98 ); 
			}

			if (getReturnCode()==98) {
				setMessageText("Funktion nicht implementiert: " + tranZustand + "/" + opeCode); 
			} 

			/*
			 * Fehler wurde in einzelner Funktion direkt bearbeitet,
			 * hier können alle zu behandelnden Fehler gefangen werden!
			 */
        } catch (SQLException e) {
            if (sql.isDuplicateKey(e)) {
                setReturnCode(97);
            } else {
                setReturnCode(98);
                B2Protocol.getInstance().severe("ERRORCODE: " + e.getErrorCode());
                B2Protocol.getInstance().severe("SQLSTATE: " + e.getSQLState());
                B2Protocol.getInstance().severe(getMessageText());
                B2Protocol.getInstance().printError(e);
            }
			setMessageText(e.getMessage());             
        } catch (MandantenSperreException e) {
            setReturnCode(95);
            setMessageText(e.getMessage());
        } catch ( Exception e ) {
			setReturnCode( 99 ); 
			setMessageText(e.getMessage()); 
			B2Protocol.getInstance().printError(e);
        } finally {
        	actUser.remove();
        	B2Protocol.getInstance().stopTimer( Level.INFO, userID + ": " + tranZustand + "/" + opeCode );
        }
        
        if (getReturnCode()!=0)
    			B2Protocol.getInstance().info(getMessageText());

		/* ------------------------------------------------------------ */
		/* Antwort fuer den Client erstellen.                           */
		/* ------------------------------------------------------------ */
		msgPrefix.versionNumber.setContent("03.00-" + Integer.toString(masterCacheVersion , Character.MAX_RADIX));
		msgPrefix.returnCode.setContent("" + getReturnCode());
		msgPrefix.fehlermeldung.fromExternalString(getMessageText());
		msgPrefix.schreibDich(output);

		/*
		 * Gibt es noch einen Datensatz, so wird er
		 * an den Antwortpuffer angehängt
		 */
		if (DI != null) 
			DI.schreibDich( output );
	}
	
	private B2DataItem meta(B2ByteBuffer input, String opeCode, String userID) throws IOException {
		B2DataItem DI;
		DI = MessageFactory.getMetaReq ;                       
		B3MessageGetRequest pInput = MessageFactory.newGetReq( (B3MessageGetRequest) DI );
		B3MessageGetResponse pOutput = MessageFactory.newGetResp(MessageFactory.getMetaResp);
		pInput.liesDich( input );

		if( opeCode.equals("GET") ) {
			String s = serverProperties.getProperty( "Kai_dbName", "?" );
			int p = s.indexOf( "?" ); 
			if( p > -1 ) {
				s = s.substring( 0, p ); 
				serverProperties.setProperty( "Kai_dbName", s); 
			}
			serverProperties.setProperty("Kai_Version", "03.00" + Methods.getImplVersion());
			serverProperties.setProperty("Kai_LogLevel", "" + B2Protocol.convertJava2BTFLogLevel(B2Protocol.getInstance().getLevel()));
			OutputStreamWriter osw = new OutputStreamWriter(new ByteArrayOutputStream());
			serverProperties.setProperty("Kai_CharSet", osw.getEncoding());
			serverProperties.setProperty("Kai_CharSetName", Charset.defaultCharset().displayName());        	
			serverProperties.setProperty("Kai_dbVersion", "" + dbVersion);
			serverProperties.setProperty("Kai_JavaVersion", System.getProperty("java.vendor", "?") + " - " + System.getProperty("java.version", "?"));
			serverProperties.setProperty("Kai_path", B2Parameter.getInstance().get("user.dir"));

			boolean logOK = B2Protocol.getInstance().isLogToConsole() || B2Protocol.getInstance().isLogDirAccessGranted();
			serverProperties.setProperty("Kai_LogIniOK", ""+logOK);

			File testFile;
			boolean dumpPathOK = false;
			try {
				testFile = new File(serverProperties.getProperty("DumpDir", "../dump"));
				if(!(testFile.exists() || testFile.mkdirs())) {
					throw new IOException("Verzeichnis " + testFile.getAbsolutePath() + " kann nicht angelegt werden.");
				}
				testFile = File.createTempFile("test", "kai", new File(serverProperties.getProperty("DumpDir", "../dump")));
				if(!testFile.delete()) {
					throw new IOException("Temporäre Datei " + testFile.getAbsolutePath() + " kann nicht gelöscht werden.");
				}
				dumpPathOK = true;
			} catch (IOException e) {
				B2Protocol.getInstance().printError(e);
			}
			serverProperties.setProperty("Kai_DumpPathOK", ""+dumpPathOK);
			ByteArrayOutputStream baos = new ByteArrayOutputStream(((DtaServerMetaData)pOutput.data).properties.extLen());
			serverProperties.store(baos, null);
			((DtaServerMetaData)pOutput.data).properties.fromExternalString(B2Utils.compress(baos.toString()));
			return pOutput;
		}

		if (opeCode.equals("LOGL")) {

			Properties properties = new Properties();
			String compressedPropsString = ((DtaServerMetaData)pInput.pKey).properties.toString();
			// Dekomprimierung
			compressedPropsString = B2Utils.decompress(compressedPropsString);
			properties.load(new ByteArrayInputStream(compressedPropsString.getBytes()));
			// Übernahme des neuen Loglevels für den Server
			B2Protocol.getInstance().setLevel(properties.getProperty("Kai_LogLevel", "100").trim());
			// Log-Level wurde explizit gesetzt.
			B2Protocol.getInstance().flushLog();
			setMessageText("Protokollierungsstufe auf " + B2Protocol.convertJava2BTFLogLevel(B2Protocol.getInstance().getLevel()) + " geändert.");
			journalWorker.add("LOGL", opeCode, null, userID, getReturnCode(), getMessageText());
			return pOutput;
		}

		if (opeCode.equals("RELI")) {
			synchronized( Lizenz.class ) {
				lizenz = null;
			}
			return pOutput;
		}

		setReturnCode( 98 );
		return pOutput;
	}
	
	private void incCacheVersion(String mandantId, String cacheName, boolean forceCacheClear) {
        if (mandantId != null && cacheName != null) {
            Map<String, Integer> caches = cacheVersions.get(mandantId);
            if (caches == null) {
                caches = new HashMap<>();
                cacheVersions.put(mandantId, caches);
            }
            Integer version = caches.get(cacheName);
            if (version == null)
                caches.put(cacheName, 1);
            else
                caches.put(cacheName, version + 1);
            // Provider-Caches ggf. leeren
            if (forceCacheClear) {
            	String providerCacheName = MANDANTEN_CACHE_NAMES.get(cacheName);
            	if (providerCacheName != null) {
            		serviceProvider.getServerInfoService().clearCache(mandantId, providerCacheName);
                } else {
                	B2Protocol.getInstance().severe("Unbekannter Cache: " + cacheName);
                }
            	
            }
            	
        }
        masterCacheVersion += 1;
        if (masterCacheVersion > 1295) masterCacheVersion = 0; // 2 Stellen base36 (bis "zz")
	}
	
	/**
	 * Erhöht für einen Mandanten die Versionen aller Mandanten-Caches und
	 * leert die zugehörigen Provider-Caches.
	 * 
	 * @param mandantId
	 */
	public static void incAllMandantenCacheVersion(String mandantId) {
        if (mandantId != null) {
        	ServiceProvider serviceProvider = (ServiceProvider) KaiAppCtx.getBean(ServiceProvider.class);
        	for (Map.Entry<String, String> cacheEnt : MANDANTEN_CACHE_NAMES.entrySet()) {
        		Map<String, Integer> caches = cacheVersions.get(mandantId);
                if (caches == null) {
                    caches = new HashMap<>();
                    cacheVersions.put(mandantId, caches);
                }
                Integer version = caches.get(cacheEnt.getKey());
                if (version == null)
                    caches.put(cacheEnt.getKey(), 1);
                else
                    caches.put(cacheEnt.getKey(), version + 1);
                // Provider-Caches ggf. leeren
            	if (serviceProvider != null) {
            		serviceProvider.getServerInfoService().clearCache(mandantId, 
            			cacheEnt.getValue());
                }
        	}
        }
        masterCacheVersion += 1;
        if (masterCacheVersion > 1295) masterCacheVersion = 0; // 2 Stellen base36 (bis "zz")
	}
	
	/**
	 * Löscht die Cache-Versionen eines Mandanten aus der Liste.
	 * 
	 * @param mandantId Die Cache-Versionen dieses Mandanten werden gelöscht.
	 */
	public static void removeCacheVersion(String mandantId) {
		cacheVersions.remove(mandantId);
        masterCacheVersion += 1;
        if (masterCacheVersion > 1295) masterCacheVersion = 0; // 2 Stellen base36 (bis "zz")
	}
	
}
