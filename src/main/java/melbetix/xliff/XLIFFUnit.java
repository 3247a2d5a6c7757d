/*
 * A trans-unit element that keeps its source and target as child elements, reads their text
 * without inline-tag content, and records translation state, match origin and notes as XML
 * attributes and children. setChild keeps the children ordered with the source first and a new
 * target placed right after it. State and match data are written on the target element, so they
 * are ignored until a target exists. nextTU and previousTU are plain public links that this class
 * does not set.
 */
package melbetix.xliff;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import melbetix.DefaultXMLElement;
import melbetix.XMLElement;

/**
 * A trans-unit: source, target, state and notes; units of a file are linked in reading order.
 */
public class XLIFFUnit extends DefaultXMLElement {

    public static Map lockedTUs = new HashMap();
    public boolean locked = false;
    public String percent;
    public XLIFFUnit nextTU;
    public XLIFFUnit previousTU;

    private final int projectID;
    private final int fileID;
    private int unitID;
    private int unitNumber;
    private XLIFFUnit parentTU;
    private XMLElement sdlSegment;
    private String sdlSegmentID;

    public XLIFFUnit(int projectID, int fileID, int unitID, int attrCapacity) {
        super(attrCapacity, 3);
        this.projectID = projectID;
        this.fileID = fileID;
        this.unitID = unitID;
    }

    public int getProjectID() {
        return projectID;
    }

    public int getFileID() {
        return fileID;
    }

    public int getUnitID() {
        return unitID;
    }

    public void setUnitID(int id) {
        unitID = id;
    }

    public int getUnitNumber() {
        return unitNumber;
    }

    public void setUnitNumber(int n) {
        unitNumber = n;
    }

    /**
     * Returns the first child with that name, or null when there is none.
     */
    private XMLElement getChild(String name) {
        List l = getChildren(name);
        return l.isEmpty() ? null : (XMLElement) l.get(0);
    }

    /**
     * An existing child is replaced in place, so its position is kept. A new source goes to index
     * 0, and any other new child goes right after the source, or to index 0 when no source exists.
     * Example: children [source, note] followed by setTarget gives [source, target, note].
     */
    private void setChild(String name, XMLElement e) {
        XMLElement old = getChild(name);
        if (old != null) {
            int i = getChildren().indexOf(old);
            getChildren().set(i, e);
        } else if (name.equals("source")) {
            getChildren().add(0, e);
        } else {
            XMLElement src = getChild("source");
            getChildren().add(src == null ? 0 : getChildren().indexOf(src) + 1, e);
        }
    }

    public XMLElement getSource() {
        return getChild("source");
    }

    public void setSource(XMLElement e) {
        setChild("source", e);
    }

    public XMLElement getTarget() {
        return getChild("target");
    }

    public void setTarget(XMLElement e) {
        setChild("target", e);
    }

    /** The text of an element without the native code of its inline tags. */
    public static String getText(XMLElement e) {
        StringBuilder sb = new StringBuilder();
        if (e != null) {
            appendText(e, sb);
        }
        return sb.toString();
    }

    /**
     * String children are appended as they are. Elements named bpt, ept, ph, it or ut are skipped
     * together with everything inside them. Any other element is walked recursively, so its text
     * is kept. Example: "Hello " + bpt("<b>") + "world" gives "Hello world".
     */
    private static void appendText(XMLElement e, StringBuilder sb) {
        for (Object o : e.getChildren()) {
            if (o instanceof String s) {
                sb.append(s);
            } else if (o instanceof XMLElement x) {
                String n = x.getName();
                if (!(n.equals("bpt") || n.equals("ept") || n.equals("ph") || n.equals("it") || n.equals("ut"))) {
                    appendText(x, sb);
                }
            }
        }
    }

    public String getSourceText() {
        return getText(getSource());
    }

    public String getTargetText() {
        return getText(getTarget());
    }

    /**
     * Counts UTF-16 chars of the tag-free text, so inline codes do not add to the length.
     */
    public int getSourceTextLength() {
        return getSourceText().length();
    }

    /** 1 translated, 2 approved, 3 rejected; anything else: new. */
    public void setState(int state) {
        // Without a target there is nowhere to store the state, so the call does nothing.
        XMLElement t = getTarget();
        if (t == null) {
            return;
        }
        String s = switch (state) {
            case 1 -> "translated";
            case 2 -> "signed-off";
            case 3 -> "needs-review-translation";
            default -> "new";
        };
        t.setAttribute("state", s);
    }

    /** Records where the target came from: type 1 a memory match, 4 machine translation. */
    public void setMatch(int percent, int type, boolean store) {
        // A negative percent keeps the earlier percent string. Example: 85 becomes "85%".
        if (percent >= 0) {
            this.percent = percent + "%";
        }
        XMLElement t = getTarget();
        if (store && t != null) {
            String q;
            // Type 4 wins over the percent; otherwise only exactly 100 counts as exact-match.
            // Example: type 1 with 85 gives fuzzy-match.
            if (type == 4) {
                q = "leveraged-mt";
            } else if (percent == 100) {
                q = "exact-match";
            } else {
                q = "fuzzy-match";
            }
            t.setAttribute("state-qualifier", q);
        }
    }

    public void removeMatch(boolean store) {
        // The percent is always cleared, but the target's qualifier is removed only when store is
        // true.
        percent = null;
        XMLElement t = getTarget();
        if (store && t != null && t.getAttributes() != null) {
            t.getAttributes().remove("state-qualifier");
        }
    }

    public void setNotes(List notes) {
        // All existing notes are removed first, so calling this twice does not duplicate them. New
        // notes are appended after the other children.
        getChildren().removeAll(getChildren("note"));
        Iterator it = notes.iterator();
        while (it.hasNext()) {
            Object o = it.next();
            DefaultXMLElement note = new DefaultXMLElement();
            note.setName("note");
            note.addChild(o instanceof XMLElement x ? getText(x) : o.toString());
            addChild(note);
        }
    }

    public void setParentTU(XLIFFUnit tu) {
        parentTU = tu;
    }

    public void setSDLSegment(XMLElement e) {
        sdlSegment = e;
    }

    public void setSDLSegmentID(String mid) {
        sdlSegmentID = mid;
    }
}
