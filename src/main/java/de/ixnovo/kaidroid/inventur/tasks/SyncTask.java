/*
 * Runs a data sync between a local and a remote service provider in the background and records
 * every protocol line it receives. The type argument chooses the pair. For "!fileImport", a zip is
 * unpacked from a content Uri into a temporary SQLite database, which becomes the local side. For
 * "!fileExport", a fresh temporary database becomes the remote side and is zipped to a Uri
 * afterwards. Any other type takes both providers from the arguments as given. onPreExecute must
 * run before the sync starts, because it creates the protocol buffer that newProtocolLine appends
 * to.
 */
package de.ixnovo.kaidroid.inventur.tasks;

import android.net.Uri;
import android.os.Bundle;

import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Basics.FileUnzipper;
import de.ixnovo.Basics.FileZipper;
import de.ixnovo.Basics.IB2Thread;
import de.ixnovo.Kai.SyncStatusListener;
import de.ixnovo.Kai.client.LocalServiceProviderImpl;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.KaiSQLBean;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.enumeration.SyncMode;
import de.ixnovo.kaidroid.KaiDroidGlobals;
import de.ixnovo.kaidroid.inventur.KaiDroidSync;
import de.ixnovo.kaidroid.inventur.Settings;
import de.ixnovo.kaidroid.tasks.KaiDroidAsyncTask;
import de.ixnovo.kaidroid.tasks.KaiDroidAsyncTaskResult;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Datenabgleich zwischen App und Server
 */
public class SyncTask extends KaiDroidAsyncTask<Object,Object,KaiDroidAsyncTaskResult<Void>> implements SyncStatusListener, IB2Thread {

	/**
	 * Bundle key under which getTaskState stores the collected protocol text.
	 */
	public static final String PROTOKOLL = "SYNCANMELDTASK_PROTOKOLL";
	public static final String URI		 = "FILESYNC_URI";

	/**
	 * Shared instance handed out by getInstance; reset sets it back to null so the next
	 * getInstance call builds a new task.
	 */
	private static SyncTask instance = null;

	/**
	 * Null until onPreExecute runs, and filled line by line through newProtocolLine during the
	 * sync.
	 */
	private StringBuilder sbProtokoll;

	synchronized public static SyncTask getInstance() {
		if (instance == null)
			instance = new SyncTask();
		return instance;
	}

	private SyncTask() {
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		sbProtokoll = new StringBuilder();
	}

