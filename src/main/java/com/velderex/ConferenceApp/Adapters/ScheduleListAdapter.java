/*
 * Flattens a result set's program item sections into one list: each section becomes a header row,
 * followed by its program items unless its canonical id is in collapsedSectionIDs. setContent and
 * toggleSectionExpansion both change state and then call notifyDataSetChanged, which rebuilds
 * every row. Item rows show their start time and type as subtitle.
 */
package com.velderex.ConferenceApp.Adapters;

import android.app.Activity;

import com.velderex.ConferenceApp.Models.ProgramItem;
import com.velderex.ConferenceApp.Models.ProgramItemSection;
import com.velderex.ConferenceApp.Providers.Provider;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Lists the sections of a schedule as headers, each followed by its program items while the
 * section is expanded. Sections start expanded; the collapsed ones are remembered by canonical id,
 * so a reload keeps them collapsed.
 */
public class ScheduleListAdapter extends ItemListAdapter<ScheduleListAdapter.Item> {

    private Provider.ResultSet resultSet = null;
    /**
     * Survives setContent, so a new result set keeps a section collapsed when its canonical id
     * matches.
     */
    private HashSet<Integer> collapsedSectionIDs = new HashSet<Integer>();
    private static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

    public ScheduleListAdapter(Activity context) {
        super(context, true);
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
    protected boolean isHeader(Item item) {
        return item instanceof ProgramItemSection;
    }

    @Override
    protected String title(Item item) {
        return item instanceof ProgramItemSection ? ((ProgramItemSection) item).getTitle() : ((ProgramItem) item).getTitle();
    }

    @Override
    protected String subtitle(Item item) {
        // The cast needs a ProgramItem, so this must only be reached for rows that are not section
        // headers.
        ProgramItem programItem = (ProgramItem) item;
        String subtitle = programItem.getType();
        if (programItem.getDate() != null) {
            // A 09:30 start with type X gives "09:30 - X"; without a date the type stands alone.
            subtitle = timeFormat.format(programItem.getDate()) + " - " + subtitle;
        }
        return subtitle;
    }

    public void setContent(Provider.ResultSet resultSet) {
        this.resultSet = resultSet;
        notifyDataSetChanged();
    }

    public void toggleSectionExpansion(ProgramItemSection section) {
        // remove returns false when the id was absent, which means the section was expanded, so
        // the id is added; successive calls alternate between collapse and expand.
        if (!collapsedSectionIDs.remove(section.getCanonicalID())) {
            collapsedSectionIDs.add(section.getCanonicalID());
        }
        notifyDataSetChanged();
    }

    public interface Item {
    }
}
