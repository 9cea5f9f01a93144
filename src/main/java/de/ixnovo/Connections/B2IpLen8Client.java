package de.ixnovo.Connections;

/**
 * Client side of the IpLen8 connection. All behaviour comes from B2IpLen8Connection.
 */
public class B2IpLen8Client extends B2IpLen8Connection implements B2ConnectionClient
{
}
