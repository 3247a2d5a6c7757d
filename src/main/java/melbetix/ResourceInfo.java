package melbetix;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;

/**
 * A parsed resource descriptor (.res file): one "key=value" per line,
 * lines starting with '#' are comments. Keys: address, prefix, suffix,
 * startParse, endParse, encoding, method (GET/POST), blockJavaScript, style.
 */
public class ResourceInfo {

    private String infoPath;
    private HashMap<String, String> values = new HashMap<>();

    public ResourceInfo(String infoPath) throws IOException {
        this.infoPath = infoPath;
        List<String> lines = Files.readAllLines(Paths.get(infoPath), StandardCharsets.UTF_8);
        for (String line : lines) {
            String l = line.trim();
            // A line needs a key before its '=', so "=x" (i == 0) and lines without '=' are
            // skipped; the value may itself contain '='.
            int i = l.indexOf('=');
            if (l.startsWith("#") || i < 1) {
                continue;
            }
            // Keys are stored lower-cased, and a repeated key keeps its last value.
            values.put(l.substring(0, i).trim().toLowerCase(), l.substring(i + 1).trim());
        }
    }

    private String get(String key) {
        // Lookups are lower-cased too, so "startParse" matches "startparse" in the file; an empty
        // value counts as absent.
        String s = values.get(key.toLowerCase());
        if (s == null || s.length() == 0) {
            return null;
        }
        return s;
    }

    public String getInfoPath() {
        return infoPath;
    }

    public String getResourceAddress() {
        return get("address");
    }

    public String getPrefix() {
        String s = get("prefix");
        return s == null ? "" : s;
    }

    public String getSuffix() {
        String s = get("suffix");
        return s == null ? "" : s;
    }

    public String getStartParse() {
        return get("startParse");
    }

    public String getEndParse() {
        return get("endParse");
    }

    public String getEncoding() {
        String s = get("encoding");
        return s == null ? "UTF-8" : s;
    }

    public boolean isPostMethod() {
        return "POST".equalsIgnoreCase(get("method"));
    }

    public boolean blockJavaScript() {
        // A missing key gives false.
        return Boolean.parseBoolean(get("blockJavaScript"));
    }

    public String getStyleSheetPath() {
        return get("style");
    }
}
