/*
 * Connects the app's AI service interface to the DeepL translation API. It keeps tables between
 * language names and DeepL codes, loads and selects glossaries, and translates each captured
 * source segment on a SwingWorker thread. A request goes from sendPrompt to chat, which prepares
 * the target pane and status labels, then to promptChat in the background, which calls the API
 * while a Swing timer animates dots. done() then either shows the result, copies it, advances the
 * workflow and records history, or calls handleConnectionError. The connectionInProgress flag, the
 * error and AIResponse fields and the single worker field are shared across these steps.
 */
package melbetix.ai.deepl;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Taskbar;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.HashSet;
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

public class DeepL extends DefaultResource implements AIService {

    /**
     * Returned by getName and used in the title of the settings dialog.
     */
    private String resourceName = "DeepL";
    private DeepLAPI api;
    private MainView topui;
    /**
     * AIResponse holds the latest translation; chat clears it to an empty string before each
     * request, and done() treats an empty value as a failed call. prompt, source and chatMode keep
     * the last request's arguments for the getters.
     */
    private String AIResponse, prompt, source;
    private boolean chatMode;
    /**
     * logProZ carries the API call log from the background call to done(), which forwards it once
     * and then nulls it; error holds the last exception message until handleConnectionError shows
     * and clears it.
     */
    private String logProZ, error;
    private Timer timer;
    /**
     * Set before a worker starts and cleared in the finally block of promptChat or of the glossary
     * worker; while it is true, chat drops new requests.
     */
    private boolean connectionInProgress = false;
    /**
     * Filled in the background with the API's glossary language pairs and passed to every
     * translateSegment call; when it is non-empty, setDeepLGlossary treats the glossaries as
     * already fetched.
     */
    private HashSet supportedGlossaryLangs;
    private HashSet supportedInstructionsLangs;
    /**
     * Glossary name to glossary, kept in insertion order so getGlossaries lists names in the order
     * they were added.
     */
    private LinkedHashMap<String, DeepLGlossary> glossaries;
    /**
     * Two-way maps between display names and DeepL codes, one pair for source and one for target
     * languages; only the target side has regional codes such as EN-GB or PT-BR.
     */
    private HashMap<String, String> nameLangSourceMap;
    private HashMap<String, String> langNameSourceMap;
    private HashMap<String, String> nameLangTargetMap;
    private HashMap<String, String> langNameTargetMap;
    /**
     * Counts prompts sent by this instance; close resets it.
     */
    private int requests;
    // the maximum number of source/target pairs kept in contexts
    private int maxContextsSize = 2;

    private String[] sourceLanguages;
    private String[] targetLanguages;

    // Maps for DeepL.com
    private LinkedHashMap<String, String> contexts;
    /**
     * The most recent worker, either the glossary fetch or a translation; stopConnection cancels
     * only this one.
     */
    private SwingWorker worker;

