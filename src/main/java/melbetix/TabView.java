/*
 * Shows the program's open views as tabs along the bottom of a tabbed pane and links each tab to
 * the object it displays. addTab stores that object in one of two places. If the tab's component
 * is a JComponent, it goes in that component's "resource" client property. Otherwise it goes in a
 * client property of the pane, keyed by the tab's full name, which is also kept as the tab's
 * tooltip. The lookup and removal methods read it back along the same two paths. The pane is added
 * to this panel when the first tab arrives and removed when the last one goes.
 */
package melbetix;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JTabbedPane;

import org.kordamp.ikonli.materialdesign.MaterialDesign;
import org.kordamp.ikonli.swing.FontIcon;

import melbetix.ai.chatgpt.ChatGPT;
import melbetix.browser.WebResourceFX;
import melbetix.translatables.TextDocument;
import melbetix.ui.Colors;
import melbetix.ui.GridPanel;

public class TabView extends GridPanel {
    /**
     * Owning view; only its main panel background colour is read here.
     */
    private MainView topui;

    private JTabbedPane jTab; 

    TabView(MainView topui) {
        this.topui = topui;

        setOpaque(true);

        setGrid(AppPreferences.backGrid);

        // A background preference of zero leaves the panel's default background in place.
        if (AppPreferences.background != 0) {
            setBackground(topui.getMainPanelBackgroundColor());
        }       

        setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));    
        
        initComponents();
    }

    private void initComponents() {        
        
        setLayout(new BorderLayout());

        jTab = new JTabbedPane();      
        jTab.setBackground(topui.getMainPanelBackgroundColor());
        jTab.setTabPlacement(JTabbedPane.BOTTOM);
        // The preference sets only the starting layout policy; a double-click on the tab area
        // switches it later.
        if (AppPreferences.wrapTabs) {
            jTab.setTabLayoutPolicy(JTabbedPane.WRAP_TAB_LAYOUT);
        } else  jTab.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
        
        jTab.addMouseListener(new MouseAdapter() { 
            @Override
            public void mouseClicked(MouseEvent me) {
                // A double-click flips between scroll and wrap layout, so the same gesture undoes
                // itself.
                if(me.getClickCount() == 2) {           
                    int i = jTab.getTabLayoutPolicy();
                    if (i == JTabbedPane.SCROLL_TAB_LAYOUT) {
                        jTab.setTabLayoutPolicy(JTabbedPane.WRAP_TAB_LAYOUT);
                    } else jTab.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
                }
            }
        
            @Override       
            public void mousePressed(MouseEvent evt) {
                if (evt.isPopupTrigger()) {
                    int x = evt.getX();
                    int y = evt.getY();
                    jTab.indexAtLocation(x, y);
                }
            }
            @Override       
            public void mouseReleased(MouseEvent evt) {
                if (evt.isPopupTrigger()) {
                    int x = evt.getX();
                    int y = evt.getY();
                    jTab.indexAtLocation(x, y);
                }
            }       
        });
        
    } 

    public JTabbedPane getTabbedPane() {
        return jTab;
    }

    public int getTabCount() {
        return jTab.getTabCount();
    }

    /**
     * Adds a tab titled by name and attaches res to it. It then picks the selected tab and sets an
     * icon chosen by the runtime type of res. This method and both removeTab methods synchronize
     * on this view's monitor.
     */
    public synchronized void addTab(Object res, String name,  Component comp) {
        // A clash with an existing component name or tooltip gets a single asterisk appended, and
        // the new name is not checked again.
        if (indexOfTab(name) != -1) name += "*";

        // A null or non-JComponent tab falls back to the pane-level property keyed by name, which
        // the lookups find through the tooltip.
        if (comp != null && comp instanceof JComponent) {
            JComponent jcomp = (JComponent) comp;
            jcomp.putClientProperty("resource", res);
        } else jTab.putClientProperty(name, res);  

        String title = name;
        // Only the visible title is shortened; a 60-character name becomes its first 50 characters
        // plus "...", 53 in all, while the tooltip keeps the full name.
        if (title.length() > 50) title = title.substring(0, 50) + "...";
        boolean grid = false;

        Color col;
        // This colour is used only for the History icon; other icons use the theme icon colour.
        if (AppPreferences.operatingSystem == 1) col = Color.BLACK;
        else col = Colors.getIconsColor();
        // Target and source views are shown as their own tab component in place of the comp
        // argument.
        if (res instanceof TargetView) {
            comp = (TargetView) res;
            jTab.addTab(title, null, comp, name);   
        } else if (res instanceof SourceView) {
            comp = (SourceView) res;
            jTab.addTab(title, null, comp, name);
        } else if (name.equals("History")) {
            FontIcon ficon = FontIcon.of(MaterialDesign.MDI_HISTORY, 
                AppPreferences.toolBarButtonsFontSize, col);
            jTab.insertTab(title, ficon, comp, name, 0);
            grid = true;
        } else jTab.addTab(title, null, comp, name); 
        
        int tcount = jTab.getTabCount();
        // The pane joins the panel only with its first tab, matching its removal when the count
        // drops back to zero.
        if (tcount == 1) add(jTab, BorderLayout.CENTER);
        // A newly appended tab is last and is selected; the History tab sits at index 0, so that
        // index is selected instead.
        if (!grid) jTab.setSelectedIndex(tcount-1);
        else jTab.setSelectedIndex(0);

        // Icons are set on the last index, where appended tabs land.
        if (res instanceof TextDocument) {
            FontIcon ficon = FontIcon.of(MaterialDesign.MDI_FILE_DOCUMENT, 
                AppPreferences.toolBarButtonsFontSize, Colors.getIconsColor());
            jTab.setIconAt(tcount-1, ficon);
        }
        else if (res instanceof Resource) {
            // Web resources get an icon only when one of the two flags is set; otherwise they keep
            // no icon.
            if (res instanceof WebResourceFX) {
                WebResourceFX fxres = (WebResourceFX) res;
                if (fxres.isMTWebResource() || fxres.isQAWebResource()) {
                    FontIcon ficon = FontIcon.of(MaterialDesign.MDI_TRANSLATE, 
                        AppPreferences.toolBarButtonsFontSize, Colors.getIconsColor());
                    jTab.setIconAt(tcount-1, ficon);
                }
            } else if (res instanceof TextResource) {
                TextResource tres = (TextResource) res;
                if (tres.isShowingStatistics()) {
                    FontIcon ficon = FontIcon.of(MaterialDesign.MDI_CHART_BAR, 
                        AppPreferences.toolBarButtonsFontSize, Colors.getIconsColor());
                    jTab.setIconAt(tcount-1, ficon);
                } else if (tres.isDocumentNote()) {
                    FontIcon ficon = FontIcon.of(MaterialDesign.MDI_COMMENT, 
                        AppPreferences.toolBarButtonsFontSize, Colors.getIconsColor());
                    jTab.setIconAt(tcount-1, ficon);
                } else if (name.equals("DST")) { 
                    FontIcon ficon = FontIcon.of(MaterialDesign.MDI_BINOCULARS, 
                        AppPreferences.toolBarButtonsFontSize, Colors.getIconsColor());
                    jTab.setIconAt(tcount-1, ficon);  
                }
                else { 
                    FontIcon ficon = FontIcon.of(MaterialDesign.MDI_WEB, 
                        AppPreferences.toolBarButtonsFontSize, Colors.getIconsColor());
                    jTab.setIconAt(tcount-1, ficon);
                }
            } else if (res instanceof GlossaryResource) {
                FontIcon ficon = FontIcon.of(MaterialDesign.MDI_PENCIL, 
                    AppPreferences.toolBarButtonsFontSize, Colors.getIconsColor());
                jTab.setIconAt(tcount-1, ficon);
            }  else if (res instanceof ChatGPT) {
                FontIcon ficon = FontIcon.of(MaterialDesign.MDI_MESSAGE_TEXT, 
                    AppPreferences.toolBarButtonsFontSize, Colors.getIconsColor());
                jTab.setIconAt(tcount-1, ficon);
            } else { 
                FontIcon ficon = FontIcon.of(MaterialDesign.MDI_WEB, 
                    AppPreferences.toolBarButtonsFontSize, Colors.getIconsColor());
                jTab.setIconAt(tcount-1, ficon);
            }
        }
    }

    /**
     * Removes the tab found by name and clears the pane-level property stored under that same
     * name.
     */
    public synchronized void removeTab(String name) {
        int index = indexOfTab(name);
        if (index == -1) return;
        jTab.putClientProperty(name, null);
        jTab.removeTabAt(index);
        index = jTab.getTabCount();
        if (index == 0) {
            remove(jTab);
            repaint();
        }
    }

    /**
     * The tab is found by id, but the pane-level property cleared is the one keyed by name, so the
     * two may differ.
     */
    public synchronized void removeTab(String id, String name) {
        int index = indexOfTab(id);
        if (index == -1) return;
        jTab.putClientProperty(name, null);
        jTab.removeTabAt(index);
        index = jTab.getTabCount();
        if (index == 0) {
            remove(jTab);
            repaint();
        }
    }

    public void removeCurrentTab() {  
        int index = jTab.getSelectedIndex();
        if (index == -1) return;
        // Only a tab without a component kept its resource on the pane, keyed by the tooltip, so
        // only then is that entry cleared.
        if (jTab.getSelectedComponent() == null) {
            String title = jTab.getToolTipTextAt(index);
            jTab.putClientProperty(title, null);
        }
        jTab.removeTabAt(index);
        index = jTab.getTabCount();
        if (index == 0) {
            remove(jTab);
            repaint();
        }
    }

    public boolean tabExists(String name) {
        if (indexOfTab(name) != -1) return true;
        else return false;
    }

    /**
     * Returns the first tab whose component name equals name. If there is none, it returns the
     * first tab whose tooltip equals name, and -1 when neither matches or name is null.
     */
    private int indexOfTab(String name) {   
        int ind = -1;
        int c = jTab.getTabCount();
        if (c > 0 && name != null) {
            for (int i=0; i<c; i++) {
                Component comp = jTab.getComponentAt(i);
                if (comp != null) {
                    String id = comp.getName();
                    if (id != null && id.equals(name)) {
                        ind = i;
                        break;
                    }
                }
            }
            if (ind == -1) { 
                for (int i=0; i<c; i++) {
                    String string = jTab.getToolTipTextAt(i);
                    if (string != null && string.equals(name)) {
                        ind = i;
                        break;
                    }
                }
            }
        }
        return ind;
    }

    public boolean selectTab(String name) {
        int i;
        if ((i=indexOfTab(name)) != -1) {
            jTab.setSelectedIndex(i);
            return true;
        } else return false;
    }


    /**
     * Renames the selected tab. A pane-level resource entry is moved from the old tooltip key to
     * the new name so lookups keep finding it.
     */
    public void setCurrentName(String name) {
        int index = jTab.getSelectedIndex();
        if (index == -1) return;
        String title = jTab.getToolTipTextAt(index);
        Component comp = jTab.getSelectedComponent();
        if (comp == null || !(comp instanceof JComponent)) {
            Object o = jTab.getClientProperty(title);
            jTab.putClientProperty(title, null);
            jTab.putClientProperty(name, o);
        }    
        title = name;
        // Titles here are cut at 40 characters, not the 50 used by addTab; a 45-character name
        // shows its first 40 plus "...".
        if (title.length() > 40) title = title.substring(0, 40) + "...";
        
        jTab.setTitleAt(index, title);
        jTab.setToolTipTextAt(index, name);
        jTab.repaint();
    }

    /**
     * Gives the full tab name from the tooltip, or an empty string when no tab is selected.
     */
    public String getCurrentName() {
        int ind = jTab.getSelectedIndex();
        if (ind != -1) {
            return jTab.getToolTipTextAt(ind);
        } else return("");
    }

    public Component getCurrentWindow() {
        JComponent comp = (JComponent) jTab.getSelectedComponent();
        return comp;      
    }

    /**
     * Returns null when nothing is selected or the attached object is not a Resource.
     */
    public Resource getCurrentResource() {
        Resource res = null;	    
        int index = jTab.getSelectedIndex();
        if (index == -1) return null;
        Component comp = jTab.getSelectedComponent();
        if (comp != null && comp instanceof JComponent) {
            JComponent jcomp = (JComponent) comp;
            Object o = jcomp.getClientProperty("resource");
            if (o != null && o instanceof Resource) {
                res = (Resource) o;
            }
        } else {
            String title = jTab.getToolTipTextAt(index);
            Object o = jTab.getClientProperty(title);
            if (o != null && o instanceof Resource) {
                res = (Resource) o;
            }	
        }
        
        return res;
    }

    /**
     * Same two-path lookup as getCurrentResource, but for a given index; the index must be within
     * the tab count.
     */
    public Resource getResourceAtIndex(int index) {
        Resource res = null;	    
        Component comp = jTab.getComponentAt(index);
        if (comp != null && comp instanceof JComponent) {
            JComponent jcomp = (JComponent) comp;
            Object o = jcomp.getClientProperty("resource");
            if (o != null && o instanceof Resource) {
                res = (Resource) o;
            }
        } else {
            String title = jTab.getToolTipTextAt(index);
            Object o = jTab.getClientProperty(title);
            if (o != null && o instanceof Resource) {
                res = (Resource) o;
            }	
        }  
        return res;
    }

    public void selectGlossaryTab(DictionaryResource glossary) {
        Resource r = getCurrentResource();
        // Stays put when any dictionary resource is already showing, even if it is not the one
        // passed in.
        if (r != null && (r instanceof DictionaryResource)) return;
        int count = jTab.getTabCount();
        for (int i=0; i<count; i++) {
            if (isGlossaryAtIndex(glossary, i)) {
                jTab.setSelectedIndex(i);
                break;
            }
        }
    }

    /**
     * Selects the first tab whose resource equals the given one, matched with equals; if none
     * matches, selection is unchanged.
     */
    public void selectResourceTab(Resource resource) {
        Resource r = getCurrentResource();
        if (r != null && r.equals(resource)) return;
        int count = jTab.getTabCount();
        for (int i=0; i<count; i++) {
            r = getResourceAtIndex(i);
            if (r != null && r.equals(resource)) {
                jTab.setSelectedIndex(i);
                break;
            }
        }
    }	

    /**
     * True only when the tab at index holds a DictionaryResource equal to g, found by the same
     * two-path lookup.
     */
    public boolean isGlossaryAtIndex(DictionaryResource g, int index) {
        DictionaryResource gr = null;	    
        Component comp = jTab.getComponentAt(index);
        if (comp != null && comp instanceof JComponent) {
            JComponent jcomp = (JComponent) comp;
            Object o = jcomp.getClientProperty("resource");
            if (o != null && o instanceof DictionaryResource) {
                gr = (DictionaryResource) o;
                if (gr.equals(g)) return true;
            }
        } else {
            String title = jTab.getToolTipTextAt(index);
            Object o = jTab.getClientProperty(title);
            if (o != null && o instanceof DictionaryResource) {
                gr = (DictionaryResource) o;
                if (gr.equals(g)) return true;
            }	
        }
        return false;

    }
}
