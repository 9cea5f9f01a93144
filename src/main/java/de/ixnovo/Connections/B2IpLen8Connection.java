package de.ixnovo.Connections;

/**
 * Wie B2IpLen5Connection, aber mit 8-stelliger Laengenangabe.
 */
public abstract class B2IpLen8Connection extends B2IpLen5Connection
{
  protected int getLenDigits()
  {
    return 8;
  }

  protected int getDefaultBufLen()
  {
    return 262400;
  }
}
