/*
 * Connects the application's AI-service interface to Gemini through GeminiAPI, and shows prompts
 * and replies in the main view's target pane. sendPrompt normalises the input, then chat fills in
 * the language placeholders, shows the user text and starts a SwingWorker. The worker's background
 * thread runs promptChat while a Swing Timer appends progress dots. Back on the event thread, done
 * either displays, copies, pastes and records the reply, or falls back to handleConnectionError.
 * AIResponse, error, logProZ and connectionInProgress are shared between the worker and the event
 * thread, and a bounded map carries recent chat exchanges into follow-up requests.
 */
package melbetix.ai.gemini;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Taskbar;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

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
import melbetix.web.Proz;

public class Gemini extends DefaultResource implements AIService {

    private String resourceName = "Gemini";

    private GeminiAPI api;
    private MainView topui;
    private String AIResponse;
    private String prompt;
    private String source;
    private boolean chatMode;
    private String logProZ;
    private String error;
    private Timer timer;
    private boolean connectionInProgress = false;
    /**
     * Recent chat-mode exchanges, prompt to reply, in insertion order; GeminiAPI replays them only
     * when chat mode is on.
     */
    private LinkedHashMap<String, String> contexts;
    private int requests;
    /**
     * Cap on remembered exchanges: with 2, storing a third exchange evicts the oldest.
     */
    private int maxContextsSize = 2;
    /**
     * The latest request worker, kept so stopConnection can cancel it.
     */
    private SwingWorker worker;

