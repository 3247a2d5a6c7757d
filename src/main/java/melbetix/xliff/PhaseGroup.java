/*
 * Selects the "phase" children of this element by name.
 */
package melbetix.xliff;

import java.util.List;

import melbetix.DefaultXMLElement;

public class PhaseGroup extends DefaultXMLElement {

    public List getPhases() {
        return getChildren("phase");
    }

}
