/*
 * Sends text, audio or image requests to an OpenAI-style chat-completions endpoint and returns the
 * reply text. Each request body is built by hand as a JSON string, with every user value escaped
 * through JSONObject.quote. `chat` and `processImage` can instead hand the finished body to the
 * `Proz` object when the model preference names that relay and the relay is connected. Direct
 * calls POST with a bearer key, read the first choice and add `usage.total_tokens` to a shared
 * counter. Per-instance state (last reader, call log, status code, audio data) should be read
 * after a call, and `closeConnection` releases the last reader.
 */
package melbetix.ai.chatgpt;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

class ChatGPTAPI {
	/**
	 * The base URL can be overridden with the system property melbetix.openai.url, and the
	 * chat-completions path is always appended to it.
	 */
	private String SERVICE_URL = System.getProperty("melbetix.openai.url", "https://api.openai.com") + "/v1/chat/completions";
	/**
	 * Reader over the most recent direct HTTP response, kept so that closeConnection can close it
	 * after the call returns.
	 */
	private BufferedReader input;
	private String APIKey = "";
	private melbetix.web.Proz proz;
	/**
	 * JSON fragment without enclosing braces describing the last direct chat or image call; it is
	 * set to null on the relay path so getCallLog then returns null.
	 */
	private StringBuilder logBuilder;
	/**
	 * Base64 audio from the last speak reply, or null when that reply carried none.
	 */
	private String audioData;
	/**
	 * Stays -1 until a direct chat or processImage call reads a response code; speak never updates
	 * it.
	 */
	private int statusCode = -1;
	
	public int getStatusCode() {
		return statusCode;
	}
	public void setProZ(melbetix.web.Proz p) {
		proz = p;
	}
	
	public melbetix.web.Proz getProz() {
		return proz;
	}
	
	public String getAudioData() {
		return audioData;
	}
	
