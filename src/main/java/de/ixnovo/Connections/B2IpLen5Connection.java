package de.ixnovo.Connections;

import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.Basics.B2Convert;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.ConnectionExceptions.B2ConnectionException;
import de.ixnovo.ConnectionExceptions.B2ConnectionParmsException;

import java.io.IOException;
import java.net.SocketException;
import java.util.Arrays;

/**
 * Connection ueber TCP/IP, bei der jedem Satz seine Laenge als 5-stellige Dezimalzahl mit
 * fuehrenden Nullen vorangestellt ist. Die Laenge zaehlt nur die Daten, nicht die Laengenangabe.
 * Bei Codepage "EBCDIC" stehen die Ziffern in EBCDIC (Cp273), sonst in ASCII.
 * <p>
 * Parameter: [0] Typ, [1] Timeout, [2] Verbose, [3] Adresse(n) "host:port[;host:port]",
 * [4] Codepage, [5] und [6] unbenutzt, [7] maximale Satzlaenge.
 * <p>
 * Die Server (B2IpLen5Server, B2IpLen8Server, B2IpLen10Server) erben von hier auch die
 * Server-Funktionen: init() wartet am Port und gibt jede angenommene Verbindung als Klon in einem
 * eigenen Thread an den Dispatcher, der sie mit getConnection() holt.
 *
 * @see B2IpLen8Connection
 * @see B2IpLen10Connection
 */
public abstract class B2IpLen5Connection extends B2IpConnection
{
  // -------------------------------------------------------------------------
  private boolean connEbcdic;                  // Laengenangabe in EBCDIC
  private B2ByteBuffer connNextRecord;         // von isReset() empfangener Auftrag
  private volatile boolean connClosed;         // Listener geschlossen
  // Verbindung des jeweiligen Server-Threads (von den Klonen geteilt)
  private final ThreadLocal<B2IpLen5Connection> connThreadConnection = new ThreadLocal<>();
  // -------------------------------------------------------------------------

  /**
   * @return Anzahl der Ziffern der Laengenangabe
   */
  protected int getLenDigits()
  {
    return 5;
  }

  /**
   * @return maximale Satzlaenge, wenn kein Parameter [7] angegeben ist
   */
  protected int getDefaultBufLen()
  {
    return 98304;
  }

  public void setConnectionParms(String[] parms) throws B2ConnectionParmsException
  {
    super.setConnectionParms(parms);

    connEbcdic = parms.length > 4 && parms[4] != null && parms[4].trim().equalsIgnoreCase("EBCDIC");
    connBufLen = getDefaultBufLen();
    if (parms.length > 7 && parms[7] != null && parms[7].trim().length() > 0)
    {
      try
      {
        connBufLen = Integer.parseInt(parms[7].trim());
      }
      catch (Exception e)
      {
        throw new B2ConnectionParmsException("fehlerhafte Connection-Parameter: " + B2Convert.concat(parms, ","));
      }
    }
  }

  /**
   * Sendet den Record mit vorangestellter Laenge.
   */
  public void send(B2ByteBuffer sndRecord)
  {
    String len = Integer.toString(sndRecord.len);
    if (len.length() > getLenDigits())
    {
      throw sneakyThrow(new B2ConnectionException("Satz zu lang: " + sndRecord.len));
    }
    len = new String(B2Convert.toUChars(sndRecord.len, getLenDigits()));

    B2ByteBuffer record = new B2ByteBuffer(sndRecord.len + getLenDigits());
    if (connEbcdic)
      record.addEbcdic(len);
    else
      record.add(len);
    record.add(sndRecord);
    super.send(record);
  }

  /**
   * Sendet den Record ohne Laengenangabe.
   */
  protected void sendNative(B2ByteBuffer sndRecord)
  {
    super.send(sndRecord);
  }

