/*
 * Handles an agent's HELLO payload on the reader thread that received it. The constructor parses
 * the JSON, looks the agent up in sr_company by api key or hardware key, and closes the handler if
 * either step fails. On success it copies the matched row's id, keys, name and user into the
 * handler and registers it through accepted. It then queues an update of the reported version and
 * start time.
 */
package com.beldelia.remote;

import com.fasterxml.jackson.databind.JsonNode;
import com.beldelia.common.database.GenericTable;
import com.beldelia.common.database.SRQuery;
import com.beldelia.common.utils.Debugger;
import com.beldelia.common.utils.Jackson;
import com.beldelia.common.utils.SRFileLogger;
import com.beldelia.common.utils.Utils;

public class AgentHello {

    private AgentHandler agent;
    private String version="";
    private String apikey="";
    private String hwkey="";
    private long startTime=0l;


    public AgentHello(AgentHandler _agent,String data){
   this.agent=_agent;
        // A failure here closes the handler, which also stops the reader thread that delivered
        // this message.
        if(!read(data)){
            agent.close();
            return;
        }
        if(!connect()){
            agent.close();
        }

    }


   private boolean read(String msg){
       JsonNode root=Jackson.create(msg);
       if(root==null)return error("Cannot read json");
       apikey=Jackson.read(root,"apiKey");
       version=Jackson.read(root,"version");
       hwkey=Jackson.read(root,"hwkey");
       startTime=Utils.toLong(Jackson.read(root,"started"));
       return true;
   }


   public boolean connect(){

       if(apikey.isBlank() && hwkey.isBlank())return error("Neither api key nor hwkey supplied :" + agent.address);

        // A blank key is sent as "none", so it does not match rows whose key is empty. Only
        // rows with removed=0 and watch>0 qualify.
        GenericTable tb = agent.server.database.getData("select id,userid,type,name,apikey,hwkey,watch from sr_company where removed=0 and watch>0 and (apikey=? or hwkey=?)",apikey.isBlank()?"none":apikey,hwkey.isBlank()?"none":hwkey);
        if(tb.isEmpty())return error("AgentHello. No data from DB hwkey:" + hwkey);
        // Only the first row is used, even if the two keys match different companies.
        tb.next();

        int id=tb.getInt("id");
        agent.apiKey=tb.getString("apikey");
        agent.hwkey=tb.getString("hwkey");
        agent.name=tb.getString("name");

        agent.user.id=tb.getInt("userid");

        // Runs after name is copied so the thread names include it; it also sets agent.id and
        // registers the handler under the row id.
        agent.accepted(id);
        agent.version=version;
        agent.startTime=startTime;
        log("AgentHello - new Agent ["+ id+" - " +  agent.name + "] is connected USER:"+agent.user.id + " Ver:" + agent.version + " Starttime:" + agent.startTime);
      saveStatus();
      return true;
    }


    private void saveStatus(){

        try {
            // Uses agent.id, which accepted has just set to the matched row id.
            SRQuery q = new SRQuery("update sr_company set appver=?,starttime=? where id=?",agent.version,agent.startTime,agent.id);
           agent.server.database.queue(q);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private boolean log(String msg){
        SRFileLogger.logDaily("AgentHello",msg);
        Debugger.print(msg);
        return true;
    }
    private boolean error(String msg){
        SRFileLogger.logDaily("AgentHello","ERROR - " + msg);
        Debugger.error(msg);
        return false;
    }



}