	/**
	 * `base64` is WAV audio sent as input_audio, `prompt` is an optional text part, and `mode`
	 * picks the prepended history: 0 uses the preference prompts, 1 uses a fixed edit instruction,
	 * 3 replays `contexts`, and any other value adds nothing. Returns the text, or the audio
	 * transcript when audio output was requested.
	 */
	public String speak(String base64, String prompt, int mode, LinkedHashMap<String, String> contexts, boolean audioOutput) throws Exception {
		
		// The preference key wins, and the built-in key is tried only when it is null or empty; an
		// empty result from both aborts before any network traffic.
		APIKey = melbetix.AppPreferences.chatGPTAPIKey;
		if (APIKey == null || APIKey.length() == 0) {
			APIKey = getAPIKey();
		}
		if (APIKey == null || APIKey.length() == 0) {
			throw new RuntimeException("Please set ChatGPT API key");			
		}
		
		// Cleared first so that a reply without audio never leaves the previous call's audio
		// visible through getAudioData.
		audioData = null;
		// quote() returns the value already wrapped in double quotes, so it can be spliced
		// straight into the JSON text.
		base64 = org.json.JSONObject.quote(base64);
		String p = "";
		if (prompt != null) {
			p = org.json.JSONObject.quote(prompt);
			// The trailing comma lets this text part sit directly before the input_audio part in
			// the same content array; with a null prompt, `p` stays empty and only the audio part
			// is sent.
			p = "{ \"type\": \"text\", \"text\": "+p+" },";
		}
		
		// Contextual section
		StringBuilder context = new StringBuilder();
		String systemContext = "";
		// The {source} and {target} placeholders are filled from the current language pair. For
		// example, "Translate {source} to {target}" becomes "Translate English to German" when
		// those are the pair's values.
		if (melbetix.AppPreferences.chatGPTPromptSystem.length() > 0 && mode == 0) {
			String s = melbetix.AppPreferences.chatGPTPromptSystem.replace("{source}",  melbetix.LanguagePairSetup.sourceLanguage);
			systemContext = s.replace("{target}",  melbetix.LanguagePairSetup.targetLanguage);
			context.append(systemContext);
			systemContext = org.json.JSONObject.quote(systemContext);
		}
		String assistantContext = "";
		if (melbetix.AppPreferences.chatGPTPromptAssistant.length() > 0 && mode == 0) {
			String s = melbetix.AppPreferences.chatGPTPromptAssistant.replace("{source}",  melbetix.LanguagePairSetup.sourceLanguage);
			assistantContext = s.replace("{target}",  melbetix.LanguagePairSetup.targetLanguage);
			// The system and assistant prompts are joined with a newline into one text that is
			// later sent as a single assistant message.
			if (context.length() > 0) context.append("\n");
			context.append(assistantContext);
			assistantContext = org.json.JSONObject.quote(assistantContext);
		}
		
		StringBuilder roles = new StringBuilder();
		// Each contexts entry becomes a user/assistant pair, but a key starting with "#" emits
		// only its assistant value. For example, {"Hi"→"Hello", "#n"→"X"} yields user "Hi",
		// assistant "Hello", assistant "X".
		if (mode == 3 && contexts != null) {
			for (Map.Entry<String, String> entry : contexts.entrySet()) {
				String u = entry.getKey();
				if (!u.startsWith("#")) {
					u = org.json.JSONObject.quote(u);
					roles.append(", {\"role\": \"user\", \"content\": "+u+"}");
				}
				String a = entry.getValue();
				a = org.json.JSONObject.quote(a);
				roles.append(", {\"role\": \"assistant\", \"content\": "+a+"}");
			}
		} else if (mode == 0 && context.length() > 0) {
			String a = org.json.JSONObject.quote(context.toString());
			roles.append(", {\"role\": \"assistant\", \"content\": "+a+"}");
		} else if (mode == 1) {
			String s = "Please change the user's text content as specified in the provided input audio. Respond with the changed text only. Don't say what you have done to the text.";
			String a = org.json.JSONObject.quote(s);
			roles.append(", {\"role\": \"assistant\", \"content\": "+a+"}");
		}
		
		String modality;
		// Audio output adds the audio modality plus a fixed voice and WAV format, which is why the
		// reply may carry message.audio instead of content.
		if(audioOutput) {
			modality = "\"modalities\": [\"text\", \"audio\"],"+
					"\"audio\": { \"voice\": \"shimmer\", \"format\": \"wav\" },";
		} else {
			modality = "\"modalities\": [\"text\"],";
		}
		
			// Every role entry begins with ", ", so substring(2) drops only the first separator.
			// For example, ", {A}, {B}" becomes "{A}, {B}", followed by ", " before the final user
			// message.
			String s = "{\"model\": \"gpt-4o-mini-audio-preview\"," +
			   		modality +
					"\"messages\": ["+(roles.length() > 0 ? roles.substring(2)+", " : "")+"{\"role\": \"user\","+
					"\"content\": ["+p+""+
								"{ \"type\": \"input_audio\", "+
								  "\"input_audio\": { "+
								    "\"data\": "+base64+", "+
								    "\"format\": \"wav\" "+
								  "}"+
								"}"+
							"]"+
					  "}"+
					"]"+
				"}";

		// A new connection is opened for each call, and writing to getOutputStream sends the body
		// as a POST.
		HttpURLConnection con = (HttpURLConnection) new URL(SERVICE_URL).openConnection();
		con.setRequestMethod("POST");
		con.setRequestProperty("Content-Type", "application/json");
		con.setRequestProperty("Authorization", "Bearer "+APIKey);
		con.setDoOutput(true);
		con.getOutputStream().write(s.getBytes("UTF-8"));

		String enc = con.getContentEncoding();
		// The header value is used as the reader's charset, with UTF-8 as the fallback when the
		// header is absent.
		if (enc == null) enc = "UTF-8";
		// HttpURLConnection throws an IOException here for error statuses, so a failed request
		// surfaces as an exception from speak.
		InputStream is = con.getInputStream();
		input = new BufferedReader(new InputStreamReader(is, enc));
        //Get the response
        String output = input.lines().reduce((a, b) -> a + b).get();
        org.json.JSONObject response = new org.json.JSONObject(output);

        org.json.JSONArray jarr = response.getJSONArray("choices"); 
        //Get the first subobject of JSONArray
        org.json.JSONObject choiceObject = jarr.getJSONObject(0);
        org.json.JSONObject messageObject = choiceObject.getJSONObject("message"); 
        String transcript;
        // With audio output, the text comes from audio.transcript rather than message.content, and
        // the audio itself is kept in audioData.
        if (messageObject.has("audio")) {
        	org.json.JSONObject audioObject = messageObject.getJSONObject("audio");
        	if (audioObject.has("data")) {
        		String data = audioObject.getString("data");
        		if (data != null)
        			audioData = data;
        	}
        	transcript = audioObject.getString("transcript");
        } else {
        	transcript = messageObject.getString("content");        	
        }
        int tt = 0;
        // Token usage is added to the application-wide counter only when the reply includes a
        // usage object.
        if (response.has("usage")) {
        	org.json.JSONObject usageObject = response.getJSONObject("usage");
        	tt = usageObject.getInt("total_tokens");
        	melbetix.AppPreferences.countAITokens += tt;    	
        }
        
        return transcript;
	}	

