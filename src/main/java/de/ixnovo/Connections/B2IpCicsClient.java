/*
 * Makes the CICS socket connection usable through the B2ConnectionClient interface.
 */
package de.ixnovo.Connections;

public class B2IpCicsClient extends B2IpCicsConnection implements B2ConnectionClient
{
}
