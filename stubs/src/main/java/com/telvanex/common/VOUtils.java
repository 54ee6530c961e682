// Stand-in for the utilities of the player SDK: the platform level and a plain HTTP request helper
// (java.net.HttpURLConnection).
package com.telvanex.common;

import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public final class VOUtils
{
    private static final String TAG = "VOUtils";
    private static final int TIMEOUT_MS = 10000;

    /** The platform's API level. */
    public static final int SDK_INT = Build.VERSION.SDK_INT;

    private VOUtils()
    {
    }

    /**
     * Status and body of an HTTP answer. The body is the answer's content, also for an error
     * status; it is null when the answer had no content.
     */
    public static final class HttpResponse2
    {
        public final int status;
        public final byte[] body;

        HttpResponse2(int status, byte[] body)
        {
            this.status = status;
            this.body = body;
        }
    }

    /**
     * Sends one request and reads the whole answer.
     *
     * @param url the address
     * @param method "GET" or "POST"
     * @param headers request headers, or null
     * @param data the request body sent with POST, or null for none
     * @param followRedirects whether redirections are followed
     * @return the answer, or null when the server could not be reached
     */
    public static HttpResponse2 sendHTTPRequest(String url, String method, Map<String, String> headers, byte[] data, boolean followRedirects)
    {
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection)new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setInstanceFollowRedirects(followRedirects);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (headers != null)
            {
                for (Map.Entry<String, String> header : headers.entrySet())
                {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if ("POST".equals(method))
            {
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                if (data != null)
                {
                    out.write(data);
                }
                out.close();
            }

            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            byte[] body = null;
            if (in != null)
            {
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n = in.read(buffer); n >= 0; n = in.read(buffer))
                {
                    content.write(buffer, 0, n);
                }
                in.close();
                body = content.size() > 0 ? content.toByteArray() : null;
            }
            return new HttpResponse2(status, body);
        }
        catch (IOException e)
        {
            Log.e(TAG, "request to " + url + " failed: " + e);
            return null;
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }
}
