/*
 * Runs one thread per agent that sends pending requests and a periodic status request over the
 * handler's socket. Every 200 ms it takes the next unsent request from the handler. Only when none
 * is waiting does it check the 30 second timer and send a remotestatus command, recording pingSent
 * so the reader can compute ping. Any write failure closes the whole handler.
 */
package com.beldelia.remote;

import com.beldelia.common.utils.Debugger;
import com.beldelia.common.utils.JsonUtils;
import com.beldelia.common.utils.SRFileLogger;
import com.beldelia.common.utils.Time;
import com.beldelia.common.utils.Utils;

import java.io.DataOutputStream;
import java.net.Socket;

public class AgentWriter extends Thread {

        private DataOutputStream out=null;
        private AgentHandler handler;
        private Socket socket;
        private volatile boolean exit=false;
        private Time timeStatus=new Time();

        public AgentWriter(AgentHandler h){
            super("BeldeLiaRemote-AgentWriter");
            this.handler=h;
            this.socket=h.socket;
            createStreams();
            this.start();
        }


    @Override
    public void run() {

        while(!exit){
            Utils.sleep(200L);
            RequestContainer rc=handler.getNextRequest();
            if(rc!=null){
                write(rc);
                // continue skips the timer check, so a steady stream of requests delays the status
                // request.
                continue;
            }
            if(timeStatus.elapsed(30000L)){
                getStatus();
            }
        }
    }

    private boolean log(String s){
        SRFileLogger.logDaily("Agent-" + handler.name,"\n" + Utils.date() + " WRITER INFO " + s);
        return true;
    }

    private boolean error(String s){
        SRFileLogger.logDaily("Agent-" + handler.name,"\n" + Utils.date() + " WRITER ERROR " + s);
        Debugger.error(handler.name + " AgentWriter - " + s);
        return false;
    }


        private boolean createStreams(){
            try {
                out= new DataOutputStream(socket.getOutputStream());
                log("Stream created");
                return true;
            }catch(Exception e){
              error("createStreams " + e.getMessage());
                return false;
            }
        }


        public boolean write(RequestContainer rc){
            try {
                // writeUTF frames the text with a two-byte length and modified UTF-8, so a command
                // over 65535 encoded bytes throws and takes the error path.
                out.writeUTF(rc.command);
                // Marked sent only after a successful write, so getNextRequest stops returning it;
                // the entry stays in the map until the reader removes it on response.
                rc.sent=true;
            }catch (Exception e){
                error("writeRC:" + e.getMessage());
                // The waiting caller gets an error response instead of no answer at all.
                rc.sendResponse(JsonUtils.error("Agent connection error"));
                exit=true;
                handler.close();
                return false;
            }
            return true;
        }


        private boolean write(String s){
            log("write - " + s);
                try {
                    out.writeUTF(s);
                } catch (Exception e) {
                    error("WriteCMD:" + e.getMessage() + " Command:" + s);
                    exit=true;
                    handler.close();
                    return false;
                }
            return true;
        }

    private boolean getStatus() {
            long t=System.currentTimeMillis();
            // pingSent is set before the write, so the reader's ping measurement covers the full
            // round trip.
            handler.pingSent=t;
        write("{\"command\":[\"remotestatus\"],\"time\":[" +  t  + "],\"requestID\":[0]}");
        return true;
    }

    public void dispose(){
        exit=true;
        try {
            out.close();
        }catch (Exception e){
            error("dispose " + e.getMessage());
        }
    }
}
