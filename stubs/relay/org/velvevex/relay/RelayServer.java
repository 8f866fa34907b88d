// Replacement of the relay server for this machine: the REST API and the /ws signalling socket, state in memory.
package org.velvevex.relay;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RelayServer extends Dispatcher {
    private static final Logger QUIET = Logger.getLogger(MockWebServer.class.getName());

    private static final class User {
        final String name;
        final byte[] salt;
        final byte[] hash;
        String publicKey, fingerprint, pushToken;
        final Set<String> blocked = new TreeSet<>();

        User(String name, byte[] salt, byte[] hash) {
            this.name = name;
            this.salt = salt;
            this.hash = hash;
        }
    }

    private static final class Msg {
        final long id, at;
        final String from, to;
        final Long expiresAt;
        String body;
        boolean edited;

        Msg(long id, String from, String to, String body, Long expiresAt) {
            this.id = id;
            this.at = System.currentTimeMillis();
            this.from = from;
            this.to = to;
            this.body = body;
            this.expiresAt = expiresAt;
        }
    }

    private static final class Fail extends Exception {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private volatile MockWebServer server;
    private final SecureRandom random = new SecureRandom();
    private final byte[] turnSecret = random(32);
    private final Map<String, User> users = new TreeMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<Long, Msg> messages = new LinkedHashMap<>();
    private final Map<String, Integer> timers = new HashMap<>();
    private final Map<String, WebSocket> online = new ConcurrentHashMap<>();
    private long nextId = 1;
    private String arg;
    private final String stunUrl = System.getProperty("relay.stun", "stun:127.0.0.1:3478");
    private volatile String turnUrl = System.getProperty("relay.turn", "turn:127.0.0.1:3478?transport=udp");

    public static RelayServer start() throws Exception { return start(0); }

    public static RelayServer start(int port) throws Exception {
        QUIET.setLevel(Level.WARNING);
        RelayServer relay = new RelayServer();
        relay.listen(port);
        return relay;
    }

    private void listen(int port) throws Exception {
        // A fixed port makes the server reuse its address, so dropSockets can listen on it again at once.
        if (port == 0) try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
        server = new MockWebServer();
        server.setDispatcher(this);
        server.start(InetAddress.getByName("127.0.0.1"), port);
    }

    public static void main(String[] args) throws Exception {
        RelayServer relay = start(args.length > 0 ? Integer.parseInt(args[0]) : 8787);
        System.out.println(relay.url());
        Thread.currentThread().join();
    }

    public String url() { return "http://127.0.0.1:" + server.getPort(); }

    /** Null or "" leaves the TURN server out of /api/calls/ice. */
    public void setTurnUrl(String url) { turnUrl = url; }

    public synchronized String pushToken(String username) {
        User u = users.get(username);
        return u == null ? null : u.pushToken;
    }

    /** Cuts every open connection, as a network drop would, and listens again on the same port. */
    public void dropSockets() throws Exception {
        int port = server.getPort();
        server.shutdown();
        online.clear();
        listen(port);
    }

    public void close() throws Exception { server.shutdown(); }

    @Override public MockResponse dispatch(RecordedRequest req) {
        List<String> path = req.getRequestUrl().pathSegments();
        if (path.equals(List.of("ws"))) return new MockResponse().withWebSocketUpgrade(new SignalSocket());
        int code = 200;
        Object out;
        try {
            String text = req.getBody().readUtf8();
            JSONObject in = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            synchronized (this) {
                out = route(req, req.getMethod(), path, in);
            }
        } catch (Fail f) {
            code = f.code;
            out = new JSONObject(Map.of("error", f.getMessage()));
        } catch (JSONException e) {
            code = 400;
            out = new JSONObject(Map.of("error", "Bad request body"));
        } catch (Exception e) {
            code = 500;
            out = new JSONObject(Map.of("error", String.valueOf(e)));
        }
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(out.toString());
    }

    private Object route(RecordedRequest req, String m, List<String> p, JSONObject in) throws Exception {
        if (is(m, p, "POST api/auth/register")) return register(in);
        if (is(m, p, "POST api/auth/login")) return login(in);
        String auth = req.getHeader("Authorization");
        User me = auth != null && auth.startsWith("Bearer ") ? users.get(tokens.getOrDefault(auth.substring(7), "")) : null;
        if (me == null) throw new Fail(401, "Not signed in");
        long now = System.currentTimeMillis();
        messages.values().removeIf(x -> x.expiresAt != null && x.expiresAt <= now);
        if (is(m, p, "PUT api/users/me/public-key")) {
            me.publicKey = need(in, "publicKey");
            me.fingerprint = in.optString("fingerprint");
            return ok();
        }
        if (is(m, p, "PUT api/users/me/push-token")) {
            me.pushToken = need(in, "token");
            return ok();
        }
        if (is(m, p, "GET api/users/search")) return search(me, req.getRequestUrl().queryParameter("q"));
        if (is(m, p, "GET api/users/*/public-key")) {
            User u = user(arg);
            if (u.publicKey == null) throw new Fail(404, "@" + u.name + " has no public key yet");
            return new JSONObject().put("publicKey", u.publicKey).put("fingerprint", u.fingerprint);
        }
        if (is(m, p, "POST api/messages")) return send(me, in);
        if (is(m, p, "GET api/messages/inbox")) return inbox(me);
        if (is(m, p, "GET api/messages/with/*")) {
            User peer = user(arg);
            JSONArray list = new JSONArray();
            for (Msg x : messages.values()) if (between(x, me.name, peer.name)) list.put(json(x, me));
            return new JSONObject().put("messages", list);
        }
        if (is(m, p, "PUT api/messages/*")) {
            Msg x = own(me, arg);
            x.body = need(in, "body");
            x.edited = true;
            return json(x, me);
        }
        if (is(m, p, "DELETE api/messages/*")) {
            messages.remove(own(me, arg).id);
            return ok();
        }
        if (is(m, p, "PUT api/messages/conversation/*/timer")) {
            User peer = user(arg);
            int ttl = in.optInt("ttlSeconds", -1);
            if (ttl < 0) throw new Fail(400, "ttlSeconds must be 0 or more");
            timers.put(pair(me.name, peer.name), ttl);
            return new JSONObject().put("ttlSeconds", ttl);
        }
        if (is(m, p, "GET api/messages/conversation/*/timer"))
            return new JSONObject().put("ttlSeconds", timers.getOrDefault(pair(me.name, user(arg).name), 0));
        if (is(m, p, "GET api/calls/ice")) return ice(me);
        if (is(m, p, "GET api/blocks")) return new JSONObject().put("blocked", new JSONArray(me.blocked));
        if (is(m, p, "POST api/blocks/*")) {
            me.blocked.add(user(arg).name);
            return ok();
        }
        if (is(m, p, "DELETE api/blocks/*")) {
            me.blocked.remove(user(arg).name);
            return ok();
        }
        throw new Fail(404, "Not found");
    }

    /** Matches "METHOD a/b/*"; the segment under * is left in arg. */
    private boolean is(String method, List<String> path, String pattern) {
        String[] parts = pattern.split("[ /]");
        if (!parts[0].equals(method) || parts.length - 1 != path.size()) return false;
        for (int i = 1; i < parts.length; i++) {
            if (parts[i].equals("*")) arg = path.get(i - 1);
            else if (!parts[i].equals(path.get(i - 1))) return false;
        }
        return true;
    }

    private JSONObject register(JSONObject in) throws Exception {
        String name = in.optString("username");
        String password = in.optString("password");
        if (!name.matches("[a-z0-9_]{3,24}")) throw new Fail(400, "Username must be 3-24 characters: a-z, 0-9 or _");
        if (password.length() < 8) throw new Fail(400, "Password must be at least 8 characters");
        if (users.containsKey(name)) throw new Fail(409, "That username is taken");
        byte[] salt = random(16);
        users.put(name, new User(name, salt, hash(salt, password)));
        return issue(name);
    }

    private JSONObject login(JSONObject in) throws Exception {
        User u = users.get(in.optString("username"));
        if (u == null || !MessageDigest.isEqual(u.hash, hash(u.salt, in.optString("password"))))
            throw new Fail(401, "Wrong username or password");
        return issue(u.name);
    }

    private JSONObject issue(String name) throws JSONException {
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(random(32));
        tokens.put(token, name);
        return new JSONObject().put("token", token);
    }

    private JSONObject search(User me, String q) throws Exception {
        q = q == null ? "" : q.trim().toLowerCase();
        if (q.isEmpty()) throw new Fail(400, "Missing q");
        JSONArray results = new JSONArray();
        for (User u : users.values())
            if (u != me && u.name.contains(q))
                results.put(new JSONObject().put("username", u.name).put("hasPublicKey", u.publicKey != null));
        return new JSONObject().put("results", results);
    }

    private JSONObject send(User me, JSONObject in) throws Exception {
        User to = user(need(in, "to"));
        String body = need(in, "body");
        if (to.blocked.contains(me.name)) throw new Fail(403, "@" + to.name + " is not accepting your messages");
        int ttl = in.has("messageTtlSeconds") ? in.getInt("messageTtlSeconds") : timers.getOrDefault(pair(me.name, to.name), 0);
        if (ttl < 0) throw new Fail(400, "messageTtlSeconds must be 0 or more");
        Msg x = new Msg(nextId++, me.name, to.name, body, ttl == 0 ? null : System.currentTimeMillis() + ttl * 1000L);
        messages.put(x.id, x);
        return json(x, me);
    }

    private JSONObject inbox(User me) throws JSONException {
        Map<String, Msg> last = new HashMap<>();
        for (Msg x : messages.values()) {
            if (x.from.equals(me.name)) last.put(x.to, x);
            else if (x.to.equals(me.name)) last.put(x.from, x);
        }
        List<Map.Entry<String, Msg>> rows = new ArrayList<>(last.entrySet());
        rows.sort((a, b) -> Long.compare(b.getValue().id, a.getValue().id));
        JSONArray list = new JSONArray();
        for (Map.Entry<String, Msg> e : rows)
            list.put(new JSONObject().put("username", e.getKey()).put("lastBody", e.getValue().body)
                    .put("lastFromMe", e.getValue().from.equals(me.name)).put("lastAt", Instant.ofEpochMilli(e.getValue().at).toString()));
        return new JSONObject().put("conversations", list);
    }

    private JSONObject ice(User me) throws Exception {
        JSONArray servers = new JSONArray();
        if (stunUrl != null && !stunUrl.isEmpty()) servers.put(new JSONObject().put("urls", new JSONArray().put(stunUrl)));
        if (turnUrl != null && !turnUrl.isEmpty()) {
            // Time-limited TURN credentials: "expiry:user", signed with this server's secret.
            String username = (System.currentTimeMillis() / 1000 + 86400) + ":" + me.name;
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(turnSecret, "HmacSHA1"));
            String credential = Base64.getEncoder().encodeToString(mac.doFinal(username.getBytes(StandardCharsets.UTF_8)));
            servers.put(new JSONObject().put("urls", new JSONArray().put(turnUrl)).put("username", username).put("credential", credential));
        }
        return new JSONObject().put("iceServers", servers);
    }

    private JSONObject json(Msg x, User me) throws JSONException {
        return new JSONObject().put("id", String.valueOf(x.id)).put("mine", x.from.equals(me.name)).put("body", x.body)
                .put("expiresAt", x.expiresAt == null ? JSONObject.NULL : Instant.ofEpochMilli(x.expiresAt).toString())
                .put("edited", x.edited).put("createdAt", Instant.ofEpochMilli(x.at).toString());
    }

    private Msg own(User me, String id) throws Fail {
        Msg x = id.matches("\\d{1,18}") ? messages.get(Long.parseLong(id)) : null;
        if (x == null || !x.from.equals(me.name) && !x.to.equals(me.name)) throw new Fail(404, "Message not found");
        if (!x.from.equals(me.name)) throw new Fail(403, "Only the sender can change a message");
        return x;
    }

    private static boolean between(Msg x, String a, String b) {
        return x.from.equals(a) && x.to.equals(b) || x.from.equals(b) && x.to.equals(a);
    }

    private User user(String name) throws Fail {
        User u = users.get(name);
        if (u == null) throw new Fail(404, "No such user: " + name);
        return u;
    }

    private static String need(JSONObject in, String key) throws Fail {
        String v = in.isNull(key) ? "" : in.optString(key);
        if (v.isEmpty()) throw new Fail(400, "Missing " + key);
        return v;
    }

    private static String pair(String a, String b) { return a.compareTo(b) < 0 ? a + "/" + b : b + "/" + a; }

    private static JSONObject ok() throws JSONException { return new JSONObject().put("ok", true); }

    private byte[] random(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    private static byte[] hash(byte[] salt, String password) throws Exception {
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        sha.update(salt);
        return sha.digest(password.getBytes(StandardCharsets.UTF_8));
    }

    /** One signalling socket: auth first, then call messages relayed to the named user. */
    private final class SignalSocket extends WebSocketListener {
        private volatile String user;

        @Override public void onMessage(WebSocket ws, String text) {
            try {
                JSONObject in = new JSONObject(text);
                String type = in.optString("type");
                if (type.equals("auth")) {
                    synchronized (RelayServer.this) { user = tokens.get(in.optString("token")); }
                    if (user == null) {
                        ws.close(4001, "Unauthorized");
                        return;
                    }
                    online.put(user, ws);
                    ws.send(new JSONObject().put("type", "ready").toString());
                } else if (type.equals("call") && user != null) {
                    String to = in.optString("to");
                    boolean blocked;
                    synchronized (RelayServer.this) { blocked = users.containsKey(to) && users.get(to).blocked.contains(user); }
                    WebSocket peer = blocked ? null : online.get(to);
                    if (peer == null || !peer.send(new JSONObject().put("type", "call").put("kind", in.optString("kind")).put("from", user)
                            .put("callId", in.optString("callId")).put("video", in.optBoolean("video")).put("body", in.optString("body")).toString()))
                        ws.send(new JSONObject().put("type", "error").put("callId", in.optString("callId")).toString());
                }
            } catch (JSONException e) {
                ws.close(1003, "Bad message");
            }
        }

        @Override public void onClosing(WebSocket ws, int code, String reason) { ws.close(1000, null); }

        @Override public void onClosed(WebSocket ws, int code, String reason) { gone(ws); }

        @Override public void onFailure(WebSocket ws, Throwable t, Response response) { gone(ws); }

        private void gone(WebSocket ws) {
            if (user != null) online.remove(user, ws);
        }
    }
}
