package de.ixnovo.Connections;

import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.Basics.B2Convert;
import de.ixnovo.ConnectionExceptions.B2ConnectionException;
import de.ixnovo.ConnectionExceptions.B2ConnectionParmsException;
import de.ixnovo.ConnectionExceptions.B2IllegalUserException;

import java.io.IOException;

/**
 * Connection zu einer IMS-Transaktion ueber IMS Connect (OTMA). Jeder Auftrag oeffnet einen
 * eigenen Socket (Transaktions-Socket) und schliesst ihn nach der Antwort.
 * <p>
 * Anfrage: LLLL (Gesamtlaenge, binaer, inkl. LLLL), IRM (80 Byte: LL, ZZ, Kennung "*SAMPL1*",
 * NAK-Reasoncode, reserviert, F5, Timer, Socket-Typ, Encoding, Client-Id, F1-F4, Transaktion,
 * IMS-Id, Lterm, RACF-Gruppe, RACF-Benutzer, RACF-Passwort; Texte in EBCDIC, 8 Stellen),
 * Segmente LL ZZ + Daten (hoechstens 32767 Byte; das erste beginnt mit dem Transaktionscode,
 * 9 Stellen), Ende 00040000.
 * <p>
 * Antwort: LLLL, Segmente LL ZZ + Daten, dann die Abschlussmeldung LL ZZ "*CSMOKY*" oder bei einem
 * Fehler LL ZZ "*REQSTS*" + Returncode + Reasoncode (je 4 Byte binaer). Returncode 8 mit
 * Reasoncode 40 meldet einen RACF-Fehler (Benutzer oder Passwort).
 * <p>
 * Parameter: [0] Typ, [1] Timeout, [2] Verbose, [3] Adresse(n), [4] Transaktion, [5] IMS-Id
 * (Datastore), [6] Lterm, [7] RACF-Benutzer, [8] RACF-Gruppe, [9] RACF-Passwort,
 * [10] maximale Satzlaenge.
 */
public abstract class B2IpImsOtmaConnection extends B2IpConnection
{
  // -------------------------------------------------------------------------
  public static final int IRM_LEN = 80;
  public static final int SEGMENT_MAX = 32767;
  public static final int RC_SECURITY = 8;
  public static final int RSN_SECURITY = 40;
  // -------------------------------------------------------------------------
  private String tranName, imsID, lterm, racfUser, racfGroup, racfPasswd;
  // -------------------------------------------------------------------------

  public void setConnectionParms(String[] parms) throws B2ConnectionParmsException
  {
    try
    {
      super.setConnectionParms(parms);
      tranName = parms[4].trim();
      imsID = parms[5].trim();
      lterm = parms[6].trim();
      racfUser = parms[7].trim();
      racfGroup = parms[8].trim();
      racfPasswd = parms[9].trim();
      connBufLen = Integer.parseInt(parms[10].trim());
    }
    catch (Exception e)
    {
      String[] shown = parms == null ? null : parms.clone();
      if (shown != null && shown.length > 9)
      {
        shown[9] = "********";
      }
      throw new B2ConnectionParmsException("fehlerhafte Connection-Parameter: " + B2Convert.concat(shown, ","));
    }
  }

  /**
   * Sendet den Auftrag (Text in EBCDIC) und liefert die Antwort der Transaktion.
   */
  public B2ByteBuffer converse(B2ByteBuffer sndRecord) throws B2ConnectionException, B2IllegalUserException,
      IOException
  {
    try
    {
      newClientSocket();
      send(createRequest(sndRecord));
      return receive();
    }
    finally
    {
      close();
    }
  }

