// Stand-in of the UI framework: a failed page of a pull collection, with the error code for its clause.
package com.dalnorix.xulapp.model.utils;

public class XulPullCollectionException extends Exception {
    final int code;

    public XulPullCollectionException(int code, String message) {
        super(message);
        this.code = code;
    }
}
