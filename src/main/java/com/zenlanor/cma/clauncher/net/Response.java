/*
 * Holds an HTTP status code and the raw response body bytes.
 */
package com.zenlanor.cma.clauncher.net;

public class Response {
    public final int status;
    public final byte[] body;

    public Response(int status, byte[] body) {
        this.status = status;
        this.body = body;
    }
}