	/**
	 * With chatMode true, `contexts` is replayed as history and the preference prompts are
	 * skipped; with it false, the prompts are sent as one assistant message and contexts is
	 * ignored. Returns message.content, or on the relay path whatever the relay returns.
	 */
	public String chat(String text, boolean chatMode, LinkedHashMap<String, String> contexts) throws Exception {
		text = org.json.JSONObject.quote(text);
		
		// Contextual section
		StringBuilder context = new StringBuilder();
		String systemContext = "";
		if (melbetix.AppPreferences.chatGPTPromptSystem.length() > 0 && !chatMode) {
			String s = melbetix.AppPreferences.chatGPTPromptSystem.replace("{source}", melbetix.LanguagePairSetup.sourceLanguage);
			systemContext = s.replace("{target}",  melbetix.LanguagePairSetup.targetLanguage);
			context.append(systemContext);
			systemContext = org.json.JSONObject.quote(systemContext);
		}
		String assistantContext = "";
		if (melbetix.AppPreferences.chatGPTPromptAssistant.length() > 0 && !chatMode) {
			String s = melbetix.AppPreferences.chatGPTPromptAssistant.replace("{source}",  melbetix.LanguagePairSetup.sourceLanguage);
			assistantContext = s.replace("{target}",  melbetix.LanguagePairSetup.targetLanguage);
			if (context.length() > 0) context.append("\n");
			context.append(assistantContext);
			assistantContext = org.json.JSONObject.quote(assistantContext);
		}

		String temperature = "";
		// Temperature is sent only when it differs from 1; for example, 0.7 is written as
		// "temperature": 0.7, while 1 leaves the field out.
		if (melbetix.AppPreferences.chatGPTTemperature != 1)
			temperature = Double.toString(melbetix.AppPreferences.chatGPTTemperature);
		
		String s;
		// On the relay path the body has no model field and no key lookup happens, so it works
		// even without an API key.
		if (melbetix.AppPreferences.chatGPTModel.equals("gpt-4 via ProZ.com API") && proz != null && proz.isConnected()) {
			StringBuilder sb = new StringBuilder("{\"messages\": [\n");
			if (contexts != null && chatMode) {	
				for (Map.Entry<String, String> entry : contexts.entrySet()) {
					String u = entry.getKey();
					if (!u.startsWith("#")) {
						u = org.json.JSONObject.quote(u);
						sb.append("{\"role\": \"user\", \"content\": "+u+"},\n");
					}
					String a = entry.getValue();
					a = org.json.JSONObject.quote(a);
					sb.append("{\"role\": \"assistant\", \"content\": "+a+"},\n");
				}
			} else if (!chatMode && context.length() > 0) {
				String a = org.json.JSONObject.quote(context.toString());
				sb.append("{\"role\": \"assistant\", \"content\": "+a+"},\n");
			}
			sb.append("{\"role\": \"user\", \"content\": "+text+"}]");
			if (temperature.length() > 0)
				sb.append(",\n\"temperature\": "+temperature);
			sb.append("}");
			s = sb.toString();
			// The relay path keeps no call log, so getCallLog returns null after it.
			logBuilder = null;
			String response = proz.callOpeAI(s);
			return response;
		}
		String model;
		
		// When the built-in key is used, the model is forced to the fixed default, and the model
		// preference is ignored.
		APIKey = melbetix.AppPreferences.chatGPTAPIKey;
		if (APIKey == null || APIKey.length() == 0) {
			APIKey = getAPIKey();
			model = "gpt-5-mini";
		} else if (melbetix.AppPreferences.chatGPTModel.length() > 0)
			model = melbetix.AppPreferences.chatGPTModel;
		else
			model = "gpt-5-mini";

		if (APIKey == null || APIKey.length() == 0) throw new RuntimeException("Please set ChatGPT API key"); 
		
		// The model name is inserted without quoting, so it has to be a plain string with no
		// JSON-special characters.
		StringBuilder sb = new StringBuilder("{\"model\": \""+model+"\", \"messages\": [\n");
		if (contexts != null && chatMode) {	
			for (Map.Entry<String, String> entry : contexts.entrySet()) {
				String u = entry.getKey();
				if (!u.startsWith("#")) {
					u = org.json.JSONObject.quote(u);
					sb.append("{\"role\": \"user\", \"content\": "+u+"},\n");
				}
				String a = entry.getValue();
				a = org.json.JSONObject.quote(a);
				sb.append("{\"role\": \"assistant\", \"content\": "+a+"},\n");
			}
		} else if (!chatMode && context.length() > 0) {
			String a = org.json.JSONObject.quote(context.toString());
			sb.append("{\"role\": \"assistant\", \"content\": "+a+"},\n");
		}
		sb.append("{\"role\": \"user\", \"content\": "+text+"}]");
	
		if (temperature.length() > 0)
			sb.append(",\n\"temperature\": "+temperature);
		
		sb.append("}");
		s = sb.toString();
		HttpURLConnection con = (HttpURLConnection) new URL(SERVICE_URL).openConnection();
		con.setRequestMethod("POST");
		con.setRequestProperty("Content-Type", "application/json");
		con.setRequestProperty("Authorization", "Bearer "+APIKey);
		con.setDoOutput(true);
		con.getOutputStream().write(s.getBytes("UTF-8"));

		// Read before getInputStream so that statusCode holds the server's status even when
		// reading the body then throws.
		statusCode = con.getResponseCode();

		String enc = con.getContentEncoding();
		if (enc == null) enc = "UTF-8";
		InputStream is = con.getInputStream();
		input = new BufferedReader(new InputStreamReader(is, enc));
		//Get the response
	    String outputString = input.lines().reduce((a, b) -> a + b).get();
	    org.json.JSONObject response = new org.json.JSONObject(outputString);

	    org.json.JSONArray jarr = response.getJSONArray("choices"); 
        //Get the first subobject of JSONArray
        org.json.JSONObject choiceObject = jarr.getJSONObject(0);
        org.json.JSONObject messageObject = choiceObject.getJSONObject("message"); 
        String content = messageObject.getString("content");    	
        int tt = 0;
        if (response.has("usage")) {
        	org.json.JSONObject usageObject = response.getJSONObject("usage");
        	tt = usageObject.getInt("total_tokens");
        	melbetix.AppPreferences.countAITokens += tt;    	
        }
        // Empty or null content is logged as "" so the fragment stays valid JSON once a caller
        // wraps it in braces.
        String jsonContent;
        if (content != null && content.length() > 0)
        	jsonContent = org.json.JSONObject.quote(content);
        else
        	jsonContent = "\"\"";
        // Unused prompts stay empty strings until here and are replaced with "", while used ones
        // already hold quoted JSON text.
        if (systemContext.length() == 0) systemContext = "\"\"";
        if (assistantContext.length() == 0) assistantContext = "\"\"";
        logBuilder = new StringBuilder();
        logBuilder.append("\"text_source\": "+text+", ");
        logBuilder.append("\"content\": "+jsonContent+", ");
        logBuilder.append("\"content_system\": "+systemContext+", ");
        logBuilder.append("\"content_assistant\": "+assistantContext+", ");
        // The token count is written as a JSON string, not a number.
        logBuilder.append("\"total_tokens\": \""+Integer.toString(tt)+"\"");

        return content;
	}

    
	/**
	 * `imageURL` is raw base64 JPEG data, not a URL. The preference prompts are prepared whatever
	 * the inputs, but on the relay path they are sent only when `contexts` is null.
	 */
	public String processImage(String text, String imageURL, LinkedHashMap<String, String> contexts) throws Exception {
		
		text = org.json.JSONObject.quote(text);
		// wrap the base64 JPEG data in a data URL
		imageURL = org.json.JSONObject.quote("data:image/jpeg;base64,"+imageURL);
		// Contextual section
		StringBuilder context = new StringBuilder();
		String systemContext = "";
		if (melbetix.AppPreferences.chatGPTPromptSystem.length() > 0) {
			String s = melbetix.AppPreferences.chatGPTPromptSystem.replace("{source}",  melbetix.LanguagePairSetup.sourceLanguage);
			systemContext = s.replace("{target}",  melbetix.LanguagePairSetup.targetLanguage);
			context.append(systemContext);
			systemContext = org.json.JSONObject.quote(systemContext);
		}
		String assistantContext = "";
		if (melbetix.AppPreferences.chatGPTPromptAssistant.length() > 0) {
			String s = melbetix.AppPreferences.chatGPTPromptAssistant.replace("{source}",  melbetix.LanguagePairSetup.sourceLanguage);
			assistantContext = s.replace("{target}",  melbetix.LanguagePairSetup.targetLanguage);
			if (context.length() > 0) context.append("\n");
			context.append(assistantContext);
			assistantContext = org.json.JSONObject.quote(assistantContext);
		}
		String temperature = "";
		if (melbetix.AppPreferences.chatGPTTemperature != 1)
			temperature = Double.toString(melbetix.AppPreferences.chatGPTTemperature);
		
		String s;
		if (melbetix.AppPreferences.chatGPTModel.equals("gpt-4 via ProZ.com API") && proz != null && proz.isConnected()) {
			StringBuilder sb = new StringBuilder("{\"messages\": [\n");				
			// On the relay path a non-null contexts replaces the prompt context entirely; the user
			// message then combines a text part and an image_url part.
			if (contexts != null) {		
				for (Map.Entry<String, String> entry : contexts.entrySet()) {
					String u = entry.getKey();
					if (!u.startsWith("#")) {
						u = org.json.JSONObject.quote(u);
						sb.append("{\"role\": \"user\", \"content\": "+u+"},\n");
					}
					String a = entry.getValue();
					a = org.json.JSONObject.quote(a);
					sb.append("{\"role\": \"assistant\", \"content\": "+a+"},\n");
				}
			} else if (context.length() > 0) {
				String a = org.json.JSONObject.quote(context.toString());
				sb.append("{\"role\": \"assistant\", \"content\": "+a+"},\n");
			}
			sb.append("{\"role\": \"user\", \"content\": [{ \"type\": \"text\", \"text\": "+text+" }, { \"type\": \"image_url\", \"image_url\": { \"url\": "+imageURL+" }}]}]");
			if (temperature.length() > 0)
				sb.append(",\n\"temperature\": "+temperature);
			sb.append("}");
			s = sb.toString();
			logBuilder = null;
			String response = proz.callOpeAI(s);
			return response;
		}

		String model;
		APIKey = melbetix.AppPreferences.chatGPTAPIKey;
		if (APIKey == null || APIKey.length() == 0) {
			APIKey = getAPIKey();
			// As in chat, the built-in key forces the default model, here the fixed vision-capable
			// default.
			model = "gpt-4o-mini";
		} else if (melbetix.AppPreferences.chatGPTModel.length() > 0)
			model = melbetix.AppPreferences.chatGPTModel;
		else
			model = "gpt-4o-mini";

		if (APIKey == null || APIKey.length() == 0) throw new RuntimeException("Please set ChatGPT API key"); 
		
		// The direct request carries only the user's text and image parts, so no history, prompt
		// context or temperature is included.
		StringBuilder sb = new StringBuilder("{\"model\": \""+model+"\", \"messages\": [\n");
		sb.append("{\"role\": \"user\", \"content\": [{ \"type\": \"text\", ");
		    sb.append("\"text\": ");
		    sb.append(text);
		    sb.append(" }, ");

		    sb.append("{ \"type\": \"image_url\", ");
		        sb.append("\"image_url\": ");
		        sb.append("{ \"url\": ");
		        sb.append(imageURL);
		sb.append("}}]}]}");
		s = sb.toString();
		
		HttpURLConnection con = (HttpURLConnection) new URL(SERVICE_URL).openConnection();
		con.setRequestMethod("POST");
		con.setRequestProperty("Content-Type", "application/json");
		con.setRequestProperty("Authorization", "Bearer "+APIKey);
		con.setDoOutput(true);
		con.getOutputStream().write(s.getBytes("UTF-8"));

		// Captured before the body is read, for the same reason as in chat.
		statusCode = con.getResponseCode();

		String enc = con.getContentEncoding();
		if (enc == null) enc = "UTF-8";
		InputStream is = con.getInputStream();
		input = new BufferedReader(new InputStreamReader(is, enc));
		//Get the response
	    String outputString = input.lines().reduce((a, b) -> a + b).get();
	    org.json.JSONObject response = new org.json.JSONObject(outputString);

	    org.json.JSONArray jarr = response.getJSONArray("choices"); 
        //Get the first subobject of JSONArray
        org.json.JSONObject choiceObject = jarr.getJSONObject(0);
        org.json.JSONObject messageObject = choiceObject.getJSONObject("message"); 
        String content = messageObject.getString("content");    	
        int tt = 0;
        if (response.has("usage")) {
        	org.json.JSONObject usageObject = response.getJSONObject("usage");
        	tt = usageObject.getInt("total_tokens");
        	melbetix.AppPreferences.countAITokens += tt;    	
        }
        String jsonContent;
        if (content != null && content.length() > 0)
        	jsonContent = org.json.JSONObject.quote(content);
        else
        	jsonContent = "\"\"";
        if (systemContext.length() == 0) systemContext = "\"\"";
        if (assistantContext.length() == 0) assistantContext = "\"\"";
        // Built the same way as chat's log, so getCallLog returns the same shape for both calls.
        logBuilder = new StringBuilder();
        logBuilder.append("\"text_source\": "+text+", ");
        logBuilder.append("\"content\": "+jsonContent+", ");
        logBuilder.append("\"content_system\": "+systemContext+", ");
        logBuilder.append("\"content_assistant\": "+assistantContext+", ");
        logBuilder.append("\"total_tokens\": \""+Integer.toString(tt)+"\"");
	          
        return content;
	}

