// Stand-in for PersistentCookieJar (com.github.franmontiel:PersistentCookieJar), written from this app's
// callers: PersistentCookieJar keeps its persistent cookies here, in the SharedPreferences file
// "CookiePersistence", one entry per cookie.
package com.franmontiel.persistentcookiejar.persistence;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

public class SharedPrefsCookiePersistor {

    private final SharedPreferences preferences;

    public SharedPrefsCookiePersistor(Context context) {
        preferences = context.getSharedPreferences("CookiePersistence", Context.MODE_PRIVATE);
    }

    /** Rebuilds every stored cookie; entries that no longer parse are skipped. */
    public List<Cookie> loadAll() {
        List<Cookie> cookies = new ArrayList<>();
        for (Object value : preferences.getAll().values()) {
            String[] parts = String.valueOf(value).split("\n", 2);
            HttpUrl url = parts.length == 2 ? HttpUrl.parse(parts[0]) : null;
            Cookie cookie = url != null ? Cookie.parse(url, parts[1]) : null;
            if (cookie != null) {
                cookies.add(cookie);
            }
        }
        return cookies;
    }

    public void saveAll(Collection<Cookie> cookies) {
        SharedPreferences.Editor editor = preferences.edit();
        for (Cookie cookie : cookies) {
            // Keeps the cookie as its URL plus its Set-Cookie text, read back through
            // Cookie.parse, where the library stores the cookie Java-serialized as a hex string.
            editor.putString(key(cookie), url(cookie) + "\n" + cookie.toString());
        }
        editor.apply();
    }

    public void removeAll(Collection<Cookie> cookies) {
        SharedPreferences.Editor editor = preferences.edit();
        for (Cookie cookie : cookies) {
            editor.remove(key(cookie));
        }
        editor.apply();
    }

    public void clear() {
        preferences.edit().clear().apply();
    }

    private static String url(Cookie cookie) {
        return (cookie.secure() ? "https" : "http") + "://" + cookie.domain() + cookie.path();
    }

    private static String key(Cookie cookie) {
        return url(cookie) + "|" + cookie.name();
    }
}
