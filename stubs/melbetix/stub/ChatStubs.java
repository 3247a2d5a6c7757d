// Stand-ins for Anthropic's Messages API (POST /v1/messages) and Google Gemini's generateContent
// (POST /v1/models/{model}:generateContent), part of AIServerStub. The reply names the model (and temperature when
// sent) and the last user text; token counts are the words of the texts.
package melbetix.stub;

import static melbetix.stub.AIServerStub.*;

import java.io.IOException;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONObject;

final class ChatStubs {

    private ChatStubs() {
    }

    static final class Claude implements HttpHandler {

        @Override
        public void handle(HttpExchange ex) throws IOException {
            // Only an empty key is refused here, so any non-empty key gets a reply; the real
            // Messages API also rejects a key that is not valid.
            if (key(ex, "x-api-key", "").isEmpty()) {
                send(ex, 401, error("authentication_error", "x-api-key header is required"));
                return;
            }
            if (!path(ex).equals("/v1/messages") || !ex.getRequestMethod().equals("POST")) {
                send(ex, 404, error("not_found_error", "Not found: " + path(ex)));
                return;
            }
            try {
                JSONObject req = new JSONObject(body(ex));
                String bad = badTemperature(req, "temperature", 1);
                if (bad == null && (!req.has("model") || !req.has("max_tokens"))) {
                    bad = (req.has("model") ? "max_tokens" : "model") + ": Field required";
                }
                if (bad != null) {
                    send(ex, 400, error("invalid_request_error", bad));
                    return;
                }
                JSONArray msgs = req.getJSONArray("messages");
                JSONObject last = msgs.getJSONObject(msgs.length() - 1);
                if (!last.getString("role").equals("user")) {
                    send(ex, 400, error("invalid_request_error", "The last message must have the user role"));
                    return;
                }
                int in = tokens(req.optString("system"));
                for (int i = 0; i < msgs.length(); i++) {
                    in += tokens(text(msgs.getJSONObject(i).get("content")));
                }
                // The model name is not checked against any list, so an unknown model still gets a
                // reply, where the real service answers with a not-found error.
                String answer = reply(req.getString("model"), req.opt("temperature"), text(last.get("content")),
                        msgs.length() - 1);
                send(ex, 200, new JSONObject().put("id", newId("msg_")).put("type", "message")
                        .put("role", "assistant").put("model", req.getString("model"))
                        .put("content", new JSONArray().put(new JSONObject().put("type", "text").put("text", answer)))
                        .put("stop_reason", "end_turn")
                        .put("usage", new JSONObject().put("input_tokens", in).put("output_tokens", tokens(answer))));
            } catch (RuntimeException e) {
                send(ex, 400, error("invalid_request_error", e.getMessage()));
            }
        }

        private static String text(Object content) {
            if (!(content instanceof JSONArray blocks)) {
                return content.toString();
            }
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < blocks.length(); i++) {
                sb.append(blocks.getJSONObject(i).optString("text"));
            }
            return sb.toString();
        }

        private static JSONObject error(String type, String message) {
            return new JSONObject().put("type", "error")
                    .put("error", new JSONObject().put("type", type).put("message", message));
        }
    }

    static final class Gemini implements HttpHandler {

        @Override
        public void handle(HttpExchange ex) throws IOException {
            if (key(ex, "x-goog-api-key", "").isEmpty()) {
                send(ex, 401, error(401, "UNAUTHENTICATED", "Method doesn't allow unregistered callers. "
                        + "Please use API Key or other form of API consumer identity to call this API."));
                return;
            }
            String p = path(ex);
            if (!p.startsWith("/v1/models/") || !p.endsWith(":generateContent")) {
                send(ex, 404, error(404, "NOT_FOUND", "Not found: " + p));
                return;
            }
            // Any HTTP method reaches this point, unlike the real generateContent, which takes
            // only POST; the model name cut from between the prefix and suffix is used as given,
            // with no not-found error for an unknown model as the real service gives.
            String model = p.substring("/v1/models/".length(), p.length() - ":generateContent".length());
            try {
                JSONObject req = new JSONObject(body(ex));
                JSONObject config = req.optJSONObject("generationConfig");
                String bad = config == null ? null : badTemperature(config, "temperature", 2);
                if (bad != null) {
                    send(ex, 400, error(400, "INVALID_ARGUMENT", bad));
                    return;
                }
                JSONArray contents = req.getJSONArray("contents");
                int in = 0;
                String text = "";
                for (int i = 0; i < contents.length(); i++) {
                    JSONArray parts = contents.getJSONObject(i).getJSONArray("parts");
                    StringBuilder sb = new StringBuilder();
                    for (int k = 0; k < parts.length(); k++) {
                        sb.append(parts.getJSONObject(k).optString("text"));
                    }
                    text = sb.toString();
                    in += tokens(text);
                }
                String answer = reply(model, config == null ? null : config.opt("temperature"), text,
                        contents.length() - 1);
                int out = tokens(answer);
                JSONObject content = new JSONObject().put("role", "model")
                        .put("parts", new JSONArray().put(new JSONObject().put("text", answer)));
                send(ex, 200, new JSONObject()
                        .put("candidates", new JSONArray().put(new JSONObject().put("content", content)
                                .put("finishReason", "STOP").put("index", 0).put("tokenCount", out)))
                        .put("usageMetadata", new JSONObject().put("promptTokenCount", in)
                                .put("candidatesTokenCount", out).put("totalTokenCount", in + out))
                        .put("modelVersion", model));
            } catch (RuntimeException e) {
                send(ex, 400, error(400, "INVALID_ARGUMENT", e.getMessage()));
            }
        }

        private static JSONObject error(int code, String status, String message) {
            return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message)
                    .put("status", status));
        }
    }
}
