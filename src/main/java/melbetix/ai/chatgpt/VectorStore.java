/*
 * Keeps a vector store's id and status from its constructor; the name argument is discarded.
 */
package melbetix.ai.chatgpt;

public class VectorStore {
    private String id;
    private String status;

    public VectorStore(String name, String id, String status) {
        this.id = id;
        this.status = status;
    }

    public String getID() {
        return id;
    }

    public String getStatus() {
        return status;
    }
}
