// Stand-in of the UI framework: a data operation that delivers its data page by page.
package com.dalnorix.xulapp.model;

public abstract class XulPullDataCollection extends XulDataOperation {
    /**
     * Fetches the next page; false when there is nothing more to fetch.
     */
    public boolean pull(XulDataCallback callback) {
        return false;
    }

    public boolean reset() {
        return false;
    }
}
