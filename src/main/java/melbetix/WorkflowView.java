/*
 * A panel holding a toolbar and owning the WorkflowManager, through which it offers segment
 * actions: starting and advancing, adding glossary terms and non-translatable fragments, splitting
 * a segment at the caret, and export-completion dialogs. start, next and add queue their work with
 * SwingUtilities.invokeLater, so it runs on the event thread after the current event; autoNext and
 * autoAINext call the manager directly. Splitting temporarily overrides the global gridView
 * preference and the Workflow's noLookup flag, and restores both on success and on exception.
 */
package melbetix;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 *
 * The class contains main logic methods and UI
 */
public class WorkflowView extends javax.swing.JPanel {
    
    private MainView topui;
    private javax.swing.JToolBar transBar;
    private WorkflowManager manager;

    /**
     * Constructor
     *
     * @param parent parent element
     */
    WorkflowView(MainView parent) {
        topui = parent;
        setLayout(new java.awt.BorderLayout());
        transBar = new javax.swing.JToolBar();
        
        add(transBar, java.awt.BorderLayout.NORTH);

        // The manager receives the same MainView and reaches the session view and project through
        // it.
        manager = new WorkflowManager(parent);
    }

    /**
     * Starts the workflow (cursor goes to the first segment)
     */
    public void start() {
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                // An existing Workflow is advanced one segment without saving; otherwise a new one
                // is started.
                Workflow proc = manager.getWorkflow();
                if (proc != null) {
                    manager.nextSegment(false, 0, false);
                } else {
                    manager.start();
                }
            }
        });
    }

    public void next(final int mask) {
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                manager.nextSegment(false, mask, false);
            }
        });
    }
    
    /**
     * Runs on the caller's thread, unlike next, and without saving.
     */
    public void autoNext() {
        manager.nextSegment(false, 0, false);
    }
     
    public void autoAINext() {
        Workflow process = manager.getWorkflow();
        if (process != null){
            int pos = process.getCurrentPosition();
            // Advances only when a Workflow exists and has a current position; at -1 nothing
            // happens, whereas autoNext would fall back to reviewNext in the manager.
            if (pos != -1){
                manager.nextSegment(false, 0, false);
            }
        }
    }

    public void add(final int mask, final boolean jump) {
        SwingUtilities.invokeLater(new Runnable() {
            
            @Override
            public void run() {
                // Only sets skipTranslatedJump; this method does not clear it.
                if (jump) {
                    AppPreferences.skipTranslatedJump = true;
                }
                // save is true here, so this step counts toward autosave.
                manager.nextSegment(true, mask, false);
            }
        });
    }
    
    public void addEntryToGlossary(String key, String entry) {
        topui.getResourceView().addTermToGlossaries(key, entry);
    }
    
    public void addToPlaceables() {
        Workflow flow = getWorkflowManager().getWorkflow();
        if (flow == null) {
            return;
        }
        
        // The dialog is prefilled from the source selection, else the target selection, else an
        // empty string.
        String s = topui.getSourcePane().getSelectedText();
        if (s == null) {
            s = topui.getTargetPane().getSelectedText();
            if (s == null) {
                s = "";
            }
        }
        Object o = JOptionPane.showInputDialog(topui, null,
                ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("NON-TRANSLATABLE FRAGMENTS"),
                JOptionPane.PLAIN_MESSAGE,
                null, null, s);
        // Cancel yields null and whitespace-only input is ignored; otherwise the untrimmed text is
        // stored.
        if (o != null) {
            s = o.toString();
            if (s.trim().length() > 0) {
                flow.addStringToPlaceables(s);
            }            
        }
    }

    /**
     * Gets the WorkflowManager object
     * @return the workflow manager
     */
    public WorkflowManager getWorkflowManager() {
        return manager;
    }
      
    /**
     * Splits the segment into two and copies the text after the cursor into the next translation unit.
     * Runs for both the source and target panes of the translation segment.
     */
    public void splitTU() {
        Workflow proc = manager.getWorkflow();
        if (proc != null) {
            int pos = proc.getCurrentPosition();
            
            // At position -1 there is no current Workflow segment to split.
            if (pos == -1) {
                return;
            }
            
            // The saved gridView is restored on both the normal and the exception path; it stays
            // -1 during the move between segments.
            int i = AppPreferences.gridView;
            
            try {
                AppPreferences.gridView = -1;
                // Each caret position cuts its text to the part before the cursor; a caret beyond
                // the text length makes substring throw, which the catch below reports.
                int scaret = topui.getSourcePane().getCaretPosition();
                int tcaret = topui.getTargetPane().getCaretPosition();
                
                String source = proc.getSource();
                
                source = source.substring(0, scaret);
                String target = proc.getTarget();
                target = target.substring(0, tcaret);
                
                // The cut prefixes become split positions before the Workflow moves, because its
                // source and target change during the move.
                scaret = XMLHelper.getSplitPosition(source);
                tcaret = XMLHelper.getSplitPosition(target);
                
                // The Workflow steps forward and reviewPrevious steps back, with noLookup set; the
                // texts read after that round trip are used to map the stored split positions
                // through setSplitPosition.
                proc.noLookup = true;
                proc.nextSegment();
                manager.reviewPrevious();
                source = proc.getSource();
                target = proc.getTarget();
                scaret = XMLHelper.setSplitPosition(source, scaret);
                tcaret = XMLHelper.setSplitPosition(target, tcaret);
                
                Project project = topui.getSessionView().getProject();
                
                // Both overrides are restored before the project performs the split.
                AppPreferences.gridView = i;
                
                proc.noLookup = false;
                if (project != null) {
                    project.splitSegment(scaret, tcaret);
                }
                
                // With automatic matching on, resetLookup is set once the split is done.
                if (AppPreferences.automaticMatching) {
                    proc.resetLookup = true;
                }
            } catch (Exception e) {
                Logger.getLogger(WorkflowView.class.getName()).log(Level.SEVERE, null, e);
                AppPreferences.gridView = i;
                proc.noLookup = false;
                JOptionPane.showMessageDialog(topui, ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("INTERNAL ERROR. TRY THIS SEGMENT AGAIN, PLEASE!"));
            }
        }
    }

    /**
     *
     * @param file - exported file
     */
    private void showExportCompleteDialog(File file) {
        // The three options occupy the YES, NO and CANCEL positions: the first opens the exported
        // file, the second its parent folder, and OK or closing the dialog does nothing.
        String[] options = {ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("OPEN DOCUMENT"),
            ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("OPEN FOLDER"),
            ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("OK")};
        int i = JOptionPane.showOptionDialog(topui, ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("EXPORT COMPLETED"),
                "Coffee time!", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE, null, options,
                ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("OK"));
        if (i == JOptionPane.YES_OPTION) {
            try {
                Desktop.getDesktop().open(file);
            } catch (IOException ex) {
                Logger.getLogger(WorkflowView.class.getName()).log(Level.SEVERE, null, ex);
            }
        } else if (i == JOptionPane.NO_OPTION) {
            try {
                Desktop.getDesktop().open(file.getParentFile());
            } catch (IOException ex) {
                Logger.getLogger(WorkflowView.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     *
     * @param file - exported project folder
     */
    void showProjectExportCompleteDialog(File file) {
        // Only the first option, in the YES position, opens the folder; OK or closing the dialog
        // does nothing.
        String[] options = {ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("OPEN FOLDER"),
            ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("OK")};
        int i = JOptionPane.showOptionDialog(topui, ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("EXPORT COMPLETED"),
                "Coffee time!", JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, null, options,
                ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("OK"));
        if (i == JOptionPane.YES_OPTION) {
            try {
                Desktop.getDesktop().open(file);
            } catch (IOException ex) {
                Logger.getLogger(WorkflowView.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
}
