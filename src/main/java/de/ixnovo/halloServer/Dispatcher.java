/*
 * Starts the server and then serves connections by routing each request to an application module.
 * startup loads the parameter file and writes an optional PID file. It then either starts a local
 * connection server, creating the autostart applications first, or passes a relay connection
 * description to B2OpenConnectionManager. The local server gets a Dispatcher that wraps it. run
 * reads requests until the connection is reset, takes the application ID from each one, creates
 * the matching Application class on first use and sends back its reply. It then destroys the
 * applications it created and closes the connection.
 */
package de.ixnovo.halloServer;

import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.ConnectionManagers.B2OpenConnectionManager;
import de.ixnovo.Connections.B2ConnectionServer;
import de.ixnovo.halloServer.messages.DtaApplID;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * Diese Klasse dient der Annahme von Anfragen am InPort (Standard 3001) und der
 * Zuweisung zu den entsprechenden Applikationsklassen.
 *
 */
public class Dispatcher implements Runnable {

    private B2ConnectionServer server;
    /**
     * This is the port used for the listening server, and for the local side of the relay
     * description, when InPort is not set.
     */
    private static String DEFAULT_INPORT = "3001";
    
    static {
        // The hook is registered once, when the class is initialized, not once per Dispatcher.
        Runtime.getRuntime().addShutdownHook(new ShutdownHook("Dispatcher"));
    }

    protected Dispatcher(Object instance) {
        super();

        this.server = (B2ConnectionServer) instance;
    }

    /**
     * Hauptprogramm - Einstiegspunkt ins Programm für den direkten Programmstart
     * @param args Kommandozeilen-Parameter, args[0] ist die Parameterdatei
     * @throws Exception
     */

    public static void main(String[] args) throws Exception {

		// Only the first argument is used. The connection name then comes from the Connection
		// parameter.
		if (args.length<=0)
            throw new Exception("Parameterdatei erforderlich.");
	    startup(args[0], null);
    }

