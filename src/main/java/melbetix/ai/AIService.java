/*
 * Defines the contract an AI backend implements: fixed prompt templates for voice and image tasks,
 * a call to send a prompt with its source and chat flag, accessors that read those back with the
 * response, and connection status and stop control.
 */
package melbetix.ai;

public interface AIService {

	/**
	 * The translate templates carry {source} and {target} placeholders for languages that must be
	 * replaced before use; the dictate and extract templates have none.
	 */
	public static final String TRANSLATE_VOICE_PROMPT = "Translate this {source} recording into {target}. Output only {target} translation, please.";
	public static final String DICTATE_VOICE_PROMPT = "Transcribe this recording. Output only the transcrption, please.";
	public static final String TRANSLATE_IMAGE_PROMPT = "Extract text from this image and translate {source} text into {target}. Output only {target} translation, please.";
	public static final String EXTRACT_TEXT_IMAGE_PROMPT = "Extract text from this image. Output only the extracted text, please.";

	public void voicePrompt();
	public void sendPrompt(String source, String prompt, boolean chat);
	public String getPrompt();
	public String getSource();
	public boolean chatMode();
	public String getAIResponse();
	public String getName();
	public boolean connectionInProgress();
	public void stopConnection();
}
