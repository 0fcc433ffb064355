package com.velderex.ConferenceApp.Adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velderex.ConferenceApp.Configuration;
import com.velderex.ConferenceApp.Models.ProgramItem;
import com.velderex.ConferenceApp.Models.ProgramItemSection;
import com.velderex.ConferenceApp.Providers.Provider;
import com.velderex.ConferenceApp.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Lists the sections of a schedule as headers, each followed by its program items while the
 * section is expanded. Sections start expanded; the collapsed ones are remembered by canonical id,
 * so a reload keeps them collapsed.
 */
public class ScheduleListAdapter extends BaseAdapter {

    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_ROW = 1;

    private Context context;
    private Provider.ResultSet resultSet = null;
    private ArrayList<Item> items = new ArrayList<Item>();
    private HashSet<Integer> collapsedSectionIDs = new HashSet<Integer>();
    private static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

    public ScheduleListAdapter(Activity context) {
        this.context = context;
    }

    @Override
    public void notifyDataSetChanged() {
        items.clear();
        if (resultSet != null) {
            for (ProgramItemSection section : resultSet.getProgramItemSections()) {
                items.add(section);
                if (!collapsedSectionIDs.contains(section.getCanonicalID())) {
                    items.addAll(section.getProgramItems());
                }
            }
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
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position) instanceof ProgramItemSection ? VIEW_TYPE_HEADER : VIEW_TYPE_ROW;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Item item = getItem(position);

        if (item instanceof ProgramItemSection) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.list_item_header, parent, false);
            }
            TextView titleTextView = (TextView) convertView.findViewById(R.id.title);
            titleTextView.setTypeface(Configuration.getInstance().getBoldTypeface(context));
            titleTextView.setText(((ProgramItemSection) item).getTitle());
            return convertView;
        }

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item, parent, false);
        }
        ProgramItem programItem = (ProgramItem) item;
        String subtitle = programItem.getType();
        if (programItem.getDate() != null) {
            subtitle = timeFormat.format(programItem.getDate()) + " - " + subtitle;
        }

        TextView titleTextView = (TextView) convertView.findViewById(R.id.title);
        titleTextView.setTypeface(Configuration.getInstance().getRegularTypeface(context));
        titleTextView.setText(programItem.getTitle());
        TextView subtitleTextView = (TextView) convertView.findViewById(R.id.subtitle);
        subtitleTextView.setTypeface(Configuration.getInstance().getRegularTypeface(context));
        subtitleTextView.setText(subtitle);
        subtitleTextView.setVisibility(subtitle.isEmpty() ? View.GONE : View.VISIBLE);

        return convertView;
    }

    public void setContent(Provider.ResultSet resultSet) {
        this.resultSet = resultSet;
        notifyDataSetChanged();
    }

    public void toggleSectionExpansion(ProgramItemSection section) {
        if (!collapsedSectionIDs.remove(section.getCanonicalID())) {
            collapsedSectionIDs.add(section.getCanonicalID());
        }
        notifyDataSetChanged();
    }

    public interface Item {
    }
}
