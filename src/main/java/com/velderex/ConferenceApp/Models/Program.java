/*
 * Reads a program with its id, title and categories, either from a response's programs array or as
 * the parent of schedule sections. Categories are read afresh for every program, so two programs
 * naming the same category id hold separate Category objects, unlike Organization, whose
 * categories are shared.
 */
package com.velderex.ConferenceApp.Models;

import com.velderex.ConferenceApp.Adapters.ProgramListAdapter;
import com.velderex.ConferenceApp.Providers.Provider;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Program implements Serializable, ProgramListAdapter.Item {
    private final int canonicalID;
    private final String title;
    private final ArrayList<Category> categories = new ArrayList<>();

    public static class Category implements Serializable {
        private final int canonicalID;
        private final String title;

        public Category(JSONObject json) throws JSONException {
            canonicalID = json.getInt("id");
            title = json.getString("title");
        }

        public int getCanonicalID() {
            return canonicalID;
        }

        public String getTitle() {
            return title;
        }
    }

    public Program(JSONObject json) throws JSONException {
        canonicalID = json.getInt("id");
        title = json.getString("title");
        // A missing "categories" key leaves the list empty; each entry needs an integer "id" and a
        // "title", or the constructor throws.
        for (JSONObject category : Provider.ResultSet.objects(json, "categories")) {
            categories.add(new Category(category));
        }
    }

    public int getCanonicalID() {
        return canonicalID;
    }

    public String getTitle() {
        return title;
    }

    public ArrayList<Category> getCategories() {
        return categories;
    }
}