  /**
   * Baut die Anfrage fuer IMS Connect: LLLL, IRM, Segmente, Ende.
   */
  protected B2ByteBuffer createRequest(B2ByteBuffer data)
  {
    B2ByteBuffer msg = new B2ByteBuffer(data.len + IRM_LEN + 64);
    msg.add(new byte[4]);                               // LLLL, wird unten gesetzt
    // IRM
    msg.add(binary(IRM_LEN, 2));                        // IRM_LL
    msg.add(new byte[2]);                               // IRM_ZZ
    msg.addEbcdic("*SAMPL1*");                          // IRM_ID
    msg.add(new byte[4]);                               // NAK-Reasoncode, reserviert
    msg.add(new byte[] { 0, 0, 0, 0 });                 // F5, Timer, Socket-Typ Transaktion, Encoding
    msg.addEbcdic(B2Convert.fill("", 8));               // Client-Id (vergibt IMS Connect)
    msg.add(new byte[] { 0, 0x40, 0, 0x40 });           // F1, F2 Commit-Mode 1, F3 ohne Sync, F4 Senden/Empfangen
    msg.addEbcdic(B2Convert.fill(tranName, 8));
    msg.addEbcdic(B2Convert.fill(imsID, 8));
    msg.addEbcdic(B2Convert.fill(lterm, 8));
    msg.addEbcdic(B2Convert.fill(racfGroup, 8));
    msg.addEbcdic(B2Convert.fill(racfUser, 8));
    msg.addEbcdic(B2Convert.fill(racfPasswd, 8));

    // Segmente: Transaktionscode und Daten
    B2ByteBuffer text = new B2ByteBuffer(data.len + 9);
    text.addEbcdic(B2Convert.fill(tranName, 9));
    text.add(data);
    for (int pos = 0; pos < text.len; pos += SEGMENT_MAX - 4)
    {
      int l = Math.min(SEGMENT_MAX - 4, text.len - pos);
      msg.add(binary(l + 4, 2));
      msg.add(new byte[2]);
      msg.add(text.buf, pos, l);
    }
    msg.add(new byte[] { 0, 4, 0, 0 });                 // Ende der Nachricht

    System.arraycopy(binary(msg.len, 4), 0, msg.buf, 0, 4);
    return msg;
  }

  /**
   * Empfaengt die Antwort und setzt die Daten der Segmente zusammen.
   */
  protected B2ByteBuffer receive() throws B2ConnectionException, B2IllegalUserException, IOException
  {
    if (receive(4) != 0)
    {
      throw new B2ConnectionException("L\u00e4nge 0 empfangen");
    }
    int total = (int) toInt(connIpBArray, 0, 4);
    if (total < 4 || receive(total - 4) != 0)
    {
      throw new B2ConnectionException("Antwort unvollst\u00e4ndig empfangen");
    }
    byte[] resp = new byte[total - 4];
    System.arraycopy(connIpBArray, 0, resp, 0, resp.length);

    B2ByteBuffer rcvRecord = new B2ByteBuffer(resp.length);
    int pos = 0;
    while (pos + 4 <= resp.length)
    {
      int ll = (int) toInt(resp, pos, 2);
      if (ll < 4 || pos + ll > resp.length)
      {
        break;
      }
      String id = ll >= 12 ? new String(resp, pos + 4, 8, "Cp273") : "";
      if (id.equals("*CSMOKY*"))
      {
        return rcvRecord;
      }
      if (id.equals("*REQSTS*") && ll >= 20)
      {
        long rc = toInt(resp, pos + 12, 4);
        long rsn = toInt(resp, pos + 16, 4);
        if (rc == RC_SECURITY && rsn == RSN_SECURITY)
        {
          throw new B2IllegalUserException("IMS Connect: RACF-Pr\u00fcfung f\u00fcr " + racfUser + " fehlgeschlagen");
        }
        throw new B2ConnectionException("IMS Connect: Returncode " + rc + ", Reasoncode " + rsn);
      }
      rcvRecord.add(resp, pos + 4, ll - 4);
      pos += ll;
    }
    throw new B2ConnectionException("Antwort ohne Abschlussmeldung");
  }

  private static byte[] binary(int value, int len)
  {
    byte[] b = new byte[len];
    for (int i = len - 1; i >= 0; i--, value >>>= 8)
    {
      b[i] = (byte) value;
    }
    return b;
  }

  private static long toInt(byte[] b, int off, int len)
  {
    long value = 0;
    for (int i = 0; i < len; i++)
    {
      value = (value << 8) | (b[off + i] & 0xff);
    }
    return value;
  }
}
