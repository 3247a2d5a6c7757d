/*
 * Runs automatic segmentation for a project, either on its current translatable document or on
 * each file listed in its XLIFF. For each file it finds the original document on disk, loads it
 * through DocumentChooser and hands it to a new Workflow. start() must succeed before the segment
 * separator is set, and automate() runs only in mode 0. Progress goes through one shared
 * ProgressMonitor, and every change is posted to the Swing event thread.
 */
package melbetix;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;

import melbetix.xliff.FileHeader;
import melbetix.xliff.Skeleton;
import melbetix.xliff.XLIFF;
import melbetix.xliff.XliffFile;

public class TranslatableHandler {   
    private MainView topui;
 
    private DocumentChooser chooser;

    /**
     * Created once with a range of 0 to 10 and no popup delay; autoSegmentation later resets the
     * range to the file count.
     */
    private ProgressMonitor pm;
 
    public TranslatableHandler(MainView topui) {
        this.topui = topui;
        chooser = new DocumentChooser(topui);

        pm = new ProgressMonitor(topui, ResourceBundle.getBundle("melbetix/Bundle", 
            AppPreferences.getUserLocale())
            .getString("AUTO-SEGMENTATION"), "", 0, 10);    
        pm.setMillisToPopup(0);
    }

    /**
     * Uses the project's already loaded translatable, and does nothing when there is none or when
     * Workflow.start() returns false.
     */
    public void autoSegmentationSingleFile(Project project) {
        Translatable translatable = project.getTranslatable();
        if (translatable != null) {
            Workflow process = new Workflow(topui);
            process.setTranslatable(translatable);
            boolean s = process.start();
            if (!s) return;
            XLIFF xliff = project.getXLIFF();
            if (xliff != null) {
                xliff.setSegmentSeparator(AppPreferences.segmentSeparator);
                int tmode = process.getMode();
                if (tmode == 0) process.automate();
            }
        }
    }

