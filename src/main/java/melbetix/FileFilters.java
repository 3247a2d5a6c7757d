/*
 * Installs named file-type filters on a Swing JFileChooser and can preselect one of them.
 * setFileFilters builds one FileFilterFactory per description, registers each with the chooser,
 * and uses the requested name to decide whether the catch-all filter stays. Each filter then
 * decides per file from its stored description alone.
 */
package melbetix;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

public class FileFilters {

    /**
     * Each element of type becomes both a filter and its visible description. If several
     * descriptions equal name, the last one wins because the loop keeps overwriting filter. A null
     * name, an empty array or no match leaves filter null. Example: type {"Images", "HTML"} with
     * name "HTML" adds two filters and selects the HTML one.
     */
    public void setFileFilters(String[] type, String name, JFileChooser fc) {
        FileFilter[] filters = new FileFilter[type.length];
        FileFilter filter = null;

        for (int i = 0; i < type.length; i++) {
            filters[i] = new FileFilterFactory(type[i]);
            fc.addChoosableFileFilter(filters[i]);
            String fname = filters[i].getDescription();

            if (name != null && name.equals(fname)) {
                filter = filters[i];
            }
        }

        // With a match, the accept-all entry is removed so the preselected filter takes effect.
        // Without a match, the chooser keeps accept-all and shows every file by default.
        if (filter != null) {
            fc.setAcceptAllFileFilterUsed(false);
            fc.setFileFilter(filter);
        } else {
            fc.setAcceptAllFileFilterUsed(true);
        }
    }

    /**
     * Despite the name, this is the filter itself. It keeps one description and derives the
     * accepted extensions from it on every accept call.
     */
    class FileFilterFactory extends FileFilter {
        private String description;

        public FileFilterFactory(String d) {
            description = d;
        }

        @Override
        public boolean accept(File f) {
            // Directories always pass so the user can still browse into folders under any filter.
            if (f.isDirectory()) {
                return true;
            }

            if (description.equals("Memories")) {
                String fname = f.getName();
                // The extension runs from the last dot and is compared ignoring case, so "a.b.TMX"
                // yields ".TMX" and passes.
                int i = fname.lastIndexOf('.');
                if (i != -1) {
                    String ext = fname.substring(i);
                    if (ext.equalsIgnoreCase(".tmx") || ext.equalsIgnoreCase(".pretranslation")
                            || ext.equalsIgnoreCase(".txt") || ext.equalsIgnoreCase(".sdlppx")
                            || ext.equalsIgnoreCase(".sdltm") || ext.equalsIgnoreCase(".lg")
                            || ext.equalsIgnoreCase(".xlsx") || ext.equalsIgnoreCase(".xml")) {
                        return true;
                    } else {
                        return false;
                    }
                }
            } else if (description.indexOf("Project") != -1) {
                String fname = f.getName();
                int i = fname.lastIndexOf('.');
                if (i != -1) {
                    String ext = fname.substring(i);
                    if (ext.equalsIgnoreCase(".xlf") || ext.equalsIgnoreCase(".ttx")
                            || ext.equalsIgnoreCase(".tmx") || ext.equalsIgnoreCase(".xliff")
                            || ext.equalsIgnoreCase(".sdlxliff") || ext.equalsIgnoreCase(".ctp")
                            || ext.equalsIgnoreCase(".sdlppx") || ext.equalsIgnoreCase(".mxliff")
                            || ext.equalsIgnoreCase(".mqxliff") || ext.equalsIgnoreCase(".txlf")
                            || ext.equalsIgnoreCase(".txml")) {
                        return true;
                    } else {
                        return false;
                    }
                }
            } else if (description.equals("Images")) {
                String fname = f.getName();
                int i = fname.lastIndexOf('.');
                if (i != -1) {
                    String ext = fname.substring(i);
                    if (ext.equalsIgnoreCase(".jpg") || ext.equalsIgnoreCase(".jpeg")
                            || ext.equalsIgnoreCase(".png") || ext.equalsIgnoreCase(".bmp")
                            || ext.equalsIgnoreCase(".gif") || ext.equalsIgnoreCase(".tif")
                            || ext.equalsIgnoreCase(".tiff")) {
                        return true;
                    } else {
                        return false;
                    }
                }
            } else if (description.equals("HTML")) {
                String fname = f.getName();
                int i = fname.lastIndexOf('.');
                if (i != -1) {
                    String ext = fname.substring(i);
                    if (ext.equalsIgnoreCase(".html") || ext.equalsIgnoreCase(".HTML")) {
                        return true;
                    } else {
                        return false;
                    }
                }
            }
            // Reached for names without a dot and for descriptions outside the four handled cases,
            // which therefore show every file.
            return true;
        }

        @Override
        public String getDescription() {
            return description;
        }
    }

}
