// Stand-in of the UI framework's renderer: the page, holding the root layout and routing actions.
package com.dalnorix.xul;

import com.dalnorix.xul.Utils.XulArrayList;

/** The page has the design size 1920x1080 at position 0,0; it lays nothing out. */
public class XulPage extends XulArea {
    private static final int PAGE_WIDTH = 1920;
    private static final int PAGE_HEIGHT = 1080;

    public XulPage(XulRenderContext ctx, String pageId) {
        super(ctx, pageId);
    }

    public XulRenderContext getRenderContext() {
        return _ctx;
    }

    public XulLayout getLayout() {
        return _ctx.getLayout();
    }

    /** Views looked up on the page live in its layout. */
    @Override
    public XulView findItemById(String id) {
        return getLayout().findItemById(id);
    }

    public XulView findItemById(XulArea area, String id) {
        return area == null ? findItemById(id) : area.findItemById(id);
    }

    public static XulView findFirstItemByClass(XulArea area, String cls) {
        XulArrayList<XulView> views = area.findItemsByClass(cls);
        return views.isEmpty() ? null : views.get(0);
    }

    public int getX() {
        return 0;
    }

    public int getY() {
        return 0;
    }

    public int getWidth() {
        return PAGE_WIDTH;
    }

    public int getHeight() {
        return PAGE_HEIGHT;
    }

    public int getPageWidth() {
        return PAGE_WIDTH;
    }

    public int getPageHeight() {
        return PAGE_HEIGHT;
    }

    public double getXScalar() {
        return XulManager.getGlobalXScalar();
    }

    public double getYScalar() {
        return XulManager.getGlobalYScalar();
    }

    /** Builds the items a layout's template makes from the area's binding data (see XulArea.buildItems). */
    public void rebindView(XulView view, Object actionCallback) {
        if (view instanceof XulArea) {
            ((XulArea) view).buildItems();
        }
    }

    public void rebindViews(XulView[] views, int count, Object actionCallback) {
    }

    public static boolean invokeAction(XulView view, String action) {
        return invoke(view, action, true, null);
    }

    public static boolean invokeActionNoPopup(XulView view, String action) {
        return invoke(view, action, false, null);
    }

    public static boolean invokeActionWithArgs(XulView view, String action, Object... args) {
        return invoke(view, action, true, argsOrNull(args));
    }

    public static boolean invokeActionNoPopupWithArgs(XulView view, String action, Object... args) {
        return invoke(view, action, false, argsOrNull(args));
    }

    public static boolean invokeAction(XulView view, String action, boolean popup, Object userdata, Object[] args) {
        return invoke(view, action, popup, args != null ? args : userdata);
    }

    private static Object argsOrNull(Object[] args) {
        return args == null || args.length == 0 ? null : args;
    }

    /**
     * Runs the action set on view for this event (see XulView.setAction), or with popup the first
     * one on its ancestors, through the render handler's onDoAction. The userdata is the call's
     * arguments when it has some, else the action's own. Returns whether an action ran.
     */
    private static boolean invoke(XulView view, String event, boolean popup, Object userdata) {
        for (XulView v = view; v != null; v = popup ? v.getParent() : null) {
            XulView.Action action = v.getAction(event);
            if (action != null) {
                if (v._ctx.isDestroyed()) {
                    return false;
                }
                v._ctx.getHandler().onDoAction(v, event, action.type, action.command, userdata != null ? userdata : action.userdata);
                return true;
            }
        }
        return false;
    }
}
