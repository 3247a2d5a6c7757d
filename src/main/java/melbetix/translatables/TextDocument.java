package melbetix.translatables;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import melbetix.AppPreferences;
import melbetix.DefaultResource;
import melbetix.MainView;
import melbetix.Project;
import melbetix.Translatable;
import melbetix.xliff.FileBody;
import melbetix.xliff.XLIFFUnit;
import melbetix.xliff.XliffFile;

/**
 * A plain-text document to translate: a file opened in a tab, a new text tab, or the session's
 * clipboard document (never shown) into which the copied text is put for segmentation.
 */
public class TextDocument extends DefaultResource implements Translatable {

    private MainView topui;
    private boolean paragraphView = true;
    private JTextPane textPane;
    private Document document = new DefaultStyledDocument();
    private File file;
    private String name;
    private String encoding;

    public void setParagraphView(boolean b) {
        paragraphView = b;
    }

    @Override
    public void setMainView(MainView mv) {
        topui = mv;
    }

    private static String read(File f, String encoding) {
        try {
            // An unknown or illegal charset name throws IllegalArgumentException, caught with the
            // I/O errors so a failed read gives null.
            Charset cs = encoding != null && encoding.length() > 0 ? Charset.forName(encoding) : StandardCharsets.UTF_8;
            return Files.readString(f.toPath(), cs);
        } catch (IOException | IllegalArgumentException ex) {
            Logger.getLogger(TextDocument.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
    }

    private void setContent(String s) {
        try {
            document.remove(0, document.getLength());
            document.insertString(0, s, null);
        } catch (BadLocationException ex) {
            Logger.getLogger(TextDocument.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    private void showInTab(String title) {
        // The cast holds because the document field is created as a DefaultStyledDocument; the
        // pane shows the same document that segmentation reads.
        textPane = new JTextPane((DefaultStyledDocument) document);
        if (topui != null) {
            topui.getTabView().addTab(this, title, new JScrollPane(textPane));
        }
    }

    /** Opens the file in a tab. */
    public void openFile(File f, String formatName, String encoding) {
        loadFile(f, formatName, encoding);
        showInTab(f.getName());
    }

    /** Loads the file without showing it. */
    public void loadFile(File f, String formatName, String encoding) {
        name = f.getName();
        this.encoding = encoding;
        String s = read(f, encoding);
        // On a failed read the file stays unset, so saveResource and setTargetContent do nothing
        // and the content keeps its previous text; the name and encoding are still taken.
        if (s != null) {
            file = f;
            setContent(s);
        }
    }

    public Document getDocument() {
        return document;
    }

    public JTextComponent getTextPane() {
        return textPane;
    }

    /** A new empty text document in a tab. */
    public void newDocument(String name) {
        this.name = name;
        showInTab(name);
    }

    /** The hidden document that takes the copied text of the session. */
    public void newClipboardDocument(String name) {
        this.name = name;
    }

    @Override
    public void closeResource() {
        // Only a shown document has a tab; the clipboard document never gets a pane, so nothing is
        // removed for it.
        if (topui != null && textPane != null) {
            topui.getTabView().removeTab(name);
        }
    }

    @Override
    public void saveResource() {
        if (file != null) {
            try {
                Charset cs = encoding != null && encoding.length() > 0 ? Charset.forName(encoding) : StandardCharsets.UTF_8;
                Files.writeString(file.toPath(), getSourceContent(), cs);
            } catch (IOException ex) {
                Logger.getLogger(TextDocument.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    @Override
    public String getSourceContent() {
        try {
            return document.getText(0, document.getLength());
        } catch (BadLocationException ex) {
            return null;
        }
    }

    @Override
    public int getStartPosition() {
        return 0;
    }

    @Override
    public int getEndPosition() {
        return document.getLength();
    }

    /** Selects the segment in the shown document. */
    @Override
    public void highlightSegment(int start, int end, String id) {
        // A segment range past the end of the current text is ignored rather than selected.
        if (textPane != null && end <= document.getLength()) {
            textPane.select(start, end);
        }
    }

    /** Writes {name}_{target language}{ext} beside the source, its units' ranges replaced by their targets. */
    @Override
    public boolean setTargetContent(Project project) {
        if (file == null) {
            return false;
        }
        String src = getSourceContent();
        StringBuilder sb = new StringBuilder();
        int at = 0;
        List files = project.getProjectFiles();
        for (Object o : files) {
            XliffFile xf = (XliffFile) o;
            FileBody b = xf.getBody();
            // Only units of project files whose translatable path equals this file's path are
            // applied.
            if (b == null || !file.getPath().equals(xf.getTranslatablePath())) {
                continue;
            }
            for (Object u : b.getTransUnits()) {
                XLIFFUnit tu = (XLIFFUnit) u;
                try {
                    // Units without numeric position and length attributes throw here and are
                    // skipped.
                    int pos = Integer.parseInt(tu.getAttribute("melbetix:position"));
                    int len = Integer.parseInt(tu.getAttribute("melbetix:length"));
                    // Units are applied in file order. One that starts before the end of the
                    // previous replacement, or runs past the text, is skipped, so replaced ranges
                    // never overlap.
                    if (pos < at || pos + len > src.length()) {
                        continue;
                    }
                    String t = tu.getTargetText();
                    // An empty target keeps the source slice unchanged.
                    sb.append(src, at, pos).append(t.length() > 0 ? t : src.substring(pos, pos + len));
                    at = pos + len;
                } catch (NumberFormatException ex) {
                }
            }
        }
        sb.append(src.substring(at));
        String n = file.getName();
        int dot = n.lastIndexOf('.');
        String lang = project.getLocale().toLanguageTag();
        // E.g. "notes.txt" with locale es-ES gives "notes_es-ES.txt", and "README" gives
        // "README_es-ES".
        String tn = dot == -1 ? n + "_" + lang : n.substring(0, dot) + "_" + lang + n.substring(dot);
        try {
            Charset cs = encoding != null && encoding.length() > 0 ? Charset.forName(encoding) : StandardCharsets.UTF_8;
            Files.writeString(new File(file.getParentFile(), tn).toPath(), sb.toString(), cs);
            return true;
        } catch (IOException ex) {
            Logger.getLogger(TextDocument.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }
    }

    /** Plain text has no preview. */
    @Override
    public void preview(Project project, String target) {
    }

    @Override
    public String getLocation() {
        return file == null ? null : file.getPath();
    }

    /** The user's rule (AppPreferences.segmentation); the end of the text also ends a segment. */
    @Override
    public String getSegmentationRule() {
        // The "\z" alternative matches at the very end of the input, so trailing text without a
        // terminator still forms a last segment.
        return AppPreferences.segmentation + "|\\z";
    }
}
