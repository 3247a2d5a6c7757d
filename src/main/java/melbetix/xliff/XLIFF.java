/*
 * A root element that tracks which of its file children is current. The first file child added
 * while none is current becomes current, removing the current file clears it, and setCurrentFile
 * may choose another. getFormat derives the format name from the current file's datatype
 * attribute, and setFormat stores it in AppPreferences. It owns a view built on this root, and it
 * holds a workflow only after setWorkflow is called.
 */
package melbetix.xliff;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import melbetix.AppPreferences;
import melbetix.DefaultXMLElement;
import melbetix.FormatChooser;

/**
 * The root element of an XLIFF document (1.2: file/@source-language, 2.0: @srcLang/@trgLang).
 */
public class XLIFF extends DefaultXMLElement {

    /**
     * These static counters are shared by all instances; addChild raises fileCounter for each file
     * child, and nothing here resets them.
     */
    public static int unitCounter = 0;
    public static int fileCounter = 0;
    public static Map sdlCommentsMap = new HashMap();

    public boolean isCafeTranXLIFF = false;
    public boolean isExternalToolXLIFF = false;
    public boolean saved = true;

    private XliffFile currentFile;
    private final XliffView view = new XliffView(this);
    private XliffWorkflow workflow;
    private String glueMode = "false";
    private String segmentSeparator;

    @Override
    public void addChild(Object o) {
        super.addChild(o);
        // Every file child is counted, but only one added while no file is current becomes
        // current.
        if (o instanceof XliffFile f) {
            fileCounter++;
            if (currentFile == null) {
                currentFile = f;
            }
        }
    }

    @Override
    public void removeChild(Object o) {
        super.removeChild(o);
        // The comparison is by identity. After the current file is removed, no file is current
        // until setCurrentFile is called, even if other files remain.
        if (o == currentFile) {
            currentFile = null;
        }
    }

    public List getFiles() {
        // Builds a new list on each call, in child order, skipping text and non-file children.
        List files = new ArrayList();
        for (Object o : getChildren()) {
            if (o instanceof XliffFile) {
                files.add(o);
            }
        }
        return files;
    }

    public XliffFile getFile(int i) {
        List files = getFiles();
        // An index beyond the file count gives null; a negative index throws from List.get.
        return i < files.size() ? (XliffFile) files.get(i) : null;
    }

    public XliffFile getCurrentFile() {
        return currentFile;
    }

    public void setCurrentFile(XliffFile f) {
        currentFile = f;
    }

    public XliffView getView() {
        return view;
    }

    public XliffWorkflow getWorkflow() {
        return workflow;
    }

    public void setWorkflow(XliffWorkflow w) {
        workflow = w;
    }

    /** The format name (FormatChooser.formatType) of the current file's datatype. */
    public String getFormat() {
        String dt = currentFile != null ? currentFile.getAttribute("datatype") : null;
        // With no current file or no datatype, the stored preference is returned, or "" when that
        // is null too.
        if (dt == null) {
            return AppPreferences.format != null ? AppPreferences.format : "";
        }
        return FormatChooser.getFormatType(dt);
    }

    /** Sets AppPreferences.format from the current file's datatype. */
    public void setFormat() {
        AppPreferences.format = getFormat();
    }

    /** Sets the project language pair. */
    public void setLangEnvironment(String src, String trg) {
        // A null argument leaves that language unchanged.
        if (src != null) {
            AppPreferences.fileSLang = src;
        }
        if (trg != null) {
            AppPreferences.fileTLang = trg;
        }
    }

    public void setSegmentSeparator(String s) {
        segmentSeparator = s;
    }

    public String getGlueMode() {
        return glueMode;
    }

    public void setGlueMode(String s) {
        glueMode = s;
    }
}
