/*
 * Keeps one external-file or internal-file element at content index 0 and accepts only XMLElement
 * children, so addChild silently drops text and other objects.
 */
package melbetix.xliff;

import melbetix.DefaultXMLElement;
import melbetix.XMLElement;

public class Glossary extends DefaultXMLElement {

    XMLElement inFile, exFile;

    public void addChild(Object o) {

        if (o instanceof XMLElement) {

            super.addChild(o);

        }
    }

    public void setExternalFile(XMLElement file) {

        // Writes the same content index 0 as setInternalFile, so the getters can tell the stored
        // element apart only by its name.
        setContent(0, file);

    }

    public XMLElement getExternalFile() {

        Object o = getContent(0);

        XMLElement xml = null;

        if (o != null && o instanceof XMLElement) {

            xml = (XMLElement) o;

            String n = xml.getName();

            // Returns null when index 0 is empty, is not an element, or holds an internal-file
            // element.
            if (n.equals("external-file")) {

                return xml;

            }
        }

        return null;
    }

    public void setInternalFile(XMLElement file) {

        setContent(0, file);

    }

    public XMLElement getInternalFile() {

        Object o = getContent(0);

        XMLElement xml = null;

        if (o != null && o instanceof XMLElement) {

            xml = (XMLElement) o;

            String n = xml.getName();

            if (n.equals("internal-file")) {

                return xml;

            }
        }

        return null;
    }

}
