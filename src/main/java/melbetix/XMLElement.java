package melbetix;

import java.util.LinkedHashMap;
import java.util.List;

/**
 *
 * The common interface for all XML elements
 */
public interface XMLElement {
    /**
     *
     * @param name - attribute name
     * @param content - attribute content
     */
    public void setAttribute(String name, String content);

    /**
     *
     * @param name - attribute name
     * @return attribute value
     */
    public String getAttribute(String name);

    /**
     *
     * @return all attributes
     */
    public LinkedHashMap getAttributes();

    /**
     *
     * @param pos - child position
     * @param content - child content
     */
    public void setContent(int pos, Object content);

    /**
     *
     * @param pos - child position
     * @return child object at the specified position
     */
    public Object getContent(int pos);

    /**
     *
     * @return element in XML format
     */
    public String getXMLFormat();

    /**
     *
     * @param node - child node
     */
    public void addChild(Object node);

    /**
     * Removes the specified child
     * @param node - child node to remove
     */
    public void removeChild(Object node);

    public List getChildren(String name);

    public List getChildren();

    /**
     * Sets the name of the XML element
     * @param name - XML element name
     */
    public void setName(String name);

    /**
     * Gets the name of the XML element
     * @return XML element name
     */
    public String getName();
}
