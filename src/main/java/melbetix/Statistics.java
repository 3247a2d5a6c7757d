package melbetix;

/**
 * Segment, word and character counts of a project, built by XliffView.getStatistics.
 */
public class Statistics {

    public int translatedSegments, translatedWords, translatedCharsNoWhites;
    public long translatedChars;
    public int untranslatedSegments, untranslatedWords, untranslatedCharsNoWhites;
    public long untranslatedChars;
    public int checkedSegments, checkedWords, checkedCharsNoWhites;
    public long checkedChars;
    public int uncheckedSegments, uncheckedWords, uncheckedCharsNoWhites;
    public long uncheckedChars;
    public int approvedSegments, approvedWords, approvedCharsNoWhites;
    public long approvedChars;
    public int rejectedSegments, rejectedWords, rejectedCharsNoWhites;
    public long rejectedChars;
    public int repeatedSegments, repeatedWords, repeatedCharsNoWhites;
    public long repeatedChars;
    /**
     * The all* source counts are the base of every percentage below; the target counts do not
     * enter them.
     */
    public int allSegments, allSourceWords, allSourceCharsNoWhites;
    public long allSourceChars;
    public int allTargetWords, allTargetCharsNoWhites;
    public long allTargetChars;

    /**
     * Shares are of all source words, e.g. 25 of 200 words gives 12.5; with no source words every
     * share is 0 rather than NaN.
     */
    private float percent(int words) {
        return allSourceWords == 0 ? 0f : words * 100f / allSourceWords;
    }

    public float getTranslatedPercent() {
        return percent(translatedWords);
    }

    public float getUntranslatedPercent() {
        return percent(untranslatedWords);
    }

    public float getCheckedPercent() {
        return percent(checkedWords);
    }

    public float getUncheckedPercent() {
        return percent(uncheckedWords);
    }

    public float getApprovedPercent() {
        return percent(approvedWords);
    }

    public float getRejectedPercent() {
        return percent(rejectedWords);
    }

    public float getRepetitionPercent() {
        return percent(repeatedWords);
    }
}
