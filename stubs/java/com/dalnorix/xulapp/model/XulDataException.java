// Stand-in of the UI framework: a provider's refusal of a clause.
package com.dalnorix.xulapp.model;

public class XulDataException extends Exception {
    public XulDataException(String message) {
        super(message);
    }
}
