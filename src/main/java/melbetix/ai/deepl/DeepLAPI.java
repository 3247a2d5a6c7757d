/*
 * Calls the DeepL REST service: two GET requests fill caller-supplied collections with the
 * account's glossaries and the language pairs that glossaries support, and a POST translates one
 * segment. Each call re-reads the API key from AppPreferences and stops with an exception if it is
 * empty. Language pairs are kept as upper-case "SRC-TGT" strings, so translateSegment can match
 * the codes from setLanguagePairCodes against both collections before sending a glossary ID. The
 * latest status code, response reader and translation log stay in fields for later calls.
 */
package melbetix.ai.deepl;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.LinkedHashMap;

import melbetix.AppPreferences;
import org.json.JSONArray;
import org.json.JSONObject;
import melbetix.web.Proz;

class DeepLAPI {

	// API URL
	private String SERVICE_URL = System.getProperty("melbetix.deepl.url", "https://api.deepl.com") + "/v2/translate";

	// URL for getting the supported glossary language pairs
	private String SERVICE_GLOSSARY_LANGS_URL = 
			System.getProperty("melbetix.deepl.url", "https://api.deepl.com") + "/v2/glossary-language-pairs";
	
	// URL for getting the glossaries that have been added
	private String SERVICE_GLOSSARIES_URL = System.getProperty("melbetix.deepl.url", "https://api.deepl.com") + "/v3/glossaries";
	
	/**
	 * Each request replaces this reader, so closeConnection closes only the latest one.
	 */
	private BufferedReader input;
	private String APIKey;
	private Proz proz;
	private StringBuilder logBuilder;
	/**
	 * Stored before the body is read, so it is available even when reading an error response
	 * throws.
	 */
	private int statusCode;
	/**
	 * Set through setLanguagePairCodes; translateSegment sends these as-is and joins them with a
	 * hyphen for the glossary lookup, so they must be set first.
	 */
	private String sourceLangCode;
	private String targetLangCode;
	
	// The selected DeepL glossary; may be null
	private DeepLGlossary deepLGlossary;
	
	public void setAPIGlossary(DeepLGlossary deepLGlossary) {
		this.deepLGlossary = deepLGlossary;
	}
	
	/**
	 * Puts one DeepLGlossary per listed glossary into the map, keyed by name, so a later glossary
	 * with the same name replaces the earlier one. Each dictionary becomes an upper-case pair,
	 * e.g. source_lang "de" and target_lang "en" give "DE-EN".
	 */
	public void setAPIGlossaries(LinkedHashMap<String, DeepLGlossary> glossaries)
	throws Exception {
		
		APIKey = AppPreferences.deepLAPIKey;
		if (APIKey == null || APIKey.length() == 0) {
			throw new RuntimeException("Please set DeepL.com API key");
		}
		
		HttpURLConnection con = (HttpURLConnection)new URL(SERVICE_GLOSSARIES_URL).openConnection();
		con.setRequestMethod("GET");
		con.setRequestProperty("Authorization", "DeepL-Auth-Key " + APIKey);
		con.setDoOutput(true);
		statusCode = con.getResponseCode();
		String enc = con.getContentEncoding();
		if (enc == null) {
			enc = "UTF-8";
		}
		
		// Get the response
		InputStream is = con.getInputStream();
		input = new BufferedReader(new InputStreamReader(is, enc));

		// Joins the lines without separators; an empty body leaves the Optional empty and get()
		// throws NoSuchElementException.
		String outputString = input.lines().reduce((a, b) -> a+b).get();	
		JSONObject myjson = new JSONObject(outputString);
		// A response without a glossaries key leaves the map unchanged.
		if (myjson.has("glossaries")) {
			JSONArray jarray1 = myjson.getJSONArray("glossaries");
			for (int i=0; i<jarray1.length(); i++) {
				JSONObject jo = jarray1.getJSONObject(i);
				String name = jo.getString("name");
				String id = jo.getString("glossary_id");
				DeepLGlossary dlg = new DeepLGlossary(name, id);
				JSONArray jarray2 = jo.getJSONArray("dictionaries");
				for (int j=0; j<jarray2.length(); j++) {
					JSONObject jo2 = jarray2.getJSONObject(j);
					String sl = jo2.getString("source_lang");
					String tl = jo2.getString("target_lang");
					dlg.addLanguagePair(sl.toUpperCase() + "-" + tl.toUpperCase());
				}
				glossaries.put(name, dlg);
			}
		}
	}
	
	/**
	 * Adds each pair listed in the response in the same "SRC-TGT" upper-case form used by
	 * DeepLGlossary, so one key can test both.
	 */
	public void setGlossaryLanguagePairs(HashSet supportedGlossaryLangs) throws Exception {
		APIKey = AppPreferences.deepLAPIKey;
		if (APIKey == null || APIKey.length() == 0) {
			throw new RuntimeException("Please set DeepL.com API key");
		}
		
		HttpURLConnection con = (HttpURLConnection)new URL(SERVICE_GLOSSARY_LANGS_URL).openConnection();
		con.setRequestMethod("GET");
		con.setRequestProperty("Authorization", "DeepL-Auth-Key " + APIKey);
		con.setDoOutput(true);
		statusCode = con.getResponseCode();
		String enc = con.getContentEncoding();
		if (enc == null) {
			enc = "UTF-8";
		}
		
		// Get the response
		InputStream is = con.getInputStream();
		input = new BufferedReader(new InputStreamReader(is, enc));

		String outputString = input.lines().reduce((a, b) -> a+b).get();	
		JSONObject myjson = new JSONObject(outputString);
		if (myjson.has("supported_languages")) {
			JSONArray jarray1 = myjson.getJSONArray("supported_languages");
			for (int i=0; i<jarray1.length(); i++) {
				JSONObject jo = jarray1.getJSONObject(i);
				String source = jo.getString("source_lang");
				String target = jo.getString("target_lang");
				supportedGlossaryLangs.add(source.toUpperCase() + "-" + target.toUpperCase());
			}
		}
	}

