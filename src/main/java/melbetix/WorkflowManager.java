/*
 * Drives segment-by-segment editing for the session's project. It creates a Workflow on start,
 * routes next, previous and append requests either to that Workflow or to the Project's edit
 * calls, and tears it down on end. The review flag decides which of these paths nextSegment takes,
 * and every review* method switches the flag on as it runs. An optional Swing timer implements
 * autopilot: each tick queues reviewNext(true) on the event thread, and reviewNext resets the
 * delay from the length of the newly shown source text. A counter of saving steps triggers a
 * project save once it reaches the configured autosave count.
 */
package melbetix;

import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import melbetix.xliff.XLIFF;
import melbetix.xliff.XLIFFUnit;
import melbetix.xliff.XliffWorkflow;

/**
 *
 * The class that orchestrates the text segment editing
 */
public class WorkflowManager {

    private Workflow process;
    private MainView topui;
    private SessionView prview;
    /**
     * Counts steps taken with save requested since the last autosave; start, a completed autosave
     * and endTranslation reset it to 0.
     */
    private int segmentsSinceSave = 0;
    /**
     * Set by setReview(true) and by every review* method; nextSegment reads it to choose between
     * Workflow.nextSegment and reviewNext.
     */
    private boolean review = false;
    private javax.swing.Timer timer;
    /**
     * True while an autopilot step is being carried out; reviewNext and reviewAppend restart the
     * timer afterwards only if this is still true.
     */
    private boolean timerStandby;
    public static boolean suspendQATagsCheck = false;
    public static boolean suspendAutosave = false;
    public static boolean workflowStarted = false;

    /**
     *
     * @param topui top UI element
     */
    public WorkflowManager(MainView topui) {
        this.topui = topui;
        prview = topui.getSessionView();
        // The timer is built only if autopilot is on at construction; otherwise it stays null and
        // every timer method here does nothing.
        setTimer(AppPreferences.autopilot);
    }

    /**
     *
     * @param rev true - set; false - unset
     */
    public void setReview(boolean rev) {
        this.review = rev;
        // Clearing standby makes isTimerRunning report false unless the timer itself is running.
        if (!rev) {
            standByTimer(false);
        }

        // Entering review saves the Workflow's current context only when it holds no segments;
        // leaving review discards any segments it holds.
        if (review) {
            if (process != null && !process.hasSegments()) {
                process.saveCurrentContext();
            }
        } else {
            if (process != null && process.hasSegments()) {
                process.resetSegments();
            }
        }
    }

    /**
     *
     * @return true - review; false - edit
     */
    public boolean isReview() {
        return review;
    }

    void reviewFirst() {
        if (!WorkflowManager.workflowStarted) {
            WorkflowManager.workflowStarted = true;
        }
        if (!review) {
            review = true;
        }
        Project project = prview.getProject();
        project.editFirst();
    }

    void reviewCurrent() {
        if (!review) {
            review = true;
        }
        Project project = prview.getProject();
        project.editCurrent();
    }

    void reviewLast() {
        if (!review) {
            review = true;
        }
        Project project = prview.getProject();
        project.editLast();
    }

    void reviewNext(boolean timer) {
        if (!review) {
            review = true;
        }
        Project project = prview.getProject();
        // A user step (timer false) while the autopilot timer runs only stops the timer and
        // returns, so the keypress pauses autopilot instead of advancing.
        if (!timer) {
            if (AppPreferences.autopilot) {
                boolean stop = stopTimer();
                if (stop) {
                    return;
                }
            }
        }
        // Standby is set before the edit and checked after it; if standByTimer(false) runs in
        // between, for example through setReview(false), the timer stays stopped.
        if (AppPreferences.autopilot) {
            standByTimer(true);
        }
        project.edit("#-1");

        if (AppPreferences.autopilot) {
            //adjust the timer for the next segment
            if (!AppPreferences.autopilotDelayMode) {
                XMLElement unit = project.getCurrentTransUnit();
                if (unit != null && unit instanceof XLIFFUnit) {
                    XLIFFUnit tu = (XLIFFUnit) unit;
                    int len = tu.getSourceTextLength();
                    if (len > 0) {
                        if (len > 10) {
                            float f = len / 10.0f * AppPreferences.autopilotDelayVariable;
                            int del = (int) f;
                            setTimerDelay(del);
                        } else {
                            setTimerDelay(AppPreferences.autopilotDelayVariable);
                        }
                    }
                }
            }
            // The timer restarts only while review mode and standby both still hold.
            if (review) {
                if (timerStandby) {
                    startTimer();
                }
            }
        }
    }

