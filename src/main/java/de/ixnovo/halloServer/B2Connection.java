/*
 * Client-side request channel: init reads connection properties, builds one transport client for
 * the configured connection type and keeps it in client, and sendenEmpfangen exchanges
 * B2ByteBuffers through it. Each anfragen variant writes an application-id block, a message prefix
 * and the caller's data group, sends the buffer, then reads the prefix and any reply data back. It
 * stores return code, message and two status characters in fields that getRetcode, getMessage and
 * getStatus expose. The object-based anfragen overload instead writes an RMI prefix plus
 * class-named items and rebuilds one typed object from the reply. init must run, directly or
 * through a constructor, before any request, and close releases and clears the client.
 */
package de.ixnovo.halloServer;

import de.ixnovo.Basics.B2Base64;
import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.Basics.B2Convert;
import de.ixnovo.Basics.B2Dump;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.ConnectionExceptions.B2ConnectionParmsException;
import de.ixnovo.ConnectionExceptions.B2IllegalUserException;
import de.ixnovo.Connections.B2ConnectionClient;
import de.ixnovo.Connections.B2FileClient;
import de.ixnovo.Connections.B2HostnameVerifierException;
import de.ixnovo.Connections.B2HttpClient;
import de.ixnovo.Connections.B2IpCicsClient;
import de.ixnovo.Connections.B2IpImsOtmaClient;
import de.ixnovo.Connections.B2IpLen10Client;
import de.ixnovo.Connections.B2IpLen5Client;
import de.ixnovo.Connections.B2IpLen8Client;
import de.ixnovo.Connections.B2IpZos8Client;
import de.ixnovo.Connections.B2IpZosClient;
import de.ixnovo.DataItems.B2DataElementIntegerItem;
import de.ixnovo.DataItems.B2DataElementStringItem;
import de.ixnovo.DataItems.B2DataGroupItem;
import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.Exceptions.BtfException;
import de.ixnovo.halloServer.messages.DtaApplID;
import de.ixnovo.halloServer.messages.MsgPrefix;
import de.ixnovo.halloServer.messages.MsgPrefix2;
import de.ixnovo.halloServer.messages.MsgPrefix3;
import de.ixnovo.halloServer.messages.RmiPrefix;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Properties;
import java.util.logging.Level;

/**
 * The four data-group request methods are synchronized on the instance, so retcode, message and
 * status always describe the last of those requests to finish.
 */
public class B2Connection implements IConnection {

  /**
   * Written into the DtaApplID block at the start of every request buffer.
   */
  private String applID;

  /**
   * Sent as versionNumber in every prefix; the reply overwrites the prefix's copy, never this
   * field.
   */
  private String applVersion;

  /**
   * Used only by the object-based anfragen; only the five-argument constructor sets it, so the
   * no-argument and dispatcher constructors leave it null.
   */
  private String applRevision;

  /**
   * Read from the "userID" property at the end of init, default "", or replaced by setUser; sent
   * in every prefix.
   */
  private String userID;

  /**
   * Read from "userProfile" at the end of init, default "", or replaced by setUser.
   */
  private String userProfile;

  /**
   * The transport chosen by init; null before init and after close, and sendenEmpfangen locks on
   * it for each exchange.
   */
  private B2ConnectionClient client;

  /**
   * Reset to 0 at the start of each data-group request and set to 99 on any local failure or an
   * unparsable reply return code.
   */
  private int retcode = 0;

  /**
   * Set from the "Compress" property, default on; it affects only the transports that pass through
   * compressBuffer and decompressBuffer.
   */
  private boolean compressByteBuffer = false;

  /**
   * Holds characters 6 and 7 of the reply's version number; getStatus hands out this same array,
   * which each request overwrites in place.
   */
  private char[] status = new char[2];

  /**
   * Stays null until the first data-group request runs.
   */
  private String message;

  /**
   * Each calling thread sees its own value; only the first anfragen variant sets or clears it.
   */
  private ThreadLocal<MsgPrefix> lastMessagePrefixThreadLocal = new ThreadLocal<>();

  /**
   * Leaves client null; init must be called before any request, or sendenEmpfangen only logs and
   * returns null.
   */
  public B2Connection() {
  }

  /**
   * Forces connection type "rmi" with the given userID and an empty prefix, so init takes the
   * "Rmi" branch and creates an RmiDispatcher, which the cast below relies on before the service
   * is injected.
   */
  public B2Connection(IpLen10Service dispatcher, String userID, final String applID, final String applVersion) {
    final Properties properties = new Properties();
    // Keys carry no prefix because init is called with "" as prefix.
    properties.put("Connection", "rmi");
    properties.put("userID", userID);
    try {
      this.init(properties, applID, applVersion, "");
    } catch (Throwable t) {
      // Any init failure, checked or not, leaves as an unchecked RuntimeException built from what
      // B2Protocol's error call returns.
      throw new RuntimeException(B2Protocol.getInstance().error(t));
    }
    ((RmiDispatcher)this.client).setService(dispatcher);
  }

