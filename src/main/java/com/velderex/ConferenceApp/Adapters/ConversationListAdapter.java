/*
 * Shows the conversations of a provider result set as a list of titles. setResultSet stores the
 * set and calls notifyDataSetChanged, which here rebuilds the item list from the set's
 * conversations before the views refresh.
 */
package com.velderex.ConferenceApp.Adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velderex.ConferenceApp.Configuration;
import com.velderex.ConferenceApp.Models.Conversation;
import com.velderex.ConferenceApp.Providers.Provider;
import com.velderex.ConferenceApp.R;

import java.util.ArrayList;

public class ConversationListAdapter extends BaseAdapter {

    private Provider.ResultSet resultSet = null;
    private Context context;
    private ArrayList<Item> items;

    public ConversationListAdapter(Activity context) {
        this.items = new ArrayList<Item>();
        this.context = context;
    }

    public void notifyDataSetChanged() {
        // Every refresh rebuilds the items from the current result set, and with no set the list
        // becomes empty.
        items.clear();
        if (resultSet != null) {
            for (Conversation conv : resultSet.getConversations()) {
                // Each Conversation is added as an Item, so Conversation has to implement Item.
                items.add(conv);
            }
        }
        super.notifyDataSetChanged();
    }

    @Override
    public boolean isEnabled(int i) {
        return true;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Item getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public int getItemViewType(int i) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.conversation_list_item, viewGroup, false);
        }

        TextView title = (TextView)convertView.findViewById(R.id.title);
        // Typeface and title are set again on every bind because the row may be recycled from
        // another position.
        title.setTypeface(Configuration.getInstance().getRegularTypeface(context));
        title.setText(getItem(i).getTitle());

        return convertView;
    }

    public void setResultSet(Provider.ResultSet results) {
        this.resultSet = results;
        notifyDataSetChanged();
    }

    /**
     * Anything with a title can be a row; getView uses only getTitle.
     */
    public interface Item {
        String getTitle();
    }
}
