/*
 * Makes the IMS OTMA socket connection usable through the B2ConnectionClient interface.
 */
package de.ixnovo.Connections;

public class B2IpImsOtmaClient extends B2IpImsOtmaConnection implements B2ConnectionClient
{
}
