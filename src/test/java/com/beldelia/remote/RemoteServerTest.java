/*
 * Runs the whole server against the shared MySQL database: setup seeds users 901 (admin) and 902
 * (user) and companies 901 to 904, then starts Remote.init on a daemon thread with HTTP on 19250
 * and agents on 19350. Tests connect AgentStub instances over TLS and call the HTTP API with
 * clients that keep session cookies, then check the server's handlers, company rows and JSON
 * answers. All tests share one server, so each closes the agents it opens; teardown removes the
 * seeded rows and stops the agent listener.
 */
package com.beldelia.remote;

import static com.beldelia.remote.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beldelia.common.database.DBGeneric;
import com.beldelia.common.utils.Jackson;
import com.beldelia.stubs.AgentStub;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.FileInputStream;
import java.net.CookieManager;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The server started as main() starts it, on ports of its own, with agent stand-ins and HTTP
 * clients as a user's.
 */
class RemoteServerTest {

    static Remote remote;
    static DBGeneric db;

    @BeforeAll
    static void start() throws Exception {
        db = TestSupport.database();
        db.execute("delete from sr_users where id>=900");
        db.execute("delete from sr_company where id>=900");
        // Tokens are stored in lower case; the bridge test expects an upper-case token to be
        // refused.
        db.execute("insert into sr_users(id,username,token,type) values(901,'alice901','tok-901','admin'),(902,'bob902','tok-902','user')");
        // The companies cover an API key, a hardware key, a removed flag and a blank API key with
        // a hardware key no agent sends.
        db.execute("insert into sr_company(id,userid,name,apikey,hwkey,removed) values(901,901,'TestAcme','KEY-901',null,0),"
                + "(902,902,'TestGlobex',null,'HW-902',0),(903,901,'TestRemoved','KEY-903',null,1),(904,902,'TestBlankKey','','HW-904',0)");
        // insert ignore keeps the setup repeatable when testop is already listed from an earlier
        // run.
        db.execute("insert ignore into sr_api_ops(op) values('testop')");

        remote = new Remote(new String[0]);
        // Both ports are set before init, so the test server does not take the default ports.
        remote.port = 19250;
        remote.agentPort = 19350;
        // init runs on a daemon thread, so setup goes on without it returning and it does not keep
        // the JVM alive.
        Thread main = new Thread(remote::init);
        main.setDaemon(true);
        main.start();
        // The server counts as ready once its HTTP port accepts a connection.
        assertTrue(waitFor(() -> {
            try (Socket s = new Socket("localhost", 19250)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        }));
    }

    @AfterAll
    static void stop() {
        db.execute("delete from sr_users where id>=900");
        db.execute("delete from sr_company where id>=900");
        db.disconnect();
        // Disposing the listener closes its socket, so its thread ends.
        remote.agentListener.dispose();
        assertTrue(waitFor(() -> !remote.agentListener.isAlive()));
    }

    /**
     * Each option is split at its first '=' and overrides the defaults for port and truststore;
     * connect sends HELLO before start begins the read loop.
     */
    static AgentStub agent(String... options) throws Exception {
        Map<String, String> map = new HashMap<>(Map.of("port", "19350", "truststore", "keys/remote.keystore"));
        for (String option : options) {
            map.put(option.substring(0, option.indexOf('=')), option.substring(option.indexOf('=') + 1));
        }
        AgentStub agent = new AgentStub(map);
        agent.connect();
        agent.start();
        return agent;
    }

    /**
     * The HTTPS keystore is loaded as a trust store, so the client accepts the server's
     * certificate, and the CookieManager keeps the session cookie between calls.
     */
    static HttpClient client() throws Exception {
        KeyStore keys = KeyStore.getInstance("pkcs12");
        try (FileInputStream in = new FileInputStream("keys/https.keystore")) {
            keys.load(in, "KEYSTORE_PASSWORD_PLACEHOLDER".toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keys);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, tmf.getTrustManagers(), null);
        return HttpClient.newBuilder().sslContext(ssl).cookieHandler(new CookieManager()).build();
    }

    static HttpResponse<String> get(HttpClient client, String url) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
    }

    static JsonNode api(HttpClient client, String path) throws Exception {
        return Jackson.create(get(client, "http://localhost:19250/api/" + path).body());
    }

