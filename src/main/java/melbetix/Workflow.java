/*
 * Splits a translatable document's source text into segments, shows each one in a source pane and
 * stores the user's translation from a target pane as a translation unit in the project. A regex
 * matcher is built from a format-specific rule or from the preferences and is kept in a field. The
 * select and append methods then move through the text with it, sharing the cursor fields
 * currentPosition, indexPosition, bounds, firstTag and segBreak. So start, which calls
 * prepareSegmentation, or setClipboardSource must run before nextSegment, automate, align or
 * getSegmentsList. Tags are drawn in both panes as numbered label components, and the source tags
 * are collected into a list. Word counts, pace and durations are worked out from a session start
 * timestamp, the summed pause time and the stored duration of earlier sessions.
 */
package melbetix;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTextPane;
import javax.swing.ProgressMonitor;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import melbetix.translatables.TextDocument;
import melbetix.xliff.XLIFF;
import melbetix.xliff.XliffView;

public class Workflow {

    /**
     * Main window; the constructor takes the session view, the source and target views and both
     * text panes from it, and the dialogs use it as their parent.
     */
    private MainView topui;
    private SessionView prview;
    private SourceView sourceView;
    private TargetView targetView;
    private ProgressMonitor pm;
    private JProgressBar pb;
    /**
     * Source of the text being segmented; setTranslatable ignores null, so once set it is only
     * replaced, never cleared, except by start and listenToClipboard.
     */
    private Translatable translatable;
    private String translatableText;
    /**
     * Character range of translatableText to segment, copied from the translatable; selectors
     * return null once currentPosition reaches endPosition.
     */
    private int startPosition;
    private int endPosition;
    /**
     * Offset in translatableText where the next boundary search starts; -1 marks that no
     * segmentation is active or that the text is exhausted, and setClipboardSource relies on that
     * value.
     */
    private int currentPosition = -1;
    /**
     * Offset where the current segment's text begins, moved back over any leading blanks; it is
     * stored as the translation unit position after subtracting the length of firstTag.
     */
    private int indexPosition = -1;
    private String currentSegment;
    private Project project;
    /**
     * 0 while a document is being segmented, 1 after clipboard listening has started.
     */
    private int mode = 0;
    /**
     * Shared boundary matcher, rebuilt by the segment* methods; every selector calls find(int),
     * which resets it, so only currentPosition must be kept to resume.
     */
    private Matcher matcher;
    /**
     * Text matched as the boundary after the last selected segment; the next selectSegment call
     * sorts it into firstTag or segBreak, and the tag pick-up loops inspect it.
     */
    private String bounds;
    /**
     * Boundary found when a search started at offset 0; automate reads comments from it once and
     * then clears it.
     */
    private String headBounds;
    /**
     * Source word total from the XLIFF statistics; getTotalCount and getProjectPace add the
     * session's own counts to it.
     */
    private int totalCount;
    private WordCount wordCount;
    private String startTimeSessionString;
    private long pauseSessionStart;
    /**
     * Session start in epoch milliseconds; durations subtract it together with the paused time.
     */
    private long startTimeSession;
    /**
     * Milliseconds spent paused in this session, summed by pauseSessionTime.
     */
    private long pauseTimeSession;
    /**
     * Milliseconds of earlier sessions, parsed from the project; only the project totals add it.
     */
    private long lastTimeSessions;
    private JTextPane sourcePane;
    private JTextPane targetPane;
    /**
     * Source and target text saved by saveCurrentContext and put back by resetSegments, which then
     * clears them.
     */
    private String currentSource;
    private String currentTarget;
    /**
     * Alignment mode: resume from the alignment position, skip word counting and allow a skeleton
     * reference that differs from the document.
     */
    boolean align = false;
    /**
     * A standalone <x .../> tag that came just before the current segment; it is put in front of
     * key and value when a unit is stored.
     */
    private String firstTag;
    /**
     * Non-tag boundary text that came before the current segment; it is passed with each
     * translation unit and to the alignment position.
     */
    private String segBreak;
    //skip punctuation handling at segment bounds
    boolean noPunctuation = false;
    //suppress lookups when setting the source
    boolean noLookup = false;
    //lookup flag used when the saved source is restored
    boolean resetLookup = false;
    public boolean canAppend2 = true;
    private Workflow alignmentWorkflow = null;
    //Map containing comments by tag
    private Map commentsMap;
    //A list of placeables obtained after segmentation
    private List plist = new ArrayList();
    /**
     * Cleared together with plist and tlist for each new source segment.
     */
    private Map pmap = new HashMap();
    //an arraylist of tags obtained after segmentation
    private List tlist = new ArrayList();
    //Map containing formatting information of original files
    public static Map formatMap = new HashMap();
    //comments match expression
    private String commentRegEx;
    //an array of tags obtained after segmentation
    private String[] segmentTags;
    //text for AI translation
    private String segmentForAI;
    //text for searches in glossary
    private String segmentForGlossary;
    //text for TTS
    private String segmentForTTS;
    /**
     * Set by nextTU when a target is taken over, or when the auto-pilot preference applies to an
     * empty target.
     */
    private boolean targetOut = false;
    /**
     * Unit names loaded from the Bundle for the user's locale; the pace and duration strings are
     * built from them, using the singular form for values below 2.
     */
    private String wordsName = ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("WORDS");
    private String charactersName = ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("CHARACTERS");
    private String dayName = ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("DAY");
    private String daysName = ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("DAYS");
    private String hourName = ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("HOUR");
    private String hoursName = ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("HOURS");
    private String minuteName = ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("MINUTE");
    private String minutesName = ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("MINUTES");
    private String secondsName = ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("SECONDS");
    public static boolean holdClipboardTransfer = false;
    //RegEx patterns for segmentation
    Pattern pattern;
    /**
     * Exception pattern; when set, a boundary match is skipped if an exception match starts before
     * that boundary ends.
     */
    Pattern noPattern;
    /**
     * Set by findPlaceablesAndTags so that getPlaceables sorts plist only once per source segment.
     */
    private boolean sortPlaceables;
    /**
     * One flag per character of the source pane text; findPlaceablesAndTags sets the flags at tag
     * positions.
     */
    private boolean[] translatables;

    /**
     * The project must be taken from the session view before setStartTime and initCount run,
     * because both read it.
     */
    public Workflow(MainView topui) {
        this.topui = topui;
        this.prview = topui.getSessionView();
        this.sourceView = topui.getSourceView();
        this.targetView = topui.getTargetView();
        project = prview.getProject();
        sourcePane = topui.getSourcePane();
        targetPane = topui.getTargetPane();
        setStartTime();
        initCount();
    }

    /**
     * Replaces the panes that every later read, render and focus call works on.
     */
    public void setPanes(JTextPane sPane, JTextPane tPane) {
        sourcePane = sPane;
        targetPane = tPane;
    }

    public void setTranslatable(Translatable translatable) {
        // A null argument keeps the previous translatable.
        if (translatable != null) {
            this.translatable = translatable;
        }
    }

    public Translatable getTranslatable() {
        return translatable;
    }

    /**
     * Copies the source content, and copies the range only when the content is non-null, so start
     * can tell a document without text apart by translatableText staying null.
     */
    void setTranslatableText() {
        if (translatable != null) {
            translatableText = translatable.getSourceContent();
            if (translatableText != null) {
                startPosition = translatable.getStartPosition();
                endPosition = translatable.getEndPosition();
            }
        }
    }

    public String getTranslatableText() {
        return translatableText;
    }

    /**
     * Builds a four-way alternation: segFormat around a <n}...{n> span, then segFormat alone, then
     * each marker alone. Java tries the alternatives from left to right at each position, so the
     * longer combined form wins wherever it matches.
     */
    private void segmentUncleanText(String text) {

        //Define RegEx to segment text as needed
        StringBuilder regx = new StringBuilder();
        String rtfFormat2 = "<\\d*\\}";
        String rtfFormat3 = "\\{\\d*>";
        String rtfFormat4 = "(" + AppPreferences.segFormat + ")*<\\d*\\}[^\\{]*\\{\\d*>(" + AppPreferences.segFormat + ")*";
        String rtfFormat = AppPreferences.segFormat;

        regx.append(rtfFormat4).append("|").append(rtfFormat).append("|").append(rtfFormat2).append("|").append(rtfFormat3);

        pattern = Pattern.compile(regx.toString());
        matcher = pattern.matcher(text);

    }

    /**
     * Compiles the format alone with DOTALL and MULTILINE, so that ^ and $ match at every line and
     * . crosses newlines, as the property-style rules in prepareSegmentation need.
     */
    private void segmentPropsText(String text, String format) {

        //Define RegEx to segment text as needed
        StringBuilder regx = new StringBuilder();
        StringBuilder noregx = new StringBuilder();
        if (format.length() > 0) {
            regx.append(format);
        }

        pattern = Pattern.compile(regx.toString(), Pattern.DOTALL | Pattern.MULTILINE);
        matcher = pattern.matcher(text);

        if (noregx.length() > 0) {
            noPattern = Pattern.compile(noregx.toString());
        }

        // Boundaries of these formats are used as matched; the punctuation trimming in
        // selectSegment and appendSegment is turned off.
        noPunctuation = true;
    }

