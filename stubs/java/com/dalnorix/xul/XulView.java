// Stand-in of the UI framework's renderer: a view that keeps what is set on it and draws nothing.
package com.dalnorix.xul;

import com.dalnorix.xul.Prop.XulAttr;
import com.dalnorix.xul.Prop.XulPropNameCache;
import com.dalnorix.xul.Prop.XulStyle;
import com.dalnorix.xul.Render.XulViewRender;
import com.dalnorix.xul.Utils.XulArrayList;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Keeps attributes, styles, classes, binding data, actions and the enabled state, so what a
 * behaviour sets can be read back. Nothing is laid out or drawn.
 */
public class XulView {
    final XulRenderContext _ctx;
    XulArea _parent;
    IXulExternalView _externalView;
    private boolean _externalViewAsked;
    private final HashMap<String, XulAttr> _attrs = new HashMap<String, XulAttr>();
    private final HashMap<String, XulStyle> _styles = new HashMap<String, XulStyle>();
    private static final List<String> TESTED_STYLES = Arrays.asList("padding", "padding-left", "padding-top",
            "padding-right", "padding-bottom", "font-color", "font-size", "background-color");
    private final LinkedHashSet<String> _classes = new LinkedHashSet<String>();
    private final HashMap<String, Action> _actions = new HashMap<String, Action>();
    private final HashMap<String, String> _data = new HashMap<String, String>();
    // The id the layout declares; an "id" attribute bound later (an item's data id) doesn't change it.
    private final String _id;
    private ArrayList<XulDataNode> _bindingData = new ArrayList<XulDataNode>();
    private boolean _enabled = true;
    private XulViewRender _render;
    private WeakReference<XulView> _weakReference;

    /** An action a layout would declare: what runs when the event is invoked on the view. */
    static class Action {
        final String type;
        final String command;
        final Object userdata;

        Action(String type, String command, Object userdata) {
            this.type = type;
            this.command = command;
            this.userdata = userdata;
        }
    }

    public XulView(XulRenderContext ctx, String id) {
        _ctx = ctx;
        _id = id;
        setAttr("id", id);
    }

    /**
     * Framework-internal: declares the action run for an event ("click", "appEvents:..."), as a
     * layout's action element would. XulPage.invokeAction hands it to the render handler's onDoAction.
     */
    public void setAction(String event, String type, String command, Object userdata) {
        _actions.put(event, new Action(type, command, userdata));
    }

    /** Framework-internal: a data entry a layout's item would declare, mapped from a field of its binding data. */
    public void setData(String name, String value) {
        _data.put(name, value);
    }

    Action getAction(String event) {
        return _actions.get(event);
    }

    public String getActionString(String event) {
        Action action = _actions.get(event);
        return action == null ? null : action.command;
    }

    public String getId() {
        return _id;
    }

    List<XulView> children() {
        return Collections.emptyList();
    }

    public XulView findItemById(String id) {
        return findDescendant(id);
    }

