package melbetix;

import java.io.CharArrayWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import melbetix.xliff.CDATA;

/**
 *
 * The SAX 2.0 implementation: SAX calls the methods in this class
 * when it encounters parts of the XML document.
 *
 * This class is designed for source segment importing
 */
public class XMLSourceSegmentHandler extends DefaultHandler {

    protected CharArrayWriter contents = new CharArrayWriter();
    /**
     * Holds the elements that are open; the top is the innermost open element.
     */
    protected Stack deck = new Stack();
    private XMLElement parent;
    private XMLElement root;
    /**
     * Map placeholder tag names to their stored elements. The source map is tried first, so both
     * maps must be set before parsing.
     */
    private HashMap sm;
    private HashMap tm;

    /**
     *
     * @param tu translation unit
     */
    public void setParent(XMLElement tu) {
        parent = tu;
    }

    /**
     *
     * @param sm source map
     * @param tm target map
     */
    public void setMaps(HashMap sm, HashMap tm) {
        this.sm = sm;
        this.tm = tm;
    }

    /**
     *
     * <p>Nothing to do here</p>
     */
    @Override
    public void startDocument() throws SAXException {
    }

    /**
     *
     * <p>Nothing to do here</p>
     */
    @Override
    public void endDocument() throws SAXException {
    }

    /**
     *
     * <p>This method runs when parser reports that a new tag is started.
     * If the segment contains inline tags, create and store them as children
     * in the calling XML element</p>
     *
     */
    @Override
    public void startElement(String namespaceURI,
            String localName,
            String qName,
            Attributes attr) throws SAXException {
        XMLElement xml = new DefaultXMLElement();

        if (qName.equals("xtag0")) {
            root = xml;
        } else {
            XMLElement txml = (XMLElement) sm.get(qName);
            if (txml == null) {
                txml = (XMLElement) tm.get(qName);
            }
            if (txml == null) {
                // An unknown placeholder stops the whole parse.
                throw new SAXException("The tag " + qName + " is not found");
            }
            String n = txml.getName();
            
            if (AppPreferences.projectType == 3) {
                if (n.equals("!CDATA")) {
                    xml = new CDATA();
                }
            }
            
            xml.setName(n);
            // An ntr element keeps only its first content and no attributes. endElement turns it
            // back into text.
            if (n.equals("ntr")) {
                xml.setContent(0, txml.getContent(0));
            } else {
                LinkedHashMap m = txml.getAttributes();
                if (m != null) {
                    Set set = m.keySet();
                    Iterator it = set.iterator();
                    while (it.hasNext()) {
                        String key = it.next().toString();
                        String value = m.get(key).toString();
                        xml.setAttribute(key, value);
                    }
                }

                // Only these inline tag names receive the stored element's children.
                if (n.equals("ut") || n.equals("bpt") || n.equals("ept") || n.equals("it") || n.equals("ph")) {
                    List list = txml.getChildren();
                    Iterator it = list.iterator();
                    while (it.hasNext()) {
                        Object object = it.next();
                        xml.addChild(object);
                    }
                }
            }
        }
        // Text read before this tag belongs to the enclosing element, so it is flushed before the
        // push.
        if (contents.size() > 0 && !deck.empty()) {
            Object o = deck.peek();
            XMLElement pxml = (XMLElement) o;
            pxml.addChild(contents.toString());
        }
        deck.push(xml);
        contents.reset();
    }

    /**
     *
     * <p>Concatenate the new data into the string.
     * Prepare the data structure for the next tag.</p>
     *
     */
    @Override
    public void endElement(String namespaceURI,
            String localName,
            String qName) throws SAXException {
        XMLElement childXml = (XMLElement) deck.pop();
        if (contents.size() > 0) {
            childXml.addChild(contents.toString());
        }
        if (!deck.empty()) {
            Object o = deck.peek();
            XMLElement xml = (XMLElement) o;
           
            String n = childXml.getName();
            // ntr text joins the preceding text child when there is one, otherwise it is added as
            // new text. For example, "Hello " followed by ntr "World" becomes "Hello World".
            if (n != null && n.equals("ntr")){
                List ch = xml.getChildren();
                if (ch.size() > 0){
                    Object ob = xml.getContent(ch.size()-1);
                    if (ob instanceof String){
                        String s = ob.toString() + childXml.getContent(0);
                        xml.setContent(ch.size()-1, s);
                    }
                    else {
                        xml.addChild(childXml.getContent(0));
                    }
                }
                else {
                    xml.addChild(childXml.getContent(0));
                }
            }
            else {                
                xml.addChild(childXml);
            }
        }
        
        // Closing xtag0 replaces the parent's children with those built under the root. setParent
        // must be called before parsing.
        if (qName.equals("xtag0")) {
            //remove all children created earlier
            List list = parent.getChildren();
            if (list != null && list.size() > 0) {
                list.clear();
            }
            //copy children from the root element
            List rlist = root.getChildren();
            Iterator it = rlist.iterator();
            while (it.hasNext()) {
                Object o = it.next();
                parent.addChild(o);
            }
        }

        // Reset character buffer
        contents.reset();
    }

    /**
     *
     * <p>Save here the part of the segment text that is located
     * between tags into the characters buffer.</p>
     *
     */
    @Override
    public void characters(char[] ch,
            int start,
            int length) throws SAXException {
        // Text can arrive in several chunks. It accumulates until the next start or end tag.
        contents.write(ch, start, length);
    }
}
