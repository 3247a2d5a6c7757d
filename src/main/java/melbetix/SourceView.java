/*
 * Provides the editable pane where the user types or pastes text to chat with the AI or to send
 * for translation, wrapped in a scroll pane on a grid-capable panel. The constructor applies
 * colours and borders from AppPreferences and then builds the pane, its named styles, its undo
 * handler and its key and focus listeners. Keystrokes are routed to the resource view: Enter
 * chats, the platform modifier with Enter translates, and a modifier-V paste marks the next
 * multi-character insertion for translation. When the pane is not in use it shows a shortcuts help
 * text, and it puts the user's saved text back when it gains focus.
 */
package melbetix;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.kordamp.ikonli.materialdesign.MaterialDesign;
import org.kordamp.ikonli.swing.FontIcon;

import melbetix.text.SegmentEditorKit;
import melbetix.text.TargetStyleConstants;
import melbetix.ui.Colors;
import melbetix.ui.GridPanel;
import melbetix.ui.HTMLFormat;
import melbetix.ui.HighlightCaret;

/**
 * Panel for the source or chat input. Its text state is driven by the inChatMode flag and the
 * saved currentText, which showShortcuts, showHelpMessage and the focus listener switch between.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class SourceView extends GridPanel { 
    // Main window, used to reach the resource, target and session views and to record which text
    // component has focus.
    private MainView topui;
    // Records the document's undoable edits, up to 100 of them, and groups typed characters into
    // compound edits from keyTyped and changedUpdate.
    private MyUndoListener undoHandler;
    private JScrollPane jscroll;
    private JToolBar  bar; 
    private JButton buttonTrans;
    private JTextPane textPane;
    private JPopupMenu pop;   
    private LinkedHashMap itemsMap;
    private StyledDocument document;
    // Set by the key listener when V is pressed with the system modifier, and cleared by the next
    // insertUpdate whatever its length.
    private boolean pasted = false;
    // False while the shortcuts or a help message is shown; set to true only when
    // showShortcuts(false) restores the user's text.
    private boolean inChatMode = false;
    // Built by setShortcutText and shared by all instances; it always begins with "Keyboard
    // shortcuts:", which showShortcuts checks for.
    public static String shortcutsText;    
    // Optional popup helper, created on demand by setPrompter() and dropped by removePrompter.
    private Prompter prompter;
    // User text saved while the shortcuts are displayed; it is null when there is nothing to
    // restore.
    private String currentText;
    
    SourceView(MainView firstui) {
        topui = firstui;
        setShortcutText();
        // Alpha -1 means an opaque panel. Any other value makes the panel translucent, using the
        // preferred background with that alpha; for example, background 0xEEEEEE with alpha 200
        // gives RGBA (238,238,238,200).
        if (AppPreferences.alpha != -1) {
          setOpaque(false);
          setGrid(true);
          setTransparent(true);
          Color c = new Color(AppPreferences.tbackground);
          Color color = new Color(c.getRed(), c.getGreen(), c.getBlue(), AppPreferences.alpha);
          setBackground(color);
        } else {
          setOpaque(true);
          setGrid(AppPreferences.backGrid);
          // A zero background preference leaves the inherited background untouched.
          if (AppPreferences.tbackground != 0) {
            Color c = new Color(AppPreferences.tbackground);
            setBackground(c);
          }
        }          
        // Draws a one-pixel line on the top and right edges only, light on light themes and dark
        // on dark ones.
        if (!AppPreferences.darkTheme) {
              setBorder( BorderFactory.createMatteBorder(1, 0, 0, 1, Color.LIGHT_GRAY));
        } else {
            setBorder( BorderFactory.createMatteBorder(1, 0, 0, 1, Color.DARK_GRAY));
        }
        setLayout(new BorderLayout()); 
        // Must run after setLayout, because the scroll pane is added at BorderLayout.CENTER.
        createTextPane();        
    }  
    
    public boolean isInChatMode(){
        return inChatMode;
    }
    
    // Replaces the reference without detaching any key listener from a previous prompter.
    public void setPrompter(Prompter prompter) {        
        this.prompter = prompter;
    }    
    
    // Reuses an existing prompter, so repeated calls attach the key listener to the same instance;
    // a new one is created only after removePrompter or on first use.
    public void setPrompter() {
        if (prompter == null){
            prompter = new Prompter();
            prompter.setTopUI(topui);
        }
        prompter.setKeyListener();
    }
    
    public void removePrompter() {
        if (prompter != null) {
            prompter.removeKeyListener();
            prompter = null;
        }
    }    
    
    public Prompter getPrompter() {
        return prompter;
    }    
    
     // Enter, Shift+Up and Shift+Down are left to the popup while this returns true, and focus
     // loss closes the popup.
     boolean isPrompterActive() {                    
        if (prompter == null) return false;
        return prompter.isPopUpVisible();                 
     }
    
     // Changes only the pane's font and does not store the size in AppPreferences.sfontsize,
     // unlike plusFont and minusFont.
     public void setTextSize(int size) {        
        Font font = textPane.getFont();
        font = font.deriveFont((float)size);
        textPane.setFont(font);
     }
     
     // Builds three labels: s for the translate-from-another-app shortcut (key "k1"), m for the
     // platform modifier, and s2 for the speak shortcut (key "k2"). It then assembles the shared
     // help text from them.
     public void setShortcutText() {         
         String s = "", s2 = "";
         String m;
         // operating system 1 is macOS
         if (AppPreferences.copyShortcut.length() == 0) {
             if (AppPreferences.operatingSystem == 1) {                   
                 s = "\u2318+C";
                 m = "\u2318";
             } else {
                 s = "Ctrl+C";
                 m = "Ctrl";
             }
         } else {
            if (AppPreferences.operatingSystem == 1) {             
                m = "\u2318";
             } else {
                m = "Ctrl";
             }      
           // A Backspace key code counts as "no key", so only the modifiers are shown. For
           // example, Ctrl with C gives "Ctrl+C", and when copyAction is above 1 the key is
           // appended again, giving "Ctrl+C+C".
           KeyStroke ks = KeyPreferences.getKeyStroke("k1"); 
           int mod = ks.getModifiers();
           String mods = InputEvent.getModifiersExText(mod);
           if (mods != null && mods.length() > 0) s = mods;          
           int kcode = ks.getKeyCode();
           String key;
           if (kcode == KeyEvent.VK_BACK_SPACE) key = "";
           else key = KeyEvent.getKeyText(kcode);
           if (s.length() > 0 && key.length() > 0) s += "+" + key;
           else s += key;           
           // With a modifier-only shortcut the modifiers are repeated instead; for example, "Ctrl"
           // becomes "Ctrl+Ctrl".
           if (AppPreferences.copyAction > 1) {
              if (key.length() > 0) s +=  "+" + key;
              else if (mods != null && mods.length() > 0) s +=  "+" + mods;
           }
         }         
         
          // Same composition for the speak shortcut, using speakAction; there is no default
          // fallback here, so an empty stroke gives an empty label.
          KeyStroke ks = KeyPreferences.getKeyStroke("k2"); 
           int mod = ks.getModifiers();
           String mods = InputEvent.getModifiersExText(mod);
           if (mods != null && mods.length() > 0) s2 = mods;
           int kcode = ks.getKeyCode();
           String key;
           if (kcode == KeyEvent.VK_BACK_SPACE) key = "";
           else key = KeyEvent.getKeyText(kcode);
           if (s2.length() > 0 && key.length() > 0) s2 += "+" + key;
           else s2 += key;           
           if (AppPreferences.speakAction > 1) {
              if (key.length() > 0) s2 +=  "+" + key;
              else if (mods != null && mods.length() > 0) s2 +=  "+" + mods;
           }   
         
         // The fixed "Keyboard shortcuts:" prefix lets showShortcuts tell this text apart from
         // user text.
         shortcutsText = "Keyboard shortcuts:\n\n" + '\''+ s + '\'' + " to translate from another app.\n"
             + '\'' + m + "+V" + '\'' + " to paste into another app.\n\n" 
                 + '\'' + m + "+Enter" + '\'' + " to translate from Melbetix.\n"               
                + '\'' + "Enter" + '\'' + " to chat with AI.\n"
                + '\'' + "Shift+Enter" + '\'' + " for a new line.\n\n"
                + '\'' + "Shift+Up arrow" + '\'' + " for the previous prompt.\n" 
                + '\'' + "Shift+Down arrow" + '\'' + " for the next prompt.\n\n"
                + '\'' + s2 + '\'' + " to speak to AI.";          
          // Marks the speak shortcut as inactive when that preference is off.
          if (!AppPreferences.speakShortcutActive) shortcutsText += " (inactive)";
     }    
     
     // show=true saves the user's text and shows the help in grey at two points smaller than the
     // preferred size. show=false restores the saved text in the preferred colour, but only when
     // not already in chat mode, so it runs once per help display.
     public void showShortcuts(boolean show) {     
        if (show) {            
            String s = textPane.getText();
            // The help text itself is never saved, so calling this twice keeps the first saved
            // text; any other text, including a message from showHelpMessage, is saved.
            if (s.length() > 0 && !s.startsWith("Keyboard shortcuts:")) { 
              currentText = s;
            }
            inChatMode = false;
            
            textPane.setForeground(Color.GRAY);
            // The smaller font marks the help text; restoring uses sfontsize, which plusFont and
            // minusFont keep up to date.
            textPane.setFont(new Font(AppPreferences.sfontname, AppPreferences.sfontstyle, AppPreferences.sfontsize - 2));                  
            textPane.setText(shortcutsText);
        } else if (! inChatMode) {
            // restore the text
            Color foreground = new Color(AppPreferences.tforeground);
            textPane.setForeground(foreground);
            textPane.setFont(new Font(AppPreferences.sfontname, AppPreferences.sfontstyle, AppPreferences.sfontsize));                  
            // When nothing was saved, for example after showHelpMessage cleared currentText, the
            // pane is emptied instead.
            if (currentText != null) {
                textPane.setText(currentText);
            } else {
                textPane.setText("");
            }
            inChatMode = true;
            currentText = null;
        }
    }
     
     /**
      * Show a help message in the source text area
      * @param m The message
      */
     public void showHelpMessage(String m) {
         // Clearing currentText means the next focus gain empties the pane instead of bringing
         // back earlier text; setting inChatMode to false allows that restore to run.
         currentText = null;
         inChatMode = false;
         textPane.setForeground(Color.GRAY);
         textPane.setFont(new Font(AppPreferences.sfontname, AppPreferences.sfontstyle, AppPreferences.sfontsize - 2)); 
         textPane.setText(m);
     }
     
      // Replaces the content through the document, as a removal followed by an insertion with no
      // attributes, so the document listener and undo handler both see the change. Location errors
      // are logged, not thrown.
      public void setText(String text) {       
         StyledDocument doc = textPane.getStyledDocument();
         try {
            int len = doc.getLength();
            if (len > 0) doc.remove(0, len);
            doc.insertString(0, text, null);
         } catch (BadLocationException ex) {
            Logger.getLogger(SourceView.class.getName()).log(Level.SEVERE, null, ex);
         }            
     }     
     
     // The text is a key into the melbetix/Bundle resource bundle for the user's locale. The new
     // border keeps only the top line and places the title at the right in the given colour,
     // replacing the constructor's border.
     public void setBorderTitleColor(String text, Color color) {
        setBorder(BorderFactory.createTitledBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.lightGray),ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString(text), TitledBorder.RIGHT, TitledBorder.DEFAULT_POSITION, null, color));
     }
        
    // Builds a non-floating toolbar of zoom, change-case, undo, redo, cut, copy and paste buttons,
    // all sharing the same padding and icon size. Most of them act on other views or on whichever
    // text component last had focus.
    private void createToolBar() {   
       bar = new JToolBar();
       bar.setFloatable(false);
       if (AppPreferences.alpha != -1) bar.setOpaque(false);
       else bar.setOpaque(true);
       
       // A non-zero second background preference makes the bar follow the main panel colour,
       // darkened by the factor 0.92 when the grid is on.
       if (AppPreferences.tbackground2 != 0) {
          if (! AppPreferences.backGrid) bar.setBackground(topui.getMainPanelBackgroundColor());
          else bar.setBackground(darker(topui.getMainPanelBackgroundColor(), 0.92));
       }    
    
       // zoom minus
       JButton buttonZoomM = new JButton();  
       buttonZoomM.setOpaque(false);
       // The tooltip appends the user's shortcut stored under "k87"; the plus button uses "k86".
       buttonZoomM.setToolTipText(ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("ZOOM -") + " (" + Options.getShortcutComboString("k87") + ")");
       FontIcon ficon = FontIcon.of(MaterialDesign.MDI_MAGNIFY_MINUS, buttonZoomM.getFont().getSize() + 4, Colors.getIconsColor());
       buttonZoomM.setIcon(ficon);
       buttonZoomM.setName("DecreaseFontSize"); 
       buttonZoomM.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize,AppPreferences.borderSize * 2,AppPreferences.borderSize,AppPreferences.borderSize * 2));
        buttonZoomM.addActionListener(
                new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // Zoom changes the resource view, not this pane's font directly.
                        topui.getResourceView().zoomMinus();
                    }
                }
        );        
        
        // zoom plus
        JButton buttonZoomP = new JButton();
        buttonZoomP.setOpaque(false);    
        buttonZoomP.setToolTipText(ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("ZOOM +") + " (" + Options.getShortcutComboString("k86") + ")");
        ficon = FontIcon.of(MaterialDesign.MDI_MAGNIFY_PLUS, buttonZoomP.getFont().getSize() + 4, Colors.getIconsColor());
        buttonZoomP.setIcon(ficon);
        buttonZoomP.setName("IncreaseFontSize");
        buttonZoomP.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize,AppPreferences.borderSize * 2,AppPreferences.borderSize,AppPreferences.borderSize * 2));
        buttonZoomP.addActionListener(
                new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        topui.getResourceView().zoomPlus();
                    }
                }
        );      
        // Plus is added before minus, so it appears first.
        bar.add(buttonZoomP);
        bar.add(buttonZoomM);
        
        // change case button
        JButton buttonLower = new JButton();
        buttonLower.setName("MenuEditTargetSegmentChangeCase");
        buttonLower.setOpaque(false);
        buttonLower.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize,AppPreferences.borderSize * 2,AppPreferences.borderSize,AppPreferences.borderSize * 2));
        ficon = FontIcon.of(MaterialDesign.MDI_FORMAT_SIZE, buttonLower.getFont().getSize() + 4, Colors.getIconsColor());
        buttonLower.setIcon(ficon);
        buttonLower.setToolTipText(ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("CHANGE CASE"));
        buttonLower.addActionListener(
                new ActionListener() {     
                      @Override
                    public void actionPerformed(ActionEvent e) {
                            // Change case always acts on the target view's pane, with step
                            // argument 1, whatever has focus.
                            JTextComponent tc = topui.getTargetView().getTextPane();
                            topui.getResourceView().cycleCase(tc, 1);
                    }
                }
        );          
        
        // undo button
        JButton buttonUndo = new JButton();
        buttonUndo.setName("UndoEdit");
        buttonUndo.setOpaque(false);
        buttonUndo.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize,AppPreferences.borderSize * 2,AppPreferences.borderSize,AppPreferences.borderSize * 2));
        buttonUndo.setToolTipText(ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("UNDO"));
        ficon = FontIcon.of(MaterialDesign.MDI_UNDO, buttonUndo.getFont().getSize() + 4, Colors.getIconsColor());
        buttonUndo.setIcon(ficon);
        buttonUndo.addActionListener(
                new ActionListener() {
                      @Override
                    public void actionPerformed(ActionEvent e) {
                        // Undo goes to this view's handler only when source editing is enabled and
                        // the source pane has focus; every other case undoes in the target view.
                        // Redo below follows the same rule.
                        if (AppPreferences.editSource && topui.getFocusedTextComponent().equals(topui.getSourcePane())){                           
                             topui.getSourceView().getUndoHandler().undoAction();
                        } else {                            
                            topui.getTargetView().getUndoHandler().undoAction();
                        }  
                    }
                }
        );    
        
        // redo button
        JButton buttonRedo = new JButton();
        buttonRedo.setName("RedoEdit");
        buttonRedo.setOpaque(false);
        buttonRedo.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize,AppPreferences.borderSize * 2,AppPreferences.borderSize,AppPreferences.borderSize * 2));
        buttonRedo.setToolTipText(ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("REDO"));
        ficon = FontIcon.of(MaterialDesign.MDI_REDO, buttonRedo.getFont().getSize() + 4, Colors.getIconsColor());
        buttonRedo.setIcon(ficon);
        buttonRedo.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {                   
                             if (AppPreferences.editSource && topui.getFocusedTextComponent().equals(topui.getSourcePane())){                           
                             topui.getSourceView().getUndoHandler().redoAction();
                        } else {                            
                            topui.getTargetView().getUndoHandler().redoAction();
                        }
                }
        });
        bar.add(buttonLower);
        bar.add(buttonUndo);
        bar.add(buttonRedo);
        
        // cut button
        JButton buttonCut = new JButton();
        buttonCut.setOpaque(false);
        buttonCut.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize,AppPreferences.borderSize * 2,AppPreferences.borderSize,AppPreferences.borderSize * 2));
        buttonCut.setToolTipText(ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("CUT"));        
        buttonCut.setName("Cut");
        ficon = FontIcon.of(MaterialDesign.MDI_CONTENT_CUT, buttonCut.getFont().getSize() + 4, Colors.getIconsColor());
        buttonCut.setIcon(ficon);
        buttonCut.addActionListener(new ActionListener() {
              @Override
              public void actionPerformed(ActionEvent e) {
                      // Cut, copy and paste act on the component recorded by topui, which this
                      // pane's focusGained updates.
                      JTextComponent tc = topui.getFocusedTextComponent();
                      tc.cut();
              }
        });   

        // copy button
        JButton buttonCopy = new JButton();
        buttonCopy.setOpaque(false);
        buttonCopy.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize,AppPreferences.borderSize * 2,AppPreferences.borderSize,AppPreferences.borderSize * 2));
        buttonCopy.setToolTipText(ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("COPY"));
        buttonCopy.setName("Copy");
        ficon = FontIcon.of(MaterialDesign.MDI_CONTENT_COPY, buttonCopy.getFont().getSize() + 4, Colors.getIconsColor());
        buttonCopy.setIcon(ficon);
        buttonCopy.addActionListener(new ActionListener() {
              @Override
              public void actionPerformed(ActionEvent e) {
                  JTextComponent tc = topui.getFocusedTextComponent();
                  tc.copy();
              }
        });
        
        // paste button
        JButton buttonPaste = new JButton();
        buttonPaste.setOpaque(false);
        buttonPaste.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize,AppPreferences.borderSize * 2,AppPreferences.borderSize,AppPreferences.borderSize * 2));
        buttonPaste.setToolTipText(ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("PASTE"));        
        buttonPaste.setName("Paste");
        ficon = FontIcon.of(MaterialDesign.MDI_CONTENT_PASTE, buttonPaste.getFont().getSize() + 4, Colors.getIconsColor());
        buttonPaste.setIcon(ficon);
        buttonPaste.addActionListener(new ActionListener() {
              @Override
              public void actionPerformed(ActionEvent e) {
                  JTextComponent tc = topui.getFocusedTextComponent();
                  tc.paste();
              }
        });
        
        bar.add(buttonCut);
        bar.add(buttonCopy);
        bar.add(buttonPaste);       
        
        // all bars go into top of the view
        add(bar, BorderLayout.NORTH);
        // The bar is built and added even when hidden, so it can be shown later without
        // rebuilding.
        bar.setVisible(!AppPreferences.hideToolBars);       
    } 
    
        // Does nothing while no translate button exists.
        public void setTextForTranslateButton(String s) {
            if (buttonTrans != null) buttonTrans.setText(s);
        }
    
    private void createTextPane() {             
       
       textPane = new javax.swing.JTextPane();
       textPane.setEditable(true);
       // Segment editor kit, which reads the "invisibles" document property set below.
       textPane.setEditorKit(new SegmentEditorKit());
       textPane.setDragEnabled(AppPreferences.draganddrop);
       textPane.putClientProperty("type", "langview2");        
       
       // getGraphics returns null for a component that is not yet displayable, in which case the
       // instanceof check skips the antialiasing hint.
       Graphics g = textPane.getGraphics();       
       Graphics2D g2d = null;
       if (g instanceof  Graphics2D) {
        g2d = (Graphics2D) g;         
        g2d.addRenderingHints(new RenderingHints(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON));       
       }      
       
       Color tbackground = new Color(AppPreferences.tbackground);
       Color tforeground = new Color(AppPreferences.tforeground);
       Color selection = new Color(AppPreferences.selection);
       // With a grid or a background image the selection is drawn at alpha 127 so the backdrop
       // shows through.
       if (AppPreferences.backGrid || AppPreferences.tBackgroundIm.length() > 0) selection = topui.toAlphaColor(selection, 127);
       textPane.setSelectionColor(selection); 
       textPane.setCaretColor(tforeground);
       textPane.setBackground(tbackground);
       textPane.setForeground(tforeground);      
       // Selected text keeps the normal foreground instead of switching colour.
       textPane.setSelectedTextColor(tforeground);   
       
       // Shared flag used by other views as well: it is false only for opaque pure black text
       // (0xFF000000). Any other text colour sets it true, which also makes placeables use white
       // text below.
       int fontColor = AppPreferences.tforeground;
       if (fontColor == 0xFF000000) Colors.termBorderBright = false;
       else Colors.termBorderBright = true;      
       
       // The highlight caret is installed only under the Mac OS look and feel.
       if (AppPreferences.laf != null && AppPreferences.laf.equals("Mac OS")) {                                
           textPane.setCaret(new HighlightCaret());
       }   
       // The initial size comes from tfontsize, while showShortcuts and the zoom methods work with
       // sfontsize.
       textPane.setFont(new Font(AppPreferences.sfontname, AppPreferences.sfontstyle, AppPreferences.tfontsize));
       
       document = textPane.getStyledDocument(); 
 
       // Reacts to document changes: attribute changes end the current compound edit, and
       // insertions complete the paste-to-translate flow started by the key listener.
       document.addDocumentListener(
          new DocumentListener(){             
               @Override
               public void changedUpdate(DocumentEvent e) {     
                   // Fired by attribute changes such as highlightWord's styling, which closes the
                   // open compound edit.
                   undoHandler.compoundEditEnd(false);
               }
               @Override
               public void insertUpdate(DocumentEvent e) {
                   int len = e.getLength();
                   int off = e.getOffset();        
                   // pasted text is sent for translation
                   if (pasted && len > 1){    
                       if (! topui.getResourceView().isReadyForChat()) {
                           pasted = false;
                           return;
                       }
                    try {
                     StyledDocument sdoc = (StyledDocument)e.getDocument();
                     // Sends only the inserted span from off to off+len; for example, pasting
                     // "hello" at offset 10 sends the text from 10 to 15, not the whole document.
                     String s = sdoc.getText(off, len);
                     topui.getResourceView().translateAI(s);
                   } catch (BadLocationException ex) {
                     Logger.getLogger(SourceView.class.getName()).log(Level.SEVERE, null, ex);
                   }
                   }
                   // Always cleared after the first insertion, so later typing is not translated;
                   // pastes without the key press, such as the toolbar Paste button, never set the
                   // flag.
                   pasted = false;       
               }
               @Override
               public void removeUpdate(DocumentEvent e) {                  
               }
        } 
    );  
       if (AppPreferences.invisibles) document.putProperty("invisibles", Boolean.TRUE); 
        
     // Placeable style: placeable background, white text when the text colour is not pure black,
     // and a term border.
     Color placolor = new Color(AppPreferences.placeablesColor);
        Style style = document.addStyle("Placeable", null);
        StyleConstants.setBackground(style, placolor);    
        if (Colors.termBorderBright) StyleConstants.setForeground(style, Color.WHITE);
        TargetStyleConstants.setTermBorder(style, true);
             
        // Three shades per match type, with Low brightened and High darkened by the factor 0.9
        // from the preferred colour.
        Color termcolor = new Color(AppPreferences.matchColor2);
        Color termcolorLow = GridPanel.brighter(termcolor, 0.9);        
        Color termcolorHigh = GridPanel.darker(termcolor, 0.9);
        
        Color termcolorfont = new Color(AppPreferences.matchColorFont2);
        
        Color phrasecolor = new Color(AppPreferences.matchColor);
        Color phrasecolorLow = GridPanel.brighter(phrasecolor, 0.9);         
        Color phrasecolorHigh = GridPanel.darker(phrasecolor, 0.9);
        Color phrasecolorfont = new Color(AppPreferences.matchColorFont);
        
        Style gstyle = document.addStyle("Terms", null);
        Style gstyleLow = document.addStyle("TermsLow", null);
        Style gstyleHigh = document.addStyle("TermsHigh", null);
        // A background and border are set only when the term colour differs from the pane
        // background; otherwise the term styles carry no background at all.
        if (AppPreferences.tbackground != AppPreferences.matchColor2) {
           StyleConstants.setBackground(gstyle, termcolor);
           StyleConstants.setBackground(gstyleLow, termcolorLow);
           StyleConstants.setBackground(gstyleHigh, termcolorHigh);
           TargetStyleConstants.setTermBorder(gstyle, true);
           TargetStyleConstants.setTermBorder(gstyleLow, true);
           TargetStyleConstants.setTermBorder(gstyleHigh, true);
        }   
        // The foreground is set only when it differs from the pane's text colour.
        if (fontColor != AppPreferences.matchColorFont2) {
           StyleConstants.setForeground(gstyle, termcolorfont);
           StyleConstants.setForeground(gstyleLow, termcolorfont);
           StyleConstants.setForeground(gstyleHigh, termcolorfont);
        }         
        
        Style mstyle = document.addStyle("Phrases", null);
        Style mstyleLow = document.addStyle("PhrasesLow", null);
        Style mstyleHigh = document.addStyle("PhrasesHigh", null);
        // Same rule for phrase matches. When the phrase colour equals the background, the shared
        // HTML match colours are switched to the term colour for all HTML output.
        if (AppPreferences.tbackground != AppPreferences.matchColor) {
           StyleConstants.setBackground(mstyle, phrasecolor); 
           StyleConstants.setBackground(mstyleLow, phrasecolorLow);  
           StyleConstants.setBackground(mstyleHigh, phrasecolorHigh);  
           TargetStyleConstants.setTermBorder(mstyle, true);
           TargetStyleConstants.setTermBorder(mstyleLow, true); 
           TargetStyleConstants.setTermBorder(mstyleHigh, true); 
        } else {
            HTMLFormat.matchColorHTML = HTMLFormat.matchColorHTML2;
            HTMLFormat.matchColorHTMLNoMT = HTMLFormat.matchColorHTML2;
        }  
        if (fontColor != AppPreferences.matchColorFont) {
        StyleConstants.setForeground(mstyle, phrasecolorfont);
        StyleConstants.setForeground(mstyleLow, phrasecolorfont);
        StyleConstants.setForeground(mstyleHigh, phrasecolorfont);
        }
        // Style applied by highlightWord, always using the phrase colours regardless of the checks
        // above.
        Style hstyle = document.addStyle("highlight", null);
        StyleConstants.setBackground(hstyle, phrasecolor);
        StyleConstants.setForeground(hstyle, phrasecolorfont);
       
         // Padding of 12 pixels at top and bottom and 16 at the sides.
         textPane.setMargin(new Insets(12,16,12,16));

       textPane.addFocusListener(new FocusAdapter() {
           @Override
           public void focusGained(java.awt.event.FocusEvent e) {               
               // Restores the user's text if the help was showing, and records this pane as the
               // target of the toolbar's cut, copy and paste.
               showShortcuts(false);
               topui.setFocusedTextComponent((JTextComponent)e.getComponent());
            }                                
            @Override
            public void focusLost(FocusEvent e) {
               // Closes the prompter's popup so it does not stay open over another component.
               if (isPrompterActive()) getPrompter().closePopUp(); 
            }
       });        
            
       textPane.addKeyListener(new KeyAdapter() {
           @Override
           public void keyPressed(KeyEvent e) { 
           int keycode = e.getKeyCode(); 
           boolean shift = e.isShiftDown();          
           boolean mod;
           // The shortcut modifier is Meta on macOS (operatingSystem 1) and Ctrl elsewhere.
           if (AppPreferences.operatingSystem == 1) {
              mod = e.isMetaDown();
           } else {
              mod = e.isControlDown();               
           }                   
           // Enter is handled only while no prompter popup is visible, leaving Enter to the popup
           // otherwise. Every branch consumes the event, so the default newline is never inserted;
           // Shift+Enter therefore inserts "\n" itself.
           if (keycode == KeyEvent.VK_ENTER && !isPrompterActive()) {                                  
               if (shift) {
                   textPane.replaceSelection("\n");
                   e.consume();
               } else if (mod) {
                   e.consume();
                   topui.getResourceView().translateAI();
                }else {                    
                   e.consume();
                   topui.getResourceView().chatAI();
                }
           } else if (e.getKeyCode() == KeyEvent.VK_V && (e.getModifiersEx() & AppPreferences.modifierKeySystem) != 0){              
              pasted = true;
           } else if (shift && e.getKeyCode() == KeyEvent.VK_UP && !isPrompterActive()) { // shift+UP 
               // prev prompt
               boolean b = topui.getSessionView().getProject().setPreviousPrompt();             
               if (b) e.consume();
           } else if (shift && e.getKeyCode() == KeyEvent.VK_DOWN && ! isPrompterActive()) { // shift+DOWN 
              // next prompt
              boolean b = topui.getSessionView().getProject().setNextPrompt();
              if (b) e.consume();
           }
           }
           @Override
           public void keyTyped(KeyEvent e) {
               // A space breaks the compound edit with true. Any other character ends it with
               // false, or with true when the source language uses no word separators.
               char c = e.getKeyChar();
                boolean space = Character.isSpaceChar(c);                
                if (space){
                    undoHandler.compoundEditBreak(true);
                } else {
                    if (! AppPreferences.noWordSeparatorSourceLanguage)                         
                         undoHandler.compoundEditEnd(false);
                    else undoHandler.compoundEditEnd(true);
                }
           }
           @Override 
           public void keyReleased(KeyEvent e) {
           }
         });     
       
        // Registered after the listeners that call it; it keeps at most 100 edits.
        undoHandler = new MyUndoListener();
        undoHandler.setLimit(100);
        document.addUndoableEditListener(undoHandler);
        
       
       // The Undo and Redo actions use this pane's own handler and are bound below to Cmd+Z and
       // Cmd+Y on macOS, or Ctrl+Z and Ctrl+Y elsewhere.
       textPane.getActionMap().put("Undo",
        new AbstractAction("Undo") {
             @Override
            public void actionPerformed(ActionEvent evt) {
                undoHandler.undoAction();
            }
        });
        textPane.getActionMap().put("Redo",
        new AbstractAction("Redo") {
             @Override
            public void actionPerformed(ActionEvent evt) {
               undoHandler.redoAction();
            }
        });  
        
        if (AppPreferences.operatingSystem == 1) {
            textPane.getInputMap().put(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_Z, java.awt.event.InputEvent.META_DOWN_MASK), "Undo");
            textPane.getInputMap().put(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_Y, java.awt.event.InputEvent.META_DOWN_MASK), "Redo");            
        } else {
            textPane.getInputMap().put(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_Z, java.awt.event.InputEvent.CTRL_DOWN_MASK), "Undo");
            textPane.getInputMap().put(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_Y, java.awt.event.InputEvent.CTRL_DOWN_MASK), "Redo");
        }
        
 
      jscroll = new JScrollPane(textPane);      
      jscroll.setBorder(new EmptyBorder(0,0,0,0));
      // transparent when the grid background is on
      if (AppPreferences.backGrid) {
            jscroll.getViewport().setOpaque(false);
            textPane.setBackground(new Color(0, 0, 0, 0));
            textPane.setOpaque(false);
      }
       add(jscroll, BorderLayout.CENTER);      
    }    
    
   MyUndoListener getUndoHandler() {
          return undoHandler;
    }        
    
    public LinkedHashMap getHistoryMap() {
        return itemsMap;
    }    
       
    // Runs later on the event thread and styles every case-insensitive literal occurrence of word,
    // merging in the "highlight" attributes. For example, in "Cat and cat", the word "cat" styles
    // 0-3 and 8-11. Nothing is styled when the text is not longer than the word, and any exception
    // is logged.
    public void highlightWord( String word) {
      SwingUtilities.invokeLater(()-> {
          try {
                    StyledDocument doc = textPane.getStyledDocument();
                    String text = doc.getText(0, doc.getLength());
                    if (text.length() > word.length()) {
                        Pattern p = Pattern.compile(word, Pattern.CASE_INSENSITIVE | Pattern.LITERAL);
                        Matcher ma = p.matcher(text);
                        while (ma.find()) {
                            int s = ma.start();
                            int e = ma.end();
                            doc.setCharacterAttributes(s, e -s, textPane.getStyle("highlight"),  false);
                        }
                    }
          } catch (Exception e) { // catch all exceptions
                   Logger.getLogger(SourceView.class.getName()).log(Level.SEVERE, null, e);
          }
      });    
    }
    
     public JScrollPane getScrollPane() {
        return jscroll;
    } 
    
    JTextPane getTextPane() {
        return textPane;
    }   
    
    // The menu is emptied whenever it hides or is cancelled, so its items must be added again
    // before each display.
    private void setPopup() {        
       pop = new JPopupMenu();  
       pop.addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
            }
            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                pop.removeAll();
            }
            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {
                pop.removeAll();
            }
            });
    }      
    
   public void protectTags(int from, int to) {             
   }
   
    public void resetTagProtection() {              
    }      
   
   // Grows the font by one point and stores the new size in sfontsize; for example, 14 becomes 15,
   // and showShortcuts(false) later restores at 15.
   public void plusFont(){
        if (textPane != null) {
            Font font = textPane.getFont();
            float size = (float)font.getSize() + 1;
            font = font.deriveFont(size);
            textPane.setFont(font);
            AppPreferences.sfontsize = (int)size;
        }
        
    }
    
    // Shrinks the font by one point and stores the size in sfontsize, in the same way as plusFont.
    public void minusFont(){
        if (textPane != null)  {
            Font font = textPane.getFont();
            float size = (float)font.getSize() - 1;
            font = font.deriveFont(size);
            textPane.setFont(font);
            AppPreferences.sfontsize = (int)size;
        }        
    }   
   
   // Acts only when the locale's direction differs from the pane's; for example, an Arabic locale
   // switches a left-to-right pane to right-to-left. It records the direction in RTLSource,
   // applies it to the pane's grandparent (the scroll pane, around its viewport) and to the lookup
   // box, then relays out.
   public void setTextComponentOrientation(Locale loc) {
        ComponentOrientation o = ComponentOrientation.getOrientation(loc);
    if (textPane != null) {
        ComponentOrientation co = textPane.getComponentOrientation();
        if (o.isLeftToRight() != co.isLeftToRight()) {
           AppPreferences.RTLSource = !o.isLeftToRight();           
           textPane.getParent().getParent().applyComponentOrientation(o);
           topui.getResourceView().getLookUpBox().applyComponentOrientation(o);
           revalidate();
           repaint();
        }
    }
   }
        
}