    XulView findDescendant(String id) {
        for (XulView child : children()) {
            if (id != null && id.equals(child.getId())) {
                return child;
            }
            XulView found = child.findDescendant(id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public XulArrayList<XulView> findItemsByClass(String cls) {
        XulArrayList<XulView> result = new XulArrayList<XulView>();
        collectByClass(cls, result);
        return result;
    }

    private void collectByClass(String cls, XulArrayList<XulView> result) {
        for (XulView child : children()) {
            if (child.hasClass(cls)) {
                result.add(child);
            }
            child.collectByClass(cls, result);
        }
    }

    public XulArea findParentById(String id) {
        for (XulArea p = _parent; p != null; p = p._parent) {
            if (id.equals(p.getId())) {
                return p;
            }
        }
        return null;
    }

    public XulArea findParentByClass(String cls) {
        for (XulArea p = _parent; p != null; p = p._parent) {
            if (p.hasClass(cls)) {
                return p;
            }
        }
        return null;
    }

    /**
     * The ancestor whose "type" is the one asked for. No layout gives the tree its containers, so
     * a missing one is put in just below the root layout, around this view's top ancestor, and kept.
     */
    public XulArea findParentByType(String type) {
        for (XulArea p = _parent; p != null; p = p._parent) {
            if (type.equals(p.getAttrString("type"))) {
                return p;
            }
        }
        XulView top = this;
        while (top._parent != null && !(top._parent instanceof XulLayout)) {
            top = top._parent;
        }
        XulArea layout = top._parent;
        if (layout == null) {
            return null;
        }
        XulArea area = new XulArea(_ctx, null);
        area.setAttr("type", type);
        layout.addChild(layout.findChildPos(top), area);
        layout.removeChild(top);
        area.addChild(0, top);
        return area;
    }

    public XulArea getParent() {
        return _parent;
    }

    public boolean isChildOf(XulView view) {
        for (XulArea p = _parent; p != null; p = p._parent) {
            if (p == view) {
                return true;
            }
        }
        return false;
    }

    public XulPage getOwnerPage() {
        return _ctx.getPage();
    }

    public XulLayout getRootLayout() {
        return _ctx.getLayout();
    }

    public XulViewRender getRender() {
        if (_render == null) {
            _render = new XulViewRender(_ctx, this) {
            };
        }
        return _render;
    }

    public void resetRender() {
    }

    public WeakReference<XulView> getWeakReference() {
        if (_weakReference == null) {
            _weakReference = new WeakReference<XulView>(this);
        }
        return _weakReference;
    }

    /** A view no layout declared external is given an "Android.FrameLayout" one on the first call. */
    public IXulExternalView getExternalView() {
        if (_externalView == null && !_externalViewAsked) {
            _externalViewAsked = true;
            _ctx.createExternalView("Android.FrameLayout", this);
        }
        return _externalView;
    }

    public void setAttr(String name, String value) {
        if (value == null) {
            _attrs.remove(name);
        } else {
            _attrs.put(name, new XulAttr(name, value));
        }
    }

    public void setAttr(int tagId, String value) {
        setAttr(XulPropNameCache.id2Name(tagId), value);
    }

    public XulAttr getAttr(String name) {
        return _attrs.get(name);
    }

    /** An unset "text" reads as the empty text a layout's label or edit box starts with. */
    public String getAttrString(String name) {
        XulAttr attr = _attrs.get(name);
        if (attr == null) {
            return "text".equals(name) ? "" : null;
        }
        return attr.getStringValue();
    }

    public String getAttrString(int tagId) {
        return getAttrString(XulPropNameCache.id2Name(tagId));
    }

    public void setStyle(String name, String value) {
        if (value == null) {
            _styles.remove(name);
        } else {
            _styles.put(name, new XulStyle(name, value));
        }
    }

    /**
     * Hands out the style the code reads, as a layout declares it (empty until set), as views are
     * handed out for ids; those the app's views test for null (TESTED_STYLES) stay missing until set.
     */
    public XulStyle getStyle(String name) {
        if (!_styles.containsKey(name) && !TESTED_STYLES.contains(name)) {
            _styles.put(name, new XulStyle(name, ""));
        }
        return _styles.get(name);
    }

    public String getStyleString(String name) {
        XulStyle style = _styles.get(name);
        return style == null ? null : style.getStringValue();
    }

    public boolean addClass(String cls) {
        return _classes.add(cls);
    }

    public boolean removeClass(String cls) {
        return _classes.remove(cls);
    }

    public boolean hasClass(String cls) {
        return _classes.contains(cls);
    }

    public void setBindingCtx(XulDataNode data) {
        _bindingData = new ArrayList<XulDataNode>();
        _bindingData.add(data);
    }

    public void setBindingCtx(String bindingId, ArrayList<XulDataNode> data) {
        _bindingData = data == null ? new ArrayList<XulDataNode>() : new ArrayList<XulDataNode>(data);
    }

    public ArrayList<XulDataNode> getBindingData() {
        return _bindingData;
    }

    public XulDataNode getBindingData(int idx) {
        return idx >= 0 && idx < _bindingData.size() ? _bindingData.get(idx) : null;
    }

    /** The view's data entries (setData), or else read from its binding data directly. */
    public String getDataString(String name) {
        if (_data.containsKey(name)) {
            return _data.get(name);
        }
        XulDataNode data = getBindingData(0);
        if (data == null) {
            return null;
        }
        String value = data.getChildNodeValue(name);
        return value != null ? value : data.getAttributeValue(name);
    }

    public void setEnabled(boolean enabled) {
        _enabled = enabled;
    }

    public boolean isEnabled() {
        return _enabled;
    }

    public boolean isVisible() {
        return !"none".equals(getStyleString("display"));
    }

    public boolean focusable() {
        return _enabled && isVisible();
    }

    /** No layout is loaded, so no view is declared the default focus. */
    public boolean isDefaultFocus() {
        return false;
    }

    public boolean isFocused() {
        return getRootLayout().getFocus() == this;
    }

    public boolean hasFocus() {
        XulView focus = getRootLayout().getFocus();
        return focus != null && (focus == this || focus.isChildOf(this));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "#" + getId();
    }
}
