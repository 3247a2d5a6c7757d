// Stand-in for the DeepL API (api.deepl.com) as Melbetix calls it, part of AIServerStub: POST /v2/translate,
// GET /v2/glossary-language-pairs, GET and POST /v3/glossaries (glossaries kept in memory). A translation names the
// language pair (and formality when sent) and gives the text with the chosen glossary's entries applied.
package melbetix.stub;

import static melbetix.stub.AIServerStub.*;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONObject;

final class DeepLStub implements HttpHandler {

    // languages whose pairs may have glossaries
    private static final String[] GLOSSARY_LANGS = {"da", "de", "en", "es", "fr", "it", "ja", "ko", "nb", "nl",
        "pl", "pt", "ro", "ru", "sv", "uk", "zh"};

    private final Map<String, JSONObject> glossaries = new LinkedHashMap<>();
    // glossary id -> "SRC-TGT" -> source term -> target term
    private final Map<String, Map<String, Map<String, String>>> entries = new LinkedHashMap<>();

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        // Only an empty key is refused, so any key gets through, whereas the real service also
        // refuses an auth key it does not know.
        if (key(ex, "Authorization", "DeepL-Auth-Key").isEmpty()) {
            send(ex, 401, new JSONObject().put("message", "Authorization failure, check auth_key"));
            return;
        }
        String m = ex.getRequestMethod() + " " + path(ex);
        try {
            switch (m) {
                case "POST /v2/translate" -> translate(ex, new JSONObject(body(ex)));
                case "GET /v2/glossary-language-pairs" -> {
                    JSONArray pairs = new JSONArray();
                    for (String s : GLOSSARY_LANGS) {
                        for (String t : GLOSSARY_LANGS) {
                            if (!s.equals(t)) {
                                pairs.put(new JSONObject().put("source_lang", s).put("target_lang", t));
                            }
                        }
                    }
                    send(ex, 200, new JSONObject().put("supported_languages", pairs));
                }
                case "GET /v3/glossaries" -> send(ex, 200, new JSONObject()
                        .put("glossaries", new JSONArray(new ArrayList<>(glossaries.values()))));
                case "POST /v3/glossaries" -> create(ex, new JSONObject(body(ex)));
                default -> send(ex, 404, new JSONObject().put("message", "Not found: " + m));
            }
        } catch (RuntimeException e) {
            send(ex, 400, new JSONObject().put("message", "Bad request: " + e.getMessage()));
        }
    }

    /** A glossary from {"name", "dictionaries": [{"source_lang", "target_lang", "entries" (TSV or CSV)}]}. */
    private void create(HttpExchange ex, JSONObject req) throws IOException {
        String id = java.util.UUID.randomUUID().toString();
        Map<String, Map<String, String>> dicts = new LinkedHashMap<>();
        JSONArray out = new JSONArray();
        JSONArray in = req.getJSONArray("dictionaries");
        for (int i = 0; i < in.length(); i++) {
            JSONObject d = in.getJSONObject(i);
            String sl = d.getString("source_lang").toLowerCase(), tl = d.getString("target_lang").toLowerCase();
            String sep = d.optString("entries_format", "tsv").equals("csv") ? "," : "\t";
            Map<String, String> terms = new LinkedHashMap<>();
            for (String line : d.getString("entries").split("\r?\n")) {
                // Splitting at the first separator ignores CSV quoting, which the real glossary
                // entries format allows, so a quoted term holding a comma is cut in the wrong
                // place.
                String[] st = line.split(sep, 2);
                if (st.length == 2) {
                    terms.put(st[0].trim(), st[1].trim());
                }
            }
            dicts.put((sl + "-" + tl).toUpperCase(), terms);
            out.put(new JSONObject().put("source_lang", sl).put("target_lang", tl).put("entry_count", terms.size()));
        }
        JSONObject g = new JSONObject().put("glossary_id", id).put("name", req.getString("name")).put("ready", true)
                .put("creation_time", java.time.Instant.now().toString()).put("dictionaries", out);
        glossaries.put(id, g);
        entries.put(id, dicts);
        send(ex, 201, g);
    }

    private void translate(HttpExchange ex, JSONObject req) throws IOException {
        String sl = req.optString("source_lang"), tl = req.optString("target_lang");
        String bad = !tl.matches("(?i)[a-z]{2}(-[a-z0-9]{2,4})?") ? "target_lang"
                : !sl.isEmpty() && !sl.matches("(?i)[a-z]{2}") ? "source_lang" : null;
        if (bad != null) {
            send(ex, 400, new JSONObject().put("message", "Value for '" + bad + "' not supported."));
            return;
        }
        Map<String, String> terms = null;
        if (req.has("glossary_id")) {
            Map<String, Map<String, String>> dicts = entries.get(req.getString("glossary_id"));
            if (dicts == null) {
                send(ex, 404, new JSONObject().put("message", "Glossary not found"));
                return;
            }
            terms = dicts.get((sl + "-" + tl.split("-")[0]).toUpperCase());
            if (terms == null) {
                send(ex, 400, new JSONObject().put("message", "No dictionary for the language pair in the glossary"));
                return;
            }
        }
        String head = "[" + sl.toUpperCase() + ">" + tl.toUpperCase()
                + (req.has("formality") ? " " + req.getString("formality") : "") + "] ";
        JSONArray out = new JSONArray();
        JSONArray texts = req.getJSONArray("text");
        for (int i = 0; i < texts.length(); i++) {
            String t = texts.getString(i);
            if (terms != null && !terms.isEmpty()) {
                List<String> keys = new ArrayList<>(terms.keySet());
                keys.sort((a, b) -> b.length() - a.length());
                Map<String, String> g = terms;
                t = Pattern.compile(String.join("|", keys.stream().map(Pattern::quote).toList())).matcher(t)
                        .replaceAll(r -> Matcher.quoteReplacement(g.get(r.group())));
            }
            // With no source_lang sent, the real service detects the language and reports it; here
            // detected_source_language is only the sent value upper-cased, so it comes back empty.
            out.put(new JSONObject().put("detected_source_language", sl.toUpperCase()).put("text", head + t));
        }
        send(ex, 200, new JSONObject().put("translations", out));
    }
}
