// Stand-in of the UI framework: the data tree, built from XML or JSON into one shape.
package com.dalnorix.xul;

import com.dalnorix.xul.Utils.XulQuery;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

/**
 * A named node with a text value, ordered attributes (name/value nodes) and a doubly linked list
 * of children. Links are written by hand when serialised, so long sibling lists don't recurse.
 */
public class XulDataNode implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private String value;
    private transient LinkedHashMap<String, XulDataNode> attributes;
    private transient XulDataNode parent;
    private transient XulDataNode prev;
    private transient XulDataNode next;
    private transient XulDataNode firstChild;
    private transient XulDataNode lastChild;
    private transient int childCount;

    private XulDataNode(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public static XulDataNode obtainDataNode(String name) {
        return new XulDataNode(name, null);
    }

    public static XulDataNode obtainDataNode(String name, String value) {
        return new XulDataNode(name, value);
    }

    /** Parses an XML document; its document element is returned. */
    public static XulDataNode build(InputStream xml) throws Exception {
        if (xml == null) {
            throw new IOException("no xml data");
        }
        final XulDataNode[] root = new XulDataNode[1];
        DefaultHandler handler = new DefaultHandler() {
            XulDataNode current;
            StringBuilder text = new StringBuilder();

            @Override
            public void startElement(String uri, String localName, String qName, Attributes attrs) {
                flushText();
                String tag = qName == null || qName.isEmpty() ? localName : qName;
                XulDataNode node = obtainDataNode(tag);
                for (int i = 0; i < attrs.getLength(); i++) {
                    String attrName = attrs.getQName(i);
                    node.setAttribute(attrName == null || attrName.isEmpty() ? attrs.getLocalName(i) : attrName, attrs.getValue(i));
                }
                if (current == null) {
                    root[0] = node;
                } else {
                    current.appendChild(node);
                }
                current = node;
            }

            @Override
            public void characters(char[] ch, int start, int length) {
                text.append(ch, start, length);
            }

            @Override
            public void endElement(String uri, String localName, String qName) {
                flushText();
                if (current.value == null && current.firstChild == null) {
                    current.value = "";
                }
                current = current.parent;
            }

            private void flushText() {
                if (current != null && text.toString().trim().length() > 0) {
                    current.value = current.value == null ? text.toString() : current.value + text;
                }
                text.setLength(0);
            }
        };
        SAXParserFactory.newInstance().newSAXParser().parse(xml, handler);
        return root[0];
    }

    /**
     * Parses JSON onto the XML shape: primitive members become attributes, object members child
     * nodes named by their key, and an array member one node named by its key whose children are
     * the elements.
     */
    public static XulDataNode buildFromJson(InputStream json) throws Exception {
        if (json == null) {
            throw new IOException("no json data");
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int count;
        while ((count = json.read(chunk)) > 0) {
            buffer.write(chunk, 0, count);
        }
        Object root = new JSONTokener(buffer.toString("UTF-8")).nextValue();
        XulDataNode node = obtainDataNode("root");
        fillFromJson(node, root);
        return node;
    }

    private static void fillFromJson(XulDataNode node, Object json) throws Exception {
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            Iterator<?> keys = object.keys();
            while (keys.hasNext()) {
                String key = String.valueOf(keys.next());
                Object member = object.get(key);
                if (member instanceof JSONObject || member instanceof JSONArray) {
                    fillFromJson(node.appendChild(key), member);
                } else if (member != JSONObject.NULL) {
                    node.setAttribute(key, String.valueOf(member));
                }
            }
        } else if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            for (int i = 0; i < array.length(); i++) {
                Object element = array.get(i);
                if (element instanceof JSONObject || element instanceof JSONArray) {
                    fillFromJson(node.appendChild(node.name), element);
                } else {
                    node.appendChild(node.name, element == JSONObject.NULL ? null : String.valueOf(element));
                }
            }
        } else if (json != null && json != JSONObject.NULL) {
            node.value = String.valueOf(json);
        }
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public XulDataNode setValue(String value) {
        this.value = value;
        return this;
    }

    public XulDataNode getParent() {
        return parent;
    }

    public XulDataNode getNext() {
        return next;
    }

    public XulDataNode getNext(String name) {
        XulDataNode node = next;
        while (node != null && !name.equals(node.name)) {
            node = node.next;
        }
        return node;
    }

    public XulDataNode getPrev() {
        return prev;
    }

    public XulDataNode getFirstChild() {
        return firstChild;
    }

    public XulDataNode getLastChild() {
        return lastChild;
    }

    /** Number of children. */
    public int size() {
        return childCount;
    }

    public XulDataNode getChildNode() {
        return firstChild;
    }

    /** Steps one level per name, taking the first child of that name; null when one is missing. */
    public XulDataNode getChildNode(String... path) {
        XulDataNode node = this;
        for (String step : path) {
            XulDataNode child = node.firstChild;
            while (child != null && !step.equals(child.name)) {
                child = child.next;
            }
            if (child == null) {
                return null;
            }
            node = child;
        }
        return node;
    }

    public String getChildNodeValue(String name) {
        return getChildNodeValue(name, null);
    }

    public String getChildNodeValue(String name, String def) {
        XulDataNode child = getChildNode(name);
        return child == null ? def : child.value;
    }

    public String getChildNodeValueEx(String... path) {
        XulDataNode child = getChildNode(path);
        return child == null ? null : child.value;
    }

    public Map<String, XulDataNode> getAttributes() {
        return attributes;
    }

    public XulDataNode getAttribute(String name) {
        return attributes == null ? null : attributes.get(name);
    }

    public String getAttributeValue(String name) {
        XulDataNode attribute = getAttribute(name);
        return attribute == null ? null : attribute.value;
    }

    /** Sets (or with null removes) an attribute; returns this node. */
    public XulDataNode setAttribute(String name, String value) {
        if (value == null) {
            if (attributes != null) {
                attributes.remove(name);
            }
            return this;
        }
        if (attributes == null) {
            attributes = new LinkedHashMap<String, XulDataNode>();
        }
        XulDataNode attribute = attributes.get(name);
        if (attribute == null) {
            attributes.put(name, new XulDataNode(name, value));
        } else {
            attribute.value = value;
        }
        return this;
    }

    public XulDataNode setAttribute(String name, int value) {
        return setAttribute(name, String.valueOf(value));
    }

    public XulDataNode appendChild(String name) {
        return appendChild(new XulDataNode(name, null));
    }

    public XulDataNode appendChild(String name, String value) {
        return appendChild(new XulDataNode(name, value));
    }

    /** Links a detached node as the last child; a node attached elsewhere is cloned first. */
    public XulDataNode appendChild(XulDataNode child) {
        if (child.parent != null) {
            child = child.makeClone();
        }
        child.parent = this;
        child.prev = lastChild;
        if (lastChild == null) {
            firstChild = child;
        } else {
            lastChild.next = child;
        }
        lastChild = child;
        childCount++;
        return child;
    }

    public XulDataNode prependChild(XulDataNode child) {
        if (child.parent != null) {
            child = child.makeClone();
        }
        child.parent = this;
        child.next = firstChild;
        if (firstChild == null) {
            lastChild = child;
        } else {
            firstChild.prev = child;
        }
        firstChild = child;
        childCount++;
        return child;
    }

    public XulDataNode removeChild(XulDataNode child) {
        if (child == null || child.parent != this) {
            return null;
        }
        if (child.prev == null) {
            firstChild = child.next;
        } else {
            child.prev.next = child.next;
        }
        if (child.next == null) {
            lastChild = child.prev;
        } else {
            child.next.prev = child.prev;
        }
        child.parent = child.prev = child.next = null;
        childCount--;
        return child;
    }

    public XulDataNode makeClone() {
        return makeClone(name);
    }

    /** Deep, detached copy under a new name. */
    public XulDataNode makeClone(String newName) {
        XulDataNode clone = new XulDataNode(newName, value);
        if (attributes != null) {
            for (XulDataNode attribute : attributes.values()) {
                clone.setAttribute(attribute.name, attribute.value);
            }
        }
        for (XulDataNode child = firstChild; child != null; child = child.next) {
            clone.appendChild(child.makeClone());
        }
        return clone;
    }

    public XulDataNode selectNode(String... selector) {
        return XulQuery.compile(selector).select(this);
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeInt(attributes == null ? -1 : attributes.size());
        if (attributes != null) {
            for (XulDataNode attribute : attributes.values()) {
                out.writeObject(attribute.name);
                out.writeObject(attribute.value);
            }
        }
        out.writeInt(childCount);
        for (XulDataNode child = firstChild; child != null; child = child.next) {
            out.writeObject(child);
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        int attributeCount = in.readInt();
        for (int i = 0; i < attributeCount; i++) {
            String attributeName = (String) in.readObject();
            String attributeValue = (String) in.readObject();
            setAttribute(attributeName, attributeValue);
        }
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            appendChild((XulDataNode) in.readObject());
        }
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        dump(text);
        return text.toString();
    }

    private void dump(StringBuilder text) {
        text.append('<').append(name);
        if (attributes != null) {
            for (XulDataNode attribute : attributes.values()) {
                text.append(' ').append(attribute.name).append("=\"").append(attribute.value).append('"');
            }
        }
        if (firstChild == null && value == null) {
            text.append("/>");
            return;
        }
        text.append('>');
        if (value != null) {
            text.append(value);
        }
        for (XulDataNode child = firstChild; child != null; child = child.next) {
            child.dump(text);
        }
        text.append("</").append(name).append('>');
    }
}
