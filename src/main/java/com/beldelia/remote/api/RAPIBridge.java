package com.beldelia.remote.api;

import com.beldelia.common.utils.Jackson;
import com.beldelia.common.utils.JsonUtils;
import com.beldelia.remote.AgentHandler;
import com.beldelia.remote.Data;
import com.beldelia.remote.RemoteUtils;
import com.beldelia.remote.RequestContainer;
import com.beldelia.remote.User;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * /api/OP?company=N: forwards an op listed in sr_api_ops to that company's agent. The agent's
 * reply answers the request, through AgentReader.
 */
public class RAPIBridge {

    public RAPIBridge(RequestContainer rc) {
        User user = RAPILogin.user(rc);
        if (user == null) {
            return;
        }
        if (!Data.ops.containsKey(rc.command)) {
            rc.sendResponse(JsonUtils.error("Unknown operation: " + rc.command));
            return;
        }
        AgentHandler agent = rc.manager.getAgent(RemoteUtils.getParameterInteger(rc.request, "company"));
        if (agent == null || !agent.active()) {
            rc.sendResponse(JsonUtils.error("Agent is not connected"));
            return;
        }
        if (agent.user.id != user.id) {
            rc.sendResponse(JsonUtils.error("Agent does not belong to the user"));
            return;
        }

        // The same shape as AgentWriter's status request: each parameter is a list of values.
        ObjectNode json = Jackson.mapper.valueToTree(rc.request.getParameterMap());
        json.putArray("command").add(rc.command);
        json.putArray("requestID").add(rc.id);
        rc.command = json.toString();
        // The answer comes later from the agent, so the static file handler must leave it alone.
        rc.baseRequest.setHandled(true);
        agent.putRequest(rc);
    }

}
