// Stand-in of the UI framework's renderer: a transform animation (only named by the app).
package com.dalnorix.xul.Render.Effect;

public class SimpleTransformAnimation {
}
