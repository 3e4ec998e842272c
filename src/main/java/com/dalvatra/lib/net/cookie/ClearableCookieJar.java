/*
 * An OkHttp CookieJar that can also be emptied in one call.
 */
package com.dalvatra.lib.net.cookie;

import okhttp3.CookieJar;

public interface ClearableCookieJar extends CookieJar {
    /**
     * Drops every cookie, in memory and in storage.
     */
    void clear();
}
