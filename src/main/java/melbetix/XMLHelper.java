package melbetix;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * XML escaping and the inline tag patterns of segments.
 */
public class XMLHelper {

    /**
     * Paired tags (bpt, ept, ph, it, ut) match together with their content up to the closing tag
     * of the same name via \1; the others match as bare opening, closing or empty tags. DOTALL
     * lets that content span lines.
     */
    private static final String TAG = "<(bpt|ept|ph|it|ut)\\b[^>]*>.*?</\\1>|</?(x|bx|ex|g|mrk|xntr)\\b[^>]*>";
    private static final String CUSTOM = "</?(b|i|u|sub|sup|mark)>|<span track=\"[^\"]*\">|</span>";
    private static final Pattern tagsPattern = Pattern.compile(TAG, Pattern.DOTALL);
    /**
     * A run of adjacent tags is one match, so countTagGroups("<x/><x/>a<x/>") is 2.
     */
    private static final Pattern tagGroupPattern = Pattern.compile("(?:" + TAG + ")+", Pattern.DOTALL);
    private static final Pattern tagsAndCustomPattern = Pattern.compile(TAG + "|" + CUSTOM, Pattern.DOTALL);
    private static final Pattern tagGroupAndCustomPattern = Pattern.compile("(?:" + TAG + ")+|" + CUSTOM, Pattern.DOTALL);

    public static String resolveXMLEntities(String s) {
        // null gives an empty string.
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&' -> sb.append("&amp;");
                case '<' -> sb.append("&lt;");
                case '>' -> sb.append("&gt;");
                case '"' -> sb.append("&quot;");
                default -> sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Removes the inline tags, e.g. before counting words. */
    public static String parseTags(String s) {
        return tagsAndCustomPattern.matcher(s).replaceAll("");
    }

    public static Pattern getTagsPattern() {
        return tagsPattern;
    }

    public static Pattern getTagGroupPattern() {
        return tagGroupPattern;
    }

    public static Pattern getTagsAndCustomTagsPattern() {
        return tagsAndCustomPattern;
    }

    public static Pattern getTagGroupAndCustomTagsPattern() {
        return tagGroupAndCustomPattern;
    }

    public static int countTags(String s) {
        return count(tagsPattern, s);
    }

    public static int countTagGroups(String s) {
        return count(tagGroupPattern, s);
    }

    private static int count(Pattern p, String s) {
        int n = 0;
        Matcher m = p.matcher(s);
        while (m.find()) {
            n++;
        }
        return n;
    }

    /** Puts the source tags, in order, where the translation has pipes standing for them. */
    public static String replacePipesWithTags(String source, String translation) {
        Matcher m = tagsPattern.matcher(source);
        StringBuilder sb = new StringBuilder();
        int from = 0;
        int i;
        // Stops when either the pipes or the source tags run out, and leftover pipes stay in the
        // text. E.g. source "a<x/>b" and translation "c|d|" give "c<x/>d|".
        while ((i = translation.indexOf('|', from)) != -1 && m.find()) {
            sb.append(translation, from, i).append(m.group());
            from = i + 1;
        }
        sb.append(translation.substring(from));
        return sb.toString();
    }

    /** Gives the replacement the case of the found text. */
    public static String adaptCase(String found, String replacement) {
        if (found.length() == 0 || replacement.length() == 0) {
            return replacement;
        }
        // Whole-word upper case needs at least two characters with a cased letter, so
        // adaptCase("NASA", "data") gives "DATA", a lone "I" only raises the first character, and
        // "123" leaves the replacement as it is.
        if (found.length() > 1 && found.equals(found.toUpperCase()) && !found.equals(found.toLowerCase())) {
            return replacement.toUpperCase();
        }
        char f = found.charAt(0);
        char r = replacement.charAt(0);
        if (Character.isUpperCase(f)) {
            return Character.toUpperCase(r) + replacement.substring(1);
        } else if (Character.isLowerCase(f)) {
            return Character.toLowerCase(r) + replacement.substring(1);
        }
        return replacement;
    }

    /** Split position in the segment text before the caret. */
    public static int getSplitPosition(String s) {
        return s.length();
    }

    /** Split position in the given segment text, at most its length. */
    public static int setSplitPosition(String s, int pos) {
        return Math.min(pos, s.length());
    }
}
