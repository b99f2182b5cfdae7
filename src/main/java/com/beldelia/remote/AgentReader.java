/*
 * Runs one thread per agent that reads framed messages from the socket and dispatches each one by
 * the text before the first pipe. HELLO authenticates the agent, PING and STATUS update the
 * handler's ping and health figures, and any other prefix is parsed as a request id whose response
 * completes a pending RequestContainer. At start, every 10 seconds and on dispose, it queues an
 * sr_company update with the handler's activity, alert, CPU and license figures. A read error
 * closes the whole handler.
 */
package com.beldelia.remote;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.beldelia.common.database.SRQuery;
import com.beldelia.common.utils.Debugger;
import com.beldelia.common.utils.Jackson;
import com.beldelia.common.utils.SRFileLogger;
import com.beldelia.common.utils.Time;
import com.beldelia.common.utils.Utils;

import java.io.DataInputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public class AgentReader extends Thread {

        private Socket socket;
        private DataInputStream in=null;
        private AgentHandler handler;
        private volatile boolean exit=false;
        byte[] buffer;
        /**
         * A 2 MiB buffer reused for every message; a message of this size or larger is skipped.
         */
        final int BUFFER_LENGTH=2097152 ;
        private Time timeStatusSave;
        /**
         * Incremented for each STATUS message; it marks which systems appeared in the latest
         * update.
         */
        private long statusCounter=0l;

        public AgentReader(AgentHandler h){
           super("BeldeLiaRemote-AgentReader");
           timeStatusSave=new Time();
            this.handler=h;
            this.socket=h.socket;
            buffer = new byte[BUFFER_LENGTH];
            createStreams();
            this.start();
        }

        private boolean createStreams(){
            try {
                in= new DataInputStream(socket.getInputStream());
            }catch(Exception e){
               return error("createstreams - " + e.getMessage());
            }
          return log("streams created");
        }


        @Override
        public void run() {
            saveStatus();
           while(!exit){
               read();
               // Because read blocks until a message arrives, the 10 second status save only runs
               // between messages.
               Utils.sleep(200L);
               if(timeStatusSave.elapsed(10000L))saveStatus();
           }
        }

        private boolean read(){

            try {

                // each message is a length prefix followed by UTF-8 bytes
                int length = in.readInt();
                // Activity is stamped on the length prefix, even for a message that is then
                // skipped as too long.
                handler.lastActivityTime=System.currentTimeMillis();
                if(length>=BUFFER_LENGTH){
                  // Skipping the body keeps the stream aligned on the next length prefix; for
                  // example, a 3,000,000 byte message is discarded and reading resumes after it.
                  in.skipNBytes(length);
                  error("Read byte length exceed buffer length : " + length + " > " + BUFFER_LENGTH);
                  return false;
                }
                in.readFully(buffer, 0, length);
                String msg=new String(buffer, 0, length, StandardCharsets.UTF_8);
                // the hello message carries the api key, keep it out of the log
                if(!msg.startsWith("HELLO|"))log(msg);
                this.execute(msg);
            }catch (Exception e){
                error("read:" + Utils.exception(e));
                // Any exception ends the loop and closes the handler, including end of stream when
                // the agent disconnects and an error thrown from execute.
                exit=true;
                handler.close();
                return false;
            }
            return true;
        }


    private void saveStatus() {

        // Queued with the handler's current values; handler.id stays 0 until the hello has been
        // accepted.
        SRQuery q=new SRQuery(" update sr_company set lastActivityTime=?,  activealerts=?,unknown=?,info=?,warning=?,critical=?,fatal=?,cpu=?,memory=?,heap=?,licenseremainingseconds=?  where id=?",
                handler.lastActivityTime,
                handler.activeAlerts,
                handler.activeCounts.unknown,
                handler.activeCounts.info,
                handler.activeCounts.warning,
                handler.activeCounts.critical,
                handler.activeCounts.fatal,

                handler.cpu.cpuLoadPercentage,
                handler.cpu.memoryPercentage,
                handler.cpu.heapPercentage,
                handler.licenseRemainingSeconds,
                handler.id);
        handler.server.database.queue(q);
    }

    private void execute(String msg){
            // Splits on the first literal pipe only, so "42|a|b" yields data "a|b".
            String[] token = msg.split(Pattern.quote("|"), 2);
            if(token.length<2){
                error("execute - " + msg);
                return;
            }

           String command=token[0];
           String data=token[1];
           switch(command){
               case "HELLO":
                   new AgentHello(handler,data);
                   break;
               case "PING":
                   pingReceived(data);
                   break;
               case "STATUS":
                   statusReceived(data);
                   break;
               default:
                   // Any other prefix must be a numeric request id; a non-numeric one throws
                   // NumberFormatException, which read turns into closing the connection.
                   responseReceived(Long.parseLong(command),data);
           }
    }

    private void pingReceived(String data){
            // The round trip is measured from the time the writer last sent a remotestatus
            // request; the ping payload itself is ignored.
            handler.ping=System.currentTimeMillis()-handler.pingSent;
    }

    private void responseReceived(long id, String response){
        // A response whose request was never queued or was already removed is logged and dropped.
        RequestContainer rc=handler.getAndRemoveRequest(id);
        if(rc==null){
            log("Request Not Found:" + id);
            return;
        }
        rc.sendResponse(response);
    }


    private void statusReceived(String response){
            handler.ping=System.currentTimeMillis()-handler.pingSent;
            ObjectMapper mapper = new ObjectMapper();
            statusCounter++;
        ConcurrentHashMap<String, SAPSystem> systems = handler.getSystems();
        try {
            JsonNode root=mapper.readTree(response) ;
            handler.licenseRemainingSeconds=Jackson.readLong(root,"lr");
            handler.alertCount=Jackson.readInt(root,"alerts");
            handler.activeAlerts=Jackson.readInt(root,"activealerts");

            handler.activeCounts.unknown=Jackson.readInt(root,"t.unknown");
            handler.activeCounts.info=Jackson.readInt(root,"t.info");
            handler.activeCounts.warning=Jackson.readInt(root,"t.warning");
            handler.activeCounts.critical=Jackson.readInt(root,"t.critical");
            handler.activeCounts.fatal=Jackson.readInt(root,"t.fatal");

            handler.cpu.cpuLoadPercentage=Jackson.readInt(root,"cpu");
            handler.cpu.memoryPercentage=Jackson.readInt(root,"m.p");
            handler.cpu.memoryTotal =Jackson.readLong(root,"m.t");
            handler.cpu.memoryFree=Jackson.readLong(root,"m.f");
            handler.cpu.heapUsed=Jackson.readLong(root,"h.u");
            handler.cpu.heapCommitted=Jackson.readLong(root,"h.c");
            handler.cpu.heapMax=Jackson.readLong(root,"h.m");
            handler.cpu.heapPercentage=Jackson.readInt(root,"h.p");

            JsonNode systemNode = root.get("systems");
            // A missing systems field throws and is logged by the catch, while a non-array one
            // returns; in both cases the existing systems map is left as it was.
            if(!systemNode.isArray())return;

            for (final JsonNode sys : systemNode) {
                String code = sys.get("code").asText();
                SAPSystem system = systems.get(code);
                if(system==null){
                    system=new SAPSystem(code);
                    systems.put(code,system);
                }
                // Stamping each reported system with the counter lets the next loop find the
                // systems the agent no longer reports.
                system.statusUpdate=statusCounter;
                system.name=sys.get("name").asText();
                system.healthy=sys.get("ok").asBoolean();
            }

            // drop systems that were not part of this status update
            for (Map.Entry<String, SAPSystem> pair : systems.entrySet()) {
                SAPSystem system=pair.getValue();
                if(system.statusUpdate!=statusCounter){
                    // ConcurrentHashMap allows removal while its entry set is iterated; for
                    // example, with systems A and B and an update listing only A, B keeps the old
                    // counter and is removed.
                    systems.remove(system.code);
                }
            }
        } catch (Exception e) {
            error("statusreceived " + e.getMessage());
        }
    }

        public void dispose(){

            // exit is set first so the loop stops after its current read, and a final status save
            // is queued after the stream closes.
            exit=true;
            try {
                buffer = null;
                in.close();
            }catch(Exception e){
                   error("dispose:" + e.getMessage());
            }
            saveStatus();
        }

    private boolean log(String s){
        SRFileLogger.logDaily("Agent-" + handler.name,"\n" + Utils.date() + " READER INFO " + s);
        return true;
    }

    private boolean error(String s){
        SRFileLogger.logDaily("Agent-" + handler.name,"\n" + Utils.date() + " READER ERROR " + s);
        Debugger.error(handler.name + " AgentReader - " + s );
        return false;
    }



}
