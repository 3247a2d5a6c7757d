// Stand-in for the servers of the four AI services Melbetix calls: OpenAI (api.openai.com: chat completions with
// text, image and audio input, and the Assistants v2 objects), Anthropic (api.anthropic.com/v1/messages), Google
// Gemini (generativelanguage.googleapis.com generateContent) and DeepL (api.deepl.com: translate, glossaries).
// A plain HTTP/1.1 server on 127.0.0.1 (an h2c upgrade request is simply answered in HTTP/1.1); every answer is
// computed from the request it gets. start() sets melbetix.openai.url, melbetix.anthropic.url, melbetix.gemini.url
// and melbetix.deepl.url to http://127.0.0.1:PORT/<service>.
package melbetix.stub;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

public final class AIServerStub {

    private static int port = -1;

    private AIServerStub() {
    }

    /** Starts the server once per JVM on a free port; later calls return the same port. */
    public static synchronized int start() {
        return start(0);
    }

    static synchronized int start(int fixedPort) {
        if (port == -1) {
            try {
                HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", fixedPort), 0);
                server.createContext("/openai", new OpenAIStub());
                server.createContext("/anthropic", new ChatStubs.Claude());
                server.createContext("/gemini", new ChatStubs.Gemini());
                server.createContext("/deepl", new DeepLStub());
                server.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "AIServerStub");
                    t.setDaemon(true);
                    return t;
                }));
                server.start();
                port = server.getAddress().getPort();
            } catch (IOException ex) {
                throw new IllegalStateException("AI stand-in server cannot start", ex);
            }
        }
        String base = "http://127.0.0.1:" + port;
        System.setProperty("melbetix.openai.url", base + "/openai");
        System.setProperty("melbetix.anthropic.url", base + "/anthropic");
        System.setProperty("melbetix.gemini.url", base + "/gemini");
        System.setProperty("melbetix.deepl.url", base + "/deepl");
        return port;
    }

    /** Runs the server alone: prints its port; a fixed port may be given as argument. */
    public static void main(String[] args) throws InterruptedException {
        int p = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(p);
        Thread.currentThread().join();   // the server's threads are daemons: keep the JVM up
    }

    // ---- helpers shared by the service stand-ins ----

    static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    static void send(HttpExchange ex, int code, Object json) throws IOException {
        byte[] b = json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    /** The key after the given scheme in the header, "" when the header is missing or blank. */
    static String key(HttpExchange ex, String header, String scheme) {
        String v = ex.getRequestHeaders().getFirst(header);
        if (v == null) {
            return "";
        }
        v = v.trim();
        return v.startsWith(scheme) ? v.substring(scheme.length()).trim() : "";
    }

    /** The request path after the service's context, e.g. "/v1/threads/thread_x/runs". */
    static String path(HttpExchange ex) {
        String p = ex.getRequestURI().getPath();
        return p.substring(ex.getHttpContext().getPath().length());
    }

    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> m = new HashMap<>();
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) {
            for (String kv : q.split("&")) {
                String[] p = kv.split("=", 2);
                m.put(URLDecoder.decode(p[0], StandardCharsets.UTF_8),
                        p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
            }
        }
        return m;
    }

    static String newId(String prefix) {
        return prefix + UUID.randomUUID().toString().replace("-", "").substring(0, 24);
    }

    static int now() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    /** Token count of a text: its words. */
    static int tokens(String text) {
        String t = text.trim();
        return t.isEmpty() ? 0 : t.split("\\s+").length;
    }

    /** The reply a model gives: names the model (and temperature when sent) and what it was asked. */
    static String reply(String model, Object temperature, String text, int earlier) {
        return "[" + model + (temperature != null ? " t=" + temperature : "") + "] reply to: " + text
                + (earlier > 0 ? " (after " + earlier + " earlier messages)" : "");
    }

    /** Checks an optional temperature: null if fine, else the error text. */
    static String badTemperature(JSONObject req, String field, double max) {
        if (!req.has(field)) {
            return null;
        }
        Object t = req.get(field);
        if (!(t instanceof Number)) {
            return "Invalid type for '" + field + "': expected a decimal, but got a string instead.";
        }
        double v = ((Number) t).doubleValue();
        return v < 0 || v > max ? "'" + field + "' must be between 0 and " + max + ", got " + v + "." : null;
    }
}
