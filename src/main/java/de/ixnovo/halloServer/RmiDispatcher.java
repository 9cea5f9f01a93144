package de.ixnovo.halloServer;

import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.ConnectionExceptions.B2ConnectionParmsException;
import de.ixnovo.Connections.B2ConnectionClient;
import de.ixnovo.Connections.B2HttpClient;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Properties;

/**
 * Verbindung zu einem IpLen10Service.
 * <ul>
 * <li>Connection=rmi: der Dienst im eigenen Prozess, gesetzt mit setService().</li>
 * <li>sonst (http/https mit server.address): ueber HTTP(S) an den Server
 * server.address:server.port mit server.servlet.contextPath + SERVLET_PATH; der Auftrag geht wie
 * beim B2HttpClient als serialisierter B2ByteBuffer an den ServletDispatcher.</li>
 * </ul>
 */
public class RmiDispatcher implements B2ConnectionClient {

  /** Pfad des ServletDispatchers unterhalb des Context-Pfads */
  public static final String SERVLET_PATH = "/ServletDispatcher";

  private IpLen10Service service;

  private B2HttpClient httpClient;

  private int connBufLen;

  public RmiDispatcher(Properties con) throws B2ConnectionParmsException, IOException, KeyManagementException,
      KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
    // im eigenen Prozess ohne Begrenzung (-1), ueber HTTP wie beim B2HttpClient
    connBufLen = -1;
    if (!con.getProperty("Connection", "rmi").trim().equalsIgnoreCase("rmi")
        && con.getProperty("server.address") != null) {
      connBufLen = Integer.parseInt(con.getProperty("ConMaxBufLen", "262400").trim());
      boolean ssl = con.getProperty("client.ssl.enabled", "false").trim().equalsIgnoreCase("true");
      String[] cp = new String[9];
      cp[0] = "http";
      cp[1] = con.getProperty("Timeout", "30000").trim();
      cp[2] = "";
      cp[3] = (ssl ? "https" : "http") + "://" + con.getProperty("server.address").trim()
          + ":" + con.getProperty("server.port", ssl ? "8443" : "8080").trim()
          + con.getProperty("server.servlet.contextPath", "").trim() + SERVLET_PATH;
      if (ssl) {
        cp[4] = con.getProperty("ServerCertificate");
        cp[5] = con.getProperty("ServerCertificatePassPhrase");
        cp[6] = con.getProperty("ClientCertificate");
        cp[7] = con.getProperty("ClientCertificatePassPhrase");
      }
      cp[8] = "" + connBufLen;
      httpClient = new B2HttpClient();
      httpClient.setConnectionParms(cp);
    }
  }

  public void setService(IpLen10Service service) {
    this.service = service;
  }

  public IpLen10Service getService() {
    return service;
  }

  /**
   * @param message der (komprimierte) Auftrag
   * @return die (komprimierte) Antwort
   */
  @Override
  public B2ByteBuffer converse(B2ByteBuffer message) throws Exception {
    if (httpClient != null) {
      return httpClient.converse(message);
    }
    if (service == null) {
      throw new IllegalStateException("Kein IpLen10Service gesetzt.");
    }
    return service.converse(message);
  }

  @Override
  public void close() {
    if (httpClient != null) {
      httpClient.close();
    }
  }

  @Override
  public int getConMaxBufLen() {
    return connBufLen;
  }

  @Override
  public void setConnectionParms(String[] paramStrings) {
  }
}