    /**
     * Builds the language tables, applies the saved DeepL pair, and prepares the dot timer and the
     * bounded context map.
     */
    public DeepL() {
        api = new DeepLAPI();

        // Display names for source languages; each must sit at the same index as its code in
        // langCodesSource, because the loop below pairs the two arrays by index.
        String[] sourceLangs = new String[]{
            "Afrikaans", "Aragonese", "Arabic", "Assamese", "Aymara", "Azerbaijani",
            "Bashkir", "Belarusian", "Bulgarian", "Bengali", "Breton",
            "Bosnian", "Catalan", "Czech", "Welsh", "Danish", "German",
            "Greek", "English", "Esperanto", "Spanish", "Estonian",
            "Basque", "Persian", "Finnish", "French", "Irish",
            "Galician", "Guarani", "Gujarati", "Hausa", "Hebrew",
            "Hindi", "Croatian", "Haitian Creole", "Hungarian", "Armenian",
            "Indonesian", "Igbo", "Icelandic", "Italian", "Japanese",
            "Javanese", "Georgian", "Kazakh", "Korean", "Kyrgyz",
            "Latin", "Luxembourgish", "Lingala", "Lithuanian", "Latvian",
            "Malagasy", "Maori", "Macedonian", "Malayalam", "Mongolian",
            "Marathi", "Malay", "Maltese", "Burmese", "Norwegian (Bokmål)",
            "Nepali", "Dutch", "Occitan", "Oromo", "Punjabi",
            "Polish", "Pashto", "Portuguese", "Quechua", "Romanian",
            "Russian", "Sanskrit", "Slovak", "Slovenian", "Albanian",
            "Serbian", "Sesotho", "Sundanese", "Swedish", "Swahili",
            "Tamil", "Telugu", "Tajik", "Thai", "Turkmen", "Tagalog",
            "Tswana", "Turkish", "Tsonga", "Tatar", "Ukrainian", "Urdu",
            "Uzbek", "Vietnamese", "Wolof", "Xhosa", "Yiddish",
            "Chinese", "Zulu"
        };

        // Target names, paired by index with langCodesTarget; variants such as English (British)
        // and English (American) map to distinct codes.
        String[] targetLangs = new String[]{
            "Afrikaans", "Aragonese", "Arabic", "Assamese", "Aymara", "Azerbaijani",
            "Bashkir", "Belarusian", "Bulgarian", "Bengali", "Breton",
            "Bosnian", "Catalan", "Czech", "Welsh", "Danish", "German", "Greek",
            "English (British)", "English (American)", "Esperanto", "Spanish",
            "Spanish (Latin American)", "Estonian", "Basque", "Persian",
            "Finnish", "French", "Irish", "Galician", "Guarani", "Gujarati",
            "Hausa", "Hebrew", "Hindi", "Croatian", "Haitian Creole",
            "Hungarian", "Armenian", "Indonesian", "Igbo", "Icelandic", "Italian",
            "Japanese", "Javanese", "Georgian", "Kazakh", "Korean", "Kyrgyz",
            "Latin", "Luxembourgish", "Lingala", "Lithuanian", "Latvian",
            "Malagasy", "Maori", "Macedonian", "Malayalam", "Mongolian",
            "Marathi", "Malay", "Maltese", "Burmese", "Norwegian (Bokmål)",
            "Nepali", "Dutch", "Occitan", "Oromo", "Punjabi", "Polish", "Pashto",
            "Portuguese (Brazilian)", "Portuguese (European)", "Quechua",
            "Romanian", "Russian", "Sanskrit", "Slovak", "Slovenian", "Albanian",
            "Serbian", "Sesotho", "Sundanese", "Swedish", "Swahili", "Tamil",
            "Telugu", "Tajik", "Thai", "Turkmen", "Tagalog", "Tswana", "Turkish",
            "Tsonga", "Tatar", "Ukrainian", "Urdu", "Uzbek", "Vietnamese",
            "Wolof", "Xhosa", "Yiddish", "Chinese (simplified ZH)",
            "Chinese (simplified ZH-HANS)", "Chinese (traditional)", "Zulu"          
        };
        
        sourceLanguages = sourceLangs;
        targetLanguages = targetLangs;

        String[] langCodesSource = new String[]{
            "AF", "AN", "AR", "AS", "AY", "AZ", "BA", "BE", "BG", "BN", "BR", "BS", "CA", "CS", "CY",
            "DA", "DE", "EL", "EN", "EO", "ES", "ET", "EU", "FA", "FI", "FR", "GA", "GL",
            "GN", "GU", "HA", "HE", "HI", "HR", "HT", "HU", "HY", "ID", "IG", "IS", "IT",
            "JA", "JV", "KA", "KK", "KO", "KY", "LA", "LB", "LN", "LT", "LV", "MG", "MI",
            "MK", "ML", "MN", "MR", "MS", "MT", "MY", "NB", "NE", "NL", "OC", "OM", "PA",
            "PL", "PS", "PT", "QU", "RO", "RU", "SA", "SK", "SL", "SQ", "SR", "ST", "SU",
            "SV", "SW", "TA", "TE", "TG", "TH", "TK", "TL", "TN", "TR", "TS", "TT", "UK",
            "UR", "UZ", "VI", "WO", "XH", "YI", "ZH", "ZU"
        };

        String[] langCodesTarget = new String[]{
            "AF", "AN", "AR", "AS", "AY", "AZ", "BA", "BE", "BG", "BN", "BR", "BS", "CA",
            "CS", "CY", "DA", "DE", "EL", "EN-GB", "EN-US", "EO", "ES", "ES-419", "ET",
            "EU", "FA", "FI", "FR", "GA", "GL", "GN", "GU", "HA", "HE", "HI", "HR", "HT",
            "HU", "HY", "ID", "IG", "IS", "IT", "JA", "JV", "KA", "KK", "KO", "KY", "LA",
            "LB", "LN", "LT", "LV", "MG", "MI", "MK", "ML", "MN", "MR", "MS", "MT", "MY",
            "NB", "NE", "NL", "OC", "OM", "PA", "PL", "PS", "PT-BR", "PT-PT", "QU", "RO",
            "RU", "SA", "SK", "SL", "SQ", "SR", "ST", "SU", "SV", "SW", "TA", "TE", "TG",
            "TH", "TK", "TL", "TN", "TR", "TS", "TT", "UK", "UR", "UZ", "VI", "WO", "XH", "YI", "ZH",
            "ZH-HANS", "ZH-HANT", "ZU"
        };

        String[] langInstructionsCodes = {
            "DE", "EN",
            "ES", "FR",
            "IT", "JA",
            "KO", "ZH"
        };

        nameLangSourceMap = new HashMap<>();
        langNameSourceMap = new HashMap<>();
        nameLangTargetMap = new HashMap<>();
        langNameTargetMap = new HashMap<>();
        glossaries = new LinkedHashMap<>();
        supportedGlossaryLangs = new HashSet<>();
        supportedInstructionsLangs = new HashSet<>();

        for (int i = 0; i < langInstructionsCodes.length; i++) {
            String code = langInstructionsCodes[i];
            supportedInstructionsLangs.add(code);
        }

        // Each name maps to its code and each code back to its name; a duplicate name or code
        // would overwrite the earlier entry in that map.
        for (int i = 0; i < sourceLangs.length; i++) {
            String lang = sourceLangs[i];
            String code = langCodesSource[i];
            nameLangSourceMap.put(lang, code);
            langNameSourceMap.put(code, lang);
        }

        for (int i = 0; i < targetLangs.length; i++) {
            String lang = targetLangs[i];
            String code = langCodesTarget[i];
            nameLangTargetMap.put(lang, code);
            langNameTargetMap.put(code, lang);

        }
        // set API language pair
        setLanguagePair(AppPreferences.deepLSourceLanguage, AppPreferences.deepLTargetLanguage);

        // timerAction is a field initializer, and field initializers run before the constructor
        // body, so it is already set here; the timer fires every 250 ms while a request runs.
        timer = new Timer(250, timerAction);
        timer.setRepeats(true);

        // Keeps at most maxContextsSize pairs: an insert that brings the size to 3 makes
        // removeEldestEntry return true, and the oldest pair is dropped.
        contexts = new LinkedHashMap<String, String>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry eldest) {
                return size() > maxContextsSize;
            }
        };

    }

    // operations
    private void setAPIGlossary() {

        // Does nothing until glossaries have been fetched and a glossary name is stored in
        // preferences; an unknown name is ignored, so the API keeps whatever glossary it already
        // had.
        if (AppPreferences.deepLAPIGlossary != null
                && !AppPreferences.deepLAPIGlossary.isEmpty()
                && !glossaries.isEmpty()) {

            DeepLGlossary deepLGlossary = glossaries.get(AppPreferences.deepLAPIGlossary);

            if (deepLGlossary != null) {
                api.setAPIGlossary(deepLGlossary);
            }

        }
    }

    // get glossaries
    public void setDeepLGlossary() {

        // Applies the saved choice first, so when glossaries are already loaded a new choice takes
        // effect at once, without a fetch.
        setAPIGlossary();
        // Either collection being non-empty means an earlier fetch ran, so no second request is
        // made.
        if (!supportedGlossaryLangs.isEmpty()) {
            return;
        }
        if (!glossaries.isEmpty()) {
            return;
        }
        // Set before the worker starts, so chat refuses translations while glossaries load.
        connectionInProgress = true;

        worker = new SwingWorker() {

            // Written in doInBackground and read in done(), which SwingWorker runs on the event
            // thread after the background work ends.
            boolean connectionError = false;

            @Override
            public String doInBackground() {

                try {

                    // Both calls fill the shared collections in place; if the first throws, the
                    // second is skipped.
                    api.setGlossaryLanguagePairs(supportedGlossaryLangs);
                    api.setAPIGlossaries(glossaries);
                } catch (Exception ex) {
                    connectionError = true;
                    error = ex.getMessage();
                    Logger.getLogger(DeepL.class.getName()).log(Level.SEVERE, null, ex);
                    return null;
                } finally {
                    // The finally block runs on success and on failure, so the flag clears, the
                    // timer stops and the connection closes either way.
                    connectionInProgress = false;
                    if (timer.isRunning()) {
                        timer.stop();
                    }
                    api.closeConnection();
                }

                return null;
            }

            @Override
            protected void done() {
                // On success the loaded glossaries can now resolve the saved name; on failure,
                // error holds the message for the dialog.
                if (!connectionError) {
                    setAPIGlossary();
                } else {
                    handleConnectionError();

                }
            }
        };

        worker.execute();
    }

    // OPERATIONS
    public void setLanguagePair(String source, String target) {

        // Looks up the display names first; a null or unknown name falls through to the file
        // language codes below.
        String sourceLang = nameLangSourceMap.get(source);
        String targetLang = nameLangTargetMap.get(target);
        // Options passes the working languages' general names: use their codes then
        if (sourceLang == null) sourceLang = deepLCode(AppPreferences.fileSLang, langNameSourceMap);
        if (targetLang == null) targetLang = deepLCode(AppPreferences.fileTLang, langNameTargetMap);

        // If either side has no DeepL code, nothing changes: the API keeps its previous pair and
        // the preferences stay as they were.
        if (sourceLang != null
                && targetLang != null) {

            api.setLanguagePairCodes(sourceLang, targetLang);
            // Saves the table name for each code, so a pair found through the fallback is stored
            // in table form: fileTLang en-us becomes EN-US and is saved as English (American).
            AppPreferences.deepLSourceLanguage = langNameSourceMap.get(sourceLang);
            AppPreferences.deepLTargetLanguage = langNameTargetMap.get(targetLang);

        }

    }

    // DeepL code of a language code such as en-US (EN-US) or de-DE (DE); null if DeepL lacks it
    private static String deepLCode(String code, HashMap<String, String> codeNames) {
        if (code == null) {
            return null;
        }
        // Upper-cases first because the tables use upper-case codes; an exact match keeps regional
        // variants such as EN-US.
        code = code.toUpperCase();
        if (codeNames.containsKey(code)) {
            return code;
        }
        // Otherwise only the primary subtag is tried: de-DE becomes DE-DE, misses, then DE
        // matches. In the target table, pt finds neither PT-BR nor PT-PT and yields null.
        code = code.split("-")[0];
        return codeNames.containsKey(code) ? code : null;
    }

    /**
     * Returns the array held by this object, not a copy, so any writes a caller makes to it change
     * this list.
     */
    public String[] getSourceLanguages() {
        return sourceLanguages;
    }

    public String[] getTargetLanguages() {
        return targetLanguages;
    }

    /**
     * Returns null rather than an empty array when no glossaries have been fetched, so callers
     * must check for null.
     */
    public String[] getGlossaries() {

        if (!glossaries.isEmpty()) {
            String[] keys = glossaries.keySet().toArray(new String[0]);
            return keys;
        }

        return null;
    }

    @Override
    public void voicePrompt() {
    }

    public void setOptions(Options frame) {

        DeepLSettings dlg = new DeepLSettings(frame, this, resourceName + " powered by DeepL.com");

        Dimension dlgSize = dlg.getPreferredSize();
        Dimension frmSize = frame.getSize();
        Point loc = frame.getLocationOnScreen();

        // Centers the dialog over the frame: with a frame 800 wide at x 100 and a dialog 400 wide,
        // x is (800 - 400) / 2 + 100 = 300.
        dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);

        dlg.setVisible(true);

    }

    //get name of this resourse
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
        //pass ProZ service to DeepL.com API
        api.setProZ(proz);
    }

    @Override
    public void stopConnection() {

        // cancel(true) interrupts the worker's thread if it is still running; SwingWorker still
        // calls done() after a cancel.
        if (api != null) {
            api.closeConnection();
        }
        if (worker != null && !worker.isDone()) {
            worker.cancel(true);
        }

        // The taskbar progress is cleared only when the timer was running, that is, while a
        // translation was in progress.
        this.dot = 0;
        if (timer.isRunning()) {
            timer.stop();
            setProgressInTaskBar(Taskbar.State.OFF);
        }

    }

    // operations
    private void handleConnectionError() {

        // Empties the clipboard target and restores the listening label before reporting the
        // failure.
        topui.toFront();
        topui.getResourceView().addTargetToClipboard("");
        topui.getButtonPauseStateLabel().setText(MainView.listenMessage);

        // A set error means an exception was thrown; a null error means the call returned no text,
        // which only sets a status-line note.
        if (error != null) {

            // An empty string in non-chat mode empties the target pane, removing the dots and any
            // echoed prompt.
            showAIResponse("", false);

            String e = null;

            // The status code of the last API call selects a fixed message; any other code, for
            // example 502, falls back to the raw exception message.
            int code = api.getStatusCode();

            if (code == 400) {
                e = "There was an issue with the format or content of your request.";
            } else if (code == 401) {
                e = "There’s an issue with your API key.";
            } else if (code == 403) {
                e = "Your API key does not have permission to use the specified resource.";
            } else if (code == 404) {
                e = "The requested resource was not found.";
            } else if (code == 413) {
                e = "Request exceeds the maximum allowed number of bytes";
            } else if (code == 429) {
                e = "A rate limit has been hit.";
            } else if (code == 500) {
                e = "An unexpected error has occurred internal to DeepL.com systems.";
            } else if (code == 529) {
                e = "DeepL.com API is temporarily overloaded.";
            }

            if (e != null) {
                topui.showMelbetixMessageDialog(e + " Please switch to another AI service.");
            } else {
                topui.showMelbetixMessageDialog(error);
            }

            // Cleared so that a later failure without an exception is not reported with this old
            // message.
            error = null;

        } else {

            topui.getStatusLabel().setText("DeepL.com connection interrupted");

        }

        WorkflowView flow = topui.getWorkflowView();
        // holdClipboardTransfer is true only while autoAINext runs and is reset right after, so
        // the workflow still advances after a failure.
        Workflow.holdClipboardTransfer = true;
        flow.autoAINext();
        Workflow.holdClipboardTransfer = false;

        // make taskbar icon indicate error or attention
        if (Taskbar.isTaskbarSupported()) {
            Taskbar tbar = Taskbar.getTaskbar();
            // Where attention requests are supported, the progress state is turned off and the
            // icon asks for attention; otherwise the window progress shows the error state.
            if (tbar.isSupported(Taskbar.Feature.USER_ATTENTION)) {
                setProgressInTaskBar(Taskbar.State.OFF);
                tbar.requestUserAttention(true, true);
            } else {
                setProgressInTaskBar(Taskbar.State.ERROR);
            }
        }

    }

    // set progress indicator in taskbar 
    private void setProgressInTaskBar(Taskbar.State state) {
        // Does nothing on platforms without a taskbar or without per-window progress support.
        if (Taskbar.isTaskbarSupported()) {
            Taskbar tbar = Taskbar.getTaskbar();
            if (tbar.isSupported(Taskbar.Feature.PROGRESS_STATE_WINDOW)) {
                tbar.setWindowProgressState(topui, state);
            }
        }
    }

    //pass MainView object to service
    @Override
    public void setMainView(MainView topui) {

        this.topui = topui;

    }

    //show prompt message in GUI
    private void showUserMessage(String m) {

        // An empty message clears the pane; otherwise the message is appended in the user style
        // with blank lines around it. Example: a pane holding abc and the message hi receives
        // \n\nhi\n\n at offset 3, and the caret moves to the end, where the dots appear.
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
            Logger.getLogger(DeepL.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    /**
     * Non-chat mode replaces the whole pane with the response and moves the caret to the top. Chat
     * mode drops everything after the last blank line, which after showUserMessage is the progress
     * dots, and then appends the response after a blank line.
     */
    private void showAIResponse(String r, boolean chat) {

        JTextPane tpane = topui.getTargetPane();
        Document tdoc = tpane.getDocument();

        try {

            int len = tdoc.getLength();

            if (!chat) {
                // clear doc first
                if (len > 0) {
                    tdoc.remove(0, len);
                }
                tdoc.insertString(0, r, null);
                topui.getTargetPane().setCaretPosition(0);
            } else {
                // add to the last line in doc
                if (len > 0) {
                    // Example: the pane holds hi\n\n... (prompt plus dots); the last \n\n is at 2,
                    // so the remove leaves hi, len becomes 2, and the insert gives hi\n\nresp.
                    // With no blank line in the pane, nothing is removed and the response is
                    // appended.
                    String text = tdoc.getText(0, len);
                    int i = text.lastIndexOf("\n\n");
                    // drop the last text
                    if (i != -1) {
                        tdoc.remove(i, len - i);
                        len = tdoc.getLength();
                    }

                    tdoc.insertString(len, "\n\n" + r, null);
                } else {
                    tdoc.insertString(0, r, null);
                }
                // needs to go after changing tdoc
                topui.getTargetPane().setCaretPosition(len);
            }

        } catch (BadLocationException ex) {
            Logger.getLogger(DeepL.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    // MAIN METHOD SENDING TEXT TO DEEPL AND FETCHING RESPONSE
    //send text message to Deepl.com
    @Override
    public void sendPrompt(String prompt, String source, boolean chatMode) {

        // A null source is dropped without any status message or error.
        if (source == null) {
            return;
        }

        // A pending language change updates the current project once, and the flag is cleared
        // before any text is sent.
        if (LanguagePairSetup.languageChange) {
            Project pr = topui.getSessionView().getProject();
            if (pr != null) {
                pr.updateProjectLanguages();
            }
            LanguagePairSetup.languageChange = false;
        }

        // A trailing slash forces chat mode: Hello/ is sent as Hello with chatMode true, whatever
        // the caller passed.
        if (source.endsWith("/")) {
            source = source.substring(0, source.length() - 1);
            chatMode = true;
        }

        // In chat mode the source text itself becomes the prompt passed to chat; otherwise chat
        // gets a null prompt and records the source.
        this.prompt = prompt;
        this.source = source;
        this.chatMode = chatMode;

        // send to chat
        chat(chatMode ? source : null, source, chatMode);

    }

    // send text message to DeepL API
    private void promptChat(String prompt, boolean chatMode) {

        // Runs on the worker thread: it restarts the dot count and the timer for this call, then
        // blocks in translateSegment until the API answers or throws.
        dot = 0;
        if (timer.isRunning()) {
            timer.stop();
        }
        timer.start();

        connectionInProgress = true;

        try {

            String response = api.translateSegment(prompt, supportedGlossaryLangs);
            // A null or empty response leaves AIResponse as the empty string chat set, so done()
            // reports a connection error with no message.
            if (response != null && response.length() > 0) {

                if (chatMode) {
                    // Only chat-mode exchanges go into contexts, where the size bound keeps the
                    // two most recent.
                    contexts.putLast(prompt, response);
                }

                // store AI response
                AIResponse = response;

                // get log when requested
                logProZ = api.getCallLog();

            }

        } catch (Exception ex) {
            // On failure only error is set; AIResponse stays empty, which sends done() to
            // handleConnectionError, and the finally block below still runs.
            error = ex.getMessage();
            Logger.getLogger(DeepL.class.getName()).log(Level.SEVERE, null, ex);
            return;

        } finally {

            // Clears the guard and the dot count before done() runs on the event thread, so a new
            // request can start from there.
            connectionInProgress = false;
            dot = 0;
            if (timer.isRunning()) {
                timer.stop();
            }
            api.closeConnection();

        }

    }

    // send text message to DeepL.com API
    private void chat(String prompt, String source, boolean chatMode) {

        // Drops the request while another call or a glossary fetch is running, and also any
        // non-chat request in pause mode; chat-mode prompts still go through while paused.
        if (connectionInProgress || (AppPreferences.chatGPTPause && !chatMode)) {
            return;
        }

        // Fills in missing working languages so the setLanguagePair call below has names to look
        // up.
        if (LanguagePairSetup.sourceLanguage == null) {
            LanguagePairSetup.setSourceLanguage();
        }

        if (LanguagePairSetup.targetLanguage == null) {
            LanguagePairSetup.setTargetLanguage();
        }

        // The pair is resolved only when the API has none, so a pair set earlier, for example from
        // saved preferences, is kept.
        if (api.getSourceLanguageCode() == null
                || api.getTargetLanguageCode() == null) {
            setLanguagePair(LanguagePairSetup.sourceLanguage,
                    LanguagePairSetup.targetLanguage);
        }

        // record is what the history stores: the prompt in chat mode, otherwise the source; when
        // sendPrompt is the caller, both hold the same text.
        final String text = source;
        final String record;
        if (chatMode && prompt != null) {
            // Chat mode echoes the prompt into the target pane; otherwise the pane is cleared for
            // the dots and the response.
            showUserMessage(prompt);
            record = prompt;
        } else {
            showUserMessage("");
            record = source;
        }

        // get context GUI
        String sf = topui.getDocumentContext();
        // Each request refreshes the shared system-prompt preference with the current document
        // context.
        AppPreferences.chatGPTPromptSystem = sf;

        // clear response
        AIResponse = "";

        // inform progress in main GUI
        topui.getStatusLabel().setText("");
        topui.getButtonPauseStateLabel().setText(MainView.progressMessage);
        setProgressInTaskBar(Taskbar.State.INDETERMINATE);
        // Set on the event thread before the worker is queued, so a second chat call that arrives
        // meanwhile returns early.
        connectionInProgress = true;

        worker = new SwingWorker() {

            @Override
            public String doInBackground() {

                // pause clipboard listening
                ClipboardHandler ch = topui.getResourceView().getClipboardHandler();
                // Listening stays paused for the whole call; done() turns it back on only when
                // pause mode is off.
                ch.pause(true);

                // send prompt                     
                promptChat(text, chatMode);

                // Both counters go up even when the call failed.
                AppPreferences.countAIPrompts++;
                requests++;

                return null;
            }

            @Override
            protected void done() {

                // do not show a response from a prompt while in pause mode
                if (AppPreferences.chatGPTPause && !chatMode) {
                    // Returning here leaves the clipboard listener paused and leaves the progress
                    // label and the taskbar state unchanged.
                    return;
                }

                // resume only if not pause mode
                if (!AppPreferences.chatGPTPause) {
                    // resume paused clipboard listening again
                    ClipboardHandler ch = topui.getResourceView().getClipboardHandler();
                    ch.pause(false);
                }

                // An empty AIResponse is the failure signal from promptChat, whether the call
                // threw or returned nothing.
                if (AIResponse != null && AIResponse.length() > 0) {

                    // inform progress in main GUI
                    if (!AppPreferences.chatGPTPause) {
                        topui.getButtonPauseStateLabel().setText(MainView.listenMessage);
                    } else {
                        topui.getButtonPauseStateLabel().setText(MainView.pauseMessage);
                    }

                    // stop taskbar indicator
                    setProgressInTaskBar(Taskbar.State.OFF);

                    // beep if requested
                    if (AppPreferences.beepAIResponse) {
                        Toolkit.getDefaultToolkit().beep();
                    }
                    // for the first launch inform about app intended use
                    if (topui.firstLaunch && !chatMode) {
                        // Shown once, because firstLaunch is cleared right after, and never for
                        // chat-mode replies.
                        String s = "Success!!!\n\n"
                                + "Now just PASTE the translation into your editor (e.g. Microsoft Word) using "
                                + AppPreferences.pasteShortcutDefault
                                + " keyboard shortcut.\n\n"
                                + "You don't need to select anything here.\n\n"
                                + "It's automatic!";

                        topui.getSourceView().showHelpMessage(s);
                        topui.firstLaunch = false;
                    }

                    // show translation in the Target pane
                    showAIResponse(AIResponse, chatMode);

                    // copy AI response to clipboard
                    topui.getResourceView().addTargetToClipboard(AIResponse);

                    // auto paste AI translation if not in chat mode
                    if (AppPreferences.autoPaste && !chatMode) {
                        // Auto paste reads back from the clipboard, so it must come after
                        // addTargetToClipboard.
                        topui.getResourceView().pasteFromClipboard();
                    }

                    // show chatmode text color 
                    topui.toggleButtonsForeground(chatMode);

                    // advance workflow
                    WorkflowView flow = topui.getWorkflowView();
                    // Uses the same hold around autoAINext as handleConnectionError, so the
                    // workflow moves on after both success and failure.
                    Workflow.holdClipboardTransfer = true;
                    flow.autoAINext();
                    Workflow.holdClipboardTransfer = false;

                    // Sends the call log once, in the background, then drops it so a later reply
                    // does not resend it.
                    if (logProZ != null) {
                        logToProZ(logProZ);
                        logProZ = null;
                    }

                    // Nothing is recorded when no project is open; chat prompts also go into the
                    // prompt history.
                    Project p = topui.getSessionView().getProject();
                    if (p != null) {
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

    // finish with resource
    public void close() {

        // Clears per-session state: the request count, the context pairs and the shared working
        // language pair, which chat fills again on the next request.
        requests = 0;
        contexts.clear();

        // clear languages pair
        LanguagePairSetup.sourceLanguage = null;
        LanguagePairSetup.targetLanguage = null;

    }

    @Override
    public void closeResource() {
    }

    @Override
    public boolean connectionInProgress() {
        return connectionInProgress;
    }
    // dot animation
    int dot = 0;
    /**
     * Runs on the event thread every 250 ms while a request is in progress. Each tick adds one dot
     * until dot reaches 16; the next tick removes the last 16 characters, resets dot and adds one
     * dot, so the pane cycles through 1 to 16 dots. dot counts the dots added since the last
     * reset, so it is zeroed whenever the timer restarts.
     */
    ActionListener timerAction = new ActionListener() {

        @Override
        public void actionPerformed(ActionEvent e) {

            try {

                Document doc = topui.getTargetPane().getDocument();
                int len = doc.getLength();

                // The len check keeps the remove inside the document if the pane was emptied in
                // the meantime.
                if (len >= dot && dot >= 16) {
                    doc.remove(len - dot, dot);
                    dot = 0;
                }

                len = doc.getLength();
                doc.insertString(len, ".", null);

            } catch (BadLocationException ex) {
                Logger.getLogger(DeepL.class.getName()).log(Level.SEVERE, null, ex);
            } finally {
                // Incremented in finally, so the count advances even when the insert fails.
                dot++;
            }

        }
    };

    /**
     * Null or empty logs are skipped; otherwise the log is sent from a worker thread, so the event
     * thread does not wait. If no ProZ service is set, the log is dropped.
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
