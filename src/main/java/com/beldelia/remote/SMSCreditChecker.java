/*
 * Watches SMS and voice credit balances on a background thread started by the constructor. After a
 * ten-second delay, the loop wakes every ten minutes. When timeCredits reports two hours elapsed,
 * it posts a balance request, parses the JSON reply into SMSCredits, and mails an alert when
 * either balance is low. Request and parse failures are thrown as exceptions, which run catches,
 * logs and mails. dispose sets the flag that ends the loop after the current sleep.
 */
package com.beldelia.remote;

import com.fasterxml.jackson.databind.JsonNode;
import com.beldelia.common.interfaces.Disposable;
import com.beldelia.common.utils.CallResult;
import com.beldelia.common.utils.Debugger;
import com.beldelia.common.utils.Jackson;
import com.beldelia.common.utils.SRFileLogger;
import com.beldelia.common.utils.Time;
import com.beldelia.common.utils.Utils;
import com.beldelia.remote.mail.SRMail;
import com.beldelia.remote.mail.SRMailSender;

public class SMSCreditChecker extends Thread implements Disposable {

    private Time timeCredits = new Time();
    private volatile boolean exited = false;
    private Remote manager;

    public SMSCreditChecker(Remote manager) {
        super("BeldeLiaRemote-CreditChecker");
        this.manager = manager;
        start();
    }

    @Override
    public void run() {
        Debugger.print("ConnectionChecker.run");
        Utils.sleep(1000 * 10);

        while (!exited) {
            log("SMSCreditChecker.run.while");

            if (timeCredits.elapsed(1000 * 60 * 60 * 2)) {
                try {
                    checkCredits();
                } catch (Exception e) {
                    String message = " CREDIT CHECK ERROR " + Utils.exception(e);
                    error(message);
                    sendErrorMail(message);
                }
            }

            Utils.sleep(1000 * 60 * 10);
        }
    }

    private boolean checkCredits() throws Exception {

        // The endpoint comes from the remote.smsBalanceUrl system property, with the built-in
        // address as fallback. The reply body arrives in result.message.
        CallResult result = Utils.post(System.getProperty("remote.smsBalanceUrl", "https://api.netgsm.com.tr/balance"),
                "<?xml version=\"1.0\"?> <mainbody> <header>  <usercode>SMS_API_USERCODE</usercode> <password>SMS_API_PASSWORD</password> <stip>1</stip><view>2</view></header>  </mainbody>");

        if (result.error) {
            throw new Exception(result.message);
        }

        log("XML:" + result.message);

        SMSCredits credits = readCredits(result.message);
        if (credits.error) {
            throw new Exception(credits.errorMessage);
        }

        log("SMS:" + credits.sms + " IVR:" + credits.ivr);

        // Alert thresholds are fewer than 500 SMS credits or fewer than 200 IVR credits. For
        // example, SMS 800 with IVR 150 sends a mail because IVR is low.
        if (credits.sms < 500 || credits.ivr < 200) {
            sendErrorMail("Low credits SMS : " + credits.sms + " IVR:" + credits.ivr);
        }
        return true;
    }

    private SMSCredits readCredits(String message) {

        SMSCredits credits = new SMSCredits();
        if (message == null) {
            return credits.error("Null");
        }
        if (message.isBlank()) {
            return credits.error("Blank");
        }

        try {

            // Expects an object whose balance field is an array of entries, each with balance_name
            // and amount. A missing field throws and is caught below.
            JsonNode json = Jackson.create(message).get("balance");

            int valid = 0;

            for (JsonNode j : json) {
                String name = j.get("balance_name").asText();
                int amount = j.get("amount").asInt();

                // Entry names are matched by substring. An entry that matches neither is skipped,
                // and a later match overwrites an earlier one.
                if (name.contains("OTP")) {
                    credits.sms = amount;
                    valid++;
                } else if (name.contains("Sesli")) {
                    credits.ivr = amount;
                    valid++;
                }
            }

            // valid counts matching entries, not distinct kinds, so at least two matches are
            // required. A lone OTP entry gives "Found only 1".
            if (valid < 2) {
                return credits.error("Incomplete data: Found only " + valid + " valid balances.");
            }
            return credits;

        } catch (Exception e) {
            // The raw reply is appended so the logged and mailed error shows what failed to parse.
            return credits.error("Parsing failed: " + e.getMessage()+" --- Message:"+message);
        }

    }

    private void sendErrorMail(String message) {
        sendMail("BeldeLia Control Center SMS/IVR Credit Error", message);

    }

    /**
     * A send failure is written to the daily log, and the method still returns true.
     */
    private boolean sendMail(String subject, String message) {
        SRMail mail = new SRMail();
        mail.to = Data.alertMails;
        mail.subject = subject;
        mail.message = message;
        CallResult result = new SRMailSender().send(mail);
        if (result.error) {
            return error(" MAIL ERROR " + result.message);
        }
        log("Mail sent");
        return true;
    }

    private boolean log(String text) {
        SRFileLogger.logDaily("SMSCreditChecker", text);
        return true;
    }

    private boolean error(String text) {
        SRFileLogger.logDaily("SMSCreditChecker", text);
        return true;
    }

    @Override
    public void dispose() {
        exited = true;
    }

}
