/*
 * Sends a GET request over HttpURLConnection. It appends URL-encoded query parameters, sets
 * headers and 30-second connect and read timeouts, and reads the body as UTF-8. Any status of 400
 * or above becomes an IOException carrying the status and body.
 */
package kd.imsc.dmw.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * HTTP 请求
 */
public class HttpUtils {

    /**
     * In milliseconds; applied to both the connect and the read timeout.
     */
    private static final int TIMEOUT = 30000;

    private HttpUtils() {
    }

    /**
     * GET 请求，params 拼到 URL 上（可为空），headers 作为请求头；返回响应体文本
     */
    public static String get(String url, Map<String, Object> params, Map<String, Object> headers) throws IOException {
        StringBuilder fullUrl = new StringBuilder(url);
        if (params != null && !params.isEmpty()) {
            char sep = url.indexOf('?') < 0 ? '?' : '&';
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                // Keys and values are encoded separately; values pass through String.valueOf, so a
                // null value is sent as the text "null".
                fullUrl.append(sep).append(StringUtil.urlEncode(entry.getKey()))
                        .append('=').append(StringUtil.urlEncode(String.valueOf(entry.getValue())));
                sep = '&';
            }
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(fullUrl.toString()).openConnection();
        try {
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            if (headers != null) {
                for (Map.Entry<String, Object> entry : headers.entrySet()) {
                    conn.setRequestProperty(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }
            int status = conn.getResponseCode();
            // Below 400 the body comes from getInputStream; otherwise from getErrorStream, which
            // can be null when there is no body, hence the null check below.
            InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            String body = "";
            if (in != null) {
                try (InputStream is = in) {
                    body = IOUtils.toString(is, StandardCharsets.UTF_8);
                }
            }
            // The body is read before throwing, so the server's error text ends up in the
            // exception message.
            if (status >= 400) {
                throw new IOException("HTTP " + status + ": " + body);
            }
            return body;
        } finally {
            // disconnect runs in finally, so the connection is released on success, on error
            // status and on I/O failure alike.
            conn.disconnect();
        }
    }
}
