/*
 * Implements an AI service on top of ChatGPT: text requests go from sendPrompt through chat into a
 * SwingWorker that calls either the plain chat API or an assistant thread, voice recordings go
 * through voicePrompt and sendVoicePrompt, and images go through examineImage. Each request path
 * sets the connectionInProgress guard, prepares the target pane, starts a 250 ms timer that
 * animates dots, and pauses the clipboard handler. The worker's done step then shows the response,
 * copies it to the clipboard and may paste it, or reports an error. The fields AIResponse, error
 * and contexts carry results from the background step to the done step and from one request to the
 * next. Assistant, thread and vector-store IDs are kept in AppPreferences so a later session can
 * retrieve them, and setMainView must be called before any request because every request path uses
 * the main view.
 */
package melbetix.ai.chatgpt;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Taskbar;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JProgressBar;
import javax.swing.JTextPane;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Style;
import javax.swing.text.StyledDocument;

import melbetix.AppPreferences;
import melbetix.ClipboardHandler;
import melbetix.DefaultResource;
import melbetix.LanguagePairSetup;
import melbetix.MainView;
import melbetix.Options;
import melbetix.Project;
import melbetix.Workflow;
import melbetix.WorkflowView;
import melbetix.ai.AIService;
import melbetix.audio.VoiceCapture;
import org.json.JSONObject;
import melbetix.web.Proz;

public class ChatGPT extends DefaultResource implements AIService {

    private String resourceName = "ChatGPT";

    /**
     * Handles plain chat, speech and image calls; the request paths that use it close its
     * connection in their finally blocks.
     */
    private ChatGPTAPI api;
    /**
     * Main window, injected by setMainView; the request paths dereference it without a null check,
     * so it must be set first.
     */
    private MainView topui;
    /**
     * Last response text. Each request resets it to an empty string, and the done steps test it
     * for non-empty text to choose between showing the response and calling handleConnectionError.
     */
    private String AIResponse;
    private String prompt;
    private String source;
    private boolean chatMode;
    /**
     * JSON field fragment from the last successful request; chat's done step passes it to
     * logToProZ and then clears it.
     */
    private String logProZ;
    /**
     * Message of the last exception caught in a background step. handleConnectionError shows it in
     * a dialog and resets it to null; null there means the request ended without an exception but
     * also without any text.
     */
    private String error;

    private Timer timer;
    /**
     * Single-request guard: each entry point returns early while it is true. It is set on the
     * event thread before the worker starts and cleared in the worker's finally block.
     */
    private boolean connectionInProgress = false;

    /**
     * Conversation memory passed to the API calls; it keeps insertion order and holds at most
     * maxContextsSize entries.
     */
    private LinkedHashMap<String, String> contexts;
    /**
     * Requests sent since the last close, shown by updateCount.
     */
    private int requests;

    /**
     * Remote assistant, cached after retrieval or creation. While it is null, several assistant
     * operations return early or return null or false.
     */
    private Assistant assistant;
    private XThread thread;
    private AssistantAPI assistantAPI;
    private int maxContextsSize = 2;
    /**
     * Running number used to key voice replies stored in contexts when the voice option is 3,
     * giving keys #0, #1 and so on.
     */
    private int voicePromptIndex = 0;

    /**
     * Worker of the request most recently started by chat, sendVoicePrompt or examineImage;
     * stopConnection cancels it.
     */
    private SwingWorker worker;

    public ChatGPT() {

        api = new ChatGPTAPI();
        assistantAPI = new AssistantAPI();

        // Fires timerAction every 250 ms on the event thread until stopped, so a running request
        // appends about four dots per second.
        timer = new Timer(250, timerAction);
        timer.setRepeats(true);

        // keeps only the most recent exchanges as conversation context
        contexts = new LinkedHashMap<>() {
            // LinkedHashMap calls this after each insertion. With maxContextsSize 2, adding a
            // third entry removes the oldest, so at most the two latest exchanges remain.
            protected boolean removeEldestEntry(Map.Entry eldest) {
                return size() > maxContextsSize;
            }
        };
    }

    /**
     * Toggles microphone capture. A call while no capture runs starts recording in a background
     * worker; a call while recording only stops it. When the recording worker finishes with
     * non-null audio, its done step passes the audio to sendVoicePrompt. The 500 ms sleep runs on
     * the calling thread before the worker is created.
     */
    @Override
    public void voicePrompt() {

        try {

            Thread.currentThread().sleep(500);

        } catch (InterruptedException ex) {
            Logger.getLogger(ChatGPT.class.getName()).log(Level.SEVERE, null, ex);
        }

        SwingWorker worker = new SwingWorker() {

            String audio = null;

            @Override
            public String doInBackground() {
                if (!VoiceCapture.isRunning()) {

                    // Highlights the voice button while recording; the done step of both the
                    // starting and the stopping worker clears it.
                    topui.toggleVoiceButtonForeground(true);

                    audio = VoiceCapture.captureMic();

                } else {

                    // This worker captures nothing, so audio stays null and its done step sends
                    // nothing; the worker that started the capture sends the audio.
                    VoiceCapture.stopCapture();
                }

                return null;
            }

            @Override
            protected void done() {

                topui.toggleVoiceButtonForeground(false);

                if (audio != null) {

                    sendVoicePrompt(audio);
                }
            }
        };

        worker.execute();
    }

