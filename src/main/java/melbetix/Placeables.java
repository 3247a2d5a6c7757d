package melbetix;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * The master list of non-translatable strings ("placeables"), one a line in Placeables.txt in the
 * user's Melbetix folder. A line written as /regex/ is a pattern.
 */
public class Placeables {

    private static final Set<String> placeables = new LinkedHashSet<>();
    private static final List<String> current = new ArrayList<>();

    static File getFile() {
        return new File(Project.getUserFolder(), "Placeables.txt");
    }

    public static void loadPlaceables() {
        placeables.clear();
        File f = getFile();
        if (f.exists()) {
            try {
                for (String s : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
                    if (s.length() > 0) {
                        placeables.add(s);
                    }
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    public static void addPlaceable(String s) {
        placeables.add(s);
    }

    /** Appends a placeable to the stored master list. */
    public static void savePlaceables(String s) {
        File f = getFile();
        try {
            f.getParentFile().mkdirs();
            Files.writeString(f.toPath(), s + "\n", StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public static Set getPlaceablesSet() {
        return placeables;
    }

    /** The first pattern of the master list matching the key, or null. */
    public static Pattern getPlaceablePattern(String key) {
        for (String s : placeables) {
            if (s.length() > 2 && s.startsWith("/") && s.endsWith("/")) {
                try {
                    Pattern p = Pattern.compile(s.substring(1, s.length() - 1));
                    if (p.matcher(key).find()) {
                        return p;
                    }
                } catch (PatternSyntaxException ex) {
                }
            }
        }
        return null;
    }

    public static void resetMasking() {
        current.clear();
    }

    public static void clearCurrentPlaceables() {
        current.clear();
    }

    /** Replaces the placeables of the master list in the text with numbered tokens {n}. */
    public static String maskSource(String s) {
        int first = current.size();
        for (String p : placeables) {
            if (p.length() > 2 && p.startsWith("/") && p.endsWith("/")) {
                continue;
            }
            int i = s.indexOf(p);
            if (i != -1) {
                current.add(p);
                //a private-use mark that later placeables cannot match, made a token at the end
                s = s.replace(p, String.valueOf((char) (0xE000 + current.size() - first)));
            }
        }
        for (int n = first + 1; n <= current.size(); n++) {
            s = s.replace(String.valueOf((char) (0xE000 + n - first)), "{" + n + "}");
        }
        return s;
    }
}
