/*
 * Builds and runs the Jetty server, with a plain connector on the manager's port and a TLS
 * connector on httpsPort. Its handlers cover sessions, the API and static files from ./www, in
 * that order. Session data is stored as files in www/sessions. The constructor calls startJetty,
 * which blocks in join until the server stops, so creating this object occupies the calling
 * thread. Start failures are printed and make startJetty return false.
 */
package com.beldelia.remote;

import java.io.File;

import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.server.session.DefaultSessionCache;
import org.eclipse.jetty.server.session.DefaultSessionIdManager;
import org.eclipse.jetty.server.session.FileSessionDataStore;
import org.eclipse.jetty.server.session.SessionCache;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.util.ssl.SslContextFactory;

public class SRHttpServer {

    Remote manager;
    private int httpsPort = 9253;

    public SRHttpServer(Remote manager) {
        this.manager = manager;
        startJetty();
    }

    private boolean startJetty() {

        // The port passed here creates a default connector, which setHTTPS replaces with its own
        // two connectors.
        Server server = new Server(manager.port);

        // serves static files from the www folder
        ResourceHandler resourceHandler = new ResourceHandler();
        // Directory listings are off, so a request for a folder gets no file index.
        resourceHandler.setDirAllowed(false);
        resourceHandler.setResourceBase("./www");

        //////////////////////////
        SessionHandler sessionHandler = new SessionHandler();

        SessionCache sessionCache = new DefaultSessionCache(sessionHandler);
        FileSessionDataStore store = new FileSessionDataStore();
        store.setStoreDir(new File("www/sessions"));
        sessionCache.setSessionDataStore(store);
        sessionHandler.setSessionCache(sessionCache);

        ///////////////////////
        //needed to create ssl connectors
        setHTTPS(server);

        server.setSessionIdManager(new DefaultSessionIdManager(server));

        //inserts requesthandler into the server
        SRHttpRequestHandler requestHandler = new SRHttpRequestHandler(manager);
        HandlerList handlerList = new HandlerList();

        // Jetty tries these handlers in order until one marks the request handled, so non-API
        // paths reach the resource handler.
        handlerList.setHandlers(new Handler[]{sessionHandler, requestHandler, resourceHandler});

        server.setHandler(handlerList);
        try {
            server.start();
            server.join();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;

    }

    protected boolean setHTTPS(Server server) {
        //HTTP Config
        ServerConnector connector = new ServerConnector(server);
        connector.setPort(manager.port);
        HttpConfiguration configuration = new HttpConfiguration();
        // SecureRequestCustomizer marks requests as secure, and this configuration is used only by
        // the TLS connector.
        configuration.addCustomizer(new SecureRequestCustomizer());

        SslContextFactory sslContextFactory = new SslContextFactory.Server();
        // The keystore path and password come from system properties, with built-in defaults. The
        // same password unlocks both the store and the key.
        sslContextFactory.setKeyStorePath(System.getProperty("remote.httpsKeystore", "C:\\xampp\\htdocs\\monitor.example\\SSL\\sysranger.keystore"));
        String password = System.getProperty("remote.httpsKeystorePassword", "KEYSTORE_PASSWORD_PLACEHOLDER");
        sslContextFactory.setKeyStorePassword(password);
        sslContextFactory.setKeyManagerPassword(password);
        sslContextFactory.setKeyStoreType("pkcs12");
        ServerConnector sslConnector = new ServerConnector(
                server, new ConnectionFactory[]{new SslConnectionFactory(sslContextFactory, "http/1.1"),
            new HttpConnectionFactory(configuration)});
        sslConnector.setPort(httpsPort);
        // setConnectors replaces any connectors the server already has.
        server.setConnectors(new Connector[]{connector, sslConnector});
        return true;
    }

    public synchronized void dispose() {

    }

}