  /**
   * Empfaengt einen Satz (Laengenangabe, dann die Daten).
   *
   * @return der Satz; Laenge 0, wenn der Partner die Verbindung vor dem Satz beendet hat
   */
  protected B2ByteBuffer receive() throws B2ConnectionException, IOException
  {
    int rest = receive(getLenDigits());
    if (rest == getLenDigits())
    {
      return new B2ByteBuffer(0); // Verbindungsabbau
    }
    if (rest != 0)
    {
      throw new B2ConnectionException("Satzl\u00e4nge unvollst\u00e4ndig empfangen");
    }

    String lenStr = new String(connIpBArray, 0, getLenDigits(), connEbcdic ? "Cp273" : "Cp1252");
    int len;
    try
    {
      len = Integer.parseInt(lenStr.trim());
    }
    catch (NumberFormatException e)
    {
      throw new B2ConnectionException("ung\u00fcltige Satzl\u00e4nge: " + lenStr);
    }

    if (receive(len) != 0)
    {
      throw new B2ConnectionException("Satz unvollst\u00e4ndig empfangen (" + len + " Byte erwartet)");
    }
    B2ByteBuffer rcvRecord = new B2ByteBuffer(len);
    rcvRecord.add(connIpBArray, 0, len);
    return rcvRecord;
  }

  // ------------------------------- Server -----------------------------------

  /**
   * Startet den Server am Port und bleibt in der Routine, bis er geschlossen wird.
   * Jede angenommene Verbindung wird in einem eigenen Thread vom Dispatcher bearbeitet.
   * Die drei letzten Parameter werden nicht ausgewertet.
   */
  public void init(final Runnable dispatcher, String timeout, String port, int maxThreads, int priority,
      Object reserved) throws Exception
  {
    setConnectionParms(new String[] { "IpLen" + getLenDigits(), timeout, "", port, "nonEBCDIC", "", "",
        "" + getDefaultBufLen() });
    SCMEventManager.getInstance().addEventListener((ISCMEventListener) this);
    try
    {
      while (true)
      {
        try
        {
          listen();
        }
        catch (SocketException e)
        {
          if (connClosed)
            break; // Server geschlossen
          throw e;
        }

        // clone() uebernimmt keine Sockets: die angenommene Verbindung geht an den Klon
        final B2IpLen5Connection conn = (B2IpLen5Connection) clone();
        conn.connIpSocket = connIpSocket;
        connIpSocket = null;

        new Thread(() -> {
          connThreadConnection.set(conn);
          try
          {
            dispatcher.run();
          }
          finally
          {
            connThreadConnection.remove();
          }
        }, getClass().getSimpleName() + "-" + conn.connIpSocket.getPort()).start();
      }
    }
    finally
    {
      SCMEventManager.getInstance().removeEventListener((ISCMEventListener) this);
    }
    B2Protocol.protocol(100, "--- Server beendet (Port " + port + ")");
  }

  /**
   * @return die Verbindung des aufrufenden Server-Threads, sonst der Server selbst
   */
  public B2ConnectionServer getConnection()
  {
    B2IpLen5Connection conn = connThreadConnection.get();
    return (B2ConnectionServer) (conn != null ? conn : this);
  }

  /**
   * Wartet auf den naechsten Auftrag.
   *
   * @return true, wenn der Partner die Verbindung beendet hat, der Timeout abgelaufen ist oder ein
   *         Fehler auftrat
   */
  public boolean isReset()
  {
    if (connNextRecord == null)
    {
      try
      {
        connNextRecord = receive();
      }
      catch (Exception e)
      {
        B2Protocol.protocol(110, "Verbindung beendet: " + e.getMessage());
        connNextRecord = new B2ByteBuffer(0);
      }
    }
    return connNextRecord.len == 0;
  }

  /**
   * @return der naechste Auftrag (siehe isReset())
   */
  public byte[] receiveOK() throws B2ConnectionException
  {
    if (isReset())
    {
      throw new B2ConnectionException("Verbindung zur\u00fcckgesetzt");
    }
    B2ByteBuffer rcvRecord = connNextRecord;
    connNextRecord = null;
    return Arrays.copyOf(rcvRecord.buf, rcvRecord.len);
  }

  /**
   * Schliesst die Verbindung bzw. beim Listener den Server-Socket.
   */
  public void close()
  {
    connClosed = true;
    super.close();
  }

  // Wirft auch checked Exceptions ohne Deklaration weiter
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T
  {
    throw (T) t;
  }
}
