package de.ixnovo.Connections;

import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.Basics.B2Convert;
import de.ixnovo.Basics.B2Dump;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.ConnectionExceptions.B2ConnectionException;
import de.ixnovo.ConnectionExceptions.B2ConnectionParmsException;
import de.ixnovo.ConnectionExceptions.B2IllegalUserException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.logging.Level;

/**
 * Basisklasse für alle Connections ueber TCP/IP.
 *
 * @see B2ByteConnection
 */
public abstract class B2IpConnection extends B2ByteConnection
{
  // -------------------------------------------------------------------------
  private String[]  connIpAddress;
  /**
   * Parallel to connIpAddress, with one entry per address in parms[3].
   */
  private int[]     connIpPort;
  private ServerSocket connIpServerSocket;
  // -------------------------------------------------------------------------
  protected byte[]  connIpBArray;
  protected Socket  connIpSocket;
  // -------------------------------------------------------------------------

  @Override
  public Object clone() throws CloneNotSupportedException
  {
    B2IpConnection obj = (B2IpConnection)super.clone();
  
    // The copy gets its own receive buffer and no sockets, so a clone never shares an open
    // connection with its source.
    obj.connIpBArray = new byte[connBufLen];
    obj.connIpServerSocket = null;
    obj.connIpSocket = null;
    return obj;
  }

  /**
   * Setzt die Parameter der Connection.
   * <p>
   * 
   * @param parms
   *          Connection-Parameter laut Beschreibung der einzelnen Typen von Connections.
   */
  public void setConnectionParms(String[] parms) throws B2ConnectionParmsException
  {
    super.setConnectionParms(parms);

    try {
      String[] temp = B2Convert.parseArgs(parms[3], ";"); // mehrere IP-Adressen moeglich

      connIpAddress = new String[temp.length];
      connIpPort = new int[temp.length];

      for (int i = 0; i < temp.length; i++) {
        String[] temp1 = B2Convert.parseArgs(temp[i], ":");

        if (temp1.length == 1) {
          connIpAddress[i] = "";
          connIpPort[i] = Integer.parseInt(temp1[0].trim());
        } else {
          connIpAddress[i] = temp1[0];
          connIpPort[i] = Integer.parseInt(temp1[1].trim());
        }
      }
    } catch (Exception e) {
      throw new B2ConnectionParmsException("fehlerhafte Connection-Parameter: " + B2Convert.concat(parms, ","));
    }

    // Allocated after super.setConnectionParms, because that call sets connBufLen.
    connIpBArray = new byte[connBufLen];
  }

