/*
 * Answers with the remaining licence seconds that each connected agent owned by the session user
 * reports.
 */
package com.beldelia.remote.api;

import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.srjson.SRJsonNode;
import com.beldelia.remote.AgentHandler;
import com.beldelia.remote.RequestContainer;
import com.beldelia.remote.User;

/**
 * /api/license: the licence seconds that the session user's connected agents report.
 */
public class RapiLicense {

    public RapiLicense(RequestContainer rc) {
        User user = RAPILogin.user(rc);
        if (user == null) {
            return;
        }
        SRJson json = new SRJson();
        SRJsonNode agents = json.addArray("agents");
        for (AgentHandler agent : rc.manager.getAgentListener().getAgents().values()) {
            // Agents of other users are left out.
            if (agent.user.id == user.id) {
                // "lr" holds agent.licenseRemainingSeconds.
                agents.addToArray(new SRJsonNode("agent").add("id", agent.id).add("name", agent.name).add("lr", agent.licenseRemainingSeconds));
            }
        }
        rc.sendResponse(json.toString());
    }

}
