/*
 * Contract for listing conversations, starting a conversation with a list of contacts, and sending
 * a message with attachments. Each operation reports through its own listener, and the upload
 * listener also receives progress.
 */
package com.velderex.ConferenceApp.Providers;

import android.content.Context;

import com.velderex.ConferenceApp.Models.Contact;
import com.velderex.ConferenceApp.Models.Conversation;
import com.velderex.ConferenceApp.Models.ConversationAttachment;

import java.util.ArrayList;
import java.util.List;

public interface ConversationProvider extends Provider {

    /**
     * Has both a result-less onSuccess and one that takes a ResultSet, so every implementing class
     * must provide both.
     */
    interface GetConversationsListener {
        void onSuccess();
        void onSuccess(Provider.ResultSet resultSet);
        void onFailure(Provider.Error error);
    }

    interface StartConversationListener {
        void onSuccess(Provider.ResultSet resultSet);
        void onFailure(Provider.Error error);
    }

    interface UploadMessageWithAttachmentListener {
        /**
         * Upload progress is given as an int percentage.
         */
        void onProgress(int percent);
        void onSuccess();
        void onFailure(Provider.Error error);
    }

    void getConversations(Context context, boolean inBackground, GetConversationsListener listener);

    void startConversation(Context context, List<Contact> users, StartConversationListener listener);

    void uploadMessageWithAttachment(Context context, Conversation conversation, String messageBody, ArrayList<ConversationAttachment> attachments, UploadMessageWithAttachmentListener listener);
}
