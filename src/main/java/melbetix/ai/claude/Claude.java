/*
 * Implements an AI service that sends prompts to `ClaudeAPI` on a background `SwingWorker` and
 * puts the reply into the main view's target pane, the clipboard and the project history.
 * `sendPrompt` normalises the input and calls `chat`, which builds the request text, updates the
 * status widgets and starts the worker. The worker runs `promptChat`, which blocks on `api.chat`
 * while a Swing timer animates dots in the pane. Then `done` either shows the reply or calls
 * `handleConnectionError`. The fields `AIResponse`, `error`, `connectionInProgress`, `contexts`
 * and `dot` carry state between these steps. `setMainView` must be called before any prompt or
 * timer tick, because every UI step goes through `topui`.
 */
package melbetix.ai.claude;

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

public class Claude extends DefaultResource implements AIService
{
    /**
     * Returned by `getName` and used in the settings dialog title.
     */
    private String resourceName = "Claude";
    private ClaudeAPI api;
    private MainView topui;
    /**
     * Reset to empty in `chat` and filled by `promptChat` on the worker thread. `done` treats a
     * value that is still empty as a failed request.
     */
    private String AIResponse;
    private String prompt;
    private String source;
    private boolean chatMode;
    /**
     * Call log captured after a successful reply. `done` sends it once and then clears it.
     */
    private String logProZ;
    /**
     * Holds the exception message from a failed call. When it is non-null, `handleConnectionError`
     * shows a dialog instead of a status text, then clears it.
     */
    private String error;
    private Timer timer;
    /**
     * Set in `chat` before the worker starts and cleared in `promptChat`'s `finally` block. `chat`
     * refuses new requests while it is true, so only one request runs at a time.
     */
    private boolean connectionInProgress = false;
    /**
     * Prompt/reply pairs from earlier chat-mode exchanges, passed to `api.chat` as conversation
     * context.
     */
    private LinkedHashMap<String,String> contexts;
    private int requests;
    private final int maxContextsSize = 2;
    private SwingWorker worker;

    public Claude()
    {
        api = new ClaudeAPI();
        // The timer fires every 250 ms and drives `timerAction`. It is created stopped and is
        // started only by `promptChat`.
        timer = new Timer(250,timerAction);
        timer.setRepeats(true);
        
        // `removeEldestEntry` is checked after each insertion. With a limit of 2, storing a third
        // exchange evicts the oldest one, so at most two pairs are sent as context.
        contexts = new LinkedHashMap<>()
        {
          @Override
          protected boolean removeEldestEntry(Map.Entry eldest) 
          {
              return size() > maxContextsSize;
          }
        };
    
    }
    
    public void voicePrompt()
    {
    }
    
