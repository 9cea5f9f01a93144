package de.ixnovo.Connections;

/**
 * File-Client
 **/

public class B2FileClient extends B2FileConnection implements B2ConnectionClient {
}
