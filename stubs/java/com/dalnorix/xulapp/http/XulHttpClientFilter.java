// Stand-in of the UI framework: the last filter a request reaches; sends it with HttpURLConnection.
package com.dalnorix.xulapp.http;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class XulHttpClientFilter extends XulHttpFilter {
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    @Override
    public int doRequest(XulHttpStack.XulHttpCtx ctx, XulHttpRequest request) {
        XulHttpStack.XulHttpTask task = ctx.task;
        XulHttpResponse response = new XulHttpResponse();
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(request.toString()).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            if (task._post) {
                byte[] body = task._body;
                if (task._form != null) {
                    body = formBody(task._form);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                }
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                OutputStream out = conn.getOutputStream();
                if (body != null) {
                    out.write(body);
                }
                out.close();
            }
            response.code = conn.getResponseCode();
            response.message = conn.getResponseMessage();
            if (response.code < 400) {
                response.data = new ByteArrayInputStream(readAll(conn.getInputStream()));
            }
        } catch (IOException e) {
            response.code = -1;
            response.message = e.toString();
            response.data = null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        ctx.postResponse(response);
        return -1;
    }

    private static byte[] formBody(Map<String, String> form) {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> entry : form.entrySet()) {
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(XulHttpRequest.encode(entry.getKey())).append('=').append(XulHttpRequest.encode(entry.getValue()));
        }
        return body.toString().getBytes();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] bytes = new byte[8192];
        int len;
        try {
            while ((len = in.read(bytes)) > 0) {
                buffer.write(bytes, 0, len);
            }
        } finally {
            in.close();
        }
        return buffer.toByteArray();
    }
}
