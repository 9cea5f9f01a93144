package de.ixnovo.Connections;

/**
 * Client side of the IpLen10 connection. All behaviour comes from B2IpLen10Connection.
 */
public class B2IpLen10Client extends B2IpLen10Connection implements B2ConnectionClient
{
}
