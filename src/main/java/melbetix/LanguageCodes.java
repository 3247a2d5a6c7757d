package melbetix;

import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Language names with their codes such as "en-US", and the recently used names
 * (AppPreferences.workingLanguages, "|"-joined, the most recent last).
 */
public class LanguageCodes {

    private static final int MAX_RECENT = 6;

    // name -> code, sorted by name
    private static final Map<String, String> codes = new TreeMap<>();
    // lower-case code -> name
    private static final Map<String, String> names = new TreeMap<>();
    private static final LinkedList<String> currentLangNames = new LinkedList<>();

    static {
        for (Locale l : Locale.getAvailableLocales()) {
            if (l.getLanguage().isEmpty() || l.getCountry().isEmpty() || !l.getVariant().isEmpty()
                    || !l.getScript().isEmpty() || l.hasExtensions()) {
                continue;
            }
            String name = l.getDisplayLanguage(Locale.ENGLISH) + " (" + l.getDisplayCountry(Locale.ENGLISH) + ")";
            String code = l.getLanguage() + "-" + l.getCountry();
            if (!codes.containsKey(name)) {
                codes.put(name, code);
                names.put(code.toLowerCase(Locale.ROOT), name);
            }
        }
    }

    /**
     * All language names, sorted.
     */
    public static String[] getNames() {
        return codes.keySet().toArray(new String[0]);
    }

    /**
     * The name of a code such as "en-US" (any case), or null if unknown.
     */
    public static String getName(String code) {
        if (code == null) {
            return null;
        }
        return names.get(code.replace('_', '-').toLowerCase(Locale.ROOT));
    }

    /**
     * The code of a language name, or null if unknown. The name becomes the most recently used one.
     */
    public static String getCode(String name) {
        String code = codes.get(name);
        if (code != null) {
            currentLangNames.remove(name);
            currentLangNames.addLast(name);
            while (currentLangNames.size() > MAX_RECENT) {
                currentLangNames.removeFirst();
            }
        }
        return code;
    }

    /**
     * Sets the recently used names (the most recent last).
     */
    public static void updateCurrentLangNames(String[] langNames) {
        currentLangNames.clear();
        for (String n : langNames) {
            if (n.length() > 0 && !currentLangNames.contains(n)) {
                currentLangNames.addLast(n);
            }
        }
    }

    /**
     * The recently used names joined with "|".
     */
    public static String currentLangNamesToString() {
        return String.join("|", currentLangNames);
    }
}
