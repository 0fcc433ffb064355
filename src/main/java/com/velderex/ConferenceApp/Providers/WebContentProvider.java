package com.velderex.ConferenceApp.Providers;

/**
 * Marks a provider whose pages can be shown in a web view; the web views hand it on to the pages
 * they open.
 */
public interface WebContentProvider extends Provider {
}
