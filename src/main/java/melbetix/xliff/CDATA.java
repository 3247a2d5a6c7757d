/*
 * Serializes an element as one CDATA section by joining its String children between the opening
 * and closing markers.
 */
package melbetix.xliff;

import java.util.Iterator;
import java.util.List;

import melbetix.DefaultXMLElement;

public class CDATA extends DefaultXMLElement {

    public String getXMLFormat() {

        StringBuilder sb = new StringBuilder();

        sb.append("<![CDATA[");

        List elems = getChildren();

        Iterator i = elems.iterator();

        while (i.hasNext()) {

            Object o = i.next();

            // Child elements and other non-String objects add nothing to the output.
            if (o instanceof String) {

                sb.append(o.toString());

            }
        }

        sb.append("]]>");

        return sb.toString();
    }

}
