/*
 * Models a file header element whose children keep a set order: the skeleton goes first, a billing
 * element stays last, and anything else added through addChild is inserted just before the billing
 * element. The skl field mirrors the skeleton, and getSkeleton reads only this field, so a
 * skeleton placed in the child list by other means is not seen. The reference and glossary helpers
 * build elements that wrap an "external-file" child, and they skip exact or partial duplicates.
 * The remaining getters select children by element name.
 */
package melbetix.xliff;

import java.util.Iterator;
import java.util.List;

import melbetix.DefaultXMLElement;
import melbetix.XMLElement;

public class FileHeader extends DefaultXMLElement {

    /**
     * Set only by setSkeleton. It stays null until a skeleton is added, and the skeleton getters
     * then return null.
     */
    Skeleton skl;

    /**
     * Objects that are not XMLElement, such as text, are dropped without notice.
     */
    public void addChild(Object o) {

        if (o instanceof XMLElement) {

            XMLElement xml = (XMLElement) o;

            String name = xml.getName();

            if (name.equals("skl")) {

                // Elements named "skl" are routed to setSkeleton, so they end up at index 0 rather
                // than before the billing element.
                setSkeleton(xml);

            } else {

                // keep a billing element, if present, as the last child
                List elements = super.getChildren("bill:billing");
                int esize = elements.size();

                if (esize > 0) {
                    // The insertion index is one less than the child count. For example, with
                    // [skl, note, bill:billing] the size is 3, so the new element goes in at index
                    // 2, just ahead of the billing element.
                    esize = super.getChildren().size();
                    super.getChildren().add(esize - 1, xml);
                } else {
                    super.addChild(xml);
                }
            }
        }

    }

    public void setSkeleton(XMLElement s) {

        // An element named "skl" that is not a Skeleton fails this cast with ClassCastException.
        skl = (Skeleton) s;

        super.getChildren().add(0, skl);

    }

    public Skeleton getSkeleton() {

        return skl;

    }

    /**
     * Adds a reference unless one already points at rhref. A match counts as a duplicate when both
     * uids are equal or when either uid is missing. For example, an existing "a.xlf" with no uid
     * blocks a later ("a.xlf", "u1").
     */
    public void addReference(String rhref, String ruid) {

        List refs = getReferences();

        if (refs != null) {

            Iterator i = refs.iterator();

            while (i.hasNext()) {

                Reference r = (Reference) i.next();
                XMLElement ext = r.getExternalFile();

                if (ext != null) {

                    String href = ext.getAttribute("href");
                    String uid = ext.getAttribute("uid");

                    if (href != null && rhref.equals(href)) {
                        if (ruid != null && uid != null) {
                            if (ruid.equals(uid)) {
                                return;
                            }
                        } else {
                            return;
                        }
                    }
                }
            }
        }

        Reference reference = new Reference();

        reference.setName("reference");

        DefaultXMLElement ext = new DefaultXMLElement();

        ext.setName("external-file");

        ext.setAttribute("href", rhref);

        if (ruid != null) {
            ext.setAttribute("uid", ruid);
        }

        reference.setExternalFile(ext);

        // Goes through the overridden addChild, so the new reference lands before any billing
        // element.
        addChild(reference);

    }

    /**
     * Uses the same duplicate rule as addReference, applied to glossary children.
     */
    public void addGlossary(String rhref, String ruid) {

        List glossaries = getGlossaries();

        if (glossaries != null) {

            Iterator i = glossaries.iterator();

            while (i.hasNext()) {

                Glossary glossary = (Glossary) i.next();

                XMLElement ext = glossary.getExternalFile();

                if (ext != null) {

                    String href = ext.getAttribute("href");
                    String uid = ext.getAttribute("uid");

                    if (href != null && rhref.equals(href)) {
                        if (ruid != null && uid != null) {
                            if (ruid.equals(uid)) {
                                return;
                            }
                        } else {
                            return;
                        }
                    }
                }

            }
        }

        Glossary gloss = new Glossary();

        gloss.setName("glossary");

        DefaultXMLElement ext = new DefaultXMLElement();

        ext.setName("external-file");

        ext.setAttribute("href", rhref);

        if (ruid != null) {
            ext.setAttribute("uid", ruid);
        }

        gloss.setExternalFile(ext);

        addChild(gloss);

    }

    public List getNotes() {

        return getChildren("note");

    }

    public List getGlossaries() {
        return getChildren("glossary");
    }

    public List getReferences() {
        return getChildren("reference");
    }

    /**
     * Returns the first reference whose external-file uid equals the given uid, or null if none
     * matches. A null uid never matches because equals(null) is false.
     */
    public Reference getReference(String uid) {

        Reference ref = null;

        List refs = getReferences();

        if (refs != null) {

            Iterator i = refs.iterator();

            while (i.hasNext()) {

                Reference r = (Reference) i.next();

                XMLElement ext = r.getExternalFile();

                if (ext != null) {

                    String id = ext.getAttribute("uid");

                    if (id != null && id.equals(uid)) {
                        ref = r;
                        break;
                    }
                }

            }

        }

        return ref;

    }

    public void setPhaseGroup(XMLElement phgr) {

        // Appends through addChild rather than replacing, and getPhaseGroup returns only the first
        // "phase-group" child.
        addChild(phgr);

    }

    public PhaseGroup getPhaseGroup() {

        PhaseGroup phases = null;

        List list = getChildren("phase-group");

        if (list.size() > 0) {
            // The cast requires the first "phase-group" child to be a PhaseGroup.
            phases = (PhaseGroup) list.get(0);
        }

        return phases;
    }

    public List getCountGroups() {
        return getChildren("count-group");
    }

    public List getTools() {
        return getChildren("tool");
    }

    public void setSkeletonReference(String href) {

        Skeleton skel = getSkeleton();

        XMLElement exfile = null;

        // With no skeleton yet, one is built with an empty external-file child and placed first
        // among the children.
        if (skel == null) {

            skel = new Skeleton();

            skel.setName("skl");

            exfile = new DefaultXMLElement();

            exfile.setName("external-file");

            skel.setExternalFile(exfile);

            setSkeleton(skel);

        } else {

            exfile = skel.getExternalFile();

        }

        // An existing skeleton without an external-file child leaves the href unset.
        if (exfile != null) {

            exfile.setAttribute("href", href);

        }
    }

    public String getSkeletonReference() {

        String ref = null;

        Skeleton skel = getSkeleton();

        if (skel != null) {

            XMLElement exfile = skel.getExternalFile();

            if (exfile != null) {

                ref = exfile.getAttribute("href");

            }
        }

        // This is null when there is no skeleton, no external-file, or no href attribute.
        return ref;

    }

}
