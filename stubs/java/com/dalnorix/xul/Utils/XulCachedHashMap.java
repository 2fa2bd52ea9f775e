// Stand-in of the UI framework: the framework's hash map type.
package com.dalnorix.xul.Utils;

import java.util.HashMap;

public class XulCachedHashMap<K, V> extends HashMap<K, V> {
}
