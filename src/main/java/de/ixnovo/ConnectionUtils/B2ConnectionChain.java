/*
 * Parses a ';'-separated chain of connection specifications into parameterArray, one row per entry
 * produced by B2Convert.parseFunction, where element 0 names the type. Classes are loaded by
 * reflection following naming patterns: B2<type>Server for the first entry, plugin classes for a
 * middle entry and B2<type>Client for the last. The last instance is kept only when it implements
 * B2ConnectionClient, and it then receives its own parameter row.
 */
package de.ixnovo.ConnectionUtils;

import de.ixnovo.Basics.B2Convert;
import de.ixnovo.ConnectionExceptions.B2ConnectionParmsException;
import de.ixnovo.Connections.B2ConnectionClient;

/**
 * Objekt mit den für eine Plug-In-Connection notwendigen Parametern.
 **/

public class B2ConnectionChain {

    /**
     * Konstruktor
     **/

    public B2ConnectionChain(String ArgsString)
        throws Exception {

        String[] ArgsArray;
        int i;

        // Both arrays are sized to the number of entries; with two entries, index 0 is the server
        // side and index 1 the client side.
        ArgsArray = B2Convert.parseArgs(ArgsString,";");
        instanceArray = new Object[ArgsArray.length];
        parameterArray = new String[ArgsArray.length][];
        for (i = 0; i < ArgsArray.length; i++)  {
            parameterArray[i] = B2Convert.parseFunction(ArgsArray[i].trim());
        }

        // Erste Connection ein Server
        try {
            instanceArray[0] = Class.forName(
                    "de.ixnovo.Connections.B2" + parameterArray[0][0] + "Server").newInstance();
        }
        catch (Exception Ex) {
        }
        if (instanceArray[0] != null)
            instanceArray[0] = null;

        // Weitere Connections als Plugins
        if (1 <= ArgsArray.length - 2) {
            try {
                instanceArray[1] = Class.forName(
                        "de.ixnovo.ConnectionPlugins.B2ConnPlugin" + parameterArray[1][0]).newInstance();
            } catch (Exception Ex) {
                try {
                    instanceArray[1] = Class.forName(
                            "Plugin" + parameterArray[1][0]).newInstance();
                } catch (Exception Ex2) {
                    throw new B2ConnectionParmsException("Plugin " + parameterArray[1][0] + " nicht gefunden");
                }
            }
            // Die geladene Klasse ist kein gültiges Plugin
            throw new B2ConnectionParmsException("Plugin " + parameterArray[1][0] + " ungültig");
        }

        // Letzte Connection muss ein Client sein
        try {
            // A failure to load or instantiate the class is swallowed and leaves the slot null.
            // With a single entry, index 0 is both the first and the last slot.
            instanceArray[ArgsArray.length - 1] = Class.forName(
                    "de.ixnovo.Connections.B2" + parameterArray[ArgsArray.length - 1][0] + "Client").newInstance();
        }
        catch (Exception Ex) {
        }
        // An instance that does not implement B2ConnectionClient is dropped; exceptions from
        // setConnectionParms propagate out of the constructor.
        if (instanceArray[ArgsArray.length - 1] != null)
            if (instanceArray[ArgsArray.length - 1] instanceof B2ConnectionClient)
                ((B2ConnectionClient) instanceArray[ArgsArray.length - 1]).setConnectionParms(
                        parameterArray[ArgsArray.length - 1]);
            else
                instanceArray[ArgsArray.length - 1] = null;
    }

    // Instanz-Variable
    public Object[] instanceArray;
    /**
     * Rows are in chain order and public; B2OpenConnectionManager reads the first and last rows
     * directly.
     */
    public String[][] parameterArray;
}
