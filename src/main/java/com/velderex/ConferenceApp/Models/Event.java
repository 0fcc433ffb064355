/*
 * An event parsed from JSON for display, with scheduling flags, dates, enrollment and order flags,
 * target groups and links. Thumbnail paths are made absolute against the base URL when parsed,
 * while content_url is kept as the server sent it. Required fields are read strictly, so a missing
 * one throws JSONException. getThumbnail chooses one thumbnail by screen density from the parsed
 * list.
 */
package com.velderex.ConferenceApp.Models;

import com.velderex.ConferenceApp.Providers.Provider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Event implements Serializable {
    private final String title;
    private final ArrayList<String> thumbnails = new ArrayList<>();
    private final boolean isScheduled;
    private final boolean isSingleDay;
    private final Date startDate;
    private final Date endDate;
    private final boolean enrolledByCurrentUser;
    private final boolean orderable;
    private final ArrayList<String> targetGroups;
    private final String contentURL;

    public Event(JSONObject json, String baseURL) throws JSONException {
        title = json.getString("title");
        // Each path is resolved against baseURL in the server's order, and getThumbnail relies on
        // that order.
        for (String thumbnail : Provider.ResultSet.strings(json, "thumbnails")) {
            thumbnails.add(Provider.ResultSet.absoluteURL(baseURL, thumbnail));
        }
        isScheduled = json.getBoolean("is_scheduled");
        isSingleDay = json.getBoolean("is_single_day");
        startDate = Provider.ResultSet.date(json, "start_date");
        endDate = Provider.ResultSet.date(json, "end_date");
        enrolledByCurrentUser = json.getBoolean("enrolled");
        orderable = json.getBoolean("orderable");
        targetGroups = Provider.ResultSet.strings(json, "target_groups");
        // Not passed through absoluteURL, unlike the thumbnails above.
        contentURL = json.getString("content_url");
    }

    /**
     * @param densityMultiplier 1 to 3; the server lists one thumbnail per density, smallest first.
     */
    public String getThumbnail(int densityMultiplier) {
        // No thumbnails gives null rather than an index error.
        if (thumbnails.isEmpty()) {
            return null;
        }
        // The multiplier is capped at the list size and turned into a zero-based index. With two
        // thumbnails, 1 gives the first, and 2 or 3 give the second. A multiplier of 0 or less
        // gives a negative index, which ArrayList rejects with an exception.
        return thumbnails.get(Math.min(densityMultiplier, thumbnails.size()) - 1);
    }

    public String getTitle() {
        return title;
    }

    public boolean getIsScheduled() {
        return isScheduled;
    }

    public boolean getIsSingleDay() {
        return isSingleDay;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public boolean isEnrolledByCurrentUser() {
        return enrolledByCurrentUser;
    }

    public boolean isOrderable() {
        return orderable;
    }

    /**
     * Returns the parsed list itself, not a copy.
     */
    public ArrayList<String> getTargetGroups() {
        return targetGroups;
    }

    /**
     * A path relative to the API's host.
     */
    public String getContentURL() {
        return contentURL;
    }
}