    /**
     * Returns at once when there is no XLIFF. A file is skipped if it is not an XliffFile, has no
     * header, has no location that can be found, or does not carry the Melbetix tool-id; the
     * progress value then jumps to k+1 at the next file that loads.
     */
    public void autoSegmentation(Project project) {
        
        XLIFF xliff = project.getXLIFF();
        if (xliff == null) return;

        List files = project.getProjectFiles();

        if (files != null) {
            initProgress(0, files.size(), "");
            for (int k=0; k<files.size(); k++) {
                Object object = files.get(k);
                if (!(object instanceof XliffFile)) continue;
                XliffFile file = (XliffFile) object;
                FileHeader h = file.getHeader();
                if (h == null) continue;
                String href = null;
                Skeleton sk = h.getSkeleton();
                // The skeleton's external-file href is preferred; the file's original attribute is
                // used when that href is missing or empty.
                if (sk != null) {
                    XMLElement exf = sk.getExternalFile();
                    if (exf != null) {
                        href = exf.getAttribute("href");
                    }
                }
                String zName = file.getAttribute("original");
                if (href == null || href.length() == 0) href = zName;
                if (href == null) continue;   

                File f = new File(href);
            
                String path = project.getProjectPath();
   
                // When the path does not exist, the code looks for the file by its bare name in
                // the project's directory. For example, project path /work/p/demo.xlf and href
                // /old/a.txt give /work/p/a.txt, and a file found there becomes the new skeleton
                // reference.
                if (!f.exists() && path != null) {
                    int fsep = path.lastIndexOf(AppPreferences.fs);
                    if (fsep != -1) {
                        String fdir = path.substring(0, fsep+1);
                        String fn = f.getName();
                        String sref = fdir + fn;
                        f = new File(sref);
                        if (f.exists()) h.setSkeletonReference(sref);
                        else {
                            // Second attempt: keep the part of href that starts at the project
                            // name without .xlf. For example, name demo.xlf and href
                            // /old/demo/src/a.txt give fdir + demo/src/a.txt.
                            String name = project.getName();
                            int j = name.indexOf(".xlf");
                            if (j != -1) {
                                String pname = name.substring(0, j); 
                                int i = href.lastIndexOf(pname);
                                if (i != -1) {
                                    sref = fdir + href.substring(i);
                          
                                    try {
                                        // The candidate becomes a file URL, with spaces escaped as
                                        // %20 and backslashes turned into forward slashes, so that
                                        // toURI() and File accept it. A malformed result is only
                                        // logged, and the file stays unresolved.
                                        Pattern p = Pattern.compile(" ", Pattern.LITERAL);
                                        sref =p.matcher(sref).replaceAll("%20");
                                        p = Pattern.compile("\\", Pattern.LITERAL);
                                        sref = p.matcher(sref).replaceAll("/");
  
                                        URL url = new URL("file:///" + sref);  
                                        f = new File(url.toURI());
                                        if (f.exists()) h.setSkeletonReference(f.getPath());
                                    } catch (MalformedURLException ex) {
                                        Logger.getLogger(TranslatableHandler.class.getName()).log(Level.SEVERE, null, ex);
                                    } catch (URISyntaxException ex) {
                                        Logger.getLogger(TranslatableHandler.class.getName()).log(Level.SEVERE, null, ex); 
                                    }
                                }
                            }
                        }
                    }              
                }
                boolean bilingual = false;
                if (file.getAttribute("filter:ImportTargetColumn") != null) bilingual = true;
                
                String tool = file.getAttribute("tool-id");
                // Only files whose tool-id equals Melbetix, ignoring case, are segmented. This
                // check comes after path resolution, so a skipped file may already have had its
                // skeleton reference changed.
                if (!"Melbetix".equalsIgnoreCase(tool)) continue;
                if (f.exists()) {
                    // The XLIFF is pointed at this file and its workflow is cleared before the
                    // document is loaded with the file's own attributes.
                    xliff.setCurrentFile(file); 
                    xliff.setWorkflow(null); 
                    project.setTitleForFile(file.getShortName());
                    String format = project.getXLIFF().getFormat();
                    Resource r = chooser.fileLoad(f, format, AppPreferences.en, null, file.getAttributes());
                    // Only a loaded resource that implements Translatable is segmented; the
                    // progress value is the file's 1-based index in the list.
                    if (r instanceof Translatable) {
                        updateProgress(k+1, f.getName());
                        Translatable translatable = (Translatable) r; 
                        Workflow process = new Workflow(topui);
                        process.setTranslatable(translatable);
                        boolean s = process.start();
                        if  (s) { 
                            xliff.setSegmentSeparator(AppPreferences.segmentSeparator);
                            int tmode = process.getMode();
                            if (tmode == 0) process.automate();
                        } 
                    }
                }
            }
            // Setting the progress to the maximum lets the ProgressMonitor close.
            updateProgress(files.size(), "");
        }
    }

    /**
     * Both helpers wrap the change in a Runnable posted with invokeLater, so the Swing
     * ProgressMonitor is changed only on the event thread, in the order the calls were made.
     */
    public void initProgress(int min, int max, String note) { 
        Runnable initProgress = new ProgressInit(min, max, note);
        SwingUtilities.invokeLater(initProgress);
    }

    public void updateProgress(int counter, String note) {
        Runnable updater = new ProgressUpdater(counter, note);
        SwingUtilities.invokeLater(updater);
    }

    private class ProgressUpdater implements Runnable {
        private int _value;
        private String _note;

        ProgressUpdater(int value, String note) {
            _value = value;
            _note = note;
        }

        @Override
        public void run() {
            pm.setProgress(_value);
            pm.setNote(_note);
        }
    }

    private class ProgressInit implements Runnable {
        private int min;
        private int max;
        private String note;

        ProgressInit(int min, int max, String note) {
            this.min = min;
            this.max = max;
            this.note = note;
        }

        @Override
        public void run() {
            pm.setMinimum(min);
            pm.setMaximum(max);
            pm.setNote(note);
        }
    }
}
