package de.ixnovo.Connections;

import de.ixnovo.ConnectionExceptions.B2ConnectionParmsException;

/**
 * Client fuer ein Programm auf z/OS ueber TCP/IP: die Saetze (Text in EBCDIC, von B2Connection
 * umgesetzt) tragen eine 8-stellige Laengenangabe in EBCDIC (siehe B2IpLen8Connection).
 * Parameter: [0] Typ, [1] Timeout, [2] Verbose, [3] Adresse(n).
 */
public class B2IpZos8Client extends B2IpLen8Connection implements B2ConnectionClient
{
  public void setConnectionParms(String[] args) throws B2ConnectionParmsException
  {
    // Die Laengenangabe ist immer in EBCDIC.
    super.setConnectionParms(new String[] { args[0], args[1], args[2], args[3], "EBCDIC" });
  }
}
