// Stand-in of the UI framework's renderer: a script value that wraps a framework object.
package com.dalnorix.xul.Script;

public interface IScriptableObject {
    XulScriptableObject getObjectValue();
}
