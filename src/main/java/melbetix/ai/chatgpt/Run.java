/*
 * Holds one run's identifiers, status text, timestamps, error text, model name and instructions as
 * a mutable record: the constructor fills all thirteen fields at once and each getter and setter
 * reads or overwrites exactly one field. Nothing is computed, validated or cross-checked between
 * fields, so the object keeps whatever values it was last given.
 */
package melbetix.ai.chatgpt;

public class Run {
    private String id;
    /**
     * All time fields are plain int values stored exactly as passed, with no unit conversion, so
     * the largest value any of them can hold is 2147483647.
     */
    private int createdAt;
    private String assistantId;
    private String threadId;
    private String status;
    private int startedAt;
    private int expiresAt;
    private int cancelledAt;
    private int failedAt;
    private int completedAt;
    /**
     * Stays null if the constructor or setter is given null, since no field here is checked before
     * assignment.
     */
    private String lastError;
    private String model;
    private String instructions;

    /**
     * Several neighbouring parameters share a type (startedAt through completedAt are five ints,
     * and model and instructions are both Strings), so swapping two of them still compiles and
     * silently stores values in the wrong fields; callers must keep this exact order.
     */
    public Run(String id,int createdAt,String assistantId,String threadId,String status,int startedAt,int expiresAt,int cancelledAt,int failedAt,int completedAt,String lastError,String model,String instructions) {
        this.id = id;
        this.createdAt = createdAt;
        this.assistantId = assistantId;
        this.threadId = threadId;
        this.status = status;
        this.startedAt = startedAt;
        this.expiresAt = expiresAt;
        this.cancelledAt = cancelledAt;
        this.failedAt = failedAt;
        this.completedAt = completedAt;
        this.lastError = lastError;
        this.model = model;
        this.instructions = instructions;
    }

    public String getId() {
        return id;
    }

    public int getCreatedAt() {
        return createdAt;
    }

    public String getAssistantId() {
        return assistantId;
    }

    public String getThreadId() {
        return threadId;
    }

    public String getStatus() {
        return status;
    }

    public int getStartedAt() {
        return startedAt;
    }

    public int getExpiresAt() {
        return expiresAt;
    }

    public int getCancelledAt() {
        return cancelledAt;
    }

    public int getFailedAt() {
        return failedAt;
    }

    public int getCompletedAt() {
        return completedAt;
    }

    public String getLastError() {
        return lastError;
    }

    public String getModel() {
        return model;
    }

    public String getInstructions() {
        return instructions;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setCreatedAt(int createdAt) {
        this.createdAt = createdAt;
    }

    public void setAssistantId(String assistantId) {
        this.assistantId = assistantId;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    /**
     * Accepts any string, and no setter keeps status consistent with the time fields, so changing
     * one does not update the others.
     */
    public void setStatus(String status) {
        this.status = status;
    }

    public void setStartedAt(int startedAt) {
        this.startedAt = startedAt;
    }
    


    public void setExpiresAt(int expiresAt) {
        this.expiresAt = expiresAt;
    }

    public void setCancelledAt(int cancelledAt) {
        this.cancelledAt = cancelledAt;
    }

    public void setFailedAt(int failedAt) {
        this.failedAt = failedAt;
    }

    public void setCompletedAt(int completedAt) {
        this.completedAt = completedAt;
    }

    public void setLastError(String lastError) {
        this.lastError = lastError;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setInstructions(String instructions) {
        this.instructions = instructions;
    }    
}
