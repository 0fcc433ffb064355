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
import com.velderex.ConferenceApp.Models.Program;
import com.velderex.ConferenceApp.Providers.Provider;
import com.velderex.ConferenceApp.R;

import java.util.ArrayList;

/**
 * Lists the programs of a result set, with their categories as subtitle.
 */
public class ProgramListAdapter extends BaseAdapter {

    private Context context;
    private Provider.ResultSet resultSet = null;
    private ArrayList<Item> items = new ArrayList<Item>();

    public ProgramListAdapter(Activity context) {
        this.context = context;
    }

    @Override
    public void notifyDataSetChanged() {
        items.clear();
        if (resultSet != null) {
            items.addAll(resultSet.getPrograms());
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

        Program program = (Program) getItem(position);
        ArrayList<String> categoryTitles = new ArrayList<String>();
        for (Program.Category category : program.getCategories()) {
            categoryTitles.add(category.getTitle());
        }
        String subtitle = TextUtils.join(", ", categoryTitles);

        TextView titleTextView = (TextView) convertView.findViewById(R.id.title);
        titleTextView.setTypeface(Configuration.getInstance().getRegularTypeface(context));
        titleTextView.setText(program.getTitle());
        TextView subtitleTextView = (TextView) convertView.findViewById(R.id.subtitle);
        subtitleTextView.setTypeface(Configuration.getInstance().getRegularTypeface(context));
        subtitleTextView.setText(subtitle);
        subtitleTextView.setVisibility(subtitle.isEmpty() ? View.GONE : View.VISIBLE);

        return convertView;
    }

    public void setResultSet(Provider.ResultSet resultSet) {
        this.resultSet = resultSet;
        notifyDataSetChanged();
    }

    public interface Item {
    }
}