    /**
     * Gemeinsamer Einstiegspunkt ins Programm.
     * @param parFileName Name der Parameterdatei
     * @param connectionParam Name des Connection-Servers; bei <code>null</code> wird der Parameter "Connection" verwendet.
     */
    protected static void startup(String parFileName, String connectionParam) {
        B2Protocol protocol = B2Protocol.getInstance();
        try {
            protocol.severe("halloServer.");

            /* in B2Parameter werden alle Parameter zusammengesammelt */
            B2Parameter.getInstance().load(parFileName);
    
            // An existing PID file is replaced, and the new one is marked for deletion when the
            // JVM exits. A failure while writing it is only logged, and startup continues.
            String pidFileName = B2Parameter.getInstance().get("pid");
            if (pidFileName!=null) {
            	try {
    				File pidFile = new File(pidFileName);
    				if (pidFile.exists())
    					pidFile.delete();
    				pidFile.deleteOnExit();
    
    				try (Writer writer =new BufferedWriter(new OutputStreamWriter(new FileOutputStream(pidFile), StandardCharsets.UTF_8))) {
    					writer.write(""+B2Utils.getProcessID());
                    }
    			}
    			catch (Exception e) {
    				protocol.severe("PID: " + e.getMessage());
    			}
    		}

    		// An explicit connectionParam from the caller takes precedence over the Connection
    		// parameter.
    		if (connectionParam==null)
                connectionParam = B2Parameter.getInstance().get("Connection");

            if (connectionParam==null)
                throw new Exception("Connection-Paramater fehlt.");

            /* Autostart und Relais */
            String autostartAppl = B2Parameter.getInstance().get("Autostart");
            String relaisName = B2Parameter.getInstance().get("Relais");

            protocol.warning("Connection               : "+connectionParam);
            protocol.warning("InPort                   : "+B2Parameter.getInstance().get("InPort",DEFAULT_INPORT));
            protocol.warning("Timeout                  : "+B2Parameter.getInstance().get("Timeout","10000"));
            if (autostartAppl!=null)
                protocol.warning("Autostart                : "+autostartAppl);
            if (relaisName!=null)
                protocol.warning("Relais                   : "+relaisName);
            protocol.warning("Java-Version             : "+B2Parameter.getInstance().get("java.vm.version"));
            protocol.warning("Default Charset Encoding : "+new OutputStreamWriter(new ByteArrayOutputStream()).getEncoding());
            protocol.warning("Current Working Directory: "+B2Parameter.getInstance().get("user.dir"));

            // Boolean.valueOf is true only for the text "true", in any case. Relais values such as
            // "yes" or "1" therefore still start the local server.
            if (relaisName==null || !((boolean) Boolean.valueOf(relaisName))) {
                // For example, "Xyz" loads de.ixnovo.Connections.B2XyzServer.
                B2ConnectionServer connectionServer = (B2ConnectionServer) Class.forName("de.ixnovo.Connections.B2"+connectionParam.trim()+"Server").newInstance();

                /* Anlegen des/der Applikationsobjekt/e, die autostart sind */
                if (autostartAppl!=null) {
					protocol.severe("================================================");
                    // The limit -1 keeps empty entries. "A, B" starts de.ixnovo.A.Application
                    // and de.ixnovo.B.Application after trimming.
                    String autoStartArray[] = autostartAppl.split(",",-1);
                    for (int i=0; i<autoStartArray.length; i++) {
                        protocol.severe("AUTOSTART: "+autoStartArray[i]);
                        // Each autostart application is initialized with all loaded parameters
                        // before the server starts listening. An unknown name aborts startup.
                        AbstractApplication abstractApplication = (AbstractApplication) Class.forName("de.ixnovo."+autoStartArray[i].trim()+".Application").newInstance();
                        abstractApplication.init(B2Parameter.getInstance().getProperties());
                        protocol.severe("");
                    }
					protocol.severe("================================================");
                }

                /* Dispatcher starten und zuhören */
                String timeoutStr = B2Parameter.getInstance().get("Timeout", "10000");
                String inPortStr = B2Parameter.getInstance().get("InPort", DEFAULT_INPORT);
                // Timeout and port are passed as text, with the same defaults that were logged
                // above.
                connectionServer.init(new Dispatcher(connectionServer), timeoutStr, inPortStr, -1, -1, null);
            }
            else {
                // With default parameters, this first part becomes
                // "IpLen10(10000,?,localhost:3001,nonEBCDIC,?,?,262400);".
                StringBuilder openConnection = new StringBuilder();
                openConnection.append("IpLen10(");
                openConnection.append(B2Parameter.getInstance().get("Timeout","10000"));
                openConnection.append(",");
                openConnection.append("?");
                openConnection.append(",");
                openConnection.append("localhost:");
                openConnection.append(B2Parameter.getInstance().get("InPort",DEFAULT_INPORT));
                openConnection.append(",");
                openConnection.append("nonEBCDIC");
                openConnection.append(",");
                openConnection.append("?");
                openConnection.append(",");
                openConnection.append("?");
                openConnection.append(",");
                openConnection.append("262400");
                openConnection.append(");");

                // The relay type is RELAIS_Connection itself when it starts with "IP" in any case,
                // "Http" when it starts with "HTTP", and "?" otherwise. The address field below
                // follows the same choice, using RELAIS_Ip-Adresse or RELAIS_ServletUrl.
                openConnection.append(B2Parameter.getInstance().get("RELAIS_Connection","?").toUpperCase().startsWith("IP") ? B2Parameter.getInstance().get("RELAIS_Connection","?") : (B2Parameter.getInstance().get("RELAIS_Connection","?").toUpperCase().startsWith("HTTP") ?"Http" :"?"));
                openConnection.append("(");

                openConnection.append(B2Parameter.getInstance().get("RELAIS_Timeout","10000"));
                openConnection.append(",");
                openConnection.append("?");
                openConnection.append(",");

                if (B2Parameter.getInstance().get("RELAIS_Connection","?").toUpperCase().startsWith("IP")) {
                    openConnection.append(B2Parameter.getInstance().get("RELAIS_Ip-Adresse","?"));
                    openConnection.append(",");
                }
                else if (B2Parameter.getInstance().get("RELAIS_Connection","?").toUpperCase().startsWith("HTTP")) {
                    openConnection.append(B2Parameter.getInstance().get("RELAIS_ServletUrl","?"));
                    openConnection.append(",");
                }
                else {
                    openConnection.append("?");
                    openConnection.append(",");
                }

                openConnection.append("nonEBCDIC");
                openConnection.append(",");
                openConnection.append("?");
                openConnection.append(",");
                openConnection.append("?");
                openConnection.append(",");
                openConnection.append("262400");
                openConnection.append(")");

                B2OpenConnectionManager.main(new String[] {openConnection.toString()});
            }
        }
        catch (Throwable e) {
            // Any throwable, checked or not, leaves startup unchanged and unwrapped, even though
            // the method declares no exceptions.
            throw sneakyThrow(e);
        }
    }
	    
