/*
 * A file element that keeps fields for its header and body children next to the child list, and
 * replaces them in place so list and fields match. The glossary and reference adders create a
 * header on demand. Lookups and removals return null or do nothing when there is no header. Other
 * methods read the original attribute, the last unit's id and the joined header notes.
 */
package melbetix.xliff;

import java.util.Iterator;
import java.util.List;

import melbetix.DefaultXMLElement;
import melbetix.XMLElement;

/**
 * A file element of an XLIFF document: its header and body.
 */
public class XliffFile extends DefaultXMLElement {

    private FileHeader header;
    private FileBody body;
    private String translatablePath;

    @Override
    public void addChild(Object o) {
        // A second header or body added this way replaces the field, but the earlier one stays in
        // the child list.
        if (o instanceof FileHeader h) {
            header = h;
        } else if (o instanceof FileBody b) {
            body = b;
        }
        super.addChild(o);
    }

    public FileHeader getHeader() {
        return header;
    }

    public void setHeader(FileHeader h) {
        if (header != null) {
            // A new header takes the old one's position in the list; when there was none, it is
            // inserted at index 0 so it comes before the body.
            getChildren().set(getChildren().indexOf(header), h);
            header = h;
        } else {
            getChildren().add(0, h);
            header = h;
        }
    }

    public FileBody getBody() {
        return body;
    }

    public void setBody(FileBody b) {
        if (body != null) {
            getChildren().set(getChildren().indexOf(body), b);
            body = b;
        } else {
            // With no body yet, addChild both appends the body and sets the field.
            addChild(b);
        }
    }

    /** The name of the original document, without its folders. */
    public String getShortName() {
        String s = getAttribute("original");
        if (s == null) {
            return "";
        }
        // Backslashes become slashes first, so both "C:\docs\a.txt" and "docs/a.txt" give "a.txt".
        // A name without separators is returned whole, because lastIndexOf gives -1.
        s = s.replace('\\', '/');
        return s.substring(s.lastIndexOf('/') + 1);
    }

    public String getTranslatablePath() {
        return translatablePath;
    }

    public void setTranslatablePath(String path) {
        translatablePath = path;
    }

    /** The id of the last trans-unit, or null. */
    public String getLastID() {
        // Returns null when there is no body or the body is empty; otherwise it returns the id
        // attribute of the last unit, which may itself be null.
        if (body == null || body.getTransUnits().isEmpty()) {
            return null;
        }
        List l = body.getTransUnits();
        return ((XLIFFUnit) l.get(l.size() - 1)).getAttribute("id");
    }

    /** The text of the header notes. */
    public String getHeaderNote() {
        if (header == null) {
            return null;
        }
        // Notes are joined with newlines and no trailing one; a header without notes gives "".
        StringBuilder sb = new StringBuilder();
        Iterator it = header.getNotes().iterator();
        while (it.hasNext()) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(XLIFFUnit.getText((XMLElement) it.next()));
        }
        return sb.toString();
    }

    /**
     * Creates a header element named "header" and inserts it first on demand, so addGlossary and
     * addReference always have a header to add to.
     */
    private FileHeader header() {
        if (header == null) {
            FileHeader h = new FileHeader();
            h.setName("header");
            setHeader(h);
        }
        return header;
    }

    public void addGlossary(String href, String uid) {
        header().addGlossary(href, uid);
    }

    public void addReference(String href, String uid) {
        header().addReference(href, uid);
    }

    /** The href of the reference with this uid, or null. */
    public String getReference(String uid) {
        if (header == null) {
            return null;
        }
        Reference r = header.getReference(uid);
        // Returns null when no reference has this uid or that reference has no external-file
        // element.
        if (r == null || r.getExternalFile() == null) {
            return null;
        }
        return r.getExternalFile().getAttribute("href");
    }

    private void removeByHref(List list, String href) {
        Iterator it = list.iterator();
        while (it.hasNext()) {
            DefaultXMLElement e = (DefaultXMLElement) it.next();
            // Each entry's first content is taken as its external-file element; entries with a
            // different href, or whose first content is not an element, are kept.
            Object o = e.getContent(0);
            if (o instanceof XMLElement ext && href.equals(ext.getAttribute("href"))) {
                header.removeChild(e);
            }
        }
    }

    public void removeGlossary(String href) {
        if (header != null) {
            removeByHref(header.getGlossaries(), href);
        }
    }

    public void removeReference(String href) {
        if (header != null) {
            removeByHref(header.getReferences(), href);
        }
    }

    /** Removes the references to LibreOffice previews (uid "LibreOffice"). */
    public void removeLibreOfficeReference() {
        String href;
        // Looks up and removes by href until no reference with this uid remains; any other
        // reference sharing that href is dropped as well.
        while ((href = getReference("LibreOffice")) != null) {
            removeReference(href);
        }
    }
}
