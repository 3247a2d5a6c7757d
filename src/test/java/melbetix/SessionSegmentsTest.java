/*
 * Drives the session workflow of a running window against the AI service. Each test waits until
 * the resource view reports it is ready for chat, hands text to the Workflow with
 * setClipboardSource, starts it with next(0) on the workflow view, and then polls for the result.
 * The project's chat history, keyed by segment text, shows which segments were sent. The last test
 * also reads the units stored in the project and the saved AISession.xlf. Component access runs
 * through onEdt, and each wait through waitFor with a time limit and a label.
 */
package melbetix;

import static melbetix.TestApp.onEdt;
import static melbetix.TestApp.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import melbetix.xliff.XLIFFUnit;
import melbetix.xliff.XliffFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The session Workflow splits text handed to it into segments and sends each, in turn, to the AI service;
 * the piece after the last separator is a segment too.
 */
@Timeout(60)
class SessionSegmentsTest {

    @Test
    void eachSegmentOfTheTextIsTranslatedInTurn() {
        MainView mv = TestApp.start();
        waitFor(() -> mv.getResourceView().isReadyForChat(), 30000, "AI ready");
        Project p = mv.getSessionView().getProject();
        // The start session's project must be in mode 3 before text is handed over; the rest of
        // the test rests on that mode.
        assertEquals(3, p.mode, "the start session listens for text");
        List<String> segments = List.of("Alpha one.", "Beta two?", "Gamma three");
        onEdt(() -> {
            // Keys left from an earlier run would satisfy the containsAll wait at once, so they
            // are removed first and only this run's answers count.
            p.getChatHistory().keySet().removeAll(segments); // left by an earlier run
            Workflow w = mv.getWorkflowView().getWorkflowManager().getWorkflow();
            // Expected to split after "." and "?" and at the newline, giving three segments;
            // "Gamma three" has no separator after it and still counts.
            assertTrue(w.setClipboardSource("Alpha one. Beta two?\nGamma three"));
            mv.getWorkflowView().next(0);
        });
        waitFor(() -> p.getChatHistory().keySet().containsAll(segments), 30000, "answers to the three segments");
        List<String> keys = onEdt(() -> new ArrayList<>(p.getChatHistory().keySet()));
        // The last three history keys must match the segments in order, which holds only if the
        // history keeps keys in the order they were added.
        assertEquals(segments, keys.subList(keys.size() - 3, keys.size()), "sent one by one, in order");
        assertTrue(onEdt(() -> mv.getTargetPane().getText()).contains("Gamma three"));
    }

    @Test
    void listingTheSegmentsChangesNoCountAndNoSegmentState() {
        MainView mv = TestApp.start();
        waitFor(() -> mv.getResourceView().isReadyForChat(), 30000, "AI ready");
        Workflow w = onEdt(() -> mv.getWorkflowView().getWorkflowManager().getWorkflow());
        onEdt(() -> {
            assertTrue(w.setClipboardSource("Zeta six.\nEta seven"));
            int chars = w.getWordCount().getAllCharsCount();
            assertEquals(List.of("Zeta six.", "Eta seven"), w.getSegmentsList());
            // The character count taken before getSegmentsList must be unchanged after it.
            assertEquals(chars, w.getWordCount().getAllCharsCount(), "listing counts nothing");
            mv.getWorkflowView().next(0);
        });
        // A current position of -1 is taken as the sign that the workflow has passed both
        // segments.
        waitFor(() -> w.getCurrentPosition() == -1, 30000, "both segments translated");
    }

    @Test
    void movingOnStoresEachTranslatedSegmentAndAddAutoSaves() throws Exception {
        MainView mv = TestApp.start();
        waitFor(() -> mv.getResourceView().isReadyForChat(), 30000, "AI ready");
        File xlf = new File(Project.getUserFolder(), "AISession.xlf");
        // Deleting the file first means the later read sees only what this run saved.
        xlf.delete();
        onEdt(() -> {
            AppPreferences.projectDirectory = Project.getUserFolder().getPath();
            AppPreferences.autosave = 1;
            mv.getSessionView().newProject(); // writes AISession.xlf and starts a new session workflow
        });
        Project p = mv.getSessionView().getProject();
        onEdt(() -> {
            assertTrue(mv.getWorkflowView().getWorkflowManager().getWorkflow().setClipboardSource("Delta four. Epsilon five"));
            mv.getWorkflowView().next(0);
        });
        // One unit per translated segment, so two units for "Delta four." and "Epsilon five".
        waitFor(() -> p.getCurrentUnitsNumber() == 2, 30000, "a unit for each translated segment");
        // Index 1 is the unit of the second segment, in the first project file's body.
        XLIFFUnit tu = onEdt(() -> (XLIFFUnit) ((XliffFile) p.getProjectFiles().get(0)).getBody().getTransUnits().get(1));
        assertEquals("Epsilon five", tu.getSourceText());
        assertTrue(tu.getTargetText().contains("Epsilon five"), tu.getTargetText());
        onEdt(() -> mv.getWorkflowView().add(0, false));
        waitFor(() -> p.getXLIFF().saved, 10000, "the project saved");
        assertTrue(Files.readString(xlf.toPath()).contains("Epsilon five"));
    }
}
