package com.velderex.ConferenceApp.Adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velderex.ConferenceApp.Configuration;
import com.velderex.ConferenceApp.Models.NewsItem;
import com.velderex.ConferenceApp.Models.NewsletterIssue;
import com.velderex.ConferenceApp.Models.PushNotification;
import com.velderex.ConferenceApp.Providers.Provider;
import com.velderex.ConferenceApp.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Lists the news items, push notifications and newsletter issues of a result set, each with its
 * date as subtitle.
 */
public class NewsListAdapter extends BaseAdapter {

    private Context context;
    private Provider.ResultSet resultSet = null;
    private ArrayList<Item> items = new ArrayList<Item>();
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");

    public NewsListAdapter(Activity context) {
        this.context = context;
    }

    @Override
    public void notifyDataSetChanged() {
        items.clear();
        if (resultSet != null) {
            items.addAll(resultSet.getNewsItems());
            items.addAll(resultSet.getPushNotifications());
            items.addAll(resultSet.getNewsletterIssues());
        }
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Item getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item, parent, false);
        }

        Item item = getItem(position);
        String title;
        String subtitle;
        if (item instanceof NewsItem) {
            NewsItem newsItem = (NewsItem) item;
            title = newsItem.getTitle();
            subtitle = formatDate(newsItem.getDate());
            if (!newsItem.getCategories().isEmpty()) {
                subtitle = (subtitle.isEmpty() ? "" : subtitle + " - ") + TextUtils.join(", ", newsItem.getCategories());
            }
        } else if (item instanceof PushNotification) {
            title = ((PushNotification) item).getTitle();
            subtitle = formatDate(((PushNotification) item).getDate());
        } else {
            title = ((NewsletterIssue) item).getTitle();
            subtitle = formatDate(((NewsletterIssue) item).getDate());
        }

        TextView titleTextView = (TextView) convertView.findViewById(R.id.title);
        titleTextView.setTypeface(Configuration.getInstance().getRegularTypeface(context));
        titleTextView.setText(title);
        TextView subtitleTextView = (TextView) convertView.findViewById(R.id.subtitle);
        subtitleTextView.setTypeface(Configuration.getInstance().getRegularTypeface(context));
        subtitleTextView.setText(subtitle);
        subtitleTextView.setVisibility(subtitle.isEmpty() ? View.GONE : View.VISIBLE);

        return convertView;
    }

    private static String formatDate(Date date) {
        return date != null ? dateFormat.format(date) : "";
    }

    public void setContent(Provider.ResultSet resultSet) {
        this.resultSet = resultSet;
        notifyDataSetChanged();
    }

    public interface Item {
    }
}
