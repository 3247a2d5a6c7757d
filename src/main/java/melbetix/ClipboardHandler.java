/*
 * Watches system-wide key presses through a native hook. When the speak or copy shortcut is
 * pressed the set number of times in a row, it asks the resource view to speak, or has a Robot
 * press the platform copy keys. Copied text reaches handleClipboardString by one of two routes: on
 * operatingSystem 1 a JavaFX timeline polls the clipboard, and elsewhere lostOwnership runs when
 * another program replaces contents this object owns. The shared transferText flag ties the
 * shortcut to the clipboard, so with a copy shortcut set, only text copied after it fires is
 * forwarded.
 */
package melbetix;

import com.github.kwhat.jnativehook.GlobalScreen;
import com.github.kwhat.jnativehook.keyboard.NativeKeyEvent;
import com.github.kwhat.jnativehook.keyboard.NativeKeyListener;

import java.awt.AWTException;
import java.awt.Robot;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.KeyEvent;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.input.Clipboard;
import javafx.util.Duration;

import javax.swing.SwingUtilities;

public class ClipboardHandler implements ClipboardOwner, NativeKeyListener { 
    private MainView topui;
    private Robot robot;
    /**
     * Set through setTargetOut; the macOS poller then takes the next changed text as its new
     * baseline without forwarding it, and clears the flag.
     */
    private boolean targetOut;
    /**
     * Set through setStringOut; when true, lostOwnership puts the text back on the clipboard
     * without forwarding it, and both clipboard paths reset the flag afterwards.
     */
    private boolean stringOut;
    /**
     * While true, neither clipboard path forwards text; the poller still moves its baseline, so
     * text copied during the pause is not sent after resuming.
     */
    private boolean pause;
    /**
     * Counts consecutive presses matching the copy shortcut and is compared with
     * AppPreferences.copyAction; any other key resets it to zero.
     */
    int copyAction = 0;
    int speakAction = 0;
    /**
     * Set when the copy shortcut fires and cleared by whichever clipboard path forwards the next
     * copied text, so one trigger lets one copy through.
     */
    boolean transferText = false;
    /**
     * Parsed from preference strings of the form "<key text> <modifier mask>"; an empty key text
     * stands for a lone modifier press.
     */
    private String actionCharCopy;
    private int actionModifierCopy;
    private String actionCharSpeak;
    private int actionModifierSpeak;
    private boolean nativeKeyListenerAdded = false;
    public static boolean handlingClipboardTransfer;
    /**
     * Character limit for text forwarded without an active license; the next field is the limit
     * with one.
     */
    private int characterTransferLimitTrail = 5000;
    private int characterTransferLimitFull = 25000;

    ClipboardHandler(MainView topui) {
        this.topui = topui;

        try {
            // If the Robot cannot be created it stays null, and the robot key methods then end in
            // their catch blocks.
            robot = new Robot();
        } catch (AWTException ex) {
            Logger.getLogger(ClipboardHandler.class.getName()).log(Level.SEVERE, null, ex);
        }

        // Only operatingSystem 1 needs polling, because lostOwnership returns at once there.
        if(AppPreferences.operatingSystem == 1) {
            setMacOSClipboardHandler();
        }

        registerNativeHook();
        
        // With no copy shortcut the copy fields stay unset, which is harmless because
        // isUserCopyAction returns early when copyShortcut is empty.
        if(AppPreferences.copyShortcut.length()>0) {
            setCopyActionKey();
        }
        setSpeakActionKey();
    }
    
    public void setTopUI(MainView topui) {
        this.topui = topui;
    }
    
    public void setCopyActionKey() {
        // Needs exactly two space-separated parts, e.g. "C 2" gives key text "C" and modifier mask
        // 2; any other shape keeps the previous values, and a non-numeric mask throws
        // NumberFormatException.
        String[]  arr = AppPreferences.copyShortcut.split(" ");
        if(arr.length == 2) {
            actionCharCopy = arr[0];
            actionModifierCopy = Integer.parseInt(arr[1]);
        }
    }
    
    public void setSpeakActionKey() {
        String[]  arr = AppPreferences.speakShortcut.split(" ");
        if(arr.length == 2) {
            actionCharSpeak = arr[0];
            actionModifierSpeak = Integer.parseInt(arr[1]);
        } else {
            // Default shortcut: on macOS a lone left Control press, elsewhere left Control with M.
            if(AppPreferences.operatingSystem == 1) {
                actionCharSpeak = "";
            } else {
                actionCharSpeak = "M"; 
            }
            actionModifierSpeak = NativeKeyEvent.CTRL_L_MASK;
        }
    }
    
