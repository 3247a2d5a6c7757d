/*
 * Holds one open translation project: the parsed XLIFF tree with its current file and unit, the
 * workflow that shows a unit in the panes, and the session's chat and prompt history. readXLIFF
 * builds typed elements from a file with SAX; loadProject or loadGlueProject keeps the result. The
 * navigation methods all end in edit or show, and each move first writes the Output pane back
 * through storeCurrentTarget, so edits survive before the next unit is loaded. Changes clear
 * xliff.saved, which saveProject sets again and setClosed consults.
 */
package melbetix;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.xml.XMLConstants;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import melbetix.xliff.CountGroup;
import melbetix.xliff.FileBody;
import melbetix.xliff.FileHeader;
import melbetix.xliff.Glossary;
import melbetix.xliff.PhaseGroup;
import melbetix.xliff.Reference;
import melbetix.xliff.Skeleton;
import melbetix.xliff.XLIFF;
import melbetix.xliff.XLIFFUnit;
import melbetix.xliff.XliffFile;
import melbetix.xliff.XliffMenu;
import melbetix.xliff.XliffWorkflow;

/**
 * A Melbetix project: an XLIFF document with its files and units, or, for the AI session (mode 3), an XLIFF
 * root held in memory. It also keeps the chat and prompt history of the session, stored in the user's
 * Melbetix folder (ChatHistory.json, PromptHistory.json).
 */
public class Project {

    public static String userProjectName;

    /** 3 = AI/clipboard session, 0 = document segmentation. */
    public int mode;

    /**
     * Used to reach the Input and Output panes, the resource view and the parent of message
     * dialogs.
     */
    private final MainView topui;
    private String path;
    private String packagePath;
    private String name;
    private XLIFF xliff;
    /**
     * Raw list of XLIFF roots, filled only by loadGlueProject; it stays null for single-file
     * projects.
     */
    private List projects;
    private Workflow workflow;
    private Translatable translatable;
    private String duration;
    private boolean closed = false;
    /**
     * Starts at -1; setAlignmentPosition then stores the end offset pos + len of the last
     * alignment step.
     */
    private int alignmentPosition = -1;

    /**
     * Insertion-ordered, so storeChatHistory writes the prompts oldest first.
     */
    private final LinkedHashMap<String, String> chatHistory = new LinkedHashMap<>();
    private final List<String> promptHistory = new ArrayList<>();
    /**
     * Ranges from 0 to promptHistory.size(). The value size means "past the newest prompt", which
     * is where addToPromptHistory leaves it.
     */
    private int promptIndex = 0;

    public Project(MainView topui, String path) {
        this.topui = topui;
        this.path = path;
        // A null path means an in-memory session, so mode 3 is chosen and no name is set.
        if (path == null) {
            mode = 3;
        } else {
            name = new File(path).getName();
        }
    }

    /** The user's Melbetix folder: the project location of the settings, else ~/Melbetix (Windows: ~/Documents/Melbetix). */
    public static File getUserFolder() {
        if (AppPreferences.projectLocationDir != null && AppPreferences.projectLocationDir.length() > 0) {
            return new File(AppPreferences.projectLocationDir);
        }
        String home = System.getProperty("user.home");
        // With operatingSystem 0 and an existing Documents folder this gives
        // home/Documents/Melbetix; otherwise home/Melbetix is used.
        if (AppPreferences.operatingSystem == 0 && new File(home, "Documents").exists()) {
            return new File(new File(home, "Documents"), "Melbetix");
        }
        return new File(home, "Melbetix");
    }

    // ---------- chat and prompt history ----------

    public LinkedHashMap<String, String> getChatHistory() {
        return chatHistory;
    }

    public void addToChatHistory(String prompt, String answer) {
        // Null values are dropped, but empty strings are kept.
        if (prompt == null || answer == null) {
            return;
        }
        // Removing first moves a repeated prompt to the end with its newest answer. A plain put
        // would keep the old position.
        chatHistory.remove(prompt);
        chatHistory.put(prompt, answer);
    }

