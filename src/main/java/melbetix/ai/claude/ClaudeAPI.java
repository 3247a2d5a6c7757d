/*
 * Sends one prompt to the Claude messages endpoint and returns the reply text. chat builds the
 * JSON request body by hand from AppPreferences (key, model, temperature, prompt templates) plus
 * optional earlier exchanges, posts it with java.net.http and parses the reply with org.json. Each
 * call overwrites the stored status code and the log fragment that getCallLog returns, so both
 * describe only the latest call. Without a user key, a shared key chosen by license state is used
 * with a fixed model.
 */
package melbetix.ai.claude;

import java.io.BufferedReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import melbetix.AppPreferences;
import melbetix.EncryptUtils;
import melbetix.LanguagePairSetup;
import org.json.JSONArray;
import org.json.JSONObject;
import melbetix.web.Proz;

/**
 * Wraps CLAUDE Large Language Model APIs to perform simple interactions
 */
class ClaudeAPI
{

	/*******************
	 * Attributes
	 *******************/

	private String			SERVICE_URL		= System.getProperty("melbetix.anthropic.url", "https://api.anthropic.com") + "/v1/messages";

	private BufferedReader	input;

	private String			APIKey			= "";

	private Proz			proz;

	private StringBuilder	logBuilder;
	/**
	 * Set as soon as a response arrives and before its body is parsed, so it holds the HTTP status
	 * even when chat then throws on an error body; it stays 0 until a first response.
	 */
	private int				statusCode;

	// Getters / setters

	public int getStatusCode()
	{
		return statusCode;
	}
	
	public void setProZ(Proz p)
	{
		proz = p;
	}

	public Proz getProz()
	{
		return proz;
	}

	/******************
	 * Public methods
	 *******************/

	public String chat(String text, boolean chatMode, LinkedHashMap<String,String> contexts) throws Exception
	{

		// Escape NL/CR and quotations
		text = JSONObject.quote(text);
		// The text is now a complete JSON string literal with its quotes, so it is spliced into
		// the body and the log as is. The temperature stays empty, and is then left out of the
		// body, when the setting equals 1; a setting of 0.7 is sent as 0.7.
		String temperature = "";

		if (AppPreferences.claudeTemperature != 1)
			temperature = Double.toString(AppPreferences.claudeTemperature);

		// A user key wins; only when it is blank is the shared key used, and then the user's model
		// choice is ignored.
		APIKey = AppPreferences.claudeAPIKey;
		String model;

		// Do we use a shared key ?
		if (APIKey == null || APIKey.length() == 0)
		{
			APIKey = getAPIKey();
			model = "claude-haiku-4-5-20251001";
		}
		else
		{
			// We use an API key provided by user ?
			if (AppPreferences.claudeModel.length() > 0)
				model = AppPreferences.claudeModel;
			else
				model = "claude-haiku-4-5-20251001";
		}

		// No request is sent with a blank key.
		if (APIKey == null || APIKey.length() == 0)
			throw new RuntimeException("Please set Claude API key");

		StringBuilder context = new StringBuilder();
		String systemContext = "";

		// In chat mode the prompt templates are skipped entirely. Otherwise {source} and {target}
		// are replaced with the current language pair; context collects the raw text, while
		// systemContext keeps a quoted copy used only in the log.
		if (AppPreferences.chatGPTPromptSystem.length() > 0 && !chatMode)
		{
			context.append(systemContext = AppPreferences.chatGPTPromptSystem.replace("{source}", LanguagePairSetup.sourceLanguage)
					.replace("{target}", LanguagePairSetup.targetLanguage));
			systemContext = JSONObject.quote(systemContext);
		}

		String assistantContext = "";

		if (AppPreferences.chatGPTPromptAssistant.length() > 0 && !chatMode)
		{
			// The assistant template is not sent as an assistant message: it is joined to the
			// system text with a newline and both go in the one system field.
			if (context.length() > 0)
				context.append("\n");

			context.append(assistantContext = AppPreferences.chatGPTPromptAssistant.replace("{source}", LanguagePairSetup.sourceLanguage)
					.replace("{target}", LanguagePairSetup.targetLanguage));
			assistantContext = JSONObject.quote(assistantContext);
		}

		StringBuilder sb = new StringBuilder(
				"{\"model\": \"" + model + "\", \"max_tokens\":4096,");

		String systemPrompt;
		
		if (context.length() > 0 && !chatMode)
		{
			systemPrompt = context.toString();
			systemPrompt = JSONObject.quote(systemPrompt);			
			sb.append(" \"system\": "+systemPrompt+","); 
		}
		
		// Append temperature
		if (temperature.length() > 0)
		{
			sb.append(" \"temperature\": ");
			sb.append(temperature);
			sb.append(",");
		}
		
		sb.append(" \"messages\": [\n");
		
		// Each entry becomes a user turn (the key) followed by an assistant turn (the value), in
		// the map's insertion order; the new text is always the final user turn.
		if (contexts != null && chatMode)
			for (Map.Entry<String, String> entry : contexts.entrySet())
			{
				String key = entry.getKey();
				String value = entry.getValue();
				key = JSONObject.quote(key);
				value = JSONObject.quote(value);
				
				sb.append("{\"role\": \"user\", \"content\": "+key+"},\n");
				sb.append("{\"role\": \"assistant\", \"content\": "+value+"},\n");
			}
	
		
		sb.append("{\"role\": \"user\", \"content\": "+text+"}]}");
		
		String requestBody = sb.toString();

		HttpClient client = HttpClient.newHttpClient();
		HttpRequest request = HttpRequest.newBuilder().uri(URI.create(SERVICE_URL))
				.header("x-api-key", APIKey)
				.header("anthropic-version", "2023-06-01").header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(requestBody, StandardCharsets.UTF_8)).build();

