// Stand-in of the UI framework: the thread a message subscriber runs on.
package com.dalnorix.xulapp.message;

public enum XulThreadMode {
    /** On the main looper; inline when the message is sent from it. */
    MAIN,
    /** On a background pool. */
    ASYNC
}