    public void addToPromptHistory(String prompt) {
        if (prompt == null || prompt.trim().length() == 0) {
            return;
        }
        // Duplicates move to the end. Example: history [a, b] with b added again becomes [a, b],
        // index 2; Previous then shows b, then a, then a again.
        promptHistory.remove(prompt);
        promptHistory.add(prompt);
        promptIndex = promptHistory.size();
    }

    /** Puts the previous prompt into the Input pane; false if there is no history. */
    public boolean setPreviousPrompt() {
        if (promptHistory.isEmpty()) {
            return false;
        }
        // The index stops at 0, so repeated Previous keeps showing the oldest prompt.
        if (promptIndex > 0) {
            promptIndex--;
        }
        topui.getSourceView().setText(promptHistory.get(promptIndex));
        return true;
    }

    /** Puts the next prompt into the Input pane (empty after the last one); false if there is no history. */
    public boolean setNextPrompt() {
        if (promptHistory.isEmpty()) {
            return false;
        }
        // The index stops at size, which clears the pane. Example: [a, b] at index 1 shows b; Next
        // moves to 2 and empties the Input pane.
        if (promptIndex < promptHistory.size()) {
            promptIndex++;
        }
        if (promptIndex < promptHistory.size()) {
            topui.getSourceView().setText(promptHistory.get(promptIndex));
        } else {
            topui.getSourceView().setText("");
        }
        return true;
    }

    static File getChatHistoryFile() {
        return new File(getUserFolder(), "ChatHistory.json");
    }

    static File getPromptHistoryFile() {
        return new File(getUserFolder(), "PromptHistory.json");
    }

