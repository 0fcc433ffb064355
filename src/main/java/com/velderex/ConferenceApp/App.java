package com.velderex.ConferenceApp;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.androidnetworking.AndroidNetworking;
import com.velderex.ConferenceApp.Fragments.ConversationFragment;
import com.velderex.ConferenceApp.Models.Conversation;

/**
 * Application subclass that sets up the networking library when the process starts. It also offers
 * activities two helpers: opening a PDF URL in an outside viewer and pushing a conversation screen
 * onto the back stack.
 */
public class App extends Application {
    public static final String DEBUG_TAG = "ConferenceApp";

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before any activity, so requests made from the screens find the library already set
        // up.
        AndroidNetworking.initialize(this);
    }

    /**
     * PDFs are opened by a PDF viewer on the device.
     */
    public void loadPDF(Activity activity, String url) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "application/pdf"));
    }

    /**
     * Shows the conversation in the detail frame, the way the conversations list opens one.
     */
    public void presentConversation(Conversation conversation, Activity activity) {
        ConversationFragment conversationFragment = new ConversationFragment();
        conversationFragment.setContent(ConversationFragment.Content.showConversationContent(conversation, Configuration.getInstance().getContentProvider(activity)));
        // Using add rather than replace puts the fragment over whatever already fills
        // detailFrameLayout. The tag holds the canonical id, and addToBackStack lets Back remove
        // the fragment.
        activity.getFragmentManager()
                .beginTransaction()
                .add(R.id.detailFrameLayout, conversationFragment, "conversation_" + conversation.getCanonicalID())
                .addToBackStack(null)
                .commit();
    }
}
