/*
 * Stores persistent cookies in a private SharedPreferences file, one entry per cookie under
 * SetCookieCache.key with its Set-Cookie text as value. loadAll rebuilds each cookie by parsing
 * that text against the url held in its key; saveAll and removeAll write or delete entries by the
 * same key, so cache and storage stay in step.
 */
package com.dalvatra.lib.net.cookie.persistence;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalvatra.lib.net.cookie.cache.SetCookieCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

/**
 * Keeps persistent cookies in SharedPreferences, each as its Set-Cookie text.
 */
public class SharedPrefsCookiePersistor {
    private static final String PREF_NAME = "cookie_persistence";
    private final SharedPreferences preferences;

    public SharedPrefsCookiePersistor(Context context) {
        preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public List<Cookie> loadAll() {
        List<Cookie> cookies = new ArrayList<>();
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            // the key starts with the cookie's scheme, domain and path, the url it was set for
            String url = entry.getKey().substring(0, entry.getKey().lastIndexOf('|'));
            Cookie cookie = Cookie.parse(HttpUrl.get(url), String.valueOf(entry.getValue()));
            // Cookie.parse gives null for text it cannot read; such entries are skipped rather
            // than loaded.
            if (cookie != null) {
                cookies.add(cookie);
            }
        }
        return cookies;
    }

    public void saveAll(Collection<Cookie> cookies) {
        SharedPreferences.Editor editor = preferences.edit();
        for (Cookie cookie : cookies) {
            // The same key as the cache, so a newer cookie overwrites the stored one instead of
            // adding a second.
            editor.putString(SetCookieCache.key(cookie), cookie.toString());
        }
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }

    public void removeAll(Collection<Cookie> cookies) {
        SharedPreferences.Editor editor = preferences.edit();
        for (Cookie cookie : cookies) {
            editor.remove(SetCookieCache.key(cookie));
        }
        editor.apply();
    }

    public void clear() {
        preferences.edit().clear().apply();
    }
}
