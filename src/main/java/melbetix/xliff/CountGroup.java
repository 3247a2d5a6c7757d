/*
 * Selects the "count" children of this element by name.
 */
package melbetix.xliff;

import java.util.List;

import melbetix.DefaultXMLElement;

public class CountGroup extends DefaultXMLElement {

    public List getCounts() {
        return getChildren("count");
    }

}