    /**
     * Follows the same stop, standby and restart sequence as reviewNext, with a different edit
     * marker and without recomputing the timer delay.
     */
    void reviewAppend(boolean timer) {
        if (!review) {
            review = true;
        }
        Project project = prview.getProject();
        if (!timer) {
            if (AppPreferences.autopilot) {
                boolean stop = stopTimer();
                if (stop) {
                    return;
                }
            }
        }
        if (AppPreferences.autopilot) {
            standByTimer(true);
        }
        project.edit("#-3");
        if (AppPreferences.autopilot) {
            if (review) {
                if (timerStandby) {
                    startTimer();
                }
            }
        }
    }

    void reviewPrevious() {
        // Before the workflow has started, this call starts it instead of stepping back.
        if(!WorkflowManager.workflowStarted) {
            start();
            return;
        }
        if (!review) {
            review = true;
        }
        // With autopilot on, a running timer is stopped and the step is dropped; the step runs
        // only when the timer was already stopped.
        if (AppPreferences.autopilot) {
            boolean stop = stopTimer();
            if (stop) {
                return;
            }
        }
        Project project = prview.getProject();
        project.edit("#-2");
    }

    /**
     *
     * @param source true - join source; false - join target
     */
    public void joinSegment(boolean source) {
        // A missing project, XLIFF document or XLIFF workflow makes the call do nothing.
        Project project = prview.getProject();
        if (project != null) {
            XLIFF xliff = project.getXLIFF();
            if (xliff != null) {
                XliffWorkflow xflow = xliff.getWorkflow();
                if (xflow != null) {
                    if (source) {
                        xflow.joinTUSource();
                    } else {
                        xflow.joinTUTarget();
                    }
                }
            }
        }
    }

    public void deleteSegment() {
        Project project = prview.getProject();
        if (project != null) {
            XLIFF xliff = project.getXLIFF();
            if (xliff != null) {
                XliffWorkflow xflow = xliff.getWorkflow();
                if (xflow != null) {
                    xflow.removeTU();
                }
            }
        }
    }

    /**
     * Starts workflow for a selected translation unit
     */
    public void start() {
        // The flag is set even when the method returns early below for a missing XLIFF or a false
        // result from Workflow.start.
        WorkflowManager.workflowStarted = true;
        Project project = prview.getProject();
        XLIFF xliff = project.getXLIFF();
        if (xliff == null) {
            JOptionPane.showMessageDialog(topui, ResourceBundle.getBundle("melbetix/Bundle", AppPreferences.getUserLocale()).getString("NO PROJECT IS CREATED!"));
            return;
        }
        segmentsSinceSave = 0;
        // A fresh Workflow replaces any previous one; the project receives it only if its start
        // returns true.
        process = new Workflow(topui);
        boolean s = process.start();
        if (!s) {
            return;
        }
        project.initWorkflow(process);
    }

    /**
     * Starts workflow for the next translation unit
     *
     * @param save - save or not
     * @param m - mask for next unit
     * @param timer - true: timer, false: user
     */
    void nextSegment(final boolean save, int m, final boolean timer) {
        if(!WorkflowManager.workflowStarted) {
            start();
            return;
        }
        // A null Workflow or a current position of -1 always goes through reviewNext; otherwise
        // the review flag chooses the path.
        if (process != null) {
            if (process.getCurrentPosition() == -1) {
                //review TU, if in edit mode
                reviewNext(false);
            } else {
                if (!review) {
                    process.nextSegment();
                } else {
                    reviewNext(false);
                }
            }
        } else {
            reviewNext(false);
        }
        // Autosave counts this step even when reviewNext returned early after stopping the
        // autopilot timer.
        if (save) {
            autoSave();
        }
    }

