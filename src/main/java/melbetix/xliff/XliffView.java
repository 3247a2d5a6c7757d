/*
 * Computes word and character statistics for the units of either the current file or all files,
 * filling a new Statistics object on each call. Each unit adds to the totals and then to several
 * independent splits. These are translated versus untranslated, approved or rejected by the
 * target's state, checked or unchecked by the unit's approved attribute, and repeated when its
 * source text appeared earlier in the same call.
 */
package melbetix.xliff;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import melbetix.Statistics;

/**
 * Views of an XLIFF document: its statistics.
 */
public class XliffView {

    private final XLIFF xliff;

    public XliffView(XLIFF xliff) {
        this.xliff = xliff;
    }

    /** Counts the units of the current file (singleDoc) or of all files. */
    public Statistics getStatistics(boolean singleDoc) {
        Statistics st = new Statistics();
        List files = xliff.getFiles();
        if (singleDoc) {
            // For singleDoc only the current file is counted; when there is no current file, every
            // count stays zero.
            files = new java.util.ArrayList();
            if (xliff.getCurrentFile() != null) {
                files.add(xliff.getCurrentFile());
            }
        }
        Set<String> seen = new HashSet<>();
        for (Object f : files) {
            FileBody body = ((XliffFile) f).getBody();
            // Files without a body are skipped.
            if (body == null) {
                continue;
            }
            for (Object o : body.getTransUnits()) {
                XLIFFUnit tu = (XLIFFUnit) o;
                String src = tu.getSourceText();
                String tgt = tu.getTargetText();
                // Source words, non-whitespace characters and all characters are computed once and
                // reused in every split. For example, "Hello  big world" gives 3 words, 13
                // characters without whitespace and 16 characters in all.
                int w = words(src);
                int cnw = src.replaceAll("\\s", "").length();
                int c = src.length();
                st.allSegments++;
                st.allSourceWords += w;
                st.allSourceCharsNoWhites += cnw;
                st.allSourceChars += c;
                st.allTargetWords += words(tgt);
                st.allTargetCharsNoWhites += tgt.replaceAll("\\s", "").length();
                st.allTargetChars += tgt.length();
                // A target that is only whitespace counts as untranslated, yet its words and
                // characters still go into the target totals.
                if (tgt.trim().length() > 0) {
                    st.translatedSegments++;
                    st.translatedWords += w;
                    st.translatedCharsNoWhites += cnw;
                    st.translatedChars += c;
                } else {
                    st.untranslatedSegments++;
                    st.untranslatedWords += w;
                    st.untranslatedCharsNoWhites += cnw;
                    st.untranslatedChars += c;
                }
                // Units without a target, or with any other state, fall into neither the approved
                // nor the rejected split.
                String state = tu.getTarget() != null ? tu.getTarget().getAttribute("state") : null;
                if ("signed-off".equals(state) || "final".equals(state)) {
                    st.approvedSegments++;
                    st.approvedWords += w;
                    st.approvedCharsNoWhites += cnw;
                    st.approvedChars += c;
                } else if ("needs-review-translation".equals(state)) {
                    st.rejectedSegments++;
                    st.rejectedWords += w;
                    st.rejectedCharsNoWhites += cnw;
                    st.rejectedChars += c;
                }
                if ("yes".equals(tu.getAttribute("approved"))) {
                    st.checkedSegments++;
                    st.checkedWords += w;
                    st.checkedCharsNoWhites += cnw;
                    st.checkedChars += c;
                } else {
                    st.uncheckedSegments++;
                    st.uncheckedWords += w;
                    st.uncheckedCharsNoWhites += cnw;
                    st.uncheckedChars += c;
                }
                // The first occurrence of a source text is not counted; each later identical one
                // is, across all files in the call. The match is exact, including case and
                // spacing.
                if (!seen.add(src)) {
                    st.repeatedSegments++;
                    st.repeatedWords += w;
                    st.repeatedCharsNoWhites += cnw;
                    st.repeatedChars += c;
                }
            }
        }
        return st;
    }

    private static int words(String s) {
        String t = s.trim();
        // Splits on runs of whitespace after trimming, so "  a b " gives 2 and a blank string
        // gives 0.
        return t.isEmpty() ? 0 : t.split("\\s+").length;
    }

    /** The view type changed; nothing in this program shows the units grid. */
    public void viewTypeChanged() {
    }
}
