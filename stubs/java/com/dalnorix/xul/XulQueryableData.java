// Stand-in of the UI framework: string lookups by path over a set of data trees.
package com.dalnorix.xul;

import com.dalnorix.xul.Utils.XulQuery;

import java.util.ArrayList;
import java.util.List;

/**
 * Answers paths such as "/main/sunday": each '/'-separated segment is a XulQuery segment taken
 * from the children of a root; when that finds nothing, a first segment naming the root itself
 * is also accepted.
 */
public class XulQueryableData {
    private final List<XulDataNode> roots;

    public XulQueryableData(List<XulDataNode> roots) {
        this.roots = new ArrayList<XulDataNode>(roots);
    }

    /** Value of the first node the path reaches, null when none. */
    public String queryString(String path) {
        if (path == null) {
            return null;
        }
        List<String> segments = new ArrayList<String>();
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                segments.add(segment);
            }
        }
        if (segments.isEmpty()) {
            return null;
        }
        String[] selector = segments.toArray(new String[0]);
        String[] belowRoot = segments.subList(1, segments.size()).toArray(new String[0]);
        for (XulDataNode root : roots) {
            if (root == null) {
                continue;
            }
            XulDataNode node = XulQuery.compile(selector).select(root);
            if (node == null && selector[0].equals(root.getName())) {
                node = XulQuery.compile(belowRoot).select(root);
            }
            if (node != null) {
                return node.getValue();
            }
        }
        return null;
    }
}
