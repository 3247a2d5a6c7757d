package melbetix.xliff;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.swing.JOptionPane;

import melbetix.DefaultXMLElement;
import melbetix.XMLElement;

/**
 * Body of one XLIFF file. Besides the child list it keeps tunits, the trans-units in load order,
 * numbered per file and chained through previousTU/nextTU. The two lists are separate, so a unit
 * added only through addChild is not in tunits.
 */
public class FileBody extends DefaultXMLElement {

    private XLIFFUnit currentTU;
    private XLIFFUnit lastTU;
    private List tunits;
    private List bunits;
    private int reviewTUIndex = -1;
    private List lockedSDLElements;

    public int unitNumber = 0;
    public int lockedID = 1;

    private boolean SDLSegmentationError;

    private XLIFFUnit loadedTU;

    public FileBody() {
        tunits = new ArrayList(500);
        bunits = new ArrayList();
    }

    public void setReviewTUIndex(int i) {
        reviewTUIndex = i;
    }

    public int getReviewTUIndex() {
        return reviewTUIndex;
    }

    /**
     * Only XML elements are kept; text and other objects are dropped. A child named trans-unit
     * must be an XLIFFUnit or the cast fails. It becomes the current unit but is neither numbered
     * nor put in tunits.
     */
    public void addChild(Object o) {

        if (o instanceof XMLElement) {

            XMLElement xml = (XMLElement) o;

            String name = xml.getName();

            if (name.equals("trans-unit")) {

                XLIFFUnit elem = (XLIFFUnit) xml;

                super.addChild(xml);

                currentTU = elem;

            } else {

                super.addChild(xml);

            }
        }
    }

    /**
     * Each call takes the next number: with lockedID at 1, three calls give locked1, locked2,
     * locked3. The list is created on first use.
     */
    public void addSDLLockedElement(XMLElement element) {
        if (lockedSDLElements == null) {
            lockedSDLElements = new ArrayList();
        }
        element.setAttribute("id", "locked" + Integer.toString(lockedID));
        lockedSDLElements.add(element);
        lockedID++;
    }

    /**
     * For every placeholder referring to a trans-unit by its xid, inserts a copy of
     * that unit before it and returns new "x" placeholders pointing to the copies.
     */
    XMLElement[] createSDLLockedElement(Collection col) {
        int len = col.size();

        // There is one slot per placeholder, but only matches fill slots, in order, so unmatched
        // placeholders leave null slots at the end.
        XMLElement[] xelems = new XMLElement[len];
        int index = 0;
        for (Iterator itc = col.iterator(); itc.hasNext();) {
            XMLElement selement = (XMLElement) itc.next();
            String xid = selement.getAttribute("xid");
            XLIFFUnit sourceLockedTU = null;
            int sourceLockedTUIndex = -1;
            int i = 0;
            // i counts every child, not just units, so it is a position in getChildren() that can
            // be used for insertion.
            for (Iterator it = getChildren().iterator(); it.hasNext();i++) {
                Object o = it.next();
                if (o instanceof XLIFFUnit) {
                    XLIFFUnit tu = (XLIFFUnit) o;
                    String tuID = tu.getAttribute("id");
                    if (tuID != null && tuID.equals(xid)) {
                        sourceLockedTU = tu;
                        sourceLockedTUIndex = i;
                        break;
                    }
                }

            }

            if (sourceLockedTU != null) {

                String uuid = UUID.randomUUID().toString();

                XMLElement newElement = new DefaultXMLElement();
                newElement.setName("x");
                addSDLLockedElement(newElement);
                // The copy gets a fresh id so it never matches the source unit's id. The same
                // value is the placeholder's xid and the key in XLIFF.lockedTUs.
                String xid2 = "lockTU_" + uuid;
                newElement.setAttribute("xid", xid2);
                xelems[index] = newElement;
                index++;

                int uid = sourceLockedTU.getUnitID();
                int uno = sourceLockedTU.getUnitNumber();

                XLIFFUnit newTU = new XLIFFUnit(sourceLockedTU.getProjectID(), sourceLockedTU.getFileID(), uid, 1);
                newTU.setUnitNumber(uno);
                newTU.setName("trans-unit");
                newTU.setSource(sourceLockedTU.getSource());

                LinkedHashMap attr = sourceLockedTU.getAttributes();
                Iterator it1 = attr.entrySet().iterator();
                while (it1.hasNext()) {
                    Map.Entry entry = (Map.Entry) it1.next();
                    String key = (String) entry.getKey();
                    String val = (String) entry.getValue();
                    newTU.setAttribute(key, val);
                }
                // Set after the attribute copy, otherwise the copied id would overwrite it.
                newTU.setAttribute("id", xid2);
                XLIFFUnit.lockedTUs.put(xid2, newTU);
                // Inserting at the source's index puts the copy directly before it. Later
                // placeholders search the children again, so the shift does not spoil their index.
                // The copy is not added to tunits.
                getChildren().add(sourceLockedTUIndex, newTU);

            }

        }
        return xelems;
    }

