/*
 * Sends a Request over HttpURLConnection with the configured connect and read timeouts and returns
 * the status code with the whole body read into memory; a failure to connect or read gives null
 * rather than a Response.
 */
package com.zenlanor.cma.clauncher.net;

import com.zenlanor.cma.clauncher.common.Const;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class CHttpClient {

    // null when the request fails
    public Response get(Request request) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.url()).openConnection();
            connection.setConnectTimeout(Const.CONNECTION_TIMEOUT);
            connection.setReadTimeout(Const.READ_TIMEOUT);
            connection.setRequestMethod(request.method.name());
            int status = connection.getResponseCode();
            // For status 400 and above the body comes from the error stream, so a 404 still yields
            // a Response carrying the server's error body; that stream can be null, which leaves
            // the body empty.
            InputStream in = (status < 400) ? connection.getInputStream()
                    : connection.getErrorStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[Const.BUFFER_SIZE];
                int length;
                while ((length = in.read(buffer)) != -1) {
                    out.write(buffer, 0, length);
                }
                in.close();
            }
            return new Response(status, out.toByteArray());
        } catch (IOException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
