/*
 * Builds a Gemini generateContent request, sends it with java.net.http and extracts the reply
 * text. chat chooses the key and model from AppPreferences, assembles the JSON by hand with
 * JSONObject.quote escaping each string, and parses the reply with org.json. Besides returning the
 * text, a call records the HTTP status, adds to AppPreferences.countAITokens and builds a log
 * fragment. The caller reads the status and log afterwards through getStatusCode and getCallLog.
 */
package melbetix.ai.gemini;

import java.io.BufferedReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import melbetix.AppPreferences;
import melbetix.EncryptUtils;
import melbetix.LanguagePairSetup;
import org.json.JSONArray;
import org.json.JSONObject;
import melbetix.web.Proz;

/**
 * This class handles the connection with Gemini web service.
 */
class GeminiAPI {

    /**
     * The base address can be overridden with the melbetix.gemini.url system property; each call
     * appends the model name and ":generateContent".
     */
    private String SERVICE_URL = System.getProperty("melbetix.gemini.url", "https://generativelanguage.googleapis.com") + "/v1/models/";
    private BufferedReader input;
    private String APIKey = "";
    private Proz proz;
    private StringBuilder logBuilder;
    /**
     * HTTP status of the latest response; it keeps the previous value if the send itself throws.
     */
    private int statusCode;

    public int getStatusCode() {
        return statusCode;
    }

    public void setProZ(Proz p) {
        proz = p;
    }

    public Proz getProz() {
        return proz;
    }

