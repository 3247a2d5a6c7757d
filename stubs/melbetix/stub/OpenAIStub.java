// Stand-in for the OpenAI API (api.openai.com/v1) as Melbetix calls it, part of AIServerStub: chat completions
// (text, image_url and input_audio parts) and the Assistants v2 objects (assistants, threads, messages, runs,
// files, vector stores) kept in memory. Replies are computed from the request: model, temperature, last user text,
// the picture's size, the audio's length and duration, the assistant's resource files.
package melbetix.stub;

import static melbetix.stub.AIServerStub.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONObject;

final class OpenAIStub implements HttpHandler {

    private final Map<String, JSONObject> assistants = new LinkedHashMap<>();
    private final Map<String, JSONObject> threads = new LinkedHashMap<>();
    private final Map<String, List<JSONObject>> messages = new LinkedHashMap<>();
    private final Map<String, JSONObject> runs = new LinkedHashMap<>();
    private final Map<String, JSONObject> files = new LinkedHashMap<>();
    private final Map<String, JSONObject> stores = new LinkedHashMap<>();
    private final Map<String, List<String>> storeFiles = new LinkedHashMap<>();

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        try {
            if (key(ex, "Authorization", "Bearer").isEmpty()) {
                send(ex, 401, error("You didn't provide an API key. You need to provide your API key in an "
                        + "Authorization header using Bearer auth (i.e. Authorization: Bearer YOUR_KEY).",
                        "invalid_request_error"));
                return;
            }
            String m = ex.getRequestMethod();
            String[] p = path(ex).substring(1).split("/");   // v1, resource, id, sub, subid
            String res = p.length > 1 ? p[1] : "";
            String id = p.length > 2 ? p[2] : null;
            String sub = p.length > 3 ? p[3] : null;
            String subId = p.length > 4 ? p[4] : null;
            byte[] raw = ex.getRequestBody().readAllBytes();
            String body = new String(raw, StandardCharsets.UTF_8);
            JSONObject req = body.trim().startsWith("{") ? new JSONObject(body) : new JSONObject();
            Object out;
            switch (res) {
                case "chat" -> out = chat(req);
                case "assistants" -> out = assistant(m, id, req);
                // The thread handler gets no request body, so initial messages and metadata sent
                // when creating a thread are dropped, and a POST to an existing thread returns it
                // unchanged, where the real API creates those messages and modifies the thread.
                case "threads" -> out = sub == null ? thread(m, id)
                        : sub.equals("messages") ? message(ex, m, id, req) : run(m, id, subId, req);
                case "files" -> out = file(ex, m, id, raw);
                case "vector_stores" -> out = sub == null ? store(m, id, req) : storeFile(m, id, subId, req);
                default -> out = null;
            }
            if (out instanceof Err e) {
                send(ex, e.code, error(e.message, e.code == 404 ? "not_found_error" : "invalid_request_error"));
            } else if (out == null) {
                send(ex, 404, error("Invalid URL (" + m + " " + path(ex) + ")", "invalid_request_error"));
            } else {
                send(ex, 200, out);
            }
        } catch (RuntimeException e) {
            // Any runtime failure, such as a missing messages array or a bad content part, is
            // reported as a JSON parse error; the real API names the missing or invalid parameter
            // instead.
            send(ex, 400, error("We could not parse the JSON body of your request: " + e.getMessage(),
                    "invalid_request_error"));
        }
    }

    private record Err(int code, String message) {
    }

    private static JSONObject error(String message, String type) {
        return new JSONObject().put("error", new JSONObject().put("message", message).put("type", type)
                .put("param", JSONObject.NULL).put("code", JSONObject.NULL));
    }

    private static Err notFound(String what, String id) {
        return new Err(404, "No " + what + " found with id '" + id + "'.");
    }

    private static JSONObject list(List<?> data) {
        return new JSONObject().put("object", "list").put("data", new JSONArray(data)).put("has_more", false);
    }

    private static JSONObject deleted(String id, String object) {
        return new JSONObject().put("id", id).put("object", object).put("deleted", true);
    }

    // ---- chat completions ----

    private Object chat(JSONObject req) {
        String model = req.optString("model");
        if (model.isEmpty()) {
            return new Err(400, "you must provide a model parameter");
        }
        String bad = badTemperature(req, "temperature", 2);
        if (bad != null) {
            return new Err(400, bad);
        }
        JSONArray msgs = req.getJSONArray("messages");
        int last = -1;
        int words = 0;
        for (int i = 0; i < msgs.length(); i++) {
            JSONObject msg = msgs.getJSONObject(i);
            words += tokens(content(msg.get("content")));
            if (msg.getString("role").equals("user")) {
                last = i;
            }
        }
        if (last == -1) {
            return new Err(400, "messages must contain a user message");
        }
        String text = content(msgs.getJSONObject(last).get("content"));
        // The real API can return several choices when n is sent; here there is always exactly
        // one, with finish_reason stop.
        String answer = reply(model, req.opt("temperature"), text, msgs.length() - 1);
        JSONObject message = new JSONObject().put("role", "assistant").put("content", answer)
                .put("refusal", JSONObject.NULL);
        int out = tokens(answer);
        return new JSONObject().put("id", newId("chatcmpl-")).put("object", "chat.completion")
                .put("created", now()).put("model", model)
                .put("choices", new JSONArray().put(new JSONObject().put("index", 0).put("message", message)
                        .put("finish_reason", "stop")))
                .put("usage", new JSONObject().put("prompt_tokens", words).put("completion_tokens", out)
                        .put("total_tokens", words + out));
    }

    /** A message content as text: a string, or its parts with pictures and audio described. */
    private static String content(Object c) {
        if (!(c instanceof JSONArray parts)) {
            return c.toString();
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length(); i++) {
            JSONObject part = parts.getJSONObject(i);
            String s = switch (part.getString("type")) {
                case "text" -> part.getString("text");
                case "image_url" -> image(part.getJSONObject("image_url").getString("url"));
                case "input_audio" -> audio(part.getJSONObject("input_audio").getString("data"));
                default -> "[" + part.getString("type") + "]";
            };
            sb.append(sb.length() > 0 ? " " : "").append(s);
        }
        return sb.toString();
    }

    private static String image(String url) {
        // Only data URLs work here, since the text after the first comma is base64-decoded; an
        // https image URL, which the real API accepts, fails to decode and ends in the 400 reply.
        byte[] b = Base64.getDecoder().decode(url.substring(url.indexOf(',') + 1).trim());
        try {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(b));
            if (img != null) {
                return "[image " + img.getWidth() + "x" + img.getHeight() + ", " + b.length + " bytes]";
            }
        } catch (IOException ex) {
            // not a picture ImageIO reads
        }
        return "[unreadable image, " + b.length + " bytes]";
    }

    /** Length and duration of a WAV file, from its fmt and data chunks. */
    private static String audio(String base64) {
        // The input_audio format field is ignored and the bytes are always parsed as WAV, while
        // the real API also accepts mp3.
        byte[] b = Base64.getDecoder().decode(base64);
        ByteBuffer bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
        int channels = 1, rate = 16000, bits = 16;
        long data = -1;
        for (int pos = 12; pos + 8 <= b.length; ) {
            String id = new String(b, pos, 4, StandardCharsets.US_ASCII);
            long size = bb.getInt(pos + 4) & 0xffffffffL;
            if (id.equals("fmt ")) {
                channels = bb.getShort(pos + 10);
                rate = bb.getInt(pos + 12);
                bits = bb.getShort(pos + 22);
            } else if (id.equals("data")) {
                data = Math.min(size, b.length - pos - 8);
                break;
            }
            pos += 8 + (int) size + (int) (size & 1);
        }
        if (data < 0) {
            return "[audio without WAV data, " + b.length + " bytes]";
        }
        double seconds = data / (double) (rate * channels * bits / 8);
        return String.format(java.util.Locale.ROOT, "[audio %d bytes, %.2f s at %d Hz %d-bit %s]",
                b.length, seconds, rate, bits, channels == 1 ? "mono" : channels + " channels");
    }

    // ---- assistants ----

    private Object assistant(String m, String id, JSONObject req) {
        if (id == null) {
            if (m.equals("GET")) {
                List<JSONObject> l = new ArrayList<>(assistants.values());
                java.util.Collections.reverse(l);
                // All assistants come back in one page with has_more false, newest first; the real
                // list is paged, with a default limit of 20.
                return list(l);
            }
            if (req.optString("model").isEmpty()) {
                return new Err(400, "Missing required parameter: 'model'.");
            }
            // description is always null here and is not among the fields modify copies, so a sent
            // description is lost, unlike the real API, which stores it; tools and metadata are
            // likewise only taken on creation.
            JSONObject a = new JSONObject().put("id", newId("asst_")).put("object", "assistant")
                    .put("created_at", now()).put("name", req.opt("name")).put("description", JSONObject.NULL)
                    .put("instructions", req.opt("instructions")).put("tools", req.optJSONArray("tools"))
                    .put("metadata", req.optJSONObject("metadata") != null ? req.getJSONObject("metadata")
                            : new JSONObject())
                    .put("tool_resources", new JSONObject()).put("temperature", 1.0);
            return modify(a, req);
        }
        JSONObject a = assistants.get(id);
        if (a == null) {
            return notFound("assistant", id);
        }
        if (m.equals("DELETE")) {
            assistants.remove(id);
            return deleted(id, "assistant.deleted");
        }
        return m.equals("POST") ? modify(a, req) : a;
    }

    private Object modify(JSONObject a, JSONObject req) {
        String bad = badTemperature(req, "temperature", 2);
        if (bad != null) {
            return new Err(400, bad);
        }
        for (String k : new String[]{"name", "instructions", "model", "temperature", "tool_resources"}) {
            if (req.has(k)) {
                a.put(k, req.get(k));
            }
        }
        JSONObject fs = a.getJSONObject("tool_resources").optJSONObject("file_search");
        if (fs != null) {
            JSONArray ids = fs.getJSONArray("vector_store_ids");
            for (int i = 0; i < ids.length(); i++) {
                if (!stores.containsKey(ids.getString(i))) {
                    return notFound("vector store", ids.getString(i));
                }
            }
        }
        assistants.put(a.getString("id"), a);
        return a;
    }

    // ---- threads, messages, runs ----

    private Object thread(String m, String id) {
        if (id == null) {
            JSONObject t = new JSONObject().put("id", newId("thread_")).put("object", "thread")
                    .put("created_at", now()).put("metadata", new JSONObject());
            threads.put(t.getString("id"), t);
            messages.put(t.getString("id"), new ArrayList<>());
            return t;
        }
        JSONObject t = threads.get(id);
        if (t == null) {
            return notFound("thread", id);
        }
        if (m.equals("DELETE")) {
            threads.remove(id);
            messages.remove(id);
            return deleted(id, "thread.deleted");
        }
        return t;
    }

    private JSONObject addMessage(String threadId, String role, String text, String assistantId, String runId) {
        JSONObject msg = new JSONObject().put("id", newId("msg_")).put("object", "thread.message")
                .put("created_at", now()).put("thread_id", threadId).put("role", role)
                .put("content", new JSONArray().put(new JSONObject().put("type", "text")
                        .put("text", new JSONObject().put("value", text).put("annotations", new JSONArray()))))
                .put("assistant_id", assistantId == null ? JSONObject.NULL : assistantId)
                .put("run_id", runId == null ? JSONObject.NULL : runId);
        messages.get(threadId).add(msg);
        return msg;
    }

    private Object message(HttpExchange ex, String m, String threadId, JSONObject req) {
        if (!threads.containsKey(threadId)) {
            return notFound("thread", threadId);
        }
        if (m.equals("POST")) {
            if (!req.optString("role").equals("user") || !req.has("content")) {
                return new Err(400, "A message needs role 'user' and content.");
            }
            return addMessage(threadId, "user", content(req.get("content")), null, null);
        }
        List<JSONObject> l = new ArrayList<>(messages.get(threadId));
        java.util.Collections.reverse(l);
        return list(l.subList(0, Math.min(l.size(), Integer.parseInt(query(ex).getOrDefault("limit", "20")))));
    }

    private Object run(String m, String threadId, String runId, JSONObject req) {
        if (!threads.containsKey(threadId)) {
            return notFound("thread", threadId);
        }
        if (runId == null) {
            JSONObject a = assistants.get(req.optString("assistant_id"));
            if (a == null) {
                return notFound("assistant", req.optString("assistant_id"));
            }
            // Overrides sent with the run, such as model or instructions, are ignored; the run
            // always takes the assistant's model.
            JSONObject r = new JSONObject().put("id", newId("run_")).put("object", "thread.run")
                    .put("created_at", now()).put("thread_id", threadId).put("assistant_id", a.getString("id"))
                    .put("status", "queued").put("model", a.getString("model"));
            runs.put(r.getString("id"), r);
            return r;
        }
        JSONObject r = runs.get(runId);
        if (r == null || !r.getString("thread_id").equals(threadId)) {
            return notFound("run", runId);
        }
        // A new run stays queued until it is fetched, and the first fetch completes it at once;
        // the real API moves a run through in_progress on its own, so real clients may poll
        // several times before completion.
        if (r.getString("status").equals("queued")) {
            complete(r);
        }
        return r;
    }

    /** Ends a run with the assistant's reply to the thread's last user message, naming the files it can search. */
    private void complete(JSONObject r) {
        JSONObject a = assistants.get(r.getString("assistant_id"));
        if (a == null) {
            r.put("status", "failed");
            return;
        }
        String text = "";
        for (JSONObject msg : messages.get(r.getString("thread_id"))) {
            if (msg.getString("role").equals("user")) {
                text = msg.getJSONArray("content").getJSONObject(0).getJSONObject("text").getString("value");
            }
        }
        List<String> names = new ArrayList<>();
        JSONObject fs = a.getJSONObject("tool_resources").optJSONObject("file_search");
        if (fs != null) {
            for (Object vid : fs.getJSONArray("vector_store_ids")) {
                for (String fid : storeFiles.getOrDefault(vid.toString(), List.of())) {
                    names.add(files.get(fid).getString("filename"));
                }
            }
        }
        String answer = "[" + a.getString("model") + "] assistant " + a.opt("name") + " reply to: " + text
                + (names.isEmpty() ? "" : " (searched " + String.join(", ", names) + ")");
        addMessage(r.getString("thread_id"), "assistant", answer, a.getString("id"), r.getString("id"));
        r.put("status", "completed").put("completed_at", now());
    }

    // ---- files and vector stores ----

    private Object file(HttpExchange ex, String m, String id, byte[] body) {
        if (id == null) {
            if (m.equals("GET")) {
                return list(new ArrayList<>(files.values()));
            }
            Matcher bm = Pattern.compile("boundary=(.+)").matcher(
                    String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
            if (!bm.find()) {
                return new Err(400, "Expected multipart/form-data.");
            }
            String purpose = null, filename = null;
            byte[] data = null;
            // ISO-8859-1 keeps each byte of the parts as one char
            String raw = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : raw.split(Pattern.quote("--" + bm.group(1)))) {
                int h = part.indexOf("\r\n\r\n");
                if (h == -1) {
                    continue;
                }
                String head = part.substring(0, h);
                String value = part.substring(h + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
                Matcher fm = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
                if (fm.find()) {
                    filename = fm.group(1);
                    data = value.getBytes(StandardCharsets.ISO_8859_1);
                } else if (head.contains("name=\"purpose\"")) {
                    purpose = value;
                }
            }
            if (purpose == null || data == null) {
                return new Err(400, "Missing required parameter: '" + (purpose == null ? "purpose" : "file") + "'.");
            }
            JSONObject f = new JSONObject().put("id", newId("file-")).put("object", "file").put("bytes", data.length)
                    .put("created_at", now()).put("filename", filename).put("purpose", purpose);
            files.put(f.getString("id"), f);
            return f;
        }
        JSONObject f = files.get(id);
        if (f == null) {
            return notFound("file", id);
        }
        if (m.equals("DELETE")) {
            files.remove(id);
            storeFiles.values().forEach(l -> l.remove(id));
            return deleted(id, "file");
        }
        return f;
    }

    private Object store(String m, String id, JSONObject req) {
        if (id == null) {
            JSONObject s = new JSONObject().put("id", newId("vs_")).put("object", "vector_store")
                    .put("created_at", now()).put("name", req.optString("name")).put("status", "completed")
                    .put("last_active_at", now()).put("expires_after", req.opt("expires_after"));
            stores.put(s.getString("id"), s);
            storeFiles.put(s.getString("id"), new ArrayList<>());
            return s;
        }
        JSONObject s = stores.get(id);
        if (s == null) {
            return notFound("vector store", id);
        }
        if (m.equals("DELETE")) {
            stores.remove(id);
            storeFiles.remove(id);
            return deleted(id, "vector_store.deleted");
        }
        JSONObject exp = s.optJSONObject("expires_after");
        if (exp != null && now() > s.getInt("last_active_at") + exp.getInt("days") * 86400) {
            s.put("status", "expired");
        }
        return s;
    }

    private Object storeFile(String m, String vid, String fid, JSONObject req) {
        List<String> l = storeFiles.get(vid);
        if (l == null) {
            return notFound("vector store", vid);
        }
        stores.get(vid).put("last_active_at", now());
        if (fid == null && m.equals("GET")) {
            List<JSONObject> data = new ArrayList<>();
            l.forEach(f -> data.add(storeFileObject(vid, f)));
            return list(data);
        }
        if (fid == null) {
            fid = req.optString("file_id");
            if (!files.containsKey(fid)) {
                return notFound("file", fid);
            }
            // The file is attached with status completed at once, where the real service indexes
            // it first and reports in_progress meanwhile.
            l.add(fid);
            return storeFileObject(vid, fid);
        }
        if (!l.contains(fid)) {
            return notFound("vector store file", fid);
        }
        if (m.equals("DELETE")) {
            l.remove(fid);
            return deleted(fid, "vector_store.file.deleted");
        }
        return storeFileObject(vid, fid);
    }

    private static JSONObject storeFileObject(String vid, String fid) {
        return new JSONObject().put("id", fid).put("object", "vector_store.file").put("vector_store_id", vid)
                .put("status", "completed");
    }
}
