// Stand-in of the UI framework's renderer: keeps the render builders registered per view and render type.
package com.dalnorix.xul.Render;

import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulView;

import java.util.HashMap;

/** Builders are kept by "viewType.renderType"; the stand-in draws nothing, so it builds no render from them. */
public class XulRenderFactory {
    private static final HashMap<String, RenderBuilder> _builders = new HashMap<String, RenderBuilder>();

    public static abstract class RenderBuilder {
        protected abstract XulViewRender createRender(XulRenderContext ctx, XulView view);
    }

    public static synchronized void registerBuilder(String viewType, String renderType, RenderBuilder builder) {
        _builders.put(viewType + "." + renderType, builder);
    }
}
