package de.ixnovo.Kai.server;

import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Kai.client.LocalServiceProviderImpl;
import de.ixnovo.halloServer.Dispatcher;

import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Kontext des Kai-Servers: beim Start der Webapp (nach dem ServletInitializationListener, der die
 * Kai_db*-Parameter setzt) entsteht der ServiceProvider über der Datenbank und steht in
 * B2Parameter unter "serviceProvider", wo Application.init ihn liest.
 */
public class KaiAppCtx implements ServletContextListener {

    /**
     * Der ServiceProvider, wenn er von der Klasse clazz ist, sonst null.
     */
    public static Object getBean(Class clazz) {
        Object serviceProvider = B2Parameter.getInstance().getProperties().get("serviceProvider");
        return clazz.isInstance(serviceProvider) ? serviceProvider : null;
    }

    /**
     * Socket-Start des Kai-Servers: wie Dispatcher.main mit der Parameterdatei args[0], vorher
     * entsteht der ServiceProvider aus deren Kai_db*-Parametern.
     */
    public static void main(String[] args) throws Exception {
        if (args.length > 0)
            B2Parameter.getInstance().load(args[0]);
        new KaiAppCtx().contextInitialized(null);
        Dispatcher.main(args);
    }

    @Override
    public void contextInitialized(ServletContextEvent servletContextEvent) {
        B2Parameter params = B2Parameter.getInstance();
        Map<String, String> dbConfig = new HashMap<>();
        for (String key : new String[] {"dbClass", "dbName", "dbSchema", "dbUser", "dbPassword"})
            dbConfig.put(key, params.get("Kai_" + key));
        dbConfig.put("dbScriptRes", params.get("Kai_dbScriptDir", "/db") + "/create.sql");
        params.setProperty("serviceProvider", new LocalServiceProviderImpl(new KaiSQLBean(dbConfig)));
    }

    @Override
    public void contextDestroyed(ServletContextEvent servletContextEvent) {
        Object serviceProvider = B2Parameter.getInstance().getProperties().remove("serviceProvider");
        if (serviceProvider instanceof LocalServiceProviderImpl)
            ((LocalServiceProviderImpl) serviceProvider).reset();
    }
}
