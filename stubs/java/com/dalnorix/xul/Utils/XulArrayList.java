// Stand-in of the UI framework: the framework's list type.
package com.dalnorix.xul.Utils;

import java.util.ArrayList;

public class XulArrayList<T> extends ArrayList<T> {
}
