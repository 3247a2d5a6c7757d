/*
 * Keeps only a message's content text; every other constructor argument is accepted and discarded.
 */
package melbetix.ai.chatgpt;

public class Message {
    private String content;

    public Message(String id, int createdAt, String threadId, String role, String content, String assistantId, String runId) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
