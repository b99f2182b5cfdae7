/*
 * STAND-IN for the on-site monitoring agent (the program at a customer site that connects to the
 * Remote server). It is not the real agent: it says HELLO with the keys it is given, answers the
 * server's "remotestatus" request with a STATUS built from the values it was started with, answers
 * every other forwarded request with "<requestID>|<json>" computed from that request, and sends a
 * PING every 10 seconds.
 *
 * Frames as the server reads and writes them: to the server a 4-byte length and UTF-8 bytes, from
 * the server writeUTF.
 *
 * Run: java -cp "target/lib/*" stubs/src/com/beldelia/stubs/AgentStub.java apikey=KEY [hwkey=..]
 *      [host=localhost] [port=9350] [lr=86400] [alerts=0] [cpu=10] [memory=20] [heap=30]
 *      [systems=PRD:Production:true,QAS:Quality:false]
 *      [truststore=keys/remote.keystore] [storepass=KEYSTORE_PASSWORD]
 */
package com.beldelia.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public class AgentStub extends Thread {

    private final Map<String, String> options;
    private final ObjectMapper mapper = new ObjectMapper();
    private SSLSocket socket;
    private DataOutputStream out;
    private volatile boolean exit = false;

    public AgentStub(Map<String, String> options) {
        super("AgentStub");
        this.options = options;
    }

    private String option(String key, String fallback) {
        return options.getOrDefault(key, fallback);
    }

    public void connect() throws Exception {
        KeyStore trusted = KeyStore.getInstance("pkcs12");
        try (FileInputStream in = new FileInputStream(option("truststore", "keys/remote.keystore"))) {
            trusted.load(in, option("storepass", "KEYSTORE_PASSWORD").toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext context = SSLContext.getInstance("TLSv1.3");
        context.init(null, tmf.getTrustManagers(), null);
        socket = (SSLSocket) context.getSocketFactory().createSocket(option("host", "localhost"), Integer.parseInt(option("port", "9350")));
        socket.setEnabledProtocols(new String[] {"TLSv1.3"});
        socket.startHandshake();
        out = new DataOutputStream(socket.getOutputStream());

        ObjectNode hello = mapper.createObjectNode();
        hello.put("apiKey", option("apikey", ""));
        hello.put("version", option("version", "stub-1.0"));
        hello.put("hwkey", option("hwkey", ""));
        hello.put("started", String.valueOf(System.currentTimeMillis()));
        send("HELLO|" + hello);
    }

    public synchronized void send(String frame) throws Exception {
        byte[] bytes = frame.getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
        out.flush();
    }

    private String status() {
        ObjectNode status = mapper.createObjectNode();
        status.put("lr", Long.parseLong(option("lr", "86400")));
        status.put("alerts", Integer.parseInt(option("alerts", "0")));
        status.put("activealerts", Integer.parseInt(option("activealerts", "0")));
        for (String kind : new String[] {"unknown", "info", "warning", "critical", "fatal"}) {
            status.put("t." + kind, Integer.parseInt(option(kind, "0")));
        }
        status.put("cpu", Integer.parseInt(option("cpu", "10")));
        status.put("m.p", Integer.parseInt(option("memory", "20")));
        status.put("h.p", Integer.parseInt(option("heap", "30")));
        ArrayNode systems = status.putArray("systems");
        for (String system : option("systems", "").split(",")) {
            String[] parts = system.split(":");
            if (parts.length == 3) {
                systems.addObject().put("code", parts[0]).put("name", parts[1]).put("ok", Boolean.parseBoolean(parts[2]));
            }
        }
        return status.toString();
    }

    /**
     * The answer to a forwarded request: its op and parameters, with the count of parameters and
     * the agent that answered.
     */
    private String answer(JsonNode request) {
        ObjectNode answer = mapper.createObjectNode();
        answer.put("op", request.path("command").path(0).asText());
        answer.put("agent", option("apikey", option("hwkey", "")));
        ObjectNode parameters = answer.putObject("parameters");
        request.fields().forEachRemaining(e -> {
            if (!e.getKey().equals("command") && !e.getKey().equals("requestID")) {
                parameters.put(e.getKey(), e.getValue().path(0).asText());
            }
        });
        answer.put("count", parameters.size());
        return answer.toString();
    }

    @Override
    public void run() {
        Thread ping = new Thread(() -> {
            while (!exit) {
                try {
                    Thread.sleep(10000);
                    send("PING|" + System.currentTimeMillis());
                } catch (Exception e) {
                    return;
                }
            }
        }, "AgentStub-Ping");
        ping.setDaemon(true);
        ping.start();
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (!exit) {
                JsonNode request = mapper.readTree(in.readUTF());
                String command = request.path("command").path(0).asText();
                if (command.equals("remotestatus")) {
                    send("STATUS|" + status());
                } else {
                    send(request.path("requestID").path(0).asText() + "|" + answer(request));
                }
            }
        } catch (Exception e) {
            if (!exit) {
                System.out.println("AgentStub: connection ended: " + e.getMessage());
            }
        }
    }

    public void close() {
        exit = true;
        try {
            socket.close();
        } catch (Exception e) {
        }
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>();
        for (String arg : args) {
            int eq = arg.indexOf('=');
            if (eq > 0) {
                options.put(arg.substring(0, eq), arg.substring(eq + 1));
            }
        }
        AgentStub agent = new AgentStub(options);
        agent.connect();
        System.out.println("AgentStub connected, HELLO sent");
        agent.start();
        agent.join();
    }
}
