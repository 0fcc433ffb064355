// Stand-in for PersistentCookieJar (com.github.franmontiel:PersistentCookieJar), written from this app's
// callers: each PersistentCookieJar is built with a new SetCookieCache, its in-memory set of cookies.
package com.franmontiel.persistentcookiejar.cache;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Cookie;

public class SetCookieCache implements Iterable<Cookie> {

    /** Keyed by name, domain and path, so a newer cookie replaces an older one with the same key. */
    private final Map<String, Cookie> cookies = new LinkedHashMap<>();

    public SetCookieCache() {
    }

    public void addAll(Collection<Cookie> newCookies) {
        for (Cookie cookie : newCookies) {
            String key = cookie.name() + "|" + cookie.domain() + "|" + cookie.path();
            cookies.remove(key);
            cookies.put(key, cookie);
        }
    }

    public void clear() {
        cookies.clear();
    }

    /** The iterator supports remove(). */
    @Override
    public Iterator<Cookie> iterator() {
        return cookies.values().iterator();
    }
}
