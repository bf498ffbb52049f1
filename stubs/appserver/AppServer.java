// Stand-in for the app's server, which can't be had here: speech assessment (hsraz) and orders (01pay_app)
// on 127.0.0.1. It scores nothing (pronunciation scoring can't be had here) and only makes orders: nothing is paid.
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * Answers on the loopback address only, at a free port; each test makes its own instance.
 */
public class AppServer {
    private static final String AUDIO_TAIL = "--PP**ASR**LIB_c";
    private static final int SAMPLE_RATE = 16000;
    private static final String APP_ID = "YOUR_WECHAT_APP_ID";
    private static final String PARTNER_ID = "1900000000";
    private final HttpServer server;

    public AppServer() throws IOException {
        // Port 0 lets the system pick a free port, and backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/hsraz", this::assess);
        server.createContext("/01pay_app", this::order);
        server.start();
    }

    public String urlRoot() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void assess(HttpExchange exchange) throws IOException {
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (!"speech_assess".equals(request.optString("type"))) {
                answer(exchange, 400, "{\"error\":\"unknown type\"}");
                return;
            }
            JSONObject data = request.getJSONObject("data");
            String audio = data.getString("audio_base64");
            // A trailing AUDIO_TAIL is cut off before decoding; text without it is decoded whole.
            if (audio.endsWith(AUDIO_TAIL)) {
                audio = audio.substring(0, audio.length() - AUDIO_TAIL.length());
            }
            // For example, 16384 decoded bytes give 8192 samples, 0.512 s at 16 kHz. Invalid
            // base64 throws IllegalArgumentException and is answered with 400.
            int samples = Base64.getDecoder().decode(audio).length / 2; // 16-bit little-endian PCM
            // Echoes story_id, no and sid so the client can match the answer; a missing key throws
            // JSONException, which gives 400.
            answer(exchange, 200, new JSONObject()
                    .put("story_id", data.get("story_id"))
                    .put("no", data.get("no"))
                    .put("sid", data.get("sid"))
                    .put("samples", samples)
                    .put("seconds", (double) samples / SAMPLE_RATE).toString());
        } catch (JSONException | IllegalArgumentException e) {
            answer(exchange, 400, "{\"error\":\"bad request\"}");
        }
    }

    private void order(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        // A request without a query gives an empty map; a pair without '=' maps to an empty value.
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String userId = query.getOrDefault("userID", "");
        // No user gets status 200 with an error body, not a 4xx, so a client has to read the body
        // to tell.
        if (userId.isEmpty()) {
            answer(exchange, 200, "{\"error\":\"no user\"}");
            return;
        }
        long now = System.currentTimeMillis();
        byte[] nonce = new byte[16];
        new SecureRandom().nextBytes(nonce);
        try {
            JSONObject result = new JSONObject()
                    .put("appid", APP_ID)
                    .put("partnerid", PARTNER_ID)
                    .put("prepayid", userId + "_" + query.get("orderType") + "_" + now)
                    .put("nonceStr", hex(nonce))
                    .put("timestamp", String.valueOf(now / 1000));
            // Keys in alphabetical order with package fixed to Sign=WXPay; the sign is the SHA-256
            // hex of this text.
            String signed = "appid=" + APP_ID + "&noncestr=" + result.get("nonceStr")
                    + "&package=Sign=WXPay&partnerid=" + PARTNER_ID
                    + "&prepayid=" + result.get("prepayid") + "&timestamp=" + result.get("timestamp");
            result.put("sign", hex(MessageDigest.getInstance("SHA-256").digest(signed.getBytes(StandardCharsets.UTF_8))));
            answer(exchange, 200, new JSONObject().put("result", result).toString());
        } catch (JSONException | NoSuchAlgorithmException e) {
            // Wrapped because a handler may only throw IOException.
            throw new IOException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            // Two uppercase hex digits per byte: 16 nonce bytes give 32 characters.
            text.append(String.format("%02X", b));
        }
        return text.toString();
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        // The length is in bytes, not chars, since the body may hold non-ASCII text.
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