    /** Loads the chat and the prompt history stored at the last exit. */
    public void loadChatHistory() {
        JSONArray a = read(getChatHistoryFile());
        // The null check covers a missing or unreadable file. Non-object entries are skipped, and
        // a missing key becomes an empty string through optString.
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o != null) {
                // A plain put: a prompt repeated in the file keeps its first position but takes
                // the later answer.
                chatHistory.put(o.optString("prompt"), o.optString("answer"));
            }
        }
        a = read(getPromptHistoryFile());
        for (int i = 0; a != null && i < a.length(); i++) {
            // Passing through addToPromptHistory drops blank and duplicate entries and leaves
            // promptIndex past the newest prompt.
            addToPromptHistory(a.optString(i));
        }
    }

    private static JSONArray read(File f) {
        if (!f.exists()) {
            return null;
        }
        try {
            // Any read or parse failure is printed and treated like a missing file, so the history
            // starts empty instead of aborting the load.
            return new JSONArray(Files.readString(f.toPath(), StandardCharsets.UTF_8));
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public void storeChatHistory() {
        JSONArray a = new JSONArray();
        for (Map.Entry<String, String> e : chatHistory.entrySet()) {
            a.put(new JSONObject().put("prompt", e.getKey()).put("answer", e.getValue()));
        }
        // toString(1) indents nested levels by one space, keeping the file readable.
        write(getChatHistoryFile(), a.toString(1));
    }

    public void storePromptHistory() {
        write(getPromptHistoryFile(), new JSONArray(promptHistory).toString(1));
    }

    private static boolean write(File f, String s) {
        try {
            // getAbsoluteFile first, so a bare relative file name still has a parent folder to
            // create.
            f.getAbsoluteFile().getParentFile().mkdirs();
            // Without open options, writeString creates the file or truncates an existing one.
            Files.writeString(f.toPath(), s, StandardCharsets.UTF_8);
            return true;
        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        }
    }

    // ---------- the XLIFF model ----------

    public XLIFF getXLIFF() {
        return xliff;
    }

    public void setXLIFF(XLIFF xliff) {
        this.xliff = xliff;
    }

    /** The XLIFF roots of a folder (glue) project, else null. */
    public List getProjects() {
        return projects;
    }

    public List getProjectFiles() {
        return xliff == null ? null : xliff.getFiles();
    }

    private XliffFile currentFile() {
        return xliff == null ? null : xliff.getCurrentFile();
    }

    private FileBody body() {
        XliffFile f = currentFile();
        return f == null ? null : f.getBody();
    }

    public Translatable getTranslatable() {
        return translatable;
    }

    public String getSkeletonReference() {
        XliffFile f = currentFile();
        return f == null || f.getHeader() == null ? null : f.getHeader().getSkeletonReference();
    }

    public void setSkeletonReference(String href) {
        XliffFile f = currentFile();
        if (f != null && f.getHeader() != null) {
            f.getHeader().setSkeletonReference(href);
            xliff.saved = false;
        }
    }

    /**
     * A non-empty file attribute wins, then the settings default, then the JVM default. Example: a
     * null attribute with default "de-DE" gives German (Germany).
     */
    private static Locale toLocale(String code, String def) {
        String s = code != null && code.length() > 0 ? code : def;
        return s == null || s.length() == 0 ? Locale.getDefault() : Locale.forLanguageTag(s);
    }

    public Locale getLocale() {
        XliffFile f = currentFile();
        return toLocale(f != null ? f.getAttribute("target-language") : null, AppPreferences.fileTLang);
    }

    public Locale getSrcLocale() {
        XliffFile f = currentFile();
        return toLocale(f != null ? f.getAttribute("source-language") : null, AppPreferences.fileSLang);
    }

    /** Gives the project files the language pair chosen in the settings and turns the panes to its writing direction. */
    public void updateProjectLanguages() {
        if (xliff != null) {
            for (Object o : xliff.getFiles()) {
                XliffFile f = (XliffFile) o;
                f.setAttribute("source-language", AppPreferences.fileSLang);
                f.setAttribute("target-language", AppPreferences.fileTLang);
                // Only files that exist are changed, so with no files the saved flag is left
                // alone.
                xliff.saved = false;
            }
        }
        // The panes are updated on the event dispatch thread after the attributes above are set,
        // so getSrcLocale and getLocale already see the new pair.
        SwingUtilities.invokeLater(() -> {
            topui.getSourceView().setTextComponentOrientation(getSrcLocale());
            topui.getTargetView().setTextComponentOrientation(getLocale());
        });
    }

    public void setTitleForFile(String fileName) {
        topui.setTitle(AppPreferences.CTTitle + " - " + fileName);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getProjectPath() {
        return path;
    }

    public String getPackagePath() {
        return packagePath;
    }

    public Date getDate() {
        XliffFile f = currentFile();
        String d = f != null ? f.getAttribute("date") : null;
        if (d != null) {
            try {
                // Expects seconds and an ISO zone designator (X accepts Z or an offset); any other
                // form, or a missing attribute, yields null.
                return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX").parse(d);
            } catch (ParseException ex) {
            }
        }
        return null;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String d) {
        duration = d;
    }

    public void setClosed(boolean b) {
        closed = b;
        // Closing saves silently only when there are unsaved changes and a file path, so in-memory
        // sessions are never written here.
        if (b && xliff != null && !xliff.saved && path != null) {
            saveProject(true);
        }
    }

    // ---------- persistence ----------

    /** Builds a new file for the project and adds it (XliffMenu). */
    public void createFile() {
        new XliffMenu(topui, this).createFile();
    }

    public boolean loadProject(File file) {
        XLIFF x = readXLIFF(file);
        if (x == null) {
            return false;
        }
        xliff = x;
        path = file.getPath();
        name = file.getName();
        XliffFile f = xliff.getFile(0);
        // The first file's datatype decides the mode: x-clipboard gives the AI session mode 3,
        // anything else or no file gives 0.
        mode = f != null && "x-clipboard".equals(f.getAttribute("datatype")) ? 3 : 0;
        return true;
    }

    /** Loads every .xlf of a folder; the first is the project shown. */
    public boolean loadGlueProject(File dir) {
        // Matches the extension in any case. listFiles returns null when dir is not a readable
        // directory, which is handled below.
        File[] files = dir.listFiles((d, n) -> n.toLowerCase().endsWith(".xlf"));
        if (files == null || files.length == 0) {
            return false;
        }
        // Sorting the paths fixes the order, so the alphabetically first readable document becomes
        // the project shown.
        java.util.Arrays.sort(files);
        projects = new ArrayList();
        for (File f : files) {
            XLIFF x = readXLIFF(f);
            if (x != null) {
                x.setGlueMode("true");
                projects.add(x);
            }
        }
        if (projects.isEmpty()) {
            return false;
        }
        xliff = (XLIFF) projects.get(0);
        path = files[0].getPath();
        name = files[0].getName();
        mode = 0;
        return true;
    }

    /** Reads an XLIFF document into typed elements. */
    static XLIFF readXLIFF(File file) {
        final XLIFF root = new XLIFF();
        final Deque<XMLElement> stack = new ArrayDeque<>();
        // A one-element array lets the anonymous handler count file elements. Each trans-unit is
        // stamped with the 1-based number of its enclosing file.
        final int[] fileId = {0};
        DefaultHandler handler = new DefaultHandler() {
            final StringBuilder text = new StringBuilder();

            // Attaches pending character data to the element on top of the stack. Whitespace-only
            // text inside structural elements is dropped, so indentation never becomes a child.
            // Text in other elements, such as source or target, is kept even when blank.
            void flush() {
                if (text.length() > 0 && !stack.isEmpty()) {
                    XMLElement p = stack.peek();
                    String n = p.getName();
                    boolean structural = n.equals("xliff") || n.equals("file") || n.equals("header") || n.equals("body")
                            || n.equals("trans-unit") || n.equals("skl") || n.equals("reference") || n.equals("glossary")
                            || n.equals("phase-group") || n.equals("count-group") || n.equals("group");
                    if (!structural || text.toString().trim().length() > 0) {
                        p.addChild(text.toString());
                    }
                }
                text.setLength(0);
            }

            @Override
            public void startElement(String uri, String local, String qName, Attributes atts) {
                // Flushing before every start and end tag keeps text and child elements in
                // document order.
                flush();
                XMLElement e;
                switch (qName) {
                    // The xliff element reuses the root created above, so its attributes and
                    // children land in the object this method returns.
                    case "xliff" -> e = root;
                    case "file" -> {
                        e = new XliffFile();
                        fileId[0]++;
                    }
                    case "header" -> e = new FileHeader();
                    case "body" -> e = new FileBody();
                    case "skl" -> e = new Skeleton();
                    case "reference" -> e = new Reference();
                    case "glossary" -> e = new Glossary();
                    case "phase-group" -> e = new PhaseGroup();
                    case "count-group" -> e = new CountGroup();
                    case "trans-unit" -> e = new XLIFFUnit(0, fileId[0], -1, 4);
                    default -> e = new DefaultXMLElement();
                }
                e.setName(qName);
                for (int i = 0; i < atts.getLength(); i++) {
                    e.setAttribute(atts.getQName(i), atts.getValue(i));
                }
                stack.push(e);
            }

            @Override
            public void endElement(String uri, String local, String qName) {
                flush();
                XMLElement e = stack.pop();
                // Only the outermost element leaves the stack empty; it has no parent to attach
                // to.
                if (stack.isEmpty()) {
                    return;
                }
                XMLElement p = stack.peek();
                p.addChild(e);
                // A unit whose direct parent is a body is also passed to addSDLXliffTU with the
                // root. Units inside a group element are only added as children.
                if (e instanceof XLIFFUnit tu && p instanceof FileBody b) {
                    b.addSDLXliffTU(root, tu);
                }
            }

            @Override
            public void characters(char[] ch, int start, int length) {
                // SAX may split one text node into several calls, so chunks are collected until
                // the next tag flushes them.
                text.append(ch, start, length);
            }
        };
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // Secure processing, with external entities and external DTD loading turned off, keeps
            // the parser from fetching outside resources while reading.
            spf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            spf.newSAXParser().parse(file, handler);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        for (Object o : root.getFiles()) {
            XliffFile f = (XliffFile) o;
            String tool = f.getAttribute("tool-id");
            // A tool-id starting with "Melbetix" on any one file marks the whole document as
            // written by this program; isExternalToolXLIFF is set to the opposite.
            if (tool != null && tool.startsWith("Melbetix")) {
                root.isCafeTranXLIFF = true;
            }
            FileBody b = f.getBody();
            if (b != null) {
                for (Object u : b.getTransUnits()) {
                    XLIFFUnit tu = (XLIFFUnit) u;
                    // Units without an id get one from getUnitID, so edit can find them with
                    // "#id".
                    if (tu.getAttribute("id") == null) {
                        tu.setAttribute("id", Integer.toString(tu.getUnitID()));
                    }
                }
            }
        }
        root.isExternalToolXLIFF = !root.isCafeTranXLIFF;
        return root;
    }

    /** Writes the project to its .xlf; errors are shown unless silent. */
    public void saveProject(boolean silent) {
        if (xliff == null || path == null) {
            return;
        }
        // The Output pane is written into the current unit first, so the last edit is part of the
        // saved file.
        storeCurrentTarget();
        // write returns false on an I/O error; saved then stays false, so a later silent close
        // tries again.
        if (write(new File(path), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xliff.getXMLFormat())) {
            xliff.saved = true;
        } else if (!silent) {
            JOptionPane.showMessageDialog(topui, bundle().getString("FILE CREATION FAILED!"));
        }
    }

    public void saveProject(String path) {
        // Save As: path and name change before saving, and errors are shown because the save is
        // not silent.
        this.path = path;
        name = new File(path).getName();
        saveProject(false);
    }

    /** Writes the target document of each file. */
    public void exportProject(int as) {
        if (translatable == null) {
            JOptionPane.showMessageDialog(topui, bundle().getString("NO SOURCE DOCUMENT!"));
            return;
        }
        // The pane is stored first so the exported target includes the unit being edited.
        storeCurrentTarget();
        if (translatable.setTargetContent(this)) {
            JOptionPane.showMessageDialog(topui, bundle().getString("EXPORT COMPLETED"));
        }
    }

    public void chooseFile() {
        // Selects the first file when none is current; with no files, getFile(0) decides what
        // becomes current.
        if (xliff != null && xliff.getCurrentFile() == null) {
            xliff.setCurrentFile(xliff.getFile(0));
        }
    }

    /** Points skeleton references that no longer exist to a file of the same name in the project folder. */
    public void checkSourceFilesReferences() {
        if (xliff == null || path == null) {
            return;
        }
        // Candidates are looked up in the folder that holds the project file.
        File dir = new File(path).getAbsoluteFile().getParentFile();
        for (Object o : xliff.getFiles()) {
            FileHeader h = ((XliffFile) o).getHeader();
            String href = h != null ? h.getSkeletonReference() : null;
            // Example: a reference to a.docx in a folder that no longer exists becomes the a.docx
            // beside the project file, if one is there.
            if (href != null && !new File(href).exists()) {
                File f = new File(dir, new File(href).getName());
                if (f.exists()) {
                    h.setSkeletonReference(f.getPath());
                }
            }
        }
    }

    /** Opens the source document of the file. */
    public void openSkeleton(XliffFile xfile) {
        FileHeader h = xfile.getHeader();
        String href = h != null ? h.getSkeletonReference() : null;
        // Without a reference or an existing file nothing is opened, and translatable keeps its
        // previous value.
        if (href == null || !new File(href).exists()) {
            return;
        }
        ResourceView rv = topui.getResourceView();
        rv.openDocument(new File(href), xliff.getFormat(), AppPreferences.en, null);
        translatable = rv.getTranslatable(href);
        xfile.setTranslatablePath(href);
    }

    public void setPreviewReference(String href, String uid) {
        XliffFile f = xliff != null ? xliff.getFile(0) : null;
        if (f != null) {
            // Each uid keeps at most one preview reference: the old one is removed before the new
            // one is added.
            String old = f.getReference(uid);
            if (old != null) {
                f.removeReference(old);
            }
            f.addReference(href, uid);
            xliff.saved = false;
        }
    }

    // ---------- segments and units ----------

    public void initWorkflow(Workflow w) {
        workflow = w;
        // The workflow's translatable is used only when openSkeleton has not already set one.
        if (translatable == null) {
            translatable = w.getTranslatable();
        }
        if (xliff != null) {
            xliff.setWorkflow(new XliffWorkflow(xliff));
        }
    }

    public void removeWorkflow() {
        workflow = null;
        if (xliff != null) {
            xliff.setWorkflow(null);
        }
    }

    public void cancelReviewMode() {
        FileBody b = body();
        if (b != null) {
            b.setReviewTUIndex(-1);
        }
    }

    public void cancelGluedWorkflows() {
        if (projects != null) {
            for (Object o : projects) {
                ((XLIFF) o).setWorkflow(null);
            }
        }
    }

    /** Makes sure the current file has a body to take new units. */
    public void prepareTransUnit() {
        chooseFile();
        XliffFile f = currentFile();
        if (f != null && f.getBody() == null) {
            FileBody b = new FileBody();
            b.setName("body");
            f.setBody(b);
        }
    }

    private static DefaultXMLElement textElement(String name, String text) {
        DefaultXMLElement e = new DefaultXMLElement();
        e.setName(name);
        if (text != null && text.length() > 0) {
            e.addChild(text);
        }
        return e;
    }

    public void createTransUnit(String source, String target, String segBreak, int position, int length, int state, String note) {
        prepareTransUnit();
        FileBody b = body();
        if (b == null) {
            return;
        }
        XLIFFUnit tu = new XLIFFUnit(0, XLIFF.fileCounter, -1, 4);
        tu.setName("trans-unit");
        tu.setSource(textElement("source", source));
        if (target != null && target.length() > 0) {
            tu.setTarget(textElement("target", target));
            tu.setState(state);
        }
        if (note != null) {
            tu.addChild(textElement("note", note));
        }
        b.addTransUnit(tu);
        // The namespace is declared on the root each time, so the melbetix: attributes below
        // serialize with a declared prefix.
        xliff.setAttribute("xmlns:melbetix", "urn:melbetix");
        tu.setAttribute("id", Integer.toString(tu.getUnitID()));
        // Position and length record where the segment lies in the source text; getLastPosition
        // adds them.
        tu.setAttribute("melbetix:position", Integer.toString(position));
        tu.setAttribute("melbetix:length", Integer.toString(length));
        xliff.saved = false;
    }

    /** End of the last unit in the source text, or -1. */
    public int getLastPosition() {
        FileBody b = body();
        if (b == null || b.getTransUnits().isEmpty()) {
            return -1;
        }
        XLIFFUnit tu = (XLIFFUnit) b.getTransUnits().get(b.getTransUnits().size() - 1);
        try {
            // Example: position 120 and length 35 give 155. A missing attribute reaches parseInt
            // as null, which throws NumberFormatException and gives -1.
            return Integer.parseInt(tu.getAttribute("melbetix:position")) + Integer.parseInt(tu.getAttribute("melbetix:length"));
        } catch (NumberFormatException ex) {
            return -1;
        }
    }

    public int getAlignmentPosition() {
        return alignmentPosition;
    }

    public void setAlignmentPosition(int pos, int len, String segBreak) {
        alignmentPosition = pos + len;
    }

    /** Splits the current unit at the carets; the rest goes into a new unit after it. */
    public void splitSegment(int srcCaret, int tgtCaret) {
        FileBody b = body();
        XLIFFUnit tu = b != null ? b.getCurrentTU() : null;
        if (tu == null) {
            return;
        }
        String s = tu.getSourceText();
        String t = tu.getTargetText();
        // Carets past the end are clamped. Example: source "Hello world" split at 6 gives "Hello "
        // and "world"; a caret past the end leaves an empty source in the new unit.
        srcCaret = Math.min(srcCaret, s.length());
        tgtCaret = Math.min(tgtCaret, t.length());
        tu.setSource(textElement("source", s.substring(0, srcCaret)));
        tu.setTarget(textElement("target", t.substring(0, tgtCaret)));
        // The new unit takes its number from the global counter and keeps the project and file ids
        // of the unit it came from.
        XLIFFUnit nu = new XLIFFUnit(tu.getProjectID(), tu.getFileID(), ++XLIFF.unitCounter, 4);
        nu.setName("trans-unit");
        nu.setAttribute("id", Integer.toString(nu.getUnitID()));
        nu.setSource(textElement("source", s.substring(srcCaret)));
        nu.setTarget(textElement("target", t.substring(tgtCaret)));
        // The new unit goes right after the old one in the child list, which sets serialization
        // order, and in the unit list, which sets navigation. It is then linked into the
        // nextTU/previousTU chain that edit follows.
        b.getChildren().add(b.getChildren().indexOf(tu) + 1, nu);
        b.getTransUnits().add(b.getTransUnits().indexOf(tu) + 1, nu);
        nu.nextTU = tu.nextTU;
        nu.previousTU = tu;
        if (tu.nextTU != null) {
            tu.nextTU.previousTU = nu;
        }
        tu.nextTU = nu;
        xliff.saved = false;
        // The first half stays current and is shown again with its shortened texts.
        show(tu);
    }

    // ---------- navigation ----------

    private List units() {
        FileBody b = body();
        // An empty new list lets callers iterate and size it without null checks.
        return b == null ? new ArrayList() : b.getTransUnits();
    }

    public XMLElement getCurrentTransUnit() {
        FileBody b = body();
        return b == null || b.getTransUnits().isEmpty() ? null : b.getCurrentTU();
    }

    public int getCurrentUnitsNumber() {
        return units().size();
    }

    /** Writes the Output pane into the current unit's target. */
    private void storeCurrentTarget() {
        XMLElement cur = getCurrentTransUnit();
        // Nothing is stored without a workflow or a current unit, or in the AI session, where the
        // panes hold chat text.
        if (workflow == null || !(cur instanceof XLIFFUnit tu) || mode == 3) {
            return;
        }
        String t = workflow.getTarget();
        // Only a changed target is written, so visiting a unit without editing it does not mark
        // the project unsaved.
        if (!t.equals(tu.getTargetText())) {
            tu.setTarget(textElement("target", t));
            // State 1 when the target has text, 0 when it was cleared.
            tu.setState(t.length() > 0 ? 1 : 0);
            xliff.saved = false;
        }
    }

    private void show(XLIFFUnit tu) {
        // Callers pass units taken from the current body, so body() is not null here.
        body().setCurrentTU(tu);
        if (workflow != null) {
            workflow.setSource(tu.getSourceText(), AppPreferences.automaticMatching);
            workflow.setTarget(tu.getTargetText());
        }
    }

    /** "#-1" next, "#-2" previous, "#-3" first untranslated (else last), "#id" the unit with that id. */
    public void edit(String s) {
        List l = units();
        if (l.isEmpty()) {
            return;
        }
        storeCurrentTarget();
        XLIFFUnit cur = (XLIFFUnit) getCurrentTransUnit();
        XLIFFUnit to = null;
        switch (s) {
            // With no current unit, "next" starts at the first unit. At the last unit nextTU is
            // null, so the current unit stays.
            case "#-1" -> to = cur == null ? (XLIFFUnit) l.get(0) : cur.nextTU;
            case "#-2" -> to = cur == null ? null : cur.previousTU;
            // Example: units A translated, B and C empty gives B. When every unit is translated,
            // the last unit is shown.
            case "#-3" -> {
                for (Object o : l) {
                    if (((XLIFFUnit) o).getTargetText().length() == 0) {
                        to = (XLIFFUnit) o;
                        break;
                    }
                }
                if (to == null) {
                    to = (XLIFFUnit) l.get(l.size() - 1);
                }
            }
            default -> {
                // "#42" looks up id "42". When no unit carries the id, to stays null and nothing
                // changes.
                String id = s.substring(1);
                for (Object o : l) {
                    if (id.equals(((XLIFFUnit) o).getAttribute("id"))) {
                        to = (XLIFFUnit) o;
                        break;
                    }
                }
            }
        }
        if (to != null) {
            show(to);
        }
    }

    /** Goes to the unit at the index (0-based) if the id is not found. */
    public void edit(String s, int index) {
        List l = units();
        // An out-of-range index falls back to edit(s). editLast on an empty list passes -1, and
        // edit then returns at once.
        if (index >= 0 && index < l.size()) {
            storeCurrentTarget();
            show((XLIFFUnit) l.get(index));
        } else {
            edit(s);
        }
    }

    public void editFirst() {
        edit("#", 0);
    }

    public void editLast() {
        edit("#", units().size() - 1);
    }

    public void editCurrent() {
        XMLElement cur = getCurrentTransUnit();
        if (cur instanceof XLIFFUnit tu) {
            show(tu);
        }
    }

    public void nextTUS() {
        edit("#-1");
    }

    public void previousTUS() {
        edit("#-2");
    }

    /** Shows the first unit of the range (1-based numbers). */
    public void viewRange(int from, int to) {
        if (from <= to) {
            // The 1-based range start becomes a 0-based index; an inverted range does nothing.
            edit("#", from - 1);
        }
    }

    public void setCurrentTUIndexNoFilter(int index) {
        edit("#", index);
    }

    /** Finds a unit whose source (mode 0), target (1) or either contains the text; replaces it in targets. */
    public void searchProjectFile(String find, String replace, int mode) {
        storeCurrentTarget();
        XLIFFUnit first = null;
        for (Object o : units()) {
            XLIFFUnit tu = (XLIFFUnit) o;
            // This mode parameter hides the field. 0 searches sources only, 1 targets only, any
            // other value both.
            boolean inSource = mode != 1 && tu.getSourceText().contains(find);
            boolean inTarget = mode != 0 && tu.getTargetText().contains(find);
            // Replacement touches only plain-string children of the target. Text inside inline tag
            // elements is left as it is, even when it holds the search text.
            if (inTarget && replace != null && tu.getTarget() != null) {
                List ch = tu.getTarget().getChildren();
                for (int i = 0; i < ch.size(); i++) {
                    if (ch.get(i) instanceof String str) {
                        ch.set(i, str.replace(find, replace));
                    }
                }
                xliff.saved = false;
            }
            // The first matching unit is remembered and shown after every replacement is done;
            // with no match the current unit stays.
            if (first == null && (inSource || inTarget)) {
                first = tu;
            }
        }
        if (first != null) {
            show(first);
        }
    }

    // ---------- views and tags ----------

    public void updateViewMode(int gridView) {
        // The grid choice is stored before the refresh so the view reads the new value; the two
        // methods below refresh the same way without changing it.
        AppPreferences.gridView = gridView;
        if (xliff != null) {
            xliff.getView().viewTypeChanged();
        }
    }

    public void updateSegmentView() {
        if (xliff != null) {
            xliff.getView().viewTypeChanged();
        }
    }

    public void updateContentView() {
        if (xliff != null) {
            xliff.getView().viewTypeChanged();
        }
    }

    /** The text a tag label shows after its number: equiv-text or the tag's native code. */
    public String getTagsXML(String tag, boolean source) {
        // 12 is the length of equiv-text=" . Example: a tag carrying equiv-text="&lt;b&gt;" gives
        // "<b>".
        int i = tag.indexOf("equiv-text=\"");
        if (i != -1) {
            int j = tag.indexOf('"', i + 12);
            if (j != -1) {
                return unescape(tag.substring(i + 12, j));
            }
        }
        // Otherwise the text between the first '>' and the last "</" is used, so a bpt element
        // wrapping &lt;b&gt; also gives "<b>".
        int g = tag.indexOf('>');
        int e = tag.lastIndexOf("</");
        if (g != -1 && e > g) {
            return unescape(tag.substring(g + 1, e));
        }
        return "";
    }

    /** The ctype of the tag (its formatting), or null. */
    public String getTagsFormat(String tag) {
        if (tag == null) {
            return null;
        }
        // 7 is the length of ctype=" ; a missing closing quote gives null.
        int i = tag.indexOf("ctype=\"");
        if (i == -1) {
            return null;
        }
        int j = tag.indexOf('"', i + 7);
        return j == -1 ? null : tag.substring(i + 7, j);
    }

    private static String unescape(String s) {
        // &amp; is replaced last, so "&amp;lt;" becomes "&lt;" and not "<".
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
    }

    private static ResourceBundle bundle() {
        // The bundle is looked up on each call in the user's current locale, so message texts
        // follow a changed language.
        return ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale());
    }
}