	/**
	 * Returns the fragment from the last direct chat or processImage call, or null after a relay
	 * call or before any call.
	 */
	public String getCallLog() {
		if (logBuilder != null && logBuilder.length() > 0)
			return logBuilder.toString();
		else
			return null;
	}
	
	/**
	 * The relay connection is closed when the relay is active; otherwise the last response reader
	 * is closed, and a close failure is only printed.
	 */
	void closeConnection() {
		if (melbetix.AppPreferences.chatGPTModel.equals("gpt-4 via ProZ.com API") && proz != null && proz.isConnected())
			proz.closeOpenIAConnection();
		else {
			try {
				if (input != null)
					input.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Returns the result of decodeKey on one of two built-in encoded values, chosen by whether the
	 * license is active; callers treat a null or empty result as no key.
	 */
	private String getAPIKey() {
		if (melbetix.AppPreferences.hasActiveLicense()) {
			return melbetix.EncryptUtils.decodeKey("PBtIHjMmOl9eauk/JeGFGxcAFo9mQXvUQF5KMvceNRkKCfhgBL8gUQBFFb7uhBkANvs8ZUrMQzcsWiThgqheYIMnNwKFLRQgXTBbLgHIRvH6ByZyZfPiJDbRFVD1MVEBJVZ9h8h+BTbxUWIlFjtMBFgdEfa/AGNVHjvGSQO3XpIiirioRxovEkaQSIx7IfG6WBvwEqSmLhCaAY99KTMZUzqqJW9=", "MEMBER_KEY_PASSPHRASE");
		}
		else {
			return melbetix.EncryptUtils.decodeKey("IxlCKjEHC1kYGXC2NXlwIiRtPC5aVfBDFlQaPxCQZBOCNxH+UBBzEgUFVDHRQIFOOBFKRfQzX7z5XVIoEOuaPXScAfKfFRutMcZaJsIICArDQMTANf1PQKTdGQvlQxK7Dd8MRmPJNO0fXQTeKAO9HlfTCBbSAIGhSbDSPD9kFLVOCYxLRjlLQzeCRf0DFuUQNp4AAUDSMTCoJB77N2d0BohyOWV=", "DEFAULT_KEY_PASSPHRASE");
		}

	}
	
}
