/*
 * Runs one round of each checker directly against rows seeded in the shared MySQL database and
 * counts the mails GreenMail receives. Setup inserts three companies with ids of 900 or more whose
 * activity times and CPU load pick which alerts fire, and teardown deletes them again. Every alert
 * goes to three addresses, so mail counts move in steps of three, and each test's counts start
 * from zero. The balance and website checks run against local HTTP servers on fixed ports.
 */
package com.beldelia.remote;

import static com.beldelia.remote.TestSupport.call;
import static com.beldelia.remote.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beldelia.stubs.SmsBalanceStub;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpServer;

import jakarta.mail.internet.MimeMessage;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * One round of each checker, called as its thread calls it, against GreenMail for SMTP.
 */
class CheckersTest {

    @RegisterExtension
    static GreenMailExtension mail = new GreenMailExtension(new ServerSetup(13025, "127.0.0.1", "smtp"));

    static Remote remote;

    @BeforeAll
    static void setUp() {
        // These properties route the checkers' outgoing mail to GreenMail and must be set before
        // any round sends.
        System.setProperty("mail.smtp.host", "127.0.0.1");
        System.setProperty("mail.smtp.port", "13025");
        System.setProperty("mail.from", "remote@localhost");
        remote = new Remote(new String[0]);
        // The Remote's own database is replaced by a writable connection to the same server.
        remote.database = TestSupport.database();
        long now = System.currentTimeMillis();
        // Ids of 900 and above belong to the tests; deleting first removes leftovers from an
        // aborted run.
        remote.database.execute("delete from sr_company where id>=900");
        // SilentCo went quiet 20 minutes ago and should be reported as "20m"; LongGoneCo went
        // quiet 40 days ago and is left out; HotCo is active with 95% CPU and should trigger the
        // resource alert.
        remote.database.execute("insert into sr_company(id,name,lastActivityTime,cpu) values(911,'SilentCo',?,0),(912,'LongGoneCo',?,0),(913,'HotCo',?,95)",
                now - 20 * 60000L, now - 40 * 86400000L, now);
    }

    @AfterAll
    static void tearDown() {
        remote.database.execute("delete from sr_company where id>=900");
    }

    /**
     * The text of a received mail whose subject holds the given words; "" when none does.
     */
    static String mailText(String subject) throws Exception {
        // The first mail whose subject contains the words wins, so subjects used here must not
        // overlap.
        for (MimeMessage message : mail.getReceivedMessages()) {
            if (message.getSubject().contains(subject)) {
                return message.getContent().toString();
            }
        }
        return "";
    }

    @Test
    void connectionAlertMailsSilentCompaniesOncePerFiveHours() throws Exception {
        ConnectionChecker checker = new ConnectionChecker(remote);
        call(checker, "checkConnection");
        // One mail goes to each of the three alert addresses.
        assertEquals(3, mail.getReceivedMessages().length);
        assertTrue(mailText("Disconnected").contains("SilentCo\t20m"));
        assertFalse(mailText("Disconnected").contains("LongGoneCo"));
        // The informed time is polled for, not read once, before the next round relies on it.
        assertTrue(waitFor(() -> TestSupport.column(remote.database, "connectionlostinformed", 911) > 0));

        // A second round straight away sends nothing, since SilentCo was informed less than five
        // hours ago.
        call(checker, "checkConnection");
        assertEquals(3, mail.getReceivedMessages().length);

        // Moving the informed time 6 hours back passes the five-hour limit, so the next round
        // mails again: 3 becomes 6.
        remote.database.execute("update sr_company set connectionlostinformed=? where id=911", System.currentTimeMillis() - 6 * 3600000L);
        call(checker, "checkConnection");
        assertEquals(6, mail.getReceivedMessages().length);

        // The heap round adds three mails for HotCo, taking the count to 9; its heap and memory
        // are 0 as seeded.
        call(checker, "checkHeap");
        assertEquals(9, mail.getReceivedMessages().length);
        assertTrue(mailText("High resource usage").contains("HotCo\tHeap:0\tMemory:0\tCPU:95"));
        checker.dispose();
    }

    @Test
    void creditCheckMailsLowBalanceAndRefusesIncompleteAnswers() throws Exception {
        System.setProperty("remote.smsBalanceUrl", "http://127.0.0.1:19450/balance");
        // An SMS balance of 300 with IVR 1000 counts as low and mails; 900 with the same IVR sends
        // nothing.
        SmsBalanceStub low = new SmsBalanceStub(Map.of("port", "19450", "sms", "300", "ivr", "1000"));
        SMSCreditChecker checker = new SMSCreditChecker(remote);
        call(checker, "checkCredits");
        assertEquals(3, mail.getReceivedMessages().length);
        assertTrue(mailText("Credit Error").contains("Low credits SMS : 300 IVR:1000"));
        low.stop();

        SmsBalanceStub enough = new SmsBalanceStub(Map.of("port", "19450", "sms", "900", "ivr", "1000"));
        call(checker, "checkCredits");
        assertEquals(3, mail.getReceivedMessages().length);
        enough.stop();

        // An answer for another user code makes checkCredits throw an exception whose message
        // begins "Parsing failed".
        SmsBalanceStub wrongUser = new SmsBalanceStub(Map.of("port", "19450", "usercode", "someone-else"));
        assertTrue(assertThrows(Exception.class, () -> call(checker, "checkCredits")).getMessage().startsWith("Parsing failed"));
        wrongUser.stop();

        // This server answers with only an SMS entry, which checkCredits rejects as incomplete
        // data.
        HttpServer smsOnly = HttpServer.create(new InetSocketAddress("127.0.0.1", 19450), 0);
        smsOnly.createContext("/balance", exchange -> {
            byte[] body = "{\"balance\":[{\"amount\":5,\"balance_name\":\"OTP SMS\"}]}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        smsOnly.start();
        assertTrue(assertThrows(Exception.class, () -> call(checker, "checkCredits")).getMessage().startsWith("Incomplete data"));
        // stop(0) frees port 19450 at once.
        smsOnly.stop(0);
        checker.dispose();
    }

    @Test
    void websiteCheckMailsSitesThatDoNotAnswer() throws Exception {
        SmsBalanceStub site = new SmsBalanceStub(Map.of("port", "19451"));
        // The first site answers on 19451, while nothing listens on port 1, so only the second
        // should appear in the mail.
        System.setProperty("remote.websites", "http://127.0.0.1:19451/balance, http://127.0.0.1:1/");
        WebsiteChecker checker = new WebsiteChecker();
        call(checker, "checkWebsites");
        assertEquals(3, mail.getReceivedMessages().length);
        assertTrue(mailText("Websites not answering").contains("http://127.0.0.1:1/"));
        assertFalse(mailText("Websites not answering").contains("19451"));

        // With only the answering site listed, the round sends no mail and the count stays at
        // three.
        System.setProperty("remote.websites", "http://127.0.0.1:19451/balance");
        call(checker, "checkWebsites");
        assertEquals(3, mail.getReceivedMessages().length);
        site.stop();
        checker.dispose();
    }
}
