package com.velderex.ConferenceApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.velderex.ConferenceApp.Activities.MainActivity;
import com.velderex.ConferenceApp.Dialogs.LoginDialog;
import com.velderex.ConferenceApp.Models.Contact;
import com.velderex.ConferenceApp.Providers.ConversationProvider;
import com.velderex.ConferenceApp.Providers.Provider;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The conversations of the logged-in user and a message with attachments; starting a conversation
 * from a contact page.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationsTest {

    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        AppDriver.resetServer();
        // Each test gets a freshly launched activity on the reset server.
        activity = AppDriver.launch(null).get();
    }

    @Test
    public void conversationsTabAsksForLoginThenSendsAMessageWithAttachments() throws Exception {
        logInThroughConversationsTab("anna@example.nl", "welkom01");
        Fragment conversation = openConversation("Bram Jansen");
        ListView messages = conversation.getView().findViewById(R.id.messagesListView);
        // Anna's conversation with Bram already holds two messages.
        assertEquals(2, messages.getAdapter().getCount());

        // The file contents set the sizes checked on the server: "Opzet valpreventie" is 18 bytes
        // and "png" is 3.
        File outline = Files.writeString(Files.createTempDirectory("picked").resolve("opzet.txt"), "Opzet valpreventie").toFile();
        File photo = Files.writeString(outline.toPath().resolveSibling("foto.png"), "png").toFile();
        EditText composer = conversation.getView().findViewById(R.id.messageEditText);
        composer.setText("Hier is de opzet");
        pick(conversation, outline);
        pick(conversation, photo);
        ListView attachments = conversation.getView().findViewById(R.id.attachmentsListView);
        assertEquals("opzet.txt|foto.png", attachmentNames(attachments));
        // Builds row 0 and clicks its delete icon, which removes opzet.txt, the first attachment.
        attachments.getAdapter().getView(0, null, attachments).findViewById(R.id.deleteIcon).performClick();
        assertEquals("foto.png", attachmentNames(attachments));
        pick(conversation, outline);
        // Picking a file again appends it at the end, so the order follows the picks and not the
        // file names.
        assertEquals("foto.png|opzet.txt", attachmentNames(attachments));

        conversation.getView().findViewById(R.id.sendButton).performClick();
        // The send has finished once the list holds a third message.
        AppDriver.waitUntil("the sent message", () -> messages.getAdapter().getCount() == 3);
        TextView progress = conversation.getView().findViewById(R.id.progressTextView);
        // The progress text keeps its last value, 100%, after the view is hidden.
        assertEquals("Versturen… 100%", progress.getText().toString());
        assertEquals(View.GONE, progress.getVisibility());
        // A successful send clears the composer and the attachment list.
        assertEquals("", composer.getText().toString());
        assertEquals(0, attachments.getAdapter().getCount());
        // A message row reads "sender: text" and, on a second line, its attachments in the order
        // they were attached.
        assertEquals("Anna de Vries: Hier is de opzet\nBijlagen: foto.png, opzet.txt", messages.getAdapter().getItem(2));

        // The new message is index 2 in the first conversation, after the two seeded ones.
        JSONObject message = AppDriver.serverState().getJSONArray("conversations").getJSONObject(0).getJSONArray("messages").getJSONObject(2);
        JSONArray files = message.getJSONArray("attachments");
        assertEquals("Hier is de opzet", message.getString("text"));
        // Sizes 3 and 18 match the bytes written, and the server keeps the attachments in the
        // order they were sent.
        assertEquals("foto.png 3 opzet.txt 18", files.getJSONObject(0).getString("filename") + " " + files.getJSONObject(0).getInt("size")
                + " " + files.getJSONObject(1).getString("filename") + " " + files.getJSONObject(1).getInt("size"));
    }

    @Test
    public void contactPageLinkAndMenuItemStartAConversationAndShowIt() throws Exception {
        logInThroughConversationsTab("anna@example.nl", "welkom01");
        WebView page = AppDriver.webView(AppDriver.openContact(activity, "Bram Jansen"));
        followLink(page, "start-conversation");
        // The detail fragment is tagged "conversation_" plus the id, and the link creates
        // conversation 2 because conversation 1 already exists.
        assertEquals("conversation_2", AppDriver.detail(activity).getTag());

        activity.onBackPressed();
        AppDriver.idle();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.action_start_conversation).isVisible());
        menu.performIdentifierAction(R.id.action_start_conversation, 0);
        AppDriver.idle();
        // The menu item creates another conversation, 3, instead of reopening conversation 2.
        assertEquals("conversation_3", AppDriver.detail(activity).getTag());

        // Index 2 is the third stored conversation, with user ids 1 and 2 for Anna and Bram.
        assertEquals("[1,2]", AppDriver.serverState().getJSONArray("conversations").getJSONObject(2).getJSONArray("user_ids").toString());

        // every contact chosen is sent: Bram, and Karim, who has no account
        List<Contact> contacts = new ArrayList<>();
        // The contacts come straight from the API and are parsed with the server base URL, just as
        // the app parses them.
        for (Contact contact : Provider.ResultSet.fromJSON(new JSONObject(AppDriver.request("GET", "/api/2.1.0/contacts", null)), AppDriver.SERVER + "/").getContacts()) {
            if (contact.getTitle().equals("Bram Jansen") || contact.getTitle().equals("Karim El Amrani")) {
                contacts.add(contact);
            }
        }
        // A one-element array lets the anonymous listener hand back its result.
        Provider.ResultSet[] started = new Provider.ResultSet[1];
        Configuration.getInstance().getContentProvider(activity).startConversation(activity, contacts, new ConversationProvider.StartConversationListener() {
            public void onSuccess(Provider.ResultSet resultSet) {
                started[0] = resultSet;
            }

            public void onFailure(Provider.Error error) {
                throw new AssertionError(error.getMessage());
            }
        });
        AppDriver.waitUntil("the conversation with both", () -> started[0] != null);
        // Even though Karim was sent as well, the fourth conversation lists only users 1 and 2,
        // because Karim has no account.
        assertEquals("[1,2]", AppDriver.serverState().getJSONArray("conversations").getJSONObject(3).getJSONArray("user_ids").toString());
    }

    @Test
    public void aRefusedConversationOrAnEmptyMessageIsShownAndNothingIsStored() throws Exception {
        logInThroughConversationsTab("bram@example.nl", "welkom02");
        // Sending with an empty composer and no attachments shows an error dialog.
        openConversation("Anna de Vries").getView().findViewById(R.id.sendButton).performClick();
        AppDriver.idle();
        assertEquals("De server heeft een ongeldig antwoord gegeven", shownMessage());

        // Bram may not start conversations: no menu item, and the link is refused.
        WebView page = AppDriver.webView(AppDriver.openContact(activity, "Anna de Vries"));
        assertFalse(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_start_conversation).isVisible());
        followLink(page, "start-conversation");
        // The shown text is this prefix followed by the reason; it is also the assertion message,
        // so a failure shows what appeared.
        assertTrue(shownMessage(), shownMessage().startsWith("Het gesprek kon niet worden gestart: "));
        // Nothing was stored: still one conversation, with its two seeded messages.
        assertEquals(1, AppDriver.serverState().getJSONArray("conversations").length());
        assertEquals(2, AppDriver.serverState().getJSONArray("conversations").getJSONObject(0).getJSONArray("messages").length());
    }

    /** Before login the server refuses the list and the login dialog opens. */
    private void logInThroughConversationsTab(String email, String password) {
        AppDriver.openTab(activity, "Gesprekken");
        Dialog login = ShadowDialog.getLatestDialog();
        // Opening the tab before login must show the login dialog, or the test fails here.
        assertTrue(login instanceof LoginDialog && login.isShowing());
        AppDriver.submitLogin(email, password);
        AppDriver.idle();
    }

    /** The user's only conversation, opened from the list. */
    private Fragment openConversation(String title) {
        ListView conversations = AppDriver.master(activity).getView().findViewById(R.id.conversationsListView);
        AppDriver.waitUntil("the conversations", () -> conversations.getAdapter().getCount() > 0);
        // The list must contain exactly one row, the given title.
        assertEquals(title, AppDriver.rows(conversations));
        AppDriver.tapRow(conversations, title);
        return AppDriver.detail(activity);
    }

    /** Follows the page's link to the app command, as a tap on it would. */
    private void followLink(WebView page, String command) throws Exception {
        String link = "conferenceapp://" + command;
        // The page must contain an anchor with this href before the test follows it.
        assertTrue(AppDriver.page(page).contains("href=\"" + link + "\""));
        AppDriver.follow(page, link);
    }

    /** Taps "+" and answers the chooser with the file. */
    private void pick(Fragment conversation, File file) {
        conversation.getView().findViewById(R.id.addAttachmentButton).performClick();
        // Answers the chooser that the click started with RESULT_OK and the file's URI, which
        // Robolectric delivers to the activity's result callback.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        AppDriver.idle();
    }

    private static String attachmentNames(ListView attachments) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < attachments.getAdapter().getCount(); i++) {
            // Each row view is built fresh from the adapter, and its name text is joined with "|".
            names.append(i == 0 ? "" : "|").append(((TextView) attachments.getAdapter().getView(i, null, attachments).findViewById(R.id.attachment_name_textview)).getText());
        }
        return names.toString();
    }

    private static String shownMessage() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence title = shadowOf(alert).getTitle();
        // Alerts that use a title return the title; otherwise the message body is returned.
        return title != null && title.length() > 0 ? title.toString() : shadowOf(alert).getMessage().toString();
    }
}
