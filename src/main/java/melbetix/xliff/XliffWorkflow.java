/*
 * Edits the body of the root's current file through its current unit: it joins the next unit's
 * source and target into it, moves only the next target in, or removes it. Units are linked by
 * previousTU and nextTU, and unlink keeps that chain joined while removing the unit from the body.
 * Each change marks the root unsaved, and each method returns unchanged when there is no current
 * unit.
 */
package melbetix.xliff;

import java.util.ArrayList;
import java.util.List;

import melbetix.XMLElement;

/**
 * Edits the units of the current file: the unit being checked, joining and removing units.
 */
public class XliffWorkflow {

    private final XLIFF xliff;

    public XliffWorkflow(XLIFF xliff) {
        this.xliff = xliff;
    }

    private FileBody body() {
        XliffFile f = xliff.getCurrentFile();
        return f == null ? null : f.getBody();
    }

    public XLIFFUnit getCheckTransUnit() {
        FileBody b = body();
        // Returns null when there is no current file, no body or no units; only a non-empty body
        // is asked for its current unit.
        return b == null || b.getTransUnits().isEmpty() ? null : b.getCurrentTU();
    }

    private static void move(XMLElement from, XMLElement to) {
        if (from == null || to == null) {
            return;
        }
        // The children are copied before being added, so clearing the source list afterwards loses
        // nothing; a single space separates the contents when both sides have some.
        List l = new ArrayList(from.getChildren());
        if (!l.isEmpty() && !to.getChildren().isEmpty()) {
            to.addChild(" ");
        }
        for (Object o : l) {
            to.addChild(o);
        }
        from.getChildren().clear();
    }

    /** Joins the next unit into the checked one, source and target. */
    public void joinTUSource() {
        XLIFFUnit tu = getCheckTransUnit();
        if (tu == null || tu.nextTU == null) {
            return;
        }
        XLIFFUnit next = tu.nextTU;
        move(next.getSource(), tu.getSource());
        // When only the next unit has a target, that element itself is moved over instead of its
        // children.
        if (next.getTarget() != null && tu.getTarget() == null) {
            tu.setTarget(next.getTarget());
        } else {
            move(next.getTarget(), tu.getTarget());
        }
        unlink(next);
        xliff.saved = false;
    }

    /** Moves the next unit's target into the checked one. */
    public void joinTUTarget() {
        XLIFFUnit tu = getCheckTransUnit();
        if (tu == null || tu.nextTU == null || tu.nextTU.getTarget() == null) {
            return;
        }
        if (tu.getTarget() == null) {
            melbetix.DefaultXMLElement t = new melbetix.DefaultXMLElement();
            t.setName("target");
            tu.setTarget(t);
        }
        // The next unit stays in the chain with an emptied target; only its target content moves.
        move(tu.nextTU.getTarget(), tu.getTarget());
        xliff.saved = false;
    }

    /** Removes the checked unit. */
    public void removeTU() {
        XLIFFUnit tu = getCheckTransUnit();
        if (tu == null) {
            return;
        }
        FileBody b = body();
        unlink(tu);
        // unlink leaves the removed unit's own links intact, so the following unit becomes
        // current, or the preceding one at the end; removing the only unit leaves no current unit.
        b.setCurrentTU(tu.nextTU != null ? tu.nextTU : tu.previousTU);
        xliff.saved = false;
    }

    private void unlink(XLIFFUnit tu) {
        if (tu.previousTU != null) {
            tu.previousTU.nextTU = tu.nextTU;
        }
        if (tu.nextTU != null) {
            tu.nextTU.previousTU = tu.previousTU;
        }
        // Removal goes through body() of the current file, so the unit must belong to that file.
        body().removeTransUnit(tu);
    }
}
