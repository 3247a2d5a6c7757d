/*
 * Opens documents as TextDocument resources, either through a Swing file chooser or directly from
 * a given file. It records the chosen file in a field and stores its folder and format name in
 * AppPreferences. The chooser path ends in the same fileOpen call that other callers can make
 * directly.
 */
package melbetix;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

import melbetix.translatables.TextDocument;

public class DocumentChooser {
    private String[] zipExtensions = {".kwd", ".pages", ".key", ".numbers"};
    private String[] ooExtensions = {".odt", ".ods", ".odp", ".odg", ".sxw"};
    private String[] msExtensions = {".docx", ".xlsx", ".pptx", ".docm", ".xlsm"};
    private MainView topui;
    private File file;

    public DocumentChooser(MainView topui) {
        this.topui = topui;
    }

    public void fileOpen() {
        FileFilters filters = new FileFilters();
        String filterName = AppPreferences.format;

        JFileChooser jFileChooser = new JFileChooser();
        filters.setFileFilters(FormatChooser.formatType, filterName, jFileChooser);
        jFileChooser.setDialogTitle(ResourceBundle.getBundle
                    ("melbetix/Bundle", AppPreferences.getUserLocale()).
                    getString("OPEN DOCUMENT"));
        // The empty file clears any earlier selection, and the dialog starts in the folder
        // remembered from the last approved open.
        jFileChooser.setSelectedFile(new File(""));
        jFileChooser.setCurrentDirectory(new File(AppPreferences.fileDirectory));
        jFileChooser.repaint();
        int selection = jFileChooser.showOpenDialog(topui);
        if (JFileChooser.APPROVE_OPTION == selection) {
            FileFilter filter = jFileChooser.getFileFilter();
            String formatName = filter.getDescription();
            // The "All Files" filter carries no format, so such files are opened as plain text.
            if(formatName.equals("All Files")) {
                formatName = "Text (*.txt)";
            }

            File file = jFileChooser.getSelectedFile();
            this.file = file;
            // Remembering the parent folder makes the next dialog start where this file was found.
            AppPreferences.fileDirectory = file.getParent();
            fileOpen(file, formatName, AppPreferences.en, null, null);
        }
    }

    public Resource fileOpen(File file, String formatName, String encoding,
            String zName, Map filters) {
        
        this.file = file;
        String name = file.getName();
        String extension = null;
        int i;
        if((i = name.lastIndexOf(".")) != -1) {
            extension = name.substring(i, name.length()).toLowerCase();
        } else {
            extension = "";
        }

        AppPreferences.format = formatName;
        
        List zArr = Arrays.asList(zipExtensions);
        List ooArr = Arrays.asList(ooExtensions);
        List msArr = Arrays.asList(msExtensions);        
        TextDocument res = new TextDocument();

        // Plain text is opened without paragraph view; every other format keeps the TextDocument
        // default.
        if(formatName != null && formatName.equals("Text (*.txt)")) {
             res.setParagraphView(false);
        }
        
        res.setMainView(topui);

        res.openFile(file, formatName, encoding);

        return res;
    }

    /**
     * Like fileOpen, but it calls loadFile and never changes paragraph view.
     */
    public Resource fileLoad(File file, String formatName, String encoding,
            String zName, Map filters) {
        
        this.file = file;
        AppPreferences.format = formatName;
        TextDocument res = new TextDocument();

        res.setMainView(topui);
        res.loadFile(file, formatName, encoding);

        return res;
    }
    
    /**
     * Returns the file last passed to any open or load method, or null before the first one.
     */
    public File getSelectedFile() {
        return file;
    }
}
