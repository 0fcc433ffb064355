package com.velderex.ConferenceApp.Adapters;

import android.app.Activity;

import com.velderex.ConferenceApp.ConfigurationDefinition;
import com.velderex.ConferenceApp.Models.Contact;
import com.velderex.ConferenceApp.Models.Document;
import com.velderex.ConferenceApp.Models.Organization;
import com.velderex.ConferenceApp.Models.ProgramItem;
import com.velderex.ConferenceApp.Providers.Provider;

import java.util.ArrayList;

/**
 * Lists the search results: for each search source that has a result set, its documents, program
 * items, contacts and organizations, with the kind of result as subtitle.
 */
public class SearchListAdapter extends ItemListAdapter<SearchListAdapter.Item> {

    private ArrayList<ConfigurationDefinition.SearchSource> searchSources = null;
    private ArrayList<Provider.ResultSet> resultSets = null;

    public SearchListAdapter(Activity context) {
        super(context, false);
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
    protected String title(Item item) {
        if (item instanceof Document) {
            return ((Document) item).getTitle();
        } else if (item instanceof ProgramItem) {
            return ((ProgramItem) item).getTitle();
        }
        return item instanceof Contact ? ((Contact) item).getTitle() : ((Organization) item).getTitle();
    }

    @Override
    protected String subtitle(Item item) {
        if (item instanceof Document) {
            return "Document";
        } else if (item instanceof ProgramItem) {
            return "Programmaonderdeel";
        }
        return item instanceof Contact ? "Persoon" : "Organisatie";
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
