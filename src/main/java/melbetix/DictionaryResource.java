/*
 * Loads a tab-separated term file into a header list and an entry list. The entries are shown in a
 * read-only text pane added as a tab of the MainView, where they can be searched or edited by
 * replacement before being written back. The constructor calls load, so header and entries exist
 * before setMainView, while pane and topui stay null until setMainView runs; the methods that use
 * them check for null. saveResource records its outcome in saved, and saveAsResource uses that
 * flag to restore the old location after a failed write.
 */
package melbetix;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.JFileChooser;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

/**
 * A term list kept in a UTF-8 text file: the first line holds the column names
 * (language codes, then extra fields), each further line one entry whose fields
 * are separated by tabs.
 */
public class DictionaryResource extends DefaultResource {

    /**
     * Read by GlossaryResource.updateDictionary to decide whether unknown extra fields become new
     * header columns.
     */
    public static boolean multilingualTermAddition = false;

    protected MainView topui;
    protected String location;
    protected String name;
    protected String infoPath;
    /**
     * Column names as loaded are trimmed Strings, but subclasses may add other key objects, and
     * saveResource writes them joined back into the first line.
     */
    protected ArrayList header = new ArrayList();
    protected ArrayList<String> entries = new ArrayList<>();
    protected JTextPane pane;
    /**
     * Outcome of the last saveResource call only.
     */
    protected boolean saved;

    public DictionaryResource(String location, String name, String infoPath) throws IOException {
        this.location = location;
        this.name = name;
        this.infoPath = infoPath;
        // Because load runs inside the constructor, an override in a subclass runs before that
        // subclass's field initialisers.
        load();
    }

    protected void load() throws IOException {
        File f = new File(location);
        // A missing file leaves header and entries empty, and saveResource can later create the
        // file.
        if (!f.exists()) {
            return;
        }
        // The whole file is read before anything is cleared, so a read error, including malformed
        // UTF-8, leaves the previous header and entries intact.
        List<String> lines = Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
        header.clear();
        entries.clear();
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            if (i == 0) {
                // Drops a leading byte-order mark so the first column name compares correctly.
                if (line.startsWith("\uFEFF")) {
                    line = line.substring(1);
                }
                // String.split drops trailing empty fields, e.g. "en\tde\t" gives the columns en
                // and de.
                for (String s : line.split(getKeyEntrySeparator())) {
                    header.add(s.trim());
                }
            } else if (line.trim().length() > 0) {
                entries.add(line);
            }
        }
    }

    public String getKeyEntrySeparator() {
        return "\t";
    }

    public ArrayList getHeader() {
        return header;
    }

    /**
     * Appends without checking for duplicates and redraws the full list.
     */
    public void cloneTerm(String entry) {
        entries.add(entry);
        showEntries(entries);
    }

    protected void showEntries(List<String> list) {
        if (pane == null) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (String e : list) {
            // Example: "cat\tKatze" is shown as "cat  =  Katze", with every separator replaced.
            sb.append(e.replace(getKeyEntrySeparator(), "  =  ")).append('\n');
        }
        pane.setText(sb.toString());
        // Moves the caret to the start so the pane scrolls back to the top after each redraw.
        pane.setCaretPosition(0);
    }

    @Override
    public void setMainView(MainView mv) {
        topui = mv;
        pane = new JTextPane();
        pane.setEditable(false);
        showEntries(entries);
        JScrollPane sp = new JScrollPane(pane);
        sp.setName(name);
        mv.getTabView().addTab(this, name, sp);
    }

    /**
     * Shows the entries containing key (case-insensitive); with a replacement
     * the key is replaced in those entries.
     */
    @Override
    public void search(String key, String replace) {
        // Lower-casing with the root locale gives a case-insensitive substring match; an empty key
        // matches every entry.
        String k = key.toLowerCase(Locale.ROOT);
        ArrayList<String> hits = new ArrayList<>();
        for (int i = 0; i < entries.size(); i++) {
            String e = entries.get(i);
            if (e.toLowerCase(Locale.ROOT).contains(k)) {
                if (replace != null) {
                    // The key is quoted so it is matched literally, with (?iu) making the match
                    // case-insensitive for Unicode. The replacement is quoted so $ and \ are
                    // inserted literally. Example: key "Cat" with replacement "dog" turns
                    // "cat\tKatze" into "dog\tKatze". The change stays in memory until
                    // saveResource.
                    e = e.replaceAll("(?iu)" + java.util.regex.Pattern.quote(key),
                            java.util.regex.Matcher.quoteReplacement(replace));
                    entries.set(i, e);
                }
                hits.add(e);
            }
        }
        showEntries(hits);
        if (topui != null) {
            topui.getTabView().selectGlossaryTab(this);
        }
    }

    @Override
    public void saveResource() {
        ArrayList<String> lines = new ArrayList<>();
        // The header is re-joined with the separator to form the first line, followed by the
        // entries in list order.
        lines.add(String.join(getKeyEntrySeparator(), header));
        lines.addAll(entries);
        try {
            // Files.write replaces the file's contents and ends each line with the platform line
            // separator; no byte-order mark is written.
            Files.write(new File(location).toPath(), lines, StandardCharsets.UTF_8);
            saved = true;
        } catch (IOException ex) {
            saved = false;
            if (topui != null) {
                topui.showMelbetixMessageDialog(ex.getMessage());
            }
        }
    }

    @Override
    public void saveAsResource() {
        JFileChooser fc = new JFileChooser(new File(location).getParentFile());
        if (fc.showSaveDialog(topui) == JFileChooser.APPROVE_OPTION) {
            String old = location;
            location = fc.getSelectedFile().getPath();
            saveResource();
            // After a failed write the resource keeps pointing at the file it had before.
            if (!saved) {
                location = old;
            }
        }
    }

    @Override
    public void closeResource() {
        if (topui != null) {
            // Only removes this resource from the loader's lists by infoPath; nothing is saved
            // here.
            topui.getResourceLoader().getResourceLoaderList().remove(infoPath);
            topui.getResourceLoader().removeLastSessionResource(infoPath);
        }
    }

    @Override
    public String getInfoPath() {
        return infoPath;
    }

    @Override
    public String getLocation() {
        return location;
    }
}
