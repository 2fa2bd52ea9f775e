// Stand-in of the UI framework: the page host (an activity) that a behaviour talks to.
package com.dalnorix.xulapp;

import android.content.Context;
import android.os.Bundle;

public interface XulPresenter {
    Context xulGetContext();

    /** Closes the page. */
    void xulDestroy();

    /** False once the page is finishing or destroyed. */
    boolean xulIsAlive();

    /** The "xul_behavior_params" extra, or null when the page was opened without one. */
    Bundle xulGetBehaviorParams();

    /** Id of the page actually created. */
    String xulGetCurPageId();

    /** The "xul_page_id" extra. */
    String xulGetIntentPageId();

    /** Name the behaviour was created under. */
    String xulGetCurBehaviorName();
}
