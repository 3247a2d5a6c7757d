package melbetix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import melbetix.translatables.TextDocument;

/**
 * The rules of the files a session reads: project files and text documents.
 */
@Timeout(30)
class SessionRulesTest {

    @TempDir
    Path dir;

    // An XLIFF file that names a DTD not shipped with it is read all the same.
    @Test
    void aProjectFileNamingADtdIsRead() throws Exception {
        // The DOCTYPE names xliff.dtd, and no such file is written next to p.xlf, so loading must
        // not depend on it.
        File f = Files.writeString(dir.resolve("p.xlf"), """
                <?xml version="1.0" encoding="UTF-8"?>
                <!DOCTYPE xliff SYSTEM "xliff.dtd">
                <xliff version="1.2"><file original="a.txt" source-language="en" target-language="es" datatype="plaintext">
                <body><trans-unit id="1"><source>Hello</source><target>Hola</target></trans-unit></body></file></xliff>
                """).toFile();
        Project p = new Project(null, f.getPath());
        assertTrue(p.loadProject(f));
        p.chooseFile();
        // One unit, the single trans-unit of the file.
        assertEquals(1, p.getCurrentUnitsNumber());
    }

    // A document whose bytes are not in the chosen encoding is not taken, so saving it leaves the file as it was.
    @Test
    void anUnreadableDocumentIsNotEmptiedOnSave() throws Exception {
        // In ISO-8859-1, é is a single byte, 0xE9, which is not valid UTF-8 on its own. So the
        // document cannot be read as UTF-8.
        byte[] latin1 = "caf\u00e9 ol\u00e9".getBytes(StandardCharsets.ISO_8859_1);
        Path f = Files.write(dir.resolve("doc.txt"), latin1);
        TextDocument d = new TextDocument();
        d.loadFile(f.toFile(), "Text (*.txt)", "UTF-8");
        d.saveResource();
        // The file must come back byte for byte, not emptied or re-encoded.
        assertArrayEquals(latin1, Files.readAllBytes(f));
    }
}
