/*
 * Stores one thread's id, its creation time and a string-to-string metadata map, with a getter and
 * setter for each.
 */
package melbetix.ai.chatgpt;

import java.util.Map;

public class XThread {
    private String id;
    private int createdAt;
    private Map<String, String> metadata;

    public XThread(String id, int createdAt, Map<String, String> metadata) {
        this.id = id;
        this.createdAt = createdAt;
        // Keeps the caller's map reference, so outside changes to that map appear through
        // getMetadata and the reverse.
        this.metadata = metadata;
    }

    public String getId() {
        return id;
    }

    public int getCreatedAt() {
        return createdAt;
    }

    public Map<String, String> getMetadata() {
        return metadata;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setCreatedAt(int createdAt) {
        this.createdAt = createdAt;
    }
    
    public void setMetadata(Map<String, String> metadata) {
        this.metadata = metadata;
    }
}