    /**
     * Centers the settings dialog over the frame. For example, a frame 800 wide at x=100 and a
     * dialog 600 wide give x=(800-600)/2+100=200. The dialog is modal, so this returns after it
     * closes.
     */
    public void setOptions(Options frame)
    {
        ClaudeSettings dlg = new ClaudeSettings(frame,this,resourceName+" powered by Anthropic");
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
     * Aborts a running request by closing the connection and interrupting the worker.
     * `connectionInProgress` is cleared by `promptChat`'s `finally` block rather than here. A
     * cancelled worker still runs `done`; with no reply and no error, that leads to the
     * "interrupted" status.
     */
    @Override
    public void stopConnection()
    {
        if (api != null) 
        {
          api.closeConnection();
        }
        
        if ((worker!=null) && (!worker.isDone())) 
        {
           worker.cancel(true);
        }
        
        dot = 0;
        // The taskbar progress is cleared only when the timer was still running, meaning a call
        // was in flight.
        if (timer.isRunning())
        {
          timer.stop();
          setProgressInTaskBar(Taskbar.State.OFF);
        }
    }
    
    
    /**
     * Runs on the event thread when a request ends without a reply. It clears the clipboard target
     * and, when an exception was recorded, blanks the pane and reports it. Afterwards it still
     * advances the workflow and signals the taskbar, so the automatic sequence keeps going after a
     * failure.
     */
    private void handleConnectionError()
    {
           topui.toFront();       
           topui.getResourceView().addTargetToClipboard( "" );
           topui.getButtonPauseStateLabel().setText(MainView.listenMessage);
           if(error!=null)
           {
              showAIResponse("", false);
              // The status code of the last call selects the message, so 429 gives the rate-limit
              // text. A code not listed leaves `e` null, and the raw exception message is shown
              // instead.
              int code = api.getStatusCode();
              String e = null;
              if(code==400)
                 e="There was an issue with the format or content of your request.";
              else
                 if(code==401)
                    e="There’s an issue with your API key.";
              else
                 if(code==403)
                    e="Your API key does not have permission to use the specified resource.";
              else
                 if(code==404)
                    e="The requested resource was not found.";
              else
                 if(code==413)
                    e="Request exceeds the maximum allowed number of bytes";
              else
                 if(code==429)
                    e="A rate limit has been hit.";
              else
                 if(code==500)
                    e="An unexpected error has occurred internal to Anthropic’s systems.";
              else
                 if(code==529)
                    e="Anthropic’s API is temporarily overloaded.";
              
              if(e!=null)
                 topui.showMelbetixMessageDialog(e+" Please switch to ChatGPT or Gemini AI service.");
              else
                 topui.showMelbetixMessageDialog(error);
              error = null;
           }
           else
              topui.getStatusLabel().setText("Claude connection interrupted");
           
          WorkflowView flow = topui.getWorkflowView();
          // The hold flag is set only for the duration of the `autoAINext` call and reset straight
          // after.
          Workflow.holdClipboardTransfer = true;
          flow.autoAINext();
          Workflow.holdClipboardTransfer = false;
          
          // The taskbar requests user attention where supported; otherwise it falls back to the
          // error progress state.
          if(Taskbar.isTaskbarSupported()) {
              Taskbar tbar = Taskbar.getTaskbar();
              if(tbar.isSupported(Taskbar.Feature.USER_ATTENTION))
              {
                 setProgressInTaskBar(Taskbar.State.OFF);
                 tbar.requestUserAttention(true, true);
              }
              else
                  setProgressInTaskBar(Taskbar.State.ERROR);
          }
    }
    
    /**
     * Does nothing on platforms without a taskbar or without per-window progress support.
     */
    private void setProgressInTaskBar(Taskbar.State state)
    {
            if(Taskbar.isTaskbarSupported()) {
               Taskbar tbar = Taskbar.getTaskbar();
                if (tbar.isSupported(Taskbar.Feature.PROGRESS_STATE_WINDOW)) {
                    tbar.setWindowProgressState(topui, state);
                }
            }
    }
    
    @Override
    public void setMainView(MainView topui)
    {
       this.topui = topui;
    }
    
    /**
     * An empty string clears the pane. Otherwise the prompt is appended in the "user" style,
     * preceded by a blank line if the pane has text and followed by one. For example, pane "abc"
     * plus "hi" inserts "\n\nhi\n\n" at offset 3.
     */
    private void showUserMessage(String m)
    {
        JTextPane tpane = topui.getTargetPane();
        StyledDocument tdoc = (StyledDocument)tpane.getDocument();
        int len = tdoc.getLength();
        Style userStyle = tdoc.getStyle("user");
        try
        {
          if(m.length()==0)
          {
              if(len>0)
                 tdoc.remove(0, len);
          }
          else
          {
            if(len>0)
               m= "\n\n"+m;
            tdoc.insertString(len, m+"\n\n", userStyle);
            tpane.setCaretPosition(tdoc.getLength());
          }
        }
        catch (BadLocationException ex)
        {
          Logger.getLogger(Claude.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * Outside chat mode, the reply replaces the whole pane and the caret moves to the top. In chat
     * mode, the reply is appended after the last blank line.
     */
    private void showAIResponse(String r,boolean chat)
    {
        JTextPane tpane = topui.getTargetPane();
        Document tdoc = tpane.getDocument();
        try
        {
          int len = tdoc.getLength();
          if(!chat)
          {
            if(len>0)
               tdoc.remove(0, len);
             tdoc.insertString(0, r, null);     
             topui.getTargetPane().setCaretPosition(0);
          }
          else
          {
              if(len>0)
              {
                 String text = tdoc.getText(0, len);
                 // After `showUserMessage` and the timer, the pane ends with "prompt\n\n....".
                 // Cutting from the last "\n\n" removes the dots, and the insert then gives
                 // "prompt\n\nreply". The caret is left at the start of the reply.
                 int i = text.lastIndexOf("\n\n");    
                 if(i!=-1)
                 {
                    tdoc.remove(i, len-i);
                    len = tdoc.getLength();
                 }
                 tdoc.insertString(len, "\n\n"+r, null);     
              }
              else
                 tdoc.insertString(0, r, null);    
              topui.getTargetPane().setCaretPosition(len);
          }
        }
        catch (BadLocationException ex)
        {
          Logger.getLogger(Claude.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
        
    @Override
    public void sendPrompt(String prompt,String source,boolean chatMode)
    {
        // A null source is ignored entirely. A pending language change refreshes the project's
        // languages once and then clears the flag.
        if(source==null)
           return;
        if(LanguagePairSetup.languageChange)
        {
           Project pr = topui.getSessionView().getProject();
           if(pr!=null)
              pr.updateProjectLanguages();
           LanguagePairSetup.languageChange = false;
        }
        
        // A trailing slash forces chat mode and is stripped, so "explain this/" is sent as the
        // chat message "explain this".
        if(source.endsWith("/"))
        {
            source=source.substring(0,source.length()-1);
            chatMode = true;
        }
    
        this.prompt = prompt;
        this.source = source;
        this.chatMode = chatMode;
        // In chat mode, or when there is no prompt, the source text itself is sent as the prompt
        // with no separate source.
        if(chatMode || prompt.length()==0)
           chat(source,null,true);
        else
           chat(prompt, source,false);   
    }
    
    /**
     * Runs on the worker thread and blocks until `api.chat` returns. Any exception is recorded in
     * `error` rather than thrown. The `finally` block always clears the busy flag, stops the dot
     * timer and closes the connection.
     */
    private void promptChat(String prompt,boolean chatMode)
    {
        dot = 0;
        if(timer.isRunning())
           timer.stop();
        timer.start();
        connectionInProgress = true;
        try
        {
            String response = api.chat(prompt,chatMode,contexts);
            if(response!=null && response.length()>0)
            {
               // Only chat-mode exchanges become context. `putLast` moves a repeated prompt to the
               // end with its new reply.
               if(chatMode)
                 contexts.putLast(prompt,response);
               AIResponse = response;
               logProZ=api.getCallLog();
            }   
        }
        catch (Exception ex)
        {
          error = ex.getMessage();
          Logger.getLogger(Claude.class.getName()).log(Level.SEVERE, null, ex);
        }
        finally
        {
            connectionInProgress = false;  
            dot = 0;
            if(timer.isRunning())
               timer.stop();
            api.closeConnection();
        }
    }
    
    private void chat(String prompt,String source,boolean chatMode)
    {
        // Returns silently while a request is running, or when paused for a non-chat request.
        // Pausing never blocks chat mode.
        if(connectionInProgress || AppPreferences.chatGPTPause && !chatMode)
           return;
        
        if(LanguagePairSetup.sourceLanguage==null)
          LanguagePairSetup.setSourceLanguage();
    
        if(LanguagePairSetup.targetLanguage==null)
          LanguagePairSetup.setTargetLanguage();
    
        // Placeholders are filled in, so "Translate from {source} to {target}" becomes "Translate
        // from English to French". Every asterisk is also removed from the prompt.
        prompt = prompt.replace("{source}",LanguagePairSetup.sourceLanguage);
        prompt = prompt.replace("{target}",LanguagePairSetup.targetLanguage);
        prompt = prompt.replace("*","");
        
        String text;
        if(source!=null && source.length()>0)
           text = prompt+" "+source;
        else
           text = prompt;
        
        // The history stores the user's message in chat mode and the source text otherwise.
        String record; 
        if(chatMode)
        {
          showUserMessage(prompt);
          record = prompt;
        }
        else
        {
          showUserMessage("");
          record = source;
        }
        // The current document context is stored in the shared system-prompt preference before the
        // request starts.
        String sf = topui.getDocumentContext();
        AppPreferences.chatGPTPromptSystem = sf;
        AIResponse = "";
        topui.getStatusLabel().setText("");
        topui.getButtonPauseStateLabel().setText(MainView.progressMessage);
        setProgressInTaskBar(Taskbar.State.INDETERMINATE);
        connectionInProgress = true;
    
        // `doInBackground` pauses the clipboard handler during the call and counts the prompt even
        // when the call fails.
        worker = new javax.swing.SwingWorker<String, Void>() {

            @Override
            public String doInBackground() {
                ClipboardHandler ch =topui.getResourceView().getClipboardHandler();
                ch.pause(true);
                promptChat( text,chatMode);
                AppPreferences.countAIPrompts++;
                requests++;
                return null;
            }

            @Override
            protected void done() {
                // When paused for a non-chat request, the UI is left untouched, and the clipboard
                // handler also stays paused.
                if(AppPreferences.chatGPTPause && !chatMode)
                   return;
                if(!AppPreferences.chatGPTPause)
                {
                  ClipboardHandler ch =topui.getResourceView().getClipboardHandler();
                  ch.pause(false);
                }
                if(AIResponse!=null && AIResponse.length()>0)  
                {
                   if(!AppPreferences.chatGPTPause)
                      topui.getButtonPauseStateLabel().setText(MainView.listenMessage);
                   else
                      topui.getButtonPauseStateLabel().setText(MainView.pauseMessage);
                   setProgressInTaskBar(Taskbar.State.OFF);
                   
                   if(AppPreferences.beepAIResponse)
                         Toolkit.getDefaultToolkit().beep();
                   
                   // The first-launch hint appears once, only after a successful non-chat reply.
                   if(topui.firstLaunch && !chatMode)
                   {
                      String s = "Success!!!\n\nNow just PASTE the translation into your editor (e.g. Microsoft Word) using "+
                      AppPreferences.pasteShortcutDefault+" keyboard shortcut.\n\nYou don't need to select anything here.\n\nIt's automatic!";
                      topui.getSourceView().showHelpMessage(s);
                      topui.firstLaunch = false;
                   }
                   
                   showAIResponse(AIResponse,chatMode);
                   // The reply goes to the clipboard before the optional auto-paste, so the paste
                   // uses this reply. Chat replies are never auto-pasted.
                   topui.getResourceView().addTargetToClipboard( AIResponse);
                   if(AppPreferences.autoPaste && !chatMode)
                       topui.getResourceView().pasteFromClipboard();
                   topui.toggleButtonsForeground(chatMode);   
                   
                   WorkflowView flow = topui.getWorkflowView();
                   Workflow.holdClipboardTransfer = true;
                   flow.autoAINext();
                   Workflow.holdClipboardTransfer = false;
                   
                   if(logProZ!=null)
                   {
                      logToProZ(logProZ); 
                      logProZ = null;
                   }

                   Project p = topui.getSessionView().getProject();
                   if(p!=null)
                   {
                     p.addToChatHistory(record, AIResponse);
                     if(chatMode)
                       p.addToPromptHistory(record);
                   }
                }
                else 
                {
                   handleConnectionError();
                }
            }
        };
        
        worker.execute();
                
    }
    
    /**
     * Resets the request count and conversation context, and clears the languages so the next
     * `chat` resolves them again.
     */
    public void close()
    {
        requests = 0;
        contexts.clear();
        LanguagePairSetup.sourceLanguage = null;
        LanguagePairSetup.targetLanguage = null;
    }
    
    @Override
    public void closeResource() {
    }
    
    @Override
    public boolean connectionInProgress() 
    {
        return connectionInProgress;
    }
   
    /**
     * Counts the dots appended since the last reset. `stopConnection` and `promptChat` zero it so
     * a new animation starts fresh.
     */
    int dot=0;
    /**
     * Appends one dot per tick. Once 16 have accumulated, the next tick removes them from the end
     * before adding a new one: tick 17 deletes 16 characters, sets `dot` to 0, appends one dot and
     * leaves `dot` at 1.
     */
    ActionListener timerAction = new ActionListener() 
    {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                try
                {
                 Document doc =topui.getTargetPane().getDocument();
                 int len = doc.getLength();
                 if(len>=dot && dot>=16)
                 {
                    doc.remove(len-dot,dot);
                    dot=0;
                 }
                 len = doc.getLength();
                 doc.insertString(len,".", null);   
                }
                catch (BadLocationException ex)
                {
                   Logger.getLogger(Claude.class.getName()).log(Level.SEVERE, null, ex);
                }
                finally
                {
                 dot++;   
                }
            }
    };  
    
    
    /**
     * Sends the call log in a background worker without waiting for it. A null or empty log, or a
     * missing service, does nothing.
     */
    private void logToProZ(String log)
    {
        if(log==null || log.length()==0)
           return;
        
        SwingWorker worker = new SwingWorker() 
        {
            @Override
            public String doInBackground() 
            {
               Proz proz = topui.getResourceView().getProzService();
               if(proz!=null)
                 proz.logMelbetix(log); 
               return null;
            }
            
            @Override
            protected void done() 
            {
            }
        };
        
        worker.execute();
    }
    
}
