/*
 * Opens resources from .res descriptor paths and keeps five recent-path lists in the preferences
 * store. Each list is read from a newline-joined preference string when the loader is constructed.
 * The lists are updated in memory by addRecent as resources and projects open. They are written
 * back only when the matching setLast...String method is called. setTopUI must be called before
 * loadServices or prepareResources, because both reach the resource view and the menu bar through
 * the main view.
 */
package melbetix;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JMenuBar;

import melbetix.ai.chatgpt.AssistantView;
import melbetix.browser.WebResourceFX;

/**
 * Opens resources from their .res descriptors, keeps the recent lists and
 * starts the services chosen in the preferences.
 */
public class ResourceLoader {

    /**
     * Upper bound on each recent list; addRecent drops any entry pushed past this size.
     */
    private static final int MAX_RECENT = 10;

    private MainView topui;
    /**
     * Paths of every descriptor opened in this run, kept without duplicates and, unlike the recent
     * lists, without a size limit.
     */
    private List resourceLoaderList = new ArrayList();
    private List documentLoaderList = new ArrayList();
    /**
     * Filled from the preferences at construction; a missing or empty key yields an empty list.
     */
    private List lastResources = readList("lastResources");
    private List lastGlossaries = readList("lastGlossaries");
    private List lastProjects = readList("lastProjects");
    private List lastSessionResources = readList("lastSessionResources");
    private List lastProjectTemplates = readList("lastProjectTemplates");

    public ResourceLoader() {
    }

    public void setTopUI(MainView topui) {
        this.topui = topui;
    }

    /**
     * Starts ProZ.com (if chosen), then the AI service chosen last, and adds
     * the AI assistant menu to the menu bar.
     */
    public void loadServices() {
        ResourceView rview = topui.getResourceView();
        // Zero means no such service was chosen, so none is started; the AI service below is set
        // unconditionally.
        if (AppPreferences.webServiceProz != 0) {
            rview.setProzService(AppPreferences.webServiceProz);
        }
        rview.setAIService(AppPreferences.aiService);

        JMenuBar menuBar = topui.getMainMenubar();
        // Inserts the assistant menu just before the last menu, e.g. with 5 menus at index 4; an
        // empty menu bar clamps the index to 0.
        menuBar.add(new AssistantView(topui).getMenu(), Math.max(0, menuBar.getMenuCount() - 1));
        menuBar.revalidate();
    }

    /**
     * Opens the resource described by a .res file: a glossary for files under
     * a "Glossaries" folder, otherwise a web resource.
     */
    public void prepareResources(String path) {
        ResourceView rview = topui.getResourceView();
        try {
            ResourceInfo ri = new ResourceInfo(path);
            File info = new File(path);
            // Cuts the last four characters, the ".res" extension, so "Legal.res" gives the name
            // "Legal".
            String name = info.getName().substring(0, info.getName().length() - 4);
            File parent = info.getAbsoluteFile().getParentFile();
            boolean glossary = false;
            // Walks every ancestor folder, so a descriptor anywhere below a folder named exactly
            // "Glossaries" counts as a glossary.
            for (File f = parent; f != null; f = f.getParentFile()) {
                glossary |= f.getName().equals("Glossaries");
            }
            if (glossary) {
                String address = ri.getResourceAddress();
                // Without an address the data file defaults to the name plus ".txt"; a relative
                // path is resolved against the descriptor's folder, so Glossaries/Legal.res with
                // no address gives Glossaries/Legal.txt.
                File data = new File(address == null ? name + ".txt" : address);
                if (!data.isAbsolute()) {
                    data = new File(parent, data.getPath());
                }
                GlossaryResource g = new GlossaryResource(data.getPath(), name, path);
                g.setMainView(topui);
                rview.addGlossary(g);
                addRecent(lastGlossaries, path);
            } else {
                WebResourceFX wr = new WebResourceFX(ri);
                wr.setMainView(topui);
                rview.addWebResource(wr);
                // The most recently opened web resource always becomes the default.
                rview.setDefaultResource(wr);
                addRecent(lastResources, path);
            }
            if (!resourceLoaderList.contains(path)) {
                resourceLoaderList.add(path);
            }
            addRecent(lastSessionResources, path);
        } catch (Exception ex) {
            topui.showMelbetixMessageDialog(ex.getMessage());
        }
    }

    public List getResourceLoaderList() {
        return resourceLoaderList;
    }

    public List getDocumentLoaderList() {
        return documentLoaderList;
    }

    /** A new session starts: its resources are recorded from now on. */
    public void createLastSessionResourcesList() {
        lastSessionResources = new ArrayList();
    }

    public void removeLastSessionResource(String infoPath) {
        lastSessionResources.remove(infoPath);
    }

    public void addProject(String path) {
        addRecent(lastProjects, path);
    }

    public void setLastResourcesString() {
        writeList("lastResources", lastResources);
    }

    public void setLastGlossariesString() {
        writeList("lastGlossaries", lastGlossaries);
    }

    public void setLastProjectsString() {
        writeList("lastProjects", lastProjects);
    }

    public void setLastSessionResourcesString() {
        writeList("lastSessionResources", lastSessionResources);
    }

    public void setLastProjectTemplatesString() {
        writeList("lastProjectTemplates", lastProjectTemplates);
    }

    /**
     * Moves the path to the front and removes an earlier copy, so each path appears once. For
     * example, a new path added to a full list of ten grows it to eleven, and the entry at index
     * 10, the oldest, is removed.
     */
    private void addRecent(List list, String path) {
        list.remove(path);
        list.add(0, path);
        if (list.size() > MAX_RECENT) {
            list.remove(MAX_RECENT);
        }
    }

    private static List readList(String key) {
        String s = AppPreferences.getPreferences().get(key, "");
        List list = new ArrayList();
        if (s.length() > 0) {
            // Splits on newlines, the inverse of the join in writeList.
            list.addAll(Arrays.asList(s.split("\n")));
        }
        return list;
    }

    private static void writeList(String key, List list) {
        Preferences prefs = AppPreferences.getPreferences();
        // An empty list is stored as an empty string, which readList turns back into an empty
        // list.
        prefs.put(key, String.join("\n", list));
    }
}
