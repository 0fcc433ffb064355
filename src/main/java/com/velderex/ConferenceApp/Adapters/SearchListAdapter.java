package com.velderex.ConferenceApp.Adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velderex.ConferenceApp.Configuration;
import com.velderex.ConferenceApp.ConfigurationDefinition;
import com.velderex.ConferenceApp.Models.Contact;
import com.velderex.ConferenceApp.Models.Document;
import com.velderex.ConferenceApp.Models.Organization;
import com.velderex.ConferenceApp.Models.ProgramItem;
import com.velderex.ConferenceApp.Providers.Provider;
import com.velderex.ConferenceApp.R;

import java.util.ArrayList;

/**
 * Lists the search results: for each search source that has a result set, its documents, program
 * items, contacts and organizations, with the kind of result as subtitle.
 */
public class SearchListAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<ConfigurationDefinition.SearchSource> searchSources = null;
    private ArrayList<Provider.ResultSet> resultSets = null;
    private ArrayList<Item> items = new ArrayList<Item>();

    public SearchListAdapter(Activity context) {
        this.context = context;
    }

    @Override
    public void notifyDataSetChanged() {
        items.clear();
        if (searchSources != null && resultSets != null) {
            for (int i = 0; i < searchSources.size() && i < resultSets.size(); i++) {
                Provider.ResultSet resultSet = resultSets.get(i);
                if (resultSet != null) {
                    items.addAll(resultSet.getDocuments());
                    items.addAll(resultSet.getProgramItems());
                    items.addAll(resultSet.getContacts());
                    items.addAll(resultSet.getOrganizations());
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
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item, parent, false);
        }

        Item item = getItem(position);
        String title;
        String subtitle;
        if (item instanceof Document) {
            title = ((Document) item).getTitle();
            subtitle = "Document";
        } else if (item instanceof ProgramItem) {
            title = ((ProgramItem) item).getTitle();
            subtitle = "Programmaonderdeel";
        } else if (item instanceof Contact) {
            title = ((Contact) item).getTitle();
            subtitle = "Persoon";
        } else {
            title = ((Organization) item).getTitle();
            subtitle = "Organisatie";
        }

        TextView titleTextView = (TextView) convertView.findViewById(R.id.title);
        titleTextView.setTypeface(Configuration.getInstance().getRegularTypeface(context));
        titleTextView.setText(title);
        TextView subtitleTextView = (TextView) convertView.findViewById(R.id.subtitle);
        subtitleTextView.setTypeface(Configuration.getInstance().getRegularTypeface(context));
        subtitleTextView.setText(subtitle);

        return convertView;
    }

    /**
     * @param searchSources May be null, which lists nothing.
     */
    public void setSearchSources(ArrayList<ConfigurationDefinition.SearchSource> searchSources) {
        this.searchSources = searchSources;
        notifyDataSetChanged();
    }

    /**
     * @param resultSets One per search source, by index; an element is null while its source has
     *                   no results.
     */
    public void setResultSets(ArrayList<Provider.ResultSet> resultSets) {
        this.resultSets = resultSets;
        notifyDataSetChanged();
    }

    public interface Item {
    }
}
