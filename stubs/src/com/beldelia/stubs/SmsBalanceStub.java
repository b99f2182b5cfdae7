/*
 * STAND-IN for the SMS provider's balance API that SMSCreditChecker posts to. It is not the
 * provider: it reads the posted XML, checks its usercode and password against the ones it was
 * started with, and answers the JSON "balance" list with an "OTP" entry (SMS) and a "Sesli" entry
 * (IVR) from the amounts it was started with. A wrong usercode or password gets an error code.
 *
 * Run: java stubs/src/com/beldelia/stubs/SmsBalanceStub.java [port=9450] [sms=300] [ivr=1000]
 *      [usercode=SMS_API_USERCODE] [password=SMS_API_PASSWORD]
 * and start the server with -Dremote.smsBalanceUrl=http://localhost:9450/balance
 */
package com.beldelia.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmsBalanceStub {

    private final HttpServer server;

    public SmsBalanceStub(Map<String, String> options) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(options.getOrDefault("port", "9450"))), 0);
        server.createContext("/balance", exchange -> {
            String xml = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String answer;
            if (!tag(xml, "usercode").equals(options.getOrDefault("usercode", "SMS_API_USERCODE"))
                    || !tag(xml, "password").equals(options.getOrDefault("password", "SMS_API_PASSWORD"))) {
                answer = "{\"code\":\"30\",\"description\":\"Invalid usercode or password\"}";
            } else {
                answer = "{\"balance\":[{\"amount\":" + options.getOrDefault("sms", "300") + ",\"balance_name\":\"OTP SMS\"},"
                        + "{\"amount\":" + options.getOrDefault("ivr", "1000") + ",\"balance_name\":\"Sesli Mesaj\"}]}";
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    private static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1).trim() : "";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>();
        for (String arg : args) {
            int eq = arg.indexOf('=');
            if (eq > 0) {
                options.put(arg.substring(0, eq), arg.substring(eq + 1));
            }
        }
        new SmsBalanceStub(options);
        System.out.println("SmsBalanceStub listening on port " + options.getOrDefault("port", "9450"));
    }
}
