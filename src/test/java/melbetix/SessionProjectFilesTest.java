package melbetix;

import static melbetix.TestApp.onEdt;
import static melbetix.TestApp.waitFor;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

import melbetix.xliff.FileBody;
import melbetix.xliff.FileHeader;
import melbetix.xliff.XLIFF;
import melbetix.xliff.XliffFile;
import melbetix.xliff.XliffMenu;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules of adding a document to an XLIFF project (XliffMenu.createProjectFile): the document is copied into
 * the project folder as name_sourcelanguage.ext and the project is saved as name.xlf.
 */
@Timeout(60)
class SessionProjectFilesTest {

    // When the copy cannot be made, the error is shown and the document is neither added nor saved.
    @Test
    void aFailedCopyAddsAndSavesNothing(@TempDir Path dir) throws Exception {
        MainView mv = TestApp.start();
        Path doc = Files.writeString(dir.resolve("doc.txt"), "Some text.");
        Path projectDir = Files.createDirectories(dir.resolve("project"));
        Files.createDirectories(projectDir.resolve("doc_en-US.txt")); // the copy's place is taken by a folder
        // Both preferences are static and shared by every test in this JVM. They are saved here
        // and restored in the finally block, and the call under test may change either one.
        String savedDir = AppPreferences.projectDirectory;
        String savedOriginal = AppPreferences.original;
        Project p = onEdt(() -> {
            Project n = new Project(mv, null);
            n.mode = 0;
            XLIFF x = new XLIFF();
            x.setName("xliff");
            n.setXLIFF(x);
            return n;
        });
        XliffFile file = new XliffFile();
        file.setName("file");
        file.setAttribute("original", doc.toString());
        file.setAttribute("source-language", "en-US");
        FileHeader header = new FileHeader();
        header.setName("header");
        file.setHeader(header);
        FileBody body = new FileBody();
        body.setName("body");
        file.setBody(body);
        try {
            AppPreferences.projectDirectory = projectDir.toString();
            // Posted rather than run through onEdt, so this thread stays free to wait for the
            // error dialog and close it.
            SwingUtilities.invokeLater(() -> new XliffMenu(mv, p).createProjectFile(file, true));
            waitFor(() -> !TestApp.dialogs().isEmpty(), 10000, "copy error");
            TestApp.closeDialogs();
            // An empty task on the EDT returns only after the events queued before it have run, so
            // the checks below see the state after the dialog closed.
            onEdt(() -> { });
            assertTrue(onEdt(() -> p.getProjectFiles().isEmpty()), "document added");
            // A saved project would be doc.xlf: the document's name with .xlf.
            assertFalse(Files.exists(projectDir.resolve("doc.xlf")), "project saved");
        } finally {
            AppPreferences.projectDirectory = savedDir;
            AppPreferences.original = savedOriginal;
        }
    }
}
