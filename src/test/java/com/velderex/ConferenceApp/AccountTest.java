package com.velderex.ConferenceApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;
import com.velderex.ConferenceApp.Activities.MainActivity;
import com.velderex.ConferenceApp.Dialogs.ChangePasswordDialog;
import com.velderex.ConferenceApp.Dialogs.LoginDialog;
import com.velderex.ConferenceApp.Dialogs.PINDialog;
import com.velderex.ConferenceApp.Providers.LoginProvider;
import com.velderex.ConferenceApp.Providers.Provider;
import com.velderex.ConferenceApp.Providers.RemoteContentProvider;

import okhttp3.HttpUrl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Login, PIN, password, logout and session expiry, from the settings page's links and the lists'
 * errors.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private MainActivity activity;
    private RemoteContentProvider provider;

    @Before
    public void setUp() throws Exception {
        // Resetting comes before the launch, so the new activity builds on a fresh configuration,
        // broadcast manager and token rather than those of an earlier test.
        AppDriver.resetServer();
        activity = AppDriver.launch(null).get();
        provider = Configuration.getInstance().getContentProvider(activity);
        // Every test starts on the settings page, whose WebView in the master pane offers the
        // login, PIN, password and logout links.
        AppDriver.openTab(activity, "Instellingen");
    }

    /**
     * Follows a link of the settings page, the way the page's WebView hands it to the app.
     */
    private void followLink(String command) {
        // The assertion fails when the page's WebView client does not take the link over for the
        // app.
        assertTrue(AppDriver.follow(AppDriver.webView(AppDriver.master(activity)), "conferenceapp://" + command));
    }

    /**
     * Fills fields[i] with values[i], so values needs at least as many entries, then taps OK and
     * waits until the dialog closes or shows a message. It returns that message, or "" when the
     * dialog closed, which the tests read as success. The message is cleared first so that a
     * message left by an earlier try on the same dialog, such as "Wachtwoord onjuist", does not
     * end the wait at once.
     */
    private static String submit(Dialog dialog, int[] fields, String... values) {
        ((TextView) dialog.findViewById(R.id.messageTextView)).setText("");
        for (int i = 0; i < fields.length; i++) {
            ((EditText) dialog.findViewById(fields[i])).setText(values[i]);
        }
        dialog.findViewById(R.id.okButton).performClick();
        AppDriver.waitUntil("an answer", () -> !dialog.isShowing() || ((TextView) dialog.findViewById(R.id.messageTextView)).getText().length() > 0);
        return dialog.isShowing() ? ((TextView) dialog.findViewById(R.id.messageTextView)).getText().toString() : "";
    }

    /**
     * Asserts that the login dialog closed; any PIN dialog the app opens afterwards is left to the
     * caller.
     */
    private void logIn(String email, String password) {
        followLink("login");
        assertEquals("", submit(AppDriver.shown(LoginDialog.class), new int[]{R.id.emailEditText, R.id.passwordEditText}, email, password));
    }

    @Test
    public void loginFromTheSettingsPageAuthenticatesAndReloadsThePageWithTheSession() throws Exception {
        followLink("login");
        Dialog loginDialog = AppDriver.shown(LoginDialog.class);
        // A wrong password keeps the dialog open with the server's message, and the same dialog is
        // reused for the second try.
        assertEquals("Gebruikersnaam of wachtwoord onjuist", submit(loginDialog, new int[]{R.id.emailEditText, R.id.passwordEditText}, "anna@example.nl", "fout"));
        assertFalse(provider.userIsAuthenticated(activity));

        assertEquals("", submit(loginDialog, new int[]{R.id.emailEditText, R.id.passwordEditText}, "anna@example.nl", "welkom01"));
        assertTrue(provider.userIsAuthenticated(activity));
        assertEquals(1, RemoteContentProvider.getUserIdFromPreferences(activity));
        // The settings page is reloaded with the new session cookie as an extra header, so the
        // server serves it for the logged-in user.
        assertTrue(shadowOf(AppDriver.webView(AppDriver.master(activity))).getLastAdditionalHttpHeaders().get("Cookie").contains("session="));
        // a user without a PIN is asked to choose one
        AppDriver.shown(PINDialog.class);
    }

    @Test
    public void pinIsSetThenUnlocksAfterARestartAndIsChangedFromTheChangePinLink() throws Exception {
        logIn("anna@example.nl", "welkom01");
        Dialog setPinDialog = AppDriver.shown(PINDialog.class);
        // Choosing a PIN makes the server hand over the token that the interceptor then attaches
        // to requests.
        assertEquals("", submit(setPinDialog, new int[]{R.id.pinEditText}, "1234"));
        assertFalse(UserAgentInterceptorWithToken.getToken().isEmpty());

        // a restart forgets the token; the conversations list then asks for the PIN
        UserAgentInterceptorWithToken.setTokenAndNotifyContentAvailabilityChanged("", activity);
        AppDriver.openTab(activity, "Gesprekken");
        // Waited on explicitly, because shown asserts at once and the PIN dialog may appear after
        // openTab's fixed idle period.
        AppDriver.waitUntil("the PIN dialog", () -> ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof PINDialog && dialog.isShowing()));
        Dialog unlockDialog = AppDriver.shown(PINDialog.class);
        assertEquals("Pincode is onjuist", submit(unlockDialog, new int[]{R.id.pinEditText}, "0000"));
        assertEquals("", submit(unlockDialog, new int[]{R.id.pinEditText}, "1234"));
        assertFalse(UserAgentInterceptorWithToken.getToken().isEmpty());

        AppDriver.openTab(activity, "Instellingen");
        followLink("changepin");
        Dialog changePinDialog = AppDriver.shown(PINDialog.class);
        // Changing the PIN also takes the account password, and a wrong password is answered in
        // the dialog.
        assertEquals("Wachtwoord onjuist", submit(changePinDialog, new int[]{R.id.pinEditText, R.id.passwordEditText}, "5678", "fout"));
        assertEquals("", submit(changePinDialog, new int[]{R.id.pinEditText, R.id.passwordEditText}, "5678", "welkom01"));
        String[] outcome = new String[1];
        // Asking for a token with the old PIN shows that the change took effect on the server.
        provider.getAuthToken(activity, "1234", listener(outcome));
        AppDriver.waitUntil("the old PIN's answer", () -> outcome[0] != null);
        assertEquals("Pincode is onjuist", outcome[0]);

        // a session the server has forgotten is answered too
        AppDriver.request("POST", "/stub/reset", "");
        // Cleared so that the wait below ends on this call's answer and not on the previous one.
        outcome[0] = null;
        provider.getAuthToken(activity, "5678", listener(outcome));
        AppDriver.waitUntil("the answer for a forgotten session", () -> outcome[0] != null);
        // The forgotten session yields the generic invalid-answer message rather than the
        // wrong-PIN one.
        assertEquals("De server heeft een ongeldig antwoord gegeven", outcome[0]);
    }

    @Test
    public void passwordIsChangedFromItsLinkAndResetWithTheServersToken() throws Exception {
        logIn("anna@example.nl", "welkom01");
        AppDriver.shown(PINDialog.class).dismiss();
        followLink("changepassword");
        Dialog changePasswordDialog = AppDriver.shown(ChangePasswordDialog.class);
        // With the wrong old password the dialog stays open and the password stays as it was.
        assertEquals("Wachtwoord onjuist", submit(changePasswordDialog, new int[]{R.id.oldPasswordEditText, R.id.newPasswordEditText}, "fout", "geheim99"));
        assertEquals("", submit(changePasswordDialog, new int[]{R.id.oldPasswordEditText, R.id.newPasswordEditText}, "welkom01", "geheim99"));
        // Logging out and in again with the new password shows that the change reached the server.
        provider.logOut(activity);
        logIn("anna@example.nl", "geheim99");

        String[] outcome = new String[1];
        provider.resetPassword(activity, "herstel-2027", "nieuw1234", listener(outcome));
        AppDriver.waitUntil("the reset", () -> outcome[0] != null);
        assertEquals("ok", outcome[0]);
        outcome[0] = null;
        // A second use of the same token is refused as expired, so a token resets a password once.
        provider.resetPassword(activity, "herstel-2027", "nieuw5678", listener(outcome));
        AppDriver.waitUntil("the second reset", () -> outcome[0] != null);
        assertEquals("Uw link is verlopen, vraag een nieuwe wachtwoordwijziging aan.", outcome[0]);

        // Dismisses the PIN dialog that the login with the changed password opened.
        AppDriver.shown(PINDialog.class).dismiss();
        provider.logOut(activity);
        logIn("bram@example.nl", "nieuw1234");
        assertEquals(2, RemoteContentProvider.getUserIdFromPreferences(activity));

        // a session the server has forgotten is answered too
        AppDriver.request("POST", "/stub/reset", "");
        outcome[0] = null;
        // changePassword fails with the same generic message as getAuthToken once the server has
        // forgotten the session.
        provider.changePassword(activity, "nieuw1234", "geheim77", listener(outcome));
        AppDriver.waitUntil("the answer for a forgotten session", () -> outcome[0] != null);
        assertEquals("De server heeft een ongeldig antwoord gegeven", outcome[0]);
    }

    @Test
    public void logoutLinkAndLogoutBroadcastClearTheSession() throws Exception {
        logIn("anna@example.nl", "welkom01");
        AppDriver.shown(PINDialog.class).dismiss();
        // The link and the "logout" local broadcast below are two routes to the same local logout.
        followLink("logout");
        assertLoggedOut();

        logIn("anna@example.nl", "welkom01");
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("logout"));
        // The broadcast is delivered through the main looper, so the looper has to run before the
        // checks.
        AppDriver.idle();
        assertLoggedOut();
    }

    @Test
    public void anExpiredSessionLogsOutLocallyAndAsksToLogIn() throws Exception {
        logIn("anna@example.nl", "welkom01");
        AppDriver.shown(PINDialog.class).dismiss();
        // Restoring the server data drops the session while the app still holds its cookie and
        // token.
        AppDriver.request("POST", "/stub/reset", "");
        AppDriver.openTab(activity, "Gesprekken");
        // Opening a tab that needs the session makes the app find it expired; it then logs out
        // locally and opens the login dialog with the toast checked below.
        AppDriver.waitUntil("the login dialog", () -> ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof LoginDialog && dialog.isShowing()));
        assertLoggedOut();
        assertEquals("U bent niet ingelogd. Log in om verder te gaan.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Checks that the session is gone from the provider's flag, the stored user id (0 when none),
     * the interceptor's token and the cookies saved for the server. A new jar over the
     * shared-preferences persistor reads the cookies stored on the device, not an in-memory cache.
     */
    private void assertLoggedOut() {
        assertFalse(provider.userIsAuthenticated(activity));
        assertEquals(0, RemoteContentProvider.getUserIdFromPreferences(activity));
        assertEquals("", UserAgentInterceptorWithToken.getToken());
        assertTrue(new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(activity)).loadForRequest(HttpUrl.get(AppDriver.SERVER)).isEmpty());
    }

    /**
     * Writes "ok" or the error's friendly message into outcome[0]. The answer arrives after the
     * call returns, so the test polls the array with waitUntil and resets it to null before
     * reusing it.
     */
    private static LoginProvider.LoginListener listener(String[] outcome) {
        return new LoginProvider.LoginListener() {
            @Override
            public void onSuccess() {
                outcome[0] = "ok";
            }

            @Override
            public void onFailure(Provider.Error error) {
                outcome[0] = error.getFriendlyMessage();
            }
        };
    }
}
