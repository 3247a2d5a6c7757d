/*
 * Bundles the outputs of one translation lookup: a matches map, an auto-translation string array,
 * a fuzzy-match object array and two integer accuracy scores. The getters return exactly what the
 * constructor received.
 */
package melbetix;

import java.util.Map;

/* Translation result object for auto-translations and
   TM fuzzy matches.
 */
public class TranslationResult {
    private Map matchesMap;
    private String[] aaResult;
    private Object[] fuzzyResult;
    private int aaAccuracy;
    private int contextAccuracy;

    /**
     * The map and arrays are stored by reference, so later changes made by the caller show through
     * the getters.
     */
    public TranslationResult(Map matchesMap, String[] aaResult, Object[] fuzzyResult, 
	int aaAccuracy, int contextAccuracy) {

        this.matchesMap = matchesMap;
	this.aaResult = aaResult;
	this.fuzzyResult = fuzzyResult;      
        this.aaAccuracy = aaAccuracy;
	this.contextAccuracy = contextAccuracy;
    }

    public Map getMatchesMap() {
        return matchesMap;
    }

    public String[] getAAResult() {
	return aaResult;
    }

    public Object[] getFuzzyResult() {
	return fuzzyResult;
    }

    public int getAAAccuracy() {
        return aaAccuracy;
    }

    public int getContextAccuracy() {
	return contextAccuracy;
    }
}
