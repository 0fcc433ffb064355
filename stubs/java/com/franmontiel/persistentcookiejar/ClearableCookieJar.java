// Stand-in for PersistentCookieJar (com.github.franmontiel:PersistentCookieJar), written from this app's
// callers: RemoteContentProvider clears the jar on logout; WebViewFragment and ModalActivity read its cookies.
package com.franmontiel.persistentcookiejar;

import okhttp3.CookieJar;

public interface ClearableCookieJar extends CookieJar {

    /** Drops the session cookies; the persisted ones stay. */
    void clearSession();

    /** Drops every cookie, in memory and in storage. */
    void clear();
}
