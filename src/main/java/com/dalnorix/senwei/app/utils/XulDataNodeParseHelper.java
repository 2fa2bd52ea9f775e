/*
 * Serializes a XulDataNode tree into an XML string through an XmlPullParser serializer.
 * getXmlByXulDataNode clones the node, then parseXulDataNode recurses over it. A node with
 * children becomes an element wrapping its children in sibling order. A childless node becomes an
 * element holding its value as text, and both kinds carry the node's attributes. Any exception
 * yields an empty string.
 */
package com.dalnorix.senwei.app.utils;

import com.dalnorix.xul.XulDataNode;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class XulDataNodeParseHelper {
    public static String getXmlByXulDataNode(XulDataNode xulNode) {
        // Serialization reads from the clone, and a null clone returns "" before any serializer is
        // created.
        XulDataNode nodeClone = xulNode.makeClone();
        if (nodeClone == null) {
            return "";
        }
        String xmlStr = "";
        try {
            XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
            XmlSerializer xmlSerializer = pullParserFactory.newSerializer();
            StringWriter writer = new StringWriter();
            xmlSerializer.setOutput(writer);
            // The true argument writes standalone="yes" into the XML declaration along with the
            // UTF-8 encoding.
            xmlSerializer.startDocument("UTF-8", true);
            parseXulDataNode(nodeClone, xmlSerializer);
            xmlSerializer.endDocument();
            xmlSerializer.flush();
            xmlStr = writer.toString();
        } catch (Exception e) {
            e.printStackTrace();
            xmlStr = "";
        }
        return xmlStr;
    }

    private static void parseXulDataNode(XulDataNode xulNode, XmlSerializer serializer) throws IOException {
        String nodeName = xulNode.getName();
        XulDataNode childNode = xulNode.getFirstChild();
        // A node with children is written as a container only, so any value it also holds is not
        // emitted.
        if (childNode == null) {
            parseNodeWithValue(xulNode, serializer, nodeName);
            return;
        }
        parseNodeWithNode(xulNode, serializer, nodeName, childNode);
    }

    private static void parseNodeWithNode(XulDataNode xulNode, XmlSerializer serializer, String nodeName, XulDataNode childNode) throws IOException {
        serializer.startTag(null, nodeName);
        parseAttrs(xulNode, serializer);
        while (childNode != null) {
            parseXulDataNode(childNode, serializer);
            childNode = childNode.getNext();
        }
        serializer.endTag(null, nodeName);
    }

    private static void parseNodeWithValue(XulDataNode xulNode, XmlSerializer serializer, String nodeName) throws IOException {
        String nodeValue = xulNode.getValue();
        serializer.startTag(null, nodeName);
        parseAttrs(xulNode, serializer);
        // A null value is written as empty text, so a childless node still produces an element.
        if (nodeValue == null) {
            nodeValue = "";
        }
        serializer.text(nodeValue);
        serializer.endTag(null, nodeName);
    }

    private static void parseAttrs(XulDataNode xulNode, XmlSerializer serializer) throws IOException {
        Map<String, XulDataNode> attrs = xulNode.getAttributes();
        if (attrs == null || attrs.size() <= 0) {
            return;
        }
        for (String key : attrs.keySet()) {
            XulDataNode dataNode = attrs.get(key);
            // Uses the attribute node's own name rather than the map key, with an empty namespace.
            serializer.attribute("", dataNode.getName(), dataNode.getValue());
        }
    }
}
