/*
 * Runs a background thread that, once a minute, looks for monitored companies that have stopped
 * reporting or that report high CPU, memory or heap use, and mails the list. The constructor
 * starts the thread at once, and run waits ten seconds before the first pass. Both checks read
 * sr_company through the manager's database. For each company that is due, they queue an update of
 * a per-company timestamp, which limits alert mails to one per company per five hours. An
 * exception from either check is logged and mailed, and the loop keeps going until dispose sets
 * the exit flag.
 */
package com.beldelia.remote;

import com.beldelia.common.database.GenericTable;
import com.beldelia.common.database.SRQuery;
import com.beldelia.common.interfaces.Disposable;
import com.beldelia.common.utils.CallResult;
import com.beldelia.common.utils.Debugger;
import com.beldelia.common.utils.SRFileLogger;
import com.beldelia.common.utils.Utils;
import com.beldelia.remote.mail.SRMail;
import com.beldelia.remote.mail.SRMailSender;

public class ConnectionChecker extends Thread implements Disposable {

    private Remote manager;
    /**
     * Volatile so the loop sees the value set by dispose on another thread. The flag is read only
     * between passes, so stopping can take up to a minute.
     */
    private volatile boolean exited = false;

    public ConnectionChecker(Remote manager) {
        super("BeldeLiaRemote-ConnectionChecker");
        this.manager = manager;
        // The thread starts inside the constructor, so manager must already be assigned before
        // this call, as it is above.
        start();
    }

    @Override
    public void run() {
        Debugger.print("ConnectionChecker.run");
        Utils.sleep(1000 * 10);
        while (!exited) {
            Utils.sleep(1000 * 60);
            log("ConnectionChecker.run.while");
            // Each check has its own try so that a failure in one still lets the other run in the
            // same pass.
            try {
                checkConnection();
            } catch (Exception e) {
                String message = " ERROR " + Utils.exception(e);
                log(message);
                sendErrorMail(message);
            }

            try {
                checkHeap();
            } catch (Exception e) {
                String message = " HEAP CHECK ERROR " + Utils.exception(e);
                log(message);
                sendErrorMail(message);
            }

        }
    }

    private void sendErrorMail(String message) {
        sendMail("BeldeLia Control Center Error", message);
    }

    private void checkHeap() {

        long currentTime = System.currentTimeMillis();
        // Five hours in milliseconds is 18,000,000. A company whose last notice is older than this
        // cutoff is due for another mail.
        long last5Hours = currentTime - (60 * 60 * 1000 * 5);
        // Selects companies that are not removed and have no alert-ignore setting, where any one
        // of heap, cpu or memory is above 80.
        GenericTable ts = manager.database.getData("select id,name,heaperrorinformed,cpu,memory,heap from sr_company where removed=0 and ignoreconnectionalert<1  and (heap>80 or cpu>80 or memory>80)");

        log(" CHECK HEAP ");

        if (ts.isEmpty()) {
            return;
        }
        String message = "The following companies reported high resource usage to BeldeLia Control Center.\n\n";
        boolean save = false;

        // Every returned company goes into the message, but only companies whose last notice is
        // older than five hours get a new timestamp and set save. For example, with one company
        // informed six hours ago and one informed an hour ago, a mail listing both is sent and
        // only the first is re-stamped.
        while (ts.next()) {
            long cpu = ts.getLong("cpu");
            long memory = ts.getLong("memory");
            long heap = ts.getLong("heap");
            long informed = ts.getLong("heaperrorinformed");
            long id = ts.getLong("id");
            message += ts.getString("name") + "\tHeap:" + heap + "\tMemory:" + memory + "\tCPU:" + cpu + "\n";
            if (informed < last5Hours) {
                manager.database.queue(new SRQuery("update sr_company set heaperrorinformed=? where id=?", currentTime, id));
                save = true;
            }
        }
        String eMessage = " HIGH RESOURCE USAGE ";
        if (save) {
            sendMail("BeldeLia - High resource usage", message);
            eMessage += "- INFORM ";
        }

        // Newlines are stripped so the whole list lands on one log line.
        log(eMessage + message.replaceAll("\n", ""));

    }

    private void checkConnection() {

        long currentTime = System.currentTimeMillis();
        long last10min = currentTime - (1000 * 60 * 10);
        // 1000L forces long arithmetic, because thirty days is 2,592,000,000 ms and would overflow
        // an int.
        long lastMonth = currentTime - (1000L * 60 * 60 * 24 * 30);
        long last5hrs = currentTime - (1000 * 60 * 60 * 5);

        // Selects companies whose last activity is older than ten minutes but newer than thirty
        // days. A company silent for fifteen minutes is listed, while one silent for forty days is
        // left out.
        GenericTable ts = manager.database.getData("select id,name,lastActivityTime,appver,connectionlostinformed from sr_company  where removed=0 and ignoreconnectionalert<1 and lastActivityTime<? and lastActivityTime>?", last10min, lastMonth);

        log(" CHECK CONNECTION ");

        if (ts.isEmpty()) {
            return;
        }
        String message = "The following companies can not reach BeldeLia center.\n\n";
        boolean save = false;

        while (ts.next()) {
            long delta = currentTime - ts.getLong("lastActivityTime");
            long id = ts.getLong("id");
            long informed = ts.getLong("connectionlostinformed");
            // delta is how long the company has been silent, and Utils.timePast turns it into the
            // text shown next to the company name.
            String time = Utils.timePast(delta);
            message += ts.getString("name") + "\t" + time + "\n";
            // The same five-hour throttle as in checkHeap, applied here to connectionlostinformed.
            if (informed < last5hrs) {
                manager.database.queue(new SRQuery("update sr_company set connectionlostinformed=? where id=?", currentTime, id));
                save = true;
            }
        }
        String eMessage = " DISCONNECTED ";
        if (save) {
            sendMail("BeldeLia - Disconnected from monitoring center", message);
            eMessage += "- INFORM ";
        }

        log(eMessage + message.replaceAll("\n", ""));

    }

    /**
     * Sends to the fixed Data.alertMails list. A send failure is only logged, and the method
     * returns true either way.
     */
    private boolean sendMail(String subject, String message) {

        SRMail mail = new SRMail();
        mail.to = Data.alertMails;
        mail.subject = subject;
        mail.message = message;

        CallResult result = new SRMailSender().send(mail);

        if (result.error) {
            log(" MAIL ERROR " + result.message);
        }

        return true;
    }

    private void log(String text) {
        SRFileLogger.logDaily("ConnectionChecker", text);
    }

    @Override
    public void dispose() {
        exited = true;
    }

}