    private void autoSave() {
        segmentsSinceSave++;
        // With autosave 5, the fifth counted step saves and resets the counter. If suspendAutosave
        // is set, that step only clears the flag, the counter stays at 5, and the next counted
        // step saves.
        if (segmentsSinceSave >= AppPreferences.autosave) {
            if (!WorkflowManager.suspendAutosave) {
                prview.saveProject();
                segmentsSinceSave = 0;
            } else {
                WorkflowManager.suspendAutosave = false;
            }
        }
    }

    /**
     *
     * @return number from 0 to max autosave count
     */
    public int getAutosaveStatus() {
        return segmentsSinceSave;
    }

    public void setAutoSaveStatus(int status) {
        segmentsSinceSave = status;
    }

    public void newSession() {
        process.setSource("", false);
        process.setTarget("");
    }

    public void endTranslation() {
        // Does nothing when no Workflow exists.
        if (process == null) {
            return;
        }
        // The static flag and counter are reset and the panes emptied first; the total duration is
        // stored on the project as a string before process is dropped, then review mode is
        // cancelled and the project removes the workflow.
        WorkflowManager.workflowStarted = false;
        topui.getWorkflowView().getWorkflowManager().setAutoSaveStatus(0);
        process.setSource("", false);
        process.setTarget("");
        Project project = prview.getProject();
        //set project statistics
        if (project != null) {
            long d = process.getTotalDuration();
            project.setDuration(Long.toString(d));
        }
        process = null;
        if (project != null) {
            if (review) {
                project.cancelReviewMode();
            }
            project.removeWorkflow();
        }
    }

    public void setWorkflow(Workflow proc) {
        this.process = proc;
    }

    public Workflow getWorkflow() {
        return process;
    }

    /**
     * Sets both the repeat and the initial delay, so the next start or restart waits the new
     * amount.
     */
    void setTimerDelay(int del) {
        if (timer != null) {
            timer.setDelay(del);
            timer.setInitialDelay(del);
        }
    }

    /**
     * Turning on builds a new Timer with either the fixed delay or the base variable delay, chosen
     * by autopilotDelayMode; turning off stops it and drops the reference.
     */
    void setTimer(boolean isON) {
        if (isON) {
            int del;
            if (AppPreferences.autopilotDelayMode) {
                del = AppPreferences.autopilotDelayFixed;
            } else {
                del = AppPreferences.autopilotDelayVariable;
            }
            timer = new javax.swing.Timer(del, timerNextAction);
        } else {
            if (timer != null && timer.isRunning()) {
                timer.stop();
            }
            timer = null;
        }
    }

    boolean isTimerSet() {
        if (timer != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Counts standby as running, so an autopilot step in progress still reports the timer as
     * active.
     */
    boolean isTimerRunning() {
        if (timer != null && (timer.isRunning() || timerStandby)) {
            return true;
        } else {
            return false;
        }
    }

    public void standByTimer(final boolean standby) {
        if (timer != null) {
            this.timerStandby = standby;
        }
    }

    /**
     * Returns true only when it stopped a running timer; callers use that result to drop the
     * user's step.
     */
    public boolean stopTimer() {
        if (timer != null && timer.isRunning()) {
            timer.stop();
            return true;
        }
        return false;
    }

    /**
     * restart resets the countdown of a running timer, so the next tick waits the full delay.
     */
    public void startTimer() {
        if (timer != null) {
            timerStandby = false;
            if (timer.isRunning()) {
                timer.restart();
            } else {
                timer.start();
            }
        }
    }

    /**
     * Each tick queues reviewNext(true) on the event thread; true marks a timer step, so
     * reviewNext does not stop the timer. The autopilot preference is checked again when the
     * runnable runs.
     */
    ActionListener timerNextAction = new ActionListener() {

        @Override
        public void actionPerformed(java.awt.event.ActionEvent e) {
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    if (AppPreferences.autopilot) {
                        reviewNext(true);
                    }
                }
            });
        }
    };
}
