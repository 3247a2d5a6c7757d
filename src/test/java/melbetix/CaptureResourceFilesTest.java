/*
 * Checks two file readers without waiting for the app: ResourceInfo turning a .res descriptor into
 * its fields, and GlossaryResource loading, editing, saving and reloading a tab-separated
 * glossary. Each test writes its input into a JUnit temporary directory.
 */
package melbetix;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Reading .res descriptors and tab-separated glossary files. */
@Timeout(value = 30, unit = TimeUnit.SECONDS)
class CaptureResourceFilesTest {

    @TempDir
    Path dir;

    @Test
    void resDescriptorKeysCommentsAndDefaults() throws Exception {
        // The input holds a comment line, a key with a capital letter and spaces around "=", and a
        // line with no "=". The asserts expect that key to match without regard to case, its value
        // to be trimmed, and the other two lines to be ignored.
        Path res = Files.writeString(dir.resolve("Dict.res"), String.join("\n",
                "# a web dictionary",
                "Prefix = https://dict.example/search?lang=en&q=",
                "suffix=&full=1",
                "startParse=<div id=\"result\">",
                "endParse=</div>",
                "method=POST",
                "blockJavaScript=true",
                "style=System",
                "not a key line"));
        ResourceInfo ri = new ResourceInfo(res.toString());
        assertEquals(res.toString(), ri.getInfoPath());
        assertEquals("https://dict.example/search?lang=en&q=", ri.getPrefix());
        assertEquals("&full=1", ri.getSuffix());
        assertEquals("<div id=\"result\">", ri.getStartParse());
        assertEquals("</div>", ri.getEndParse());
        assertTrue(ri.isPostMethod());
        assertTrue(ri.blockJavaScript());
        assertEquals("System", ri.getStyleSheetPath());
        // With no address key the resource address stays null, and with no encoding key the
        // encoding defaults to UTF-8.
        assertNull(ri.getResourceAddress());
        assertEquals("UTF-8", ri.getEncoding());

        // An empty address still reads as null, while a missing prefix or suffix reads as an empty
        // string rather than null.
        ResourceInfo empty = new ResourceInfo(Files.writeString(dir.resolve("Page.res"), "address=\n").toString());
        assertEquals("", empty.getPrefix());
        assertEquals("", empty.getSuffix());
        assertNull(empty.getResourceAddress());
        assertFalse(empty.isPostMethod());
    }

    @Test
    void glossaryFileIsReadEditedAndWrittenBack() throws Exception {
        Path file = dir.resolve("Terms.txt");
        // The file starts with a byte order mark and holds an empty line and a line starting with
        // "!". The header comes out as three clean columns, and three of the four lines after the
        // header count as loaded.
        Files.writeString(file, "\uFEFFen-US\tes-ES\tNote\nhouse\tcasa\tnoun\n\n!Melbetix\nred house\tcasa roja\n",
                StandardCharsets.UTF_8);
        int before = GlossaryResource.totalEntriesLoaded;
        GlossaryResource g = new GlossaryResource(file.toString(), "Terms", null);
        assertEquals(List.of("en-US", "es-ES", "Note"), g.getHeader());
        assertEquals(3, GlossaryResource.totalEntriesLoaded - before);
        // False here because real term pairs follow the header. The reload below shows it turning
        // true when only "!" lines follow.
        assertFalse(g.nontranslatablesOnly);

        // Index 0 is "house", which is rewritten with a new target. Passing null at index 1 drops
        // "!Melbetix", which is absent from the saved file.
        g.updateTerm("house\tvivienda\tnoun", 0, false);
        g.updateTerm(null, 1, false);
        g.updateDictionary("car", "coche", java.util.Map.of("Note", "noun"));
        // One entry was added since loading; saving brings the index back to 0.
        assertEquals(1, g.newEntryIndex);
        // Replaces "house" with "home" in the source terms only, so "red house" becomes "red home"
        // and the Spanish side stays as it was.
        g.search("house", "home");
        g.saveResource();
        assertEquals(0, g.newEntryIndex);
        // The saved file has no byte order mark, and the new entry is appended with its Note
        // column filled from the map.
        assertEquals(List.of("en-US\tes-ES\tNote", "home\tvivienda\tnoun", "red home\tcasa roja", "car\tcoche\tnoun"),
                Files.readAllLines(file, StandardCharsets.UTF_8));

        Files.writeString(file, "en-US\n!Melbetix\n!ProZ.com\n", StandardCharsets.UTF_8);
        g.reloadGlossary();
        assertTrue(g.nontranslatablesOnly);
        assertEquals(List.of("en-US"), g.getHeader());
    }
}
