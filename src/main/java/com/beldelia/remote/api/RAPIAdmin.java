/*
 * Answers with every connected agent, whoever owns it, and its load figures, but only for a
 * logged-in user whose current sr_users row has type 'admin'.
 */
package com.beldelia.remote.api;

import com.beldelia.common.database.GenericTable;
import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.srjson.SRJsonNode;
import com.beldelia.common.utils.JsonUtils;
import com.beldelia.remote.AgentHandler;
import com.beldelia.remote.RequestContainer;
import com.beldelia.remote.User;

/**
 * /api/admin: every connected agent, for users whose sr_users.type is 'admin'.
 */
public class RAPIAdmin {

    public RAPIAdmin(RequestContainer rc) {
        // When null, user() has already sent "not logged in".
        User user = RAPILogin.user(rc);
        if (user == null) {
            return;
        }
        // The type is read from the database on each request, so a change of role applies at once.
        GenericTable ts = rc.db.getData("select type from sr_users where id=? and removed=0", user.id);
        // A failed query gives a table with no rows, so a database error is refused in the same
        // way as a user who is not an admin.
        if (!ts.next() || !ts.getString("type").equals("admin")) {
            rc.sendResponse(JsonUtils.error("Admin users only"));
            return;
        }
        SRJson json = new SRJson();
        SRJsonNode agents = json.addArray("agents");
        // Not filtered by owner, unlike the mobile and licence answers.
        for (AgentHandler agent : rc.manager.getAgentListener().getAgents().values()) {
            agents.addToArray(new SRJsonNode("agent").add("id", agent.id).add("name", agent.name).add("address", agent.address)
                    .add("version", agent.version).add("started", agent.startTime).add("ping", agent.ping)
                    .add("cpu", agent.cpu.cpuLoadPercentage).add("memory", agent.cpu.memoryPercentage)
                    .add("heap", agent.cpu.heapPercentage).add("lastActivity", agent.lastActivityTime));
        }
        rc.sendResponse(json.toString());
    }

}
