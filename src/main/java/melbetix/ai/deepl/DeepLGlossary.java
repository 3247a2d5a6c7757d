/*
 * Holds one DeepL glossary's name, ID and the upper-case "SRC-TGT" pairs it covers; DeepLAPI fills
 * the pairs and checks them before sending the ID.
 */
package melbetix.ai.deepl;

import java.util.HashSet;

public class DeepLGlossary {
	private String id;
	private String name;
	// Holds language pairs such as FI-NO and CS-EN
	private HashSet languagePairs;
	
	public DeepLGlossary(String name, String id) {
		this.name = name;
		this.id = id;
		this.languagePairs = new HashSet();
	}
	
	public void addLanguagePair(String langPair) {
		this.languagePairs.add(langPair);
	}	

	public boolean containsLangPair(String langPair) {
		return languagePairs.contains(langPair);
	}

	public String getID() {
		return id;
	}
	
	public String getName() {
		return name;
	}

}
