/*
 * Wraps OkHttp for GET and POST requests. Every fetch and post helper goes through execute2.
 * execute2 builds the request and runs it synchronously on the shared client from
 * OkHttpClientProvider for the given timeout. It returns a Response only for a successful status.
 * The text and byte helpers turn a null result into an exception and then read the body.
 * fetchTextOrNull catches that exception and returns null instead. The shorthand methods use a
 * default timeout of 8000 ms.
 */
package app.network;

import com.zalratec.modal.Statistic;

import app.common2.NetworkUtil;
import app.log.LogHelper;
import app.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpUtils {
    public static final String TAG = "d.d.j.a.a";

    /**
     * Closes quietly: a null stream is ignored and a close failure is only logged.
     */
    public static void closeStream(InputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                LogHelper.error(TAG, e.getMessage());
            }
        }
    }

    /**
     * Uses an 8000 ms timeout with gzip allowed, so any failure, including no network or a
     * non-success status, yields null instead of an exception.
     */
    public static String fetchTextOrNull(String url) {
        try {
            return fetchText(url, 8000, true);
        } catch (Exception e) {
            return null;
        }
    }

    // Returns the response only on HTTP success, null otherwise; every attempt is recorded in Statistic.
    public static Response execute2(String url, int timeout, boolean gzip, String userAgent, String cookie, RequestBody postBody) {
        LogHelper.debug(TAG, "request:" + url + ". thread id: " + Thread.currentThread().getId());
        Response response = null;
        // An empty URL or no network skips the call, yet the attempt is still recorded with a null
        // response.
        if (StringUtils.isEmpty(url) || !NetworkUtil.isNetworkAvailable()) {
            Statistic.getInstance().recordRequest(url, null);
            return null;
        }
        try {
            Request.Builder requestBuilder = new Request.Builder().url(url);
            // Sending identity asks the server not to compress; when gzip is true no header is set
            // and OkHttp's own transparent gzip handling applies.
            if (!gzip) {
                requestBuilder.header("Accept-Encoding", "identity");
            }
            // Without a caller-supplied agent, a fixed Apache-HttpClient style User-Agent is sent.
            if (StringUtils.isEmpty(userAgent)) {
                requestBuilder.header("User-Agent", "Apache-HttpClient/UNAVAILABLE (java 1.4)");
            } else {
                requestBuilder.header("User-Agent", userAgent);
            }
            if (!StringUtils.isEmpty(cookie)) {
                requestBuilder.header("Cookie", cookie);
            }
            // A null body leaves the builder's default GET; any body turns the request into a
            // POST.
            if (postBody != null) {
                requestBuilder.post(postBody);
            }
            // The client is fetched on each call because the provider rebuilds it when this
            // timeout differs from the last one used.
            response = OkHttpClientProvider.getClient(timeout).newCall(requestBuilder.build()).execute();
            if (response.isSuccessful()) {
                return response;
            }
            LogHelper.error(TAG, "getResponse Fail statusCode:" + response.code() + ",statusLine:" + response.message());
            // The failed response is closed here because the caller receives null and has no
            // handle to close it.
            response.close();
            return null;
        } catch (Exception e) {
            LogHelper.error(TAG, "getResponse Exception:" + e.getMessage() + " Exception:" + e);
            return null;
        } finally {
            // Runs after the early-exit check on every path, so the statistic gets the successful
            // response, the already closed failed one, or null when execute threw before response
            // was assigned.
            Statistic.getInstance().recordRequest(url, response);
        }
    }

    public static String fetchText(String url, int timeout, boolean gzip) throws Exception {
        // execute2 catches its own errors, so every failure arrives here as null and becomes this
        // generic exception.
        Response response = execute2(url, timeout, gzip, null, null, null);
        if (response == null) {
            throw new Exception("get http response error");
        }
        // string() reads the whole body into memory and closes it.
        return response.body().string();
    }

    public static String fetchText(String url) throws Exception {
        return fetchText(url, 8000, true);
    }

    public static String postForm(String url, Map<String, String> args) throws Exception {
        return postFormWithTimeout(url, args, 8000);
    }

    public static String postFormWithTimeout(String url, Map<String, String> args, int timeout) throws Exception {
        Response response;
        LogHelper.debug(TAG, "post:" + url + ". thread id: " + Thread.currentThread().getId());
        FormBody.Builder formBuilder = new FormBody.Builder();
        // addEncoded takes keys and values as already URL-encoded, so callers pass encoded text; a
        // null map throws NullPointerException here.
        for (Map.Entry<String, String> entry : args.entrySet()) {
            formBuilder.addEncoded(entry.getKey(), entry.getValue());
        }
        response = execute2(url, timeout, true, null, null, formBuilder.build());
        if (response == null) {
            throw new Exception("response is null");
        }
        return response.body().string();
    }

    public static byte[] postBytes(String url, byte[] args, int timeout) throws Exception {
        LogHelper.debug(TAG, "post:" + url + ". thread id: " + Thread.currentThread().getId());
        // The raw bytes are sent under a form-urlencoded content type whatever they contain.
        Response response = execute2(url,
                timeout,
                true,
                null,
                null,
                RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), args));
        if (response == null) {
            throw new Exception("response is null");
        }
        // bytes() reads the full body into memory and closes it.
        return response.body().bytes();
    }
}
