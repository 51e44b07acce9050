// Stand-in for the referral server, which cannot be had here. It keeps the accepted invitations per
// invitation id: POST /accept with the form field invitation_id (SendReferralRunnable) counts one, and
// GET /invitee?invitation_id=<id> (FetchInviteeRunnable) answers {"accepted_count":"<n>"}; both answer
// 400 without an id. It listens on this machine only; the app reaches it through its referral server
// setting (ReferralUtils.KEY_REFERRAL_SERVER). Run: java com.galdador.android.referralserver.ReferralServer [port]
package com.galdador.android.referralserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class ReferralServer {
    private static final String KEY_INVITATION_ID = "invitation_id";

    private final HttpServer mServer;
    private final Map<String, Integer> mAcceptedCounts = new HashMap<String, Integer>();

    /**
     * Port 0 picks a free port.
     */
    public ReferralServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        mServer.createContext("/accept", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                if (!"POST".equals(exchange.getRequestMethod())) {
                    reply(exchange, 405, "");
                    return;
                }
                String invitationId = getParameter(readBody(exchange), KEY_INVITATION_ID);
                if (invitationId == null) {
                    reply(exchange, 400, "");
                    return;
                }
                synchronized (mAcceptedCounts) {
                    Integer count = mAcceptedCounts.get(invitationId);
                    mAcceptedCounts.put(invitationId, count == null ? 1 : count + 1);
                }
                reply(exchange, 200, "");
            }
        });
        mServer.createContext("/invitee", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String invitationId = getParameter(exchange.getRequestURI().getRawQuery(),
                        KEY_INVITATION_ID);
                if (invitationId == null) {
                    reply(exchange, 400, "");
                    return;
                }
                Integer count;
                synchronized (mAcceptedCounts) {
                    count = mAcceptedCounts.get(invitationId);
                }
                reply(exchange, 200, "{\"accepted_count\":\"" + (count == null ? 0 : count) + "\"}");
            }
        });
    }

    public void start() {
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    /**
     * The value for the app's referral server setting, e.g. http://localhost:8080/
     */
    public String getAddress() {
        InetSocketAddress address = mServer.getAddress();
        return "http://" + address.getHostString() + ":" + address.getPort() + "/";
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        while ((len = in.read(buffer)) != -1) {
            body.write(buffer, 0, len);
        }
        return new String(body.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * The non-empty value of name in an x-www-form-urlencoded string, or null.
     */
    private static String getParameter(String form, String name) throws UnsupportedEncodingException {
        if (form == null) {
            return null;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), "UTF-8").equals(name)) {
                String value = URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                return value.isEmpty() ? null : value;
            }
        }
        return null;
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    public static void main(String[] args) throws IOException {
        ReferralServer server = new ReferralServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        server.start();
        System.out.println("referral server at " + server.getAddress());
    }
}
