/*
 * Prepares the shared B2Parameter settings when the web application starts, and logs a banner at
 * start and stop. Startup records the logger name and webapp directory and optionally overrides
 * the file.encoding system property. It also makes a relative LogDir relative to the webapp
 * directory. Finally it copies every context init parameter into B2Parameter after resolving
 * ${name} placeholders against values already there. Shutdown deregisters each JDBC driver that
 * DriverManager reports and logs the outcome per driver.
 */
package de.ixnovo.halloServer;

import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Basics.B2Protocol;

import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements ServletContextListener to perform and log initialization and cleanup actions
 * when the servlet context is started or stopped
 */
public class ServletInitializationListener implements ServletContextListener {

    @Override
    public void contextInitialized(ServletContextEvent servletContextEvent) {
        ServletContext context = servletContextEvent.getServletContext();
        B2Parameter params = B2Parameter.getInstance();
        params.setProperty("LoggerName", context.getContextPath());

        // warum auch immer, kann hiermit das default encoding
        // der VM aendern
        try {
            String encoding = context.getInitParameter("charSet");
            if (encoding != null)
                System.setProperty("file.encoding", encoding);
        } catch (Exception e) {
            B2Protocol.getInstance().error(e);
        }

        // herausfinden wo wir laufen
        String charSet = new OutputStreamWriter(new ByteArrayOutputStream()).getEncoding();
        // getRealPath returns null when the container cannot map the path to a directory; in that
        // case the location is derived from the class path root.
        String path2 = context.getRealPath(".");
        if (path2 == null) {
            try {
                // For a root path of /opt/app/WEB-INF/classes/ the split yields /opt/app. If the
                // path has no /WEB-INF part, x has one element and path2 stays null.
                String[] x = URLDecoder.decode(getClass().getResource("/").getPath(), charSet).split("/WEB-INF");
                if (x.length > 1) {
                    path2 = x[0];
                	if (path2.startsWith("file:"))
                		path2 = path2.substring(5);
                }
            } catch (UnsupportedEncodingException e) {
                // Falls back to the process working directory when the encoding name is not
                // accepted by URLDecoder.
                path2 = new File("")
                        .getAbsolutePath();
            }
        }
        params.setProperty("webapp.dir", path2);

        String path = params.get("LogDir");
        if (path != null) {
            File dir = new File(path);
            String logPath = dir.getAbsolutePath();
            // A relative LogDir such as logs differs from its absolute form and becomes
            // <webapp.dir>/logs; an absolute one is left unchanged. This step depends on
            // webapp.dir having been set just above.
            if (!logPath.equals(dir.getPath())) {
                params.setProperty("LogDir", params.get("webapp.dir") + "/" + dir.getPath());
            }
        }

        // ${...}-Ausdruecke in den Init-Parametern durch vorhandene Parameterwerte ersetzen.
        Pattern p = Pattern.compile("\\$\\{.+?\\}");
        Enumeration<String> enu = context.getInitParameterNames();

        while (enu.hasMoreElements()) {
            String key1 = enu.nextElement();
            String value1 = context.getInitParameter(key1);
            Matcher m = p.matcher(value1);
            // After each replacement the matcher restarts on the new string, so placeholders
            // inside a replacement are also expanded. An unknown name such as ${missing} is kept
            // literally and the search continues past it. Example: with webapp.dir = /opt/app,
            // ${webapp.dir}/data becomes /opt/app/data.
            while (m.find()) {
                String token1 = m.group();
                String token2 = token1.substring(2, token1.length() - 1);
                String replacement = params.get(token2);
                if (replacement != null) {
                    value1 = value1.substring(0, m.start()) + replacement + value1.substring(m.end());
                    m = p.matcher(value1);
                }
            }
            // Init parameters override any existing value of the same key. Enumeration order is
            // not specified, so whether one init parameter can be used in another's placeholder
            // depends on that order.
            params.setProperty(key1, value1);
        }

        final B2Protocol protocol = B2Protocol.getInstance();
        protocol.severe("----------------------------");
        protocol.severe(context.getServletContextName() + " Initialisierung:");
        protocol.severe("");
        protocol.severe("Default Charset Encoding: " + charSet);
        protocol.severe("Context Path             : " + context.getContextPath());
        protocol.severe("Current Working Directory: " + params.get("user.dir"));
        protocol.severe("Current WebApp Directory : " + params.get("webapp.dir"));
        protocol.severe("");
        protocol.severe("----------------------------");

    }

    @Override
    public void contextDestroyed(ServletContextEvent servletContextEvent) {
        ServletContext context = servletContextEvent.getServletContext();
        final B2Protocol protocol = B2Protocol.getInstance();

        protocol.severe("----------------------------");
        protocol.severe(context.getServletContextName() + " Shutdown:");
        protocol.severe("");

        // DriverManager only reports drivers visible to this class's loader. A failed
        // deregistration is logged and the loop goes on to the next driver.
        Enumeration<Driver> drivers = DriverManager.getDrivers();
        while (drivers.hasMoreElements()) {
            Driver driver = drivers.nextElement();
            try {
                DriverManager.deregisterDriver(driver);
                protocol.severe("JDBC-Treiber " + driver + " entladen.");
            } catch (SQLException e) {
                protocol.severe("Entladen von JDBC-Treiber " + driver + " fehlgeschlagen: " + e.getMessage());
            }
        }

        protocol.severe("");
        protocol.severe("----------------------------");

    }

}