	public void setLanguagePairCodes(String sourceLang, String targetLang) {
		this.sourceLangCode = sourceLang;
		this.targetLangCode = targetLang;
	}
	
	public String getSourceLanguageCode() {
		return sourceLangCode;
	}

	public String getTargetLanguageCode() {
		return targetLangCode;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public void setProZ(Proz proz) {
		this.proz = proz;
	}

	public Proz getProz() {
		return proz;
	}

	/**
	 * Returns the translated text, or an empty string if no returned translation has text. A
	 * glossary ID is sent only when the pair, e.g. "DE-EN", is in supportedGlossaryLangs and in
	 * the selected glossary.
	 */
	public String translateSegment(String text, HashSet supportedGlossaryLangs) throws Exception {
		
		// Quoting turns the text into a JSON string literal with its quotes, so it can be spliced
		// into the body and reused in the log.
		text = JSONObject.quote(text);
		
		APIKey = AppPreferences.deepLAPIKey;
		if (APIKey == null || APIKey.length() == 0) {
			throw new RuntimeException("Please set DeepL.com API key");
		}
		
		// The DeepL formality options: prefer_more, prefer_less
		// By default the setting is not supplied in the request
		String formality = "";
		// Setting 0, or any value other than 1 or 2, leaves formality empty and the field out of
		// the request.
		if (AppPreferences.deepLAPIFormality == 1) {
			formality = "prefer_more";
		}
		else if (AppPreferences.deepLAPIFormality == 2) {
			formality = "prefer_less";
		}
		
		// Prepare the request body
		StringBuilder sb = new StringBuilder("{\"text\": [");
		sb.append(text);
		sb.append("],\n");
		sb.append("\"source_lang\": \"" + sourceLangCode + "\",");
		sb.append("\n\"target_lang\": \"" + targetLangCode + "\"");
		
		if (deepLGlossary != null) {
			if (supportedGlossaryLangs.contains(sourceLangCode + "-" + targetLangCode) 
					&& deepLGlossary.containsLangPair(sourceLangCode + "-" + targetLangCode)) {
				String glossaryID = deepLGlossary.getID();
				sb.append(",\n\"glossary_id\": \"" + glossaryID + "\"");
			}
		}

		if (formality.length() > 0) {
			sb.append(",\n\"formality\": \"" + formality + "\"");	
		}
		sb.append("}");
		String requestBody = sb.toString();
		
		HttpURLConnection con = (HttpURLConnection)new URL(SERVICE_URL).openConnection();
		con.setRequestMethod("POST");
		con.setRequestProperty("Content-Type", "application/json");
		con.setRequestProperty("Authorization", "DeepL-Auth-Key " + APIKey);
		con.setDoOutput(true);
		// The body has to be written before getResponseCode, which sends the request and reads the
		// reply.
		con.getOutputStream().write(requestBody.getBytes("UTF-8"));

		// Get the response
		statusCode = con.getResponseCode();
		String enc = con.getContentEncoding();
		if (enc == null) {
			enc = "UTF-8";
		}

		InputStream is = con.getInputStream();
		input = new BufferedReader(new InputStreamReader(is, enc));
		String outputString = input.lines().reduce((a, b) -> a+b).get();
		
		JSONObject myjson = new JSONObject(outputString);
		String content = "";	
		JSONArray jarray1 = myjson.getJSONArray("translations");
		// Translations are concatenated in order; isNull is true for a missing or null text, so
		// such entries add nothing.
		for (int i=0; i<jarray1.length(); i++) {
			JSONObject jo = jarray1.getJSONObject(i);
			if (!jo.isNull("text")) {
				content += jo.getString("text");		
			}
		}
		
		int totalTokens = 0;
		
		// Escape the content
		String jsonContent;
		if (content != null && content.length() > 0) {
			jsonContent = JSONObject.quote(content);
		}
		else {
			jsonContent = "\"\"";
		}
		String systemContext = "\"\"";
		String assistantContext = "\"\"";
		
		// Create a log that shows how the translation was constructed
		logBuilder = new StringBuilder();	
		logBuilder.append("\"text_source\": " + text + ", ");
		logBuilder.append("\"content\": " + jsonContent + ", ");
		logBuilder.append("\"content_system\": " + systemContext + ", ");
		logBuilder.append("\"content_assistant\": " + assistantContext + ", ");
		logBuilder.append("\"total_tokens\": \"" + Integer.toString(totalTokens) + "\"");
		
		return content;
	}
	
	/**
	 * @return the API call log
	 */
	public String getCallLog() {
		// Null until a translation has been made on this instance.
		if (logBuilder != null && logBuilder.length() > 0) {
			return logBuilder.toString();
		}
		else {
			return null;
		}
	}

	/**
	 * Errors while closing are printed, not thrown.
	 */
	void closeConnection() {
		try {
			if (input != null) input.close();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
