// Stand-in of the UI framework's renderer: a named binding that keeps the data it was refreshed with.
package com.dalnorix.xul.Prop;

import com.dalnorix.xul.XulDataNode;

public class XulBinding {
    private final String _id;
    private XulDataNode _data;

    private XulBinding(String id) {
        _id = id;
    }

    public static XulBinding createBinding(String id) {
        return new XulBinding(id);
    }

    public String getId() {
        return _id;
    }

    public void refreshBinding(XulDataNode data) {
        _data = data;
    }

    public XulDataNode getData() {
        return _data;
    }
}
