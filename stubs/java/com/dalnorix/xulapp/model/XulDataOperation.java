// Stand-in of the UI framework: the work a provider returns for one clause.
package com.dalnorix.xulapp.model;

public abstract class XulDataOperation {
    /**
     * Starts the work; results reach the callback through the provider's XulDataServiceContext.
     */
    public abstract boolean exec(XulDataCallback callback) throws XulDataException;

    public boolean cancel() {
        return false;
    }
}
