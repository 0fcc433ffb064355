package com.velderex.ConferenceApp.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velderex.ConferenceApp.Configuration;
import com.velderex.ConferenceApp.R;

import java.util.ArrayList;

/**
 * The rows of a list, which a subclass builds into items in notifyDataSetChanged. A row shows its
 * title and its subtitle (hidden when empty); in a list with headers, a header shows its title in
 * bold.
 */
public abstract class ItemListAdapter<T> extends BaseAdapter {

    private Context context;
    private boolean headers;
    protected ArrayList<T> items = new ArrayList<T>();

    protected ItemListAdapter(Context context, boolean headers) {
        this.context = context;
        this.headers = headers;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return headers ? 2 : 1;
    }

    /**
     * 0 for a header, 1 for a row; 0 for every row of a list without headers.
     */
    @Override
    public int getItemViewType(int position) {
        return headers && !isHeader(getItem(position)) ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        T item = getItem(position);
        boolean header = isHeader(item);
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(header ? R.layout.list_item_header : R.layout.list_item, parent, false);
        }
        TextView titleTextView = (TextView) convertView.findViewById(R.id.title);
        titleTextView.setTypeface(header ? Configuration.getInstance().getBoldTypeface(context) : Configuration.getInstance().getRegularTypeface(context));
        titleTextView.setText(title(item));
        if (!header) {
            String subtitle = subtitle(item);
            TextView subtitleTextView = (TextView) convertView.findViewById(R.id.subtitle);
            subtitleTextView.setTypeface(Configuration.getInstance().getRegularTypeface(context));
            subtitleTextView.setText(subtitle);
            subtitleTextView.setVisibility(subtitle.isEmpty() ? View.GONE : View.VISIBLE);
        }
        return convertView;
    }

    protected boolean isHeader(T item) {
        return false;
    }

    protected abstract String title(T item);

    /**
     * Of a row only.
     */
    protected abstract String subtitle(T item);
}
