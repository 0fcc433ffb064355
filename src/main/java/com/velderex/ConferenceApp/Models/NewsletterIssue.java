/*
 * Reads one newsletter issue, with its title, date and content link, from a response's
 * newsletter_issues array for the news list.
 */
package com.velderex.ConferenceApp.Models;

import com.velderex.ConferenceApp.Adapters.NewsListAdapter;
import com.velderex.ConferenceApp.Providers.Provider;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsletterIssue implements Serializable, NewsListAdapter.Item {
    private final String title;
    private final Date date;
    private final String contentURL;

    public NewsletterIssue(JSONObject json) throws JSONException {
        title = json.getString("title");
        date = Provider.ResultSet.date(json, "date");
        // Stored as the response gives it; unlike Location, no base URL is joined here, so a
        // caller that needs a full URL has to add the host.
        contentURL = json.getString("content_url");
    }

    public String getTitle() {
        return title;
    }

    public Date getDate() {
        return date;
    }

    /**
     * A path relative to the API's host.
     */
    public String getContentURL() {
        return contentURL;
    }
}
