/*
 * Builds XLIFF file entries and places them in a project. createFile assembles a file element with
 * a header, a tool entry and an empty body, then hands it to createProjectFile. createProjectFile
 * checks and creates the project directory, copies a single source document into it with the
 * source language added to its name, adds the file to the project's XLIFF, and then either saves
 * the project as an .xlf or names it after the document. copyDirectory and copyFile copy source
 * trees and single files, tagging each copied file name with a language. Failures are reported to
 * the user in dialogs.
 */
package melbetix.xliff;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.TimeZone;

import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

import melbetix.AppPreferences;
import melbetix.DefaultXMLElement;
import melbetix.FormatChooser;
import melbetix.MainView;
import melbetix.Placeables;
import melbetix.Project;
import melbetix.TargetLanguageSelector;

public class XliffMenu {
  MainView topui;

  Project project;

  private JPopupMenu pop;

  XLIFF xliff;

  public XliffMenu(MainView topui, Project project) {
    this.topui = topui;
    this.project = project;
    // Captured once, so every file added by createProjectFile goes into this object rather than
    // into whatever getXLIFF returns later.
    xliff = project.getXLIFF();
  }

  /**
   * Adds a count-group called name to the header, holding three total counters (character,
   * x-character and word), each starting at "0".
   */
  public void createFileCount(String name, FileHeader header) {
    CountGroup cgr = new CountGroup();
    cgr.setName("count-group");
    cgr.setAttribute("name", name);
    header.addChild(cgr);

    DefaultXMLElement count = new DefaultXMLElement();
    count.setName("count");
    count.setContent(0, "0");
    count.setAttribute("count-type", "total");
    count.setAttribute("unit", "character");
    cgr.addChild(count);

    count = new DefaultXMLElement();
    count.setName("count");
    count.setContent(0, "0");
    count.setAttribute("count-type", "total");
    count.setAttribute("unit", "x-character");
    cgr.addChild(count);

    count = new DefaultXMLElement();
    count.setName("count");
    count.setContent(0, "0");
    count.setAttribute("count-type", "total");
    count.setAttribute("unit", "word");
    cgr.addChild(count);
  }

  public void createProjectFile(XliffFile file, boolean addingDocument) {
    Placeables.loadPlaceables();
    String orig = file.getAttribute("original");
    File dir = new File(orig);
    File projectDirectoryFile = new File(AppPreferences.projectDirectory);

    // These checks run only when original is an existing directory; for example, original
    // "C:\docs" with project directory "C:\docs\proj" is refused because the parent matches,
    // compared case-insensitively.
    if (dir.isDirectory()) {
      // The project may not live inside the source document folder
      if (projectDirectoryFile.getParent() != null) {
        if (projectDirectoryFile.getParent().equalsIgnoreCase(orig)) {
          JOptionPane.showMessageDialog(topui, "Melbetix cannot create the Project inside the source document folder: "
              + orig);
          return;
        }
      }
      if (AppPreferences.projectDirectory != null
          && AppPreferences.projectDirectory.equalsIgnoreCase(orig)) {
        JOptionPane.showMessageDialog(topui, "Melbetix cannot create the Project inside the source document folder: "
            + orig);
        return;
      }
    }

    // A failed mkdirs aborts before the file is added, so the XLIFF is left unchanged.
    if (!projectDirectoryFile.exists()) {
      boolean succ = projectDirectoryFile.mkdirs();
      if (!succ) {
        JOptionPane.showMessageDialog(topui, "Melbetix cannot make Project location directory: "
            + AppPreferences.projectDirectory);
        return;
      }
    }

    String xlfpath = null;

    // A path that does not exist on disk, such as the "AISession" name from createFile, gets a
    // project file named after it, for example projectDirectory + fs + "AISession.xlf".
    if (!dir.exists()) {
      // Save it as ".xlf" only
      xlfpath = AppPreferences.projectDirectory + AppPreferences.fs + orig + ".xlf";
    } else if (dir.isFile()) {
      // Copy the file here.
      String name = dir.getName();
      // Put language extension on skeleton
      String slang = file.getAttribute("source-language");
      // The source language goes before the extension: "report.docx" with "en" becomes
      // "report_en.docx", while "README" becomes "READMEen" with no underscore.
      int ind = name.lastIndexOf(".");
      String sourceName = null;
      if (ind != -1) {
        String ext = name.substring(ind);
        sourceName = name.substring(0, ind) + "_" + slang + ext;
      } else {
        sourceName = name + slang;
      }
      String sourcePath = AppPreferences.projectDirectory + AppPreferences.fs + sourceName;

      // The project name drops only the last extension: "report.v2.docx" gives "report.v2".
      String pname = dir.getName();
      int dot = pname.lastIndexOf('.');
      if (dot != -1) {
        pname = pname.substring(0, dot);
      }

      List files = project.getProjectFiles();

      // If empty use as project name.
      if (files != null && files.isEmpty()) {
        xlfpath = AppPreferences.projectDirectory + AppPreferences.fs + pname + ".xlf";
      }

      // Copy failure returns before the file is added; the dialog appears only when the exception
      // carries a message.
      try {
        copyFile(orig, sourcePath);
      } catch (IOException e) {
        String m = e.getMessage();
        if (m != null) {
          JOptionPane.showMessageDialog(topui, m,
              ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("FILE CREATION FAILED!"),
              JOptionPane.ERROR_MESSAGE);
        }
        return;
      }

      // From here on, original and the skeleton reference both point at the copy in the project
      // directory, not at the user's document.
      orig = sourcePath;
      dir = new File(orig);

      file.setAttribute("original", orig);
      FileHeader header = file.getHeader();
      header.setSkeletonReference(orig);

      // Datatype is overwritten only when a format is set; otherwise the value already on the file
      // stays.
      if (AppPreferences.format != null) {
        String dtype = FormatChooser.getDataType(AppPreferences.format);
        file.setAttribute("datatype", dtype);
      }
    }

    xliff.addChild(file);

    // Make this the current file
    AppPreferences.original = file.getAttribute("original");

    if (xlfpath != null) {
      topui.getResourceLoader().addProject(xlfpath);
      project.saveProject(xlfpath);
    } else {
      String name = file.getAttribute("original");
      project.setName(name);
    }

    // Start the workflow in workflow mode
    if (project.mode == 3) {
      topui.getWorkflowView().getWorkflowManager().start();
    }

  }

