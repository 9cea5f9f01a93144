package de.ixnovo.Connections;

import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.ConnectionExceptions.B2ConnectionException;

/**
 * TCP/IP-Connection ohne eigenes Satzformat: die Bytes werden so weitergegeben, wie sie ankommen
 * (fuer die Weiterleitung im B2OpenConnectionManager).
 * Ein Klon nach listen() uebernimmt die angenommene Verbindung; eine neue Instanz baut die
 * Verbindung zum Partner beim ersten receive() oder send() auf.
 */
public class B2IpNativeConnection extends B2IpConnection
{
  // -------------------------------------------------------------------------
  private String connID = "";
  private boolean connOpened;     // Socket angenommen oder schon aufgebaut
  // -------------------------------------------------------------------------

  /**
   * Der Klon uebernimmt die zuletzt angenommene Verbindung, der Listener wartet auf die naechste.
   */
  @Override
  public Object clone() throws CloneNotSupportedException
  {
    B2IpNativeConnection obj = (B2IpNativeConnection) super.clone();
    obj.connIpSocket = connIpSocket;
    obj.connOpened = true;
    connIpSocket = null;
    return obj;
  }

  public void setID(String name)
  {
    connID = name;
  }

  /**
   * Empfaengt, was der Partner gesendet hat (ein Lesevorgang).
   *
   * @return die empfangenen Bytes oder null bei Timeout oder Verbindungsabbau
   */
  public B2ByteBuffer receive() throws B2ConnectionException
  {
    open();
    int rcvLen = receiveOpenEnd();
    if (rcvLen < 1)
    {
      return null;
    }
    B2Protocol.protocol(150, "    " + connID + ": " + rcvLen + " Byte empfangen");
    B2ByteBuffer rcvRecord = new B2ByteBuffer(rcvLen);
    rcvRecord.add(connIpBArray, 0, rcvLen);
    return rcvRecord;
  }

  public void send(B2ByteBuffer sndRecord)
  {
    open();
    super.send(sndRecord);
  }

  /**
   * Baut beim ersten Aufruf die Verbindung zum Partner auf (nicht nach close()).
   */
  private synchronized void open()
  {
    if (!connOpened)
    {
      connOpened = true;
      newClientSocket();
    }
  }
}