    /**
     * The extra format comes first and is joined with "|" to the translatable's own rule, or to
     * the global segmentation rule when there is none. For example, format F with no file rule
     * compiles "F|" plus AppPreferences.segmentation.
     */
    private void segmentText(String text, String format) {

        //report malformed expressions
        try {
            //Define RegEx to segment text as needed
            StringBuilder regx = new StringBuilder();
            StringBuilder noregx = new StringBuilder();
            if (format.length() > 0) {
                regx.append(format);
                regx.append("|");
            }
            String fileSegmentation = null;
            if (translatable != null) {
                fileSegmentation = translatable.getSegmentationRule();
            }
            if (fileSegmentation != null) {
                regx.append(fileSegmentation);
            } else {
                regx.append(AppPreferences.segmentation);
            }

            pattern = Pattern.compile(regx.toString());
            matcher = pattern.matcher(text);

            if (noregx.length() > 0) {
                noPattern = Pattern.compile(noregx.toString());
            }

            // Turns punctuation trimming back on after a property-style format may have turned it
            // off.
            noPunctuation = false;

        } catch (PatternSyntaxException ex) {
            ex.printStackTrace();
            // On a bad expression the position is set to -1, so setClipboardSource reports
            // failure; the matcher keeps whatever value it had before.
            currentPosition = -1;
            JOptionPane.showMessageDialog(topui, ex.getDescription(), "Segmentation Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Returns the next non-blank segment starting at from, or null at endPosition. It sets bounds,
     * firstTag, segBreak, currentPosition and indexPosition as it goes, and may call itself to
     * skip an empty segment at the start or a non-translatable tag.
     */
    private String selectSegment(int from) {
        if (currentPosition >= endPosition) {
            return null;
        }

        //remember the bounds coming from the previous segment and update the counter accordingly
        if (bounds != null) {
            // The boundary left by the previous call decides the prefix of this segment: a
            // standalone <x .../> tag becomes firstTag, and any other boundary becomes segBreak
            // and is word-counted.
            if (bounds.startsWith("<x") && bounds.endsWith("/>")) {
                //separate tag
                firstTag = bounds;
                segBreak = null;
            } else {
                firstTag = null;
                segBreak = bounds;
                updateCount(segBreak);
            }
        } else {
            //probably we have a first segment
            firstTag = null;
            // The first call after a reset has no previous boundary, so neither prefix applies.
            segBreak = null;
        }

        String segment = null;
        int ifrom = from;
        String leadingBlanks = null;
        // ifrom moves ahead past exception matches and empty pieces, while from stays at the start
        // of the segment text, so skipped text remains part of the segment.
        while (matcher.find(ifrom)) {

            bounds = matcher.group();
            if (ifrom == 0) {
                headBounds = bounds;
            }

            int start = matcher.start();
            int end = matcher.end();

            //no look ahead in matcher so we must mimic it
            if (noPattern != null) {
                // offset is where the boundary ends, counted from ifrom; the exception matcher
                // sees at most 25 characters past the boundary, which gives it a limited
                // look-ahead.
                int offset = end - ifrom;
                //limit the text checked by the exception matcher
                int maxend = end + 25;
                // Example: ifrom 0, boundary ". " at 10..12 and offset 12; an exception matching
                // at 7..12 starts before 12, so ifrom becomes 12 and the search is repeated from
                // there.
                String subsegment;
                if (maxend < translatableText.length()) {
                    subsegment = translatableText.substring(ifrom, maxend);
                } else {
                    subsegment = translatableText.substring(ifrom, end);
                }
                Matcher noMatcher = noPattern.matcher(subsegment);

                boolean ex = false;
                int noend = -1;
                while (noMatcher.find()) {
                    String b = noMatcher.group();
                    int nostart = noMatcher.start();
                    if (nostart >= offset || b.indexOf("<x") != -1) {
                        break;
                    }
                    noend = noMatcher.end();
                    ex = true;
                }
                if (ex) {
                    ifrom += noend;
                    continue;
                }
            }

            //keep trailing punctuation in the segment and move the bound to the first whitespace
            if (!bounds.startsWith("<x") && !noPunctuation) {
                // Scans the boundary: each OTHER_PUNCTUATION character moves off past itself, and
                // the first whitespace stops the scan at that whitespace. For ". " off is 1, so
                // start moves by 1, the period stays in the segment and bounds becomes " "; for
                // "\n" off is 0 and nothing changes.
                int off = 0;
                for (int i = 0; i < bounds.length(); i++) {
                    char p = bounds.charAt(i);
                    int type = Character.getType(p);
                    if (type == Character.OTHER_PUNCTUATION) {
                        off = i + 1;
                    } else if (Character.isWhitespace(p)) {
                        off = i;
                        break;
                    }
                }
                if (off > 0) {
                    start += off;
                    bounds = bounds.substring(off);
                }
            }

            // Cut from from, not from ifrom, up to the start after trimming.
            segment = translatableText.substring(from, start);

            // Highlighting happens only in interactive mode; automated runs set autoSegmentation
            // to skip it.
            if (!autoSegmentation && translatable != null && segment.length() > 0) {
                translatable.highlightSegment(from, start, segment);
            }
            // Blanks kept from an earlier empty piece are put back in front, and indexPosition
            // moves back by their length so the stored position covers them.
            if (leadingBlanks != null) {
                segment = leadingBlanks + segment;
                int len = leadingBlanks.length();
                leadingBlanks = null;
                indexPosition = from - len;
            } else {
                indexPosition = from;
            }

            // The next search starts after the whole matched boundary, even when start was moved
            // by the punctuation trimming.
            currentPosition = end;
            // A segment counts as found only if it holds more than whitespace; blank pieces fall
            // through to the handling below.
            if (segment.trim().length() != 0) {
                break;
            }

            //find next non-empty segment
            if (currentPosition >= endPosition) {
                // A blank piece that reaches the end of the range ends the segmentation.
                return null;
            }

            if (start != 0) {
                // A blank piece followed by a standalone tag makes that tag the new firstTag, and
                // the segment restarts after it.
                if (bounds.startsWith("<x") && bounds.endsWith("/>")) {
                    if (currentSegment == null && bounds.indexOf("translatable=\"no\"") != -1) {
                        //non-translatable tag only, go on
                        segment = selectSegment(currentPosition);
                    }
                    firstTag = bounds;
                    from = currentPosition;
                } else if (currentSegment == null) {
                    //keep leading blanks if the segment follows an xml tag
                    from = currentPosition;
                    // When nothing is shown yet, whitespace after a standalone <x tag is kept as
                    // leadingBlanks instead of being dropped.
                    if (bounds != null && bounds.length() > 0) {
                        if (firstTag != null && firstTag.startsWith("<x")) {
                            leadingBlanks = bounds;
                        }
                    }
                }
                // The search goes on after the blank piece's boundary.
                ifrom = currentPosition;
            } else {
                //empty segment at the start of the text
                String b = bounds;
                // A blank piece at text offset 0 is handled by a recursive call. Its result is
                // returned unless the first boundary was a non-translatable tag, in which case the
                // loop searches again after it.
                segment = selectSegment(currentPosition);
                if (b != null && b.indexOf("translatable=\"no\"") != -1) {
                    firstTag = bounds;
                    from = currentPosition;
                    ifrom = currentPosition;
                } else {
                    break;
                }
            }
        }

        return segment;
    }

    /**
     * Picks the boundary rules from the XLIFF format name. Property-like formats use
     * segmentPropsText, "Text..." formats get only the document or global rule, and all others put
     * segFormat in front of it. It then sets the starting position, resuming from a stored one if
     * it applies.
     */
    public void prepareSegmentation() {

        String formatName = project.getXLIFF().getFormat();

        if (formatName.equals("Java Properties (*.properties)")) {
            String s = "\\A.+?=|$(\\s+#.+?$)+.+?=|$[^#]+?=|\\s*\\z";
            segmentPropsText(translatableText, s);
        } else if (formatName.equals("Windows .NET Resources (*.resx)")) {
            String s = AppPreferences.segFormat;
            segmentPropsText(translatableText, s);
        } else if (formatName.equals("Mac String Resources (*.strings)")) {
            // Only the Mac strings rule sets commentRegEx; automate later uses it to turn comments
            // in boundaries into unit comments.
            commentRegEx = "/\\*.+?\\*/";
            String s = "((\\A\\s*|\";\\s+)(/\\*.+?\\*/\\s+)*.+?=[ ]*\")+|\";\\s*\\z";
            segmentPropsText(translatableText, s);
        } else if (formatName.equals("String resource header (*.loc)")) {
            String s = "\\A.+?=\\s*|$[^=]+?=\\s*|\\s*\\z";
            segmentPropsText(translatableText, s);
        } else if (formatName.startsWith("Text")) {
            //no segmentation
            String s = "";
            segmentText(translatableText, s);
        } else {
            String s = AppPreferences.segFormat;
            segmentText(translatableText, s);
        }

        // By default the segmentation starts at the beginning of the translatable's range.
        currentPosition = startPosition;

        //resume from the stored position
        //in alignment mode get startposition from alignment data
        int lpos = -1;
        // Alignment resumes from the alignment position, and normal work from the last stored
        // position.
        if (align) {
            lpos = project.getAlignmentPosition();
        } else {
            lpos = project.getLastPosition();
        }
        // A stored position is used only when it lies past startPosition and the range runs to the
        // end of the text. Example: range 0..500 on 500 characters with a stored 120 resumes at
        // 120, but range 0..300 on the same text starts at 0.
        if (lpos > startPosition && endPosition == translatableText.length() && lpos > 0) {
            currentPosition = lpos;
        }
    }

    /**
     * Variant for formatted text: boundaries between pieces are gathered in bounds and written in
     * front of the next non-empty piece as an <x id="..."/> tag, with XML entities resolved.
     */
    private String selectUncleanSegment(int from) {
        if (currentPosition >= endPosition) {
            // At the end the source pane is cleared before null is returned.
            setSource("", false);
            return null;
        }

        String segment = null;
        int ifrom = from;

        while (matcher.find(ifrom)) {

            String newBounds = matcher.group();

            int start = matcher.start();
            int end = matcher.end();

            // The piece runs from ifrom, which moves to each match end, so adjacent boundaries
            // with nothing between them give empty pieces.
            segment = translatableText.substring(ifrom, start);
            currentPosition = end;

            ifrom = end;
            indexPosition = from;
            // An empty piece adds its boundary to the bounds gathered so far, so they all end up
            // in the next tag.
            if (segment.length() == 0) {
                //update bounds
                bounds = bounds + newBounds;
            } else {
                // The gathered bounds become the leading tag, and the boundary just found starts
                // the next group.
                if (bounds != null) {
                    String xmlbounds = XMLHelper.resolveXMLEntities(bounds);
                    segment = "<x id=\"" + xmlbounds + "\"/>" + segment;
                    bounds = newBounds;
                }
                break;
            }
        }

        // When the search reached the end of the input, the rest of the text after currentPosition
        // is added to the bounds as a closing tag, and the position jumps to the end of the text.
        if (matcher.hitEnd()) {
            String s = "";
            if (currentPosition != -1 && currentPosition < translatableText.length()) {
                s = translatableText.substring(currentPosition);
            }
            currentPosition = translatableText.length();
            String xmlbounds = XMLHelper.resolveXMLEntities(bounds + s);
            if (segment != null) {
                segment = segment + "<x id=\"" + xmlbounds + "\"/>";
            } else {
                segment = "<x id=\"" + xmlbounds + "\"/>";
            }
        }
        return segment;
    }

    /**
     * Returns the text up to the next boundary, for joining a segment across inline tags. Unlike
     * selectSegment it does not sort the previous bounds into firstTag or segBreak, does not count
     * words and does not skip blank text.
     */
    private String appendSegment(int from) {

        if (currentPosition >= endPosition) {
            // Interactive runs clear the source pane at the end; automated runs leave it as it is.
            if (!autoSegmentation) {
                setSource("", false);
            }
            return null;
        }

        String segment = null;
        int ifrom = from;

        // The exception and punctuation handling below works the same way as in selectSegment, so
        // both methods find the same boundaries.
        while (matcher.find(ifrom)) {

            bounds = matcher.group();

            int start = matcher.start();
            int end = matcher.end();

            //no look ahead in matcher so we must mimic it
            if (noPattern != null) {
                int offset = end - ifrom;
                //limit the text checked by the exception matcher
                int maxend = end + 25;
                String subsegment;
                if (maxend < translatableText.length()) {
                    subsegment = translatableText.substring(ifrom, maxend);
                } else {
                    subsegment = translatableText.substring(ifrom, end);
                }
                Matcher noMatcher = noPattern.matcher(subsegment);

                boolean ex = false;
                int noend = -1;
                while (noMatcher.find()) {
                    String b = noMatcher.group();
                    int nostart = noMatcher.start();
                    if (nostart >= offset || b.indexOf("<x") != -1) {
                        break;
                    }
                    noend = noMatcher.end();
                    ex = true;
                }
                if (ex) {
                    ifrom += noend;
                    continue;
                }
            }

            if (!bounds.startsWith("<x") && !noPunctuation) {
                int off = 0;
                for (int i = 0; i < bounds.length(); i++) {
                    char p = bounds.charAt(i);
                    int type = Character.getType(p);
                    if (type == Character.OTHER_PUNCTUATION) {
                        off = i + 1;
                    } else if (Character.isWhitespace(p)) {
                        off = i;
                        break;
                    }
                }
                if (off > 0) {
                    start += off;
                    bounds = bounds.substring(off);
                }
            }

            segment = translatableText.substring(from, start);
            if (!autoSegmentation && translatable != null && segment.length() > 0) {
                translatable.highlightSegment(from, start, segment);
            }

            currentPosition = end;

            // An empty piece means two boundaries next to each other. The recursive result gets
            // the skipped boundary put in front of it so its text is not lost; at the end of the
            // range null is returned as it is.
            if (segment.length() == 0) {
                String pbounds = bounds;
                segment = appendSegment(currentPosition);
                if (pbounds != null && segment != null) {
                    segment = pbounds + segment;
                }
            }
            break;
        }

        return segment;
    }

    /**
     * Extends the segment shown in the source pane with the next segment and shows the joined text
     * with a lookup.
     */
    private void appSourceSegment() {

        // The boundary before the appended segment is saved now, because appendSegment overwrites
        // bounds.
        String nbounds = bounds;
        currentSegment = appendSegment(currentPosition);

        if (currentSegment != null) {
            //pick up xml tags as well
            while (bounds.startsWith("<x id=") && bounds.indexOf("x-break") == -1) {
                // While the boundary is an inline <x id= tag without x-break, the tag and the
                // following segment are joined on, so inline tags never split a segment; a null
                // result ends this at the end of the range.
                String prev = currentSegment + bounds;
                String seg = appendSegment(currentPosition);
                if (seg == null) {
                    break;
                }
                currentSegment = prev + seg;
            }
            //retrieve content from source pane
            try {
                // The new text is added to what the source pane shows now, not to currentSegment.
                Document sdoc = sourcePane.getStyledDocument();
                String prev = sdoc.getText(0, sdoc.getLength());

                // The joint is the saved boundary, plus a space or a newline when the target text
                // ends with one. Example: pane "Hello.", boundary " ", target ending in " " and
                // next "World." gives "Hello.  World.".
                if (nbounds != null && prev.length() > 0) {
                    Document tdoc = targetPane.getStyledDocument();
                    String t = tdoc.getText(0, tdoc.getLength());
                    if (t.endsWith(" ")) {
                        prev = prev + nbounds + " " + currentSegment;
                    } else if (t.endsWith("\n")) {
                        prev = prev + nbounds + "\n" + currentSegment;
                    } else {
                        prev = prev + nbounds + currentSegment;
                    }
                } else {
                    prev = prev + currentSegment;
                }
                // The whole joined text then becomes currentSegment, so nextTU stores it as one
                // unit.
                setSource(prev, AppPreferences.automaticMatching);
                currentSegment = prev;
            } catch (BadLocationException ex) {
                Logger.getLogger(Workflow.class.getName()).log(Level.SEVERE, null, ex);
            }
        } else {
            // No further segment: -1 marks the workflow as finished.
            currentPosition = -1;
        }
    }

    private void setSourceSegment() {

        //jump fully untranslatabe segment
        while (bounds != null && bounds.indexOf("translatable=\"no\"") != -1) {
            // Each call moves past one boundary marked translatable="no", until a boundary without
            // that mark comes or the text ends; the segment chosen here is replaced by the call
            // after the loop.
            currentSegment = selectSegment(currentPosition);
            if (currentSegment == null) {
                break;
            }
        }

        // A null result means the range is exhausted.
        currentSegment = selectSegment(currentPosition);

        if (currentSegment != null) {
            //pick up xml tags as well
            while (bounds.startsWith("<x id=") && bounds.indexOf("x-break") == -1) {
                // Joins inline <x id= tags and the text after them the same way as
                // appSourceSegment does.
                String prev = currentSegment + bounds;
                String seg = appendSegment(currentPosition);
                if (seg == null) {
                    break;
                }
                currentSegment = prev + seg;
            }

            // Shows the segment, and AppPreferences.automaticMatching decides whether setSource
            // runs a lookup.
            setSource(currentSegment, AppPreferences.automaticMatching);

        } else {
            // -1 tells callers that there is no current segment left.
            currentPosition = -1;
        }
    }

    /**
     * Sends the current source text to the resource view for AI translation when there is any,
     * then drops the glossary text.
     */
    private void lookUp() {

        //AI translation
        if (segmentForAI != null && segmentForAI.length() > 0) {
            topui.getResourceView().translateAI(segmentForAI);
        }

        segmentForGlossary = null;
    }

    /**
     * Starts a fresh session word count; totalCount takes the all-source-words value from the
     * XLIFF statistics when both exist and otherwise keeps its previous value.
     */
    private void initCount() {
        wordCount = new WordCount();
        XLIFF xlf = project.getXLIFF();
        if (xlf != null) {
            XliffView view = xlf.getView();
            Statistics stats = view.getStatistics(false);
            if (stats != null) {
                totalCount = stats.allSourceWords;
            }
        }
    }

    /**
     * Counts words of the given text into the session count, except in alignment or while
     * getSegmentsList has set wordCount to null. Languages without word separators use the CJKV
     * counter.
     */
    public void updateCount(String target) {
        if (!align && wordCount != null) {
            if (!AppPreferences.noWordSeparatorSourceLanguage) {
                wordCount.doWordCount(target);
            } else {
                wordCount.doCJKVWordCount(target);
            }
        }
    }

    public WordCount getWordCount() {
        return wordCount;
    }

    /**
     * The project date comes first; the session start text is the fallback.
     */
    public String getStartTime() {
        Date d = project.getDate();
        if (d != null) {
            return d.toString();
        }
        return startTimeSessionString;
    }

    /**
     * Adds the session count to the total from the statistics, so wordCount must be non-null.
     */
    public int getTotalCount() {
        return totalCount + wordCount.getWordCount();
    }

    /**
     * Elapsed time is now minus the start and the pauses, plus the earlier sessions. Words per
     * hour is returned only after a whole hour. Example: 2 h 30 min and 500 words gives 500 / 2.5
     * = 200; under one hour it returns null.
     */
    public String getProjectPace() {
        long now = new Date().getTime();
        long diff = now - (startTimeSession + pauseTimeSession) + lastTimeSessions;
        long diffSeconds = diff / 1000 % 60;
        long diffMinutes = diff / (60 * 1000) % 60;
        long diffHours = diff / (60 * 60 * 1000);

        float seconds = diffSeconds;
        float minutes = diffMinutes;
        float hours = diffHours;

        // With no elapsed time there is no pace, and dividing by zero is avoided.
        if (seconds == 0 && minutes == 0 && hours == 0) {
            return null;
        }

        int wc = wordCount.twords + totalCount;

        if (hours > 0) {
            //hours
            int hwords = (int) (wc / (hours + minutes / 60f + seconds / (60 * 60f)));
            String pace = Integer.toString(hwords);
            return pace;
        }

        return null;
    }

    /**
     * Session-only rates that leave out earlier sessions. It returns {per minute, per hour,
     * totals}. The first two are null unless a price and a currency are set, and the parts are
     * joined with HTML non-breaking spaces.
     */
    public String[] getPace() {
        long now = new Date().getTime();
        long diff = now - (startTimeSession + pauseTimeSession);
        long diffSeconds = diff / 1000 % 60;
        long diffMinutes = diff / (60 * 1000) % 60;
        long diffHours = diff / (60 * 60 * 1000);

        float seconds = diffSeconds;
        float minutes = diffMinutes;
        float hours = diffHours;

        if (seconds == 0 && minutes == 0 && hours == 0) {
            return null;
        }

        // Rates divide by fractional hours. Example: 90 minutes and 300 words gives hours 1,
        // minutes 30 and 300 / 1.5 = 200 words per hour.
        int hwords = (int) (wordCount.twords / (hours + minutes / 60f + seconds / (60 * 60f)));
        int hnowhitechars = (int) (wordCount.tnowhites / (hours + minutes / 60f + seconds / (60 * 60f)));
        int hchars = (int) (wordCount.tcharacters / (hours + minutes / 60f + seconds / (60 * 60f)));

        // The same 90 minutes give 300 / 90 = 3.33 words per minute before wordCount.round is
        // applied.
        float mwords = wordCount.twords / (hours * 60 + minutes + seconds / 60f);
        mwords = wordCount.round(mwords, 1);
        int mnowhitechars = (int) (wordCount.tnowhites / (hours * 60 + minutes + seconds / 60f));
        int mchars = (int) (wordCount.tcharacters / (hours * 60 + minutes + seconds / 60f));

        //price per minute and hour
        String billingMinute = null;
        String billingHour = null;
        // Billing rates need a positive total price and a currency. The hourly rate needs at least
        // one whole hour, and the minute rate needs at least one whole minute.
        if (wordCount.tprice > 0 && wordCount.currency != null) {
            if (hours > 0) {
                float hpprice = wordCount.tprice / (hours + minutes / 60f + seconds / (60 * 60f));
                hpprice = wordCount.round(hpprice, 2);
                String hval = String.valueOf(hpprice);
                billingHour = hval + " " + wordCount.currency;
            }
            if (hours + minutes > 0) {
                float mins = hours * 60 + minutes + seconds / 60f;
                float mpprice = wordCount.tprice / mins;
                mpprice = wordCount.round(mpprice, 2);
                String mval = String.valueOf(mpprice);
                billingMinute = mval + " " + wordCount.currency;
            }
        }

        //return pace values
        String paceTotal = wordCount.twords + " " + wordsName + "&nbsp;&nbsp;" + wordCount.tnowhites + "/" + wordCount.tcharacters + " " + charactersName;
        // Without billing, the per-minute entry is null even though its word and character rates
        // were computed.
        String paceMinute;
        if (billingMinute != null) {
            paceMinute = mwords + " " + wordsName + "&nbsp;&nbsp;" + mnowhitechars + "/" + mchars + " " + charactersName;
            paceMinute = paceMinute + "&nbsp;&nbsp;" + billingMinute;
        } else {
            paceMinute = null;
        }
        String paceHour;
        if (billingHour != null) {
            paceHour = hwords + " " + wordsName + "&nbsp;&nbsp;" + hnowhitechars + "/" + hchars + " " + charactersName;
            paceHour = paceHour + "&nbsp;&nbsp;" + billingHour;
        } else {
            paceHour = null;
        }
        String[] pace = new String[3];
        pace[0] = paceMinute;
        pace[1] = paceHour;
        pace[2] = paceTotal;
        return pace;
    }

    /**
     * Total project time split into days, hours modulo 24, minutes and seconds. Example: 90061000
     * ms gives 1 day 1 hour 1 minute 1 second, with the days part left out when it is 0.
     */
    public String getProjectDuration() {
        long now = new Date().getTime();
        long diff = now - (startTimeSession + pauseTimeSession) + lastTimeSessions;
        long diffSeconds = diff / 1000 % 60;
        long diffMinutes = diff / (60 * 1000) % 60;
        long diffHours = diff / (60 * 60 * 1000) % 24;
        long diffDays = diff / (24 * 60 * 60 * 1000);

        int seconds = (int) diffSeconds;
        int minutes = (int) diffMinutes;
        int hours = (int) diffHours;
        int days = (int) diffDays;

        String d;
        // Values below 2, zero included, take the singular unit name.
        if (days < 2) {
            d = dayName;
        } else {
            d = daysName;
        }

        String h;
        if (hours < 2) {
            h = hourName;
        } else {
            h = hoursName;
        }

        String m;
        if (minutes < 2) {
            m = minuteName;
        } else {
            m = minutesName;
        }

        String s;
        if (days > 0) {
            s = days + " " + d + " " + hours + " " + h + " " + minutes + " " + m + " " + seconds + " " + secondsName;
        } else {
            s = hours + " " + h + " " + minutes + " " + m + " " + seconds + " " + secondsName;
        }

        return s;
    }

    /**
     * Same layout as getProjectDuration, but counts only this session minus its pauses.
     */
    public String getSessionDuration() {
        long now = new Date().getTime();
        long diff = now - (startTimeSession + pauseTimeSession);
        long diffSeconds = diff / 1000 % 60;
        long diffMinutes = diff / (60 * 1000) % 60;
        long diffHours = diff / (60 * 60 * 1000) % 24;
        long diffDays = diff / (24 * 60 * 60 * 1000);

        int seconds = (int) diffSeconds;
        int minutes = (int) diffMinutes;
        int hours = (int) diffHours;
        int days = (int) diffDays;

        String d;
        if (days < 2) {
            d = dayName;
        } else {
            d = daysName;
        }

        String h;
        if (hours < 2) {
            h = hourName;
        } else {
            h = hoursName;
        }

        String m;
        if (minutes < 2) {
            m = minuteName;
        } else {
            m = minutesName;
        }

        String s;
        if (days > 0) {
            s = days + " " + d + " " + hours + " " + h + " " + minutes + " " + m + " " + seconds + " " + secondsName;
        } else {
            s = hours + " " + h + " " + minutes + " " + m + " " + seconds + " " + secondsName;
        }

        return s;
    }

    public int getMode() {
        return mode;
    }

    /**
     * Must be called as pause and resume pairs: resuming adds the time since the stored pause
     * start to the paused total and sets that start back to 0.
     */
    public void pauseSessionTime(boolean pause) {
        Date date = new Date();
        long time = date.getTime();
        if (pause) {
            pauseSessionStart = date.getTime();
        } else {
            long pauseSessionEnd = time - pauseSessionStart;
            pauseTimeSession += pauseSessionEnd;
            pauseSessionStart = 0;
        }
    }

    /**
     * Starts the session clock with no pauses; the project's duration string is read as
     * milliseconds of earlier sessions, and it falls back to 0 when missing or unparseable.
     */
    private void setStartTime() {
        Date date = new Date();
        startTimeSessionString = date.toString();
        startTimeSession = date.getTime();
        pauseTimeSession = 0;
        String s = project.getDuration();
        if (s != null) {
            try {
                lastTimeSessions = Long.parseLong(s);
            } catch (Exception e) {
                e.printStackTrace();
                lastTimeSessions = 0;
            }
        } else {
            lastTimeSessions = 0;
        }
    }

    /**
     * Elapsed milliseconds of all sessions, not counting time paused in this one.
     */
    public long getTotalDuration() {
        long now = new Date().getTime();
        return now - startTimeSession + lastTimeSessions - pauseTimeSession;
    }

    /**
     * Switches to clipboard mode: a clipboard document becomes the translatable and the cursor is
     * reset. Segmentation is set up only when setClipboardSource later receives text.
     */
    private void listenToClipboard() {
        System.out.println("Listening...");
        //simulate opened panel
        translatable = topui.getResourceView().newClipboardDocument(ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("CLIPBOARD"));
        mode = 1;
        firstTag = null;
        bounds = null;
        currentPosition = -1;
        //register with clipboard to collect content
        topui.getResourceView().setClipboardSensitive(true);
        topui.initSession();
    }

    /**
     * Prepares a session from project.mode: modes 0 and 1 segment the document, and mode 3 listens
     * to the clipboard. It returns false, after a dialog where needed, when there is no source, no
     * text, a different skeleton document or no matcher.
     */
    boolean start() {
        int n = project.mode;
        if (n == 0 || n == 1) {

            setTranslatableText();

            // The two failures get different messages, and the translatable is dropped in both.
            if (translatable == null || translatableText == null) {
                if (translatable == null) {
                    JOptionPane.showMessageDialog(topui, ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("NO SOURCE DOCUMENT!"));
                } else {
                    JOptionPane.showMessageDialog(topui, ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("NO TEXT FOR IMPORT IN THE SOURCE DOCUMENT!"));
                }
                translatable = null;
                return false;
            }

            //if no source document is set yet, reference source here
            String href = translatable.getLocation();
            // The first document that starts becomes the project's skeleton reference; a different
            // one is refused unless aligning.
            String hhref = project.getSkeletonReference();
            if (href != null) {
                if (hhref != null) {
                    if (!hhref.equals(href) && !align) {
                        JOptionPane.showMessageDialog(topui, ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("THE SOURCE DOCUMENT IS ALREADY SET!"));
                        return false;
                    }
                } else {
                    project.setSkeletonReference(href);
                }
            }

            // Clears the cursor state so that the first selectSegment call has no previous
            // boundary.
            mode = 0;
            //initiate workflow
            firstTag = null;
            bounds = null;
            currentSegment = null;
            prepareSegmentation();
            // matcher stays null only if no segmentation was ever built, for example when the very
            // first pattern failed to compile.
            if (matcher == null) {
                currentPosition = -1;
                return false;
            }
        } else if (n == 3) {
            listenToClipboard();
        }
        // Runs for every mode, including ones that prepare no segmentation.
        indexPosition = 0;
        targetPane.requestFocusInWindow();
        return true;
    }

    /**
     * Loads clipboard text into the clipboard document and segments it. This works only while that
     * document is the translatable and no segmentation is active, that is while currentPosition is
     * -1.
     */
    public boolean setClipboardSource(String source) {
        if (source == null) {
            return false;
        }
        //check translatable
        if (translatable instanceof TextDocument && currentPosition == -1) {
            // The document's whole content is replaced with the clipboard text before the
            // segmenter reads it back.
            TextDocument tr = (TextDocument) translatable;
            Document doc = tr.getDocument();
            try {
                int len = doc.getLength();
                if (len > 0) {
                    doc.remove(0, len);
                }
                doc.insertString(0, source, null);
            } catch (BadLocationException ex) {
                Logger.getLogger(ResourceView.class.getName()).log(Level.SEVERE, null, ex);
            }
            //set source
            sourcePane.setCaretPosition(0);
            targetPane.setText("");
            setTranslatableText();
            bounds = null;
            currentSegment = null;
            // Segmentation restarts at the start of the range, without resuming a stored position.
            currentPosition = startPosition;
            indexPosition = 0;
            //prepare segmentation
            segmentText(translatableText, "");
            // segmentText sets the position back to -1 on a pattern error, so the return value
            // shows whether segmentation was set up.
            return currentPosition != -1;
        }
        return false;
    }

    /**
     * Tag entries {number, tag text} from the last findPlaceablesAndTags call.
     */
    public List getTags() {
        return tlist;
    }

    public List getPlaceables() {
        // Entries are Object[]{Integer position, key}. The list is sorted once after each
        // findPlaceablesAndTags call, by ascending position.
        if (sortPlaceables && plist != null && plist.size() > 0) {
            sortPlaceables = false;
            Collections.sort(plist, new Comparator() {

                @Override
                public int compare(Object o1, Object o2) {
                    Object[] a1 = (Object[]) o1;
                    Object[] a2 = (Object[]) o2;
                    int i1 = (Integer) a1[0];
                    int i2 = (Integer) a2[0];
                    if (i1 < i2) {
                        return -1;
                    } else if (i1 == i2) {
                        // At the same position the longer key comes first; otherwise the order is
                        // left as the comparator returns it.
                        String key1 = a1[1].toString();
                        String key2 = a2[1].toString();
                        if (key1.length() > key2.length()) {
                            return -1;
                        } else {
                            return 1;
                        }
                    }
                    return 1;
                }
            });
        }
        return plist;
    }

    //add validated string to master list
    public void addStringToPlaceables(String pl) {
        // Adds the text to the master placeables set and then saves it.
        Placeables.addPlaceable(pl);
        Placeables.savePlaceables(pl);
    }

    /**
     * Inserts s into doc and returns its plain text. Each tag match becomes a styled element whose
     * component is a numbered label, and tags with equiv-text add that text to the result. Offsets
     * in s are used as offsets in doc, so doc must be empty.
     */
    private String markSourceTags(StyledDocument doc, String s) {

        //array for tags obtained from segment
        segmentTags = new String[20];
        // segmentTags holds the first 20 tags of the segment; later ones are left out.
        int arrIndex = 0;
        StringBuilder content = new StringBuilder();
        try {
            Font font = sourcePane.getFont();
            Style style = doc.getStyle("");
            Style nstyle = doc.getStyle("Tags");
            Pattern tags;
            // The pattern choice must match findPlaceablesAndTags, so that the label numbers line
            // up with the tag list.
            if (AppPreferences.mergeNeighboringTags) {
                tags = XMLHelper.getTagGroupPattern();
            } else {
                tags = XMLHelper.getTagsPattern();
            }
            Matcher ma = tags.matcher(s);
            boolean spaceTag = false;
            boolean hideFormat = false;

            String format = null;
            int st = -1;
            int en = 0;
            int tagNo = 0;
            //check if we need to display format from first tag
            if (AppPreferences.projectType == 3) {
                if (AppPreferences.hideBoundaryTags) {
                    format = project.getTagsFormat(null);
                }
            }
            // en is the end of the previous match, so con is the text between two tags.
            while (ma.find()) {
                st = ma.start();
                if (st >= en) {
                    String con = s.substring(en, st);
                    if (con.length() > 0) {
                        // In project type 1 a space is put before each text piece unless one is
                        // already there. Example: "Hello<b/>world" returns " Hello world".
                        if (AppPreferences.projectType == 1) {
                            if (spaceTag || con.startsWith(" ")) {
                                content.append(con);
                            } else {
                                content.append(" ").append(con);
                            }
                            if (con.endsWith(" ")) {
                                spaceTag = true;
                            } else {
                                spaceTag = false;
                            }
                        } else {
                            content.append(con);
                        }
                    }
                    String group = ma.group();
                    // Only matches in angle brackets are tags; any other match adds one space to
                    // the returned text, and the matched text itself is not put into the document.
                    if (group.startsWith("<") && group.endsWith(">")) {
                        boolean nontranslatableTag = false;
                        //test for nontranslatable tag
                        if (group.indexOf("xntr") != -1) {
                            nontranslatableTag = true;
                            hideFormat = true;
                        }
                        //append the equivalent text of the tag
                        int i = group.indexOf("equiv-text=\"");
                        // 12 is the length of equiv-text=", so i points at the value and j at its
                        // closing quote.
                        if (i != -1) {
                            i = i + 12;
                            int j = group.indexOf("\"", i);
                            if (j != -1) {
                                String br = group.substring(i, j);
                                content.append(br);
                            }
                        }
                        tagNo += 1;
                        String sid = Integer.toString(tagNo);
                        if (sid != null) {
                            // In project type 3 a lock= attribute adds "L" to the label.
                            if (AppPreferences.projectType == 3 && group.indexOf("lock=") != -1) {
                                sid = sid + "L";
                            }
                            if (!AppPreferences.hideTagDetails) {
                                String n = project.getTagsXML(group, true);
                                if (n != null && n.length() > 0) {
                                    sid = sid + " " + n;
                                }
                            }
                            JLabel label = new JLabel(sid);
                            label.setHorizontalTextPosition(SwingConstants.CENTER);
                            label.setOpaque(false);
                            int fsize;
                            // With hideAllTags set, labels get font size 0 and no border.
                            if (!AppPreferences.hideAllTags) {
                                label.setBorder(BorderFactory.createEmptyBorder(0, 1, 0, 1));
                                fsize = AppPreferences.tagsfontsize;
                            } else {
                                label.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
                                fsize = 0;
                            }
                            Font f = font.deriveFont(Font.BOLD, fsize);
                            label.setFont(f);
                            if (!nontranslatableTag) {
                                label.setForeground(new Color(AppPreferences.tagColor));
                            } else {
                                label.setForeground(new Color(AppPreferences.placeablesColor));
                            }
                            // The shared Tags style gets this tag's label just before the tag is
                            // inserted, so each tag gets its own label.
                            StyleConstants.setComponent(nstyle, label);
                        }
                        if (AppPreferences.projectType == 0) {
                            format = (String) formatMap.get(tagNo - 1);
                        }
                        // The text before the tag goes first, so that st is a valid offset when
                        // the tag is inserted.
                        doc.insertString(en, con, style);
                        doc.insertString(st, group, nstyle);
                        //remember up to 20 tags of the segment
                        if (arrIndex < 20) {
                            segmentTags[arrIndex] = group;
                            arrIndex++;
                        }

                        if (AppPreferences.projectType == 3) {
                            format = project.getTagsFormat(group);
                        }
                    } else {
                        content.append(" ");
                        doc.insertString(en, con, style);
                    }
                }
                en = ma.end();
            }
            // With no match the whole string is inserted and returned unchanged.
            if (st == -1) {
                //no tags found
                if (AppPreferences.projectType == 0) {
                    format = (String) formatMap.get(tagNo);
                }
                doc.insertString(en, s, style);
                content.append(s);
            } else {
                //text after the last tag
                if (en > 0 && en < s.length()) {
                    // Text after the last tag is inserted only when some remains.
                    String con = s.substring(en);
                    if (AppPreferences.projectType == 1) {
                        if (spaceTag || con.startsWith(" ")) {
                            content.append(con);
                        } else {
                            content.append(" ").append(con);
                        }
                    } else {
                        content.append(con);
                    }

                    if (AppPreferences.projectType == 0) {
                        format = (String) formatMap.get(tagNo);
                    }

                    doc.insertString(en, con, style);
                }
            }
        } catch (BadLocationException ex) {
            ex.printStackTrace();
        }
        return content.toString();
    }

    /**
     * Renders target text like markSourceTags and also reads custom tags and tracked-change tags.
     * Text inside tracked additions or deletions gets the Added or Deleted style. Offsets assume
     * doc is empty, and the returned string is the plain text.
     */
    public String markTargetTags(StyledDocument doc, String s) {

        StringBuilder content = new StringBuilder();
        try {
            Font font = targetPane.getFont();
            // The notags property is set during insertion and removed afterwards, on the
            // BadLocationException path too.
            doc.putProperty("notags", true);
            Style nstyle = doc.getStyle("");
            Style tstyle = doc.getStyle("Tags");
            Style astyle = doc.getStyle("Added");
            Style dstyle = doc.getStyle("Deleted");
            Pattern tags;
            if (AppPreferences.mergeNeighboringTags) {
                tags = XMLHelper.getTagGroupAndCustomTagsPattern();
            } else {
                tags = XMLHelper.getTagsAndCustomTagsPattern();
            }
            boolean spaceTag = false;
            boolean added = false;
            boolean deleted = false;
            String endTrackTag = null;
            Matcher ma = tags.matcher(s);
            int st = -1;
            int en = 0;
            int tagNo = 0;
            while (ma.find()) {
                Style style;
                // The style comes from the tracked-change state left by the previous tag, so the
                // text inside a change is marked.
                if (added) {
                    style = astyle;
                } else if (deleted) {
                    style = dstyle;
                } else {
                    style = nstyle;
                }
                st = ma.start();
                boolean trackTagStart = false;
                boolean trackTagEnd = false;
                boolean locked = false;
                if (st >= en) {
                    String con = s.substring(en, st);
                    // The project type 1 spacing works as in markSourceTags.
                    if (AppPreferences.projectType == 1) {
                        if (spaceTag || con.startsWith(" ")) {
                            content.append(con);
                        } else {
                            content.append(" ").append(con);
                        }
                        if (con.endsWith(" ")) {
                            spaceTag = true;
                        } else {
                            spaceTag = false;
                        }
                    } else {
                        content.append(con);
                    }
                    String group = ma.group();
                    boolean nontranslatableTag = false, endTag = false;
                    //test for nontranslatable tag
                    if (group.indexOf("xntr") != -1) {
                        nontranslatableTag = true;
                    }
                    String sid;
                    // A " track=" attribute with deleted or added starts a tracked change. The
                    // closing tag is built from the name before the attribute, so <span
                    // track="added"> expects </span>.
                    int i = group.indexOf(" track=");
                    if (i != -1 && group.indexOf("deleted", i) != -1) {
                        sid = "-";
                        deleted = true;
                        trackTagStart = true;
                        endTrackTag = "</" + group.substring(1, i) + ">";
                    } else if (i != -1 && group.indexOf("added", i) != -1) {
                        sid = "+";
                        added = true;
                        trackTagStart = true;
                        endTrackTag = "</" + group.substring(1, i) + ">";
                    } else if (group.endsWith("mark>")) {
                        sid = "m";
                        if (group.startsWith("</")) {
                            endTag = true;
                        }
                    } else if (group.endsWith("sub>")) {
                        sid = "s";
                        if (group.startsWith("</")) {
                            endTag = true;
                        }
                    } else if (group.endsWith("sup>")) {
                        sid = "r";
                        if (group.startsWith("</")) {
                            endTag = true;
                        }
                    } else if (group.endsWith("b>")) {
                        sid = "b";
                        if (group.startsWith("</")) {
                            endTag = true;
                        }
                    } else if (group.endsWith("i>")) {
                        sid = "i";
                        if (group.startsWith("</")) {
                            endTag = true;
                        }
                    } else if (group.endsWith("u>")) {
                        sid = "u";
                        if (group.startsWith("</")) {
                            endTag = true;
                        }
                    } else if (added && endTrackTag.equals(group)) {
                        sid = "+";
                        endTag = true;
                        added = false;
                        trackTagEnd = true;
                        endTrackTag = null;
                    } else if (deleted && endTrackTag.equals(group)) {
                        sid = "-";
                        endTag = true;
                        deleted = false;
                        trackTagEnd = true;
                        endTrackTag = null;
                    } else {
                        // Every other tag is numbered in order, as in the source pane.
                        tagNo = tagNo + 1;
                        sid = Integer.toString(tagNo);
                        if (AppPreferences.projectType == 3 && group.indexOf("lock=") != -1) {
                            locked = true;
                            sid = sid + "L";
                        }
                        if (!AppPreferences.hideTagDetails) {
                            String n = project.getTagsXML(group, false);
                            if (n != null && n.length() > 0) {
                                sid = sid + " " + n;
                            }
                        }
                    }
                    //insert content first, then insert label with group
                    doc.insertString(en, con, style);

                    // The label's track client property marks it as the start or end of a change,
                    // or as lying inside an added or deleted run.
                    if (sid != null) {
                        JLabel label = new JLabel(sid);
                        if (trackTagStart) {
                            label.putClientProperty("track", "start");
                        } else if (trackTagEnd) {
                            label.putClientProperty("track", "end");
                        } else if (added) {
                            label.putClientProperty("track", "added");
                        } else if (deleted) {
                            label.putClientProperty("track", "deleted");
                        }
                        label.setBorder(BorderFactory.createEmptyBorder(0, 1, 0, 1));
                        label.setHorizontalTextPosition(SwingConstants.CENTER);
                        label.setOpaque(false);
                        int fsize = AppPreferences.tagsfontsize;
                        Font f;
                        if (endTag) {
                            f = font.deriveFont(Font.BOLD | Font.ITALIC, fsize);
                        } else {
                            f = font.deriveFont(Font.BOLD, fsize);
                        }
                        label.setFont(f);
                        if (!nontranslatableTag) {
                            label.setForeground(new Color(AppPreferences.tagColor));
                        } else {
                            label.setForeground(new Color(AppPreferences.placeablesColor));
                        }
                        StyleConstants.setComponent(tstyle, label);
                        doc.insertString(st, group, tstyle);
                    } else {
                        doc.insertString(st, group, tstyle);
                    }
                }
                en = ma.end();
            }
            // With no tags the text goes in with no attributes and is returned unchanged.
            if (st == -1) {
                //no tags found
                doc.insertString(0, s, null);
                content.append(s);
            } else {
                //text after the last tag
                if (en > 0 && en < s.length()) {
                    Style style;
                    if (added) {
                        style = astyle;
                    } else if (deleted) {
                        style = dstyle;
                    } else {
                        style = nstyle;
                    }
                    String con = s.substring(en);
                    doc.insertString(en, con, style);
                    if (AppPreferences.projectType == 1) {
                        if (spaceTag || con.startsWith(" ")) {
                            content.append(con);
                        } else {
                            content.append(" ").append(con);
                        }
                    } else {
                        content.append(con);
                    }
                }
            }

            doc.putProperty("notags", null);
        } catch (BadLocationException ex) {
            ex.printStackTrace();
            doc.putProperty("notags", null);
        }
        return content.toString();
    }

    /**
     * Highlights in the source pane every case-insensitive match of each history entry, moving
     * past each match so that matches do not overlap.
     */
    private void findHistoryEntries() {
        LinkedHashMap emap = topui.getSourceView().getHistoryMap();
        if (emap != null) {
            Set elist = emap.keySet();
            try {
                Iterator it = elist.iterator();
                while (it.hasNext()) {
                    String object = (String) it.next();
                    object = object.substring(0, object.length()).toLowerCase();
                    StyledDocument doc = (StyledDocument) sourcePane.getDocument();
                    int len = doc.getLength();
                    // The pane text is read again for each entry.
                    String seg = doc.getText(0, len).toLowerCase();
                    int i = 0;
                    int ind = seg.indexOf(object, i);
                    while (ind != -1) {
                        Style style = doc.getStyle("highlight");
                        doc.setCharacterAttributes(ind, object.length(), style, true);
                        i = ind + object.length();
                        ind = seg.indexOf(object, i);
                    }
                }
            } catch (BadLocationException ex) {
                Logger.getLogger(Workflow.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * True when some entry in plist has the key as its second element.
     */
    public boolean hasPlaceableInSegment(String key) {
        Iterator iterator = plist.iterator();
        while (iterator.hasNext()) {
            Object[] next = (Object[]) iterator.next();
            String p = next[1].toString();
            if (p.equals(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks the saved master set first, then whether the pattern stored for the key matches the
     * key itself.
     */
    public boolean hasPlaceableInAll(String key) {
        //check master list
        Set set = Placeables.getPlaceablesSet();
        if (set.contains(key)) {
            return true;
        }

        //check pattern if set
        Pattern p = Placeables.getPlaceablePattern(key);
        if (p != null) {
            Matcher m = p.matcher(key);
            if (m.find()) {
                return true;
            }
        }
        return false;
    }

    private void markNontranslatablePositions(int start, int end) {
        // Sets the flags in [start, end) only when both bounds lie below the array length.
        if (translatables != null && start < translatables.length && end < translatables.length) {
            for (int i = start; i < end; i++) {
                translatables[i] = true;
            }
        }
    }

    //collect the tags of the source segment
    void findPlaceablesAndTags() {
        // Resets placeable masking and the per-segment lists, then scans the source pane's text.
        // Tag positions are flagged as not translatable, and each tag is stored in tlist as
        // {number, tag}, numbered from 1 in order of appearance like the source labels.
        try {
            //reset placeable masking
            Placeables.resetMasking();
            //clear the list of segment placeables
            Placeables.clearCurrentPlaceables();

            //clear placeables and tags from last segment/document
            plist.clear();
            pmap.clear();
            tlist.clear();
            //request sorting
            sortPlaceables = true;

            StyledDocument doc = (StyledDocument) sourcePane.getDocument();
            int len = doc.getLength();
            String seg = doc.getText(0, len);

            // The flags are reallocated for each segment to match the current pane text length.
            translatables = new boolean[seg.length()];

            Pattern tags;
            if (AppPreferences.mergeNeighboringTags) {
                tags = XMLHelper.getTagGroupPattern();
            } else {
                tags = XMLHelper.getTagsPattern();
            }

            Matcher m = tags.matcher(seg);
            int tagNo = 0;
            int fstart = 0, fend = 0;
            while (m.find()) {
                int start = m.start();
                int end = m.end();
                //mark tag positions as non-translatable
                markNontranslatablePositions(start, end);

                fend = start;
                fstart = end;
                String place = m.group();

                Object[] o = new Object[2];
                // Only matches in angle brackets are numbered and listed as tags.
                if (place.startsWith("<") && place.endsWith(">")) {
                    tagNo += 1;
                    o[0] = tagNo;
                    o[1] = place; //insert tag
                    tlist.add(o);
                }
            }
        } catch (BadLocationException ex) {
            Logger.getLogger(Workflow.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Selects the next segment together with its inline tags for automatic alignment, without
     * touching the panes; null means the end.
     */
    String autoAlign() {

        currentSegment = selectSegment(currentPosition);

        //pick up xml tags as well
        if (currentSegment != null) {
            while (bounds.startsWith("<x id=") && bounds.indexOf("x-break") == -1) {
                String prev = currentSegment + bounds;
                String seg = appendSegment(currentPosition);
                if (seg == null) {
                    break;
                }
                currentSegment = prev + seg;
            }
        }
        return currentSegment;
    }

    String getCurrentSegment() {
        return currentSegment;
    }

    /**
     * Stores the segment's start and length, widened to include the leading tag. Example: index
     * 40, tag of 8 characters and segment of 20 give position 32 and length 28.
     */
    void setAlignmentPosition() {
        if (currentSegment != null) {
            int flen = 0;
            if (firstTag != null) {
                flen = firstTag.length();
            }
            project.setAlignmentPosition(indexPosition - flen, currentSegment.length() + flen, segBreak);
        }
    }

    /**
     * Moves to the next segment for manual alignment and puts its raw text into the source pane,
     * with no tag labels and no lookup.
     */
    void align() {

        //jump fully untranslatabe segment
        while (bounds != null && bounds.indexOf("translatable=\"no\"") != -1) {
            currentSegment = selectSegment(currentPosition);
            if (currentSegment == null) {
                break;
            }
        }

        currentSegment = selectSegment(currentPosition);

        if (currentSegment != null) {
            //pick up xml tags as well
            while (bounds.startsWith("<x id=") && bounds.indexOf("x-break") == -1) {
                String prev = currentSegment + bounds;
                String seg = appendSegment(currentPosition);
                if (seg == null) {
                    break;
                }
                currentSegment = prev + seg;
            }
            try {
                // The pane gets the segment text as it is, so the tags show as plain text.
                Document sdoc = sourcePane.getStyledDocument();
                int len = sdoc.getLength();
                if (len > 0) {
                    sdoc.remove(0, len);
                }
                sdoc.insertString(0, currentSegment, null);
                sourcePane.setCaretPosition(0);
            } catch (BadLocationException ex) {
                Logger.getLogger(Workflow.class.getName()).log(Level.SEVERE, null, ex);
            }

        }
    }

    boolean tagBreak = false;

    /**
     * Creates a translation unit for every remaining segment with no user input, until
     * selectSegment returns null. A segment already shown is stored first.
     */
    void automate() {

        if (translatable == null) {
            JOptionPane.showMessageDialog(topui, ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("NO SOURCE DOCUMENT!"));
            return;
        }

        // When a segment is already shown, the first pass stores it instead of selecting a new
        // one.
        boolean ready = true;
        if (currentSegment != null) {
            //get the previously handled segment in
            ready = false;
        }

        boolean propagationSuspend = false;
        Pattern commentPattern = null;
        // Comments are looked for only when the format set commentRegEx.
        if (commentRegEx != null) {
            commentPattern = Pattern.compile(commentRegEx);
        }

        // Stops highlighting and pane clearing in the selectors during the run.
        autoSegmentation = true;
        while (true) {
            //check for embedded comments
            String comment = null;
            // The boundary before the segment may hold a comment; when there are several matches,
            // the last one wins.
            if (commentPattern != null && bounds != null) {
                Matcher m = commentPattern.matcher(bounds);
                while (m.find()) {
                    comment = m.group();
                }
            }
            //jump fully untranslatabe segment
            while (bounds != null && bounds.indexOf("translatable=\"no\"") != -1) {
                currentSegment = selectSegment(currentPosition);
                if (currentSegment == null) {
                    break;
                }
            }

            if (ready) {
                currentSegment = selectSegment(currentPosition);
            } else {
                ready = true;
            }
            // At the end the comments are cleared and automatic mode ends; the -1 position tells
            // callers that the document is done.
            if (currentSegment == null) {
                currentPosition = -1;
                if (commentsMap != null) {
                    commentsMap.clear();
                }
                autoSegmentation = false;
                if (propagationSuspend) {
                    AppPreferences.propagate = true;
                }
                return;
            }

            StringBuilder query = new StringBuilder(currentSegment);
            //pick up xml tags as well if not separated by tab markers
            while (bounds.startsWith("<x id=") && bounds.indexOf("x-break") == -1) {
                // query collects the segment text with each inline tag's equiv-text, while
                // currentSegment keeps the tags themselves.
                int i = bounds.indexOf("equiv-text=\"");
                if (i != -1) {
                    i = i + 12;
                    int j = bounds.indexOf("\"", i);
                    if (j != -1) {
                        String br = bounds.substring(i, j);
                        query.append(br);
                    }
                }
                String prev = currentSegment + bounds;
                String seg = appendSegment(currentPosition);
                if (seg == null) {
                    break;
                }
                query.append(seg);
                currentSegment = prev + seg;
            }
            project.prepareTransUnit();

            String key;
            String value = null;

            //the index set by selectSegment may be preceded by a formatting tag
            String stag = "", ttag = "";
            int flen = 0;
            // The index excludes a leading standalone tag, so it is added to key and value and
            // subtracted from the stored position.
            if (firstTag != null) {
                flen = firstTag.length();
                stag = firstTag;
                ttag = firstTag;
            }

            key = currentSegment;
            if (value == null) {
                // The target is a copy of the source when autosource is set, and empty otherwise.
                if (AppPreferences.autosource) {
                    value = currentSegment;
                } else {
                    value = "";
                }
            }

            int len = value.length();
            // Only a non-empty value is word-counted.
            if (len > 0) {
                updateCount(value);
            }
            //save the segment comment in the form of a translation note
            if (commentPattern != null && headBounds != null) {
                // The comment from the text's first boundary is used once, then cleared; without a
                // comment pattern, a comment recorded for the leading tag is taken from
                // commentsMap.
                Matcher m = commentPattern.matcher(headBounds);
                headBounds = null;
                while (m.find()) {
                    comment = m.group();
                }
            } else if (commentsMap != null && stag.length() > 0) {
                comment = (String) commentsMap.get(stag);
            }
            // Unlike nextTU, a unit is created even when the value is empty, with state 0.
            project.createTransUnit(stag + key, ttag + value, segBreak, indexPosition - flen, currentSegment.length() + flen, 0, comment);
        }
    }

    /**
     * Stores what the panes hold as a unit for the current segment, then shows the next segment
     * and puts the focus back on the target pane.
     */
    void nextSegment() {
        //store current segment
        String key = null, value = null;
        try {
            Document sdoc = sourcePane.getStyledDocument();
            int slen = sdoc.getLength();
            key = sdoc.getText(0, slen);
            Document tdoc = targetPane.getStyledDocument();
            int tlen = tdoc.getLength();
            value = tdoc.getText(0, tlen);
        } catch (BadLocationException ex) {
            // If the panes cannot be read, what was read so far is shown again and the workflow
            // does not move on.
            ex.printStackTrace();
            JOptionPane.showMessageDialog(topui, ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("INTERNAL ERROR. TRY THIS SEGMENT AGAIN, PLEASE!"));
            setSource(key, false);
            setTarget(value);
            return;
        }
        if (key == null || value == null) {
            return;
        }
        // Nothing is stored before the first segment is shown.
        if (currentSegment != null) {
            nextTU(key, value);
        }
        if (translatable != null) {
            setSourceSegment();
        }
        targetPane.requestFocusInWindow();
    }

    /**
     * Stores key and value as a unit with the target view's state, adding firstTag and its offset
     * the same way automate does.
     */
    private void nextTU(String key, String value) {
        String stag = "";
        int flen = 0;
        if (firstTag != null) {
            flen = firstTag.length();
            stag = firstTag;
        }
        int len = value.length();
        // An empty target in grid view may be filled from the source when copysource is set.
        if (len == 0 && AppPreferences.gridView != -1) {
            //copy over source
            if (AppPreferences.copysource) {
                value = key;
            }
            if (AppPreferences.chatGPTAutoPilot) {
                targetOut = true;
            }
        } else {
            targetOut = true;
        }

        // The source is counted even when no unit is stored.
        updateCount(key);
        // An empty value stores no unit.
        if (value.length() > 0) {
            project.createTransUnit(stag + key, stag + value, segBreak, indexPosition - flen, currentSegment.length() + flen, targetView.getTUState(), null);
        }
    }

    //update the editor view on the event thread
    private void updateViews() {
        // Runs later on the event dispatch thread: grid view 1 refreshes the segment view, and 0
        // or 2 refresh the content view.
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                if (AppPreferences.gridView == 1) {
                    project.updateSegmentView();
                } else if (AppPreferences.gridView == 0 || AppPreferences.gridView == 2) {
                    project.updateContentView();
                }
            }
        });
    }
    //true while an automated segmentation is running
    boolean autoSegmentation = false;

    //get segments list without updating indices
    public List getSegmentsList() {

        // Lists the remaining segment texts without moving the workflow. The cursor state is saved
        // first and put back when the end is reached, and word counting is off during the listing.
        if (translatable == null) {
            JOptionPane.showMessageDialog(topui, ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("NO SOURCE DOCUMENT!"));
            return null;
        }

        List segments = new ArrayList(100);

        //save indices
        int lposition = currentPosition;
        // Saved because the selectors overwrite these fields; the matcher itself needs no saving,
        // since find(int) resets it.
        int lindex = indexPosition;
        String lsegment = currentSegment;
        String lbounds = bounds;
        String lfirstTag = firstTag;
        String lsegBreak = segBreak;
        //no word count while listing
        WordCount lwordCount = wordCount;
        // With wordCount null, updateCount does nothing, so the listing does not change the
        // counts.
        wordCount = null;

        autoSegmentation = true;

        // A segment already shown becomes the first entry.
        boolean ready = true;
        if (currentSegment != null) {
            //get the previously handled segment in
            ready = false;
        }
        while (true) {

            //jump fully untranslatabe segment
            if (bounds != null && bounds.indexOf("translatable=\"no\"") != -1) {
                // A boundary marked non-translatable is passed over by selecting again and going
                // back to the loop top.
                currentSegment = selectSegment(currentPosition);
                if (currentSegment != null) {
                    continue;
                }
            }

            if (ready) {
                currentSegment = selectSegment(currentPosition);
            } else {
                ready = true;
            }
            // At the end every saved field is put back, so the next nextSegment continues where it
            // was.
            if (currentSegment == null) {
                currentPosition = lposition;
                indexPosition = lindex;
                currentSegment = lsegment;
                bounds = lbounds;
                firstTag = lfirstTag;
                segBreak = lsegBreak;
                wordCount = lwordCount;
                autoSegmentation = false;
                return segments;
            }

            StringBuilder query = new StringBuilder(currentSegment);
            //pick up xml tags as well if not separated by tab markers
            while (bounds.startsWith("<x id=") && bounds.indexOf("x-break") == -1) {
                int i = bounds.indexOf("equiv-text=\"");
                if (i != -1) {
                    i = i + 12;
                    int j = bounds.indexOf("\"", i);
                    if (j != -1) {
                        String br = bounds.substring(i, j);
                        query.append(br);
                    }
                }
                String prev = currentSegment + bounds;
                String seg = appendSegment(currentPosition);
                if (seg == null) {
                    break;
                }
                query.append(seg);
                currentSegment = prev + seg;
            }

            // Entries are the query texts, with equiv-text in place of inline tags.
            String queryString = query.toString();
            segments.add(queryString);
        }
    }

    void startProgress(String m) {
        int min = 0, max = 100;
        // A monitor from 0 to 100 that may appear at once.
        pm = new ProgressMonitor(topui, m, "", min, max);
        pm.setMillisToPopup(0);
        pm.setMillisToDecideToPopup(0);
    }

    /**
     * True when saveCurrentContext has stored a source or a target that is not yet put back.
     */
    boolean hasSegments() {
        if (currentSource == null && currentTarget == null) {
            return false;
        }
        return true;
    }

    public void resetSegments() {
        // Each saved text is put back once, then cleared, so a second call does nothing.
        if (currentSource != null) {
            setSource(currentSource, resetLookup);
            currentSource = null;
            resetLookup = false;
        }
        if (currentTarget != null) {
            setTarget(currentTarget);
            currentTarget = null;
        }
    }

    public void saveCurrentContext() {
        // Takes the plain text of both panes, or "" if reading fails.
        currentSource = getSource();
        currentTarget = getTarget();
    }

    public void setLookupSegments(String m, String g, String aa) {
        // The third argument is not used.
        segmentForAI = m;
        segmentForGlossary = g;
    }

    /**
     * Draws the source pane's current text again with tag labels and collects its tags; an empty
     * pane is left alone.
     */
    public void refreshSourcePane() {
        StyledDocument doc = (StyledDocument) sourcePane.getDocument();
        int len = doc.getLength();
        if (len > 0) {
            //clear map
            if (!AppPreferences.sourceSegmentFormatting) {
                // The format map is kept only when source segment formatting is on.
                formatMap.clear();
            }
            String source = null;
            try {
                // The text is read and then removed, because markSourceTags inserts at offsets
                // that assume an empty document.
                source = doc.getText(0, len);
                doc.remove(0, len);
            } catch (BadLocationException ex) {
                Logger.getLogger(Workflow.class.getName()).log(Level.SEVERE, null, ex);
            }
            if (source != null) {
                //insert with tags
                markSourceTags(doc, source);
                //find placeables
                findPlaceablesAndTags();
            }
        }
    }

    /**
     * Replaces the source pane content with plain text; source must not be null. Non-empty text
     * becomes the AI text, and also the TTS text when ttsLanguage is 0.
     */
    public void setSource(String source, boolean lookup) {
        StyledDocument doc = (StyledDocument) sourcePane.getDocument();
        try {
            int len = doc.getLength();
            if (len > 0) {
                doc.remove(0, len);
            }
            if (source.length() > 0) {
                doc.insertString(0, source, doc.getStyle(""));
            }
        } catch (BadLocationException ex) {
            Logger.getLogger(Workflow.class.getName()).log(Level.SEVERE, null, ex);
        }
        if (source.length() > 0) {
            segmentForAI = source;
            if (AppPreferences.ttsLanguage == 0) {
                segmentForTTS = source;
            }
            sourcePane.setCaretPosition(0);
            // The lookup runs only if the caller asks for it and noLookup is off.
            if (!noLookup && lookup) {
                lookUp();
            }
        } else {
            // An empty source clears the lookup text.
            segmentForAI = "";
            segmentForGlossary = null;
        }
    }

    public void setTarget(String target) {

        // The undo history is reset before the target content is replaced.
        topui.getTargetView().getUndoHandler().resetUndoManager();
        StyledDocument doc = (StyledDocument) targetPane.getDocument();
        if (doc.getLength() > 0) {
            try {
                doc.remove(0, doc.getLength());
            } catch (BadLocationException ex) {
                Logger.getLogger(Workflow.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        // markTargetTags needs an empty document, so the old content is removed first.
        markTargetTags(doc, target);
        targetPane.setCaretPosition(0);
    }

    public String getSource() {
        Document doc = sourcePane.getDocument();
        try {
            // Returns "" when the document cannot be read.
            return doc.getText(0, doc.getLength());
        } catch (BadLocationException ex) {
            Logger.getLogger(Workflow.class.getName()).log(Level.SEVERE, null, ex);
            return "";
        }
    }

    public String getTarget() {
        Document doc = targetPane.getDocument();
        try {
            return doc.getText(0, doc.getLength());
        } catch (BadLocationException ex) {
            Logger.getLogger(Workflow.class.getName()).log(Level.SEVERE, null, ex);
            return "";
        }
    }

    public StyledDocument getTargetDocument() {
        return (StyledDocument) targetPane.getDocument();
    }

    /**
     * Returns the shared boundary matcher that the selectors use.
     */
    public Matcher getSegments() {
        return matcher;
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    public int getEndPosition() {
        return endPosition;
    }
}
