/*
 * Stand-in for the SDK's backend server: a small HTTP server on 127.0.0.1 (JDK httpserver) that
 * issues upload tokens, takes the uploader's WAV uploads into a folder, registers them as voices,
 * tells where a voice is downloaded, serves the file, and "translates" a voice into a text computed
 * from its WAV header (it understands no speech). Errors come from what it holds, not canned.
 */
package server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class BackendServer {
    private static final Gson GSON = new Gson();

    private final File storeDir;
    // authorization -> user key of each token issued
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    // storage keys registered through voice_msg_info
    private final Set<String> voices = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private HttpServer http;

    public BackendServer(File storeDir) {
        this.storeDir = storeDir;
    }

    public void start() throws IOException {
        storeDir.mkdirs();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/gsdk/media/voice_msg_token", exchange -> token(exchange));
        http.createContext("/upload", exchange -> upload(exchange));
        http.createContext("/gsdk/media/voice_msg_info", exchange -> info(exchange));
        http.createContext("/gsdk/media/voice_msg_url", exchange -> url(exchange));
        http.createContext("/gsdk/media/voice_translate", exchange -> translate(exchange));
        http.createContext("/voice/", exchange -> download(exchange));
        http.start();
    }

    public String getUrl() {
        return "http://" + host();
    }

    public void stop() {
        http.stop(0);
    }

    private String host() {
        return "127.0.0.1:" + http.getAddress().getPort();
    }

    private void token(HttpExchange exchange) throws IOException {
        String authorization = UUID.randomUUID().toString();
        String userKey = UUID.randomUUID().toString();
        tokens.put(authorization, userKey);
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("user_key", userKey);
        params.put("authorization", authorization);
        params.put("domain", host());
        json(exchange, success("params", params));
    }

    private void upload(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        byte[] body = read(exchange.getRequestBody());
        if (authorization == null || !tokens.containsKey(authorization)
                || !tokens.get(authorization).equals(exchange.getRequestHeaders().getFirst("X-User-Key"))) {
            send(exchange, 401, "text/plain", "bad authorization".getBytes(StandardCharsets.UTF_8));
        } else if (!isWav(body)) {
            send(exchange, 415, "text/plain", "not a wav file".getBytes(StandardCharsets.UTF_8));
        } else {
            String key = UUID.randomUUID().toString().replace("-", "");
            Files.write(new File(storeDir, key).toPath(), body);
            json(exchange, Collections.singletonMap("key", key));
        }
    }

    private void info(HttpExchange exchange) throws IOException {
        String key = params(new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8)).get("voice_id");
        if (!stored(key)) {
            json(exchange, error(-1107, "voice not found"));
            return;
        }
        voices.add(key);
        json(exchange, success("data", Collections.singletonMap("result_url", key)));
    }

    private void url(HttpExchange exchange) throws IOException {
        String voiceId = params(exchange.getRequestURI().getRawQuery()).get("voice_id");
        if (voiceId == null || !voices.contains(voiceId)) {
            json(exchange, error(-1107, "voice not found"));
            return;
        }
        Map<String, Object> urls = new LinkedHashMap<>();
        urls.put("main_url", getUrl() + "/voice/" + voiceId);
        urls.put("backup_url", getUrl() + "/voice/" + voiceId);
        json(exchange, success("urls", urls));
    }

    private void download(HttpExchange exchange) throws IOException {
        String voiceId = exchange.getRequestURI().getPath().substring("/voice/".length());
        if (!voices.contains(voiceId) || !stored(voiceId)) {
            send(exchange, 404, "text/plain", "no such voice".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, "audio/wav", Files.readAllBytes(new File(storeDir, voiceId).toPath()));
    }

    private void translate(HttpExchange exchange) throws IOException {
        Map<String, String> query = params(exchange.getRequestURI().getRawQuery());
        String voiceId = query.get("voice_id");
        String language = query.get("language");
        if (voiceId == null || voiceId.isEmpty()) {
            json(exchange, error(1, "param error"));
        } else if (!voices.contains(voiceId)) {
            json(exchange, error(3, "voice id error"));
        } else if (language == null || language.isEmpty()) {
            json(exchange, error(4, "language error"));
        } else {
            ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(new File(storeDir, voiceId).toPath()))
                    .order(ByteOrder.LITTLE_ENDIAN);
            double seconds = (double) dataSize(wav) / wav.getInt(28);
            json(exchange, success("result", String.format(Locale.ROOT, "[%s] voice of %.1f s", language, seconds)));
        }
    }

    // the size of the WAV's "data" chunk, found by walking the chunks after the RIFF header
    private static long dataSize(ByteBuffer wav) {
        int at = 12;
        while (at + 8 <= wav.limit()) {
            int size = wav.getInt(at + 4);
            if (new String(wav.array(), at, 4, StandardCharsets.US_ASCII).equals("data")) {
                return Math.min(size & 0xffffffffL, wav.limit() - at - 8);
            }
            at += 8 + size + (size & 1);
        }
        return 0;
    }

    private boolean stored(String key) {
        return key != null && key.matches("\\w+") && new File(storeDir, key).isFile();
    }

    private static boolean isWav(byte[] body) {
        return body.length >= 44 && new String(body, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")
                && new String(body, 8, 4, StandardCharsets.US_ASCII).equals("WAVE");
    }

    private static Map<String, Object> success(String name, Object value) {
        Map<String, Object> answer = error(0, "success");
        answer.put(name, value);
        return answer;
    }

    private static Map<String, Object> error(int code, String message) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("code", code);
        answer.put("message", message);
        return answer;
    }

    private static Map<String, String> params(String encoded) throws UnsupportedEncodingException {
        Map<String, String> params = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return params;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return params;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void json(HttpExchange exchange, Object answer) throws IOException {
        send(exchange, 200, "application/json", GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