  /**
   * Schliesst die Connection-Instanz.
   */
  public void close() {
    try {
      super.close();

      if (connIpSocket != null) {
        connIpSocket.close();
      }
      // Nulling the socket makes the next newClientSocket open a fresh one.
      connIpSocket = null;

      if (connIpServerSocket != null) {
        connIpServerSocket.close();
      }
      connIpServerSocket = null;
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  /**
   * Wartet bei einem Server-Socket auf ein Request.
   * Bleibt bis zum Eintreffen des Requests in der Routine.
   */
  public void listen() throws IOException {
    // The server socket is created on the first listen, always on connIpPort[0], and reused
    // afterwards. accept waits without limit, and only the accepted socket gets connTimeOut.
    if (connIpServerSocket == null) {
      connIpServerSocket = new ServerSocket(connIpPort[0]);
      connIpServerSocket.setSoTimeout(0);
    }

    B2Protocol.protocol(150, "");
    B2Protocol.protocol(150, "--- Listening ...");

    connIpSocket = connIpServerSocket.accept();
    // Timeout einsetzen
    connIpSocket.setSoTimeout(connTimeOut);

    B2Protocol.protocol(150, "--- got a new Client Connection");
    if (B2Protocol.getLogLevel() >= 180) {
      // Verbindung dokumentieren
      B2Protocol.protocol(180, "    Remote: " + connIpSocket.getInetAddress().getHostAddress() + ":" + connIpSocket.getPort()
    + " / Local: " + connIpSocket.getLocalAddress().getHostAddress() + ":" + connIpSocket.getLocalPort() + " / Timeout: " + connIpSocket.getSoTimeout()
    + " / Buffer s-r: " + connIpSocket.getSendBufferSize() + "-" + connIpSocket.getReceiveBufferSize());
    }
    B2Protocol.protocol(150, "");
  }

  /**
   * Sendet den als Parameter uebergebenen Record an den Server.
   *
   * @param sndRecord Record, der an den Server gesendet wird
   */
  public void send(B2ByteBuffer sndRecord) {
    try {
      B2Protocol.protocol(150, "");
      B2Protocol.protocol(150, "--- Start senden (" + sndRecord.len + " Byte)");
        // Logging
        if (B2Protocol.getInstance().showLevel(Level.FINER)) {
          for (String s : B2Dump.getDump(sndRecord)) {
            B2Protocol.getInstance().finer(s);
          }
        }

      if (connIpSocket == null)
        throw new B2ConnectionException("connIpSocket == null");
      if (connIpSocket.getOutputStream() == null)
                throw new B2ConnectionException("outputStream == null");

      // Only the first len bytes of buf are written.
      connIpSocket.getOutputStream().write(sndRecord.buf, 0, sndRecord.len);
      connIpSocket.getOutputStream().flush();

      B2Protocol.protocol(150, "--- Ende  senden");
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  /**
   * Sendet einen Record an den Server und liest die Antwort.
   * Bei einem Fehler wird die Verbindung neu aufgebaut und der Versuch einmal wiederholt.
   * <p>
   * 
   * @param sndRecord
   *          Record, der an den Server gesendet wird
   */
  public B2ByteBuffer converse(B2ByteBuffer sndRecord) throws B2ConnectionException, B2IllegalUserException,
      IOException, InterruptedException {
    B2ByteBuffer rcvRecord;

    // An already open socket is reused.
    newClientSocket(); // Es wird geprueft, ob schon ein Socket geoeffnet ist. Ansonsten wird einer eroeffnet.

    try {

      send(sndRecord);

      rcvRecord = receive();
      if (rcvRecord.len == 0) {
        throw new B2ConnectionException("L\u00e4nge 0 empfangen");
      }
      return (rcvRecord);

    // bei einer Exception nochmal probieren, z.B. Socket gefuellt, Leerlaenge
    } catch (Exception e) {
      // After any failure the socket is closed and the exchange is retried once on a new socket.
      // Exceptions from the retry reach the caller.
      B2Protocol.protocol(110, e.getMessage() + "");

      close();
      newClientSocket(); // Es wird geprueft, ob schon ein Socket geoeffnet ist. Ansonsten wird einer eroeffnet.
      send(sndRecord);
      rcvRecord = receive();
      return (rcvRecord);

    }
  }

  /**
   * Internes Empfangen von Records vom Partner.
   *  Satzlaenge muss mitgegeben werden.
   * <p>
   *
   * @param len
   *          zu empfangende Satzlaenge
   * @return Anzahl der nicht mehr gelesenen Bytes
   */
  protected int receive(int len) throws B2ConnectionException, IOException {

    if (connIpBArray.length < len) {
      connIpBArray = new byte[len];
    }

    // Lengths above connBufLen are rejected, even though the buffer above has already grown.
    if (len > connBufLen) {
      throw new B2ConnectionException("Falsche Satzl\u00e4nge bei interner Lesefunktion: " + len);
    }

    if (connIpSocket == null)
      throw new B2ConnectionException("connIpSocket == null");
    if (connIpSocket.getInputStream() == null)
      throw new B2ConnectionException("inputStream == null");

    // Counts down to 0. For len 100, if the peer closes after 60 bytes the result is 40, so 0
    // means the record is complete.
    int upto = len;

    try
    {
      int j = 0;
      while (upto > 0) {
        B2Protocol.protocol(150, "    Start Socket lesen. Upto: " + upto + " Bytes.");
        B2Protocol.protocol(150, "    Timeout: " + connIpSocket.getSoTimeout());

        int rcvLen = connIpSocket.getInputStream().read(connIpBArray, j, upto);

        B2Protocol.protocol(150, "    Socket gelesen. Laenge = " + rcvLen);

        // read returns -1 at end of stream, which ends the loop with the remaining count.
        if (rcvLen < 1) {
          break; // Verbindungsabbau
        }

        // Logging
        if (B2Protocol.getInstance().showLevel(Level.FINER)) {
          B2ByteBuffer tempBuf = new B2ByteBuffer(connBufLen);
          tempBuf.add(connIpBArray, j, rcvLen);

          for (String s : B2Dump.getDump(tempBuf)) {
            B2Protocol.getInstance().finer(s);
          }
        }

        j += rcvLen;
        upto -= rcvLen;
      }

      return (upto);
    }
    catch (InterruptedIOException e) // Timeout
    {
        // A read timeout becomes a B2ConnectionException. A SocketException, by contrast, is
        // treated as the peer closing and returns the remaining count.
        throw new B2ConnectionException(e.getMessage());
    }
    catch (SocketException e)
    {
       B2Protocol.protocol(0, e.getMessage()); // Verbindungsabbau
       return upto;
    }
    catch (Exception e)
    {
      // Logging
      B2Protocol.protocol(0, "*** Exception: " + e);

      throw e;
    }
  }

  /**
   * Eroeffnet einen Socket auf dem Client Rechner.
   * Es wird unterstellt, dass kein aktiver Socket besteht, da sonst kein
   * Socket neu eroeffnet wird.
   * 
   * @return <code>true</code>: Ein neuer Socket wurde geoeffnet, <code>false</code>: Es war bereits ein Socket offen
   */
  protected synchronized boolean newClientSocket() {
    // Addresses are tried in order and the first successful connection wins. Only a failure on the
    // last address is passed on.
    boolean opened = false;

    try {
      if (connIpSocket != null) {
        opened = false;
      } else {

        B2Protocol.protocol(125, "");
        Exception lastErr = null;

        for (int i = 0; i < connIpAddress.length; i++) {
          try {
            B2Protocol.protocol(125, "--- Start Oeffne Socket (Adresse = " + connIpAddress[i] + ":" + connIpPort[i]
      + ")");

            // Dotted IPv4 is split into four bytes. byteValue wraps values above 127, e.g. 192
            // becomes -64, which getByAddress reads as the same octet 192.
            byte[] myIp = new byte[4];

            // IP-Adresse in ihre vier Bytes zerlegen
            try
            {
              String s = connIpAddress[i];
              int j = s.indexOf(".");
              for (int k = 0; k < 4; k++)
              {
                if (j > -1)
                {
                  myIp[k] = new Integer(s.substring(0, j)).byteValue();
                }
                else
                {
                  myIp[k] = new Integer(s).byteValue();
                }
                j++;

                s = s.substring(j);
                j = s.indexOf(".");
              }

              try {
                // Logging
                String ia = InetAddress.getByAddress(myIp) + "";
                B2Protocol.protocol(125, "--- Verbindung mit InetAddress " + ia);

                connIpSocket = new Socket(InetAddress.getByAddress(myIp), connIpPort[i]);
              }
              catch (Exception e)
              {
                B2Protocol.getInstance().error(e);
                // A failed connect by numeric address moves on to the next address.
                lastErr = e;
                continue;
              }
            }
            catch(Exception e)
            {
            }
            catch(java.lang.NoSuchMethodError e)
            {
              // NoSuchMethodError is tolerated only when os.arch is "arm", where the name-based
              // connect below is used instead.
              String s = System.getProperty("os.arch");
              if(s.equals("arm"))
                ; // -> arbeite normal weiter
              else // nicht bekannt
              {
                B2Protocol.getInstance().error(e);
                throw new B2ConnectionException("" + e);
              }
            }

            // Verbindungsaufbau
            if (connIpSocket == null) {
              try {
                B2Protocol.protocol(125, "--- Verbindung mit Socket-Addresse " + connIpAddress[i] + " auf Port " + connIpPort[i]);
                connIpSocket = new Socket(connIpAddress[i], connIpPort[i]);
              } catch (Exception e) {
                throw new B2ConnectionException("" + e);
              }
            }

            try {
              // Timeout einsetzen
              connIpSocket.setSoTimeout(connTimeOut);

              if (B2Protocol.getLogLevel() >= 180) {
                // Verbindung dokumentieren
                B2Protocol.protocol(180, "    Remote: " + connIpSocket.getInetAddress().getHostAddress() + ":"
          + connIpSocket.getPort() + " / Local: " + connIpSocket.getLocalAddress().getHostAddress()
          + ":" + connIpSocket.getLocalPort() + " / Buffer s-r: " + connIpSocket.getSendBufferSize()
          + "-" + connIpSocket.getReceiveBufferSize());
              }
            } catch (Exception e) {
              throw new B2ConnectionException("" + e);
            }

            B2Protocol.protocol(125, "--- Ende  Oeffne Socket (Adresse = " + connIpAddress[i] + ":" + connIpPort[i]
      + ")");

            // Wenn man hier ist, ist keine Exception aufgetreten.
            // Die Verbindung ist gut und wird verwendet.
            break;

          } catch (Exception e) {
            // Failures on earlier addresses are dropped so the next one can be tried.
            if (i == connIpAddress.length - 1) // falls keiner ging, dann Ausloeser durchreichen
              throw e;
          }
        }

        if (connIpSocket == null && lastErr != null)
          throw new B2ConnectionException("" + lastErr);
        opened = true;
      }
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }

    return opened;
  }

  /**
   * Single read of up to connBufLen bytes into connIpBArray. It returns the byte count, or -1 at
   * end of stream or on any read error.
   */
  protected int receiveOpenEnd()
  {
    try
    {
      if (connIpSocket == null)
        throw new B2ConnectionException("connIpSocket == null");
      if (connIpSocket.getInputStream() == null)
        throw new B2ConnectionException("inputStrem == null");
      B2Protocol.protocol(150, "    Start Socket lesen. Upto: " + connBufLen + " Bytes.");

      int rcvLen;
      try
      {
        rcvLen = connIpSocket.getInputStream().read(connIpBArray, 0, connBufLen);
      }
      catch (Exception e)
      {
        B2Protocol.protocol(0, "" + e);
        rcvLen = -1;
      }

      B2Protocol.protocol(150, "    Socket gelesen. Laenge = " + rcvLen);
      return rcvLen;
    }
    catch (Throwable t)
    {
      throw sneakyThrow(t);
    }
  }

  // Wirft auch checked Exceptions ohne Deklaration weiter
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T
  {
    // Rethrows checked exceptions unchanged even though the callers declare none.
    throw (T) t;
  }
}
