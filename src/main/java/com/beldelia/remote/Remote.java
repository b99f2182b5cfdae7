/*
 * Application entry point: it connects to the MySQL database, loads users, and starts the
 * background workers and the Jetty HTTP server, all of which share this instance as their manager.
 * start creates the database first because the options reader, the user cache and the checkers all
 * query it through the public database field. stop disposes the workers, closes the database and
 * exits the JVM. The static serviceStart and serviceStop methods keep one instance in app for
 * service control, while main runs an instance directly.
 */
package com.beldelia.remote;

import com.beldelia.common.app.SRApp;
import com.beldelia.common.app.Ticker;
import com.beldelia.common.database.DBGeneric;
import com.beldelia.common.database.DatabaseKeepAlive;
import com.beldelia.common.database.GenericTable;
import com.beldelia.common.utils.CallResult;
import com.beldelia.common.utils.Debugger;
import com.beldelia.common.utils.SRCloser;

import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

public class Remote extends SRApp {

    public int port = 9250;
    public int agentPort = 9350;
    public DBGeneric database;
    /**
     * Cache of users keyed by id. readUsers and setUser fill it, and getUser reads it.
     */
    private ConcurrentHashMap<Long, User> users = new ConcurrentHashMap<>();
    public AgentListener agentListener;

    private ConnectionChecker connectionChecker;
    private WebsiteChecker websiteChecker;
    private SMSCreditChecker creditChecker;
    private OptionsReader optionsReader;

    public Remote(String[] args) {
        this.version = "0.145";
        Thread.currentThread().setName("BeldeLiaRemote-Main");
        setUncaughtExceptionHandler();
    }

    private void setUncaughtExceptionHandler() {

        // Prints the message and stack trace of any exception that escapes a thread with no
        // handler of its own, including the worker threads.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                System.err.println("Unhandled Exception:" + e.getMessage());
                e.printStackTrace();
            }
        });
    }

    public synchronized AgentHandler getAgent(Integer id) {
        return agentListener.getAgent(id);
    }

    public synchronized AgentListener getAgentListener() {
        return agentListener;
    }

    public synchronized void setUser(User user) {

        users.put(user.id, user);

    }

    /**
     * On a cache miss, the whole user table is reloaded once and the lookup is retried. The result
     * is null if the id is still absent, for example for a removed user.
     */
    public synchronized User getUser(long id) {

        User result = users.get(id);
        if (result == null) {
            readUsers();
            result = users.get(id);
        }
        return result;
    }

    private void readUsers() {
        GenericTable ts = database.getData("select id,companyid,email,registration,lastlogin,language,type,name,username,token from sr_users where removed=0");
        while (ts.next()) {
            User user = new User();
            user.id = ts.getInt("id");
            user.created = ts.getLong("registration");
            user.token = ts.getString("token");
            user.name = ts.getString("username");
            // putIfAbsent leaves cached users untouched, so a reload adds new users but does not
            // refresh users already cached. Only id, created, token and name are filled, with name
            // taken from the username column.
            users.putIfAbsent(user.id, user);

        }
    }

    @Override
    public void init() {
        start();
    }

    @Override
    public void start() {

        Debugger.init(this);
        Debugger.error("Starting Remote Server " + version);

        database = new DBGeneric(DBGeneric.MYSQL, "localhost", 3306, "beldelia", "beldelia", "DB_PASSWORD_PLACEHOLDER");
        database.readOnly = false;
        CallResult result = database.connect();
        // Without a connection, start stops here, so no workers or server are created.
        if (result.error) {
            Debugger.error(result.message + " " + result.exception);
            return;
        }

        optionsReader = new OptionsReader(this);

        readUsers();

        new DatabaseKeepAlive(database);
        agentListener = new AgentListener(this, agentPort);
        connectionChecker = new ConnectionChecker(this);
        creditChecker = new SMSCreditChecker(this);
        websiteChecker = new WebsiteChecker();

        // The server constructor starts Jetty and blocks in join until the server stops, so the
        // Ticker below is created only after that.
        new SRHttpServer(this);

        new Ticker(this);

    }

    @Override
    public void stop() {

        try {
            SRCloser.dispose(agentListener);
            SRCloser.dispose(connectionChecker);
            SRCloser.dispose(creditChecker);
            SRCloser.dispose(websiteChecker);
            SRCloser.dispose(optionsReader);

            if (database != null) {
                database.close();
            }
            Debugger.dispose();
        } catch (Exception e) {

        }
        // Exits the JVM after cleanup even when a step above throws, since the catch swallows the
        // exception.
        System.exit(0);
    }

    private static SRApp app;

    public static void serviceStart(String[] args) {

        Debugger.log("Start Service:" + Arrays.toString(args));

        try {
            if (app != null) {
                // app.stop ends the process through System.exit, so this call does not return.
                app.stop();
            }
            app = new Remote(args);
            app.init();
        } catch (Exception e) {
            Debugger.error("Service starting Error: " + e.getMessage());

        }
    }

    public static void serviceStop(String[] args) {
        Debugger.log("Stop Service:" + Arrays.toString(args));
        if (app != null) {
            app.stop();
            app = null;
        }
    }

    @Override
    public void tick() {
    }

    public static void main(String[] args) {
        new Remote(args).init();

    }

}
