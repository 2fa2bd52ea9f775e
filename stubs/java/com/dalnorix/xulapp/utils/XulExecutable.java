// Stand-in of the UI framework: a callback run with a data-service clause.
package com.dalnorix.xulapp.utils;

import com.dalnorix.xulapp.model.XulDataService;

public interface XulExecutable {
    boolean exec(XulDataService.Clause clause);
}
