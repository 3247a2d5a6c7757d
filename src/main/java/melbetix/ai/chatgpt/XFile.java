/*
 * Keeps a file's id and filename; its size, creation time and purpose arguments are accepted but
 * dropped.
 */
package melbetix.ai.chatgpt;

public class XFile {
    private String id;
    private String filename;

    public XFile(String id, int bytes, int createdAt, String filename, String purpose) {
        this.id = id;
        this.filename = filename;
    }

    public String getId() {
        return id;
    }

    public String getFilename() {
        return filename;
    }
}
