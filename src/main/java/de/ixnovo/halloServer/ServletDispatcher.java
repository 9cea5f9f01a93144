/*
 * Serves a binary request/response protocol over HTTP. Each GET or POST body carries one
 * Java-serialized B2ByteBuffer, which may be compressed, and its leading DtaApplID header names
 * the application to run. The named application is loaded by reflection on first use and cached
 * for the life of the servlet. It receives the request buffer and an empty response buffer, and
 * the filled response is compressed and serialized back. Any failure along this path becomes an
 * HTTP 500 whose text body is the message of the throwable returned by B2Utils.getCause.
 */
package de.ixnovo.halloServer;

import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.halloServer.messages.DtaApplID;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;
import java.util.Map;

public class ServletDispatcher extends HttpServlet {
	/**
	 * Only classes under de.ixnovo.Basics and java.lang may be deserialized. Any other class
	 * makes readObject fail, and the request ends in the 500 handler.
	 */
	private static final ObjectInputFilter REQUEST_FILTER =
			ObjectInputFilter.Config.createFilter("de.ixnovo.Basics.*;java.lang.*;!*");

	/**
	 * Cache of application instances keyed by the applID string from the request header. It is
	 * filled lazily in doPost and emptied in destroy.
	 */
	private Map<String, AbstractApplication> applicationTable;

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		applicationTable = new Hashtable<String, AbstractApplication>();
	}

	@Override
	public void destroy() {
		try {
			// An exception from any app's destroy is logged by the catch below, and super.destroy
			// runs in either case.
			for (AbstractApplication app : applicationTable.values())
				app.destroy();
			applicationTable.clear();
		} catch (Exception e) {
			B2Protocol.getInstance().error(e);
		}
		super.destroy();
	}

	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
		// GET bodies go through the same deserialization path, so a GET without a serialized body
		// ends in the 500 handler.
		doPost(req, res);
	}

	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException {
		ObjectOutputStream out = null;
		ObjectInputStream in = null;
		try {
			B2ByteBuffer reqBuff;
			try {
				in = new ObjectInputStream(new BufferedInputStream(req.getInputStream()));
				in.setObjectInputFilter(REQUEST_FILTER);

				// Get compressed buffer
				reqBuff = (B2ByteBuffer)in.readObject();

				// ... and decompress it
				String compressValue = B2Parameter.getInstance().get("Compress", "true");
				// The Compress parameter defaults to "true" and is compared case-sensitively, so
				// only the exact value "true" enables it; "TRUE" or "false" leave the buffer as
				// read. The same test is repeated for the response, so both directions follow one
				// setting.
				if (compressValue.equals("true"))
					reqBuff = B2Utils.decompress(reqBuff);
			} catch (Throwable t) {
				if (in != null)
					in.close();
				// The stream is closed here only on failure; on success it is closed after this
				// block. The throwable goes on to the outer 500 handler.
				throw t;
			}

			in.close();

			// Split off header with applId
			DtaApplID sH = new DtaApplID();
			// reqBuff itself is later handed to execute, so the application sees the buffer in
			// whatever state liesDich leaves it.
			sH.liesDich(reqBuff);

			// Get application (Name must match with package name)
			AbstractApplication application;
			// The lock makes lookup, creation and insertion one step, so two concurrent first
			// requests for the same applID create and init only one instance. Other requests wait
			// while init runs.
			synchronized (applicationTable) {
				application = applicationTable.get(sH.applID.toString());
				if (application == null) {
					// Klasse laden
					Class<?> appClass = Class.forName("de.ixnovo."+sH.applID.toString().trim()+".Application");
					application = (AbstractApplication)appClass.newInstance();
					application.init(B2Parameter.getInstance().getProperties());
					applicationTable.put(sH.applID.toString(), application);
				}
			}

			// create an output buffer
			B2ByteBuffer resBuff = new B2ByteBuffer(1024*256);

			// and call application
			application.execute(reqBuff, resBuff);

			// compress result buffer
			if (B2Parameter.getInstance().get("Compress", "true").equals("true"))
				resBuff = B2Utils.compress(resBuff);

			// and write to servlet output stream
			try {
				out = new ObjectOutputStream(new BufferedOutputStream(res.getOutputStream()));
				out.writeObject(resBuff);
				out.flush();
			} finally {
				if (out != null)
					out.close();
			}
		} catch (Throwable t) {
			Throwable t2 = B2Utils.getCause(t);
			// Discards any response bytes still buffered before the error status and message are
			// written.
			res.resetBuffer();
			res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			res.setHeader("Content-Type", "application/text");
			ServletOutputStream pout = res.getOutputStream();
			pout.print(t2.getMessage());
			res.flushBuffer();
		}
	}
}
