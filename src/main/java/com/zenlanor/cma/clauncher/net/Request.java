/*
 * Holds a method and a base URL plus query parameters, which url() appends UTF-8 URL-encoded in
 * the order they were first added.
 */
package com.zenlanor.cma.clauncher.net;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class Request {

    public enum Method {
        GET
    }

    public final Method method;
    private final String mUrl;
    private final Map<String, Object> mParams = new LinkedHashMap<String, Object>();

    public Request(Method method, String url) {
        this.method = method;
        mUrl = url;
    }

    /**
     * Returns this so calls chain; adding a key again replaces its value but keeps its first
     * position.
     */
    public Request param(String key, Object value) {
        mParams.put(key, value);
        return this;
    }

    // the url with its URL-encoded query parameters
    public String url() throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder(mUrl);
        // A base URL that already has a query gets '&' before the first pair: "a?x=1" with param
        // b=2 becomes "a?x=1&b=2".
        char separator = mUrl.contains("?") ? '&' : '?';
        for (Map.Entry<String, Object> entry : mParams.entrySet()) {
            sb.append(separator).append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            separator = '&';
        }
        return sb.toString();
    }
}