    public void unregisterNativeHook() {
        GlobalScreen.removeNativeKeyListener(this);
        nativeKeyListenerAdded = false;
    }

    /**
     * Safe to call repeatedly: the hook is registered only if absent, and nativeKeyListenerAdded
     * keeps the listener from being added twice; a failed registration is only printed.
     */
    public void registerNativeHook() {
        if(!GlobalScreen.isNativeHookRegistered()) {
            try {
                GlobalScreen.registerNativeHook();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        if(!nativeKeyListenerAdded) {
            GlobalScreen.addNativeKeyListener(this);
            nativeKeyListenerAdded = true;
        }
    }

    @Override
    public void nativeKeyPressed(NativeKeyEvent e) {
        int code = e.getKeyCode();
        int modifiers = e.getModifiers();
        // Copy matching runs only when this press did not trigger speak, so a press that fires
        // speak never also advances the copy counter.
        boolean speakHandled = isUserSpeakAction(code, modifiers);

        if(!speakHandled) {
            isUserCopyAction(code, modifiers);
        }
    }
    
    private boolean isUserSpeakAction(int code, int modifiers) {
        if(AppPreferences.speakShortcutActive && actionCharSpeak != null) {   

            // A shortcut without a modifier counts only bare key presses; a press with any
            // modifier held resets the count.
            if(actionModifierSpeak == 0 && modifiers > 0) {
                speakAction = 0;
                return false;
            }

            // An empty shortcut character means a lone modifier key press
            String s;
            if(actionCharSpeak.length()==0) {

                // A press of left Shift arrives with modifiers equal to SHIFT_L_MASK and code
                // VC_SHIFT, so s becomes "" and can match an empty shortcut character.
                if(modifiers == NativeKeyEvent.SHIFT_L_MASK && code == NativeKeyEvent.VC_SHIFT) {
                    s = "";
                } else if(modifiers == NativeKeyEvent.CTRL_L_MASK && code == NativeKeyEvent.VC_CONTROL) {
                    s = "";
                } else if(modifiers == NativeKeyEvent.ALT_L_MASK && code == NativeKeyEvent.VC_ALT) {
                    s = "";
                } else if(modifiers == NativeKeyEvent.META_L_MASK && code == NativeKeyEvent.VC_META) {
                    s = "";
                } else {
                    s = NativeKeyEvent.getKeyText(code);
                }
            } else {
                s = NativeKeyEvent.getKeyText(code);
            }

            // Example with AppPreferences.speakAction 2: the first matching press sets the count
            // to 1, the second reaches 2, resets it and speaks; a different key in between resets
            // the count to 0.
            if(modifiers==actionModifierSpeak && s.equals(actionCharSpeak)) {
                speakAction++;
                if(speakAction == AppPreferences.speakAction) {
                    speakAction = 0;
                    topui.getResourceView().speakToAI();
                    return true;
                }
            } else {
                speakAction = 0;
            }
        } else {
            return false;
        }

        return false;
    }
    
    private boolean isUserCopyAction(int code, int modifiers) {
        if(AppPreferences.copyShortcut.length()==0) {
            return false;
        }
        
        if(actionModifierCopy == 0 && modifiers > 0) {
            copyAction = 0;
            return false;
        }

        String s;
        if(actionCharCopy.length()==0) {

            if(modifiers == NativeKeyEvent.SHIFT_L_MASK && code == NativeKeyEvent.VC_SHIFT) {
                s = "";
            } else if(modifiers == NativeKeyEvent.CTRL_L_MASK && code == NativeKeyEvent.VC_CONTROL) {
                s = "";
            } else if(modifiers == NativeKeyEvent.ALT_L_MASK && code == NativeKeyEvent.VC_ALT) {
                s = "";
            } else if(modifiers == NativeKeyEvent.META_L_MASK && code == NativeKeyEvent.VC_META) {
                s = "";
            } else {
                s = NativeKeyEvent.getKeyText(code);
            }
        } else {
            s = NativeKeyEvent.getKeyText(code);
        }

        if(modifiers==actionModifierCopy && s.equals(actionCharCopy)) {
            copyAction++;
            if(copyAction == AppPreferences.copyAction) {
                // transferText is raised before the synthetic copy so that the clipboard path
                // accepts the text it produces.
                transferText = true;
                copyAction = 0;
                // The copy runs on a new thread after a 500 ms sleep, so this callback returns at
                // once instead of blocking while it waits.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException ex) {
                            Logger.getLogger(ClipboardHandler.class.getName()).log(Level.SEVERE, null, ex);
                        }
                        robotCopy();
                    }
                }).start();
                return true;
            }
        } else {
            copyAction = 0;
        }
        
        return false;
    }
    
    public void pause(boolean paused) {
        pause = paused;
    }

    /**
     * operatingSystem 1 uses the Meta (Command) key, all other values use Control; the paste
     * method below branches the same way.
     */
    public void robotCopy() {
        if(AppPreferences.operatingSystem == 1) {
            robotCopyMac();
        } else {
            robotCopyWindows();
        }
    }

    public void robotPaste() {
        if(AppPreferences.operatingSystem == 1) {
            robotPasteMac();
        } else {
            robotPasteWindows();
        }
    }

    private void robotPasteMac() {
        try {
            // The modifier is held while V is pressed and released, then released last; any other
            // order would send a plain V.
            robot.keyPress(KeyEvent.VK_META);
            robot.keyPress(KeyEvent.VK_V);
            robot.keyRelease(KeyEvent.VK_V);
            robot.keyRelease(KeyEvent.VK_META);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    private void robotPasteWindows() {
        try {
            robot.keyPress(KeyEvent.VK_CONTROL);
            robot.keyPress(KeyEvent.VK_V);
            robot.keyRelease(KeyEvent.VK_V);
            robot.keyRelease(KeyEvent.VK_CONTROL);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    private void robotCopyMac() {
        try {
            robot.keyPress(KeyEvent.VK_META);
            robot.keyPress(KeyEvent.VK_C);
            robot.keyRelease(KeyEvent.VK_C);
            robot.keyRelease(KeyEvent.VK_META);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public void robotCopyWindows() {
        try {
            robot.keyPress(KeyEvent.VK_CONTROL);
            robot.keyPress(KeyEvent.VK_C);
            robot.keyRelease(KeyEvent.VK_C);
            robot.keyRelease(KeyEvent.VK_CONTROL);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    int c = 0;
    // Polls the system clipboard every 500 ms for new text
    private void setMacOSClipboardHandler() {          
        // The JavaFX clipboard is read on the FX application thread, so the timeline is built and
        // started there through runLater.
        Platform.runLater(
        new Runnable() {
            @Override public void run() {
                final Clipboard fxclipboard = Clipboard.getSystemClipboard();
                Timeline repeatTask = new Timeline(new KeyFrame(
                    Duration.millis(500),             
                    new EventHandler<ActionEvent>() {
                        // The baseline starts as the text already on the clipboard, so that text
                        // is not forwarded; null becomes "".
                        private String oldString = Objects.requireNonNullElse(fxclipboard.getString(), "");
                        @Override 
                        public void handle(ActionEvent event) {

                            if (fxclipboard.hasString()) {
                                String newString = fxclipboard.getString();

                                // hasString can be true while getString still returns null, so
                                // that tick is skipped.
                                if(newString == null) {
                                    return;
                                }

                                if(pause) {
                                    oldString = newString;
                                    return;
                                }

                                if(targetOut) {
                                    targetOut = false;
                                    oldString = newString;
                                    return;
                                }

                                // With a copy shortcut set, a change is forwarded only after the
                                // shortcut raised transferText, and empty text is ignored; without
                                // one, any change is forwarded.
                                if(AppPreferences.copyShortcut.length()>0) {
                                    if(!transferText || newString.length() == 0) {
                                        return;
                                    }
                                }

                                // Only a change from the baseline is handled; the baseline moves
                                // even when the target pane has focus, so that text is dropped
                                // rather than sent later.
                                if(oldString != null && !oldString.equals(newString)) { 
                                    transferText = false;
                                    oldString = newString;
                                    if(topui.getTargetPane().isFocusOwner()) {  
                                        return;
                                    }
                                    
                                    // handleClipboardString works with Swing views and dialogs, so
                                    // it is handed to the Swing event thread.
                                    SwingUtilities.invokeLater(new Runnable() {
                                        @Override
                                        public void run() {
                                            handleClipboardString(newString);
                                            stringOut = false;
                                        }
                                    });
                                }
                            }
                        }
                    })
                );

                repeatTask.setCycleCount(Timeline.INDEFINITE);
                repeatTask.play();
            }
        });                
    }

    public void setTargetOut(boolean out) {
        targetOut = out;
    }
    
    public void setStringOut(boolean out) {
        stringOut = out;
    }
    
    private void handleClipboardString(String imp) {
        ResourceView rv = topui.getResourceView();
        if(!rv.isReadyForChat()) {
            return;
        }

        // The count goes up before the blank check, so blank text still counts whenever the view
        // is ready.
        rv.clipboardCount++;
        
        if(imp == null || imp.trim().length() == 0) {
            return;
        }

        // Example: a 6000-character text without an active license exceeds 5000, so the dialog is
        // shown and nothing is forwarded; with a license, the limit is 25000.
        int lim;
        if(!AppPreferences.hasActiveLicense()) {
            lim = characterTransferLimitTrail;
        } else {
            lim = characterTransferLimitFull;
        }
        
        if(imp.length() > lim) {
             String message;
             if(!AppPreferences.hasActiveLicense()) {
                message = "The transfer text limit in the trial version is "+lim+" characters. "
                                    + "Please select a shorter text.";
             } else {
                message = "The transfer text limit is "+lim+" characters. "
                                    + "Please select a shorter text.";
             }
             topui.showMelbetixMessageDialog(message);                   
             
             return;
        }
        
        // Invalid XML characters are removed first; newlines are then replaced with spaces only if
        // the preference asks for it.
        imp = stripNonValidXMLCharacters(imp);
        if(AppPreferences.clipboardReplaceNewline) {
            imp = stripNewLineCharacters(imp);
        }

        Workflow flow = topui.getWorkflowView().getWorkflowManager().getWorkflow();
        if(flow == null) {
            return;
        }

        int mode = flow.getMode();
        // Only workflow mode 1 uses clipboard text; the focus request and next(0) happen only when
        // setClipboardSource reports it was accepted.
        if(mode == 1) {
            topui.getSourceView().showShortcuts(false);
            boolean isSet = flow.setClipboardSource(imp);
            if(isSet) {
                topui.requestFocusInWindow();
                topui.getWorkflowView().next(0);
            }
        } 
    }

    @Override
    public void lostOwnership(java.awt.datatransfer.Clipboard clipboard, Transferable contents) {
        if(AppPreferences.operatingSystem == 1) {
            return;
        }
        
	try {
            Thread.sleep(250);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Transferable clipboardContents = clipboard.getContents(null);
        boolean hasTransferableText = (clipboardContents !=null) && clipboardContents.isDataFlavorSupported(DataFlavor.stringFlavor);
        if (hasTransferableText) {
            try{
                String imp = (String) clipboardContents.getTransferData(DataFlavor.stringFlavor);
		// While paused, when stringOut is set or the text is empty, non-empty text is put back
		// with this object as owner so the next copy calls lostOwnership again, and it is not
		// forwarded.
		if(pause || stringOut || imp == null || imp.length() <= 0) {
                    if(imp != null && imp.length() > 0) {
                        StringSelection ss = new StringSelection(imp);
                        clipboard.setContents(ss, this);
                        stringOut = false;
                    }

                    return;
		}
                
                // With a copy shortcut set but not triggered, ownership is taken back without
                // forwarding; a triggered shortcut is consumed here.
                if(AppPreferences.copyShortcut.length()>0) {
                    if(!transferText) {
                        StringSelection ss = new StringSelection(imp);
                        clipboard.setContents(ss, this);
                        stringOut = false;
                        return;
                    }

                    transferText = false;
                }

                if(!topui.getTargetPane().isFocusOwner()) { 
                    handleClipboardString(imp);
                }
                
                // After forwarding, the clipboard gets the same text or "..." depending on the
                // preference, and in both cases this object becomes owner again.
                if(AppPreferences.chatGPTDeleteCopiedText == false) {
                    StringSelection ss = new StringSelection(imp);
                    clipboard.setContents(ss, this);
                } else {
                    StringSelection ss = new StringSelection("...");
                    clipboard.setContents(ss, this);
                }

                stringOut = false;
            } catch (Exception ex){
                ex.printStackTrace();
            }
        }
    }
    
    private String stripNewLineCharacters(String in) {
        if(in.indexOf("\n") != -1) {
            in = in.replaceAll("\r\n|\n", " ");
        }

        return in;
    }
    
    private String stripNonValidXMLCharacters(String in) {
        StringBuffer out = new StringBuffer();
        int current;

        for(int i = 0; i < in.length(); i += Character.charCount(current)) {
            current = in.codePointAt(i);
            if((current == 0x9) ||
                (current == 0xA) ||
                (current == 0xD) ||
                ((current >= 0x20) && (current <= 0xD7FF)) ||
                ((current >= 0xE000) && (current <= 0xFFFD)) ||
                ((current >= 0x10000) && (current <= 0x10FFFF))) {
                    out.appendCodePoint(current);
            }
        }

        return out.toString();
    }
}
