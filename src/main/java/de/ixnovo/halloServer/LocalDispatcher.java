/*
 * Runs requests against application objects in the same process. converse decompresses when
 * Compress is set, reads the application ID, creates and initialises one Application per ID on
 * first use and caches it in applMap, then lets it write the response. converse and close are
 * synchronized on the same object, so one request runs at a time and close cannot interleave with
 * it.
 */
package de.ixnovo.halloServer;

import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Connections.B2ConnectionClient;
import de.ixnovo.halloServer.messages.DtaApplID;

import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

/**
 * Verbindung zur Applikation im eigenen Prozess (Connection=local): der Auftrag geht wie beim
 * ServletDispatcher an de.ixnovo.&lt;applID&gt;.Application, ohne Netz.
 */
public class LocalDispatcher implements B2ConnectionClient {

  private final boolean compress;

  /* je Anwendungs-ID das Applikationsobjekt dieser Verbindung */
  private final Map<String, AbstractApplication> applMap = new Hashtable<>();

  public LocalDispatcher(Properties con) {
    // Compress defaults to true; any other value than a trimmed, case-insensitive "true" switches
    // it off.
    compress = con.getProperty("Compress", "true").trim().equalsIgnoreCase("true");
  }

  @Override
  public synchronized B2ByteBuffer converse(B2ByteBuffer message) throws Exception {
    B2ByteBuffer reqBuff = compress ? B2Utils.decompress(message) : message;

    DtaApplID applID = new DtaApplID();
    applID.liesDich(reqBuff);
    // The map key is the untrimmed ID string, while the class name below uses the trimmed one.
    AbstractApplication application = applMap.get(applID.applID.toString());
    if (application == null) {
      application = (AbstractApplication) Class.forName("de.ixnovo." + applID.applID.toString().trim() + ".Application")
          .getDeclaredConstructor().newInstance();
      // init receives the global parameters rather than this connection's properties; the object
      // is cached only after init succeeds, so a failed init is retried on the next request.
      application.init(B2Parameter.getInstance().getProperties());
      applMap.put(applID.applID.toString(), application);
    }

    B2ByteBuffer resBuff = new B2ByteBuffer(1024 * 256);
    application.execute(reqBuff, resBuff);
    return compress ? B2Utils.compress(resBuff) : resBuff;
  }

  /**
   * Beendet die Applikationsobjekte dieser Verbindung.
   */
  @Override
  public synchronized void close() {
    for (AbstractApplication application : applMap.values()) {
      application.destroy();
    }
    // Clearing after destroy makes the next converse create and initialise fresh application
    // objects.
    applMap.clear();
  }

  /**
   * @return -1: keine Begrenzung
   */
  @Override
  public int getConMaxBufLen() {
    return -1;
  }

  @Override
  public void setConnectionParms(String[] paramStrings) {
  }
}
