/*
 * Wraps OkHttp's HttpLoggingInterceptor so its lines go to the HTTP module logger at debug, with
 * its own Level enum.
 */
package com.dalvatra.lib.net.interceptor;

import com.dalvatra.lib.log.ILogger;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

/**
 * Logs requests and responses to the HTTP module's logger, at the level set.
 */
public class LoggingInterceptor implements Interceptor {
    public enum Level {
        NONE, BASIC, HEADERS, BODY
    }

    private final HttpLoggingInterceptor delegate = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
        @Override
        public void log(String message) {
            ILogger.getLogger(ILogger.HTTP_MODULE).debug(message);
        }
    });

    public void setLevel(Level level) {
        // Maps by constant name, so every Level here must share a name with
        // HttpLoggingInterceptor.Level; BODY maps to BODY.
        delegate.setLevel(HttpLoggingInterceptor.Level.valueOf(level.name()));
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        return delegate.intercept(chain);
    }
}