    public String chat(String text, boolean chatMode, LinkedHashMap<String, String> contexts) throws Exception {
        String model;
        // A user key is preferred, together with the user's model or the lite default. Without
        // one, a built-in key is decoded and the lite model is used.
        APIKey = AppPreferences.geminiAPIKey;
        if (APIKey == null || APIKey.length() == 0) {
            // use ProZ Gemini key
            APIKey = EncryptUtils.decodeKey("ETnVLiRvWJClH8SWYT1fHEwTUGlnDLvAKhcyK45nCwZqTMVdHxBE", "ProZGemini1");
            // LITE model by Default
            model = "gemini-2.5-flash-lite";
        } else {
            if (AppPreferences.geminiModel.length() > 0) {
                model = AppPreferences.geminiModel;
            } else {
                model = "gemini-2.5-flash-lite";
            }
        }
        String geminiURL = SERVICE_URL + model + ":generateContent";

        if (APIKey == null || APIKey.length() == 0) {
            // Reached only if decoding also yields an empty key.
            throw new RuntimeException("Please set Gemini API key");
        }

        String temperature = "";
        // the temperature is by default 1, so ignore it here
        if (AppPreferences.geminiTemperature != 1) {
            temperature = Double.toString(AppPreferences.geminiTemperature);
        }

        // for assistant mode only!
        StringBuilder context = new StringBuilder();
        String systemContext = "";
        // System and assistant contexts apply only outside chat mode. Their raw text is joined
        // into context, and quoted copies are kept for the log.
        if (AppPreferences.chatGPTPromptSystem.length() > 0 && !chatMode) {
            String s = AppPreferences.chatGPTPromptSystem.replace("{source}", LanguagePairSetup.sourceLanguage);
            systemContext = s.replace("{target}", LanguagePairSetup.targetLanguage);
            context.append(systemContext);
            systemContext = JSONObject.quote(systemContext);
        }
        String assistantContext = "";
        if (AppPreferences.chatGPTPromptAssistant.length() > 0 && !chatMode) {
            String s = AppPreferences.chatGPTPromptAssistant.replace("{source}", LanguagePairSetup.sourceLanguage);
            assistantContext = s.replace("{target}", LanguagePairSetup.targetLanguage);
            if (context.length() > 0) {
                context.append("\n");
            }
            context.append(assistantContext);
            assistantContext = JSONObject.quote(assistantContext);
        }

        // form the payload of this Gemini call
        StringBuilder sb = new StringBuilder();
        sb.append("{ \"contents\": [");

        // Each stored pair becomes a user turn followed by a model turn ahead of the new prompt,
        // e.g. one pair gives contents [user u1, model a1, user text].
        if (contexts != null && chatMode) {
            // add history of previous prompts
            // do NOT send assistant or system context in addition to each prompt!
            // only add context if in chat mode!!!
            for (Map.Entry<String, String> entry : contexts.entrySet()) {
                String u = entry.getKey();
                String a = entry.getValue();
                u = JSONObject.quote(u);
                a = JSONObject.quote(a);
                sb.append("{\"role\":\"user\", \"parts\":[{\"text\": " + u + "}]},\n");
                sb.append("{\"role\":\"model\", \"parts\":[{\"text\": " + a + "}]},\n");
            }
        }
        // add context in addition to the prompt
        StringBuffer q = new StringBuffer();
        // Outside chat mode the context and the text travel as one user turn, separated by a
        // newline.
        if (!context.isEmpty() && !chatMode) {
            q.append(context.toString());
            q.append("\n");
        }
        q.append(text);

        String message = JSONObject.quote(q.toString());
        sb.append("{\"role\":\"user\", \"parts\":[{\"text\": " + message + "}]}]");
        if (temperature.length() > 0) {
            sb.append(",\n\"generationConfig\": {");
            sb.append("\"temperature\": ");
            sb.append(temperature);
            sb.append("}");
        }
        sb.append("\n}");
        String requestBody = sb.toString();

        HttpClient client = HttpClient.newHttpClient();

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(geminiURL))
                .header("x-goog-api-key", APIKey)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(requestBody, StandardCharsets.UTF_8))
                .build();
        HttpResponse<String> response
                = client.send(request, HttpResponse.BodyHandlers.ofString());

        // Recorded before parsing, so the caller can read it even when an error is thrown below.
        statusCode = response.statusCode();

        String outputString = response.body();
        String content = "";
        JSONObject jResponse = new JSONObject(outputString);
        // An API error object becomes an Exception carrying its message; Gemini shows it in a
        // dialog.
        if (jResponse.has("error")) {
            JSONObject errorObject = jResponse.getJSONObject("error");
            String m = errorObject.getString("message");
            throw new Exception(m);
        }
        // read candidates[].content.parts[].text and the optional candidates[].tokenCount
        jResponse = new JSONObject(outputString);
        int tt = 0;
        // getJSONArray throws if "candidates" is absent. All parts of the first candidate with
        // content are concatenated, and later candidates are ignored.
        JSONArray jarr = jResponse.getJSONArray("candidates");
        for (int j = 0; j < jarr.length(); j++) {
            JSONObject candidateObject = jarr.getJSONObject(j);
            if (candidateObject.has("content")) {
                JSONObject contentObject = candidateObject.getJSONObject("content");
                JSONArray parts = contentObject.getJSONArray("parts");
                for (int k = 0; k < parts.length(); k++) {
                    JSONObject partObject = parts.getJSONObject(k);
                    content += partObject.getString("text");
                }
                if (candidateObject.has("tokenCount")) {
                    tt += candidateObject.getInt("tokenCount");
                }
                break; // use the first candidate with content
            }
        }
        // update AI Token count
        AppPreferences.countAITokens = AppPreferences.countAITokens + tt;

        // An empty reply is treated as a failure, so the caller never stores empty text.
        if (content.length() == 0) {
            throw new Exception("Gemini has no content for this prompt.");
        }
        // possible 'content' text with double quotes and new line character
        // we should properly escape this content for 'content' json field
        String jsonContent;
        if (content != null && content.length() > 0) {
            jsonContent = JSONObject.quote(content);
        } else {
            jsonContent = "\"\""; // empty json content
        }
        if (systemContext.length() == 0) {
            systemContext = "\"\"";
        }
        if (assistantContext.length() == 0) {
            assistantContext = "\"\"";
        }
        // possible 'text' text with double quotes
        // we need to escape this text too
        text = JSONObject.quote(text);
        // The fragment is comma-separated JSON members without enclosing braces, with total_tokens
        // given as a string.
        logBuilder = new StringBuilder();
        logBuilder.append("\"text_source\": " + text + ", ");
        logBuilder.append("\"content\": " + jsonContent + ", ");
        logBuilder.append("\"content_system\": " + systemContext + ", ");
        logBuilder.append("\"content_assistant\": " + assistantContext + ", ");
        logBuilder.append("\"total_tokens\": \"" + Integer.toString(tt) + "\"");

        return content;
    }

    /**
     * Returns the fragment from the latest completed call, or null before any call has completed.
     */
    public String getCallLog() {
        if (logBuilder != null && logBuilder.length() > 0) {
            return logBuilder.toString();
        }

        return null;
    }

    /**
     * Failures while closing are printed, not rethrown, so stopping a request never raises.
     */
    void closeConnection() {
        try {
            if (input != null) {
                input.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
