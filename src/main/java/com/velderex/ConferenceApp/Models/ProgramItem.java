/*
 * Reads one scheduled item of a program, with its id, title, type and date, and keeps a reference
 * to the section it belongs to. Through that reference a schedule or search row can reach the
 * section and, from there, its program.
 */
package com.velderex.ConferenceApp.Models;

import com.velderex.ConferenceApp.Adapters.ScheduleListAdapter;
import com.velderex.ConferenceApp.Adapters.SearchListAdapter;
import com.velderex.ConferenceApp.Providers.Provider;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ProgramItem implements Serializable, ScheduleListAdapter.Item, SearchListAdapter.Item {
    private final int canonicalID;
    private final String title;
    private final String type;
    private final Date date;
    private final ProgramItemSection programItemSection;

    /**
     * The section is not read from json; the caller supplies it, either the section being built or
     * one built from the item's nested section object.
     */
    public ProgramItem(JSONObject json, ProgramItemSection programItemSection) throws JSONException {
        canonicalID = json.getInt("id");
        title = json.getString("title");
        type = json.getString("type");
        date = Provider.ResultSet.date(json, "date");
        this.programItemSection = programItemSection;
    }

    public int getCanonicalID() {
        return canonicalID;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public Date getDate() {
        return date;
    }

    public ProgramItemSection getProgramItemSection() {
        return programItemSection;
    }
}
