/*
 * Accepts agent connections on a TLS server socket and keeps the registry of accepted agents,
 * keyed by company id. The constructor points the JVM-wide javax.net.ssl keystore properties at
 * the configured keystore before creating the socket, because SSLServerSocketFactory.getDefault
 * reads them. The accept thread starts only if the socket was created. Each accepted socket gets a
 * new AgentHandler, which enters the map only later, through setID, once its hello succeeds.
 */
package com.beldelia.remote;

import com.beldelia.common.interfaces.Disposable;
import com.beldelia.common.utils.Debugger;
import com.beldelia.common.utils.SRCloser;
import com.beldelia.common.utils.SRFileLogger;
import com.beldelia.common.utils.Utils;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

public class AgentListener extends Thread implements Disposable {

        int port=0;
        private ConcurrentHashMap<Integer,AgentHandler> agents;
        private Remote manager;
        /**
         * Only TLS 1.3 with a single cipher suite is enabled, and clients are not asked for
         * certificates.
         */
        private final String[] protocols = new String[] {"TLSv1.3"};
        private final String[] cipherSuites = new String[] {"TLS_AES_128_GCM_SHA256" };
        private SSLServerSocket serverSocket;
        private volatile boolean alive=true;

        public AgentListener(Remote remote, int port) {
            super("BeldeLiaRemote-AgentListener");
            this.port=port;
            this.manager=remote;
            agents=new ConcurrentHashMap<>();

            // The keystore path and password come from the remote.agentKeystore and
            // remote.agentKeystorePassword system properties, with built-in defaults.
            String ksName = System.getProperty("remote.agentKeystore", "C:\\xampp\\htdocs\\monitor.example\\SSL\\remote.keystore");

            System.setProperty("javax.net.ssl.keyStore", ksName);
            System.setProperty("javax.net.ssl.keyStorePassword", System.getProperty("remote.agentKeystorePassword", "KEYSTORE_PASSWORD"));
            System.setProperty("javax.net.ssl.keyStoreType", "pkcs12");

            if(createSocket())this.start();
        }


        private boolean createSocket() {
            try {
                serverSocket = (SSLServerSocket) SSLServerSocketFactory.getDefault().createServerSocket(port);
                serverSocket.setEnabledProtocols(protocols);
                serverSocket.setEnabledCipherSuites(cipherSuites);
                serverSocket.setNeedClientAuth(false);
                serverSocket.setWantClientAuth(false);
            } catch (IOException e) {
                Debugger.error("AgentListener.createSocket:" + e.getMessage());
                e.printStackTrace();
                return false;
            }
            log("AgentListener is running on port : " + port );
            return true;
        }


        @Override
        public void run() {

             Socket s = null;
            while(alive){
                // The 100 ms pause runs before each blocking accept, so it limits how fast new
                // connections are taken.
                Utils.sleep(100L);
                Thread.yield();
                try {
                    s = serverSocket.accept();
                    log("AgentListener - New Agent Connected:" + s.getRemoteSocketAddress().toString());
                    // The handler is not stored here; its own reader and writer threads keep it
                    // alive until hello registers it or it closes.
                    new AgentHandler(s,manager);
                }catch(Exception e){
                    Debugger.error("AgentListener.run:" + e.getMessage());
                }
            }
        }


    @Override
    public synchronized void dispose() {
        alive=false;
        // Closing the server socket makes a blocked accept throw, so run can see alive=false and
        // end.
        SRCloser.close(serverSocket);
        // Clears the registry without closing the handlers in it.
        agents.clear();
    }

    public synchronized boolean setID(AgentHandler agent) {
       // A duplicate id means the same company connected again; the old handler is closed before
       // the new one replaces it.
       AgentHandler handler= agents.get(agent.id);
       if(handler!=null){
           log("Closing current agent:" + agent.name + " Address - " + agent.address + " ID:" + agent.id);
           handler.close();
       }
       agents.put(agent.id,agent);
       log("Agent accepted - " + agent.name + " Address - " + agent.address + " ID:" + agent.id);
        return true;
    }

    public synchronized ConcurrentHashMap<Integer,AgentHandler> getAgents(){
            return agents;
    }

    public synchronized AgentHandler getAgent(Integer id){
        if(!agents.containsKey(id))return null;
        return agents.get(id);
    }


    private boolean log(String s){
        SRFileLogger.logDaily("AgentListener",s + "  Handlers:" + agents.size());
        return true;
    }
}
