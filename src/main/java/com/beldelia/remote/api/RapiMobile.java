/*
 * Answers with the health, alert counts and ping of each connected agent owned by the session
 * user, each with a systems array that gives the code, name and health of its systems.
 */
package com.beldelia.remote.api;

import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.srjson.SRJsonNode;
import com.beldelia.remote.AgentHandler;
import com.beldelia.remote.RequestContainer;
import com.beldelia.remote.SAPSystem;
import com.beldelia.remote.User;

/**
 * /api/mobile: the state of the session user's connected agents and their systems.
 */
public class RapiMobile {

    public RapiMobile(RequestContainer rc) {
        User user = RAPILogin.user(rc);
        if (user == null) {
            return;
        }
        SRJson json = new SRJson();
        SRJsonNode agents = json.addArray("agents");
        for (AgentHandler agent : rc.manager.getAgentListener().getAgents().values()) {
            // Agents of other users are skipped.
            if (agent.user.id != user.id) {
                continue;
            }
            SRJsonNode node = new SRJsonNode("agent");
            // "alerts" and "activealerts" come from separate fields; the five severity counts come
            // from activeCounts.
            node.add("id", agent.id).add("name", agent.name).add("healthy", agent.healthy()).add("active", agent.active())
                    .add("alerts", agent.alertCount).add("activealerts", agent.activeAlerts)
                    .add("unknown", agent.activeCounts.unknown).add("info", agent.activeCounts.info)
                    .add("warning", agent.activeCounts.warning).add("critical", agent.activeCounts.critical)
                    .add("fatal", agent.activeCounts.fatal).add("ping", agent.ping);
            // addArray returns the array, so systems are added to it, not to the agent node.
            SRJsonNode systems = node.addArray("systems");
            for (SAPSystem system : agent.getSystems().values()) {
                systems.addToArray(new SRJsonNode("system").add("code", system.code).add("name", system.name).add("healthy", system.healthy));
            }
            agents.addToArray(node);
        }
        rc.sendResponse(json.toString());
    }

}