    public Gemini() {
        api = new GeminiAPI();
        // Swing Timer to animate dot . sequence
        timer = new Timer(250, timerAction);
        timer.setRepeats(true);
        // The anonymous subclass turns the map into a bounded queue: after each insertion,
        // removeEldestEntry drops the eldest entry once size exceeds maxContextsSize, so at most
        // two exchanges are resent.
        contexts = new LinkedHashMap<>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry eldest) {
                return this.size() > maxContextsSize;
            }
        };
    }

    @Override
    public void voicePrompt() {
        // not implemented
        return;
    }

    public void setOptions(Options frame) {
        GeminiSettings dlg = new GeminiSettings(frame, this,
                resourceName + " powered by Google");
        Dimension dlgSize = dlg.getPreferredSize();
        Dimension frmSize = frame.getSize();
        Point loc = frame.getLocationOnScreen();
        // Centres the dialog over the options frame in screen coordinates, e.g. an 800x600 frame
        // at (100,50) with a 400x300 dialog gives (300,200).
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
     * Requires setMainView first; the label reads requests:pace:total, or requests:total when no
     * pace is set, e.g. 3 session requests and 120 in total give "3:120".
     */
    public void updateCount() {
        // update ai query counter
        // total ai queries and the count for this session (file)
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
     * Closes the API side, interrupts a running worker and resets the dot counter; taskbar
     * progress is cleared only when the timer was still running.
     */
    @Override
    public void stopConnection() {
        if (api != null) {
            api.closeConnection();
        }
        if (worker != null && !worker.isDone()) {
            worker.cancel(true);
        }
        // stop the animated dot . sequence (if running)
        dot = 0;
        if (timer.isRunning()) {
            timer.stop();
            setProgressInTaskBar(Taskbar.State.OFF);
        }
    }

    /**
     * Runs on the event thread when a request produced no reply. It clears the clipboard target
     * and restores the listening label. A recorded error is shown in a dialog, with extra advice
     * for HTTP 429 or 400, and then reset so it is not reported again on a later failure. With no
     * recorded error, only the status label changes.
     */
    private void handleConnectionError() {
        topui.toFront();
        topui.getResourceView().addTargetToClipboard("");
        topui.getButtonPauseStateLabel().setText(MainView.listenMessage);
        if (error != null) {
            showAIResponse("", false);
            int code = api.getStatusCode();
            if (code == 429 || code == 400) {
                topui.showMelbetixMessageDialog(error + " Please switch to ChatGPT or Claude AI service.");
            } else {
                topui.showMelbetixMessageDialog(error);
            }

            error = null;
        } else {
            topui.getStatusLabel().setText("Gemini connection interrupted");
        }
        // avoid clipboard transfer while automating AI
        WorkflowView flow = topui.getWorkflowView();
        // The flag is static and is cleared right after, so it only covers the synchronous work of
        // autoAINext.
        Workflow.holdClipboardTransfer = true;
        flow.autoAINext();
        Workflow.holdClipboardTransfer = false;

        // Asks for user attention where the platform supports it; otherwise the window progress is
        // left in the ERROR state.
        if (Taskbar.isTaskbarSupported()) {
            Taskbar tbar = Taskbar.getTaskbar();
            if (tbar.isSupported(Taskbar.Feature.USER_ATTENTION)) {
                setProgressInTaskBar(Taskbar.State.OFF);
                tbar.requestUserAttention(true, true);
            } else {
                setProgressInTaskBar(Taskbar.State.ERROR);
            }
        }
    }

    /**
     * Does nothing where the taskbar or per-window progress state is unsupported.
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
     * Builds the same context text that GeminiAPI.chat prepends outside chat mode: the refreshed
     * document context, then the assistant prompt, each with its language placeholders replaced
     * and joined by a newline. It also overwrites AppPreferences.chatGPTPromptSystem. Example: a
     * context of "Legal text in {source}" with source English gives "- Context of the document is:
     * Legal text in English".
     */
    public String getAssistantInstructions() {
        StringBuilder sb = new StringBuilder();

        String sf = topui.getDocumentContext();
        AppPreferences.chatGPTPromptSystem = sf;

        String sl = LanguagePairSetup.getSourceLanguage();
        String tl = LanguagePairSetup.getTargetLanguage();
        // for assistant mode only!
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
        // not implemented
    }

    /**
     * An empty message clears the pane. Otherwise the message is appended in the "user" style,
     * preceded by a blank line if the pane has text, and followed by "\n\n", which showAIResponse
     * later treats as the boundary before the reply.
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
                tpane.setCaretPosition(tdoc.getLength());
            }
        } catch (BadLocationException ex) {
            Logger.getLogger(Gemini.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Outside chat, the reply replaces the whole pane and the caret goes to the top. In chat,
     * everything after the last "\n\n" (the progress dots or the previous reply) is cut before
     * appending. Example: pane "Hi\n\n...." gives index 2, leaving "Hi", then "\n\nHello" is
     * appended to give "Hi\n\nHello".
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
                    // remove previous response
                    String text = tdoc.getText(0, len);
                    int i = text.lastIndexOf("\n\n");
                    if (i != -1) {
                        tdoc.remove(i, len - i);
                        len = tdoc.getLength();
                    }
                    tdoc.insertString(len, "\n\n" + r, null);
                } else {
                    // nothing in the target
                    tdoc.insertString(0, r, null);
                }
                topui.getTargetPane().setCaretPosition(len);
            }
        } catch (BadLocationException ex) {
            Logger.getLogger(Gemini.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public void sendPrompt(String prompt, String source, boolean chatMode) {
        // check for license validity (trial users cannot use AI resources)
        if (!AppPreferences.hasActiveLicense()) {
            String s = "Gemini AI is not available in the trial version of Melbetix.";
            topui.showTrialVersionDialog("License activation", s);
            return;
        }

        if (source == null) {
            return;
        }
        // A pending language-pair change is pushed to the open project once, then the flag is
        // cleared.
        if (LanguagePairSetup.languageChange) {
            // language pair has been changed (project and prompts)
            Project pr = topui.getSessionView().getProject();
            if (pr != null) {
                pr.updateProjectLanguages();
            }
            LanguagePairSetup.languageChange = false;
        }
        // a trailing '/' marks the source as a chat prompt
        if (source.endsWith("/")) {
            // E.g. "Hola/" becomes "Hola" and forces chat mode.
            source = source.substring(0, source.length() - 1);
            chatMode = true;
        }
        this.prompt = prompt;
        this.source = source;
        this.chatMode = chatMode;
        // without a prompt (or in chat mode) the source text itself is sent as the prompt
        if (!chatMode && prompt.length() != 0) {
            chat(prompt, source, false);
        } else {
            chat(source, null, true);
        }
    }

    // single prompt
    private void promptChat(String prompt, boolean chatMode) {
        dot = 0;
        if (timer.isRunning()) {
            timer.stop();
        }
        timer.start();
        connectionInProgress = true;
        try {
            String response = api.chat(prompt, chatMode, contexts);
            if (response != null && response.length() > 0) {
                if (chatMode) {
                    // just the prompt! do not include the source and the translation!
                    contexts.putLast(prompt, response);
                }
                AIResponse = response;
                logProZ = api.getCallLog();
            }
        } catch (Exception ex) {
            error = ex.getMessage();
            Logger.getLogger(Gemini.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            connectionInProgress = false;
            // stop animated dot . sequence
            dot = 0;
            if (timer.isRunning()) {
                timer.stop();
            }
            api.closeConnection();
        }

    }

    private void chat(String prompt, String source, boolean chatMode) {

        // Drops the call silently while another request is running, or when paused outside chat
        // mode.
        if (connectionInProgress || (AppPreferences.chatGPTPause && !chatMode)) {
            return;
        }
        if (LanguagePairSetup.sourceLanguage == null) {
            LanguagePairSetup.setSourceLanguage();
        }
        if (LanguagePairSetup.targetLanguage == null) {
            LanguagePairSetup.setTargetLanguage();
        }
        // Example: "Translate from {source} to {target}:" with English and German, plus source
        // "Hello", becomes "Translate from English to German: Hello"; asterisks are stripped from
        // the prompt only.
        prompt = prompt.replace("{source}", LanguagePairSetup.sourceLanguage);
        prompt = prompt.replace("{target}", LanguagePairSetup.targetLanguage);
        prompt = prompt.replace("*", "");

        String text;
        if (source != null && source.length() > 0) {
            text = prompt + " " + source;
        } else {
            text = prompt;
        }
        // add prompt to prompt history in  the project (but NOT source text and translation, which are in history of translations in either case!)
        String record;
        // The history record is the chat prompt, or the source text in translation mode; the
        // combined text is never recorded.
        if (chatMode) {
            showUserMessage(prompt);
            record = prompt;
        } else {
            // add to source text to record of translations
            showUserMessage("");
            record = source;
        }

        String sf = topui.getDocumentContext();
        AppPreferences.chatGPTPromptSystem = sf;

        // non-blocking request
        AIResponse = "";
        topui.getStatusLabel().setText("");
        topui.getButtonPauseStateLabel().setText(MainView.progressMessage);
        setProgressInTaskBar(Taskbar.State.INDETERMINATE);
        // Set here on the event thread, before the worker starts, so a second call arriving before
        // promptChat begins is rejected.
        connectionInProgress = true;

        worker = new SwingWorker() {
            @Override
            public String doInBackground() {
                // pause clipboard while waiting for AI
                ClipboardHandler ch = topui.getResourceView().getClipboardHandler();
                // The clipboard stays paused until done resumes it.
                ch.pause(true);

                promptChat(text, chatMode);
                // Both counters grow even when the request fails.
                AppPreferences.countAIPrompts++;
                requests++;
                return null;
            }

            @Override
            protected void done() {
                // When paused outside chat mode, done returns before touching the UI.
                if (AppPreferences.chatGPTPause && !chatMode) {
                    return;
                }
                // resume clipboard
                if (!AppPreferences.chatGPTPause) {
                    ClipboardHandler ch = topui.getResourceView().getClipboardHandler();
                    ch.pause(false);
                }
                // Success path: update the labels and taskbar, display, copy and optionally paste
                // the reply, run the next workflow step, send the call log, and record history.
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

                    // The first-launch help is shown once, and only after a translation, not a
                    // chat.
                    if (topui.firstLaunch && !chatMode) {
                        String s = "Success!!!\n\nNow just PASTE the translation into your editor (e.g. "
                                + "Microsoft Word) using " + AppPreferences.pasteShortcutDefault
                                + " keyboard shortcut.\n\n"
                                + "You don't need to select anything here.\n\n"
                                + "It's automatic!";
                        topui.getSourceView().showHelpMessage(s);
                        topui.firstLaunch = false;
                    }
                    showAIResponse(AIResponse, chatMode);
                    // add the translation to clipboard
                    topui.getResourceView().addTargetToClipboard(AIResponse);
                    // paste translation into the editor
                    if (AppPreferences.autoPaste && !chatMode) {
                        topui.getResourceView().pasteFromClipboard();
                    }
                    topui.toggleButtonsForeground(chatMode);

                    // automate next AI to improve
                    WorkflowView flow = topui.getWorkflowView();
                    Workflow.holdClipboardTransfer = true;
                    flow.autoAINext();
                    Workflow.holdClipboardTransfer = false;

                    // The log is sent at most once; it is cleared so a later failure cannot resend
                    // it.
                    if (logProZ != null) {
                        logToProZ(logProZ);
                        logProZ = null;
                    }

                    // add source and translation to project record
                    Project p = topui.getSessionView().getProject();
                    if (p != null) {
                        p.addToChatHistory(record, AIResponse);
                        if (chatMode) {
                            // add prompt to prompt history
                            p.addToPromptHistory(record);
                        }
                    }
                } else {
                    // An empty reply, whether from an error or from cancellation, takes the error
                    // path.
                    handleConnectionError();
                }

            }
        };
        worker.execute();
    }

    @Override
    public void search(String key, String rep) {
        // not implemented
    }

    /**
     * Resets the session counter and chat memory. Clearing the language pair makes the next chat
     * re-read it from LanguagePairSetup.
     */
    public void close() {
        requests = 0;
        contexts.clear();
        LanguagePairSetup.sourceLanguage = null;
        LanguagePairSetup.targetLanguage = null;

    }

    @Override
    public void closeResource() {
    }

    @Override
    public boolean connectionInProgress() {
        return this.connectionInProgress;
    }

    // animated dot . sequence while connecting to Gemini
    int dot = 0;
    ActionListener timerAction = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            try {
                Document doc = topui.getTargetPane().getDocument();
                int len = doc.getLength();
                // clear the dots once 16 have accumulated
                if (len >= dot && dot >= 16) {
                    doc.remove(len - dot, dot);
                    dot = 0;
                }
                len = doc.getLength();
                doc.insertString(len, ".", null);
            } catch (BadLocationException ex) {
                Logger.getLogger(Gemini.class.getName()).log(Level.SEVERE, null, ex);
            } finally {
                dot++;
            }
        }
    };

    /**
     * Sends the log on a background worker so network logging does not block the event thread; it
     * is skipped when the log is empty or no Proz service is available.
     */
    private void logToProZ(String log) {
        if (log == null || log.length() == 0) {
            return;
        }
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
