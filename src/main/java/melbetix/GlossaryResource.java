/*
 * Adds a map from the lower-cased source term to entry indexes, which search uses for exact
 * lookups before falling back to the inherited substring search. updateTerm, a replacing search
 * and reloadGlossary each rebuild that map after changing entries. The static totalEntriesLoaded
 * adds up the entry counts of loaded glossaries; each load adds its count, and reloadGlossary
 * subtracts the old count first. nontranslatablesOnly is recomputed on each load, and
 * closeResource also removes the glossary from the resource view.
 */
package melbetix;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.JTextPane;

/**
 * A glossary: tab-separated term file (see DictionaryResource). An entry with a
 * single field starting with '!' is a non-translatable.
 */
public class GlossaryResource extends DictionaryResource {

    /**
     * Shared by all instances and decreased only by reloadGlossary before it counts the entries
     * again.
     */
    public static int totalEntriesLoaded = 0;
    public static boolean trialMessageDisplayed = false;

    /**
     * Counts the entries added since the last successful save or reload; deletions do not lower
     * it.
     */
    public int newEntryIndex = 0;
    public boolean nontranslatablesOnly = false;
    /**
     * Set and read only through setBlocked and isBlocked.
     */
    private boolean blocked = false;
    /**
     * One source term can map to several indexes, so duplicate source terms keep every entry.
     */
    private HashMap<String, List<Integer>> sourceMap = new HashMap<>();

    public GlossaryResource(String location, String name, String infoPath) throws IOException {
        super(location, name, infoPath);
        // The sourceMap initialiser has already run by this point, because field initialisers run
        // after the superclass constructor returns.
        loaded();
    }

    private void loaded() {
        totalEntriesLoaded += entries.size();
        // Example: the entries "!Foo" and "!Bar" give true, adding "cat\tKatze" gives false, and
        // an empty file gives false.
        nontranslatablesOnly = !entries.isEmpty();
        for (String e : entries) {
            if (!e.startsWith("!") || e.contains(getKeyEntrySeparator())) {
                nontranslatablesOnly = false;
                break;
            }
        }
        addToSourceMap();
    }

    public String getName() {
        return name;
    }

    public boolean isReadOnly() {
        File f = new File(location);
        // A file that does not exist yet counts as writable.
        return f.exists() && !f.canWrite();
    }

    public boolean isBlocked() {
        return blocked;
    }

    public void setBlocked(boolean b) {
        blocked = b;
    }

    public JTextPane getGlossaryPane() {
        return pane;
    }

    /** Re-indexes the entries by their lower-cased source term. */
    public void addToSourceMap() {
        sourceMap.clear();
        for (int i = 0; i < entries.size(); i++) {
            // The limit of 2 keeps only the text before the first tab; an entry without a tab is
            // keyed by the whole line, e.g. "!Foo" under "!foo".
            String src = entries.get(i).split(getKeyEntrySeparator(), 2)[0].trim().toLowerCase(Locale.ROOT);
            sourceMap.computeIfAbsent(src, k -> new ArrayList<>()).add(i);
        }
    }

    public void addDirectEntry(String key, String entry) {
        // Always appended as a new entry, even if the source term already exists.
        updateTerm(key.trim() + getKeyEntrySeparator() + entry.trim(), -1, true);
    }

    /** Adds source and target; extra fields go to the header columns named by the map keys. */
    public void updateDictionary(String source, String target, Map extraFields) {
        // Map keys become new columns only when the static flag is set; otherwise values whose
        // keys are not already columns are dropped.
        if (multilingualTermAddition && extraFields != null) {
            for (Object k : extraFields.keySet()) {
                if (!header.contains(k)) {
                    header.add(k);
                }
            }
        }
        StringBuilder sb = new StringBuilder(source.trim()).append(getKeyEntrySeparator()).append(target.trim());
        // Columns from index 2 on are filled in header order, with an empty field for each missing
        // value so every entry has as many fields as the header. Example: header [en, de, note]
        // and map {note: "x"} give "cat\tKatze\tx".
        for (int i = 2; i < header.size(); i++) {
            Object v = extraFields == null ? null : extraFields.get(header.get(i));
            sb.append(getKeyEntrySeparator()).append(v == null ? "" : v.toString().trim());
        }
        updateTerm(sb.toString(), -1, true);
    }

    /** Replaces the entry at index, deletes it (newEntry null) or adds a new one. */
    public void updateTerm(String newEntry, int index, boolean isNewTerm) {
        if (newEntry == null) {
            // An out-of-range index makes the deletion a no-op.
            if (index >= 0 && index < entries.size()) {
                entries.remove(index);
            }
        } else if (isNewTerm || index < 0 || index >= entries.size()) {
            entries.add(newEntry);
            newEntryIndex++;
        } else {
            entries.set(index, newEntry);
        }
        // Rebuilt on every change because a removal shifts the indexes of all later entries.
        addToSourceMap();
        showEntries(entries);
    }

    @Override
    public void search(String key, String replace) {
        // The exact lookup is used only for a plain search; a replacing search always takes the
        // substring path.
        List<Integer> exact = replace == null ? sourceMap.get(key.trim().toLowerCase(Locale.ROOT)) : null;
        // Example: key " Cat " looks up "cat" and shows only entries whose source term is "cat";
        // if there is none, the substring search over whole entries runs instead.
        if (exact != null) {
            ArrayList<String> hits = new ArrayList<>();
            for (int i : exact) {
                hits.add(entries.get(i));
            }
            showEntries(hits);
            if (topui != null) {
                topui.getTabView().selectGlossaryTab(this);
            }
        } else {
            super.search(key, replace);
            if (replace != null) {
                // A replacement may change source terms, so the map is rebuilt.
                addToSourceMap();
            }
        }
    }

    @Override
    public void saveResource() {
        super.saveResource();
        // The counter is reset only when the file was actually written.
        if (saved) {
            newEntryIndex = 0;
        }
    }

    public void reloadGlossary() {
        // The old count is subtracted before loaded adds the new one. If load fails, the entries
        // are unchanged and the same count is added back.
        totalEntriesLoaded -= entries.size();
        try {
            load();
        } catch (IOException ex) {
            if (topui != null) {
                topui.showMelbetixMessageDialog(ex.getMessage());
            }
        }
        newEntryIndex = 0;
        loaded();
        showEntries(entries);
    }

    @Override
    public void closeResource() {
        super.closeResource();
        if (topui != null) {
            // Runs after the base class has removed the glossary from the loader's lists.
            topui.getResourceView().removeGlossary(this);
        }
    }
}
