/*
 * Runs a data synchronisation between this client and a server through the shared sync base class,
 * reporting progress and errors to a status listener. The static sync entry point normalises the
 * command, builds an instance, registers the listener and, for downloads and uploads, first checks
 * the server's charset on the matching service provider. The same listener object must implement
 * both SyncStatusListener and IB2Thread, because it is cast to each. A failure is written to the
 * protocol and then rethrown.
 */
package de.ixnovo.kaidroid.inventur;

import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Basics.IB2Thread;
import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Kai.AbstractSync;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.SyncStatusListener;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.enumeration.SyncMode;
import de.ixnovo.Kai.shared.exception.VersionMismatchException;
import de.ixnovo.halloServer.AbstractSql;

import java.nio.charset.Charset;

public class KaiDroidSync extends AbstractSync {

	public KaiDroidSync(ServiceProvider serviceProvider, ServiceProvider loginServiceProvider, User loginUser, Buchungskreis buchungskreis, String filenamepart, SyncMode syncMode,
			String argCommand) {
		super(serviceProvider,loginServiceProvider,loginUser, buchungskreis, filenamepart, syncMode, argCommand,false);
		
		// Stores the provider in the global parameter registry under the key "serviceProvider", so
		// code outside this class can reach it.
		B2Parameter.getInstance().setProperty("serviceProvider", serviceProvider);
	}

	/**
	 * The thread passed in must also be a SyncStatusListener, or this cast throws
	 * ClassCastException.
	 */
	@Override
	protected void setProgressBar(IB2Thread thread, String prefix, int current, int max) {
		((SyncStatusListener) thread).progress(prefix,current,max);
	}

	/**
	 * Does nothing, so no database dump is produced by this client.
	 */
	@Override
	protected void dumpDatabase(String user, String dbServer, String dbName, String buchungskreis, AbstractSql sql) {
	}
	
	/**
	 * Starte Synchronisation.
	 * 
	 * @throws Exception
	 */
	public static void sync(ServiceProvider serviceProvider, ServiceProvider loginServiceProvider, User loginUser, Buchungskreis buchungskreis, String filenamepart, SyncMode syncMode, String command, SyncStatusListener listener) throws Exception {
		// Datei-Import und -Export laufen als Download
		if ( (command.equals("!fileImport")) || (command.equals("!fileExport")) ) {
			// After this rewrite, "!fileImport" and "!fileExport" run exactly like "!download",
			// including the charset check against serviceProvider.
			command = "!download";
		}

		AbstractSync sync = new KaiDroidSync(serviceProvider,loginServiceProvider,loginUser, buchungskreis, filenamepart, syncMode, command);
		sync.addSyncStatusListener(listener);

		try {
			// Download checks the data provider and upload checks the login provider; any other
			// command skips the charset check.
			if (command.equals("!download")) {
				checkServerSettings(serviceProvider);
			} else if (command.equals("!upload")) {
				checkServerSettings(loginServiceProvider);
			}

			sync.execute((IB2Thread) listener);
		} catch (Exception ex) {
			// Logs the message of the root cause, not the wrapper, then rethrows the original
			// exception to the caller.
			sync.writeProtocol(B2Utils.getCause(ex).getMessage());
			throw ex;
		}
	}
	
	/**
	 * Prüft den Zeichensatz des Servers und übernimmt ihn für den Client.
	 * 
	 * @throws DatabaseException
	 * @throws VersionMismatchException
	 */
	private static void checkServerSettings(ServiceProvider serviceProvider) throws DatabaseException, VersionMismatchException {
		String charSetServer = serviceProvider.getServerInfoService().getServerInfo3(null, Methods.getRevision()).getCharSetName();
		
		// A null result means the server's charset name cannot be resolved here, which ends in the
		// exception at the final else.
		Charset charsetServer = B2Utils.getCharset(charSetServer);
		
		if (charsetServer != null) {
			// Zeichensatz nur setzen wenn möglich
			String charSetClient = Charset.defaultCharset().displayName();
			
			// Switching is tried only on a mismatch, and a failed switch is just logged.
			if (! charSetClient.equals(charsetServer.displayName())) {
				try {
					B2Utils.setCharset(charsetServer);
				} catch (Exception e) {
					// Nicht kritisch
					B2Protocol.getInstance().error(e);
				}
			}
			
			// Nochmal prüfen ob der Zeichensatz immer noch unterschiedlich ist.
			charSetClient = Charset.defaultCharset().displayName();
			
			// Checked again because setting the charset may leave the default charset unchanged; a
			// remaining mismatch aborts the sync.
			if (! charSetClient.equals(charsetServer.displayName())) {
				throw new RuntimeException("Zeichensätze von Client (" + charSetClient + ") und Server (" + charsetServer.displayName() + ") sind unterschiedlich.");
			}
		} else {
			throw new RuntimeException("Server-Zeichensatz " + charSetServer + " wird nicht unterstützt.");
		}
	}
}
