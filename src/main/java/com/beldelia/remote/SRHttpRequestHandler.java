/*
 * Jetty handler that routes /api requests to the API classes. Each request gets a RequestContainer
 * holding the manager, the database, the request, the response and a sequence number, and the
 * second path segment picks the API class. Paths whose first segment is not api are left
 * unhandled, so the next handler in the server's list serves them. Any exception from an API class
 * is logged and answered with a JSON error.
 */
package com.beldelia.remote;

import com.beldelia.common.utils.Debugger;
import com.beldelia.common.utils.JsonUtils;
import com.beldelia.remote.api.RAPIAdmin;
import com.beldelia.remote.api.RAPIBridge;
import com.beldelia.remote.api.RAPILogin;
import com.beldelia.remote.api.RapiLicense;
import com.beldelia.remote.api.RapiMobile;

import java.io.IOException;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

public class SRHttpRequestHandler extends AbstractHandler {

    public Remote manager;
    /**
     * Atomic so that concurrent Jetty threads get distinct ids: 1 for the first request, 2 for the
     * next, and so on.
     */
    private final AtomicLong requestCount = new AtomicLong();

    public SRHttpRequestHandler(Remote manager) {
        this.manager = manager;
    }

    @Override
    public void handle(String target, Request baseRequest,
            HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {

        //////////////////////////////////////////////////////////
        //define request container
        //////////////////////////////////////////////////////////
        final RequestContainer rc = new RequestContainer();
        rc.manager = manager;
        rc.request = request;
        rc.baseRequest = baseRequest;
        rc.db = manager.database;
        rc.response = response;

        rc.id = requestCount.incrementAndGet();

        //////////////////////////////////////////////////////////
        //check api call - url parser
        //////////////////////////////////////////////////////////
        StringTokenizer st = new StringTokenizer(target, "/");
        // A target such as / yields no tokens and is left for the handlers that follow.
        if (!st.hasMoreElements()) {
            return;
        }

        String path = st.nextToken();
        if (!path.equalsIgnoreCase("api")) {
            return;
        }
        // Async mode is started only for /api paths, once the path is parsed. API classes finish the
        // request through rc.sendResponse, which calls complete().
        rc.asyncContext = request.startAsync();

        ////////////////////////////////////////////////////////////////////
        // call api with command
        ////////////////////////////////////////////////////////////////////
        String command = "";
        // For /api/license the command is license. For a bare /api it stays empty and falls to the
        // default branch.
        if (st.hasMoreElements()) {
            command = st.nextToken();
        }

        try {
            rc.command = command;
            // The switch is case-sensitive, so any command other than these four exact names,
            // including an empty one, goes to RAPIBridge.
            switch (command) {
                case "remotelogin":
                    login(rc);
                    break;
                case "mobile":
                    new RapiMobile(rc);
                    break;
                case "license":
                    new RapiLicense(rc);
                    break;
                case "admin":
                    new RAPIAdmin(rc);
                    break;
                default:
                    new RAPIBridge(rc);
                    break;
            }
        } catch (Exception e) {
            Debugger.exception(e);
            // Sends the error through the container so that the async request is completed.
            rc.sendResponse(JsonUtils.error("Error while calling api:" + e.getMessage()));
        }

    }

    /**
     * RAPILogin builds its reply from the container, and get returns the text that is sent back.
     */
    private void login(RequestContainer rc) {

        RAPILogin login = new RAPILogin(rc);

        rc.sendResponse(login.get());

    }

}
