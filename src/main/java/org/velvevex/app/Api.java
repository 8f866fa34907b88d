/*
 * Wraps each backend endpoint as a static method that builds a path, an optional bearer token and
 * an optional JSON body, then funnels them into call. call prefixes BuildConfig.API_BASE, runs the
 * request synchronously on one shared OkHttpClient, reads the whole body as text and parses it as
 * a JSON object. It returns that object for 2xx codes and throws an Exception carrying the
 * server's "error" field otherwise. Every method therefore blocks its thread until a response or a
 * timeout, and all share the client's connection pool and timeouts. register and login pass a null
 * token, so they send no Authorization header.
 */
package org.velvevex.app;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.BufferedSource;

import org.json.JSONObject;

/** HTTPS client for the backend, exchanging JSON bodies. */
public final class Api {
    private Api() {}

    private static final MediaType JSON_TYPE = MediaType.get("application/json; charset=utf-8");
    /**
     * Built once in the static block below and reused by every request, so connection pooling and
     * timeout settings are shared across all endpoints.
     */
    private static final OkHttpClient HTTP;

    static {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // 15 and 20 second timeouts.
        builder.connectTimeout(15L, TimeUnit.SECONDS);
        // The read timeout bounds each wait for incoming data, not the whole exchange, so a slow
        // but steady response can take longer than 20 seconds in total.
        builder.readTimeout(20L, TimeUnit.SECONDS);
        HTTP = builder.build();
    }

    // --- Endpoints ---

    public static JSONObject register(String username, String password) throws Exception {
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

    public static JSONObject send(String token, String to, String wire, Integer ttlSeconds,
                                  String recipientFingerprint) throws Exception {
        JSONObject body = new JSONObject().put("to", to).put("body", wire);
        // Optional fields are left out of the JSON entirely when null rather than sent as null;
        // e.g. send(t, peer, w, null, null) posts only "to" and "body".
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

    public static JSONObject editMessage(String token, String id, String wire) throws Exception {
        return call("PUT", "/api/messages/" + id, token, new JSONObject().put("body", wire));
    }

    public static JSONObject unsend(String token, String id) throws Exception {
        return call("DELETE", "/api/messages/" + id, token, null);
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
        // No body is passed here, so by call's rule this POST sends "{}" while unblock's DELETE
        // sends nothing.
        return call("POST", "/api/blocks/" + username, token, null);
    }

    public static JSONObject unblock(String token, String username) throws Exception {
        return call("DELETE", "/api/blocks/" + username, token, null);
    }

    // --- Transport ---

    private static JSONObject call(String method, String path, String token, JSONObject body) throws Exception {
        Request.Builder request = new Request.Builder();
        // API_BASE may come from the sigil.api system property, so the same path can be sent to a
        // replacement server without other changes.
        request.url(BuildConfig.API_BASE + path);
        if (token != null) request.header("Authorization", "Bearer " + token);
        // GET and DELETE go without a body; other methods send at least "{}".
        request.method(method, body != null
                ? RequestBody.create(body.toString(), JSON_TYPE)
                : (method.equals("GET") || method.equals("DELETE")
                        ? null : RequestBody.create("{}", JSON_TYPE)));

        // Execute synchronously through the client's dispatcher.
        Response response = HTTP.newCall(request.build()).execute();

        String raw;
        JSONObject json;
        try {
            ResponseBody responseBody = response.body();
            if (responseBody == null) {
                raw = "";
            } else {
                BufferedSource source = responseBody.source();
                try {
                    // Decode with the response's charset, falling back to the default.
                    MediaType contentType = responseBody.contentType();
                    Charset charset;
                    // A missing Content-Type header and a Content-Type without a charset parameter
                    // both end in UTF-8.
                    if (contentType == null || (charset = contentType.charset(StandardCharsets.UTF_8)) == null) {
                        charset = StandardCharsets.UTF_8;
                    }
                    // A leading byte-order mark, if present, is consumed and overrides the chosen
                    // charset; the rest of the stream is then read into one string.
                    raw = source.readString(okhttp3.internal.Util.readBomAsCharset(source, charset));
                } catch (Throwable e) {
                    try {
                        source.close();
                    } catch (Throwable closeError) {
                        e.addSuppressed(closeError);
                    }
                    throw e;
                }
                source.close();
            }
            // An empty body becomes an empty object so callers can use opt getters; non-JSON text
            // makes the JSONObject constructor throw, which the outer catch rethrows after closing
            // the response.
            json = raw.isEmpty() ? new JSONObject() : new JSONObject(raw);
            int code = response.code();
            // Any code outside 200–299 throws: e.g. a 404 with body {"error":"not found"} throws
            // "not found", and a 500 with an empty body throws "Server error 500".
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
        // Reached only on success; the failure path already closed the response in the catch
        // above, so each response is closed once on either path.
        response.close();
        return json;
    }
}
