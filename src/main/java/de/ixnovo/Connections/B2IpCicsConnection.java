/*
 * Talks to a CICS transaction over a socket. Each new socket starts with a handshake: the
 * transaction name is sent in EBCDIC, and the server must answer with exactly five bytes reading
 * "WHAT?". converse then makes one exchange per socket and closes it afterwards, so every call
 * opens a new socket and repeats the handshake.
 */
package de.ixnovo.Connections;

import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.Basics.B2Convert;
import de.ixnovo.ConnectionExceptions.B2ConnectionException;
import de.ixnovo.ConnectionExceptions.B2ConnectionParmsException;

import java.io.IOException;

public abstract class B2IpCicsConnection extends B2IpLen5Connection
{
  // -------------------------------------------------------------------------
  private String tranName;               // Transaktionsname fuer den Auftrag
  // -------------------------------------------------------------------------

  public void setConnectionParms (String[] args) throws B2ConnectionParmsException
  {
    // Only the first four arguments are passed on, with the encoding fixed to "EBCDIC"; args[4] is
    // the transaction name and args[5] an optional buffer length.
    super.setConnectionParms (new String[] { args[0], args[1], args[2], args[3], "EBCDIC"});

    try
    {
      tranName = args[4];
    }
    catch (Exception e)
    {
      throw new B2ConnectionParmsException ("fehlerhafte Connection-Parameter: " + B2Convert.concat(args,","));
    }

    if (args.length >= 6)
    {
      try
      {
        // A non-numeric value such as "x" falls back to 64000; if args[5] is absent, the inherited
        // value stays.
        connBufLen = Integer.parseInt (args[5]);
      }
      catch (Exception e)
      {
        connBufLen = 64000;
      }
    }
  }

  /**
   * Eroeffnet einen Socket auf dem Client Rechner und sendet den Transaktionsnamen.
   * 
   * @return <code>true</code>: Ein neuer Socket wurde geoeffnet, <code>false</code>: Es war bereits ein Socket offen
   */
  protected synchronized boolean newClientSocket ()
  {
    try
    {
      boolean result = super.newClientSocket();

      if (result)
      {
        // Transaktionsname senden
        B2ByteBuffer sendRecord = new B2ByteBuffer();
        sendRecord.addEbcdic (tranName);
        sendNative (sendRecord);

        // Antwort des Servers
        B2ByteBuffer receRecord = receive();
        // Cp273 is the German EBCDIC code page; the five bytes are decoded before the length
        // check, and both must match.
        String secondLine = new String (receRecord.buf, 0, 5, "Cp273");

        if (receRecord.len != 5 || !secondLine.equals("WHAT?"))
        {
          throw new B2ConnectionException ("ung\u00fcltige Verbindungser\u00f6ffnung: " + secondLine + ".");
        }
      }

      return result;
    }
    catch (Throwable t)
    {
      // Passes checked exceptions, including the handshake's B2ConnectionException, through a
      // method that declares none.
      throw sneakyThrow (t);
    }
  }

  public B2ByteBuffer converse (B2ByteBuffer sendRecord) throws B2ConnectionException, IOException
  {
    try 
    {
      newClientSocket();
      send (sendRecord);

      // Nutzdaten
      B2ByteBuffer receRecord = receive();
      if (receRecord.len == 0)
        throw new B2ConnectionException("L\u00e4nge 0 empfangen"); 
      // A successful exchange also closes the socket, so the next call performs the handshake
      // again; there is no retry.
      close();
      return (receRecord);
    }
    catch (Exception e)
    { 
      // Verbindungsabbau nach Fehler
      close();
      // Closing first ensures that the next converse starts with a fresh socket and handshake.
      throw e;
    }
  }

  // Wirft auch checked Exceptions ohne Deklaration weiter
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow (Throwable t) throws T
  {
    // T is inferred as RuntimeException at the call sites, and the erased cast lets the original
    // Throwable escape unchanged.
    throw (T) t;
  }
}
