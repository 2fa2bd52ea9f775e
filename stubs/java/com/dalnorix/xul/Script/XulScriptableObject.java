// Stand-in of the UI framework's renderer: a framework object (a view) as scripts see it.
package com.dalnorix.xul.Script;

public class XulScriptableObject {
    private final Object _object;

    public XulScriptableObject(Object object) {
        _object = object;
    }

    public Object getUnwrappedObject() {
        return _object;
    }
}
