package de.ixnovo.Connections;

/**
 * Client side of the IpLen5 connection. All behaviour comes from B2IpLen5Connection.
 */
public class B2IpLen5Client extends B2IpLen5Connection implements B2ConnectionClient
{
}
