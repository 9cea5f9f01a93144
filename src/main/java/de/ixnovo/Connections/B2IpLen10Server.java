package de.ixnovo.Connections;

/**
 * Server side of the IpLen10 connection (loaded by the Dispatcher for Connection=IpLen10).
 * All behaviour comes from B2IpLen10Connection.
 */
public class B2IpLen10Server extends B2IpLen10Connection implements B2ConnectionServer
{
}
