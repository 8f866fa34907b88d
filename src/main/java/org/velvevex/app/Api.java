package org.velvevex.app;

import java.nio.charset.Charset;
import java.util.ArrayDeque;

import org.json.JSONObject;

import t5.u_2;

/** HTTPS client for the backend, exchanging JSON bodies. */
public final class Api {
    /**
     * Static endpoints only; never instantiated.
     */
    private Api() {}

    /**
     * Content type sent with every request body, including the empty "{}".
     */
    private static final t5.n_2 JSON_TYPE = b6.d_2.p("application/json; charset=utf-8");
    /**
     * One client, built once, is shared by every request, so all calls go through the same
     * dispatcher queue.
     */
    private static final t5.p_2 HTTP;

    static {
        t5.o_2 builder = new t5.o_2();
        // 15 and 20 second timeouts.
        builder.v = u5.b_2.b(15L, "timeout");
        builder.w = u5.b_2.b(20L, "timeout");
        HTTP = new t5.p_2(builder);
    }

    // --- Endpoints ---

    public static JSONObject register(String username, String password) throws Exception {
        // Register and login pass a null token, so no Authorization header is sent.
        return call("POST", "/api/auth/register", null,
                new JSONObject().put("username", username).put("password", password));
    }

    public static JSONObject login(String username, String password) throws Exception {
        return call("POST", "/api/auth/login", null,
                new JSONObject().put("username", username).put("password", password));
    }

    public static JSONObject uploadKey(String token, String pgpPublicKey, String fingerprint) throws Exception {
        return call("PUT", "/api/users/me/public-key", token,
                new JSONObject().put("publicKey", pgpPublicKey).put("fingerprint", fingerprint));
    }

    public static JSONObject search(String token, String query) throws Exception {
        return call("GET", "/api/users/search?q=" + query, token, null);
    }

    public static JSONObject publicKey(String token, String username) throws Exception {
        return call("GET", "/api/users/" + username + "/public-key", token, null);
    }

    /**
     * Optional fields are left out of the body when null rather than sent as null. For example,
     * ttlSeconds 3600 adds "messageTtlSeconds":3600.
     */
    public static JSONObject send(String token, String to, String wire, Integer ttlSeconds,
                                  String recipientFingerprint) throws Exception {
        JSONObject body = new JSONObject().put("to", to).put("body", wire);
        if (recipientFingerprint != null) body.put("recipientFingerprint", recipientFingerprint);
        if (ttlSeconds != null) body.put("messageTtlSeconds", ttlSeconds.intValue());
        return call("POST", "/api/messages", token, body);
    }

    public static JSONObject inbox(String token) throws Exception {
        return call("GET", "/api/messages/inbox", token, null);
    }

    /** Messages exchanged with one peer. */
    public static JSONObject messages(String token, String peer) throws Exception {
        return call("GET", "/api/messages/with/" + peer, token, null);
    }

    public static JSONObject editMessage(String token, String targetUser, String wire) throws Exception {
        return call("PUT", "/api/messages/" + targetUser, token, new JSONObject().put("body", wire));
    }

    public static JSONObject unsend(String token, String targetUser) throws Exception {
        return call("DELETE", "/api/messages/" + targetUser, token, null);
    }

    public static JSONObject setTimer(String token, String peer, int ttlSeconds) throws Exception {
        return call("PUT", "/api/messages/conversation/" + peer + "/timer", token,
                new JSONObject().put("ttlSeconds", ttlSeconds));
    }

    public static JSONObject getTimer(String token, String peer) throws Exception {
        return call("GET", "/api/messages/conversation/" + peer + "/timer", token, null);
    }

    public static JSONObject ice(String token) throws Exception {
        return call("GET", "/api/calls/ice", token, null);
    }

    public static JSONObject pushToken(String token, String deviceToken) throws Exception {
        return call("PUT", "/api/users/me/push-token", token, new JSONObject().put("token", deviceToken));
    }

    public static JSONObject getBlocks(String token) throws Exception {
        return call("GET", "/api/blocks", token, null);
    }

    public static JSONObject block(String token, String username) throws Exception {
        return call("POST", "/api/blocks/" + username, token, null);
    }

    public static JSONObject unblock(String token, String username) throws Exception {
        return call("DELETE", "/api/blocks/" + username, token, null);
    }

    // --- Transport ---

    private static JSONObject call(String method, String path, String token, JSONObject body) throws Exception {
        // A null token means the request goes out without a bearer header.
        com.google.firebase.messaging.z_2 request = new com.google.firebase.messaging.z_2();
        request.k(BuildConfig.API_BASE + path);
        if (token != null) request.i("Authorization", "Bearer " + token);
        // GET and DELETE go without a body; other methods send at least "{}".
        request.j(method, body != null
                ? c0.d_2.c(body.toString(), JSON_TYPE)
                : (method.equals("GET") || method.equals("DELETE")
                        ? null : c0.d_2.c("{}", JSON_TYPE)));

        // Execute synchronously through the client's dispatcher.
        x5.j_2 realCall = new x5.j_2(HTTP, request.g(), false);
        // The flag flips only once per call object; a second execution attempt throws.
        if (!realCall.f.compareAndSet(false, true)) {
            throw new IllegalStateException("Already Executed");
        }
        realCall.e.i();
        realCall.g = b6.n_2.a.g();
        t5.s_2 response;
        try {
            // The call is added to the dispatcher's running queue under its lock. The finally
            // block removes it even when execution throws, so the queue never keeps a finished
            // call.
            synchronized (HTTP.a) {
                ((ArrayDeque) HTTP.a.c).add(realCall);
            }
            response = realCall.f();
        } finally {
            HTTP.a.h((ArrayDeque) HTTP.a.c, realCall);
        }

        String raw;
        JSONObject json;
        try {
            u_2 responseBody = response.g;
            // A response without a body is treated as an empty string, which parses to an empty
            // object below.
            if (responseBody == null) {
                raw = "";
            } else {
                h6.j_2 source = responseBody.s();
                try {
                    // Decode with the response's charset, falling back to the default.
                    t5.n_2 contentType = responseBody.r();
                    Charset charset;
                    if (contentType == null || (charset = contentType.a(o5.a_2.a)) == null) {
                        charset = o5.a_2.a;
                    }
                    raw = source.o(u5.b_2.s(source, charset));
                } catch (Throwable e) {
                    k2.a_2.i(source, e);
                    throw e;
                }
                source.close();
            }
            // An empty body gives {}, so callers can use opt* lookups. Any non-empty body that is
            // not a JSON object throws here, before the status is checked.
            json = raw.isEmpty() ? new JSONObject() : new JSONObject(raw);
            int code = response.d;
            // Any non-2xx status throws, using the server's "error" field if it has one. Otherwise
            // it uses e.g. "Server error 404".
            if (code < 200 || code >= 300) {
                throw new Exception(json.optString("error", "Server error " + code));
            }
        } catch (Throwable e) {
            try {
                response.close();
            } catch (Throwable closeError) {
                e.addSuppressed(closeError);
            }
            throw e;
        }
        // The success path also closes the response before returning the parsed body.
        response.close();
        return json;
    }
}