	@Override
	protected KaiDroidAsyncTaskResult<Void> doInBackground(Object... objects) {
		ServiceProvider spLocal = null;
		ServiceProvider spRemote = null;
		File tempDirectory = null;
		try {
			// Expected argument layout: [0] a source Uri or the local provider, [1] the remote
			// provider or a target Uri, [2] the user, [3] the Buchungskreis, [4] the SyncMode and
			// [5] the type string.
			User olu = (User) objects[2];
			Buchungskreis buchungskreis = (Buchungskreis) objects[3];
			SyncMode syncMode = (SyncMode) objects[4];
			String type = (String) objects[5];

			if (type.equals("!fileImport")) {
				// create a local database, import Uri
				tempDirectory = File.createTempFile("KaiLaptop", null);
				// createTempFile only reserves a unique name, so the file is deleted and a
				// directory of the same name is created in its place.
				if (!tempDirectory.delete())
					throw new IOException("Datei " + tempDirectory.getAbsoluteFile() + " kann nicht gelöscht werden.");
				if (!tempDirectory.mkdir())
					throw new IOException("Verzeichnis " + tempDirectory.getAbsoluteFile() + " kann nicht angelegt werden.");

				FileUnzipper unzipper = new FileUnzipper(KaiDroidGlobals.context.getContentResolver().openInputStream((Uri) objects[0]), tempDirectory.getAbsolutePath());
				unzipper.run();

				Map<String, String> config = new HashMap<>();
				config.put("dbClass", "SQLite");
				// The zip must contain DB/database.db, because that path under the temporary
				// directory is opened as the SQLite database.
				config.put("dbName", tempDirectory.getAbsolutePath() + "/DB/database.db");
				config.put("dbScriptRes", "/db/create.sql");
				spLocal = new LocalServiceProviderImpl(new KaiSQLBean(config));
				spLocal.getIpLen10Service().reset();

				spRemote = (ServiceProvider) objects[1];

			} else if (type.equals("!fileExport")) {
				// create a local database, export to Uri

				tempDirectory = File.createTempFile("KaiLaptop", null);
				if (!tempDirectory.delete())
					throw new IOException("Datei " + tempDirectory.getAbsoluteFile() + " kann nicht gelöscht werden.");
				// mkdirs creates both the temporary directory and its DB subfolder, and only DB is
				// zipped later.
				if (!new File(tempDirectory.getAbsolutePath() + "/DB").mkdirs())
					throw new IOException("Verzeichnis " + tempDirectory.getAbsoluteFile() + "/DB kann nicht angelegt werden.");

				Map<String, String> config = new HashMap<>();
				config.put("dbClass", "SQLite");
				config.put("dbName", tempDirectory.getAbsolutePath() + "/DB/database.db");
				config.put("dbScriptRes", "/db/create.sql");

				spLocal = (ServiceProvider) objects[0];

				spRemote = new LocalServiceProviderImpl(new KaiSQLBean(config));
				spRemote.getIpLen10Service().reset();

			} else {
				spLocal = (ServiceProvider) objects[0];
				spRemote = (ServiceProvider) objects[1];
			}

			// check the device license before importing data
			if (type.equals("!download") || type.equals("!fileImport")) {
				// The license is checked against the local provider, which for "!fileImport" is
				// the database just unpacked.
				Mandant mandant = spLocal.getMandantenService().getMandant(olu, buchungskreis.getMandant());
				spLocal.getLizenzService().checkKaidroidDeviceLicense(mandant, Settings.getInstance().getAndroidid());
			}

			// Passing this as the status listener routes protocol lines and progress back through
			// newProtocolLine and progress.
			KaiDroidSync.sync(spLocal, spRemote, olu, buchungskreis, Settings.getInstance().getResourceid(), syncMode, type, this);

			if (type.equals("!fileExport")) {
				// For an export, objects[1] is the target Uri rather than a provider.
				OutputStream os = KaiDroidGlobals.context.getContentResolver().openOutputStream((Uri) objects[1]);
				FileZipper zipper = new FileZipper(tempDirectory.getAbsolutePath()+"/DB", os);
				zipper.run();
			}

			return new KaiDroidAsyncTaskResult<>(null, getTaskState());

		} catch (Throwable e) {
			// Any Throwable, including a ClassCastException from a wrong argument layout, becomes
			// an error result.
			return new KaiDroidAsyncTaskResult<>(e);
		}
		finally {
			try {
				// free database space
				if (spLocal instanceof LocalServiceProviderImpl) {
					spLocal.getIpLen10Service().reset();
					spLocal.getSqlBean().invalidate();
				}
				if (spRemote instanceof LocalServiceProviderImpl)  {
					spRemote.getIpLen10Service().reset();
					spRemote.getSqlBean().invalidate();
				}
				// tempDirectory stays null for the non-file types, so nothing is deleted then.
				if (tempDirectory != null && tempDirectory.exists())
					B2Utils.deleteDir(tempDirectory);
			} catch (Throwable e) {
				// A failure during cleanup returns from finally and replaces the result computed
				// above.
				return new KaiDroidAsyncTaskResult<>(e);
			}
		}
	}

	@Override
	synchronized protected void reset() {
		instance = null;
	}

	@Override
	protected Bundle getTaskState() {
		Bundle state = new Bundle();
		// Gives an empty protocol if onPreExecute has not run yet.
		state.putString(PROTOKOLL, sbProtokoll == null ? "" : sbProtokoll.toString());
		return state;
	}

	// --- SyncStatusListener ------------------------------------------------------------------------------------------------------------------------------

	@Override
	public void newProtocolLine(String line) {
		// A protocol line is published as a single String, while progress publishes title, current
		// and maximum.
		publishProgress(line);
		sbProtokoll.append(line).append("\n");
	}

	@Override
	public void progress(String title, int cur, int max) {
		publishProgress(title, cur, max);
	}

	@Override
	public void stop() {
	}
}