    @Test
    void servesStaticFilesOverHttpAndHttps() throws Exception {
        HttpClient client = client();
        HttpResponse<String> http = get(client, "http://localhost:19250/index.html");
        assertEquals(200, http.statusCode());
        assertTrue(http.body().contains("BeldeLia Remote"));
        // HTTPS on 9253 serves the same page as HTTP, as 9253 is not overridden here.
        assertEquals(http.body(), get(client, "https://localhost:9253/index.html").body());
        // Listing the sessions folder is forbidden, while a missing file gives 404.
        assertEquals(403, get(client, "http://localhost:19250/sessions/").statusCode());
        assertEquals(404, get(client, "http://localhost:19250/missing.html").statusCode());
    }

    @Test
    void helloRegistersKnownKeysAndClosesOthers() throws Exception {
        AgentStub first = agent("apikey=KEY-901");
        // Registration happens on the server's threads, so the test waits for it.
        assertTrue(waitFor(() -> remote.getAgent(901) != null));
        AgentHandler handler = remote.getAgent(901);
        assertEquals("TestAcme", handler.name);
        assertEquals(901, handler.user.id);
        // A successful HELLO writes a start time into the company row.
        assertTrue(waitFor(() -> TestSupport.column(db, "starttime", 901) > 0));

        AgentStub byHardwareKey = agent("hwkey=HW-902");
        assertTrue(waitFor(() -> remote.getAgent(902) != null));

        // The server closes agents with an unknown key, a removed company, no keys at all or an
        // unknown hardware key, so their threads end.
        AgentStub unknown = agent("apikey=KEY-NONE");
        AgentStub removed = agent("apikey=KEY-903");
        AgentStub noKey = agent();
        AgentStub otherHardwareKey = agent("hwkey=HW-NONE");
        assertTrue(waitFor(() -> !unknown.isAlive() && !removed.isAlive() && !noKey.isAlive() && !otherHardwareKey.isAlive()));
        assertNull(remote.getAgent(903));
        // The agent with no keys sends an empty API key, which must not match company 904's blank
        // API key.
        assertNull(remote.getAgent(904));

        // A second HELLO with the same key replaces the handler and closes the first connection.
        AgentStub second = agent("apikey=KEY-901");
        assertTrue(waitFor(() -> remote.getAgent(901) != handler));
        assertTrue(waitFor(() -> !first.isAlive()));
        assertFalse(handler.active());
        assertTrue(second.isAlive());
        second.close();
        byHardwareKey.close();
    }

    @Test
    void statusUpdatesCountersSystemsAndCompanyRow() throws Exception {
        AgentStub agent = agent("apikey=KEY-901");
        assertTrue(waitFor(() -> remote.getAgent(901) != null && remote.getAgent(901).active()));
        AgentHandler handler = remote.getAgent(901);
        // STATUS fields map onto the handler: lr to licenseRemainingSeconds, cpu to
        // cpu.cpuLoadPercentage and t.critical to activeCounts.critical, and a system with ok
        // false makes healthy() false.
        agent.send("STATUS|{\"lr\":777,\"cpu\":55,\"m.p\":44,\"h.p\":33,\"t.critical\":2,\"activealerts\":3,"
                + "\"systems\":[{\"code\":\"PRD\",\"name\":\"Production\",\"ok\":true},{\"code\":\"QAS\",\"name\":\"Quality\",\"ok\":false}]}");
        assertTrue(waitFor(() -> handler.getSystems().size() == 2));
        assertEquals(777, handler.licenseRemainingSeconds);
        assertEquals(55, handler.cpu.cpuLoadPercentage);
        assertEquals(2, handler.activeCounts.critical);
        assertFalse(handler.healthy());

        // An oversized frame is skipped and the connection goes on.
        agent.send("PING|" + "x".repeat(2097152));
        // The systems map is replaced rather than merged, so two systems become one, and with PRD
        // ok healthy() turns true.
        agent.send("STATUS|{\"lr\":778,\"systems\":[{\"code\":\"PRD\",\"name\":\"Production\",\"ok\":true}]}");
        assertTrue(waitFor(() -> handler.getSystems().size() == 1));
        assertTrue(handler.getSystems().containsKey("PRD"));
        assertTrue(handler.healthy());
        assertEquals(778, handler.licenseRemainingSeconds);
        assertTrue(waitFor(() -> TestSupport.column(db, "licenseremainingseconds", 901) == 778));

        agent.close();
        assertTrue(waitFor(() -> !handler.active()));
    }

