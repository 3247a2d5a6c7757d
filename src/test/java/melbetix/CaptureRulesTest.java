/*
 * Runs against the shared app to check the rules under capture. Melbetix's own clipboard writes
 * must be skipped, a copy above the trial limit must be refused with a message, and look-ups must
 * end in the look-up box. A duplicate-unit search must leave the default resource unsearched, the
 * glossary menu must be present, and .res descriptors must open web pages and glossaries. The
 * clipboard helpers come from CaptureJobsTest, and @BeforeAll waits for workflow mode 1
 * (listening) before any test copies.
 */
package melbetix;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import melbetix.browser.WebResourceFX;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import static melbetix.CaptureJobsTest.copyInOtherProgram;
import static melbetix.CaptureJobsTest.waitForAnswerTo;
import static melbetix.TestApp.clipboardText;
import static melbetix.TestApp.onEdt;
import static melbetix.TestApp.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The rules the capture rests on: Melbetix's own clipboard writes are not caught again, the trial transfer limit,
 * the look-up box every look-up ends in, and opening resources from .res descriptors.
 */
@Timeout(value = 120, unit = TimeUnit.SECONDS)
class CaptureRulesTest {

    static MainView mv;

    @BeforeAll
    static void start() {
        mv = TestApp.start();
        waitFor(() -> mv.getWorkflowView().getWorkflowManager().getWorkflow() != null
                && mv.getWorkflowView().getWorkflowManager().getWorkflow().getMode() == 1, 30000, "listening");
    }

    @Test
    void ownClipboardWritesAreNotCaughtAgain() throws Exception {
        CaptureJobsTest.leaveMelbetix();
        onEdt(() -> mv.getResourceView().addStringToClipboard("Melbetix wrote this"));
        // Gives a capture time to act. The unchanged clipboard and source pane then show that the
        // app's own write was not caught.
        Thread.sleep(2500);
        assertEquals("Melbetix wrote this", clipboardText());
        assertFalse(onEdt(() -> mv.getSourcePane().getText()).contains("Melbetix wrote this"));
        // the next copy in another program is caught again
        copyInOtherProgram("after an own write");
        waitForAnswerTo("after an own write");
    }

    @Test
    void trialRefusesTextsAboveTheTransferLimit() throws Exception {
        // 5001 characters is one more than the 5000 named in the expected message.
        String longText = "x".repeat(5001);
        copyInOtherProgram(longText);
        waitFor(() -> !TestApp.dialogs().isEmpty(), 10000, "limit message");
        // The first open dialog is taken as the limit message.
        JDialog d = TestApp.dialogs().get(0);
        String shown = onEdt(() -> texts(d));
        TestApp.closeDialogs();
        assertTrue(shown.contains("5000 characters"), shown);
        // Waits after the message closes so that a late capture would have time to show up in the
        // source pane.
        Thread.sleep(1000);
        assertFalse(onEdt(() -> mv.getSourcePane().getText()).contains(longText));
    }

    /**
     * Collects the text of labels and text components, descending into any other container, so
     * text in nested panels of a dialog is found.
     */
    static String texts(java.awt.Container c) {
        StringBuilder sb = new StringBuilder();
        for (java.awt.Component k : c.getComponents()) {
            if (k instanceof javax.swing.JLabel l) {
                sb.append(l.getText());
            } else if (k instanceof javax.swing.text.JTextComponent t) {
                sb.append(t.getText());
            } else if (k instanceof java.awt.Container cc) {
                sb.append(texts(cc));
            }
        }
        return sb.toString();
    }

    @Test
    void lookUpsEndInTheLookUpBox() {
        onEdt(() -> mv.getResourceView().searchForDuplicateUnits("duplicate look-up"));
        // Item 0 of the look-up box must hold the text of the duplicate-unit search.
        assertEquals("duplicate look-up", onEdt(() -> mv.getResourceView().getLookUpBox().getItemAt(0)));
    }

    @Test
    void lookUpsAfterADuplicateSearchKeepTheirScope() {
        List<String> searched = new ArrayList<>();
        ResourceView rv = mv.getResourceView();
        onEdt(() -> {
            Resource before = rv.getDefaultResource();
            // The stub records every key it is asked to search, and the real default resource is
            // put back within the same EDT task. Only "a term" is expected, so the duplicate-unit
            // search must not reach the default resource while the look-up after it must.
            rv.setDefaultResource(new DefaultResource() {
                @Override
                public void search(String key, String replace) {
                    searched.add(key);
                }
            });
            rv.searchForDuplicateUnits("a segment");
            rv.lookUpResource("a term", null, null);
            rv.setDefaultResource(before);
        });
        assertEquals(List.of("a term"), searched);
    }

    @Test
    void glossaryMenuHoldsTheGlossaryCommands() {
        JMenu menu = onEdt(() -> mv.getResourceView().getGlossaryMenu());
        assertNotNull(menu);
        // The item is found by its component name, not by its label text.
        assertNotNull(TestApp.find(menu, JMenuItem.class, i -> "MenuGlossaryReloadGlossary".equals(i.getName())));
    }

    @Test
    void resDescriptorsOpenWebResourcesAndGlossaries(@TempDir Path dir) throws Exception {
        Path page = Files.writeString(dir.resolve("page.html"), "<html><body>dictionary page</body></html>");
        Files.createDirectories(dir.resolve("Internet"));
        // The web descriptor goes in an Internet folder. The glossary descriptor goes in a
        // Glossaries folder and names its file by the relative "Terms.txt", which must resolve to
        // the file beside it.
        Path web = Files.writeString(dir.resolve("Internet/Dict.res"), "address=" + page.toUri() + "\n");
        File gdir = dir.resolve("Glossaries").toFile();
        gdir.mkdirs();
        Files.writeString(gdir.toPath().resolve("Terms.txt"), "en-US\tes-ES\nhouse\tcasa\n", StandardCharsets.UTF_8);
        Path gres = Files.writeString(gdir.toPath().resolve("Terms.res"), "address=Terms.txt\n");
        ResourceView rv = mv.getResourceView();

        onEdt(() -> mv.getResourceLoader().prepareResources(web.toString()));
        Resource r = onEdt(() -> rv.getDefaultResource());
        // The web descriptor must create a WebResourceFX that becomes the default resource, is
        // listed among the web resources and is the current tab.
        assertTrue(r instanceof WebResourceFX, "default resource " + r);
        assertEquals(page.toUri().toString(), ((WebResourceFX) r).getResourceAddress());
        assertTrue(rv.getWebResources().contains(r));
        assertSame(r, onEdt(() -> mv.getTabView().getCurrentResource()));

        onEdt(() -> mv.getResourceLoader().prepareResources(gres.toString()));
        GlossaryResource g = onEdt(() -> rv.getGlossary("Terms"));
        assertEquals(gdir.toPath().resolve("Terms.txt").toString(), g.getLocation());
        // The loader list records the descriptor's path, not the glossary file's.
        assertTrue(mv.getResourceLoader().getResourceLoaderList().contains(gres.toString()));
        onEdt(() -> {
            g.closeResource();
            r.closeResource();
        });
        // Closing must remove the glossary from the glossary list and the web resource's
        // descriptor from the loader list.
        assertFalse(rv.getGlossaries().contains(g));
        assertFalse(mv.getResourceLoader().getResourceLoaderList().contains(web.toString()));
    }
}