    /**
     * Sends recorded audio with an instruction chosen by the voice option: 0 translates, using the
     * document context as the system prompt; 1 edits the external selection, or the last response
     * when nothing is selected; 2 dictates; 3 sends no instruction and keeps the reply as
     * conversation context. When another AI service is selected, this service only dictates, and
     * the done step forwards the result to that service.
     */
    public void sendVoicePrompt(String audio) {

        if (connectionInProgress) {
            return;
        }

        // The worker replaces {source} and {target} with these languages, so any missing language
        // is requested here first.
        if (LanguagePairSetup.sourceLanguage == null) {
            LanguagePairSetup.setSourceLanguage();
        }
        if (LanguagePairSetup.targetLanguage == null) {
            LanguagePairSetup.setTargetLanguage();
        }

        // An empty message clears the target pane, so the progress dots start on an empty pane.
        showUserMessage("");

        // Restarting the timer with dot at 0 makes the dot animation begin a fresh cycle of
        // sixteen.
        dot = 0;

        if (timer.isRunning()) {

            timer.stop();
        }

        timer.start();

        connectionInProgress = true;

        topui.getStatusLabel().setText("");

        topui.getButtonPauseStateLabel().setText(MainView.progressMessage);

        setProgressInTaskBar(Taskbar.State.INDETERMINATE);

        worker = new SwingWorker() {

            // another selected service answers the transcribed recording (with the selection to edit in mode 1)
            AIService ai = topui.getResourceView().getAIService();
            // Selected text captured in mode 1 when another service is selected; the done step
            // forwards it as that service's source text.
            String text;

            @Override
            public String doInBackground() {

                ClipboardHandler ch = topui.getResourceView().getClipboardHandler();

                // Stops clipboard monitoring during the request; the done step resumes it unless
                // ChatGPT is paused in preferences.
                ch.pause(true);

                try {

                    int vmode = topui.getVoiceOption();

                    String vp = null;
                    if (vmode == 0) {
                        vp = TRANSLATE_VOICE_PROMPT;

                        String sf = topui.getDocumentContext();
                        // Stores the current document context as the system prompt for the
                        // translation request.
                        AppPreferences.chatGPTPromptSystem = sf;

                    } else if (vmode == 2) {
                        vp = DICTATE_VOICE_PROMPT;

                    } else if (vmode == 1) {
                        vp = topui.getResourceView().getExternalSelection();
                        if (vp == null) {
                            // With no external selection, the last response of the selected
                            // service is edited instead.
                            vp = ai != ChatGPT.this ? ai.getAIResponse() : AIResponse;
                        } else {
                            topui.getResourceView().clearClipboard();
                        }
                    }

                    // With another service selected, the instruction text is kept for that service
                    // and this request is switched to plain dictation in mode 2.
                    if (ai != ChatGPT.this) {
                        text = vp;
                        vp = DICTATE_VOICE_PROMPT;
                        vmode = 2;
                    }

                    if (vp != null) {
                        // String.replace needs non-null languages here, which the checks before
                        // the worker started provide. Asterisks are removed from every prompt
                        // before it is sent.
                        vp = vp.replace("{source}", LanguagePairSetup.sourceLanguage);
                        vp = vp.replace("{target}", LanguagePairSetup.targetLanguage);
                        vp = vp.replace("*", "");
                    }

                    AIResponse = "";

                    String response = api.speak(audio, vp, vmode, contexts, false);

                    if (response != null && response.length() > 0) {

                        // Only mode 3 stores replies as context, keyed by the running number
                        // because there is no text prompt to use as a key. With #0 and #1 present,
                        // storing #2 evicts #0.
                        if (vmode == 3) {

                            String no = "#" + Integer.toString(voicePromptIndex);

                            voicePromptIndex++;

                            contexts.putLast(no, response);
                        }

                        AIResponse = response;
                    }

                } catch (Exception ex) {

                    // Keeps the message for handleConnectionError; AIResponse stays empty, so the
                    // done step takes the error path.
                    error = ex.getMessage();

                    Logger.getLogger(ChatGPT.class.getName()).log(Level.SEVERE, null, ex);

                } finally {

                    // Runs whether or not the call failed, so a later request is not blocked and
                    // the dots stop.
                    connectionInProgress = false;
                    dot = 0;

                    if (timer.isRunning()) {
                        timer.stop();
                    }

                    api.closeConnection();
                }

                // Counted even when the call failed.
                AppPreferences.countAIPrompts++;
                requests++;

                return null;
            }

            @Override
            protected void done() {

                // While ChatGPT is paused in preferences, clipboard monitoring stays off.
                if (!AppPreferences.chatGPTPause) {

                    ClipboardHandler ch = topui.getResourceView().getClipboardHandler();
                    ch.pause(false);
                }

                if (AIResponse != null && AIResponse.length() > 0) {

                    if (!AppPreferences.chatGPTPause) {

                        topui.getButtonPauseStateLabel().setText(MainView.listenMessage);

                    } else {

                        topui.getButtonPauseStateLabel().setText(MainView.pauseMessage);
                    }

                    setProgressInTaskBar(Taskbar.State.OFF);

                    // The voice option is read again here instead of using the value from the
                    // background step.
                    int vm = topui.getVoiceOption();
                    if (ai != ChatGPT.this && vm != 2) {
                        // Forwards the result to the selected service. Mode 1 sends this reply as
                        // the prompt with the captured selection as source; mode 0 sends the
                        // stored translation prompt with this reply as source; mode 3 sends an
                        // empty prompt with this reply in chat mode. The return skips the local
                        // display.
                        ai.sendPrompt(vm == 1 ? AIResponse : vm == 0 ? AppPreferences.chatGPTPromptM1 : "", vm == 1 ? text : AIResponse, vm == 3);
                        return;
                    }

                    if (AppPreferences.beepAIResponse) {

                        Toolkit.getDefaultToolkit().beep();
                    }

                    // On first launch outside chat mode, a one-time help message explains how to
                    // paste the result.
                    if (topui.firstLaunch && !chatMode) {

                        String s = "Success!!!"
                                + "\n\nNow just PASTE the translation into your editor (e.g. Microsoft Word) using " + AppPreferences.pasteShortcutDefault + " keyboard shortcut."
                                + "\n\nYou don't need to select anything here."
                                + "\n\nIt's automatic!";
                        topui.getSourceView().showHelpMessage(s);

                        topui.firstLaunch = false;
                    }

                    // Replaces the whole pane, which also removes the progress dots.
                    showAIResponse(AIResponse, false);

                    int vmode = topui.getVoiceOption();

                    // Only modes 0 to 2 copy the reply to the clipboard and may auto-paste it; a
                    // mode 3 reply is only shown and possibly played.
                    if (vmode < 3) {
                        topui.getResourceView().addTargetToClipboard(AIResponse);

                        if (AppPreferences.autoPaste) {
                            topui.getResourceView().pasteFromClipboard();
                        }
                    }

                    topui.toggleButtonsForeground(chatMode);

                    // Audio returned with the reply, if any, is played on a separate worker so the
                    // event thread is not blocked.
                    String audio = api.getAudioData();
                    if (audio != null) {
                        playAIResponse(audio);
                    }

                } else {

                    handleConnectionError();
                }
            }
        };

        worker.execute();
    }