    @Test
    void bridgesLoggedInRequestsToTheUsersAgent() throws Exception {
        AgentStub acme = agent("apikey=KEY-901");
        AgentStub globex = agent("hwkey=HW-902");
        assertTrue(waitFor(() -> remote.getAgent(901) != null && remote.getAgent(901).active() && remote.getAgent(902) != null));
        HttpClient client = client();

        // Before login every API call is refused with "not logged in".
        assertEquals("not logged in", api(client, "testop?company=901").get("message").asText());
        // A token differing only in case is refused, and so is a login with no token.
        assertTrue(api(client, "remotelogin?username=alice901&token=TOK-901").get("error").asBoolean());
        assertTrue(api(client, "remotelogin?username=alice901").get("error").asBoolean());
        assertFalse(api(client, "remotelogin?username=alice901&token=tok-901").get("error").asBoolean());

        // %7C decodes to "|", the frame separator, and the agent's answer shows it arrived intact.
        JsonNode answer = api(client, "testop?company=901&x=5%7C6");
        assertEquals("testop", answer.get("op").asText());
        assertEquals("KEY-901", answer.get("agent").asText());
        assertEquals("5|6", answer.get("parameters").get("x").asText());

        // An op other than testop is answered with an error.
        assertTrue(api(client, "otherop?company=901").get("error").asBoolean());
        // Company 902 belongs to bob, so alice is refused even though its agent is connected.
        assertEquals("Agent does not belong to the user", api(client, "testop?company=902").get("message").asText());
        assertEquals("Agent is not connected", api(client, "testop?company=999").get("message").asText());

        // An agent that has gone is answered at once, and again by the agent once it is back.
        AgentHandler gone = remote.getAgent(901);
        acme.close();
        assertTrue(waitFor(() -> !gone.active()));
        assertEquals("Agent is not connected", api(client, "testop?company=901").get("message").asText());
        acme = agent("apikey=KEY-901");
        assertTrue(waitFor(() -> remote.getAgent(901).active()));
        assertEquals("KEY-901", api(client, "testop?company=901").get("agent").asText());
        acme.close();
        globex.close();
    }

    @Test
    void mobileLicenseAndAdminAnswerFromConnectedAgents() throws Exception {
        AgentStub acme = agent("apikey=KEY-901");
        AgentStub globex = agent("hwkey=HW-902");
        assertTrue(waitFor(() -> remote.getAgent(901) != null && remote.getAgent(902) != null && remote.getAgent(901).active()));
        acme.send("STATUS|{\"lr\":4321,\"systems\":[{\"code\":\"PRD\",\"name\":\"Production\",\"ok\":true}]}");
        assertTrue(waitFor(() -> remote.getAgent(901).licenseRemainingSeconds == 4321));

        HttpClient alice = client();
        api(alice, "remotelogin?username=alice901&token=tok-901");
        // mobile lists only the logged-in user's agents, so alice sees one, while admin lists
        // every agent.
        JsonNode mobile = api(alice, "mobile").get("agents");
        assertEquals(1, mobile.size());
        assertEquals("TestAcme", mobile.get(0).get("name").asText());
        assertEquals("PRD", mobile.get(0).get("systems").get(0).get("code").asText());
        assertEquals(4321, api(alice, "license").get("agents").get(0).get("lr").asLong());
        JsonNode admin = api(alice, "admin").get("agents");
        assertTrue(admin.toString().contains("TestAcme") && admin.toString().contains("TestGlobex"));

        HttpClient bob = client();
        api(bob, "remotelogin?username=bob902&token=tok-902");
        assertEquals("TestGlobex", api(bob, "mobile").get("agents").get(0).get("name").asText());
        // bob is not an admin, so the admin call is refused.
        assertEquals("Admin users only", api(bob, "admin").get("message").asText());
        acme.close();
        globex.close();
    }
}
