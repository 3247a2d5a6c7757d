/*
 * Connects the main window to the translator's reference material. It builds the resources and
 * glossary menus from the folders under the package path, and it keeps the lists of open
 * glossaries, web resources and translatable documents. Searches, AI prompts and clipboard
 * transfers are routed through it to those targets. Most methods reach the rest of the UI through
 * the MainView given to the constructor, and they share mutable fields: resource is the default
 * search target and is replaced by whichever service or resource was last chosen, findMode steers
 * lookUpResource, and glossary carries the pick made in chooseGlossary back to its caller. Case
 * cycling, search-regex building and mailto composition are self-contained helpers, and every AI
 * action first passes isReadyForChat, which applies the trial limits.
 */
package melbetix;

import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.text.StyledDocument;
import javax.swing.text.Utilities;

import org.kordamp.ikonli.materialdesign.MaterialDesign;
import org.kordamp.ikonli.swing.FontIcon;

import melbetix.ai.AIService;
import melbetix.ai.chatgpt.ChatGPT;
import melbetix.ai.claude.Claude;
import melbetix.ai.deepl.DeepL;
import melbetix.ai.gemini.Gemini;
import melbetix.browser.WebResourceFX;
import melbetix.translatables.TextDocument;
import melbetix.ui.GridPanel;
import melbetix.web.Proz;
import melbetix.xliff.XLIFF;
import melbetix.xliff.XliffFile;

public class ResourceView {

    private MainView topui;
    private JMenu libraryMenu;
    private JMenu glossaryMenu;
    private TabView tview;
    /**
     * Default target for resource searches in lookUpResource; replaced when Proz or an AI service
     * is selected, and when a non-text resource is passed to lookUpResource.
     */
    private Resource resource;
    /**
     * When this is null, the open, preview, close and search helpers for it do nothing and
     * isLibreOfficeAvailable returns false.
     */
    private Resource ooResource;
    /**
     * Handoff slot: chooseGlossary stores the clicked glossary here, and each caller uses it once
     * and then sets it back to null so a later caller does not pick up a stale choice.
     */
    private GlossaryResource glossary;
    /**
     * Open glossaries, searched, saved and reloaded in list order; every reader casts the entries
     * to GlossaryResource.
     */
    private List glossaries;
    /**
     * Created on the first addWebResource call and null until then, which is why each reader
     * checks for null first.
     */
    private List webresources;
    /**
     * Maps a document's location string to its Translatable; the map is created on the first add,
     * so it stays null while nothing has been registered.
     */
    private HashMap translatables;
    /**
     * The most recently opened translatable document; getTranslatable() falls back to it when the
     * current tab holds no translatable resource.
     */
    private Translatable translatable;
    private ClipboardHandler clipboardHandler;
    private Proz proz;
    private AIService aiService;
    private ChatGPT chatGPT;
    private Gemini gemini;
    private Claude claude;
    /**
     * Static, so one DeepL instance is shared by every ResourceView and can be reached without
     * one.
     */
    public static DeepL deepL;
    private JComboBox findCombo;
    /**
     * Scope code read by lookUpResource; it starts from the saved preference and is swapped in
     * temporarily by search and searchForDuplicateUnits.
     */
    private int findMode;
    /**
     * Recent clipboard strings, newest first, at most ten; null unless clipboard sensitivity is
     * switched on, and additions are ignored while it is null.
     */
    private List clipboardList;
    JMenuItem reloadGloss;
    public static int uniqueResourceID;
    /**
     * Incremented by each call that puts target or source text on the clipboard.
     */
    int clipboardCount = 0;
    /**
     * Name of a marker file kept in the user's home folder; while the app is unlicensed, its mere
     * presence blocks AI use.
     */
    private static String trialExpirationFile = ".pst_2";

    /**
     * tview is captured once here, so the main view's tab view has to exist before this
     * constructor runs; close, zoomPlus and zoomMinus use it directly.
     */
    ResourceView(MainView topui) {
        this.topui = topui;
        tview = topui.getTabView();
        findMode = AppPreferences.findMode;
        glossaries = new ArrayList();
        findCombo = new JComboBox();
    }

    /**
     * Builds the glossary menu on the first request and returns that same menu object afterwards.
     */
    public JMenu getGlossaryMenu() {
        if (glossaryMenu == null) {
            createGlossaryMenu();
        }
        return glossaryMenu;
    }

    public JComboBox getLookUpBox() {
        return findCombo;
    }

    /**
     * Returns the combo box's current entry as text, or null when nothing is selected.
     */
    public String getLookUpText() {
        Object o = findCombo.getSelectedItem();
        if (o != null) {
            return o.toString();
        }
        return null;
    }

    public Resource getDefaultResource() {
        return resource;
    }

    public void setDefaultResource(Resource res) {
        resource = res;
    }

    /**
     * Both menus scan the same resources folder: setGlossaries enters only its Glossaries branch,
     * while setResources skips that branch.
     */
    private void createGlossaryMenu() {
        glossaryMenu = new JMenu(ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("GLOSSARY"));
        setGlossaries(new File(AppPreferences.packagePath + "infos/resources"), glossaryMenu, 0);
    }

    private void createResourcesMenu() {
        libraryMenu = new JMenu(ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("RESOURCES"));
        setResources(new File(AppPreferences.packagePath + "infos/resources"), libraryMenu, 0);
    }

