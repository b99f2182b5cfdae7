/*
 * Carries one HTTP request through the API code. The handler fills in the request, the response,
 * the database and the manager, and sendResponse writes the reply and ends the async request.
 */
package com.beldelia.remote;

import com.beldelia.common.database.DBGeneric;

import javax.servlet.AsyncContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;

public class RequestContainer {

    public Remote manager = null;
    public DBGeneric db = null;
    public Request baseRequest = null;
    public HttpServletRequest request;
    public HttpServletResponse response;
    public String company = "";
    public String command = "";
    public long id = 0;
    public volatile boolean sent = false;
    public AsyncContext asyncContext;
    public User user;

    /**
     * Needs asyncContext, which the handler sets only for /api paths. Without it, complete throws
     * after the body is written and the method returns false. Any exception is printed and
     * reported as false.
     */
    public boolean sendResponse(String text) {

        try {
            response.setContentType("text/html;charset=utf-8");
            response.addHeader("Access-Control-Allow-Origin", "*");
            response.setStatus(HttpServletResponse.SC_OK);
            response.getWriter().print(text);
            response.getWriter().flush();
            asyncContext.complete();

            baseRequest.setHandled(true);
            System.out.println(" >> " + company + " " + text);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

}
