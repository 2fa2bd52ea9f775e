// Stand-in of the UI framework: layout helper types the renders refer to.
package com.dalnorix.xul.Utils;

public class XulLayoutHelper {

    /** An element laid out by the framework; renders hand one out from createElement(). */
    public interface ILayoutElement {
    }
}