  /**
   * Original is set to "AISession", so unless a path of that name exists relative to the working
   * directory, createProjectFile takes its .xlf branch.
   */
  public void createFile() {
    XliffFile file = new XliffFile();
    file.setName("file");
    file.setAttribute("original", "AISession");
    file.setAttribute("source-language", AppPreferences.fileSLang);
    file.setAttribute("target-language", AppPreferences.fileTLang);
    file.setAttribute("datatype", "x-clipboard");

    Calendar cal = Calendar.getInstance();
    // The literal 'Z' suffix matches only because the formatter is switched to UTC on the next
    // line.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    String date = sdf.format(cal.getTime());
    file.setAttribute("date", date);
    file.setAttribute("tool-id", AppPreferences.tool);

    FileHeader header = new FileHeader();
    header.setName("header");
    file.setHeader(header);

    DefaultXMLElement tool = new DefaultXMLElement();
    tool.setName("tool");
    tool.setAttribute("tool-id", "Melbetix");
    tool.setAttribute("tool-name", "Melbetix");
    tool.setAttribute("tool-version", AppPreferences.productID);
    header.addChild(tool);

    FileBody body = new FileBody();
    body.setName("body");
    file.setBody(body);

    createProjectFile(file, false);
  }

  public void showXLIFF(XLIFF xliff) {
    TargetLanguageSelector dlg = new TargetLanguageSelector(topui, "Select a target language", xliff);
    Dimension dlgSize = dlg.getPreferredSize();
    Dimension frmSize = Toolkit.getDefaultToolkit().getScreenSize();
    // Centers the dialog on the whole screen, not on the main window.
    dlg.setLocation((frmSize.width - dlgSize.width) / 2, (frmSize.height - dlgSize.height) / 2);
    dlg.setVisible(true);
  }

  /**
   * Copies recursively; names starting with "." or "~", ending in ".ini", or blank are skipped at
   * every level.
   */
  public void copyDirectory(File sourceLocation, File targetLocation, String lang, List fileFilter) throws IOException {
    if (sourceLocation.isDirectory())
    {
      if (!targetLocation.exists()) {
        targetLocation.mkdir();
      }

      File[] files = sourceLocation.listFiles();
      for (int i = 0; i < files.length; i++) {
        // Filter out '.' files
        File f = files[i];
        String sname = f.getName();
        if (sname.startsWith(".") || sname.startsWith("~") || sname.endsWith(".ini") || sname.trim().length() == 0) {
          continue;
        }

        boolean acceptFile = true;
        // The filter is a case-insensitive substring match applied to directories too: filter
        // "doc" accepts "Report.DOCX" and a folder "docs", but skips a subfolder "src" together
        // with everything inside it.
        if (fileFilter != null && fileFilter.size() > 0) {
          acceptFile = false;
          Iterator iterator = fileFilter.iterator();
          while (iterator.hasNext()) {
            String s = iterator.next().toString().toLowerCase();
            String lcn = sname.toLowerCase();

            int i2 = lcn.indexOf(s);
            if (i2 != -1) {
              acceptFile = true;
              break;
            }

          }
        }

        if (acceptFile) {
          if (f.isDirectory()) {
            // recursive method to check
            copyDirectory(f, new File(targetLocation.getPath() + AppPreferences.fs + f.getName()), lang, fileFilter);
          }
          else {
            // Put language extension on the copied file
            String tname;
            // Each copied file gets the language tag: "a.txt" with "fr" becomes "a_fr.txt", and
            // "Makefile" becomes "Makefilefr".
            int ind = sname.lastIndexOf(".");
            if (ind != -1) {
              String ext = sname.substring(ind);
              tname = sname.substring(0, ind) + "_" + lang + ext;
            } else {
              tname = sname + lang;
            }

            // Recursing with a file lands in the else branch below, which does the actual copy.
            copyDirectory(new File(sourceLocation, sname), new File(targetLocation, tname), lang, fileFilter);
          }
        }
      }
    } else {
      // Only this file-level branch catches, so the dialog is shown once; rethrowing then stops
      // the whole copy and passes the error to the caller.
      try {
        copyFile(sourceLocation.getPath(), targetLocation.getPath());
      } catch (IOException e) {
        String m = e.getMessage();
        if (m != null) {
          JOptionPane.showMessageDialog(topui, m,
              ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("FILE CREATION FAILED!"),
              JOptionPane.ERROR_MESSAGE);
        }
        throw e;
      }
    }
  }

  public void copyFile(String sourceLocation, String targetLocation) throws IOException {
    // The channels are closed, also on failure
    try (FileChannel srcChannel = new FileInputStream(sourceLocation).getChannel();
        FileChannel dstChannel = new FileOutputStream(targetLocation).getChannel()) {
      // FileOutputStream truncates or creates the target, so an existing file at that path is
      // overwritten.
      dstChannel.transferFrom(srcChannel, 0, srcChannel.size());
    }
  }

}
