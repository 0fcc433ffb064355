/*
 * A screen for one conversation that lists its messages and lets the user send a new one with
 * attachments. The conversation and its provider travel together in a serializable Content, which
 * setContent sets and the saved instance state keeps across recreation. showMessages redraws the
 * list from that Content. It returns early until both the content and the view exist, so
 * setContent may come before or after onCreateView. Picked files are copied into the cache and
 * held by the attachment adapter until sendMessage uploads them. A successful send clears the
 * composer and calls loadContent, which fetches the conversations again and swaps in the one with
 * the same ID.
 */
package com.velderex.ConferenceApp.Fragments;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velderex.ConferenceApp.Adapters.AttachmentAdapter;
import com.velderex.ConferenceApp.Models.Conversation;
import com.velderex.ConferenceApp.Models.ConversationAttachment;
import com.velderex.ConferenceApp.Providers.ConversationProvider;
import com.velderex.ConferenceApp.Providers.Provider;
import com.velderex.ConferenceApp.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * One conversation: its messages, and a composer for a new message with attachments.
 */
public class ConversationFragment extends BaseFragment {
    /**
     * Checked in onActivityResult, so results for any other request are ignored.
     */
    private static final int PICK_ATTACHMENT_REQUEST_CODE = 1;

    /**
     * Put whole into the saved state, so the provider object it holds must be serializable too at
     * run time.
     */
    public static class Content implements Serializable {
        private final Conversation conversation;
        private final ConversationProvider provider;

        private Content(Conversation conversation, ConversationProvider provider) {
            this.conversation = conversation;
            this.provider = provider;
        }

        /**
         * The only way to build a Content, since the constructor is private. loadContent uses it
         * to swap in a fresh conversation while keeping the same provider.
         */
        public static Content showConversationContent(Conversation conversation, ConversationProvider provider) {
            return new Content(conversation, provider);
        }
    }

    private Content content;
    private ListView messagesListView;
    private ArrayAdapter<String> messagesAdapter;
    private AttachmentAdapter attachmentAdapter;
    private EditText messageEditText;
    private TextView progressTextView;

    /**
     * May run before onCreateView. Then showMessages returns early, and onCreateView shows the
     * messages once the adapter exists.
     */
    public void setContent(Content content) {
        this.content = content;
        showMessages();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_conversation, container, false);

        messagesAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
        messagesListView = view.findViewById(R.id.messagesListView);
        messagesListView.setAdapter(messagesAdapter);

        attachmentAdapter = new AttachmentAdapter(getActivity());
        ((ListView) view.findViewById(R.id.attachmentsListView)).setAdapter(attachmentAdapter);

        messageEditText = view.findViewById(R.id.messageEditText);
        progressTextView = view.findViewById(R.id.progressTextView);

