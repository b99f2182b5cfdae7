/*
 * Represents one connected agent on the server side. The constructor records the peer address and
 * starts an AgentReader and an AgentWriter, which share this handler's socket. Requests wait in a
 * map keyed by request id: the writer takes unsent ones through getNextRequest, and the reader
 * removes each one with getAndRemoveRequest when its response arrives. The reader also fills the
 * ping, alert, CPU, license and systems fields from agent messages. accepted must run after the
 * hello has set name and id, and close disposes both threads and closes the socket.
 */
package com.beldelia.remote;

import com.beldelia.common.host.SRAlertCount;
import com.beldelia.common.utils.Debugger;
import com.beldelia.common.utils.SRCloser;
import com.beldelia.common.utils.SRFileLogger;
import com.beldelia.common.utils.Utils;

import java.net.InetAddress;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AgentHandler {

        public Remote server;
        Socket socket;
        public int id=0;
        public String address="";
        public String ip="";
        public String name="";
        public int companyID=0;
        public User user=new User();
        public String apiKey="";
        public String hwkey="";

        private AgentReader reader;
        private AgentWriter writer;
        private ConcurrentHashMap<Long,RequestContainer> requests;
        /**
         * ping is the round trip in milliseconds, computed by the reader as receive time minus
         * pingSent, which the writer sets; both are volatile because different threads write and
         * read them.
         */
        public volatile long ping=100l;
        public volatile long pingSent=0l;
        /**
         * Stamped by the reader on every framed message; active() treats the agent as idle once an
         * hour passes without one.
         */
        public volatile long lastActivityTime=0l;
        private ConcurrentHashMap<String, SAPSystem> systems;
        public volatile int alertCount=0;
        public volatile int activeAlerts=0;
        public String version="";
        public long startTime=0l;
        public SRAlertCount activeCounts=new SRAlertCount();
        public HandlerCPUMemory cpu =new HandlerCPUMemory();
        public volatile long licenseRemainingSeconds=0l;

        private volatile boolean exit = false;


    public AgentHandler(Socket s, Remote server) {

            requests=new ConcurrentHashMap<>();
            systems=new ConcurrentHashMap<>();
            this.server=server;
            this.socket=s;
            InetAddress inetAddress = s.getInetAddress();
            this.ip= inetAddress.getHostAddress();
            this.address= inetAddress.getHostName() + " / " + this.ip;
            // Both threads start inside their own constructors, so the socket and maps must
            // already be set before these lines run.
            reader=new AgentReader(this);
            writer=new AgentWriter(this);
            lastActivityTime=System.currentTimeMillis();
        }


    public void accepted(int id){
        try {
            reader.setName("BeldeLiaRemote-AgentReader - " + this.name );
            writer.setName("BeldeLiaRemote-AgentWriter - " + this.name );
        }catch (Exception e){
        }
        this.id=id;
        // Registration closes and replaces any earlier handler with the same id, so a reconnecting
        // agent takes over its slot.
        server.getAgentListener().setID(this);
    }


        public synchronized void close(){
            exit=true;
            try {
                error(this.name + " Close Agent:" + address);
                reader.dispose();
                writer.dispose();
                requests.clear();
                systems.clear();
                SRCloser.close(socket);
            } catch (Exception e) {
                error(this.name + " AgentHandler.close:" + e.getMessage());
            }
        }

        /**
         * A request with an id already in the map overwrites the earlier entry.
         */
        public synchronized void putRequest(RequestContainer rc){
            rc.company=this.name;
            requests.put(rc.id, rc);
        }

        public synchronized RequestContainer getAndRemoveRequest(long id){
            if(!requests.containsKey(id)){
                return null;
            }
            return requests.remove(id);
        }

        public synchronized RequestContainer getNextRequest() {
            if(requests.isEmpty())return null;
            // Returns the first unsent entry in map iteration order, which is not insertion order,
            // so requests can go out in a different order than they were put.
            for (Map.Entry<Long, RequestContainer> pair : requests.entrySet()) {
                RequestContainer rc=pair.getValue();
                if(rc.sent)continue;
                return rc;
            }
            return null;
        }

        public synchronized boolean isConnected() {
            try {
                return socket.isConnected();
            }catch (Exception e){
                return false;
            }
        }

        public synchronized boolean healthy(){
            if(!isConnected())return false;
            for (Map.Entry<String, SAPSystem> pair : systems.entrySet()) {
              // One unhealthy system makes the whole agent unhealthy; with no systems the result
              // depends only on the socket.
              if(!pair.getValue().healthy)return false;
            }
            return true;
        }

        public synchronized  ConcurrentHashMap<String, SAPSystem> getSystems(){
            return systems;
        }

        public synchronized AgentWriter writer() {
            return writer;
        }

    private boolean error(String s){
        SRFileLogger.logDaily("Agent-" + name,"\n" + Utils.date() + " HANDLER ERROR " + s);
        Debugger.error(name + " AgentWriter - " + s);
        return false;
    }

        public boolean active() {
            if(exit)return false;
            // 3600000 ms is one hour: last activity 59 minutes ago gives true, 61 minutes ago
            // gives false.
            return System.currentTimeMillis()-lastActivityTime < 3600000l;
        }
}
