/*
 * Routes each request by its act field, or by the URL path when act is absent, to an in-memory
 * handler run under the instance lock, and answers in JSON. Logins create or reuse a user by name
 * and issue a klsso token that later calls send back; user acts and pay need it. Pay hands out a
 * one-use token per openid along with the balance, and a spend must bring that token back.
 */
package com.beldelin.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

/**
 * Stand-in for the Beldelin server, for the tests and the example: a small HTTP
 * server on localhost that keeps users, sessions, codes, roles and servers in memory and answers
 * from what it is sent; its pay interface keeps a balance per openid, starting at 0. Every answer
 * is {"retcode":N,"retmsg":"...","data":...}. What it was sent and the codes it would have mailed
 * can be read back, as a real server's log and mailbox would.
 */
public class BeldelinServer {
    private static final Set<String> USER_ACTS = Set.of("user.getInheritPwd", "user.code", "user.mobileCode", "user.emailCode",
            "user.bindMobile", "user.bindEmail", "user.destroy");
    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, JSONObject> usersByName = new ConcurrentHashMap<String, JSONObject>();
    private final Map<String, JSONObject> sessions = new ConcurrentHashMap<String, JSONObject>();
    private final Set<String> newSessions = ConcurrentHashMap.newKeySet();
    private final Map<String, String> sentCodes = new ConcurrentHashMap<String, String>();
    private final Map<String, List<Map<String, String>>> received = new ConcurrentHashMap<String, List<Map<String, String>>>();
    private final Map<String, Integer> balances = new ConcurrentHashMap<String, Integer>();
    private final Map<String, String> payTokens = new ConcurrentHashMap<String, String>();
    private final Map<String, Boolean> rechargesArrived = new ConcurrentHashMap<String, Boolean>();
    private final JSONArray servers = new JSONArray();
    private int trackingAction = 0;
    private int purchaseTimeLimit = 7;
    private int nextUid = 10000;