    /**
     * Plays reply audio off the event thread; failures are only logged.
     */
    private void playAIResponse(String audio) {

        SwingWorker worker = new SwingWorker() {

            @Override
            public String doInBackground() {

                try {

                    VoiceCapture.playAIResponse(audio);

                } catch (Exception ex) {

                    Logger.getLogger(ChatGPT.class.getName()).log(Level.SEVERE, null, ex);
                }

                return null;
            }

            @Override
            protected void done() {
            }
        };
        worker.execute();
    }

    /**
     * Sends an image file, base64-encoded, with a prompt whose placeholders and asterisks are
     * handled like other prompts. A null prompt returns after the language check without starting
     * a request. The result replaces the pane and, unlike chat, is not stored in contexts or in
     * the project history.
     */
    public void examineImage(String text, File file) {

        if (connectionInProgress) {
            return;
        }

        if (LanguagePairSetup.sourceLanguage == null) {
            LanguagePairSetup.setSourceLanguage();
        }
        if (LanguagePairSetup.targetLanguage == null) {
            LanguagePairSetup.setTargetLanguage();
        }

        if (text == null) {
            return;
        }

        text = text.replace("{source}", LanguagePairSetup.sourceLanguage);
        text = text.replace("{target}", LanguagePairSetup.targetLanguage);
        text = text.replace("*", "");

        // Effectively final copy for the worker; it shadows the prompt field, which stays
        // unchanged.
        String prompt = text;

        showUserMessage("");

        dot = 0;

        if (timer.isRunning()) {

            timer.stop();
        }

        timer.start();

        connectionInProgress = true;

        topui.getStatusLabel().setText("");

        topui.getButtonPauseStateLabel().setText(MainView.progressMessage);

        setProgressInTaskBar(Taskbar.State.INDETERMINATE);

        worker = new SwingWorker() {

            @Override
            public String doInBackground() {

                ClipboardHandler ch = topui.getResourceView().getClipboardHandler();

                ch.pause(true);

                try {
                    // The whole file is read into memory; a read failure is caught below and ends
                    // in the connection-error path.
                    byte[] fileContent = Files.readAllBytes(file.toPath());
                    String base64Encoded = Base64.getEncoder().encodeToString(fileContent);

                    AIResponse = "";

                    String response = api.processImage(prompt, base64Encoded, contexts);

                    if (response != null && response.length() > 0) {

                        AIResponse = response;
                    }

                } catch (Exception ex) {

                    error = ex.getMessage();

                    Logger.getLogger(ChatGPT.class.getName()).log(Level.SEVERE, null, ex);

                } finally {

                    connectionInProgress = false;
                    dot = 0;

                    if (timer.isRunning()) {
                        timer.stop();
                    }

                    api.closeConnection();
                }

                AppPreferences.countAIPrompts++;
                requests++;

                return null;
            }

            @Override
            protected void done() {

                if (!AppPreferences.chatGPTPause) {

                    ClipboardHandler ch = topui.getResourceView().getClipboardHandler();
                    ch.pause(false);
                }

                if (AIResponse != null && AIResponse.length() > 0) {

                    if (!AppPreferences.chatGPTPause) {

                        topui.getButtonPauseStateLabel().setText(MainView.listenMessage);

                    } else {

                        topui.getButtonPauseStateLabel().setText(MainView.pauseMessage);
                    }

                    setProgressInTaskBar(Taskbar.State.OFF);

                    if (AppPreferences.beepAIResponse) {

                        Toolkit.getDefaultToolkit().beep();
                    }

                    if (topui.firstLaunch && !chatMode) {

                        String s = "Success!!!"
                                + "\n\nNow just PASTE the translation into your editor (e.g. Microsoft Word) using " + AppPreferences.pasteShortcutDefault + " keyboard shortcut."
                                + "\n\nYou don't need to select anything here."
                                + "\n\nIt's automatic!";
                        topui.getSourceView().showHelpMessage(s);

                        topui.firstLaunch = false;
                    }

                    showAIResponse(AIResponse, false);

                    int vmode = topui.getVoiceOption();

                    // Clipboard copying depends on the voice option even for images, so with
                    // option 3 the reply is only shown.
                    if (vmode < 3) {
                        topui.getResourceView().addTargetToClipboard(AIResponse);

                        if (AppPreferences.autoPaste) {
                            topui.getResourceView().pasteFromClipboard();
                        }
                    }

                    topui.toggleButtonsForeground(chatMode);

                } else {

                    handleConnectionError();
                }
            }
        };

        worker.execute();
    }

    /**
     * Opens the settings dialog centred over the options frame. A 400-pixel-wide dialog over an
     * 800-pixel frame at x 100 is placed at (800 - 400) / 2 + 100 = 300.
     */
    public void setOptions(Options frame) {

        ChatGPTSettings dlg = new ChatGPTSettings(frame, this, resourceName + " powered by OpenAI");

        Dimension dlgSize = dlg.getPreferredSize();
        Dimension frmSize = frame.getSize();
        Point loc = frame.getLocationOnScreen();
        dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);

