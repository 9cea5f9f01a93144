/*
 * Declares a connection from an application to a server: init takes the connection properties with
 * application ID, version and prefix and may fail with key or certificate exceptions, after which
 * requests, raw buffer exchange, user setting, status and message queries and close follow.
 */
package de.ixnovo.halloServer;

import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.ConnectionExceptions.B2ConnectionParmsException;
import de.ixnovo.ConnectionExceptions.B2IllegalUserException;
import de.ixnovo.DataItems.B2DataGroupItem;
import de.ixnovo.DataItems.B2DataItem;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Properties;

/**
 * Verbindung einer Applikation zu einem Server (siehe B2Connection).
 */
public interface IConnection {

  void init(Properties con, String applID, String applVersion, String prefix)
      throws B2ConnectionParmsException, IOException, KeyManagementException,
      KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException,
      CertificateException;

  /**
   * One of two anfragen overloads: this one takes two data groups and returns an int, while the
   * other takes a version with an item array and returns a data item.
   */
  int anfragen(String tranID, String tranOpCode, B2DataGroupItem das, B2DataGroupItem das2);

  B2DataItem anfragen(String tranID, String tranOpCode, int version, B2DataItem[] items);

  B2ByteBuffer sendenEmpfangen(B2ByteBuffer txb) throws B2IllegalUserException;

  void close();

  void setUser(String uid, String up);

  char[] getStatus();

  String getMessage();
}
