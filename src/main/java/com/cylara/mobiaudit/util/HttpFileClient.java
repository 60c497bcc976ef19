package com.cylara.mobiaudit.util;

import android.util.Log;

import com.cylara.mobiaudit.util.view.ProgressListener;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * One HTTP(S) request on HttpURLConnection. With post data or a body it is a form POST, otherwise
 * a GET. Cookies of a given CookieStore go out with the request and the ones the server sets are
 * kept in it. Network failures give null and leave the cause in the static lastException.
 */
public class HttpFileClient {

    private static final String TAG = HttpFileClient.class.getName();
    private static final int TIMEOUT = 30000;
    private static final int RETRIES = 3;

    /** The cause of the last network failure, shared by all clients. */
    public static Exception lastException;

    private String url;
    private String body;
    private CookieStore cookieStore;
    /**
     * Stays -1 until a response arrives. It is reset per request, so -1 after a call means the
     * server gave no reply.
     */
    private int statusCode = -1;
    private String statusMessage;

    public void setUrl(String url) {
        this.url = url;
    }

    /** The form data to post (application/x-www-form-urlencoded). */
    public void setPostData(String postData) {
        this.body = postData;
    }

    /** The same as setPostData. */
    public void setBody(String body) {
        this.body = body;
    }

    public void setCookieStore(CookieStore cookieStore) {
        this.cookieStore = cookieStore;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    /**
     * Sends the request once; returns the body text (also of an error status) or null when the
     * server could not be reached.
     */
    public String execute() {
        byte[] data = executeForBytes(null);
        // A response without a body stream gives "".
        return data == null ? null : toText(data);
    }

    /**
     * Posts the body, trying up to three times while the network fails.
     */
    public String postTextWithRetry() {
        if (body == null) {
            // A non-null body makes the request a POST, so an empty body still posts.
            body = "";
        }
        // Only a network failure (null) is retried; an HTTP error status returns its body at once.
        // The waits are 0.5 s, 1 s and 1.5 s, one after each failed attempt.
        for (int i = 0; i < RETRIES; i++) {
            byte[] data = executeForBytes(null);
            if (data != null) {
                return toText(data);
            }
            try {
                Thread.sleep(500L * (i + 1));
            } catch (InterruptedException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Sends the request once and returns the raw body, reporting (bytes read, total bytes or -1)
     * to the listener; null when the server could not be reached.
     */
    public byte[] executeForBytes(ProgressListener listener) {
        HttpURLConnection connection = null;
        // Reset so a failed request does not show the previous request's status.
        statusCode = -1;
        statusMessage = null;
        try {
            URL target = new URL(url);
            connection = (HttpURLConnection) target.openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            // HttpURLConnection follows redirects only within the same protocol, not between http
            // and https.
            connection.setInstanceFollowRedirects(true);
            // Cookies are set before the request is sent, since request headers are fixed once the
            // connection is open.
            addCookies(connection, target);

            if (body != null) {
                byte[] out = body.getBytes("UTF-8");
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                // A fixed length sends Content-Length and streams the body without buffering it.
                connection.setFixedLengthStreamingMode(out.length);
                OutputStream os = connection.getOutputStream();
                try {
                    os.write(out);
                } finally {
                    os.close();
                }
            }

            statusCode = connection.getResponseCode();
            statusMessage = connection.getResponseMessage();
            // This comes after getResponseCode, so the response headers are available.
            keepCookies(connection, target);

            // getInputStream throws for a status of 400 or more, so the body is read from the
            // error stream, which may be null.
            InputStream is = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (is == null) {
                return new byte[0];
            }
            // -1 when the server sends no length, for example with chunked transfer. The listener
            // gets it as the total.
            long total = connection.getContentLengthLong();
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[16384];
                long done = 0;
                int read;
                while ((read = is.read(buffer)) != -1) {
                    result.write(buffer, 0, read);
                    done += read;
                    if (listener != null) {
                        listener.onProgress(done, total);
                    }
                }
            } finally {
                is.close();
            }
            return result.toByteArray();
        } catch (Exception e) {
            Log.w(TAG, "Request to " + url + " failed", e);
            lastException = e;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String toText(byte[] data) {
        try {
            return new String(data, "UTF-8");
        } catch (IOException e) {
            return new String(data);
        }
    }

    private void addCookies(HttpURLConnection connection, URL target) {
        if (cookieStore == null) {
            return;
        }
        Date now = new Date();
        StringBuilder header = new StringBuilder();
        for (Cookie cookie : cookieStore.getCookies()) {
            // Matching cookies are joined as "a=1; b=2" into one header.
            if (cookie.isExpired(now) || !matches(cookie, target)) {
                continue;
            }
            if (header.length() > 0) {
                header.append("; ");
            }
            header.append(cookie.getName()).append('=').append(cookie.getValue());
        }
        if (header.length() > 0) {
            connection.setRequestProperty("Cookie", header.toString());
        }
    }

    private static boolean matches(Cookie cookie, URL target) {
        String host = target.getHost().toLowerCase();
        String domain = cookie.getDomain();
        if (domain != null) {
            domain = domain.toLowerCase();
            // A leading dot is dropped, so domain "b.c" matches hosts "b.c" and "a.b.c" but not
            // "xb.c".
            if (domain.startsWith(".")) {
                domain = domain.substring(1);
            }
            if (!host.equals(domain) && !host.endsWith("." + domain)) {
                return false;
            }
        }
        String path = cookie.getPath();
        // An empty URL path counts as "/".
        String targetPath = target.getPath().length() == 0 ? "/" : target.getPath();
        if (path != null && !targetPath.startsWith(path)) {
            return false;
        }
        // A secure cookie goes out only over https.
        return !cookie.isSecure() || "https".equalsIgnoreCase(target.getProtocol());
    }

    private void keepCookies(HttpURLConnection connection, URL target) {
        if (cookieStore == null) {
            return;
        }
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            // The header map holds a null key for the status line.
            if (header.getKey() == null || !"Set-Cookie".equalsIgnoreCase(header.getKey())) {
                continue;
            }
            for (String value : header.getValue()) {
                List<HttpCookie> parsed;
                try {
                    // HttpCookie.parse throws on a malformed header, and only that header value is
                    // skipped.
                    parsed = HttpCookie.parse(value);
                } catch (IllegalArgumentException e) {
                    continue;
                }
                for (HttpCookie httpCookie : parsed) {
                    BasicClientCookie cookie = new BasicClientCookie(httpCookie.getName(), httpCookie.getValue());
                    // Without a Domain attribute the cookie belongs to the request host; without a
                    // Path it belongs to "/".
                    cookie.setDomain(httpCookie.getDomain() != null ? httpCookie.getDomain() : target.getHost());
                    cookie.setPath(httpCookie.getPath() != null ? httpCookie.getPath() : "/");
                    cookie.setSecure(httpCookie.getSecure());
                    // -1 (no Max-Age) leaves a session cookie with no expiry. Max-Age=3600 expires
                    // in an hour, and 0 is expired at once.
                    if (httpCookie.getMaxAge() >= 0) {
                        cookie.setExpiryDate(new Date(System.currentTimeMillis() + httpCookie.getMaxAge() * 1000L));
                    }
                    // BasicCookieStore replaces a cookie of the same name, domain and path; an
                    // expired one removes it on the next clearExpired.
                    cookieStore.addCookie(cookie);
                }
            }
        }
    }
}