        dlg.setVisible(true);
    }

    @Override
    public String getName() {
        return resourceName;
    }

    @Override
    public String getAIResponse() {
        return AIResponse;
    }

    @Override
    public String getPrompt() {
        return prompt;
    }

    @Override
    public String getSource() {
        return source;
    }

    @Override
    public boolean chatMode() {
        return chatMode;
    }

    public void setProZAPI(Proz proz) {
        api.setProZ(proz);
    }

    /**
     * Maximum number of files the assistant's vector store may hold, depending on which API key is
     * in use.
     */
    int getAssistantFilesLimit() {
        int limit;
        if (assistantAPI.isMyAPIKey()) {
            limit = 20;
        } else {
            limit = 1;
        }
        return limit;
    }

    /**
     * Returns true when another upload is allowed: there is no vector store yet, the file listing
     * is null, or the store holds fewer files than the limit. With a limit of 1 and one stored
     * file it returns false. Without an assistant it returns false. Each call makes a remote
     * listing request.
     */
    boolean isAssistantFilesLimit() {
        boolean canUpload = false;
        if (assistant != null) {
            int limit = getAssistantFilesLimit();
            String vid = assistant.getVectorStoreID();
            if (vid != null) {
                List fileList = assistantAPI.listVectorStoreFiles(vid);
                if (fileList == null || fileList.size() < limit) {
                    canUpload = true;
                }
            } else {
                canUpload = true;
            }
        }
        return canUpload;
    }

    /**
     * Uploads in the background: finds or creates the assistant's vector store, uploads the file
     * while the progress bar shows progress, then attaches the uploaded file to the store. The
     * status label reports success only when the attach call succeeded.
     */
    public void uploadFile(File file) {
        if (assistant == null) {
            return;
        }
        JProgressBar bar = topui.getConnectionProgressBar();
        SwingWorker worker = new SwingWorker() {
            boolean success = false;

            public String doInBackground() {
                String vectorStoreID = null;
                String vid = assistant.getVectorStoreID();
                if (vid == null) {
                    vectorStoreID = createVectorStore();
                } else {
                    VectorStore vs = assistantAPI.retrieveVectorStore(vid);
                    // If a stored store ID can no longer be retrieved, vectorStoreID stays null,
                    // so nothing is uploaded and the error text is shown.
                    if (vs != null) {
                        vectorStoreID = vs.getID();
                    }
                }
                if (vectorStoreID != null) {
                    XFile xfile = null;
                    try {
                        xfile = assistantAPI.uploadFile(file, bar);
                    } catch (IOException ex) {
                        Logger.getLogger(ChatGPT.class.getName()).log(Level.SEVERE, null, ex);
                    } finally {
                        // The attach step sits in finally but runs only when the upload returned a
                        // file, so a thrown IOException skips it.
                        if (xfile != null) {
                            if (assistant != null) {
                                String fileID = xfile.getId();
                                success = assistantAPI.createVectorStoreFile(vectorStoreID, fileID);
                            }
                        }
                    }
                }
                return null;
            }

            protected void done() {
                topui.removeConnectionProgressBar(bar);
                if (success) {
                    topui.getStatusLabel().setText("File uploaded successfully");
                } else {
                    topui.getStatusLabel().setText("Error uploading file");
                }
            }
        };

        worker.execute();
    }

    /**
     * Detaches each listed file ID from the vector store and deletes the file itself only when
     * detaching worked. Returns true if at least one file went through both steps, so a partial
     * failure still returns true. The list must hold String IDs, or the cast throws.
     */
    public boolean deleteAssistantFiles(List fileList) {
        boolean success = false;
        if (assistant != null) {
            String vid = assistant.getVectorStoreID();
            if (vid != null && fileList != null) {
                for (int i = 0; i < fileList.size(); i++) {
                    String fid = (String) fileList.get(i);
                    boolean s1 = assistantAPI.deleteVectorStoreFile(vid, fid);
                    if (s1) {
                        boolean s2 = assistantAPI.deleteUserFile(fid);
                        if (s2) {
                            success = true;
                        }
                    }
                }
            }
        }
        return success;
    }

    public Assistant getAssistant() {
        return assistant;
    }

    public String getAssistantName() {
        if (assistant != null) {
            return assistant.getName();
        }
        return null;
    }

    /**
     * Makes a remote listing call on each use; returns null when there is no assistant or it has
     * no vector store.
     */
    public List getAssistantFiles() {
        List fileList = null;
        if (assistant != null) {
            String vid = assistant.getVectorStoreID();
            if (vid != null) {
                fileList = assistantAPI.listVectorStoreFiles(vid);
            }
        }
        return fileList;
    }

    /**
     * Lists files through assistantAPI.listFiles only when an assistant is loaded; the result is
     * not narrowed to the assistant's vector store here.
     */
    public List getUserFiles() {
        List list = null;
        if (assistant != null) {
            list = assistantAPI.listFiles();
        }
        return list;
    }

    /**
     * Loads the assistant in the background when assistant use is enabled: first by the stored
     * assistant ID, then by listing the current user's assistants and taking the first. On both
     * paths an expired vector store is replaced. The thread is recreated when the store was
     * replaced or when the assistant was found by listing. When nothing is found, assistant use is
     * switched off in preferences.
     */
    public void retrieveAssistant() {
        if (!AppPreferences.chatGPTAssistant) {
            return;
        }
        SwingWorker worker = new SwingWorker() {
            public String doInBackground() {
                if (assistant == null && AppPreferences.chatGPTAssistantID != null && AppPreferences.chatGPTAssistantID.length() > 0) {
                    Assistant a = assistantAPI.retrieveAssistant(AppPreferences.chatGPTAssistantID);
                    if (a != null) {
                        assistant = a;

                        // With a valid store, a stored thread is reused. A stored ID that can no
                        // longer be retrieved gets a new thread; with no stored ID, thread stays
                        // null until promptAssistant creates one.
                        boolean rep = replaceExpiredVectorStore();
                        if (!rep) {
                            if (AppPreferences.chatGPTThreadID != null && AppPreferences.chatGPTThreadID.length() > 0) {
                                boolean b = retrieveThread(AppPreferences.chatGPTThreadID);
                                if (!b) {
                                    createThread();
                                }
                            }
                        } else {
                            deleteThread();
                            createThread();
                        }
                    }
                }
                // Runs when no assistant was loaded before, no ID is stored, or retrieval by the
                // stored ID failed.
                if (assistant == null) {
                    String userID = null;
                    // The user ID falls back from the Proz profile to the preference user ID and
                    // finally to a fixed name.
                    if (Proz.profileID != null && Proz.profileID.length() > 0) {
                        userID = Proz.profileID;
                    } else if (AppPreferences.userid != null && AppPreferences.userid.length() > 0) {
                        userID = AppPreferences.userid;
                    } else {
                        userID = "Melbetix";
                    }
                    List list = assistantAPI.listAssistants(userID);
                    if (list != null && list.size() > 0) {
                        // Only the first listed assistant is used; its ID is stored so the next
                        // session takes the direct path above.
                        assistant = (Assistant) list.get(0);

                        AppPreferences.chatGPTAssistantID = assistant.getId();

                        replaceExpiredVectorStore();

                        deleteThread();
                        createThread();

                    } else {

                        // With no assistant for this user, assistant use is turned off, so later
                        // calls return at the first check.
                        AppPreferences.chatGPTAssistant = false;
                    }
                }
                return null;
            }

            protected void done() {
                if (assistant != null) {

                    topui.setTitle("Melbetix - " + assistant.getName());
                }
            }
        };
        worker.execute();
    }

    /**
     * Creates an assistant with instructions built from the current document context and the
     * assistant prompt, stores its ID and starts a new thread. If creation fails, the state stays
     * unchanged and the done step shows nothing.
     */
    public void createAssistant(String name, String userID) {
        SwingWorker worker = new SwingWorker() {
            public String doInBackground() {
                String inst = getAssistantInstructions();
                Assistant a = assistantAPI.createAssistant(name, inst, userID);
                if (a != null) {
                    assistant = a;
                    AppPreferences.chatGPTAssistantID = a.getId();

                    createThread();
                }
                return null;
            }

            protected void done() {
                if (assistant != null) {
                    topui.setTitle("Melbetix - " + assistant.getName());
                    topui.getStatusLabel().setText("New AI Assistant has been created");
                }
            }
        };
        worker.execute();
    }

    /**
     * Pushes rebuilt instructions to the remote assistant, passing null for the vector-store
     * argument. On success it replaces the cached assistant and clears
     * MainView.instructionsChanged, so chat does not send the instructions again.
     */
    private void modifyAssistantInstructions(String id) {
        String inst = getAssistantInstructions();
        Assistant a = assistantAPI.modifyAssistant(id, null, inst);
        if (a != null) {
            assistant = a;
            AppPreferences.chatGPTAssistantID = a.getId();
            MainView.instructionsChanged = false;
        }
    }

    /**
     * Runs the same instruction update that chat performs, but on demand and in the background.
     */
    public void modifyAssistant() {
        if (assistant == null) {
            return;
        }
        SwingWorker worker = new SwingWorker() {
            public String doInBackground() {
                String id = assistant.getId();
                modifyAssistantInstructions(id);
                return null;
            }

            protected void done() {
                if (assistant != null) {
                    topui.setTitle("Melbetix - " + assistant.getName());
                }
            }
        };
        worker.execute();
    }

    /**
     * Deletes each file listed in the store as a user file, then deletes the store; the results of
     * the individual calls are ignored.
     */
    public void deleteVectorStore(String vid) {
        List fileList = assistantAPI.listVectorStoreFiles(vid);
        if (fileList != null) {
            for (int i = 0; i < fileList.size(); i++) {
                String fid = (String) fileList.get(i);
                assistantAPI.deleteUserFile(fid);
            }
        }
        assistantAPI.deleteVectorStore(vid);
    }

    /**
     * Returns true when the store's status is expired and a new store has been requested in its
     * place; whether that creation worked does not affect the result. On the stored-ID path,
     * retrieveAssistant recreates the thread when this returns true.
     */
    public boolean replaceExpiredVectorStore() {
        if (assistant != null) {
            String vid = assistant.getVectorStoreID();
            if (vid != null) {
                VectorStore vs = assistantAPI.retrieveVectorStore(vid);
                if (vs != null) {
                    String status = vs.getStatus();
                    if (status != null && status.equals("expired")) {
                        createVectorStore();
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Requires a loaded assistant, because its vector store ID is read without a null check. The
     * store and its files are removed first. The assistant is then deleted by the ID stored in
     * preferences, and only a successful delete clears the cached assistant and that ID.
     */
    public boolean deleteAssistant() {
        boolean success = false;

        String vid = assistant.getVectorStoreID();
        if (vid != null) {
            deleteVectorStore(vid);
        }

        if (AppPreferences.chatGPTAssistantID != null && AppPreferences.chatGPTAssistantID.length() > 0) {
            success = assistantAPI.deleteAssistant(AppPreferences.chatGPTAssistantID);

            if (success) {
                assistant = null;
                AppPreferences.chatGPTAssistantID = "";
            }
        }
        return success;
    }

    /**
     * Creates a store named after the assistant with a _VS suffix and attaches it by modifying the
     * assistant. Returns the store ID reported by the updated assistant, or null if either call
     * fails. Requires assistant to be non-null.
     */
    private String createVectorStore() {
        String vectorStoreID = null;
        String name = assistant.getName();
        VectorStore vs = assistantAPI.createVectorStore(name + "_VS");
        if (vs != null) {
            String vid = vs.getID();
            String assistantID = assistant.getId();
            Assistant a = assistantAPI.modifyAssistant(assistantID, vid, null);
            if (a != null) {
                assistant = a;
                vectorStoreID = a.getVectorStoreID();
            }
        }
        return vectorStoreID;
    }

    /**
     * Saves the new thread ID in preferences so retrieveAssistant can reuse it; on failure the
     * field and the preference keep their old values.
     */
    private void createThread() {
        XThread x = assistantAPI.createThread();
        if (x != null) {
            thread = x;

            AppPreferences.chatGPTThreadID = x.getId();
        }
    }

    /**
     * Caches the thread on success; the preference ID is left unchanged either way.
     */
    private boolean retrieveThread(String id) {
        XThread x = assistantAPI.retrieveThread(id);
        if (x != null) {
            thread = x;
            return true;
        }
        return false;
    }

    /**
     * Deletes the thread named in preferences, not the cached object; the field and the preference
     * are cleared only when deletion succeeds.
     */
    public void deleteThread() {
        if (AppPreferences.chatGPTThreadID != null && AppPreferences.chatGPTThreadID.length() > 0) {
            boolean success = assistantAPI.deleteThread(AppPreferences.chatGPTThreadID);

            if (success) {
                thread = null;
                AppPreferences.chatGPTThreadID = "";
            }
        }
    }

    /**
     * Shows requests:pace:total, or requests:total when the workflow has no pace. For example, 3
     * requests and a total count of 40 with no pace show 3:40.
     */
    public void updateCount() {
        Workflow flow = topui.getWorkflowView().getWorkflowManager().getWorkflow();
        int c = flow.getTotalCount();
        String t = Integer.toString(c);
        String s = Integer.toString(requests);
        String p = flow.getProjectPace();
        if (p != null) {
            topui.getStatusLabel().setText(s + ":" + p + ":" + t);
        } else {
            topui.getStatusLabel().setText(s + ":" + t);
        }
    }

    /**
     * Closes the connection and interrupts the running worker. Taskbar progress is cleared only
     * when the dot timer was still running. connectionInProgress is not reset here; the worker's
     * finally block clears it.
     */
    @Override
    public void stopConnection() {

        if (api != null) {
            api.closeConnection();
        }
        if (worker != null && !worker.isDone()) {
            worker.cancel(true);
        }

        dot = 0;

        if (timer.isRunning()) {

            timer.stop();

            setProgressInTaskBar(Taskbar.State.OFF);
        }
    }

    /**
     * Failure path shared by all three request types. It clears the clipboard target, then either
     * shows the stored exception message in a dialog, with a hint to switch service for status 429
     * or 400, or, when there was no exception, shows a status line. Either way it advances the
     * workflow and signals the taskbar.
     */
    private void handleConnectionError() {

        topui.toFront();

        topui.getResourceView().addTargetToClipboard("");

        topui.getButtonPauseStateLabel().setText(MainView.listenMessage);

        if (error != null) {

            // Clears the dots left in the pane before the dialog appears.
            showAIResponse("", false);

            int code = api.getStatusCode();

            if (code == 429 || code == 400) {

                topui.showMelbetixMessageDialog(error + " Please switch to Gemini or Claude AI service.");

            } else {

                topui.showMelbetixMessageDialog(error);
            }

            error = null;

        } else {

            String s = "ChatGPT connection interrupted";
            topui.getStatusLabel().setText(s);
        }

        WorkflowView flow = topui.getWorkflowView();
        // holdClipboardTransfer is raised only around autoAINext, the same way chat's done step
        // does it.
        Workflow.holdClipboardTransfer = true;
        flow.autoAINext();
        Workflow.holdClipboardTransfer = false;

        if (Taskbar.isTaskbarSupported()) {

            Taskbar tbar = Taskbar.getTaskbar();
            // A taskbar that can request attention gets a cleared progress state and an attention
            // request; otherwise the progress state shows an error.
            if (tbar.isSupported(Taskbar.Feature.USER_ATTENTION)) {

                setProgressInTaskBar(Taskbar.State.OFF);
                tbar.requestUserAttention(true, true);

            } else {

                setProgressInTaskBar(Taskbar.State.ERROR);
            }
        }
    }

    /**
     * Does nothing where the platform has no taskbar or no per-window progress state.
     */
    private void setProgressInTaskBar(Taskbar.State state) {

        if (Taskbar.isTaskbarSupported()) {
            Taskbar tbar = Taskbar.getTaskbar();
            if (tbar.isSupported(Taskbar.Feature.PROGRESS_STATE_WINDOW)) {

                tbar.setWindowProgressState(topui, state);
            }
        }
    }

    /**
     * Builds instructions from two parts. The document context is refreshed from the main view,
     * stored as the system prompt and placed after a "- Context of the document is: " label; the
     * assistant prompt follows, joined by a newline when both exist. With context "Legal contract
     * in {source}" and source German, the first line reads "- Context of the document is: Legal
     * contract in German". Both preference strings must be non-null.
     */
    public String getAssistantInstructions() {
        StringBuilder sb = new StringBuilder();

        String sf = topui.getDocumentContext();
        AppPreferences.chatGPTPromptSystem = sf;

        String sl = LanguagePairSetup.getSourceLanguage();
        String tl = LanguagePairSetup.getTargetLanguage();

        if (AppPreferences.chatGPTPromptSystem.length() > 0) {
            String s = AppPreferences.chatGPTPromptSystem.replace("{source}", sl);
            s = s.replace("{target}", tl);
            sb.append("- Context of the document is: ");
            sb.append(s);
        }

        if (AppPreferences.chatGPTPromptAssistant.length() > 0) {
            String s = AppPreferences.chatGPTPromptAssistant.replace("{source}", sl);
            s = s.replace("{target}", tl);
            if (sb.length() > 0) {
                sb.append("\n");
            }
            sb.append(s);
        }

        return sb.toString();
    }

    @Override
    public void setMainView(MainView topui) {
        this.topui = topui;
    }

    public void clearCache() {
    }

    /**
     * An empty message clears the pane. Otherwise the message is appended in the document's user
     * style, separated from earlier text by a blank line and followed by two newlines, which
     * showAIResponse later uses as its cut point in chat mode.
     */
    private void showUserMessage(String m) {

        JTextPane tpane = topui.getTargetPane();
        StyledDocument tdoc = (StyledDocument) tpane.getDocument();
        int len = tdoc.getLength();
        Style userStyle = tdoc.getStyle("user");

        try {

            if (m.length() == 0) {

                if (len > 0) {

                    tdoc.remove(0, len);
                }
            } else {

                if (len > 0) {
                    m = "\n\n" + m;
                }

                tdoc.insertString(len, m + "\n\n", userStyle);

                topui.getTargetPane().setCaretPosition(tdoc.getLength());
            }
        } catch (BadLocationException ex) {
            Logger.getLogger(ChatGPT.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Outside chat, the response replaces the pane and the caret goes to the top. In chat mode,
     * everything from the last blank line on is removed, which drops the progress dots written
     * after the user message, and the response is appended after a new blank line: "Hi\n\n....."
     * becomes "Hi" and then "Hi\n\nreply".
     */
    private void showAIResponse(String r, boolean chat) {

        JTextPane tpane = topui.getTargetPane();
        Document tdoc = tpane.getDocument();

        try {

            int len = tdoc.getLength();

            if (!chat) {
                if (len > 0) {

                    tdoc.remove(0, len);
                }

                tdoc.insertString(0, r, null);

                topui.getTargetPane().setCaretPosition(0);

            } else {

                if (len > 0) {

                    String text = tdoc.getText(0, len);
                    int i = text.lastIndexOf("\n\n");
                    if (i != -1) {
                        tdoc.remove(i, len - i);
                        len = tdoc.getLength();
                    }

                    tdoc.insertString(len, "\n\n" + r, null);

                } else {

                    tdoc.insertString(0, r, null);
                }

                // len is the length before the response was inserted, so the caret sits just
                // before the new blank line, or at 0 in an empty pane.
                topui.getTargetPane().setCaretPosition(len);
            }
        } catch (BadLocationException ex) {

            Logger.getLogger(ChatGPT.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Entry point for text requests. A source ending in "/" is a chat message: the slash is
     * removed and chat mode is forced, so "Explain this/" is sent as "Explain this". A non-chat
     * request with a prompt sends prompt and source together; otherwise the source alone is sent
     * in chat mode, so an empty prompt also leads to chat.
     */
    @Override
    public void sendPrompt(String prompt, String source, boolean chatMode) {

        if (source == null) {
            return;
        }

        // Writes pending language changes to the open project before sending.
        if (LanguagePairSetup.languageChange) {

            Project pr = topui.getSessionView().getProject();
            if (pr != null) {

                pr.updateProjectLanguages();
            }

            LanguagePairSetup.languageChange = false;
        }

        if (source.endsWith("/")) {
            source = source.substring(0, source.length() - 1);
            chatMode = true;
        }

        this.prompt = prompt;
        this.source = source;
        this.chatMode = chatMode;

        // A non-chat call must pass a non-null prompt, because its length is read here.
        if (!chatMode && prompt.length() != 0) {

            chat(prompt, source, false);

        } else {

            chat(source, null, true);
        }
    }

    /**
     * Runs on the worker thread. In chat mode each successful exchange is stored in contexts,
     * keyed by the full prompt text, so an identical prompt replaces its entry and moves it to the
     * end. A failure leaves AIResponse empty and stores the exception message.
     */
    private void promptChat(String prompt, boolean chatMode) {

        dot = 0;

        if (timer.isRunning()) {

            timer.stop();
        }

        // The timer is started here, on the worker thread, not in chat.
        timer.start();

        connectionInProgress = true;

        try {

            String response = api.chat(prompt, chatMode, contexts);

            if (response != null && response.length() > 0) {

                if (chatMode) {
                    contexts.putLast(prompt, response);
                }

                AIResponse = response;

                // Call log for logToProZ, read only after a successful response.
                logProZ = api.getCallLog();
            }

        } catch (Exception ex) {

            error = ex.getMessage();

            Logger.getLogger(ChatGPT.class.getName()).log(Level.SEVERE, null, ex);

        } finally {

            connectionInProgress = false;
            dot = 0;

            if (timer.isRunning()) {
                timer.stop();
            }

            api.closeConnection();
        }
    }

    /**
     * Sends the text to the assistant thread, starts a run and waits for it to finish. A missing
     * thread is retrieved by its stored ID or created. If there is still no thread, or a remote
     * step returns null, AIResponse stays empty and done reports an interrupted connection without
     * a dialog, because error stays null.
     */
    private void promptAssistant(String prompt, boolean chatMode) {

        dot = 0;

        if (timer.isRunning()) {
            timer.stop();
        }

        timer.start();

        connectionInProgress = true;

        try {

            if (thread == null) {
                if (AppPreferences.chatGPTThreadID != null && AppPreferences.chatGPTThreadID.length() > 0) {
                    // A failed retrieval is not followed by createThread, so thread stays null for
                    // this request.
                    retrieveThread(AppPreferences.chatGPTThreadID);
                } else {
                    createThread();
                }
            }

            if (thread != null && assistant != null) {
                Message m = assistantAPI.createMessage(thread.getId(), prompt);
                if (m != null) {
                    Run run = assistantAPI.createRun(thread.getId(), assistant.getId());
                    if (run != null) {
                        String status = run.getStatus();
                        String runId = run.getId();
                        // poll the run once a second until it leaves the queued/in-progress state
                        while (status.equals("queued") || status.equals("in_progress")) {

                            // Throws if stopConnection interrupts the worker; the catch below
                            // records the message.
                            Thread.sleep(1000);

                            run = assistantAPI.retrieveRun(thread.getId(), runId);
                            // A failed poll ends the wait with the last status, which is not
                            // completed, so no response is read.
                            if (run == null) {
                                break;
                            }

                            status = run.getStatus();
                        }

                        if (status.equals("completed")) {

                            // Requests one message; each returned message that has content is
                            // joined to the others by a blank line.
                            List messages = assistantAPI.listMessages(thread.getId(), 1);
                            if (messages != null) {

                                StringBuilder sb = new StringBuilder();
                                Iterator iterator = messages.iterator();
                                while (iterator.hasNext()) {
                                    Message next = (Message) iterator.next();
                                    String content = next.getContent();
                                    if (content != null) {
                                        if (sb.length() > 0) {
                                            sb.append("\n\n");
                                        }
                                        sb.append(content);
                                    }
                                }

                                AIResponse = sb.toString();

                                if (AIResponse.length() > 0) {

                                    StringBuilder logBuilder = new StringBuilder();

                                    // JSONObject.quote turns each text into a quoted JSON string
                                    // with special characters escaped; an empty system context
                                    // becomes "" and the token count is a fixed "0".
                                    String text = JSONObject.quote(prompt);

                                    String content = JSONObject.quote(AIResponse);

                                    String systemContext;
                                    if (AppPreferences.chatGPTPromptSystem.length() > 0) {
                                        systemContext = JSONObject.quote(AppPreferences.chatGPTPromptSystem);
                                    } else {
                                        systemContext = "\"\"";
                                    }

                                    String assistantContext = "\"AI Assistant\"";

                                    logBuilder.append("\"text_source\": " + text + ", ");
                                    logBuilder.append("\"content\": " + content + ", ");
                                    logBuilder.append("\"content_system\": " + systemContext + ", ");
                                    logBuilder.append("\"content_assistant\": " + assistantContext + ", ");
                                    logBuilder.append("\"total_tokens\": \"0\"");

                                    logProZ = logBuilder.toString();
                                }
                            }
                        }
                    }
                }
            }

        } catch (Exception ex) {

            error = ex.getMessage();

            Logger.getLogger(ChatGPT.class.getName()).log(Level.SEVERE, null, ex);

        } finally {

            connectionInProgress = false;
            dot = 0;

            if (timer.isRunning()) {
                timer.stop();
            }
        }
    }

    /**
     * Prepares the pane and UI on the event thread, then runs the request in a worker. A pause
     * blocks non-chat requests but still allows chat. Placeholders are filled and asterisks
     * removed in the prompt only, then the source is appended after a space: with target French,
     * "Translate to {target}:" and source "Hello" give "Translate to French: Hello". record is
     * what goes into the project history: the typed message in chat mode, the source text
     * otherwise.
     */
    private void chat(String prompt, String source, boolean chatMode) {

        if (connectionInProgress || (AppPreferences.chatGPTPause && !chatMode)) {

            return;
        }

        if (LanguagePairSetup.sourceLanguage == null) {
            LanguagePairSetup.setSourceLanguage();
        }
        if (LanguagePairSetup.targetLanguage == null) {
            LanguagePairSetup.setTargetLanguage();
        }

        prompt = prompt.replace("{source}", LanguagePairSetup.sourceLanguage);
        prompt = prompt.replace("{target}", LanguagePairSetup.targetLanguage);
        prompt = prompt.replace("*", "");
        final String text;
        if (source != null && source.length() > 0) {
            text = prompt + " " + source;
        } else {
            text = prompt;
        }

        final String record;

        if (chatMode) {

            // Chat keeps earlier turns in the pane and adds the user's message; other requests
            // start from a cleared pane.
            showUserMessage(prompt);

            record = prompt;

        } else {

            showUserMessage("");

            record = source;
        }

        String sf = topui.getDocumentContext();
        // Refreshes the stored system prompt from the current document before the request.
        AppPreferences.chatGPTPromptSystem = sf;

        AIResponse = "";

        topui.getStatusLabel().setText("");

        topui.getButtonPauseStateLabel().setText(MainView.progressMessage);

        setProgressInTaskBar(Taskbar.State.INDETERMINATE);

        connectionInProgress = true;

        worker = new SwingWorker() {

            @Override
            public String doInBackground() {

                ClipboardHandler ch = topui.getResourceView().getClipboardHandler();
                ch.pause(true);

                if (assistant != null && AppPreferences.chatGPTAssistant) {

                    // Instructions edited since the last push are sent to the assistant before
                    // this message.
                    if (MainView.instructionsChanged) {
                        String id = assistant.getId();
                        modifyAssistantInstructions(id);
                    }

                    promptAssistant(text, chatMode);

                } else {

                    promptChat(text, chatMode);
                }

                AppPreferences.countAIPrompts++; 
                requests++;

                return null;
            }

            @Override
            protected void done() {

                // A pause set while the request was running discards a non-chat result: nothing is
                // shown or copied, and the clipboard handler stays paused.
                if (AppPreferences.chatGPTPause && !chatMode) {
                    return;
                }

                if (!AppPreferences.chatGPTPause) {

                    ClipboardHandler ch = topui.getResourceView().getClipboardHandler();
                    ch.pause(false);
                }

                if (AIResponse != null && AIResponse.length() > 0) {

                    if (!AppPreferences.chatGPTPause) {

                        topui.getButtonPauseStateLabel().setText(MainView.listenMessage);

                    } else {

                        topui.getButtonPauseStateLabel().setText(MainView.pauseMessage);
                    }

                    setProgressInTaskBar(Taskbar.State.OFF);

                    if (AppPreferences.beepAIResponse) {

                        Toolkit.getDefaultToolkit().beep();
                    }

                    if (topui.firstLaunch && !chatMode) {

                        String s = "Success!!!"
                                + "\n\nNow just PASTE the translation into your editor (e.g. Microsoft Word) using " + AppPreferences.pasteShortcutDefault + " keyboard shortcut."
                                + "\n\nYou don't need to select anything here."
                                + "\n\nIt's automatic!";
                        topui.getSourceView().showHelpMessage(s);

                        topui.firstLaunch = false;
                    }

                    showAIResponse(AIResponse, chatMode);

                    // Chat replies also go to the clipboard, but only non-chat replies are
                    // auto-pasted.
                    topui.getResourceView().addTargetToClipboard(AIResponse);

                    if (AppPreferences.autoPaste && !chatMode) {

                        topui.getResourceView().pasteFromClipboard();
                    }

                    topui.toggleButtonsForeground(chatMode);

                    WorkflowView flow = topui.getWorkflowView();

                    // holdClipboardTransfer is raised only while autoAINext runs.
                    Workflow.holdClipboardTransfer = true;
                    flow.autoAINext();
                    Workflow.holdClipboardTransfer = false;

                    if (logProZ != null) {
                        logToProZ(logProZ);
                        logProZ = null;
                    }

                    Project p = topui.getSessionView().getProject();
                    if (p != null) {

                        // Each successful request is added to the project's chat history; only
                        // chat messages also enter the prompt history.
                        p.addToChatHistory(record, AIResponse);

                        if (chatMode) {
                            p.addToPromptHistory(record);
                        }
                    }

                } else {

                    handleConnectionError();
                }
            }
        };

        worker.execute();
    }

    public void search(String key, String rep) {
    }

    /**
     * Resets the session: the request count, the conversation memory and both languages, so the
     * next request asks for the languages again.
     */
    public void close() {

        requests = 0;
        contexts.clear();

        LanguagePairSetup.sourceLanguage = null;
        LanguagePairSetup.targetLanguage = null;
    }

    public void closeResource() {
    }

    public boolean connectionInProgress() {
        return connectionInProgress;
    }


    /**
     * Number of dots appended since the last reset; the request paths set it to 0 before starting
     * the timer.
     */
    int dot = 0;

    // animates progress dots in the target pane while a request is running
    ActionListener timerAction = new ActionListener() {
        @Override

        public void actionPerformed(ActionEvent e) {
            try {

                Document doc = topui.getTargetPane().getDocument();
                int len = doc.getLength();
                // After sixteen dots, the last sixteen characters (the dots) are removed and
                // counting restarts; the dot inserted right after leaves dot at 1 after finally.
                // The len >= dot check keeps the removal inside the document if the pane was
                // shortened in the meantime.
                if (len >= dot && dot >= 16) {
                    doc.remove(len - dot, dot);
                    dot = 0;
                }

                len = doc.getLength();
                doc.insertString(len, ".", null);

            } catch (BadLocationException ex) {

                Logger.getLogger(ChatGPT.class.getName()).log(Level.SEVERE, null, ex);

            } finally {

                // Incremented in finally, so it also counts when the insert failed.
                dot++;
            }
        }
    };

    /**
     * Sends the log fragment in the background through the resource view's Proz service; nothing
     * is sent when the log is empty or that service is null.
     */
    private void logToProZ(String log) {

        if (log != null && log.length() > 0) {

            SwingWorker worker = new SwingWorker() {

                @Override
                public String doInBackground() {
                    Proz proz = topui.getResourceView().getProzService();
                    if (proz != null) {
                        proz.logMelbetix(log);
                    }
                    return null;
                }

                @Override
                protected void done() {
                }
            };
            worker.execute();
        }
    }
}