		HttpResponse<String> response = client.send(request,HttpResponse.BodyHandlers.ofString());
		statusCode = response.statusCode();

		String outputString = response.body();

		String content = "";

		// Read response
		JSONObject jResponse = new JSONObject(outputString);
		// An error object in the body becomes an exception carrying its message.
		if (jResponse.has("error"))
			throw new Exception(jResponse.getJSONObject("error").getString("message"));

		JSONArray contentArray = jResponse.getJSONArray("content");

		// Text from every content block is concatenated in order; a block without a text field
		// makes getString throw.
		for (int j = 0; j < contentArray.length(); j++)
		{
			JSONObject messageObject = contentArray.getJSONObject(j);
			content = content + messageObject.getString("text");
		}

		// Get token count and update AI total token count		
		int totalTokens = 0;
		// Input and output tokens are added to the running total, so 120 in and 80 out adds 200.
		if (jResponse.has("usage"))
		{
			JSONObject usageObject = jResponse.getJSONObject("usage");
			totalTokens = usageObject.getInt("input_tokens");
			totalTokens = totalTokens + usageObject.getInt("output_tokens");

			AppPreferences.countAITokens = AppPreferences.countAITokens + totalTokens;
		}

		
		/*************************************
		 * Store results in log
		 ****************************************/

		String jsonContent = "";

		// Empty values become "" so every log field is a JSON literal; the fragment has no
		// enclosing braces, and total_tokens is written as a string, 0 when usage is absent.
		if (content == null || content.length() <= 0)
			jsonContent = "\"\"";
		else
			jsonContent = JSONObject.quote(content);

		if (systemContext.length() == 0)
			systemContext = "\"\"";

		if (assistantContext.length() == 0)
			assistantContext = "\"\"";

		// Store call details in log
		logBuilder = new StringBuilder();

		logBuilder.append("\"text_source\": " + text + ", ");
		logBuilder.append("\"content\": " + jsonContent + ", ");
		logBuilder.append("\"content_system\": " + systemContext + ", ");
		logBuilder.append("\"content_assistant\": " + assistantContext + ", ");
		logBuilder.append("\"total_tokens\": \"" + Integer.toString(totalTokens) + "\"");

		return content;
	}

	/**
	 * Returns null until a chat call has completed.
	 */
	public String getCallLog()
	{
		if (logBuilder == null || logBuilder.length() <= 0)
			return null;
		else
			return logBuilder.toString();
	}

	/**
	 * Closing all connections with API
	 */
	void closeConnection()
	{
		// Failures while closing are printed, not thrown.
		try
		{
			if (input != null)
				input.close();
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Picks one of two encoded keys, the first when a license is active, and returns it decoded by
	 * EncryptUtils.
	 */
	private String getAPIKey()
	{
		if (AppPreferences.hasActiveLicense())
			return EncryptUtils.decodeKey(
					"MgVZCRwbXQgTOUJcdzw6C1QwNQABIFdzPk0ZGAdIHVNmCykSBAxfKwdBDFYLXXYeRjgqNj07JhozACkAUBVUMScYEzdddxgSG0QrH15TaRYJFRITA1INHnghKHgwBz8yRDcXRC44IRo5OiQs",
					"AnthropicProZMemberKey1");

		return EncryptUtils.decodeKey(
				"IxlCOy8aWQkCBkBaTlY0BS07JAc+DiIaRwUbZgo7XWMxOD07CjUJATRUEgMrLBcKHF89HF0ZDGUbSzsPDRgaADUaSURVQxcLHAAxFk0JKCY2DwhjABUpCiogJgpFFz4QK3wRXwZ3CwMtOTMu",
				"ProZAnthropic2");
	}

}
