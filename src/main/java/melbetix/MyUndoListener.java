package melbetix;

import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoManager;

/**
 * Undo manager of the panes: typed characters are gathered into word-sized edits.
 */
public class MyUndoListener extends UndoManager {

    private CompoundEdit compound;
    private boolean breakNext = false;

    @Override
    public synchronized void undoableEditHappened(UndoableEditEvent e) {
        if (compound == null || breakNext) {
            endCompound();
            compound = new CompoundEdit();
            breakNext = false;
        }
        compound.addEdit(e.getEdit());
    }

    private void endCompound() {
        if (compound != null) {
            compound.end();
            addEdit(compound);
            compound = null;
        }
    }

    /** A typed space: the next edit starts a new undo step. */
    public void compoundEditBreak(boolean b) {
        breakNext = b;
    }

    /** A typed character: for languages without word separators each character is a step. */
    public void compoundEditEnd(boolean b) {
        if (b) {
            breakNext = true;
        }
    }

    public synchronized void undoAction() {
        endCompound();
        try {
            if (canUndo()) {
                undo();
            }
        } catch (CannotUndoException ex) {
        }
    }

    public synchronized void redoAction() {
        endCompound();
        try {
            if (canRedo()) {
                redo();
            }
        } catch (CannotRedoException ex) {
        }
    }

    public synchronized void resetUndoManager() {
        compound = null;
        breakNext = false;
        discardAllEdits();
    }
}
