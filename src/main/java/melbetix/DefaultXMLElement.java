/*
 * Holds one XML element in memory: a name, an optional insertion-ordered attribute map and an
 * ordered list of content that mixes String text with nested XMLElement children. getXMLFormat
 * walks that content recursively to produce markup, passing names, attribute values and text
 * through XMLHelper.resolveXMLEntities. The attribute map is created lazily, so it stays null
 * until an attribute is set unless the two-argument constructor preallocates it.
 */
package melbetix;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

public class DefaultXMLElement implements XMLElement, Serializable {
    private static final long serialVersionUID = 1L;
    private LinkedHashMap attrMap;
    private ArrayList elements;
    private String name;

    public DefaultXMLElement() {
        elements = new ArrayList(2);
    }

    /**
     * A non-positive attrCapacity leaves attrMap null; setAttribute creates it on first use.
     */
    public DefaultXMLElement(int attrCapacity, int elementCapacity) {
        if(attrCapacity > 0) {
            attrMap = new LinkedHashMap(attrCapacity);
        }
        
        elements = new ArrayList(elementCapacity);
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void addChild(Object ele) {
        elements.add(ele);
    }

    @Override
    public void removeChild(Object ele) {
        elements.remove(ele);
    }

    /**
     * Returns the live backing list, so changes through it alter this element directly.
     */
    @Override
    public List getChildren() {
        return elements;
    }
    
    /**
     * Text entries are skipped; only XMLElement children whose name equals the argument are
     * collected, in document order, into a new list.
     */
    @Override
    public List getChildren(String name) {
        List children = new ArrayList(2);
        Iterator i = elements.iterator();
        while(i.hasNext()) {
            Object o = i.next();
            if(o instanceof XMLElement) {
                XMLElement elem = (XMLElement)o;
                String ename = elem.getName();
                if(ename.equals(name)) {
                    children.add(elem);
                }
            }
        }
        
        return children;
    }

    /**
     * An index at or past the end appends instead of failing: with two entries, setContent(5, x)
     * places x at index 2.
     */
    @Override
    public void setContent(int i, Object o) {
        if(i < elements.size()) {
            elements.set(i, o);
        } else {
            elements.add(o);
        }
    }

    /**
     * Returns null for an index past the end, the same as for a stored null.
     */
    @Override
    public Object getContent(int i) {
        Object o = null;
        if(i < elements.size()) {
            o = elements.get(i);
        }

        return o;
    }
    
    @Override
    public void setAttribute(String type, String value) {
        if(attrMap == null) {
            attrMap = new LinkedHashMap(4);
        }
        attrMap.put(type, value);
    }
    
    @Override
    public String getAttribute(String type) {
        String s = null;
        if(attrMap != null) {
            s = (String)attrMap.get(type);
        }
        
        return s;
    }
    
    /**
     * May return null when no attribute was ever set; the map returned is the live one.
     */
    @Override
    public LinkedHashMap getAttributes() {
        return attrMap;
    }
    
    /**
     * For name "a", attribute href="x" and one text child "t" this yields <a href="x">t</a>; with
     * no content it yields the self-closing <a href="x"/>.
     */
    @Override
    public String getXMLFormat() {
        StringBuilder sb = new StringBuilder();
        sb.append('<');
        sb.append(name);
        if(attrMap != null) {
            Set set = attrMap.keySet();
            Iterator i = set.iterator();
            while(i.hasNext()) {
                sb.append(' ');
                String s = (String)i.next();
                s = XMLHelper.resolveXMLEntities(s);
                sb.append(s);
                sb.append('=');
                sb.append('"');
                s = (String)attrMap.get(s);
                s = XMLHelper.resolveXMLEntities(s);
                sb.append(s);
                sb.append('"');
            }
        }
        if(elements.isEmpty()) {
            sb.append("/>");
        } else {
            sb.append('>');
            Iterator i = elements.iterator();
            while(i.hasNext()) {
                Object o = i.next();
                // String content is escaped as text; every other entry is cast to XMLElement and
                // serialized recursively.
                if(o instanceof String) {
                    sb.append(XMLHelper.resolveXMLEntities(o.toString()));
                    continue;
                }
                XMLElement elem = (XMLElement)o;
                String s = elem.getXMLFormat();
                sb.append(s);
            }
            sb.append('<').append('/');
            sb.append(name);
            sb.append('>');
        }
        return sb.toString();
    }
}
