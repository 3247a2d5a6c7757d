package melbetix;

import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoManager;

/**
 * Undo manager of the panes. Typed characters (announced by compoundEditBreak/compoundEditEnd from the key
 * listener) are gathered into word-sized steps; a space starts a new step. Edits made by the program
 * (text set, segments shown) form steps of their own.
 */
public class MyUndoListener extends UndoManager {

    private CompoundEdit compound;
    private boolean compoundTyped;
    private boolean breakNext = false;
    private boolean typing = false;

    @Override
    public synchronized void undoableEditHappened(UndoableEditEvent e) {
        if (compound == null || breakNext || compoundTyped != typing) {
            endCompound();
            compound = new CompoundEdit();
            compoundTyped = typing;
            breakNext = false;
        }
        compound.addEdit(e.getEdit());
        typing = false;
    }

    private void endCompound() {
        if (compound != null) {
            compound.end();
            addEdit(compound);
            compound = null;
        }
    }

    /** A space was typed: it starts a new undo step. */
    public void compoundEditBreak(boolean b) {
        typing = true;
        breakNext = b;
    }

    /** A character was typed; for languages without word separators each character is a step. */
    public void compoundEditEnd(boolean b) {
        typing = true;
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
        typing = false;
        discardAllEdits();
    }
}