    private BeldelinServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/", this::handle);
        for (int i = 1; i <= 2; i++) {
            servers.put(new JSONObject(Map.of("id", String.valueOf(i), "product_id", "1001", "region_id", String.valueOf(i),
                    "server_name", "S" + i, "server_host", "localhost", "server_port", String.valueOf(9000 + i),
                    "running_status", "1", "online_status", "1", "server_status", "1")));
        }
    }

    public static BeldelinServer start(int port) throws IOException {
        BeldelinServer server = new BeldelinServer(port);
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
    }

    /** The tracking switch that info.init hands out. */
    public void setTracking(int action, int limit) {
        trackingAction = action;
        purchaseTimeLimit = limit;
    }

    /**
     * Plays Tencent's side of a paid YSDK recharge: credits amount to openid's balance. When it
     * arrives while a purchase waits (a balance token is out), the next balance query answers 10.
     */
    public synchronized void recharge(String openid, int amount) {
        balances.put(openid, balances.getOrDefault(openid, 0) + amount);
        if (payTokens.containsKey(openid)) rechargesArrived.put(openid, true);
    }

    /** The form of every call of act received so far, oldest first. */
    public List<Map<String, String>> received(String act) {
        List<Map<String, String>> list = received.get(act);
        return list == null ? new ArrayList<Map<String, String>>() : new ArrayList<Map<String, String>>(list);
    }

    /** The last code the server would have sent to that phone number or mail address. */
    public String sentCode(String target) {
        return sentCodes.get(target);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = parseForm(exchange.getRequestURI().getRawQuery());
        try (InputStream in = exchange.getRequestBody()) {
            form.putAll(parseForm(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
        String act = form.getOrDefault("act", exchange.getRequestURI().getPath());
        // The form is logged before it is answered, so received() also lists calls that failed or
        // were unknown.
        received.computeIfAbsent(act, k -> new CopyOnWriteArrayList<Map<String, String>>()).add(form);
        JSONObject answer;
        try {
            // A single instance lock orders every answer and recharge, so counters, balances and
            // tokens change one caller at a time.
            synchronized (this) {
                answer = answer(act, form, exchange);
            }
        } catch (JSONException e) {
            answer = new JSONObject(Map.of("retcode", 500, "retmsg", String.valueOf(e.getMessage())));
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(answer.optInt("retcode") == 404 ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject answer(String act, Map<String, String> form, HttpExchange exchange) throws JSONException {
        JSONObject user = sessions.get(form.getOrDefault("klsso", ""));
        switch (act) {
            case "info.init":
                if (form.getOrDefault("product_id", "").isEmpty()) return reply(1, "unknown product", null);
                return reply(0, "ok", new JSONObject().put("action", trackingAction).put("purchaseTimeLimit", purchaseTimeLimit));
            case "info.ipsearch":
                return reply(0, "ok", new JSONObject().put("ip", exchange.getRemoteAddress().getAddress().getHostAddress())
                        .put("country", "local").put("province", "").put("city", ""));
            case "info.action":
                if ("createRole".equals(form.get("action"))) {
                    JSONObject owner = usersByUid(form.get("user_id"));
                    if (owner != null) {
                        owner.getJSONArray("roles").put(new JSONObject().put("region_id", form.get("region_id"))
                                .put("roleId", form.get("action_value")).put("roleLevel", form.get("amount")));
                    }
                }
                return reply(0, "ok", null);
            case "info.report":
            case "push.report":
                return reply(0, "ok", null);
            case "/pay/myapp/getbalance.php":
            case "/pay/myapp/payinterface.php":
                return pay(act.endsWith("payinterface.php"), user, form);
            case "user.login":
                return login(form.get("uname"), form.get("pwd"), "beldelin");
            case "user.thirdPartyLogin":
                // The name comes from the type and the hash of the data, so the same data reaches
                // the same user, and the null password skips the check.
                return login(form.get("type") + "_" + Integer.toHexString(form.getOrDefault("data", "").hashCode()), null, form.get("type"));
            case "user.autoLogin":
                if (user == null) return reply(3, "session expired", null);
                // The first login of a session that registered the user still counts as new.
                return reply(0, "login success", publicUser(user).put("isnew", newSessions.remove(form.get("klsso"))));
            case "user.inheritByPwd":
                for (JSONObject candidate : usersByName.values()) {
                    String key = "inherit_" + form.get("gamename");
                    if (candidate.has(key) && candidate.getString(key).equals(form.get("pwd"))) {
                        return newSession(candidate);
                    }
                }
                return reply(4, "wrong inherit password", null);
            case "server.list":
                JSONArray list = new JSONArray();
                for (int i = 0; i < servers.length(); i++) {
                    JSONObject server = new JSONObject(servers.getJSONObject(i).toString());
                    if ("1".equals(form.get("role")) && user != null) {
                        JSONArray roles = new JSONArray();
                        JSONArray all = user.getJSONArray("roles");
                        for (int r = 0; r < all.length(); r++) {
                            if (server.getString("region_id").equals(all.getJSONObject(r).optString("region_id"))) roles.put(all.get(r));
                        }
                        if (roles.length() > 0) server.put("roleinfo", roles);
                    }
                    list.put(server);
                }
                return reply(0, "ok", list);
            default:
                break;
        }
        if (!USER_ACTS.contains(act)) return reply(404, "unknown act " + act, null);
        if (user == null) return reply(3, "not logged in", null);
        switch (act) {
            case "user.getInheritPwd":
                String pwd = Long.toString(Math.abs(random.nextLong()), 36).substring(0, 8);
                user.put("inherit_" + form.get("gamename"), pwd);
                return reply(0, "ok", pwd);
            case "user.code":
                return reply(0, "ok", userCode(user.getString("uid")));
            case "user.mobileCode":
            case "user.emailCode":
                String target = form.getOrDefault(act.equals("user.mobileCode") ? "phone" : "email", "");
                if (target.isEmpty()) return reply(6, "missing address", null);
                sentCodes.put(target, String.format("%06d", random.nextInt(1000000)));
                return reply(0, "code sent", null);
            case "user.bindMobile":
            case "user.bindEmail":
                boolean mobile = act.equals("user.bindMobile");
                String address = form.getOrDefault(mobile ? "phone" : "email", "");
                if (!form.getOrDefault("code", "").equals(sentCodes.get(address))) return reply(5, "wrong code", null);
                sentCodes.remove(address);
                user.put(mobile ? "bind_mobile" : "bind_email", true);
                return reply(0, "bound", publicUser(user));
            default: // user.destroy
                user.put("user_status", 8).put("notice", "This account will be deleted in 7 days. Log in again to keep it.");
                return reply(0, "account marked for deletion", null);
        }
    }

    /**
     * The pay interface, for the logged-in user (klsso) and the openid sent: the balance with a token
     * to spend it (retcode 10 once a recharge arrived), or the spending of saveValue with that token.
     */
    private JSONObject pay(boolean spend, JSONObject user, Map<String, String> form) throws JSONException {
        if (user == null) return payReply(4, "login expired", null);
        String openid = form.getOrDefault("openid", "");
        int balance = balances.getOrDefault(openid, 0);
        if (!spend) {
            String token = UUID.randomUUID().toString();
            payTokens.put(openid, token);
            int retcode = rechargesArrived.remove(openid) != null ? 10 : 0;
            return payReply(retcode, "ok", new JSONObject().put("balance", balance).put("token", token));
        }
        // remove makes each token good for one spend attempt, even a failed one; a spend with no
        // earlier balance query fails with 5.
        if (!form.getOrDefault("token", "").equals(payTokens.remove(openid))) return payReply(5, "no balance token", null);
        String value = form.getOrDefault("saveValue", "");
        // Up to nine digits keeps parseInt inside int range; anything else counts as 0 and is
        // refused, e.g. saveValue "12a" gives retcode 6.
        int amount = value.matches("[0-9]{1,9}") ? Integer.parseInt(value) : 0;
        if (amount < 1 || amount > balance) return payReply(6, "balance too low", null);
        balances.put(openid, balance - amount);
        return payReply(0, "ok", null);
    }

    /** The pay interface gives its message as both retmsg and msg. */
    private static JSONObject payReply(int retcode, String msg, Object data) throws JSONException {
        return reply(retcode, msg, data).put("msg", msg);
    }

    private JSONObject usersByUid(String uid) throws JSONException {
        for (JSONObject user : usersByName.values()) {
            if (user.getString("uid").equals(uid)) return user;
        }
        return null;
    }

    /** Logs in an existing user or registers a new one; a password, when given, must match. */
    private JSONObject login(String uname, String pwd, String type) throws JSONException {
        if (uname == null || uname.isEmpty()) return reply(2, "missing user name", null);
        JSONObject user = usersByName.get(uname);
        if (user == null) {
            user = new JSONObject().put("uid", String.valueOf(nextUid++)).put("uname", uname).put("pwd", pwd == null ? "" : pwd)
                    .put("isnew", true).put("user_status", 0).put("notice", "").put("indulge_time", 0)
                    .put("bind_mobile", false).put("bind_email", false).put("type", type).put("roles", new JSONArray());
            usersByName.put(uname, user);
        } else if (pwd != null && !pwd.equals(user.getString("pwd"))) {
            return reply(2, "wrong password", null);
        }
        return newSession(user);
    }

    private JSONObject newSession(JSONObject user) throws JSONException {
        String klsso = UUID.randomUUID().toString().replace("-", "");
        user.put("klsso", klsso);
        sessions.put(klsso, user);
        // isnew is true for the first session only; the flag clears at once and the token is kept
        // so that session's first autoLogin still says new.
        boolean isNew = user.getBoolean("isnew");
        user.put("isnew", false);
        if (isNew) newSessions.add(klsso);
        return reply(0, "login success", publicUser(user).put("isnew", isNew));
    }

    private static JSONObject publicUser(JSONObject user) throws JSONException {
        JSONObject copy = new JSONObject(user.toString());
        copy.remove("pwd");
        copy.remove("roles");
        return copy;
    }

    /** The user's code as a base64 PNG: one dark bar for every 1 bit of the uid. */
    private static String userCode(String uid) {
        long value = Long.parseLong(uid);
        BufferedImage image = new BufferedImage(128, 32, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 128, 32);
        g.setColor(Color.BLACK);
        for (int bit = 0; bit < 32; bit++) {
            // Bit i of the low 32 bits draws a 3-pixel bar at x = 4i; for uid 10000 (binary
            // 10011100010000) bars fall at bits 4, 8, 9, 10 and 13.
            if ((value >> bit & 1) == 1) g.fillRect(bit * 4, 0, 3, 32);
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Base64.getEncoder().encodeToString(png.toByteArray());
    }

    static JSONObject reply(int retcode, String retmsg, Object data) throws JSONException {
        JSONObject reply = new JSONObject().put("retcode", retcode).put("retmsg", retmsg);
        if (data != null) reply.put("data", data);
        return reply;
    }

    private static Map<String, String> parseForm(String text) {
        Map<String, String> form = new HashMap<String, String>();
        if (text == null || text.isEmpty()) return form;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }
}
