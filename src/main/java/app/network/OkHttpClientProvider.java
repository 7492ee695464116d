/*
 * Holds one process-wide OkHttpClient tied to the last requested timeout, which it uses for both
 * connect and read. The client has a custom TLS socket factory and an in-memory cookie store.
 * Asking for a different timeout drops the cached client. The next call then builds a fresh one,
 * with a new empty cookie store and new dispatcher limits.
 */
package app.network;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.Dispatcher;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

public class OkHttpClientProvider {
    /**
     * The timeout the cached client was built with, compared against every request's timeout.
     */
    public static int timeoutMillis = 8000;
    public static OkHttpClient client;

    // The shared client is rebuilt whenever a different timeout is requested.
    public static OkHttpClient getClient(int timeout) {
        if (timeoutMillis != timeout) {
            client = null;
            timeoutMillis = timeout;
        }
        if (client == null) {
            // The second null check inside the lock keeps two threads that both saw null from each
            // building a client.
            synchronized (OkHttpClientProvider.class) {
                if (client == null) {
                    client = new OkHttpClient().newBuilder().connectTimeout((long) timeout, TimeUnit.MILLISECONDS).readTimeout((long) timeout, TimeUnit.MILLISECONDS).sslSocketFactory(new TlsSocketFactory(TlsSocketFactory.trustManager), TlsSocketFactory.trustManager).cookieJar(new CookieJar() {
                        // Cookies are keyed by host name only, ignoring path and port, and each
                        // response's list replaces the previous list for that host instead of
                        // merging with it.
                        public final HashMap<String, List<Cookie>> cookieStore = new HashMap<>();

                        @Override
                        public List<Cookie> loadForRequest(HttpUrl httpUrl) {
                            List<Cookie> cookies = this.cookieStore.get(httpUrl.host());
                            return cookies != null ? cookies : Collections.<Cookie>emptyList();
                        }

                        @Override
                        public void saveFromResponse(HttpUrl httpUrl, List<Cookie> cookies) {
                            this.cookieStore.put(httpUrl.host(), cookies);
                        }
                    }).build();
                    Dispatcher dispatcher = client.dispatcher();
                    // These dispatcher limits, 100 overall and 32 per host, govern enqueued
                    // asynchronous calls, not the synchronous execute used by HttpUtils.
                    dispatcher.setMaxRequests(100);
                    dispatcher.setMaxRequestsPerHost(32);
                }
            }
        }
        return client;
    }
}
