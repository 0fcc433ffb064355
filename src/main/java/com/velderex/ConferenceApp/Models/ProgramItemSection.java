/*
 * Reads one schedule section with its items; the parent program is built by the caller and passed
 * in. Each object under "items" becomes a ProgramItem that points back to this section.
 */
package com.velderex.ConferenceApp.Models;

import com.velderex.ConferenceApp.Adapters.ScheduleListAdapter;
import com.velderex.ConferenceApp.Providers.Provider;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A part of a program's schedule, such as a day, holding its program items.
 */
public class ProgramItemSection implements Serializable, ScheduleListAdapter.Item {
    private final int canonicalID;
    private final String title;
    private final Program program;
    private final ArrayList<ProgramItem> programItems = new ArrayList<>();

    public ProgramItemSection(JSONObject json, Program program) throws JSONException {
        canonicalID = json.getInt("id");
        title = json.getString("title");
        this.program = program;
        for (JSONObject item : Provider.ResultSet.objects(json, "items")) {
            // this is handed out before the constructor returns; ProgramItem only stores it, and
            // the id, title and program are already assigned by this point.
            programItems.add(new ProgramItem(item, this));
        }
    }

    public int getCanonicalID() {
        return canonicalID;
    }

    public String getTitle() {
        return title;
    }

    public Program getProgram() {
        return program;
    }

    public ArrayList<ProgramItem> getProgramItems() {
        return programItems;
    }
}
