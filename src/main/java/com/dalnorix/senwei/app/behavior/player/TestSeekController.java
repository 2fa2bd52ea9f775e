/*
 * Changes only the step size of SeekController.
 */
package com.dalnorix.senwei.app.behavior.player;

import android.view.KeyEvent;

/**
 * Seeks faster the longer a key is held: each repeat of the key adds a tenth of a step, up to three
 * steps a press.
 */
public class TestSeekController extends SeekController {

    public TestSeekController(SeekableHost host) {
        super(host);
    }

    @Override
    protected float getSeekStep(KeyEvent event) {
        // Repeat count 0 gives 1, 15 gives 2.5, and 20 or more gives 3.
        return Math.min(1 + event.getRepeatCount() / 10f, 3);
    }
}
