/*
 * Reports download progress through OkHttp. Callers register a ProgressListener by url with expect
 * and drop it with forget; intercept looks the listener up for each call and, for a successful
 * response with a body, wraps the body so every read reports the running byte count, the content
 * length and whether the end was reached.
 */
package com.dalvatra.lib.net.interceptor;

import com.dalvatra.lib.net.callback.ProgressListener;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

/**
 * For an expected url, the successful response body tells its listener the bytes read, the length
 * and when it is done. The url is the one the call started with, also after a redirect.
 */
public class DownloadInterceptor implements Interceptor {
    /**
     * Static and concurrent, since calls on OkHttp's threads read it while callers add and remove
     * urls; the key is the full url text.
     */
    private static final Map<String, ProgressListener> LISTENERS = new ConcurrentHashMap<>();

    public static void expect(String url, ProgressListener listener) {
        LISTENERS.put(url, listener);
    }

    public static void forget(String url) {
        LISTENERS.remove(url);
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        // Uses the call's first request, not chain.request(), so a redirected request still finds
        // the listener of the url the caller asked for.
        ProgressListener listener = LISTENERS.get(chain.call().request().url().toString());
        // Unlisted urls, missing bodies and non-2xx responses pass through unchanged and report
        // nothing.
        if (listener == null || response.body() == null || !response.isSuccessful()) {
            return response;
        }
        return response.newBuilder().body(new ProgressBody(response.body(), listener)).build();
    }

    private static class ProgressBody extends ResponseBody {
        private final ResponseBody body;
        private final BufferedSource source;

        ProgressBody(final ResponseBody body, final ProgressListener listener) {
            this.body = body;
            // Built once, so every source() call shares one buffer and one running total.
            this.source = Okio.buffer(new ForwardingSource(body.source()) {
                private long totalRead;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    long read = super.read(sink, byteCount);
                    // Example: reads of 8192, 8192 and 1000 bytes, then -1, report 8192, 16384,
                    // 17384 and 17384 with done true only on the last.
                    totalRead += read == -1 ? 0 : read;
                    // contentLength can be -1 when the server sends no length; the listener runs
                    // on the thread reading the body.
                    listener.onProgress(totalRead, body.contentLength(), read == -1);
                    return read;
                }
            });
        }

        @Override
        public MediaType contentType() {
            return body.contentType();
        }

        @Override
        public long contentLength() {
            return body.contentLength();
        }

        @Override
        public BufferedSource source() {
            return source;
        }
    }
}
