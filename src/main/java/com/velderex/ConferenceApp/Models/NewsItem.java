/*
 * Reads one news entry from a response's news_items array into an id, title, date and category
 * names, for display in the news list.
 */
package com.velderex.ConferenceApp.Models;

import com.velderex.ConferenceApp.Adapters.NewsListAdapter;
import com.velderex.ConferenceApp.Providers.Provider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsItem implements Serializable, NewsListAdapter.Item {
    private final int id;
    private final String title;
    private final Date date;
    private final ArrayList<String> categories;

    public NewsItem(JSONObject json) throws JSONException {
        id = json.getInt("id");
        title = json.getString("title");
        // Null when "date" is absent or JSON null; a date in another format throws JSONException.
        date = Provider.ResultSet.date(json, "date");
        // An absent "categories" key gives an empty list.
        categories = Provider.ResultSet.strings(json, "categories");
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public Date getDate() {
        return date;
    }

    public ArrayList<String> getCategories() {
        return categories;
    }
}