        view.findViewById(R.id.addAttachmentButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(Intent.createChooser(intent, "Bijlage kiezen"), PICK_ATTACHMENT_REQUEST_CODE);
            }
        });
        view.findViewById(R.id.sendButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendMessage();
            }
        });

        // After recreation, the saved Content replaces any set earlier, and attachments picked but
        // not yet sent come back too.
        if (savedInstanceState != null) {
            content = (Content) savedInstanceState.getSerializable("content");
            attachmentAdapter.loadFromBundle(savedInstanceState);
        }
        // Fills the list whether the content came from setContent before the view existed or from
        // the saved state.
        showMessages();

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A null content is stored as null and restores as null, which leaves showMessages and
        // loadContent doing nothing.
        outState.putSerializable("content", content);
        attachmentAdapter.saveToBundle(outState);
    }

    /**
     * A picked file is copied, under its own name, into a new folder in the cache, from where it is
     * sent and then deleted.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != PICK_ATTACHMENT_REQUEST_CODE || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        Uri uri = data.getData();
        // Fallback name for when the resolver gives no display name. A cursor with a row replaces
        // it.
        String name = uri.getLastPathSegment();
        Cursor cursor = getActivity().getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
            cursor.close();
        }
        // The last dot splits the name into file name and extension. "report.final.pdf" gives
        // "report.final" and ".pdf". "notes" and ".profile" (dot at 0) keep the whole name and an
        // empty extension.
        int dot = name.lastIndexOf('.');
        // A folder named after the current time in milliseconds keeps copies of equally named
        // files apart while each keeps its own name.
        File file = new File(new File(getActivity().getCacheDir(), String.valueOf(System.currentTimeMillis())), name);
        // The result of mkdirs is not checked. If the folder is missing, opening the output stream
        // throws an IOException, which the catch below handles.
        file.getParentFile().mkdirs();
        // Try-with-resources closes both streams, even when the copy fails.
        try (InputStream in = getActivity().getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            // Copies in 8192-byte chunks until read returns -1 at the end of the stream.
            for (int read; (read = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            // No attachment is added when reading or writing fails.
            showError(Provider.Error.applicationError("De bijlage kon niet worden gelezen"), content.provider);
            return;
        }
        attachmentAdapter.addAttachment(new ConversationAttachment(file, dot > 0 ? name.substring(0, dot) : name, dot > 0 ? name.substring(dot) : ""));
    }

    private void sendMessage() {
        // The progress line stays visible from the press until success or failure hides it.
        progressTextView.setVisibility(View.VISIBLE);
        // The provider gets a copy of the attachment list, so later changes in the adapter do not
        // alter what is being sent.
        content.provider.uploadMessageWithAttachment(getActivity(), content.conversation, messageEditText.getText().toString(), new ArrayList<>(attachmentAdapter.getAttachments()), new ConversationProvider.UploadMessageWithAttachmentListener() {
            @Override
            public void onProgress(int percent) {
                // onProgress(42), for example, shows "Versturen… 42%".
                progressTextView.setText("Versturen… " + percent + "%");
            }

            @Override
            public void onSuccess() {
                progressTextView.setVisibility(View.GONE);
                // On success the composer is emptied and the conversation reloaded, so the sent
                // message appears in the list.
                messageEditText.setText("");
                attachmentAdapter.clearAttachments();
                loadContent();
            }

            @Override
            public void onFailure(Provider.Error error) {
                // On failure the typed text and attachments are kept, so the user can send again.
                progressTextView.setVisibility(View.GONE);
                showError(error, content.provider);
            }
        });
    }

    @Override
    public View mainContentView() {
        // Only the messages list is hidden while loading, so the composer stays in view.
        return messagesListView;
    }

    /**
     * Reloads the conversation from the user's conversations.
     */
    @Override
    public void loadContent() {
        // Returns early with no conversation set or no view, because the answer redraws the list.
        if (content == null || getView() == null) {
            return;
        }
        showLoadingMessage();
        content.provider.getConversations(getActivity(), true, new ConversationProvider.GetConversationsListener() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onSuccess(Provider.ResultSet resultSet) {
                hideLoadingMessage();
                for (Conversation conversation : resultSet.getConversations()) {
                    // The conversation is found again by canonical ID. If none matches, the old
                    // content stays and is shown again.
                    if (conversation.getCanonicalID() == content.conversation.getCanonicalID()) {
                        content = Content.showConversationContent(conversation, content.provider);
                    }
                }
                showMessages();
            }

            @Override
            public void onFailure(Provider.Error error) {
                // showError also hides the loading message that was started above.
                showError(error, content.provider);
            }
        });
    }

    private void showMessages() {
        // messagesAdapter is null until onCreateView, which is why setContent alone cannot fill
        // the list.
        if (content == null || messagesAdapter == null) {
            return;
        }
        messagesAdapter.clear();
        for (Conversation.Message message : content.conversation.getMessages()) {
            // A message by A with text "Hi" and attachments x.pdf and y.png shows as "A: Hi", with
            // "Bijlagen: x.pdf, y.png" on a new line.
            String attachments = message.getAttachmentNames().isEmpty() ? "" : "\nBijlagen: " + TextUtils.join(", ", message.getAttachmentNames());
            messagesAdapter.add(message.getAuthor() + ": " + message.getText() + attachments);
        }
    }
}