  public B2Connection(final Properties con, final String applID, final String applVersion, final String applRevision,
                      final String prefix) throws B2ConnectionParmsException, IOException, KeyManagementException, KeyStoreException,
      NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
    // Assigned before init, which never touches applRevision.
    this.applRevision = applRevision;
    this.init(con, applID, applVersion, prefix);
  }

  public B2Connection(final Properties con, final String applID, final String applVersion) throws B2ConnectionParmsException, IOException, KeyManagementException,
      KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
    // Delegates with prefix "", which in turn reaches the five-argument constructor with revision
    // "" and prefix "".
    this(con, applID, applVersion, "");
  }


  public B2Connection(final Properties con, final String applID, final String applVersion, final String prefix)
      throws B2ConnectionParmsException, IOException, KeyManagementException,
      KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException,
      CertificateException {
    // Supplies "" as revision.
    this(con, applID, applVersion, "", prefix);
  }

  /**
   * Initialisieren der Connection
   *
   * @param con     Object mit den Anmelde-Parametern
   * @param applID  Kennung der Applikation, die sich hier anmeldet
   * @param prefix  Zeichenkette die jedem Anmelde-Parameter voran gestellt ist
   * @throws de.ixnovo.ConnectionExceptions.B2ConnectionParmsException  wenn ein Parameter fehlt oder falsch angegeben ist
   * @throws IOException                wenn ein Fehler beim Verbindungs-Aufbau oder der Kommunikation auftritt
   * @throws KeyManagementException     wenn ein Fehler bei der ZertifikatsBehandlung auftritt
   * @throws NoSuchAlgorithmException   wenn ein Fehler bei der ZertifikatsBehandlung auftritt
   * @throws KeyStoreException          wenn ein Fehler bei der ZertifikatsBehandlung auftritt
   * @throws UnrecoverableKeyException  wenn ein Fehler bei der ZertifikatsBehandlung auftritt
   * @throws CertificateException       wenn ein Fehler bei der ZertifikatsBehandlung auftritt
   */
  @Override
    public void init(final Properties con, final String applID, final String applVersion, final String prefix)
      throws B2ConnectionParmsException, IOException, KeyManagementException,
      KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException,
      CertificateException {
    // Every property key is looked up as prefix + name: prefix "db." reads "db.Connection",
    // "db.Timeout" and so on; only "encrypted" in the otma branch is read without prefix.
    this.applID = applID;
    this.applVersion = applVersion;

    // A missing key gives "true", so compression is on by default; " TRUE " also matches after
    // trim and case folding, while any other value such as "yes" turns it off.
    this.compressByteBuffer =
        con.getProperty(prefix + "Compress", "true").trim()
            .equalsIgnoreCase("true");

    // Compared ignoring case; a missing key gives "", which reaches the final else and throws.
    final String connectionType = con.getProperty(prefix + "Connection", "")
        .trim();

    B2Protocol.protocol(100, "Establish Connection to  : " + applID);
    B2Protocol.protocol(100, "Connection               : " + connectionType);

    // Each typed branch fills a positional String array for setConnectionParms: slot 0 is the type
    // tag, slot 1 the timeout (default "30000"), slot 2 "v" when B2Protocol's log level is at
    // least 800, else "", and later slots vary by client.
    if (connectionType.equalsIgnoreCase("File")) {
      this.client = new B2FileClient();
      final String[] cp = new String[4];
      cp[0] = "File";                                        // Connection
      cp[1] = con.getProperty(prefix + "Timeout", "30000").trim();           // Timeout
      if (B2Protocol.getLogLevel() >= 800)
        cp[2] = "v";                                         // Verbose
      else
        cp[2] = "";
      // ConnDir has no default and is not trimmed, so cp[3] can be null.
      cp[3] = con.getProperty(prefix + "ConnDir");          // Connectiondir

      B2Protocol.protocol(100, "Timeout                  : " + cp[1]);
      B2Protocol.protocol(100, "ConnDir                  : " + cp[3]);
      this.client.setConnectionParms(cp);
    } else if (connectionType.equalsIgnoreCase("IpLen5")) {
      this.client = new B2IpLen5Client();
      final String[] cp = new String[8];
      cp[0] = "IpLen5";                                     // Connection
      cp[1] = con.getProperty(prefix + "Timeout", "30000").trim();          // Timeout
      if (B2Protocol.getLogLevel() >= 800)
        cp[2] = "v";                                        // Verbose
      else
        cp[2] = "";
      // Missing Ip-Adresse and CodePage become "" rather than null.
      cp[3] = con.getProperty(prefix + "Ip-Adresse", "").trim();     // IP-Adresse
      cp[4] = con.getProperty(prefix + "CodePage", "").trim();       // CodePage
      cp[5] = "";                                           // Unused
      cp[6] = "";                                           // Unused
      // Default "98304" here; IpLen8, IpLen10 and http default to "262400", otma and cics to
      // "64000", while File and the z/OS types set no buffer length.
      cp[7] = con.getProperty(prefix + "ConMaxBufLen", "98304").trim(); // ConnetionMaxBufferLength

      B2Protocol.protocol(100, "Timeout                  : " + cp[1]);
      B2Protocol.protocol(100, "Ip-Adresse               : " + cp[3]);
      this.client.setConnectionParms(cp);
    } else if (connectionType.equalsIgnoreCase("IpLen8")) {
      this.client = new B2IpLen8Client();
      final String[] cp = new String[8];
      cp[0] = "IpLen8";                                     // Connection
      cp[1] = con.getProperty(prefix + "Timeout", "30000").trim();            // Timeout
      if (B2Protocol.getLogLevel() >= 800)
        cp[2] = "v";                                        // Verbose
      else
        cp[2] = "";
      cp[3] = con.getProperty(prefix + "Ip-Adresse", "").trim();      // IP-Adresse
      cp[4] = con.getProperty(prefix + "CodePage", "").trim();        // CodePage
      cp[5] = "";                                           // Unused
      cp[6] = "";                                           // Unused
      cp[7] = con.getProperty(prefix + "ConMaxBufLen", "262400").trim(); // ConnetionMaxBufferLength
      B2Protocol.protocol(100, "Timeout                  : " + cp[1]);
      B2Protocol.protocol(100, "Ip-Adresse               : " + cp[3]);
      this.client.setConnectionParms(cp);
    } else if (connectionType.equalsIgnoreCase("IpLen10")) {
      this.client = new B2IpLen10Client();
      final String[] cp = new String[8];
      cp[0] = "IpLen10";                                     // Connection
      cp[1] = con.getProperty(prefix + "Timeout", "30000").trim();            // Timeout
      if (B2Protocol.getLogLevel() >= 800)
        cp[2] = "v";                                        // Verbose
      else
        cp[2] = "";
      cp[3] = con.getProperty(prefix + "Ip-Adresse", "").trim();      // IP-Adresse
      cp[4] = con.getProperty(prefix + "CodePage", "").trim();        // CodePage
      cp[5] = "";                                           // Unused
      cp[6] = "";                                           // Unused
      cp[7] = con.getProperty(prefix + "ConMaxBufLen", "262400").trim(); // ConnetionMaxBufferLength
      B2Protocol.protocol(100, "Timeout                  : " + cp[1]);
      B2Protocol.protocol(100, "Ip-Adresse               : " + cp[3]);
      this.client.setConnectionParms(cp);
    } else if (connectionType.equalsIgnoreCase("otma")) {
      // Ip-Adresse, Transaktion, IMS-Id and Lterm have no default, so a missing key makes trim
      // throw NullPointerException out of init.
      this.client = new B2IpImsOtmaClient();
      final String[] cp = new String[11];
      cp[0] = "IpImsOtma";                                   // Connection
      cp[1] = con.getProperty(prefix + "Timeout", "30000").trim();                // Timeout
      if (B2Protocol.getLogLevel() >= 800)
        cp[2] = "v";                                        // Verbose
      else
        cp[2] = "";
      cp[3] = con.getProperty(prefix + "Ip-Adresse").trim();
      cp[4] = con.getProperty(prefix + "Transaktion").trim();
      cp[5] = con.getProperty(prefix + "IMS-Id").trim();
      cp[6] = con.getProperty(prefix + "Lterm").trim();
      cp[7] = con.getProperty(prefix + "Otma_UserID", "").trim();
      // Slot 8 is a single blank, not an empty string.
      cp[8] = " ";                                          // Unused
      cp[9] = con.getProperty(prefix + "Otma_Passwd", "").trim();
      // When the unprefixed "encrypted" property equals "true" in any case, user id and password
      // are base64-decoded and turned into strings with the platform default charset before being
      // passed on.
      if (con.getProperty("encrypted", "false").equalsIgnoreCase("TRUE")) {
        cp[7] = new String(B2Base64.base64ToByteArray(cp[7]));
        cp[9] = new String(B2Base64.base64ToByteArray(cp[9]));
      }
      cp[10] = con.getProperty(prefix + "ConMaxBufLen", "64000").trim(); // ConnetionMaxBufferLength

      B2Protocol.protocol(100, "Timeout                    : " + cp[1]);
      B2Protocol.protocol(100, "Ip-Adresse                 : " + cp[3]);
      B2Protocol.protocol(100, "Transaktion                : " + cp[4]);
      B2Protocol.protocol(100, "IMS-Id                     : " + cp[5]);
      B2Protocol.protocol(100, "Lterm                      : " + cp[6]);
      // The user id is logged only at level 999, and the password is never printed, only
      // asterisks.
      B2Protocol.protocol(999, "Otma_UserID                : " + cp[7]);
      B2Protocol.protocol(999, "Otma_Passwd                : ********");
      B2Protocol.protocol(100, "Größe Sende/Empfangspuffer : " + cp[10]);

      this.client.setConnectionParms(cp);
    } else if (connectionType.equalsIgnoreCase("cics")) {
      this.client = new B2IpCicsClient();
      // Six slots; Ip-Adresse and Transaktion are neither trimmed nor defaulted, so they may be
      // null.
      final String[] cp = new String[6];
      cp[0] = "IpCics";                                      // Connection
      cp[1] = con.getProperty(prefix + "Timeout", "30000").trim();                // Timeout
      if (B2Protocol.getLogLevel() >= 800)
        cp[2] = "v";                                        // Verbose
      else
        cp[2] = "";
      cp[3] = con.getProperty(prefix + "Ip-Adresse");
      cp[4] = con.getProperty(prefix + "Transaktion");
      cp[5] = con.getProperty(prefix + "ConMaxBufLen", "64000").trim(); // ConnetionMaxBufferLength

      B2Protocol.protocol(100, "Timeout                    : " + cp[1]);
      B2Protocol.protocol(100, "Ip-Adresse                 : " + cp[3]);
      B2Protocol.protocol(100, "Transaktion                : " + cp[4]);
      B2Protocol.protocol(100, "Größe Sende/Empfangspuffer : " + cp[5]);
      this.client.setConnectionParms(cp);
    } else if (connectionType.equalsIgnoreCase("zos")) {
      this.client = new B2IpZosClient();
      // Only slots 0 to 3 are filled and the rest stay null; a missing Ip-Adresse makes trim throw
      // NullPointerException.
      final String[] cp = new String[10];
      cp[0] = "IpZos";
      cp[1] = con.getProperty(prefix + "Timeout", "30000").trim();
      if (B2Protocol.getLogLevel() >= 800)
        cp[2] = "v";                                        // Verbose
      else
        cp[2] = "";
      cp[3] = con.getProperty(prefix + "Ip-Adresse").trim();
      B2Protocol.protocol(100, "Timeout                  : " + cp[1]);
      B2Protocol.protocol(100, "Ip-Adresse               : " + cp[3]);
      this.client.setConnectionParms(cp);
    } else if (connectionType.equalsIgnoreCase("zos8")) {
      this.client = new B2IpZos8Client();
      // Same layout and rule as the zos branch, with tag "IpZos8".
      final String[] cp = new String[10];
      cp[0] = "IpZos8";
      cp[1] = con.getProperty(prefix + "Timeout", "30000").trim();
      if (B2Protocol.getLogLevel() >= 800)
        cp[2] = "v";                                        // Verbose
      else
        cp[2] = "";
      cp[3] = con.getProperty(prefix + "Ip-Adresse").trim();
      B2Protocol.protocol(100, "Timeout                  : " + cp[1]);
      B2Protocol.protocol(100, "Ip-Adresse               : " + cp[3]);
      this.client.setConnectionParms(cp);
    } else if ((connectionType.equalsIgnoreCase("http"))
        || (connectionType.equalsIgnoreCase("https"))) {
      // A server.address without ServletUrl selects an RmiDispatcher, which receives the whole
      // Properties object without the prefix.
      if ((con.getProperty(prefix + "ServletUrl") == null)
          && (con.getProperty(prefix + "server.address") != null)) {
        this.client = new RmiDispatcher(con);
      } else {
        this.client = new B2HttpClient();
        final String[] cp = new String[9];
        cp[0] = "http";
        cp[1] = con.getProperty(prefix + "Timeout", "30000").trim();
        if (B2Protocol.getLogLevel() >= 800)
          cp[2] = "v";
        else
          cp[2] = "";
        cp[3] = con.getProperty(prefix + "ServletUrl");
        B2Protocol.protocol(100, "Timeout                  : " + cp[1]);
        B2Protocol.protocol(100, "ServletUrl               : " + cp[3]);
        // Plain http leaves cp[4] to cp[7] null; https fills certificate files and pass phrases,
        // and only the file names are logged.
        if (connectionType.equalsIgnoreCase("https")) {
          cp[4] = con.getProperty(prefix + "ServerCertificate");
          cp[5] = con.getProperty(prefix + "ServerCertificatePassPhrase");
          cp[6] = con.getProperty(prefix + "ClientCertificate");
          cp[7] = con
              .getProperty(prefix + "ClientCertificatePassPhrase");

          B2Protocol.protocol(100, "ServerCertificate        : " + cp[4]);
          B2Protocol.protocol(100, "ClientCertificate        : " + cp[6]);
        }
        // Slot 8 always gets the buffer length, default "262400", for both http and https.
        cp[8] = con.getProperty(prefix + "ConMaxBufLen", "262400").trim(); // ConnetionMaxBufferLength
        this.client.setConnectionParms(cp);
      }
    } else if (connectionType.equalsIgnoreCase("local")) {
      // Local and Rmi clients get the whole Properties object and no cp array.
      this.client = new LocalDispatcher(con);
    } else if (connectionType.equalsIgnoreCase("Rmi")) {
      this.client = new RmiDispatcher(con);
    } else {
      // An unknown type throws an unchecked RuntimeException, leaving userID and userProfile
      // unchanged and client at its previous value.
      throw new RuntimeException("Unbekannter Verbindungstyp: " + connectionType);
    }

    // Reached only after a client was built; setUser can replace both values later.
    this.userID = con.getProperty(prefix + "userID", "");
    this.userProfile = con.getProperty(prefix + "userProfile", "");
  }

  /**
   * Einstieg für einen Auftrag an den Server.<br>
   *
   * @param tranID    Transaktions-ID
   * @param tranOpCode  Auftrag
   * @param das     Dataschnittstelle
   * @param das2    Dataschnittstelle
   * @return Returncode (0: ok, sonst Fehler)
   */
  @Override
  public int anfragen(final String tranID, final String tranOpCode,
            final B2DataGroupItem das, final B2DataGroupItem das2) {
    // Passes null as resp, so the prefix's returnCode keeps its default content.
    return this.anfragen(tranID, tranOpCode, das, das2, null);
  }

  /**
   * Einstieg für einen Auftrag an den Server.<br>
   *
   * @param tranID    Transaktions-ID
   * @param tranOpCode  Auftrag
   * @param das     Dataschnittstelle
   * @param das2    Dataschnittstelle
   * @param resp    if it starts with "T", it is sent as returncode
   * @return Returncode (0: ok, sonst Fehler)
   */
  public synchronized int anfragen(final String tranID, final String tranOpCode,
            final B2DataGroupItem das, final B2DataGroupItem das2,
            final String resp) {
    // The finally block stops the timer with the same label even when an exception escapes.
    B2Protocol.startTimer(110, "Anfragen: " + tranID + "/" + tranOpCode);
    try {
      // Reset per call so no earlier result leaks; the thread-local is cleared so
      // getLastMessagePrefix gives null when this call fails before the exchange.
      this.retcode = 0;
      this.message = "";
      lastMessagePrefixThreadLocal.set(null);

      final B2ByteBuffer tb = new B2ByteBuffer();
      final DtaApplID aid = new DtaApplID();
      B2ByteBuffer sb;
      MsgPrefix mp = new MsgPrefix();
      // A response code starting with "T" is passed to the server as return code
      if (resp != null && resp.toUpperCase().startsWith("T")) {
        // For example resp "tx1" is sent as "TX1"; a resp not starting with T after upper-casing
        // is ignored.
        mp.returnCode.setContent(resp.toUpperCase());
      }

      try {
        // Request layout is DtaApplID, MsgPrefix, the optional extension from
        // writeExpandedMessageHeader, then das; the reply is read back as prefix, extension, then
        // das2.
        aid.applID.fromExternalString(this.applID);
        aid.schreibDich(tb);
        mp.userID.fromExternalString(this.userID);
        mp.userProfilX.fromExternalString(this.userProfile);
        mp.versionNumber.fromExternalString(this.applVersion);
        mp.tranZustand.fromExternalString(tranID);
        mp.opeCode.fromExternalString(tranOpCode);
        mp.schreibDich(tb);
        writeExpandedMessageHeader(tb);
        das.schreibDich(tb);

        // sendenEmpfangen takes care of compression, code-page conversion and the size check for
        // the chosen transport.
        sb = this.sendenEmpfangen(tb);

        // Published before liesDich, so a prefix whose read fails partway is still visible to
        // getLastMessagePrefix on this thread.
        lastMessagePrefixThreadLocal.set(mp);
        // The same object used for sending is filled with the reply, overwriting the request
        // values.
        mp.liesDich(sb);
        try {
          // " 12 " parses to 12; a "T..." code, blank or null content throws and becomes 99.
          this.retcode = Integer.parseInt(mp.returnCode.getContent().trim());
        } catch (final Exception e) {
          this.retcode = 99;
        }
        this.message = mp.fehlermeldung.toExternalString();
        // versionNumber's string needs at least 8 characters; a shorter one throws
        // StringIndexOutOfBoundsException, which the general catch turns into 99 after message was
        // already set.
        this.status[0] = mp.versionNumber.toString().charAt(6);
        this.status[1] = mp.versionNumber.toString().charAt(7);

        // The hook must consume its extension here so das2 starts reading at the right position.
        readExpandedMessageHeader(sb);
        if (das2 != null) {
          // das2 is filled only when unread bytes remain; otherwise it is left as the caller
          // passed it.
          if (sb.position < sb.len)
            das2.liesDich(sb);
        }
      } catch (B2IllegalUserException e) {
        // Login failures reported by sendenEmpfangen get a fixed message and 99 without being
        // logged.
        this.message = "UserId oder Passwort falsch";
        this.retcode = 99;
      } catch (final Exception e) {
        // e.getMessage() may be null, in which case getMessage returns null.
        this.message = e.getMessage();
        B2Protocol.getInstance().error(e);
        this.retcode = 99;
      }
      // The value returned is also kept for getRetcode.
      return (this.retcode);
    } finally {
      B2Protocol.stopTimer(110, "Anfragen: " + tranID + "/" + tranOpCode);
    }
  }

  /**
   * Einstieg für einen Auftrag an den Server.<br>
   *
   * @param tranID    Transaktions-ID
   * @param tranOpCode  Auftrag
   * @param das     Dataschnittstelle
   * @param das2    Dataschnittstelle
   * @return Returncode (0: ok, sonst Fehler)
   */
  public int anfragen2 (final String tranID, final String tranOpCode,
                        final B2DataGroupItem das, final B2DataGroupItem das2) {
    // Passes null as resp.
    return this.anfragen2(tranID, tranOpCode, das, das2, null);
  }

  /**
   * Einstieg für einen Auftrag an den Server.<br>
   *
   * @param tranID    Transaktions-ID
   * @param tranOpCode  Auftrag
   * @param das     Dataschnittstelle
   * @param das2    Dataschnittstelle
   * @param resp    if it starts with "T", it is sent as returncode
   * @return Returncode (0: ok, sonst Fehler)
   */
  public synchronized int anfragen2 (final String tranID, final String tranOpCode,
                        final B2DataGroupItem das, final B2DataGroupItem das2,
                        final String resp) {
    // Same flow as anfragen, but with MsgPrefix2, without the expanded-header hooks and without
    // touching the thread-local prefix.
    B2Protocol.startTimer(110, "Anfragen2: " + tranID + "/" + tranOpCode);
    try {
      this.retcode = 0;
      this.message = "";

      final B2ByteBuffer tb = new B2ByteBuffer();
      final DtaApplID aid = new DtaApplID();
      B2ByteBuffer sb;
      MsgPrefix2 mp = new MsgPrefix2();
      // A response code starting with "T" is passed to the server as return code
      if (resp != null && resp.toUpperCase().startsWith("T")) {
        mp.returnCode.setContent(resp.toUpperCase());
      }

      try {
        aid.applID.fromExternalString(this.applID);
        aid.schreibDich(tb);
        mp.userID.fromExternalString(this.userID);
        mp.userProfilX.fromExternalString(this.userProfile);
        mp.versionNumber.fromExternalString(this.applVersion);
        mp.tranZustand.fromExternalString(tranID);
        mp.opeCode.fromExternalString(tranOpCode);
        mp.schreibDich(tb);
        das.schreibDich(tb);

        sb = this.sendenEmpfangen(tb);

        mp.liesDich(sb);
        try {
          this.retcode = Integer.parseInt(mp.returnCode.getContent().trim());
        } catch (final Exception e) {
          this.retcode = 99;
        }
        this.message = mp.fehlermeldung.toExternalString();
        this.status[0] = mp.versionNumber.toString().charAt(6);
        this.status[1] = mp.versionNumber.toString().charAt(7);

        if (das2 != null) {
          if (sb.position < sb.len)
            das2.liesDich(sb);
        }
      } catch (B2IllegalUserException e) {
        this.message = "UserId oder Passwort falsch";
        this.retcode = 99;
      } catch (B2HostnameVerifierException e) {
        // A hostname verification failure passes to the caller unchanged instead of becoming
        // return code 99.
        throw e;
      } catch (final Exception e) {
        this.message = e.getMessage();
        B2Protocol.getInstance().error(e);
        this.retcode = 99;
      }
      return (this.retcode);
    } finally {
      B2Protocol.stopTimer(110, "Anfragen2: " + tranID + "/" + tranOpCode);
    }
  }

  /**
   * Einstieg für einen Auftrag an den Server.<br>
   *
   * @param tranID    Transaktions-ID
   * @param tranOpCode  Auftrag
   * @param das     Dataschnittstelle
   * @param das2    Dataschnittstelle
   * @return Returncode 0: ok, sonst Fehler
   */
  public int anfragen3( final String tranID, final String tranOpCode,
                        final B2DataGroupItem das, final B2DataGroupItem das2) {
    // Passes null as resp.
    return this.anfragen3(tranID, tranOpCode, das, das2, null);
  }

  /**
   * Einstieg für einen Auftrag an den Server.<br>
   *
   * @param tranID    Transaktions-ID
   * @param tranOpCode  Auftrag
   * @param das     Dataschnittstelle
   * @param das2    Dataschnittstelle
   * @param resp    if it starts with "T", it is sent as returncode
   * @return Returncode 0: ok, sonst Fehler
   */
  public synchronized int anfragen3( final String tranID, final String tranOpCode,
                        final B2DataGroupItem das, final B2DataGroupItem das2,
                        final String resp) {
    // Same flow as anfragen2, using MsgPrefix3 for the prefix.
    B2Protocol.startTimer(110, "Anfragen3: " + tranID + "/" + tranOpCode);
    try {
      this.retcode = 0;
      this.message = "";

      final B2ByteBuffer tb = new B2ByteBuffer();
      final DtaApplID aid = new DtaApplID();
      B2ByteBuffer sb;
      MsgPrefix3 mp = new MsgPrefix3();
      // A response code starting with "T" is passed to the server as return code
      if (resp != null && resp.toUpperCase().startsWith("T")) {
        mp.returnCode.setContent(resp.toUpperCase());
      }

      try {
        aid.applID.fromExternalString(this.applID);
        aid.schreibDich(tb);
        mp.userID.fromExternalString(this.userID);
        mp.userProfilX.fromExternalString(this.userProfile);
        mp.versionNumber.fromExternalString(this.applVersion);
        mp.tranZustand.fromExternalString(tranID);
        mp.opeCode.fromExternalString(tranOpCode);
        mp.schreibDich(tb);
        das.schreibDich(tb);

        sb = this.sendenEmpfangen(tb);

        mp.liesDich(sb);
        try {
          this.retcode = Integer.parseInt(mp.returnCode.getContent().trim());
        } catch (final Exception e) {
          this.retcode = 99;
        }
        this.message = mp.fehlermeldung.toExternalString();
        this.status[0] = mp.versionNumber.toString().charAt(6);
        this.status[1] = mp.versionNumber.toString().charAt(7);

        if (das2 != null) {
          if (sb.position < sb.len)
            das2.liesDich(sb);
        }
      } catch (B2IllegalUserException e) {
        this.message = "UserId oder Passwort falsch";
        this.retcode = 99;
      } catch (B2HostnameVerifierException e) {
        // As in anfragen2, a hostname verification failure reaches the caller instead of becoming
        // 99.
        throw e;
      } catch (final Exception e) {
        this.message = e.getMessage();
        B2Protocol.getInstance().error(e);
        this.retcode = 99;
      }
      return (this.retcode);
    } finally {
      B2Protocol.stopTimer(110, "Anfragen3: " + tranID + "/" + tranOpCode);
    }
  }

  /**
   * Transfer Object anfragen
   * @param tranID Service-Name
   * @param tranOpCode Methoden-Name
   * @param version Cache-Version
   * @param items TransferObjects
   * @return empfangenes Item oder null
   */
  @Override
  public B2DataItem anfragen(final String tranID, final String tranOpCode, final int version, final B2DataItem[] items) {
    // Not synchronized on the instance and leaves retcode, message and status untouched; every
    // failure reaches the caller as an exception.
    B2ByteBuffer tb = new B2ByteBuffer();
    DtaApplID aid = new DtaApplID();
    aid.applID.fromExternalString(this.applID);
    aid.schreibDich(tb);
    // Unlike the data-group prefixes, this one also carries the revision and a cache version.
    RmiPrefix p = new RmiPrefix();
    p.userID.setContent(this.userID);
    p.versionNumber.setContent(this.applVersion);
    p.revisionNumber.setContent(this.applRevision);
    p.serviceName.setContent(tranID);
    p.methodName.setContent(tranOpCode);
    p.cacheVersion.setContent(version);
    p.schreibDich(tb);
    B2DataElementIntegerItem itemCount = new B2DataElementIntegerItem(10);
    B2DataElementStringItem className = new B2DataElementStringItem(255);
    // Body layout is a count, then for each item its fully qualified class name followed by its
    // own serialization; two items give 2, name1, item1, name2, item2, and a null array sends
    // count 0.
    if(items != null) {
      itemCount.setContent(items.length);
      itemCount.schreibDich(tb);
      for(int i=0; i < items.length; i++) {
        B2DataItem item = items[i];
        className.setContent(item.getClass().getName());
        className.schreibDich(tb);
        item.schreibDich(tb);
      }
    }
    else {
      itemCount.setContent(0);
      itemCount.schreibDich(tb);
    }
    B2ByteBuffer sb;
    try {
      sb = this.sendenEmpfangen(tb);
      // Only one class name and one object are read from the reply, whatever the count; a count of
      // 0 or less falls through to return null.
      itemCount.liesDich(sb);
      if (itemCount.getContent() > 0) {
        className.liesDich(sb);
        try {
          // Loaded with this class's loader without running static initializers; anything that is
          // neither a B2DataItem nor a BtfException raises ClassCastException, which the outer
          // catch wraps in RuntimeException.
          Class cls = Class.forName(className.getContent().trim(), false, B2Connection.class.getClassLoader());
          if (!B2DataItem.class.isAssignableFrom(cls) && !BtfException.class.isAssignableFrom(cls))
            throw new ClassCastException(cls.getName());
          // newInstance needs an accessible no-argument constructor; an IllegalAccessException
          // ends up wrapped in RuntimeException by the outer catch.
          Object o = cls.newInstance();
          if(o instanceof B2DataItem) {
            ((B2DataItem)o).liesDich(sb);
            return (B2DataItem)o;
          }
          else {
            // A BtfException reply is filled from the buffer and thrown; the catch below logs it
            // and rethrows the same object.
            if(o instanceof BtfException) {
              ((BtfException)o).liesDich(sb);
              throw ((BtfException)o);
            }
            else {
              return (B2DataItem)o;
            }
          }
        } catch (InstantiationException e) {
          // An abstract or otherwise non-instantiable class falls back to B2DataItem.createFromBuf
          // on the remaining buffer.
          return B2DataItem.createFromBuf(sb);
        } catch (ClassNotFoundException e) {
          // An unknown class name takes the same fallback.
          return B2DataItem.createFromBuf(sb);
        }
      }
    } catch(BtfException be) {
      B2Protocol.getInstance().error(be);
      throw be;
    } catch (Exception e) {
      B2Protocol.getInstance().error(e);
      // Every other failure, including B2IllegalUserException from the exchange, is wrapped
      // unchecked.
      throw new RuntimeException(e);
    }
    return null;
  }


  /**
   * Sendet den Puffer an den Host und liefert die Antwort.
   *
   * @param txb Puffer
   * @return Return Buffer
   */
  @Override
  public B2ByteBuffer sendenEmpfangen(final B2ByteBuffer txb) throws B2IllegalUserException {
    // Before init or after close this logs at level 0 and returns null instead of throwing.
    if (client == null) {
      B2Protocol.protocol(0, "Keine Verbindung zum Host offen");
      return null;
    }

    // LocalDispatcher traffic is never logged; other transports log the length at level 110 and
    // dump the buffer at FINER.
    if ( !(client instanceof LocalDispatcher) ) {
      B2Protocol.protocol(110, "Nachricht an  Host (Länge = " + txb.len + ")");
      if (B2Protocol.getInstance().showLevel(Level.FINER)) {
        String[] sDump = B2Dump.getDump(txb);
        for (String line : sDump) {
          B2Protocol.getInstance().finer (line);
        }
      }
    }
    B2ByteBuffer rbuf;
    // The receive buffer is sized from the client's maximum buffer length before the exchange.
    rbuf = new B2ByteBuffer(client.getConMaxBufLen());
    try {
      // Locking on the client also serializes the object-based anfragen, which does not lock the
      // instance.
      synchronized (client) {
        if (client instanceof B2FileClient) {
          // The File client sends the raw buffer, size-checked but never compressed.
          rbuf.copyFrom(client.converse(checkBuffer(txb)));
        } else if (client instanceof B2IpLen5Client) {
          // Compression happens before checkBuffer, so the limit applies to compressed bytes:
          // 300000 bytes compressed to 50000 pass a 262400 limit that the uncompressed buffer
          // would fail.
          rbuf.copyFrom(decompressBuffer(client.converse(checkBuffer(compressBuffer(txb)))));
        } else if (client instanceof B2IpLen8Client) {
          rbuf.copyFrom(decompressBuffer(client.converse(checkBuffer(compressBuffer(txb)))));
        } else if (client instanceof B2IpLen10Client) {
          rbuf.copyFrom(decompressBuffer(client.converse(checkBuffer(compressBuffer(txb)))));
        } else if (client instanceof B2HttpClient) {
          rbuf.copyFrom(decompressBuffer(client.converse(checkBuffer(compressBuffer(txb)))));
        } else if (client instanceof LocalDispatcher) {
          rbuf.copyFrom(decompressBuffer(client.converse(checkBuffer(compressBuffer(txb)))));
        } else if (client instanceof RmiDispatcher) {
          rbuf.copyFrom(decompressBuffer(client.converse(checkBuffer(compressBuffer(txb)))));
        } else if (client instanceof B2IpImsOtmaClient) {
          // The request is decoded as Cp1252 and re-encoded as Cp273 into rbuf, which doubles as
          // send buffer; this path skips compression and checkBuffer.
          String s = new String(txb.buf, 0, txb.len, "Cp1252");
          rbuf.init();
          rbuf.add(s.getBytes("Cp273"));
          B2ByteBuffer sb = client.converse(rbuf);
          s = new String(sb.buf, 0, sb.len, "Cp273");
          rbuf.init();
          rbuf.init();
          // The round trip through Cp1252 swaps characters Cp1252 cannot encode for the charset's
          // replacement byte.
          s = new String(s.getBytes("Cp1252"), "Cp1252");
          if (s.length() < client.getConMaxBufLen()) {
            // With a limit of 64000 and a 1200-character reply, B2Convert.fill widens the reply to
            // 64000 characters.
            s = B2Convert.fill(s, client.getConMaxBufLen());
          }
          rbuf.add(s);
        } else if (client instanceof B2IpCicsClient) {
          // CICS uses the same conversion and padding as OTMA.
          String s = new String(txb.buf, 0, txb.len, "Cp1252");
          rbuf.init();
          rbuf.add(s.getBytes("Cp273"));
          B2ByteBuffer sb = client.converse(rbuf);
          s = new String(sb.buf, 0, sb.len, "Cp273");
          rbuf.init();
          s = new String(s.getBytes("Cp1252"), "Cp1252");
          if (s.length() < client.getConMaxBufLen()) {
           s = B2Convert.fill(s, client.getConMaxBufLen());
          }
          rbuf.add(s);
        } else if (client instanceof B2IpZosClient || client instanceof B2IpZos8Client) {
          // z/OS conversions match OTMA, but the reply is stored as Cp1252 bytes with no padding.
          String s = new String(txb.buf, 0, txb.len, "Cp1252");
          rbuf.init();
          rbuf.add(s.getBytes("Cp273"));
          B2ByteBuffer sb = client.converse(rbuf);
          s = new String(sb.buf, 0, sb.len, "Cp273");
          rbuf.init();
          rbuf.add(s.getBytes("Cp1252"));
        }
        // Reply logging mirrors the request logging, again skipping LocalDispatcher.
        if ( !(client instanceof LocalDispatcher) ){
          B2Protocol.protocol(110, "Nachricht von Host (Länge = " + rbuf.len + ")");
          if (B2Protocol.getInstance().showLevel(Level.FINER)) {
            String[] sResp = B2Dump.getDump(rbuf);
            for (String line : sResp) {
              B2Protocol.getInstance().finer (line);
            }
          }
        }
      }
    } catch (Exception e) {
      // checked exceptions of the buffer check and the code page conversion are passed on unchanged
      throw sneakyThrow(e);
    }
    // Returns the locally built buffer, never the client's own reply object.
    return (rbuf);
  }

  /**
   * Verbindung wieder schliessen.
   */
  @Override
  public void close() {
    // client must be non-null: a second close, or close before init, throws NullPointerException;
    // later requests get null from sendenEmpfangen.
    client.close();
    client = null;
  }

  @Override
  public void setUser(String uid, String up){
    // Takes effect with the next request; the open connection is not touched.
    userID = uid;
    userProfile = up;
  }

  public String getUser(){
    return(userID);
  }

  @Override
  public char[] getStatus(){
    // Same array as the field; it holds '\0' characters until a reply's version number has been
    // parsed.
    return status;
  }

  @Override
  public String getMessage(){
    // Trimmed copy; null before the first request or when the caught exception had no message.
    if ( this.message != null) {
      return(this.message.trim());
    }
    else {
      return null;
    }
  }

  /**
   * Maps null to "" so later trims are safe.
   */
  protected void setMessage( String message ) {
    if ( message != null) {
      this.message = message;
    }
    else {
      this.message = "";
    }
  }

  /**
   * Reflects only the data-group requests; the object-based anfragen never updates it.
   */
  public int getRetcode(){
    return(retcode);
  }

  /**
   * A negative limit disables the check; with limit 98304 and 100000 bytes it throws "Datenpaket
   * zu groß (Response: 98304 - 100000 = -1696)".
   */
  private B2ByteBuffer checkBuffer (B2ByteBuffer buffer) throws Exception {
    int maxlen = client.getConMaxBufLen();
    if (maxlen > -1 && buffer.len > maxlen) {
      throw new Exception("Datenpaket zu groß (Response: " + maxlen + " - " + buffer.len +
              " = " + (maxlen-buffer.len)+")") ;
    }

    // At FINE the remaining headroom is logged, for example 262400 - 5000 = 257400.
    if (B2Protocol.getInstance().showLevel(Level.FINE)) {
      B2Protocol.getInstance().fine("Buffer: " + maxlen + " - Response: " + buffer.len +
              " = " + (maxlen - buffer.len));
    }
    return buffer;
  }

  /**
   * The same flag guards decompressBuffer, so replies are decompressed exactly when requests were
   * compressed.
   */
  private B2ByteBuffer compressBuffer(B2ByteBuffer buffer) {
    if (compressByteBuffer) {
      return B2Utils.compress(buffer);
    } else {
      return buffer;
    }
  }

  /**
   * Returns the buffer unchanged when compression is off.
   */
  private B2ByteBuffer decompressBuffer(B2ByteBuffer buffer) {
    if (compressByteBuffer) {
      return B2Utils.decompress(buffer);
    } else {
      return buffer;
    }
  }

  /**
   * Value for the calling thread only: null if this thread never called anfragen or its last call
   * failed before the exchange.
   */
  public MsgPrefix getLastMessagePrefix() {
    return lastMessagePrefixThreadLocal.get();
  }

  public B2ConnectionClient getConnectionClient() {
    // Exposes the live client, null before init and after close.
    return client;
  }

  /**
   * Empty hook, called only by anfragen right after the reply prefix and before das2; an override
   * must read exactly what the matching write hook added.
   */
  protected void readExpandedMessageHeader(B2ByteBuffer inputBuffer) {

  }

  /**
   * Empty hook, called only by anfragen between the prefix and das.
   */
  protected void writeExpandedMessageHeader(B2ByteBuffer outputBuffer) {

  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

}
