package de.ixnovo.halloServer;

import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.ConnectionExceptions.B2ConnectionParmsException;
import de.ixnovo.Connections.B2ConnectionClient;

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
 * <li>sonst (http/https mit server.address): der IpLen10Service des Servers
 * server.address:server.port mit server.servlet.contextPath ueber RemoteService (ServiceDispatcher);
 * er geht dem mit setService() gesetzten vor.</li>
 * </ul>
 */
public class RmiDispatcher implements B2ConnectionClient {

  private IpLen10Service service;

  private IpLen10Service remoteService;

  private int connBufLen;

  public RmiDispatcher(Properties con) throws B2ConnectionParmsException, IOException, KeyManagementException,
      KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
    // im eigenen Prozess ohne Begrenzung (-1), ueber HTTP wie beim B2HttpClient
    connBufLen = -1;
    if (!con.getProperty("Connection", "rmi").trim().equalsIgnoreCase("rmi")
        && con.getProperty("server.address") != null) {
      connBufLen = Integer.parseInt(con.getProperty("ConMaxBufLen", "262400").trim());
      remoteService = RemoteService.create(IpLen10Service.class, con);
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
    if (remoteService != null) {
      return remoteService.converse(message);
    }
    if (service == null) {
      throw new IllegalStateException("Kein IpLen10Service gesetzt.");
    }
    return service.converse(message);
  }

  @Override
  public void close() {
  }

  @Override
  public int getConMaxBufLen() {
    return connBufLen;
  }

  @Override
  public void setConnectionParms(String[] paramStrings) {
  }
}
