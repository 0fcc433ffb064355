/*
 * A conversation parsed from JSON: its ID, its title and its messages, in the order the messages
 * array lists them. Each message holds an author, a text and the file names of its attachments,
 * and Provider.ResultSet.objects supplies the objects of each array. A missing required field
 * throws JSONException out of the constructor, so one bad message fails the whole conversation.
 */
package com.velderex.ConferenceApp.Models;

import com.velderex.ConferenceApp.Adapters.ConversationListAdapter;
import com.velderex.ConferenceApp.Providers.Provider;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Conversation implements Serializable, ConversationListAdapter.Item {
    private final int canonicalID;
    private final String title;
    /**
     * Filled only in the constructor. getMessages hands out this list itself.
     */
    private final ArrayList<Message> messages = new ArrayList<>();

    public static class Message implements Serializable {
        private final String author;
        private final String text;
        private final ArrayList<String> attachmentNames = new ArrayList<>();

        Message(JSONObject json) throws JSONException {
            author = json.getString("author");
            text = json.getString("text");
            for (JSONObject attachment : Provider.ResultSet.objects(json, "attachments")) {
                // Only the file name of each attachment is kept, and that name is what the
                // conversation screen lists.
                attachmentNames.add(attachment.getString("filename"));
            }
        }

        public String getAuthor() {
            return author;
        }

        public String getText() {
            return text;
        }

        public ArrayList<String> getAttachmentNames() {
            return attachmentNames;
        }
    }

    public Conversation(JSONObject json) throws JSONException {
        canonicalID = json.getInt("id");
        title = json.getString("title");
        for (JSONObject message : Provider.ResultSet.objects(json, "messages")) {
            messages.add(new Message(message));
        }
    }

    /**
     * The conversation screen compares this ID to find its conversation again in a freshly loaded
     * list.
     */
    public int getCanonicalID() {
        return canonicalID;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public ArrayList<Message> getMessages() {
        return messages;
    }
}