    /**
     * Renumbers the locked elements consecutively, starting from the number
     * carried by the first one.
     */
    public void updateLockedIDs() {
        // Needs at least one locked element added first, since the list is created lazily.
        // "locked" is six characters, so a first id of "locked7" yields 7 and the following
        // elements become locked8, locked9 and so on. If the first id is missing or shorter, the
        // rest are numbered from 1.
        int i = 0;
        for (Iterator iterator = lockedSDLElements.iterator(); iterator.hasNext();) {
            XMLElement x = (XMLElement) iterator.next();
            if (i == 0) {
                String id = x.getAttribute("id");
                if (id != null && id.length() > 5) {
                    String lockNo = id.substring(6);
                    i = Integer.parseInt(lockNo);
                }
            } else {
                x.setAttribute("id", "locked" + Integer.toString(i));
            }
            i++;
        }
    }

    public void setCurrentTU(XLIFFUnit tu) {

        currentTU = tu;

    }

    /**
     * Falls back to the last loaded unit when none is set, and keeps it. Stays null on an empty
     * file.
     */
    public XLIFFUnit getCurrentTU() {
        if (currentTU == null) {
            int count = getTUCount();
            if (count > 0) {
                currentTU = (XLIFFUnit) getTransUnits().get(count - 1);
            }
        }
        return currentTU;
    }

    public XLIFFUnit getLastTU() {
        return lastTU;
    }

    /**
     * lastTU is set only by addTransUnit(XLIFFUnit), so this returns to the most recently appended
     * unit; before that it does nothing.
     */
    public void resetLastTU() {
        if (lastTU != null) {
            setCurrentTU(lastTU);
        }
    }

    public int getTUCount() {
        return tunits.size();
    }

    public int getBUCount() {
        return bunits.size();
    }

    /**
     * Collects mtype="seg" markers depth-first in document order, which lets source and target
     * markers be paired by index. It never descends into a mrk, so markers nested inside another
     * mrk are not found.
     */
    private void extractSDLSegments(XMLElement elem, List list) {
        List ch = elem.getChildren();

        for (int i = 0; i < ch.size(); i++) {

            Object object = ch.get(i);

            if (object instanceof XMLElement) {
                XMLElement xelem = (XMLElement) object;
                if (xelem.getName().equals("mrk")) {
                    String attr = xelem.getAttribute("mtype");
                    if (attr != null && attr.equals("seg")) {
                        list.add(xelem);
                    }
                } else {
                    extractSDLSegments(xelem, list);
                }

            }

        }

    }

    /**
     * Replaces each segment marker in place with a childless element of the same name and
     * attributes, collecting these in document order. Other elements are searched recursively.
     */
    private void createSDLEmptySegments(List targetElements, List targetSegMarks) {
        for (int i = 0; i < targetElements.size(); i++) {
            Object object = targetElements.get(i);
            if (object instanceof XMLElement) {
                XMLElement m = (XMLElement) object;
                String attr = m.getAttribute("mtype");
                if (attr != null && attr.equals("seg")) {
                    DefaultXMLElement tmark = new DefaultXMLElement();
                    tmark.setName(m.getName());
                    LinkedHashMap amap = m.getAttributes();
                    Set keys = amap.keySet();
                    Iterator it = keys.iterator();
                    while (it.hasNext()) {
                        String key = (String) it.next();
                        String value = (String) amap.get(key);
                        tmark.setAttribute(key, value);
                    }
                    targetElements.set(i, tmark);
                    targetSegMarks.add(tmark);
                } else {
                    List targetElem = m.getChildren();
                    if (!targetElem.isEmpty()) {
                        createSDLEmptySegments(targetElem, targetSegMarks);
                    }
                }
            }
        }

    }

    /**
     * Rebuilds the source tree under target with new elements and copied attributes. Text and
     * other non-element children are passed to target.addChild as they are.
     */
    private void copySDLSourceToTarget(XMLElement source, XMLElement target) {
        List sourceElements = source.getChildren();
        for (int i = 0; i < sourceElements.size(); i++) {
            Object object = sourceElements.get(i);
            if (object instanceof XMLElement) {
                XMLElement sx = (XMLElement) object;
                XMLElement tx = new DefaultXMLElement();
                tx.setName(sx.getName());
                LinkedHashMap amap = sx.getAttributes();
                Set keys = amap.keySet();
                Iterator it = keys.iterator();
                while (it.hasNext()) {
                    String key = (String) it.next();
                    String value = (String) amap.get(key);
                    tx.setAttribute(key, value);
                }
                target.addChild(tx);
                copySDLSourceToTarget(sx, tx);
            } else {
                target.addChild(object);
            }
        }

    }

