// Stand-in of the UI framework's renderer: makes page contexts and records loaded layout files.
package com.dalnorix.xul;

import com.dalnorix.xul.Prop.XulBinding;

import java.util.HashMap;
import java.util.HashSet;

/** Layout files are recorded by path, never parsed; pages are laid out at their design size (scalar 1). */
public class XulManager {
    private static final HashSet<String> _loadedFiles = new HashSet<String>();
    private static final HashMap<String, XulBinding> _globalBindings = new HashMap<String, XulBinding>();

    public static XulRenderContext createXulRender(String pageId, XulRenderContext.IXulRenderHandler handler) {
        return new XulRenderContext(pageId, handler);
    }

    /** Records a layout file as loaded; the file need not exist. */
    public static synchronized boolean loadXulFile(String path) {
        _loadedFiles.add(path);
        return true;
    }

    public static synchronized boolean isXulLoaded(String path) {
        return _loadedFiles.contains(path);
    }

    public static synchronized void addGlobalBinding(XulBinding binding) {
        _globalBindings.put(binding.getId(), binding);
    }

    public static synchronized XulBinding getGlobalBinding(String id) {
        return _globalBindings.get(id);
    }

    public static float getGlobalXScalar() {
        return 1.0f;
    }

    public static float getGlobalYScalar() {
        return 1.0f;
    }
}
