// Stand-in of the UI framework's renderer: a text renderer that keeps its text and draws nothing.
package com.dalnorix.xul.Render.Text;

import com.dalnorix.xul.Graphics.XulDC;

public abstract class XulTextRenderer {
    String _text;

    /** Changes the text settings; only the text is kept. */
    public class XulTextEditor {
        private String _newText = _text;

        public XulTextEditor setText(String text) {
            _newText = text;
            return this;
        }

        public XulTextEditor setMultiline(boolean multiline) {
            return this;
        }

        public XulTextEditor setDrawEllipsis(boolean drawEllipsis) {
            return this;
        }

        public XulTextEditor setFontColor(int color) {
            return this;
        }

        public XulTextEditor setFontSize(float size) {
            return this;
        }

        public void finish(boolean recalAutoWrap) {
            _text = _newText;
        }
    }

    public XulTextEditor edit() {
        return new XulTextEditor();
    }

    public boolean isEmpty() {
        return _text == null || _text.isEmpty();
    }

    public void drawText(XulDC dc, float x, float y, float width, float height) {
    }
}