    public void run() {

        // Any Compress value other than "true", ignoring case, turns compression off both for
        // reading the application ID and for the reply.
        boolean doCompress = B2Parameter.getInstance().get("Compress","true").equalsIgnoreCase("true");
        // This count is used only as a label in the final log line.
        int initialThreadCount = Thread.activeCount();

        /* ordnet den Anwendungs-IDs der Nachrichten die Applikationsmodule zu */
        DtaApplID dtaApplID = new DtaApplID();

        // Each run has its own map, so one application object is created per module and per run,
        // and it is destroyed when that run ends.
        Map<String,AbstractApplication> applMap = new Hashtable<>();

        try {
            B2ByteBuffer receiveData = new B2ByteBuffer();

            /* Weiter, bis die Verbindung zurückgesetzt wird */
            while (!server.getConnection().isReset()) {
                // Every pass takes one request and sends one reply. The loop ends when the
                // connection reports a reset or an exception is thrown.
                receiveData = new B2ByteBuffer(server.getConnection().receiveOK());

                // The module is the application ID at the start of the request as the clients
                // write it (compressed when doCompress); it is read from a copy.
                dtaApplID.liesDich(doCompress ? B2Utils.decompress(receiveData) : receiveData.toUByteArray(receiveData.len, "string"));
                // The trimmed ID is both the map key and the class name part in
                // de.ixnovo.<ID>.Application.
                String module = dtaApplID.applID.toString().trim();

                AbstractApplication applObject = applMap.get(module);
                if (applObject==null) {
                    /* Anlegen des jeweiligen Applikationsobjekts */
                    applObject = (AbstractApplication) Class.forName("de.ixnovo."+module+".Application").newInstance();
                    applObject.init(B2Parameter.getInstance().getProperties());
                    applMap.put(module, applObject);
                }

                // The request as received goes to the application, together with the compression
                // flag.
                server.getConnection().send(applObject.request(receiveData, doCompress));
            }
        }
        catch (ClassNotFoundException e) {
        	// An unknown application ends serving this connection, but the cleanup below still
        	// runs.
        	B2Protocol.getInstance().severe("Application nicht gefunden: "+e.getMessage());
            B2Protocol.getInstance().error(e);
        }
        catch (Throwable e) {
            Throwable e1 = e;
            // The loop walks to the innermost cause so the log shows the root message. The check
            // against itself stops on a throwable that is its own cause.
            while (e1.getCause()!=null && e1!=e1.getCause()) {
                e1 = e1.getCause();
            }

            B2Protocol.getInstance().severe(e1.getMessage());
            B2Protocol.getInstance().error(e1);
        }

        B2Protocol.getInstance().warning("Thread "+initialThreadCount+": "+"Verarbeitung beendet");
        
        try {
            // Cleanup runs after both a reset and a failure. An exception in one destroy skips the
            // remaining ones and the close.
            Iterator<AbstractApplication> iter = applMap.values().iterator();
            while (iter.hasNext()) {
                AbstractApplication applObject = iter.next();
                applObject.destroy();
            }
            server.getConnection().close();
        }
        catch (Exception e) {
            B2Protocol.getInstance().error(e);
        }
    }

    /* wirft die Exception unverändert weiter, ohne sie deklarieren zu müssen */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // At the call site, T is inferred as RuntimeException and the cast is erased, so the
        // original throwable is thrown without wrapping. The return type only lets callers write
        // throw.
        throw (T) t;
    }
}