    /**
     * Adds the Comment children of every entry that XLIFF.sdlCommentsMap holds for a comment
     * marker's sdl:cid. Comment markers are not searched further; all other elements are.
     */
    private void fetchSDLComments(XMLElement e, List comments) {
        List children = e.getChildren();
        for (Iterator iterator = children.iterator(); iterator.hasNext();) {
            Object next = iterator.next();
            if (next instanceof XMLElement) {
                XMLElement elem = (XMLElement) next;
                String name = elem.getName();
                if (name.equals("mrk")) {
                    String type = elem.getAttribute("mtype");
                    if (type != null && type.equals("x-sdl-comment")) {
                        String id = elem.getAttribute("sdl:cid");
                        if (id != null) {
                            List comms = (List) XLIFF.sdlCommentsMap.get(id);
                            if (comms != null) {
                                for (Iterator iterator1 = comms.iterator(); iterator1.hasNext();) {
                                    XMLElement next1 = (XMLElement) iterator1.next();
                                    List comment = next1.getChildren("Comment");
                                    for (Iterator iterator2 = comment.iterator(); iterator2.hasNext();) {
                                        Object next2 = iterator2.next();
                                        comments.add(next2);
                                    }
                                }
                                
                            }
                        }
                    } else {
                        fetchSDLComments(elem, comments);
                    }
                } else {
                    fetchSDLComments(elem, comments);
                }
            }
        }
    }

    /**
     * Splits an SDL XLIFF trans-unit into one unit per source segment marker, each paired with the
     * target marker at the same index. A unit with no target or no segment markers is added whole.
     * Only units with non-empty source text are added and numbered.
     */
    public void addSDLXliffTU(XLIFF xliff, XLIFFUnit tunit) {
        XMLElement source = tunit.getSource();
        XMLElement target = tunit.getTarget();

        if (target != null) {
            List sourceSegMarks = new ArrayList();
            List targetSegMarks = new ArrayList();

            extractSDLSegments(source, sourceSegMarks);
            extractSDLSegments(target, targetSegMarks);

            if (sourceSegMarks.size() > 0) {

                if (sourceSegMarks.size() != targetSegMarks.size()) {

                    String s = tunit.getTargetText().trim();

                    // A blank target with a different segment count is rebuilt from the source
                    // with empty segments, so the counts match again. A non-blank target is left
                    // as it is.
                    if (s.length() == 0) {
                        target.getChildren().clear();
                        targetSegMarks.clear();
                        copySDLSourceToTarget(source, target);
                        createSDLEmptySegments(target.getChildren(), targetSegMarks);
                    }
                }

                if (sourceSegMarks.size() == targetSegMarks.size()) {
                    List sdlsegs = null;
                    // If there are several sdl:seg-defs elements, the segs of the last one are
                    // used.
                    List sdlsegsdefs = tunit.getChildren("sdl:seg-defs");
                    if (sdlsegsdefs != null) {
                        for (int k = 0; k < sdlsegsdefs.size(); k++) {
                            Object object = sdlsegsdefs.get(k);
                            if (object instanceof XMLElement) {
                                XMLElement xmle = (XMLElement) object;
                                sdlsegs = xmle.getChildren("sdl:seg");
                            }
                        }
                    }

                    for (int i = 0; i < sourceSegMarks.size(); i++) {

                        XMLElement ms = (XMLElement) sourceSegMarks.get(i);

                        // addXliffTU replaces the unit ID given here.
                        XLIFFUnit tu = new XLIFFUnit(tunit.getProjectID(), tunit.getFileID(), -1, 1);
                        tu.setName("trans-unit");
                        tu.setParentTU(tunit);

                        String mid = ms.getAttribute("mid");

                        if (mid != null) {

                            if (sdlsegs != null) {
                                for (int l = 0; l < sdlsegs.size(); l++) {
                                    Object object2 = sdlsegs.get(l);
                                    if (object2 instanceof XMLElement) {
                                        XMLElement xmle2 = (XMLElement) object2;
                                        String id = xmle2.getAttribute("id");
                                        if (id != null && mid.equals(id)) {
                                            String s = xmle2.getAttribute("locked");
                                            if (s != null && s.equals("true")) {
                                                tu.locked = true;
                                            }
                                            String p = xmle2.getAttribute("percent");
                                            if (p != null) {
                                                // A percent of "100" becomes "100%" and marks a full
                                                // match.
                                                tu.percent = p + "%";
                                                if (tu.percent.equals("100%")) {
                                                    tu.setMatch(100, 1, false);
                                                }
                                            }
                                            String a = xmle2.getAttribute("conf");
                                            if (a != null) {
                                                // conf maps to state 1 for Translated, 2 for
                                                // ApprovedTranslation and 3 for RejectedTranslation.
                                                // Other values leave the state as it is.
                                                if (a.equals("Translated")) {
                                                    tu.setState(1);
                                                } else if (a.equals("ApprovedTranslation")) {
                                                    tu.setState(2);
                                                } else if (a.equals("RejectedTranslation")) {
                                                    tu.setState(3);
                                                }
                                            }
                                            tu.setSDLSegment(xmle2);
                                            break;
                                        }
                                    }
                                }
                            }

                        }

                        if (mid != null) {
                            tu.setSDLSegmentID(mid);
                        }

                        DefaultXMLElement tus = new DefaultXMLElement();
                        tus.setName("source");
                        tus.addChild(ms);
                        tu.setSource(tus);

                        DefaultXMLElement tut = new DefaultXMLElement();
                        tut.setName("target");
                        tu.setTarget(tut);

                        XMLElement mt = (XMLElement) targetSegMarks.get(i);
                        tut.addChild(mt);

                        if (!XLIFF.sdlCommentsMap.isEmpty()) {
                            List comments = new ArrayList(1);
                            fetchSDLComments(ms, comments);
                            fetchSDLComments(mt, comments);
                            if (!comments.isEmpty()) {
                                tu.setNotes(comments);
                            }

                        }
                        String con = tu.getSourceText();

                        // Segments with empty source text are dropped and take no unit number.
                        if (con.length() > 0) {
                            addXliffTU(tu);
                        }

                    }

                } else if (!SDLSegmentationError) {
                    // Shown at most once per file body, however many units mismatch. Mismatched
                    // units are not added.
                    JOptionPane.showMessageDialog(null, "Source and target segments do not match!", "Error", JOptionPane.ERROR_MESSAGE);
                    SDLSegmentationError = true;
                }
            } else {

                List tlist = target.getChildren();

                // A target whose only child is a CDATA element loses it when the source has no
                // CDATA.
                if (tlist.size() == 1) {
                    Object o = tlist.get(0);
                    if (o instanceof XMLElement) {
                        XMLElement cd = (XMLElement) o;
                        String n = cd.getName();
                        if (n.equals("!CDATA")) {
                            List sourceCDATA = source.getChildren("!CDATA");
                            if (sourceCDATA.isEmpty()) {
                                tlist.remove(0);
                            }
                        }
                    }
                }
                String con = tunit.getSourceText();

                if (con.length() > 0) {
                    addXliffTU(tunit);
                }
            }

        } else {
            String con = tunit.getSourceText();

            if (con.length() > 0) {
                addXliffTU(tunit);
            }
        }
    }

