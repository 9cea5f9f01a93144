package de.ixnovo.Connections;

/**
 * Wie B2IpLen5Connection, aber mit 10-stelliger Laengenangabe.
 */
public abstract class B2IpLen10Connection extends B2IpLen5Connection
{
  protected int getLenDigits()
  {
    return 10;
  }

  protected int getDefaultBufLen()
  {
    return 262400;
  }
}
