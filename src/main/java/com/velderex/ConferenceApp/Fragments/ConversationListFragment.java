/*
 * Shows the conversations from a ConversationProvider in a pull-to-refresh list and opens a tapped
 * one in the detail pane. Every load goes through loadContent(boolean), which asks the provider
 * for conversations and hands the result set to the adapter, clearing the spinners on success or
 * failure. Loads start in onStart, from the pull gesture and, while the fragment is resumed, from
 * two local broadcasts. The provider comes from setProvider or from saved state restored in
 * onCreateView, and every load is skipped while it is null.
 */
package com.velderex.ConferenceApp.Fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velderex.ConferenceApp.Adapters.ConversationListAdapter;
import com.velderex.ConferenceApp.Models.Conversation;
import com.velderex.ConferenceApp.Providers.ConversationProvider;
import com.velderex.ConferenceApp.Providers.Provider;
import com.velderex.ConferenceApp.R;

import kotlin.NotImplementedError;

public class ConversationListFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Kept across recreation through onSaveInstanceState, so its type has to be Serializable.
     */
    private ConversationProvider provider;
    private ConversationListAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ListView conversationsListView;

    /**
     * The pull gesture takes the same path as any other load, so it also shows the loading
     * message.
     */
    @Override public void onRefresh() {
        loadContent();
    }

    public void setProvider(ConversationProvider _provider) {
        provider = _provider;
    }

    /* Android Lifecycle support */

    @Override public void onStart() {
        // Runs after onCreateView, so the view and any restored provider are in place when the
        // load checks them.
        super.onStart();

        loadContent();
    }

    /**
     * Reloads the whole list on any broadcast it is registered for; the intent's contents are not
     * read.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadContent();
        }
    };

    @Override public void onResume() {
        super.onResume();

        IntentFilter filter = new IntentFilter();
        filter.addAction("contentAvailabilityChanged");
        // A change in unread counts reloads the list as well as a change in content availability.
        filter.addAction("updatedUnreadMessageCount");

        // Registered only between onResume and onPause, where the matching unregister runs, so a
        // paused fragment receives no broadcasts.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, filter);
    }

    @Override public void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable("provider", provider);
    }

    @Override public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_conversation_list, container, false);

        adapter = new ConversationListAdapter(getActivity());

        conversationsListView = view.findViewById(R.id.conversationsListView);
        conversationsListView.setAdapter(adapter);
        conversationsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Conversation conversation = (Conversation)adapter.getItem(position);
                presentConversation(conversation);
            }
        });

        swipeRefreshLayout = view.findViewById(R.id.container);
        swipeRefreshLayout.setOnRefreshListener(this);

        // Restored after the views are built; with saved state present, a provider set earlier
        // through setProvider is replaced by the saved one.
        if (savedInstanceState != null) {
            provider = (ConversationProvider)savedInstanceState.getSerializable("provider");
        }

        return view;
    }

    @Override public void loadContent() {
        loadContent(true);
    }

    public void loadContent(boolean showSpinner) {

        // getView() stays null until onCreateView has returned, and the adapter and swipe layout
        // used below exist only from then on.
        if (provider == null || getView() == null) {
            return;
        }

        if (showSpinner) {
            showLoadingMessage();
        }

        // The second argument is whether the swipe layout is refreshing at this moment, so a
        // pull-to-refresh load and a plain load differ only in that flag.
        provider.getConversations(getActivity(), swipeRefreshLayout.isRefreshing(), new ConversationProvider.GetConversationsListener() {
            @Override public void onSuccess() {
                // not used
                throw new NotImplementedError();
            }

            @Override public void onSuccess(Provider.ResultSet resultSet) {
                // Both the loading message and the swipe indicator are cleared before the new
                // result set replaces the adapter's content.
                hideLoadingMessage();
                swipeRefreshLayout.setRefreshing(false);

                adapter.setResultSet(resultSet);
            }

            @Override public void onFailure(Provider.Error error) {
                // On failure the list keeps its previous content; only the error is shown and the
                // swipe indicator stopped.
                showError(error, provider);
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    public void presentConversation(Conversation conversation) {

        // The conversation view gets the same provider this list loads from.
        ConversationFragment.Content content = ConversationFragment.Content.showConversationContent(conversation, provider);
        ConversationFragment conversationFragment = new ConversationFragment();
        conversationFragment.setContent(content);

        // Each pick is added over the detail pane and pushed on the back stack, so Back returns to
        // what was shown before; the tag carries the conversation's canonical ID.
        getFragmentManager()
                .beginTransaction()
                .add(R.id.detailFrameLayout, conversationFragment, "conversation_" + conversation.getCanonicalID())
                .addToBackStack(null)
                .commit();
    }
}