    /**
     * XLIFF.unitCounter is shared, so unit IDs keep rising across files, while unitNumber starts
     * at 1 in each file. After a first file of 5 units, the third unit of the next file gets ID 8
     * and number 3. Also links the unit after the one loaded before it.
     */
    void addXliffTU(XLIFFUnit tunit) {
        int uid = ++XLIFF.unitCounter;
        tunit.setUnitID(uid);
        unitNumber++;
        tunit.setUnitNumber(unitNumber);
        if (loadedTU != null) {
            loadedTU.nextTU = tunit;
            tunit.previousTU = loadedTU;
        }
        loadedTU = tunit;
        tunits.add(tunit);
    }

    /**
     * Appends to both the child list and tunits, numbers and links the unit, and makes it both
     * current and last.
     */
    public synchronized void addTransUnit(XLIFFUnit tunit) {
        super.addChild(tunit);
        addXliffTU(tunit);
        currentTU = tunit;
        lastTU = tunit;
    }

    /**
     * Inserts at the same index i in both lists. Unlike the one-argument form it assigns no ID or
     * number, sets no links and leaves the current unit unchanged.
     */
    public synchronized void addTransUnit(int i, XLIFFUnit tunit) {
        List elems = super.getChildren();
        elems.add(i, tunit);
        tunits.add(i, tunit);
    }

    public synchronized void removeTransUnit(XLIFFUnit tu) {
        super.removeChild(tu);
        tunits.remove(tu);
    }

    public List getTransUnits() {
        return tunits;
    }

    /**
     * Removes only XLIFFUnit children; other child elements stay. Per-file numbering restarts at
     * 1, but XLIFF.unitCounter, lockedID and the review index are not reset.
     */
    public void clearFile() {
        List tus = getChildren();

        for (Iterator iterator = tus.iterator(); iterator.hasNext();) {
            Object next = iterator.next();
            if (next instanceof XLIFFUnit) {
                iterator.remove();
            }
        }
        tunits.clear();
        loadedTU = null;
        currentTU = null;
        lastTU = null;
        unitNumber = 0;
    }

}
