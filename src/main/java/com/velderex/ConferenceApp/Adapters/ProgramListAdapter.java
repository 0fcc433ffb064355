/*
 * Shows the programs of a result set as rows for ItemListAdapter. setResultSet stores the set and
 * rebuilds the rows through notifyDataSetChanged, and a null set leaves the list empty.
 */
package com.velderex.ConferenceApp.Adapters;

import android.app.Activity;
import android.text.TextUtils;

import com.velderex.ConferenceApp.Models.Program;
import com.velderex.ConferenceApp.Providers.Provider;

import java.util.ArrayList;

/**
 * Lists the programs of a result set, with their categories as subtitle.
 */
public class ProgramListAdapter extends ItemListAdapter<ProgramListAdapter.Item> {

    private Provider.ResultSet resultSet = null;

    public ProgramListAdapter(Activity context) {
        super(context, false);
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
    protected String title(Item item) {
        // Every row comes from getPrograms, so the cast holds.
        return ((Program) item).getTitle();
    }

    @Override
    protected String subtitle(Item item) {
        ArrayList<String> categoryTitles = new ArrayList<String>();
        for (Program.Category category : ((Program) item).getCategories()) {
            categoryTitles.add(category.getTitle());
        }
        // Category titles A and B give "A, B"; a program without categories gets an empty
        // subtitle.
        return TextUtils.join(", ", categoryTitles);
    }

    public void setResultSet(Provider.ResultSet resultSet) {
        this.resultSet = resultSet;
        notifyDataSetChanged();
    }

    public interface Item {
    }
}
