// Stand-in of the UI framework: an HTTP response; data is fully buffered, null on failure.
package com.dalnorix.xulapp.http;

import java.io.InputStream;

public class XulHttpResponse {
    public int code;
    public String message;
    public InputStream data;

    @Override
    public String toString() {
        return code + " " + message;
    }
}
