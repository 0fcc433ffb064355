/*
 * Feeds a Spinner from a list of user group filter items, showing each item by its title. getView
 * and getDropDownView share textView and differ only in the platform layout they inflate.
 * setUserGroupFilterCollection replaces the list and tells the spinner to redraw.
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
import com.velderex.ConferenceApp.Models.UserGroupFilterCollectionItem;

import java.util.ArrayList;

/**
 * The user groups of the events screen's spinner, shown by title.
 */
public class UserGroupAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<UserGroupFilterCollectionItem> userGroupFilterCollection = null;

    public UserGroupAdapter(Activity context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        // Zero while the list is unset, so the spinner asks for no views before the list arrives.
        return userGroupFilterCollection != null ? userGroupFilterCollection.size() : 0;
    }

    @Override
    public UserGroupFilterCollectionItem getItem(int position) {
        // Needs the list to be set and a position from 0 to getCount() - 1.
        return userGroupFilterCollection.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids follow list order rather than the groups
        // themselves.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return textView(position, convertView, parent, android.R.layout.simple_spinner_item);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return textView(position, convertView, parent, android.R.layout.simple_spinner_dropdown_item);
    }

    private View textView(int position, View convertView, ViewGroup parent, int layout) {
        // A recycled view is reused as it is; both platform layouts carry a TextView with id
        // text1.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(layout, parent, false);
        }
        TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
        // Typeface and text are set on every call, because a recycled view may still hold another
        // row's title.
        textView.setTypeface(Configuration.getInstance().getRegularTypeface(context));
        textView.setText(getItem(position).getTitle());
        return convertView;
    }

    /**
     * Null until set.
     */
    public ArrayList<UserGroupFilterCollectionItem> getUserGroupFilterCollection() {
        return userGroupFilterCollection;
    }

    public void setUserGroupFilterCollection(ArrayList<UserGroupFilterCollectionItem> userGroupFilterCollection) {
        this.userGroupFilterCollection = userGroupFilterCollection;
        notifyDataSetChanged();
    }
}
