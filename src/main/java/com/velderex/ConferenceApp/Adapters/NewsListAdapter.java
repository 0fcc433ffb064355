/*
 * Turns a result set into one flat list of news items, push notifications and newsletter issues
 * for ItemListAdapter, which asks for the title and subtitle of each row. setContent stores the
 * set and rebuilds the list through notifyDataSetChanged. The three kinds appear in that fixed
 * order and are not merged by date.
 */
package com.velderex.ConferenceApp.Adapters;

import android.app.Activity;
import android.text.TextUtils;

import com.velderex.ConferenceApp.Models.NewsItem;
import com.velderex.ConferenceApp.Models.NewsletterIssue;
import com.velderex.ConferenceApp.Models.PushNotification;
import com.velderex.ConferenceApp.Providers.Provider;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Lists the news items, push notifications and newsletter issues of a result set, each with its
 * date as subtitle.
 */
public class NewsListAdapter extends ItemListAdapter<NewsListAdapter.Item> {

    private Provider.ResultSet resultSet = null;
    /**
     * Static, so every instance shares it; it yields a two-digit day and month and a four-digit
     * year, joined by hyphens.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");

    public NewsListAdapter(Activity context) {
        super(context, false);
    }

    @Override
    public void notifyDataSetChanged() {
        // Every notify rebuilds the rows from resultSet; while resultSet is null the list stays
        // empty.
        items.clear();
        if (resultSet != null) {
            items.addAll(resultSet.getNewsItems());
            items.addAll(resultSet.getPushNotifications());
            items.addAll(resultSet.getNewsletterIssues());
        }
        super.notifyDataSetChanged();
    }

    @Override
    protected String title(Item item) {
        if (item instanceof NewsItem) {
            return ((NewsItem) item).getTitle();
        }
        // Any item that is neither a NewsItem nor a PushNotification is cast to NewsletterIssue,
        // so every row must be one of the three kinds.
        return item instanceof PushNotification ? ((PushNotification) item).getTitle() : ((NewsletterIssue) item).getTitle();
    }

    @Override
    protected String subtitle(Item item) {
        if (item instanceof NewsItem) {
            NewsItem newsItem = (NewsItem) item;
            String subtitle = formatDate(newsItem.getDate());
            if (!newsItem.getCategories().isEmpty()) {
                // With no date and categories A and B this gives "A, B"; with a date it gives the
                // formatted date, then " - ", then "A, B".
                subtitle = (subtitle.isEmpty() ? "" : subtitle + " - ") + TextUtils.join(", ", newsItem.getCategories());
            }
            return subtitle;
        }
        return formatDate(item instanceof PushNotification ? ((PushNotification) item).getDate() : ((NewsletterIssue) item).getDate());
    }

    private static String formatDate(Date date) {
        // A null date gives an empty string, which the news subtitle checks before adding " - ".
        return date != null ? dateFormat.format(date) : "";
    }

    public void setContent(Provider.ResultSet resultSet) {
        this.resultSet = resultSet;
        notifyDataSetChanged();
    }

    public interface Item {
    }
}
