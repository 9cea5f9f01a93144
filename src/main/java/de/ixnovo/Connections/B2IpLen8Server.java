package de.ixnovo.Connections;

/**
 * Server side of the IpLen8 connection (loaded by the Dispatcher for Connection=IpLen8).
 * All behaviour comes from B2IpLen8Connection.
 */
public class B2IpLen8Server extends B2IpLen8Connection implements B2ConnectionServer
{
}
