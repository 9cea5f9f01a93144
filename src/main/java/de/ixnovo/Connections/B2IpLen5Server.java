package de.ixnovo.Connections;

/**
 * Server side of the IpLen5 connection (loaded by the Dispatcher for Connection=IpLen5).
 * All behaviour comes from B2IpLen5Connection.
 */
public class B2IpLen5Server extends B2IpLen5Connection implements B2ConnectionServer
{
}
