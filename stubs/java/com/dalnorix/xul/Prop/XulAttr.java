// Stand-in of the UI framework's renderer: a view attribute as a name and its text value.
package com.dalnorix.xul.Prop;

public class XulAttr {
    private final String _name;
    private final String _value;

    public XulAttr(String name, String value) {
        _name = name;
        _value = value;
    }

    public String getName() {
        return _name;
    }

    public Object getValue() {
        return _value;
    }

    public String getStringValue() {
        return _value;
    }
}
