// Stand-in of the UI framework: selectors over the data tree.
package com.dalnorix.xul.Utils;

import com.dalnorix.xul.XulDataNode;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain segment steps to all children of that name, "[k=v]" keeps the candidates whose
 * attribute k is v, "[!k]" those without (or with an empty) k. Matches come in document order.
 */
public class XulQuery {

    public static XulQueryContext compile(String... selector) {
        return new XulQueryContext(selector);
    }

    public static class XulQueryContext {
        private final String[] selector;
        private List<XulDataNode> matches;
        private int position;

        XulQueryContext(String[] selector) {
            this.selector = selector;
        }

        /** First match under root; starts a new iteration for selectNext. */
        public XulDataNode select(XulDataNode root) {
            List<XulDataNode> candidates = new ArrayList<XulDataNode>();
            if (root != null) {
                candidates.add(root);
            }
            for (String segment : selector) {
                candidates = step(candidates, segment);
            }
            matches = candidates;
            position = 0;
            return selectNext();
        }

        public XulDataNode selectNext() {
            if (matches == null || position >= matches.size()) {
                return null;
            }
            return matches.get(position++);
        }

        public String selectValue(XulDataNode root) {
            XulDataNode node = select(root);
            return node == null ? null : node.getValue();
        }

        private static List<XulDataNode> step(List<XulDataNode> candidates, String segment) {
            List<XulDataNode> result = new ArrayList<XulDataNode>();
            if (segment.startsWith("[") && segment.endsWith("]")) {
                String filter = segment.substring(1, segment.length() - 1);
                for (XulDataNode node : candidates) {
                    if (filter.startsWith("!")) {
                        String value = node.getAttributeValue(filter.substring(1));
                        if (value == null || value.isEmpty()) {
                            result.add(node);
                        }
                    } else {
                        int eq = filter.indexOf('=');
                        String key = eq < 0 ? filter : filter.substring(0, eq);
                        String value = node.getAttributeValue(key);
                        if (eq < 0 ? value != null : filter.substring(eq + 1).equals(value)) {
                            result.add(node);
                        }
                    }
                }
                return result;
            }
            for (XulDataNode node : candidates) {
                for (XulDataNode child = node.getFirstChild(); child != null; child = child.getNext()) {
                    if (segment.equals(child.getName())) {
                        result.add(child);
                    }
                }
            }
            return result;
        }
    }
}
