// Stand-in of the UI framework: an HTTP request as the filters of XulHttpStack see and rewrite it.
package com.dalnorix.xulapp.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class XulHttpRequest {
    public String schema;
    public String host;
    /** -1 means the schema's default port. */
    public int port = -1;
    /** Already encoded. */
    public String path;
    /** May be null; a key added again keeps its first position. */
    public LinkedHashMap<String, String> queries;

    public XulHttpRequest addQueryString(String key, String value) {
        if (queries == null) {
            queries = new LinkedHashMap<String, String>();
        }
        queries.put(key, value);
        return this;
    }

    public String getQueryString(String key) {
        return queries == null ? null : queries.get(key);
    }

    public boolean hasQueryKey(String key) {
        return queries != null && queries.containsKey(key);
    }

    public XulHttpRequest removeQueryString(String key) {
        if (queries != null) {
            queries.remove(key);
        }
        return this;
    }

    public XulHttpRequest makeCloneNoQueryString() {
        XulHttpRequest request = new XulHttpRequest();
        request.schema = schema;
        request.host = host;
        request.port = port;
        request.path = path;
        return request;
    }

    public XulHttpRequest makeClone() {
        XulHttpRequest request = makeCloneNoQueryString();
        if (queries != null) {
            request.queries = new LinkedHashMap<String, String>(queries);
        }
        return request;
    }

    /** The full URL: schema://host[:port]path?k=v&... */
    @Override
    public String toString() {
        StringBuilder url = new StringBuilder();
        if (host != null) {
            url.append(schema == null ? "http" : schema).append("://").append(host);
            if (port != -1) {
                url.append(':').append(port);
            }
        }
        if (path != null) {
            url.append(path);
        }
        if (queries != null && !queries.isEmpty()) {
            char separator = '?';
            for (Map.Entry<String, String> entry : queries.entrySet()) {
                url.append(separator).append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
                separator = '&';
            }
        }
        return url.toString();
    }

    static String encode(String value) {
        try {
            return value == null ? "" : URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
}
