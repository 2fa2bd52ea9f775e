// Stand-in of the UI framework: receives the result or the error of a data clause on the main thread.
package com.dalnorix.xulapp.model;

import com.dalnorix.xul.XulDataNode;

public class XulDataCallback {
    public void onResult(XulDataService.Clause clause, int code, XulDataNode data) {
    }

    public void onError(XulDataService.Clause clause, int code) {
    }
}
