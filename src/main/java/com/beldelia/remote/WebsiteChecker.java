/*
 * Every ten minutes, after a first wait of ten seconds, sends a request to each site in
 * remote.websites and mails Data.alertMails the list of sites that gave no HTTP answer. Each
 * round, any failure and any mail error go to the daily WebsiteChecker file log.
 */
package com.beldelia.remote;

import com.beldelia.common.interfaces.Disposable;
import com.beldelia.common.utils.CallResult;
import com.beldelia.common.utils.Debugger;
import com.beldelia.common.utils.SRFileLogger;
import com.beldelia.common.utils.Utils;
import com.beldelia.remote.mail.SRMail;
import com.beldelia.remote.mail.SRMailSender;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Thread that every 10 minutes asks each website listed in the system property remote.websites
 * (comma-separated) and mails the ones that do not answer. The constructor starts the thread.
 */
public class WebsiteChecker extends Thread implements Disposable {

    private volatile boolean exited = false;

    public WebsiteChecker() {
        super("BeldeLiaRemote-WebsiteChecker");
        start();
    }

    @Override
    public void run() {
        Debugger.print("WebsiteChecker.run");
        // The first check comes 10 seconds after start.
        Utils.sleep(1000 * 10);
        while (!exited) {
            checkWebsites();
            // 1000 * 60 * 10 = 600,000 ms; dispose takes effect only after this sleep ends, so up
            // to ten minutes later.
            Utils.sleep(1000 * 60 * 10);
        }
    }

    private void checkWebsites() {
        String message = "";
        // The property is read each round, so a change applies at the next check; an empty value
        // splits to one blank entry, which is skipped.
        for (String site : System.getProperty("remote.websites", "").split(",")) {
            if (!site.isBlank() && !answers(site.trim())) {
                message += site.trim() + "\n";
            }
        }
        // Logged every round, so an empty list records that every site answered.
        log(" CHECK WEBSITES " + message.replaceAll("\n", " "));
        if (message.isEmpty()) {
            return;
        }
        SRMail mail = new SRMail();
        // The mail goes to Data.alertMails, which may hold several addresses separated by commas.
        mail.to = Data.alertMails;
        mail.subject = "BeldeLia - Websites not answering";
        mail.message = "The following websites do not answer.\n\n" + message;
        CallResult result = new SRMailSender().send(mail);
        if (result.error) {
            log(" MAIL ERROR " + result.message);
        }
    }

    /**
     * Any HTTP answer counts; a refused connection or a time-out does not.
     */
    private boolean answers(String site) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(site).openConnection();
            // With both timeouts at 10 s, one silent site can hold the round up for about 20 s.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // The status is not checked, so a 404 or 500 still counts as an answer.
            connection.getResponseCode();
            connection.disconnect();
            return true;
        } catch (Exception e) {
            log(" NO ANSWER " + site + " " + e.getMessage());
            return false;
        }
    }

    private void log(String text) {
        SRFileLogger.logDaily("WebsiteChecker", text);
    }

    @Override
    public void dispose() {
        exited = true;
    }

}