    /**
     * Fills jMenu with one submenu per directory and one item per .res file found under file,
     * recursing into subfolders. A missing or unreadable folder gives an empty listing instead of
     * an exception. Only the top-level call (depth 0) appends the two French punctuation options.
     */
    private void setResources(File file, JMenu jMenu, int depth) {

        File[] files = file.listFiles();
        if (files == null) {
            files = new File[0];
        }
        // Sorting fixes the order, but each directory submenu is inserted at position 0, so
        // directories end up above the files and in reverse name order: folders A, B and C show as
        // C, B, A.
        Arrays.sort(files);
        int level = depth;
        for (int i = 0; i < files.length; i++) {
            file = files[i];
            String fileName = file.getName();
            if (file.isDirectory()) {
                String menuName = "";
                // The top-level Glossaries folder belongs to the glossary menu, so it is left out
                // here; a Glossaries folder deeper down is still listed.
                if (fileName.equals("Glossaries") && level == 0) {
                    continue;
                }
                String name;
                // The four known folder names get localized titles; any other folder keeps its own
                // name.
                if (fileName.equals("Dictionaries")) {
                    name = ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("DICTIONARIES");
                } else if (fileName.equals("Internet")) {
                    name = ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("WEB");
                    // Only the web and image submenus get a component name; the others have none.
                    menuName = "MenuToolsWeb";
                } else if (fileName.equals("Images")) {
                    name = ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("IMAGES");
                    menuName = "MenuToolsImages";
                } else if (fileName.equals("Examples")) {
                    name = ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("EXAMPLES");
                } else {
                    name = fileName;
                }
                JMenu jm = new JMenu(name);
                if (!menuName.isEmpty()) {
                    jm.setName(menuName);
                }
                // Nested submenus get a folder icon; top-level submenus have none.
                if (level > 0) {
                    FontIcon ficon = FontIcon.of(MaterialDesign.MDI_FOLDER, jm.getFont().getSize(), jm.getForeground());
                    jm.setIcon(ficon);
                }
                jMenu.insert(jm, 0);
                // The recursion passes i + 1, which is always at least 1, so every nested call
                // counts as non-top-level and skips the trailing options block.
                setResources(file, jm, i + 1);
            } else if (fileName.endsWith(".res")) {
                // Strips the extension for the label, so "Medical.res" becomes "Medical".
                String fname = fileName.substring(0, fileName.lastIndexOf("."));
                String dictionaryPath = file.getPath();
                JMenuItem jch = new JMenuItem(new AbstractAction(fname) {
                    String name = fname, path = dictionaryPath;

                    public void actionPerformed(ActionEvent a) {
                        // Loading is handed to the main view's resource loader with the file's
                        // full path.
                        topui.getResourceLoader().prepareResources(path);
                    }
                });
                // i counts every entry of the sorted listing, directories included, so a separator
                // goes in before the entry at index 6, 12, 18 and so on, not after every sixth
                // menu item.
                if (i > 0 && i % 6 == 0) {
                    jMenu.addSeparator();
                }
                FontIcon ficon = FontIcon.of(MaterialDesign.MDI_WEB, jch.getFont().getSize(), jch.getForeground());
                jch.setIcon(ficon);
                jMenu.add(jch);
            }
        }
        // The checkboxes start from the static preference flags and write back to them on every
        // toggle; nothing is saved here.
        if (level == 0) {
            JCheckBoxMenuItem changeStraightQuotesToGuillemetsFrench = new JCheckBoxMenuItem(ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("CHANGE DOUBLE STRAIGHT QUOTES TO GUILLEMETS IN FRENCH"));
            changeStraightQuotesToGuillemetsFrench.setSelected(AppPreferences.changeQuotesToGuillemetsFrench);
            changeStraightQuotesToGuillemetsFrench.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    if (e.getStateChange() == ItemEvent.SELECTED) {
                        AppPreferences.changeQuotesToGuillemetsFrench = true;
                    } else {
                        AppPreferences.changeQuotesToGuillemetsFrench = false;
                    }
                }
            });
            JCheckBoxMenuItem addNonBreakingSpaceFrench = new JCheckBoxMenuItem(ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("ADD NON-BREAKING SPACE BEFORE FRENCH PUNCTUATION CHARACTERS"));
            addNonBreakingSpaceFrench.setSelected(AppPreferences.addNonBreakingSpaceFrench);
            addNonBreakingSpaceFrench.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    if (e.getStateChange() == ItemEvent.SELECTED) {
                        AppPreferences.addNonBreakingSpaceFrench = true;
                    } else {
                        AppPreferences.addNonBreakingSpaceFrench = false;
                    }
                }
            });
            jMenu.addSeparator();
            jMenu.add(changeStraightQuotesToGuillemetsFrench);
            jMenu.add(addNonBreakingSpaceFrench);
        }
    }

    /**
     * Walks the folders the same way as setResources but reverses the top-level filter: at depth 0
     * only the Glossaries folder is entered, under its localized title, yet .res files lying
     * directly in the root still become items. The depth-0 call then appends the glossary actions:
     * new, add, reload, edit, save and save as.
     */
    private void setGlossaries(File file, JMenu jMenu, int depth) {

        File[] files = file.listFiles();
        if (files == null) {
            files = new File[0];
        }
        Arrays.sort(files);
        int level = depth;
        for (int i = 0; i < files.length; i++) {
            file = files[i];
            String fileName = file.getName();
            if (file.isDirectory()) {
                String menuName = "";
                String name;
                if (level == 0) {
                    if (!fileName.equals("Glossaries")) {
                        continue;
                    }
                    name = ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("GLOSSARIES");
                    menuName = "MenuGlossaryGlossaries";
                } else if (fileName.equals("Examples")) {
                    name = ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("EXAMPLES");
                } else {
                    name = fileName;
                }
                JMenu jm = new JMenu(name);
                if (!menuName.isEmpty()) {
                    jm.setName(menuName);
                }
                if (level > 0) {
                    FontIcon ficon = FontIcon.of(MaterialDesign.MDI_FOLDER, jm.getFont().getSize(), jm.getForeground());
                    jm.setIcon(ficon);
                }
                jMenu.insert(jm, 0);
                // As in setResources, the i + 1 depth makes every nested call skip the actions
                // block.
                setGlossaries(file, jm, i + 1);
            } else if (fileName.endsWith(".res")) {
                String fname = fileName.substring(0, fileName.lastIndexOf("."));
                String dictionaryPath = file.getPath();
                JMenuItem jch = new JMenuItem(new AbstractAction(fname) {
                    String name = fname, path = dictionaryPath;

                    public void actionPerformed(ActionEvent a) {
                        topui.getResourceLoader().prepareResources(path);
                    }
                });
                // Glossary items get a pencil icon, while resource items get the web icon.
                FontIcon ficon = FontIcon.of(MaterialDesign.MDI_PENCIL, jch.getFont().getSize(), jch.getForeground());
                jch.setIcon(ficon);
                if (i > 0 && i % 6 == 0) {
                    jMenu.addSeparator();
                }
                jMenu.add(jch);
            }
        }
        if (level == 0) {
            JMenuItem jmsave = new JMenuItem(new AbstractAction(ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("SAVE GLOSSARY")) {
                public void actionPerformed(ActionEvent a) {
                    saveGlossaries();
                }
            });
            jmsave.setName("MenuGlossarySaveGlossary");
            JMenuItem jmsaveas = new JMenuItem(new AbstractAction(ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("SAVE GLOSSARY AS") + "...") {
                public void actionPerformed(ActionEvent a) {
                    TabView tv = topui.getTabView();
                    Resource r = tv.getCurrentResource();
                    // A dictionary shown in the current tab is saved directly; otherwise the user
                    // picks from the modal glossary list, and cancelling leaves glossary null so
                    // nothing is saved.
                    if (r != null && r instanceof DictionaryResource d) {
                        d.saveAsResource();
                    } else {
                        chooseGlossary();
                        if (glossary != null) {
                            glossary.saveAsResource();
                        }
                        glossary = null;
                    }
                }
            });
            jmsaveas.setName("MenuGlossarySaveGlossaryAs");
            JMenuItem newGloss = new JMenuItem(ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("NEW GLOSSARY") + "...");
            newGloss.setName("MenuGlossaryNewGlossary");
            newGloss.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                }
            });
            JMenuItem addGloss = new JMenuItem(ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("ADD GLOSSARY") + "...");
            addGloss.setName("MenuGlossaryAddGlossary");
            addGloss.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                }
            });
            reloadGloss = new JMenuItem(ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("RELOAD GLOSSARY"));
            reloadGloss.setName("MenuGlossaryReloadGlossary");
            // The shortcut is read from the key preferences under the id "k90"; when no stroke is
            // stored, the item has no accelerator.
            KeyStroke ks = KeyPreferences.getKeyStroke("k90");
            if (ks != null) {
                reloadGloss.setAccelerator(ks);
            }
            reloadGloss.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The reload is queued for a later event-queue pass instead of running inside
                    // the menu's action callback.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            reloadGlossary();
                        }
                    });
                }
            });
            JMenuItem editGloss = new JMenuItem(ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("EDIT GLOSSARY"));
            editGloss.setName("MenuGlossaryEditGlossary");
            editGloss.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    viewGlossary();
                }
            });
            jMenu.addSeparator();
            jMenu.add(newGloss);
            jMenu.add(addGloss);
            jMenu.addSeparator();
            jMenu.add(reloadGloss);
            jMenu.add(editGloss);
            jMenu.addSeparator();
            jMenu.add(jmsave);
            jMenu.add(jmsaveas);
        }
    }

    /**
     * -1 drops the service. Any other value creates it once and makes it the default search
     * resource: 1 connects, 2 fetches the user with the flag true, 3 shows the login frame, and
     * other values only create and select it. Only an already existing ChatGPT is linked here;
     * Claude, Gemini and DeepL receive the link if setAIService creates them later.
     */
    public void setProzService(int service) {
        if (service != -1) {
            if (proz == null) {
                proz = new Proz();
                proz.setMainView(topui);
                if (chatGPT != null) {
                    chatGPT.setProZAPI(proz);
                }
            }
            if (service == 1) {
                proz.connectToService();
            } else if (service == 2) {
                proz.getUser(true);
            } else if (service == 3) {
                proz.showLoginFrame();
            }
            resource = proz;
        } else {
            proz = null;
        }
    }

    public Proz getProzService() {
        return proz;
    }

    /**
     * Codes: 1 ChatGPT, 2 Claude, 3 Gemini, 4 DeepL. A switch happens only when the active service
     * is not already of that type, so repeating a call changes nothing. Each service object is
     * created once and reused, and the chosen one becomes both the active AI service and the
     * default resource. Any other code leaves both untouched.
     */
    public void setAIService(int service) {
        if (service == 1 && (aiService == null || !(aiService instanceof ChatGPT))) {
            if (chatGPT == null) {
                chatGPT = new ChatGPT();
                chatGPT.setMainView(topui);
                if (proz != null) {
                    chatGPT.setProZAPI(proz);
                }
                // The assistant is retrieved only when an API key is set; with an empty key the
                // instance is still created and selected.
                if (AppPreferences.chatGPTAPIKey.length() > 0) {
                    chatGPT.retrieveAssistant();
                }
            }
            aiService = chatGPT;
            resource = chatGPT;
        } else if (service == 2 && (aiService == null || !(aiService instanceof Claude))) {
            if (claude == null) {
                claude = new Claude();
                claude.setMainView(topui);
                if (proz != null) {
                    claude.setProZAPI(proz);
                }
            }
            aiService = claude;
            resource = claude;
        } else if (service == 3 && (aiService == null || !(aiService instanceof Gemini))) {
            if (gemini == null) {
                gemini = new Gemini();
                gemini.setMainView(topui);
                if (proz != null) {
                    gemini.setProZAPI(proz);
                }
            }
            aiService = gemini;
            resource = gemini;
        } else if (service == 4 && (aiService == null || !(aiService instanceof DeepL))) {
            if (deepL == null) {
                deepL = new DeepL();
                deepL.setMainView(topui);
                // The DeepL glossary is set up once, right after creation, not on later switches
                // back to DeepL.
                deepL.setDeepLGlossary();
                if (proz != null) {
                    deepL.setProZAPI(proz);
                }
            }
            aiService = deepL;
            resource = deepL;
        }
    }

    public AIService getAIService() {
        return aiService;
    }

    /**
     * Returns the first machine-translation web resource whose address contains the argument as a
     * substring, so a query of "translate" matches any address containing that word. Returns null
     * when no list exists or nothing matches.
     */
    public WebResourceFX getMTWebResource(String address) {
        if (webresources != null) {
            Iterator iterator = webresources.iterator();
            while (iterator.hasNext()) {
                Object next = iterator.next();
                if (next instanceof WebResourceFX wr && wr.isMTWebResource()) {
                    String addr = wr.getResourceAddress();
                    if (addr != null && addr.indexOf(address) != -1) {
                        return wr;
                    }
                }
            }
        }
        return null;
    }

    public HashMap getTranslatables() {
        return translatables;
    }

    /**
     * Registers the document under its location, so a second document with the same location
     * replaces the first; a document whose location is null is not stored at all.
     */
    public void addTranslatable(Translatable t) {
        if (translatables == null) {
            translatables = new HashMap();
        }
        String loc = t.getLocation();
        if (loc != null) {
            translatables.put(loc, t);
        }
    }

    /**
     * Compares every key with path by equals and returns the matching document. The result is null
     * when the map was never created or no key matches; path must not be null.
     */
    public Translatable getTranslatable(String path) {
        if (translatables != null) {
            Set set = translatables.keySet();
            Iterator it = set.iterator();
            while (it.hasNext()) {
                Object object = it.next();
                String loc = object.toString();
                if (path.equals(loc)) {
                    Translatable tr = (Translatable) translatables.get(loc);
                    if (tr != null) {
                        return tr;
                    }
                }
            }
        }
        return null;
    }

    public void removeTranslatable(Translatable t) {
        if (translatables != null) {
            String loc = t.getLocation();
            if (loc != null) {
                translatables.remove(loc);
            }
        }
    }

    /**
     * Code 1 loads the editor resource description from the editors folder through the resource
     * loader; any other value forgets the remembered translatable.
     */
    public void setTranslatable(int editor) {
        if (editor == 1) {
            String ipath = AppPreferences.packagePath + "infos/editors/OpenOffice.res";
            topui.getResourceLoader().prepareResources(ipath);
        } else {
            translatable = null;
        }
    }

    /**
     * Returns a two-slot array in which only slot 0 is ever filled here. It holds the current
     * tab's resource when that is Translatable, and otherwise the last opened translatable, which
     * may be null.
     */
    public Translatable[] getTranslatable() {
        Translatable[] tr = new Translatable[2];
        Resource resource = topui.getTabView().getCurrentResource();
        if (resource != null && resource instanceof Translatable) {
            tr[0] = (Translatable) resource;
            return tr;
        }
        // Both slots are still null at this point, so this branch is always taken.
        if (tr[0] == null && tr[1] == null) {
            tr[0] = translatable;
        }
        return tr;
    }

    /**
     * A plain search (replace null) runs on every glossary in list order; a replace runs only on
     * the writable ones.
     */
    public void searchManualGlossaries(String query, String replace) {
        Iterator it = glossaries.iterator();
        while (it.hasNext()) {
            GlossaryResource gr = (GlossaryResource) it.next();
            boolean ro = gr.isReadOnly();
            // read-only glossaries are skipped when replacing
            if (ro && replace != null) {
                continue;
            }
            gr.search(query, replace);
        }
    }

    /**
     * Every browser resource whose real-time preview setting is 0 looks for the segment and frames
     * it; back is passed on unchanged.
     */
    public void realTimeHTMLSourcePreview(String segment, boolean back) {
        if (webresources != null) {
            Iterator it = webresources.iterator();
            while (it.hasNext()) {
                Object object = it.next();
                if (object instanceof WebResourceFX wr && wr.getRealTimePreview() == 0) {
                    wr.findAndFrame(segment, back);
                }
            }
        }
    }

    /**
     * Picks the text to send in this order: the source selection, then the target selection, then
     * the whole source pane, which is also selected to show what was sent. Blank text sends
     * nothing. The target pane is emptied only after its selection has been read, so a selected
     * target passage can still be translated.
     */
    public void translateAI() {
        if (!isReadyForChat()) {
            return;
        }
        JTextPane sourceTextPane = topui.getSourcePane();
        JTextPane targetTextPane = topui.getTargetPane();
        String s = sourceTextPane.getText();
        String sel = sourceTextPane.getSelectedText();
        if (sel != null) {
            s = sel;
        } else {
            sel = targetTextPane.getSelectedText();
            if (sel != null) {
                s = sel;
            } else {
                if (s.trim().length() > 0) {
                    sourceTextPane.selectAll();
                }
            }
        }
        if (s.trim().length() > 0) {
            Document doc = topui.getTargetPane().getDocument();
            int len = doc.getLength();
            if (len > 0) {
                try {
                    doc.remove(0, len);
                } catch (BadLocationException ex) {
                    Logger.getLogger(SourceView.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            // Focus goes back to the source pane before the prompt is sent.
            sourceTextPane.requestFocusInWindow();
            translateAI(s);
        }
    }

    public void translateAI(String content) {
        AIService ai = getAIService();
        if (ai != null) {
            // Uses the first translation prompt from the preferences; false marks the call as a
            // non-chat request.
            ai.sendPrompt(AppPreferences.chatGPTPromptM1, content, false);
        }
    }

    /**
     * An existing ChatGPT instance takes voice input even when another AI service is active; the
     * active service gets the call only while no ChatGPT instance exists.
     */
    public void speakToAI() {
        if (!isReadyForChat()) {
            return;
        }
        if (chatGPT != null) {
            chatGPT.voicePrompt();
        } else {
            AIService ai = getAIService();
            if (ai != null) {
                ai.voicePrompt();
            }
        }
    }

    /**
     * When the target pane has text and the service is not in chat mode, the selected part is sent
     * with the third prompt, or the whole target with the second. Otherwise the service's own
     * current prompt and source are sent again with its chat-mode flag, which also covers an empty
     * target.
     */
    public void rephraseAI() {
        if (!isReadyForChat()) {
            return;
        }
        String prompt = null, source = null;
        boolean chatMode = false;
        AIService ai = getAIService();
        if (ai != null) {
            prompt = ai.getPrompt();
            source = ai.getSource();
            chatMode = ai.chatMode();
        }
        JTextPane textPane = topui.getTargetPane();
        String content = textPane.getText().trim();
        if (content.length() > 0 && !chatMode) {
            String sel = textPane.getSelectedText();
            if (sel != null) {
                content = sel;
                prompt = AppPreferences.chatGPTPromptM3;
            } else {
                prompt = AppPreferences.chatGPTPromptM2;
            }
            if (ai != null) {
                ai.sendPrompt(prompt, content, false);
            }
        } else if (ai != null) {
            ai.sendPrompt(prompt, source, chatMode);
        }
    }

    /**
     * The source pane text becomes the chat message; the pane is emptied and refocused before the
     * message goes out, and blank text is ignored.
     */
    public void chatAI() {
        if (!isReadyForChat()) {
            return;
        }
        String s = topui.getSourcePane().getText();
        if (s != null && s.trim().length() > 0) {
            topui.getSourcePane().setText("");
            topui.getSourcePane().requestFocusInWindow();
            chatAI(s);
        }
    }

    public void chatAI(String content) {
        AIService ai = getAIService();
        if (ai != null) {
            // An empty prompt with the chat flag true sends the content as a bare chat message.
            ai.sendPrompt("", content, true);
        }
    }

    public void stopAIConnection() {
        AIService ai = getAIService();
        if (ai != null) {
            ai.stopConnection();
        }
    }

    /**
     * Saves each writable glossary; read-only ones are skipped.
     */
    public void saveGlossaries() {
        List list = getGlossaries();
        if (list != null) {
            Iterator it = list.iterator();
            while (it.hasNext()) {
                GlossaryResource g = (GlossaryResource) it.next();
                if (!g.isReadOnly()) {
                    g.saveResource();
                }
            }
        }
    }

    /**
     * Returns the first glossary whose name equals name, or null when none does; name must not be
     * null.
     */
    public GlossaryResource getGlossary(String name) {
        GlossaryResource gloss = null;
        for (int i = 0; i < glossaries.size(); i++) {
            Object object = glossaries.get(i);
            if (object instanceof GlossaryResource) {
                GlossaryResource g = (GlossaryResource) object;
                if (name.equals(g.getName())) {
                    gloss = g;
                    break;
                }
            }
        }
        return gloss;
    }

    public List getGlossaries() {
        return glossaries;
    }

    public void addGlossary(GlossaryResource g) {
        glossaries.add(g);
    }

    public void removeGlossary(GlossaryResource g) {
        glossaries.remove(g);
    }

    /**
     * True as soon as one non-null glossary is writable and has a name; an empty list gives false.
     */
    public boolean hasGlossaries4Terms() {
        List glist = getGlossaries();
        Iterator it = glist.iterator();
        while (it.hasNext()) {
            GlossaryResource g = (GlossaryResource) it.next();
            if (g != null) {
                boolean ro = g.isReadOnly();
                if (!ro) {
                    String name = g.getName();
                    if (name != null) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Refuses with a message when no writable, named glossary is open. Otherwise opens the
     * new-entry editor prefilled with the key, when given, and with the entry.
     */
    public void addTermToGlossaries(String key, String entry) {
        if (!hasGlossaries4Terms()) {
            JOptionPane.showMessageDialog(topui, ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("GLOSSARY IS NOT OPEN."));
            return;
        }
        GlossaryNewEntryEditor dlg = new GlossaryNewEntryEditor(topui);
        if (key != null) {
            dlg.setKey(key);
        }
        dlg.setEntry(entry);
        Dimension dlgSize = dlg.getPreferredSize();
        Dimension frmSize = topui.getSize();
        Point loc = topui.getLocationOnScreen();
        // Centres the dialog on the main window: a 1000x800 window at (100, 50) with a 400x300
        // dialog puts the dialog at (400, 300). getLocationOnScreen requires the main window to be
        // showing.
        dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
        dlg.setVisible(true);
    }

    /**
     * Works like the method above, but the key comes from the source selection and the entry from
     * the target selection, each defaulting to an empty string. Moving each caret to its selection
     * end collapses the selection once its text has been taken.
     */
    public void addTermToGlossaries() {
        if (!hasGlossaries4Terms()) {
            JOptionPane.showMessageDialog(topui, ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("GLOSSARY IS NOT OPEN."));
            return;
        }
        TargetView pview = topui.getTargetView();
        JTextPane jps = topui.getSourcePane();
        String key = jps.getSelectedText();
        if (key == null) {
            key = "";
        } else {
            jps.setCaretPosition(jps.getSelectionEnd());
        }
        JTextPane jpt = pview.getTextPane();
        String entry = jpt.getSelectedText();
        if (entry == null) {
            entry = "";
        } else {
            jpt.setCaretPosition(jpt.getSelectionEnd());
        }
        GlossaryNewEntryEditor dlg = new GlossaryNewEntryEditor(topui);
        if (key != null) {
            dlg.setKey(key);
        }
        dlg.setEntry(entry);
        Dimension dlgSize = dlg.getPreferredSize();
        Dimension frmSize = topui.getSize();
        Point loc = topui.getLocationOnScreen();
        dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
        dlg.setVisible(true);
    }

    /**
     * Adds the entry without a dialog. Each side uses its selection or, when nothing is selected,
     * its whole pane text, and the pair is added to every glossary that is neither read-only nor
     * blocked. Unlike the dialog versions, it does not first check that such a glossary exists.
     */
    public void addTermToGlossariesDirect() {
        JTextPane sp = topui.getSourcePane();
        JTextPane tp = topui.getTargetPane();
        String key = sp.getSelectedText(), entry = tp.getSelectedText();
        if (key == null) {
            key = sp.getText();
        }
        if (entry == null) {
            entry = tp.getText();
        }
        Iterator it = glossaries.iterator();
        while (it.hasNext()) {
            GlossaryResource dic = (GlossaryResource) it.next();
            if (!dic.isReadOnly() && !dic.isBlocked()) {
                dic.addDirectEntry(key, entry);
            }
        }
        int cp = sp.getSelectionEnd();
        if (cp != -1) {
            sp.setCaretPosition(cp);
        }
        cp = tp.getSelectionEnd();
        if (cp != -1) {
            tp.setCaretPosition(cp);
        }
    }

    /**
     * Adds to the one given glossary. With allText false it uses the two selections and does
     * nothing unless both panes have one; with allText true it uses the full pane texts.
     */
    public void addTermToGlossariesDirect(GlossaryResource dic, boolean allText) {
        JTextPane sp = topui.getSourcePane();
        JTextPane tp = topui.getTargetPane();
        String key, entry;
        if (!allText) {
            key = sp.getSelectedText();
            entry = tp.getSelectedText();
        } else {
            key = sp.getText();
            entry = tp.getText();
        }
        if (key != null && entry != null) {
            dic.addDirectEntry(key, entry);
            int cp = sp.getSelectionEnd();
            if (cp != -1) {
                sp.setCaretPosition(cp);
            }
            cp = tp.getSelectionEnd();
            if (cp != -1) {
                tp.setCaretPosition(cp);
            }
        }
    }

    /**
     * Updates every writable, unblocked glossary with the pair and its map, then saves any
     * glossary whose newEntryIndex has reached the autosave setting, e.g. an index of 5 against a
     * setting of 5 triggers a save.
     */
    public void addTermToGlossaries(String source, String target, Map map) {
        Iterator it = glossaries.iterator();
        while (it.hasNext()) {
            GlossaryResource dic = (GlossaryResource) it.next();
            if (!dic.isReadOnly() && !dic.isBlocked()) {
                dic.updateDictionary(source, target, map);
                dic.addToSourceMap();
                if (dic.newEntryIndex >= AppPreferences.gautosave) {
                    dic.saveResource();
                }
            }
        }
    }

    public List getWebResources() {
        return webresources;
    }

    public void addWebResource(Resource wr) {
        if (webresources == null) {
            webresources = new ArrayList();
        }
        webresources.add(wr);
    }

    public void removeWebResource(Resource wr) {
        if (webresources != null) {
            webresources.remove(wr);
        }
    }

    /**
     * Returns true only when there was a resource to open.
     */
    boolean openOOResource() {
        if (ooResource != null) {
            ooResource.openResource();
            return true;
        }
        return false;
    }

    /**
     * The path is stored as the project's preview reference before the resource is opened.
     */
    public boolean openOOForPreview(String path) {
        if (ooResource != null) {
            Project pro = topui.getSessionView().getProject();
            pro.setPreviewReference(path, "LibreOffice");
            ooResource.openResource();
            return true;
        }
        return false;
    }

    void closeOOResource() {
        if (ooResource != null) {
            ooResource.closeResource();
        }
    }

    /**
     * Acts only when the project's XLIFF passes the flag test here and has a first file; the note
     * comes from that file's header. With createNew the note editor opens even for a null or empty
     * note; otherwise only for a non-empty one.
     */
    public void openDocumentNote(boolean createNew) {
        Project p = topui.getSessionView().getProject();
        if (p != null) {
            XLIFF xliff = p.getXLIFF();
            if (xliff != null && xliff.isCafeTranXLIFF) {
                XliffFile xliffFile = xliff.getFile(0);
                if (xliffFile != null) {
                    String note = xliffFile.getHeaderNote();
                    if (createNew) {
                        ResourceView rview = topui.getResourceView();
                        rview.editDocumentNote(note);
                    } else {
                        if (note != null && note.length() > 0) {
                            ResourceView rview = topui.getResourceView();
                            rview.editDocumentNote(note);
                        }
                    }
                }
            }
        }
    }

    /**
     * A new TextResource is created for each edit of the note.
     */
    private void editDocumentNote(String note) {
        TextResource tresource = new TextResource();
        tresource.setMainView(topui);
        tresource.editDocumentNote(note);
    }

    public TextResource newTextResource(String name) {
        TextResource tresource = new TextResource();
        tresource.setMainView(topui);
        tresource.newDocument(name);
        return tresource;
    }

    /**
     * Paragraph view is turned off before the main view is attached and the document created;
     * newClipboardDocument follows the same order.
     */
    public TextDocument newTextDocument(String name) {
        TextDocument tresource = new TextDocument();
        tresource.setParagraphView(false);
        tresource.setMainView(topui);
        tresource.newDocument(name);
        return tresource;
    }

    public TextDocument newClipboardDocument(String name) {
        TextDocument tresource = new TextDocument();
        tresource.setParagraphView(false);
        tresource.setMainView(topui);
        tresource.newClipboardDocument(name);
        return tresource;
    }

    /**
     * editor true opens the file for editing and false only loads it; both use the format and
     * encoding preferences. A Translatable result becomes the remembered document and is
     * registered by location; any other result is left alone.
     */
    void openDocument(File f, boolean editor, Map filters) {
        DocumentChooser ch = new DocumentChooser(topui);
        Resource r;
        if (editor) {
            r = ch.fileOpen(f, AppPreferences.format, AppPreferences.en, null, filters);
        } else {
            r = ch.fileLoad(f, AppPreferences.format, AppPreferences.en, null, filters);
        }
        if (r instanceof Translatable) {
            translatable = (Translatable) r;
            addTranslatable(translatable);
        }
    }

    /**
     * Opens with an explicitly given format, encoding and zName and no filters, then registers a
     * Translatable result as above.
     */
    public void openDocument(File f, String format, String encoding, String zName) {
        DocumentChooser ch = new DocumentChooser(topui);
        Resource r = ch.fileOpen(f, format, encoding, zName, null);
        if (r instanceof Translatable) {
            translatable = (Translatable) r;
            addTranslatable(translatable);
        }
    }

    /**
     * The current tab's resource is unregistered as a translatable before it closes itself; a tab
     * without a resource is simply removed.
     */
    public void close() {
        Resource resource = tview.getCurrentResource();
        if (resource != null) {
            if (resource instanceof Translatable t) {
                removeTranslatable(t);
            }
            resource.closeResource();
        } else {
            tview.removeCurrentTab();
        }
    }

    /**
     * Stores window size, position and project location in the preferences, turns the split grid
     * off, and forgets every translatable. The project's package path is preferred, with the
     * project path as fallback; when both are null, the previous currentProject value is kept.
     */
    public void closeAll() {
        topui.saveUIState();
        AppPreferences.width = topui.getWidth();
        AppPreferences.heigth = topui.getHeight();
        AppPreferences.posX = topui.getLocation().x;
        AppPreferences.posY = topui.getLocation().y;
        Project project = topui.getSessionView().getProject();
        if (project != null) {
            String pp = project.getPackagePath();
            if (pp == null) {
                pp = project.getProjectPath();
            }
            if (pp != null) {
                AppPreferences.currentProject = pp;
            }
        }
        topui.getSessionView().setSplitGrid(false);
        if (translatables != null) {
            translatables.clear();
        }
        translatable = null;
    }

    /**
     * Routes a query to glossaries, resources or project segments according to findMode, with r as
     * an optional replacement. An empty query does nothing, and s must not be null. The query is
     * added to the history box unless an early branch returns.
     */
    public void lookUpResource(String s, String r, Resource res) {
        if (s.length() > 0) {
            SessionView prview = topui.getSessionView();
            // With segment-number search on, a query accepted by goToTU or, failing that, by
            // viewRange jumps there and ends the lookup.
            if (AppPreferences.searchSegmentNumbers) {
                boolean b = prview.goToTU(s);
                if (b) {
                    setSearchBoxText(s);
                    return;
                } else {
                    b = prview.viewRange(s);
                    if (b) {
                        setSearchBoxText(s);
                        return;
                    }
                }
            }
            // Routing by findMode: -4 searches the glossaries, 4, 5 and values of 8 or more search
            // project segments, and all other values search resources.
            boolean resourceSearch = false, projectSearch = false;
            if (findMode == -4) { //manual glossaries
                searchManualGlossaries(s, r);
            } else if (findMode != 4 && findMode != 5 && findMode < 8) {
                if (res != null) {
                    // For an open text document, only mode 1 searches it directly and brings its
                    // tab forward; other modes fall back to the default resource. Any other kind
                    // of resource passed in becomes the new default resource.
                    if (res instanceof TextDocument) {
                        if (findMode == 1) {
                            res.search(s, r);
                            topui.getTabView().selectResourceTab(res);
                        } else if (resource != null) {
                            resourceSearch = true;
                        }
                    } else {
                        resource = res;
                        resourceSearch = true;
                    }
                } else if (resource != null) {
                    resourceSearch = true;
                }
            } else {
                projectSearch = true;
                prview = topui.getSessionView();
                // The project search receives the regex built by prepareSearchString for the
                // current search type.
                String search = prepareSearchString(s);
                prview.searchEntry(search, r, findMode);
            }
            int multiSearch = -1;
            if (resourceSearch) {
                // Queries that start with www, http or file: are loaded as pages when the current
                // tab is a browser, and the lookup ends there without a history entry.
                if (s.startsWith("www") || s.startsWith("http") || s.startsWith("file:")) {
                    Resource wr = topui.getTabView().getCurrentResource();
                    if (wr != null && wr instanceof WebResourceFX browser) {
                        browser.loadPage(s);
                        return;
                    }
                }
                // With the sws preference on, every web resource is searched, and the default
                // resource is searched again only if it is itself a browser; otherwise only the
                // default resource is searched, so it must not be null here.
                if (AppPreferences.sws) {
                    searchWebResources(s);
                    multiSearch = 1;
                    if (resource instanceof WebResourceFX) {
                        resource.search(s, r);
                        topui.getTabView().selectResourceTab(resource);
                    }
                } else {
                    resource.search(s, r);
                    topui.getTabView().selectResourceTab(resource);
                }
            }
            // When the project was not already searched and the preference asks for it, segments
            // are searched as well: with mode 5 for find modes 3 and 7, and mode 4 for all others.
            if (!projectSearch && AppPreferences.includeProjectSegmentsSearch) {
                int fmode;
                if (findMode == 7 || findMode == 3) {
                    fmode = 5;
                } else {
                    fmode = 4;
                }
                prview = topui.getSessionView();
                String search = prepareSearchString(s);
                prview.searchEntry(search, r, fmode);
            }
            setSearchBoxText(s);
        }
    }

    /**
     * Runs a project segment search for the exact source text. Segment-number jumps are turned
     * off, search type 0 passes the text to the search unchanged, and find mode 37, being 8 or
     * more, routes to the project search. The three settings are then restored in reverse order.
     */
    public void searchForDuplicateUnits(String source) {
        boolean b = AppPreferences.searchSegmentNumbers;
        AppPreferences.searchSegmentNumbers = false;
        int mt = AppPreferences.searchType;
        AppPreferences.searchType = 0;
        int m = getFindMode();
        setFindMode(37);
        lookUpResource(source, null, null);
        setFindMode(m);
        AppPreferences.searchType = mt;
        AppPreferences.searchSegmentNumbers = b;
    }

    /**
     * Placeables in the query are masked once, before the query goes to each machine-translation
     * web resource.
     */
    public void searchMTWebResources(String q) {
        if (webresources != null) {
            q = Placeables.maskSource(q);
            Iterator iterator = webresources.iterator();
            while (iterator.hasNext()) {
                Object next = iterator.next();
                if (next instanceof WebResourceFX fx && fx.isMTWebResource()) {
                    fx.search(q, null);
                }
            }
        }
    }

    /**
     * Same as the machine-translation variant, but for web resources flagged for QA.
     */
    public void searchQAWebResources(String q) {
        if (webresources != null) {
            q = Placeables.maskSource(q);
            Iterator iterator = webresources.iterator();
            while (iterator.hasNext()) {
                Object next = iterator.next();
                if (next instanceof WebResourceFX fx && fx.isQAWebResource()) {
                    fx.search(q, null);
                }
            }
        }
    }

    /**
     * Sends the query to every non-null web resource, whatever its kind, with no replacement.
     */
    public void searchWebResources(String s) {
        if (webresources != null) {
            for (int i = 0; i < webresources.size(); i++) {
                Object o = webresources.get(i);
                if (o != null) {
                    Resource r = (Resource) o;
                    r.search(s, null);
                }
            }
        }
    }

    /**
     * With sws on, every browser resource finds the text in its page; otherwise only the default
     * resource does, when it is a browser, and its tab is then selected.
     */
    public void findInWebResources(String s) {
        if (AppPreferences.sws && webresources != null) {
            for (int i = 0; i < webresources.size(); i++) {
                Object o = webresources.get(i);
                if (o != null) {
                    Resource r = (Resource) o;
                    if (r instanceof WebResourceFX fx) {
                        fx.findInPage(s, false);
                    }
                }
            }
        } else if (resource != null && resource instanceof WebResourceFX) {
            WebResourceFX fx = (WebResourceFX) resource;
            fx.findInPage(s, false);
            topui.getTabView().selectResourceTab(resource);
        }
    }

    /**
     * Keeps the history newest first, without duplicates, and at most 20 long. With 20 items, a
     * new query is inserted at index 0, making 21, and the item now at index 20, the oldest, is
     * removed. A query already in the list is not moved to the top.
     */
    public void setSearchBoxText(String s) {
        boolean add = true;
        int c = findCombo.getItemCount();
        for (int i = 0; i < c; i++) {
            Object object = findCombo.getItemAt(i);
            if (object != null && object.toString().equals(s)) {
                add = false;
                break;
            }
        }
        if (add) {
            findCombo.insertItemAt(s, 0);
            if (c + 1 > 20) {
                findCombo.removeItemAt(c);
            }
        }
    }

    public void setFindMode(int m) {
        findMode = m;
    }

    public int getFindMode() {
        return findMode;
    }

    /**
     * Builds a regex from the query according to the search type: 2 gives fuzzy word prefixes, 1
     * gives quoted literals where + means all of and | means any of, and 0 returns the text as
     * typed. Any other type gives an empty string.
     */
    public String prepareSearchString(String term) {
        StringBuilder sb = new StringBuilder();
        if (AppPreferences.searchType == 2) {
            Pattern pattern = Pattern.compile("\\s+");
            term = term.trim();
            // Whitespace is collapsed and trimmed first, so the split yields one entry per word
            // with no empty pieces.
            term = term.replaceAll("\\s+", " ");
            String[] str = pattern.split(term);
            for (int i = 0; i < str.length; i++) {
                String string = str[i];
                boolean pause = false;
                int newlen;
                // A '|' marks the cut point, so "trans|lation" keeps "trans". A '*' keeps the
                // whole word and ends it at a word boundary. Otherwise the word is cut to the
                // accuracy percentage: "translation" (11 chars) at 80 keeps 11*80/100 = 8 chars,
                // "translat".
                if (string.indexOf('|') != -1) {
                    newlen = string.indexOf('|');
                    string = string.replace("|", "");
                } else {
                    if (string.indexOf('*') != -1) {
                        newlen = string.length();
                        pause = true;
                    } else {
                        int len = string.length();
                        newlen = len * AppPreferences.searchTermAccuracy / 100;
                    }
                }
                // A cut of zero, as for a one-letter word at accuracy below 100 or a '|' at the
                // start, is raised to one char so the word still matches something.
                if (newlen == 0) {
                    newlen = 1;
                }
                if (string.length() != 0) {
                    string = string.substring(0, newlen);
                    // A leading '*' allows any non-space prefix, so "*ation" becomes
                    // \b[^\s]*\Qation\E\b.
                    if (string.startsWith("*")) {
                        sb.append("\\b[^\\s]*");
                        string = string.substring(1);
                    } else {
                        sb.append("\\b");
                    }
                    string = Pattern.quote(string);
                    // Inside the quoted block each '*' closes the quote, inserts [^\s]* and
                    // reopens it: "a*b" becomes \Qa\E[^\s]*\Qb\E, which matches "axyb".
                    if (string.indexOf("*") != -1) {
                        string = string.replace("*", "\\E[^\\s]*\\Q");
                    }
                    sb.append(string);
                    // Words without a star may continue with any non-space chars, so the earlier
                    // example becomes \b\Qtranslat\E[^\s]*, which also matches "translations".
                    if (!pause) {
                        sb.append("[^\\s]*");
                    } else {
                        sb.append("\\b");
                    }
                    // Words are joined by (\s+), so they must appear in the given order with
                    // whitespace between them.
                    if (i < str.length - 1) {
                        sb.append("(\\s+)");
                    }
                }
            }
        } else if (AppPreferences.searchType == 1) {
            // '+' is checked before '|'. Each part becomes a lookahead, so "cat+dog" gives
            // (?=.*\Qcat\E)(?=.*\Qdog\E) and matches text containing both words in any order.
            if (term.indexOf("+") != -1) {
                String[] mm = Pattern.compile("+", Pattern.LITERAL).split(term);
                for (int i = 0; i < mm.length; i++) {
                    String string = mm[i];
                    string = Pattern.quote(string);
                    if (AppPreferences.searchWholewords) {
                        string = "\\b" + string + "\\b";
                    }
                    sb.append("(?=.*");
                    sb.append(string);
                    sb.append(")");
                }
            } else if (term.indexOf("|") != -1) {
                // Each part becomes a group in an alternation: "cat|dog" gives
                // (\Qcat\E)|(\Qdog\E).
                String[] mm = Pattern.compile("|", Pattern.LITERAL).split(term);
                for (int i = 0; i < mm.length; i++) {
                    String string = mm[i];
                    string = Pattern.quote(string);
                    if (AppPreferences.searchWholewords) {
                        string = "\\b" + string + "\\b";
                    }
                    sb.append("(");
                    sb.append(string);
                    if (i == mm.length - 1) {
                        sb.append(")");
                    } else {
                        sb.append(")|");
                    }
                }
            } else {
                // A single quoted literal; the whole-word preference wraps it in \b on both sides.
                String string = Pattern.quote(term);
                if (AppPreferences.searchWholewords) {
                    string = "\\b" + string + "\\b";
                }
                sb.append(string);
            }
        } else if (AppPreferences.searchType == 0) {
            // Type 0 uses the text as a regex unchanged.
            sb.append(term);
        }
        return sb.toString();
    }

    /**
     * Opens the URI in the system browser. Where browsing is unsupported, an information dialog
     * with no parent appears; an IOException is only printed.
     */
    public static void browse(URI uri) {
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            try {
                Desktop.getDesktop().browse(uri);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        } else {
            JOptionPane.showMessageDialog(null, ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("THIS ACTION IS NOT SUPPORTED ON YOUR SYSTEM."),
                    ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("SYSTEM INFORMATION"), JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * Opens the file in its system application, or shows the same information dialog, here
     * parented to the main window.
     */
    public void viewFile(File file) {
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.open(file);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        } else {
            JOptionPane.showMessageDialog(topui, ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("THIS ACTION IS NOT SUPPORTED ON YOUR SYSTEM."),
                    ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("SYSTEM INFORMATION"), JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * Opens the current tab's file in its system application, but only when its location names an
     * existing file.
     */
    void viewDocument() {
        Resource r = topui.getTabView().getCurrentResource();
        if (r != null) {
            String url = r.getLocation();
            if (url != null) {
                File file = new File(url);
                if (file.exists()) {
                    viewFile(file);
                }
            }
        }
    }

    /**
     * Targets the dictionary in the current tab or, failing that, a glossary picked from the list.
     * It then opens that file externally; a cancelled pick or a missing file does nothing.
     */
    void viewGlossary() {
        Resource r = topui.getTabView().getCurrentResource();
        String url = null;
        if (r != null && r instanceof DictionaryResource dr) {
            url = dr.getLocation();
        } else {
            chooseGlossary();
            if (glossary != null) {
                url = glossary.getLocation();
                glossary = null;
            }
        }
        if (url != null) {
            File file = new File(url);
            if (file.exists()) {
                viewFile(file);
            }
        }
    }

    void sendMail() {
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.MAIL)) {
            String ref = topui.getSourcePane().getSelectedText();
            if (ref != null) {
                // Each line of the source selection is prefixed with "> " to quote it, and two
                // line separators follow before the target text.
                ref = Pattern.compile("^", Pattern.MULTILINE).matcher(ref).replaceAll("> ");
                ref = ref + (AppPreferences.ls + AppPreferences.ls);
            } else {
                ref = "";
            }
            String subject = "SUBJECT=";
            String sub = getLookUpText();
            if (sub == null) {
                sub = "";
            }
            subject += sub;
            String body = "&BODY=" + ref;
            body += topui.getTargetView().getTargetPaneText();
            StringBuffer buf = new StringBuffer();
            Resource r = topui.getTabView().getCurrentResource();
            // Recipients come from an editable text document in the current tab. Its selection, or
            // its whole text, is split on whitespace and only tokens containing '@' are kept. The
            // first token becomes the main recipient followed by '?', and later ones get CC= (or
            // BCC= when the text ends with "BCC") followed by '&'. Tokens A, B and C give
            // "A?CC=B&CC=C&".
            if (r != null && r instanceof TextDocument tr) {
                JTextComponent textcomp = tr.getTextPane();
                if (textcomp != null && textcomp.isEditable()) {
                    String text = textcomp.getSelectedText();
                    if (text == null) {
                        text = textcomp.getText();
                    }
                    if (text.length() > 0) {
                        Pattern p = Pattern.compile("\\s+");
                        String[] fields = p.split(text);
                        String type = "CC=";
                        if (text.endsWith("BCC")) {
                            type = "BCC=";
                        }
                        for (int j = 0; j < fields.length; j++) {
                            String line = fields[j];
                            if (line.indexOf('@') != -1) {
                                if (j == 0) {
                                    buf.append(line);
                                    buf.append('?');
                                } else {
                                    buf.append(type);
                                    buf.append(line);
                                    buf.append('&');
                                }
                            }
                        }
                    }
                }
            }
            String recipients = buf.toString();
            // With no recipients the string still starts with "?", so the subject and body
            // parameters follow a query mark.
            if (recipients.length() == 0) {
                recipients = "?";
            }
            String mailTo = recipients + subject + body;
            Desktop desktop = Desktop.getDesktop();
            URI uriMailTo = null;
            try {
                if (mailTo.length() > 0) {
                    // The three-argument URI constructor quotes characters that are illegal in a
                    // URI, such as spaces in the subject.
                    uriMailTo = new URI("mailto", mailTo, null);
                    desktop.mail(uriMailTo);
                } else {
                    desktop.mail();
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
            } catch (URISyntaxException use) {
                use.printStackTrace();
            }
        } else {
            JOptionPane.showMessageDialog(topui, ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("SYSTEM MAIL IS NOT SUPPORTED ON YOUR SYSTEM."),
                    ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("SYSTEM INFORMATION"), JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * Changes the case of the selection, or of the word at the caret (the previous word when the
     * caret is on blank), by rebuilding the whole document text. Components typed "langview2" are
     * left alone. synchronized keeps calls on this instance from overlapping.
     */
    public synchronized void cycleCase(JTextComponent tc, int mode) {
        String prop = (String) tc.getClientProperty("type");
        if (prop != null && prop.equals("langview2")) {
            return;
        }
        try {
            Document doc = tc.getDocument();
            int cpos = tc.getCaretPosition();
            String all = doc.getText(0, doc.getLength());
            String sourceCase = tc.getSelectedText();
            int start = -1, end = -1;
            boolean select = false;
            if (sourceCase != null) {
                start = tc.getSelectionStart();
                end = tc.getSelectionEnd();
                sourceCase = all.substring(start, end);
                int len = sourceCase.length();
                int i = 0;
                // Leading non-letters of a selection are skipped, and a tag from '<' to its '>' is
                // jumped as a whole. Selecting "<b>word" changes only from "word" on, and start
                // moves forward by the skipped count; with no letter at all, the selection is used
                // as is.
                inner:
                while (i < len) {
                    char d = sourceCase.charAt(i);
                    if (!Character.isLetter(d)) {
                        if (d == '<') {
                            int close = sourceCase.indexOf('>', i);
                            if (close != -1) {
                                i = close;
                            }
                        }
                    } else {
                        if (i > 0) {
                            sourceCase = sourceCase.substring(i, len);
                            start += i;
                        }
                        break inner;
                    }
                    i++;
                }
                select = true;
            } else {
                start = Utilities.getWordStart(tc, cpos);
                end = Utilities.getWordEnd(tc, cpos);
                sourceCase = all.substring(start, end).trim();
                if (sourceCase.length() == 0) {
                    int ppos = Utilities.getPreviousWord(tc, cpos);
                    start = Utilities.getWordStart(tc, ppos);
                    end = Utilities.getWordEnd(tc, ppos);
                    sourceCase = all.substring(start, end).trim();
                }
            }
            if (sourceCase != null && sourceCase.length() > 0) {
                String target = changeCase(sourceCase, mode);
                StringBuffer sb = new StringBuffer(all);
                // The converted text is spliced into the full text and the document is refilled.
                // In a "langview" component with an active workflow, markTargetTags inserts it so
                // tags get marked again.
                sb = sb.replace(start, end, target);
                doc.remove(0, doc.getLength());
                String p = (String) tc.getClientProperty("type");
                if (p != null && p.equals("langview")) {
                    Workflow w = topui.getWorkflowView().getWorkflowManager().getWorkflow();
                    if (w != null) {
                        w.markTargetTags((StyledDocument) doc, sb.toString());
                    } else {
                        doc.insertString(0, sb.toString(), null);
                    }
                } else {
                    doc.insertString(0, sb.toString(), null);
                }
                // The caret returns to its old offset, which stays valid because only letter case
                // changed.
                tc.setCaretPosition(cpos);
                if (select) {
                    // If the new text is longer, as when "ß" upper-cases to "SS", the restored
                    // selection end grows by the difference; a shorter result keeps the old end.
                    if (target.length() > sourceCase.length()) {
                        end += target.length() - sourceCase.length();
                    }
                    tc.setSelectionStart(start);
                    tc.setSelectionEnd(end);
                }
                tc.requestFocusInWindow();
            }
        } catch (BadLocationException ex) {
            Logger.getLogger(SourceView.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Mode 1 moves one step through a cycle, "word" to "Word" to "WORD" and back to "word", judged
     * by the first letter and the letter at index i. Mode 2 capitalizes each word. Any other mode
     * returns null. The locale comes from the project or the system default, and tag text is
     * lower-cased at the end.
     */
    private String changeCase(String s, int mode) {
        String t = null;
        Locale locale;
        Project p = topui.getSessionView().getProject();
        if (p != null) {
            locale = p.getLocale();
            if (locale == null) {
                locale = Locale.getDefault();
            }
        } else {
            locale = Locale.getDefault();
        }
        boolean dutch = false;
        int i = 1;
        // i points at the letter that decides between capitalized and all caps. It is normally
        // index 1, index 2 after an apostrophe, as in "L'eau" where 'e' is checked, and index 2
        // for a Dutch "ij", whose two letters count as one.
        if (s.length() > 1) {
            if (s.charAt(1) == '\'') {
                i = 2;
            }
            String lang = locale.getLanguage();
            if (lang.equals("nl") && (s.charAt(0) == 'i' || s.charAt(0) == 'I') && (s.charAt(1) == 'j' || s.charAt(1) == 'J')) {
                dutch = true; // Dutch IJ
                i = 2;
            }
        }
        if (mode == 1) { //First word
            int len = s.length();
            char a = s.charAt(0);
            // Upper-case first letter: when the deciding letter is upper case, everything is
            // lower-cased; when it is a lower-case letter, everything is upper-cased; when it is
            // not a letter, everything is lower-cased. A lone capital such as "A" is lower-cased.
            if (Character.isUpperCase(a)) {// UC or NC
                if (len > i) {
                    a = s.charAt(i);
                    if (Character.isUpperCase(a)) { // UC -> lc
                        t = s.toLowerCase(locale);
                    } else if (Character.isLetter(a)) { // NC -> UC
                        t = s.toUpperCase(locale);
                    } else { // non-letter -> lc
                        t = s.toLowerCase(locale);
                    }
                } else {
                    t = s.toLowerCase(locale);
                }
            } else { //lc
                // Lower-case first letter: only it is upper-cased, plus the second letter for a
                // Dutch start, so "ijs" becomes "IJs".
                StringBuffer sb = new StringBuffer(s);
                String upper = sb.substring(0, 1).toUpperCase(locale);
                sb = sb.deleteCharAt(0);
                sb = sb.insert(0, upper);
                if (dutch) {
                    String upper2 = sb.substring(1, 2).toUpperCase(locale);
                    sb = sb.deleteCharAt(1);
                    sb = sb.insert(1, upper2);
                }
                t = sb.toString();
            }
        } else if (mode == 2) { // All words
            // The char at each BreakIterator word boundary is upper-cased, which changes nothing
            // at boundaries that start spaces or punctuation: "big red dog" becomes "Big Red Dog".
            // When the string itself starts with ij in Dutch, any boundary starting "ij" gets both
            // letters upper-cased.
            BreakIterator bi = BreakIterator.getWordInstance(locale);
            bi.setText(s);
            int bound = bi.current();
            StringBuffer sb = new StringBuffer(s);
            while (bound != BreakIterator.DONE && bound < sb.length()) {
                if (dutch && bound + 1 < sb.length()) {
                    String upper = sb.substring(bound, bound + 2).toUpperCase(locale);
                    if (upper.equals("IJ")) {
                        sb = sb.deleteCharAt(bound);
                        sb = sb.deleteCharAt(bound);
                        sb = sb.insert(bound, upper);
                        bound = bi.next();
                        continue;
                    }
                }
                String upper = sb.substring(bound, bound + 1).toUpperCase(locale);
                sb = sb.deleteCharAt(bound);
                sb = sb.insert(bound, upper);
                bound = bi.next();
            }
            t = sb.toString();
        }
        // Text between each '<' and the next '>' is lower-cased again, so "<B>" produced by
        // upper-casing returns to "<b>".
        if (t != null) {
            int stag = t.indexOf("<");
            int etag = t.indexOf(">");
            StringBuffer sb = new StringBuffer(t);
            while (stag != -1 && etag != -1 && etag > stag) {
                String tag = t.substring(stag, etag);
                tag = tag.toLowerCase(locale);
                sb.replace(stag, etag, tag);
                stag = t.indexOf("<", etag + 1);
                etag = t.indexOf(">", etag + 1);
            }
            t = sb.toString();
        }
        return t;
    }

    /**
     * A browser in the current tab zooms itself; in every other case the source and target fonts
     * grow.
     */
    public void zoomPlus() {
        Resource resource = tview.getCurrentResource();
        if (resource != null) {
            if (resource instanceof WebResourceFX) {
                resource.plusResource();
            } else {
                topui.getSourceView().plusFont();
                topui.getTargetView().plusFont();
            }
        } else {
            topui.getSourceView().plusFont();
            topui.getTargetView().plusFont();
        }
    }

    public void zoomMinus() {
        Resource resource = tview.getCurrentResource();
        if (resource != null) {
            if (resource instanceof WebResourceFX) {
                resource.minusResource();
            } else {
                topui.getSourceView().minusFont();
                topui.getTargetView().minusFont();
            }
        } else {
            topui.getSourceView().minusFont();
            topui.getTargetView().minusFont();
        }
    }

    /**
     * Reloads every open glossary, reading the list through the main view's ResourceView.
     */
    public void reloadGlossaries() {
        ResourceView rview = topui.getResourceView();
        List glossList = rview.getGlossaries();
        if (glossList != null && glossList.size() > 0) {
            Iterator it = glossList.iterator();
            while (it.hasNext()) {
                GlossaryResource g = (GlossaryResource) it.next();
                g.reloadGlossary();
            }
        }
    }

    /**
     * Reloads the glossary shown in the current tab, or one picked from the list, and then clears
     * the handoff field.
     */
    private void reloadGlossary() {
        Resource r = topui.getTabView().getCurrentResource();
        if (r != null && r instanceof GlossaryResource) {
            glossary = (GlossaryResource) r;
        } else {
            chooseGlossary();
        }
        if (glossary != null) {
            glossary.reloadGlossary();
            glossary = null;
        }
    }

    /**
     * Rebuilds the existing menu in place, so the same menu object stays attached; the first call
     * creates it instead.
     */
    public void refreshResourceMenu() {
        if (libraryMenu != null) {
            libraryMenu.removeAll();
            setResources(new File(AppPreferences.packagePath + "infos/resources"), libraryMenu, 0);
        } else {
            createResourcesMenu();
        }
    }

    public boolean isLibreOfficeAvailable() {
        if (ooResource != null) {
            return true;
        }
        return false;
    }

    /**
     * Returns null for an empty document. For source languages without word separators, the char
     * before the caret is the word (the first char at offset 0): in "abcd" with the caret at 3,
     * that is "c". Otherwise it returns the trimmed word at the caret or, if that is blank and the
     * caret is not at 0, the previous word. With selectWord, the range is selected.
     */
    public String getWordAtCaretPosition(JTextComponent pane, boolean selectWord) {
        String word = null;
        int cpos = pane.getCaretPosition();
        try {
            Document doc = pane.getDocument();
            int len = doc.getLength();
            if (len == 0) {
                return null;
            }
            String all = doc.getText(0, len);
            if (AppPreferences.noWordSeparatorSourceLanguage) {
                int start, end;
                if (cpos == 0) {
                    start = 0;
                    end = 1;
                } else {
                    start = cpos - 1;
                    end = cpos;
                }
                word = all.substring(start, end);
                if (selectWord) {
                    pane.setSelectionStart(start);
                    pane.setSelectionEnd(end);
                }
                return word;
            }
            int start = Utilities.getWordStart(pane, cpos);
            int end = Utilities.getWordEnd(pane, cpos);
            word = all.substring(start, end).trim();
            if (word.length() == 0) {
                if (cpos > 0) {
                    int ppos = Utilities.getPreviousWord(pane, cpos);
                    start = Utilities.getWordStart(pane, ppos);
                    end = Utilities.getWordEnd(pane, ppos);
                    word = all.substring(start, end).trim();
                }
            }
            if (word != null) {
                if (selectWord) {
                    pane.setSelectionStart(start);
                    pane.setSelectionEnd(end);
                }
            }
        } catch (BadLocationException ex) {
            ex.printStackTrace();
        }
        return word;
    }

    /**
     * Uses the history box entry or, when it is empty, the source pane text with tags parsed out,
     * and looks it up against the current tab's resource.
     */
    public void searchDefaultScope() {
        Object o = findCombo.getSelectedItem();
        String s = null;
        if (o != null) {
            s = o.toString();
        }
        if (s == null || s.length() == 0) {
            s = topui.getSourcePane().getText();
            s = XMLHelper.parseTags(s);
        }
        if (s != null && s.length() > 0) {
            String r = null;
            Resource res = tview.getCurrentResource();
            lookUpResource(s, r, res);
        }
    }

    /**
     * Text comes from the search field, or from the selection in other components; then from the
     * word at the caret, which gets selected; then from the history box. Tags are removed and the
     * result goes into the box. Modes -1, -3 and -5 have special handling, while -4 and all
     * non-negative modes run lookUpResource with findMode set just for that call. Other negative
     * modes do nothing. The focused component must not be null.
     */
    public void search(int mode) {
        JTextComponent textComp = topui.getFocusedTextComponent();
        String s;
        String prop = (String) textComp.getClientProperty("type");
        if (prop != null && prop.equals("searchfield")) {
            s = textComp.getText();
        } else {
            s = textComp.getSelectedText();
        }
        if (s == null || s.length() == 0) {
            s = getWordAtCaretPosition(textComp, true);
            if (s == null || s.length() == 0) {
                // The history box holds strings, so the cast holds for entries added by
                // setSearchBoxText.
                s = (String) findCombo.getSelectedItem();
            }
        }
        if (s != null && s.length() > 0) {
            s = XMLHelper.parseTags(s);
            getLookUpBox().setSelectedItem(s);
            if (mode < 0 && mode != -4) {
                if (mode == -1) {
                    searchDefaultScope();
                } else if (mode == -3) {
                    translateAI(s);
                } else if (mode == -5) {
                    findInWebResources(s);
                }
            } else {
                String r = null;
                Resource res = topui.getTabView().getCurrentResource();
                int m = getFindMode();
                setFindMode(mode);
                lookUpResource(s, r, res);
                setFindMode(m);
            }
        }
    }

    public void searchInLibreOffice(String query, String replace) {
        if (ooResource != null) {
            ooResource.search(query, replace);
        }
    }

    /**
     * Writes the results one per line into a text-document tab named name, reusing that tab if it
     * exists, and replaces its previous content. The caller's set is emptied once copied. An
     * existing tab with that name that is not a TextDocument receives nothing.
     */
    public void showExtractedSearchResults(Set extractedResults, String name) {
        if (extractedResults != null && extractedResults.size() > 0) {
            StringBuilder sb = new StringBuilder();
            Iterator<String> it = extractedResults.iterator();
            while (it.hasNext()) {
                sb.append(it.next()).append('\n');
            }
            extractedResults.clear();
            boolean b = tview.tabExists(name);
            Resource res;
            if (b) {
                tview.selectTab(name);
                res = tview.getCurrentResource();
            } else {
                res = topui.getResourceView().newTextDocument(name);
            }
            if (res != null && res instanceof TextDocument tres) {
                try {
                    Document doc = tres.getDocument();
                    if (doc.getLength() > 0) {
                        doc.remove(0, doc.getLength());
                    }
                    tres.getDocument().insertString(0, sb.toString(), null);
                } catch (BadLocationException ex) {
                    Logger.getLogger(ResourceView.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
    }

    /**
     * Shows a modal list with one button per glossary, read-only ones disabled. A click stores the
     * glossary in the glossary field and closes the dialog; Cancel closes it without touching the
     * field. Because the dialog is modal, setVisible blocks, so callers can read glossary right
     * after this returns. An empty or null list returns at once.
     */
    private void chooseGlossary() {
        if (glossaries == null || glossaries.isEmpty()) {
            return;
        }
        JDialog dialog = new JDialog(topui, ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("GLOSSARIES"));
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.setModalityType(Dialog.DEFAULT_MODALITY_TYPE);
        dialog.setResizable(false);
        GridPanel panel = new GridPanel();
        panel.setBorder(new EmptyBorder(new Insets(10, 20, 10, 20)));
        panel.setLayout(new GridLayout(0, 1, 0, 2));
        JScrollPane scroll = new JScrollPane(panel);
        scroll.getVerticalScrollBar().setUnitIncrement(10);
        scroll.setOpaque(false);
        scroll.getViewport().setOpaque(false);
        // With more than 20 glossaries the scroll area is fixed at 500x500; smaller lists size to
        // their buttons.
        if (glossaries.size() > 20) {
            scroll.setPreferredSize(new Dimension(500, 500));
        }
        dialog.add(scroll);
        Iterator i = glossaries.iterator();
        while (i.hasNext()) {
            GlossaryResource g = (GlossaryResource) i.next();
            JButton button = new JButton(g.getName());
            if (g.isReadOnly()) {
                button.setEnabled(false);
            }
            button.putClientProperty("glossary", g);
            button.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    JButton button = (JButton) e.getSource();
                    glossary = (GlossaryResource) button.getClientProperty("glossary");
                    dialog.setVisible(false);
                    dialog.dispose();
                }
            });
            button.setFocusPainted(false);
            button.setOpaque(false);
            button.setHorizontalAlignment(SwingConstants.LEFT);
            button.setFont(button.getFont().deriveFont(Font.BOLD));
            panel.add(button);
        }
        JButton cancelButton = new JButton(new AbstractAction(ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("CANCEL")) {
            public void actionPerformed(ActionEvent a) {
                dialog.setVisible(false);
                dialog.dispose();
            }
        });
        cancelButton.setHorizontalAlignment(SwingConstants.CENTER);
        cancelButton.setFocusPainted(false);
        cancelButton.setOpaque(false);
        panel.add(cancelButton);
        // The position is computed from the preferred size and the main window's location before
        // pack, centring the dialog over the window.
        Dimension dlgSize = dialog.getPreferredSize();
        Dimension frmSize = topui.getSize();
        Point loc = topui.getLocation();
        dialog.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
        dialog.pack();
        dialog.setVisible(true);
    }

    /**
     * The newest entry goes to index 0; when the size reaches 11, the entry at index 10, the
     * oldest, is dropped, so ten remain. Calls are ignored while the history is off.
     */
    public void addToClipboardHistory(String key) {
        if (clipboardList != null) {
            clipboardList.add(0, key);
            if (clipboardList.size() == 11) {
                clipboardList.remove(10);
            }
        }
    }

    /**
     * Empties the clipboard, has the handler simulate a copy in the foreground application, waits
     * one second on the calling thread, and returns the clipboard text. Because the clipboard was
     * emptied first, a failed copy returns null instead of old text.
     */
    public String getExternalSelection() {
        clearClipboard();
        ClipboardHandler ch = getClipboardHandler();
        ch.robotCopy();
        try {
            Thread.sleep(1000);
        } catch (InterruptedException ex) {
            Logger.getLogger(ResourceView.class.getName()).log(Level.SEVERE, null, ex);
        }
        return importTextFromClipboard();
    }

    /**
     * Returns null when the clipboard has no contents, no string flavor, an empty string, or when
     * reading fails.
     */
    public String importTextFromClipboard() {
        String imp = null;
        Toolkit tk = Toolkit.getDefaultToolkit();
        Clipboard clip = tk.getSystemClipboard();
        try {
            Transferable cntnts = clip.getContents(null);
            if (cntnts == null) {
                return null;
            }
            if (cntnts.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                imp = (String) cntnts.getTransferData(DataFlavor.stringFlavor);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (imp == null || imp.length() == 0) {
                imp = null;
            }
        }
        return imp;
    }

    /**
     * Both branches empty the clipboard. Switching on registers the handler as owner of that empty
     * selection, so AWT calls its lostOwnership when other content replaces it, and starts a new
     * history. Switching off registers no owner and drops the history.
     */
    public void setClipboardSensitive(boolean state) {
        Toolkit tk = Toolkit.getDefaultToolkit();
        Clipboard clipboard = tk.getSystemClipboard();
        StringSelection ss;
        if (state) {
            ss = new StringSelection("");
            clipboardHandler = getClipboardHandler();
            clipboard.setContents(ss, clipboardHandler);
            clipboardList = new ArrayList(10);
        } else {
            ss = new StringSelection("");
            clipboard.setContents(ss, null);
            clipboardList = null;
        }
    }

    /**
     * Empties the clipboard and registers the handler again as its owner.
     */
    public void clearClipboard() {
        Toolkit tk = Toolkit.getDefaultToolkit();
        Clipboard clipboard = tk.getSystemClipboard();
        StringSelection ss = new StringSelection("");
        clipboardHandler = getClipboardHandler();
        clipboard.setContents(ss, clipboardHandler);
    }

    /**
     * Pastes through the handler's robot only when a handler exists and the source pane does not
     * own focus.
     */
    public void pasteFromClipboard() {
        if (clipboardHandler != null && !topui.getSourcePane().isFocusOwner()) {
            clipboardHandler.robotPaste();
        }
    }

    /**
     * The handler is flagged as carrying target text and becomes the clipboard owner.
     */
    public void addTargetToClipboard(String target) {
        clipboardCount++;
        Toolkit tk = Toolkit.getDefaultToolkit();
        Clipboard clipboard = tk.getSystemClipboard();
        StringSelection ss = new StringSelection(target);
        if (clipboardHandler == null) {
            clipboardHandler = getClipboardHandler();
        }
        clipboardHandler.setTargetOut(true);
        clipboard.setContents(ss, clipboardHandler);
    }

    /**
     * Wraps the text in html tags and offers it only as HTML. The target flag is set only on a
     * handler that already existed; the handler is then created if needed and registered as owner.
     */
    public void addHTMLTargetToClipboard(String target) {
        clipboardCount++;
        target = "<html>" + target + "</html>";
        Toolkit tk = Toolkit.getDefaultToolkit();
        Clipboard clipboard = tk.getSystemClipboard();
        Transferable ss = getHTMLTransferable(target);
        if (clipboardHandler != null) {
            clipboardHandler.setTargetOut(true);
        }
        clipboardHandler = getClipboardHandler();
        clipboard.setContents(ss, clipboardHandler);
    }

    /**
     * Flags an existing handler as carrying a string but registers no owner, so no handler is told
     * when this content is replaced later.
     */
    public void addStringToClipboard(String source) {
        clipboardCount++;
        Toolkit tk = Toolkit.getDefaultToolkit();
        Clipboard clipboard = tk.getSystemClipboard();
        StringSelection ss = new StringSelection(source);
        if (clipboardHandler != null) {
            clipboardHandler.setStringOut(true);
        }
        clipboard.setContents(ss, null);
    }

    /**
     * Same as addStringToClipboard except that clipboardCount is not incremented.
     */
    public void copySystemIDToClipboard(String source) {
        Toolkit tk = Toolkit.getDefaultToolkit();
        Clipboard clipboard = tk.getSystemClipboard();
        StringSelection ss = new StringSelection(source);
        if (clipboardHandler != null) {
            clipboardHandler.setStringOut(true);
        }
        clipboard.setContents(ss, null);
    }

    /**
     * Advertises the single flavor "text/html;class=java.lang.String", and getTransferData returns
     * s whatever flavor is asked for. Readers that request only plain text find no supported
     * flavor.
     */
    private Transferable getHTMLTransferable(String s) {
        return new Transferable() {
            public boolean isDataFlavorSupported(DataFlavor flavor) {
                if (flavor.getMimeType().equals("text/html;class=java.lang.String")) {
                    return true;
                }
                return false;
            }

            public DataFlavor[] getTransferDataFlavors() {
                try {
                    return new DataFlavor[]{new DataFlavor("text/html;class=java.lang.String")};
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
                return null;
            }

            public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
                return s;
            }
        };
    }

    public void setClipboardHandler(ClipboardHandler ch) {
        clipboardHandler = ch;
    }

    /**
     * Creates the handler on first use and returns that same instance afterwards.
     */
    public ClipboardHandler getClipboardHandler() {
        if (clipboardHandler != null) {
            return clipboardHandler;
        } else {
            clipboardHandler = new ClipboardHandler(topui);
            return clipboardHandler;
        }
    }

    /**
     * Applies the font to every glossary's pane and to Proz's pane when Proz is active; each
     * glossary must have a pane.
     */
    public void setResourcesFont(Font font) {
        List gs = getGlossaries();
        Iterator iterator = gs.iterator();
        while (iterator.hasNext()) {
            GlossaryResource next = (GlossaryResource) iterator.next();
            JTextPane pane = next.getGlossaryPane();
            pane.setFont(font);
        }
        if (proz != null) {
            JTextComponent pane = proz.getResourcePane();
            if (pane != null) {
                pane.setFont(font);
            }
        }
    }

    /**
     * Offers two choices; only the first (index 0) opens the purchase URL in the browser, while
     * the second or closing the dialog (-1) does nothing.
     */
    private void showTrialVersionLimitMessage(String message) {
        String s = "Trial Version Limit";
        String buy = ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("PURCHASE LICENSE");
        String cont = "Continue to use free version, with limits";
        final String[] options = {buy, cont};
        int i = JOptionPane.showOptionDialog(topui, message, s,
                JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE,
                null, options, buy);
        if (i == 0) {
            try {
                URI uri = new URI(AppPreferences.purchase_url);
                browse(uri);
            } catch (java.net.URISyntaxException ex) {
                Logger.getLogger(MainView.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Without an active license, exceeding 50,000 AI tokens or 14 trial days, or finding the
     * marker file, shows the license dialog, creates the marker and returns false. With a license
     * these checks are skipped. In either case it also returns false when no AI service is active
     * or a connection is still in progress.
     */
    public boolean isReadyForChat() {
        if (!AppPreferences.hasActiveLicense()) {
            if (AppPreferences.countAITokens > 50000 || AppPreferences.trialDaysElapsed > 14 || trialExpirationFileExists()) {
                String s = "You have reached the limits of the trial version.<br><br>"
                        + "If you are a paying member of ProZ.com with either the Plus or Premium packages, simply sign in to ProZ.com (from here) to unlock the full version of Melbetix.<br><br>"
                        + "You can also purchase a license at vendor-shop.example website. Then, just activate the license via the Help > Activate license menu.";
                topui.showTrialVersionDialog("License activation", s);
                // Once the marker exists it keeps blocking while unlicensed, even when token and
                // day counts are under the limits, until deleteTrialExpirationFile removes it.
                createTrialExpirationFile();
                return false;
            }
        }
        AIService aIService = getAIService();
        if (aIService == null || aIService.connectionInProgress()) {
            return false;
        }
        return true;
    }

    private boolean trialExpirationFileExists() {
        // The marker path is the home folder, the separator from the preferences, and the marker
        // name.
        String path = System.getProperty("user.home") + AppPreferences.fs + trialExpirationFile;
        File f = new File(path);
        return f.exists();
    }

    private void createTrialExpirationFile() {
        String path = System.getProperty("user.home") + AppPreferences.fs + trialExpirationFile;
        File f = new File(path);
        if (!f.exists()) {
            try {
                f.createNewFile();
                // When operatingSystem is 0, the new file also gets the DOS hidden attribute.
                if (AppPreferences.operatingSystem == 0) {
                    Path p = Paths.get(f.getPath());
                    Files.setAttribute(p, "dos:hidden", true);
                }
            } catch (IOException ex) {
                Logger.getLogger(ResourceView.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Static, so it can be called without an instance; a failed delete is ignored.
     */
    static void deleteTrialExpirationFile() {
        String path = System.getProperty("user.home") + AppPreferences.fs + trialExpirationFile;
        File f = new File(path);
        if (f.exists()) {
            f.delete();
        }
    }

}
