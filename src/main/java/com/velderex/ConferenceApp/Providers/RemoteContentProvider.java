/*
 * Talks to a versioned JSON web API for many provider interfaces: most request methods build their
 * URL with urlForEndpoint, send it asynchronously through AndroidNetworking with the client from
 * buildOkHTTPClient, and report to a listener, mostly after handleResponseStatus has turned any
 * status other than "ok" into a Provider.Error. Login state lives in two SharedPreferences files,
 * the cookie jar and the token given to UserAgentInterceptorWithToken. logOut resets all of them,
 * whether it is called directly, through a "logout" local broadcast or through an
 * "invalid_session" reply. Dialogs are kept in transient fields so that showing a new one can
 * dismiss the old one. Usage statistics are queued in a local SQLite table by recordStatistic and
 * posted in one batch by submitStatistic.
 */
package com.velderex.ConferenceApp.Providers;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.UploadProgressListener;
import com.franmontiel.persistentcookiejar.ClearableCookieJar;
import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;
import com.velderex.ConferenceApp.API;
import com.velderex.ConferenceApp.App;
import com.velderex.ConferenceApp.ConfigurationDefinition;
import com.velderex.ConferenceApp.Dialogs.ChangePasswordDialog;
import com.velderex.ConferenceApp.Dialogs.LoginDialog;
import com.velderex.ConferenceApp.Dialogs.PINDialog;
import com.velderex.ConferenceApp.Models.Contact;
import com.velderex.ConferenceApp.Models.Conversation;
import com.velderex.ConferenceApp.Models.ConversationAttachment;
import com.velderex.ConferenceApp.Models.Filter;
import com.velderex.ConferenceApp.Models.PushNotification;
import com.velderex.ConferenceApp.Models.UserGroupFilterCollectionItem;
import com.velderex.ConferenceApp.UserAgentInterceptorWithToken;

import java.io.File;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * RemoteContentProvider provides many of the content types through a Web API, allow authentication
 * (login, set_pin, etc.) and provide a base for querying against the API.
 * Each remote content resides on a separate HTTP endpoint, such as /events, /news etc on the server.
 *
 * API responses carry a top-level "status" key, which is "ok" on success.
 */
public class RemoteContentProvider extends BaseProvider implements
        LoginProvider, DocumentProvider, EventProvider, ProgramProvider,
        NewsProvider, PushNotificationProvider, ContactProvider, LocationProvider,
        SearchProvider, Serializable, StatisticProvider, ConversationProvider, NewsletterProvider,
        WebContentProvider, SettingsProvider {

    // The base URL at which the API can be found.
    @NonNull private String apiBaseURL;
    
    // Because the Dialog object is not serializable, we have to discard it when serializing the
    // content provider.
    private transient LoginDialog loginDialog;
    /**
     * Like loginDialog, this field holds only the most recently shown PIN dialog, so
     * closeAllShownDialogs can reach it later; it is null until showPINDialog first runs and after
     * deserialization.
     */
    private transient PINDialog pinDialog;
    private transient ChangePasswordDialog changePasswordDialog;

    /**
     * Called before every show*Dialog method stores a new dialog, so an older login, PIN or
     * change-password dialog is dismissed instead of staying stacked under the new one. The order
     * of the three calls does not matter because each dialog is handled on its own.
     */
    private void closeAllShownDialogs() {
        closeDialogIfShown(this.pinDialog);
        closeDialogIfShown(this.loginDialog);
        closeDialogIfShown(this.changePasswordDialog);
    }

    /**
     * A null dialog or one that is not showing is left alone. The cast requires the dialog's
     * context to be a ContextWrapper; any other Context type would throw ClassCastException here.
     * Dismissal is skipped when the wrapped Activity is finishing or destroyed, so only dialogs on
     * a live activity are dismissed.
     */
    private void closeDialogIfShown(@Nullable Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            ContextWrapper contextWrapper = (ContextWrapper) dialog.getContext();
            // Check if the dialog is already shown on an activity that is finishing, in which case
            // we should stop.
            if (contextWrapper.getBaseContext() instanceof Activity) {
                // The base context is checked before this cast, so a dialog built on a
                // non-Activity context goes straight to dismiss without the lifecycle checks.
                Activity activity = (Activity)contextWrapper.getBaseContext();
                if (activity.isFinishing()) {
                    return;
                }
                // Activity.isDestroyed only exists from API 17 (JELLY_BEAN_MR1), so the version
                // check must come first; on older devices only isFinishing is consulted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed()) {
                    return;
                }
            }
            // Reached for a showing dialog whose activity is neither finishing nor destroyed, or
            // whose context does not wrap an Activity at all.
            dialog.dismiss();
        }
    }

    /**
     * Each instance registers its own anonymous receiver for the "logout" action on the local
     * broadcast manager, so every constructed provider logs itself out when that broadcast is
     * sent. The receiver keeps a reference to this provider for as long as it stays registered.
     */
    public RemoteContentProvider(final Context context, String apiBaseURL) {
        super();
        this.apiBaseURL = apiBaseURL;
        // Register ourselves to be notified of logout events.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Uses the context handed to the receiver, not the one passed to the constructor,
                // to clear cookies and preferences.
                logOut(context);
            }
        }, new IntentFilter("logout"));
    }
    
    /**
     * Constructs and returns an absolute URL for the given endpoint. The endpoint should not 
     * be a full URL.
     * @param endpoint An endpoint URL, without domain name or scheme.
     * @return An absolute URL for the given endpoint.
     */
    private String urlForEndpoint(final String endpoint) {
        // The base URL is used exactly as given, followed by "/api/", the three API version
        // numbers joined with dots, a slash and the endpoint; with endpoint "news" the result is
        // base + "/api/" + MAJOR + "." + MINOR + "." + REVISION + "/news". A base that already
        // ends in a slash therefore produces a double slash.
        return new StringBuilder(apiBaseURL)
            .append("/api/")
            .append(API.MAJOR_VERSION)
            .append(".")
            .append(API.MINOR_VERSION)
            .append(".")
            .append(API.REVISION)
            .append("/")
            .append(endpoint)
            .toString();
    }

    /**
     * Handles an API response with a top-level "status" key.
     * @param response The JSON response returned by the API request.
     * @return An error, if the status is not "ok". Null otherwise.
     */
    @Nullable
    private Provider.Error handleResponseStatus(@NonNull final Context context, @NonNull final JSONObject response) {
        // The "status" key must be present; if it is missing, getString throws and the generic
        // invalid-answer error is returned.
        try {
            final String status = response.getString("status");
            // Success is signalled only by the exact string "ok"; a null return tells each caller
            // to go on and parse the result.
            if (status.equals("ok")) {
                return null;
            }
            else if (status.equals("not_authenticated")) {
                // A "not_authenticated" reply must also carry "code"; without it getString throws
                // and the caller gets the generic application error instead of an authentication
                // error.
                final String errorCode = response.getString("code");
                if (errorCode.equals("invalid_session")) {
                    // Only the "invalid_session" code triggers a full logout before the error is
                    // returned; other authentication codes are returned without touching the
                    // stored login state.
                    handleAuthenticationError(context);
                }
                return Provider.Error.authenticationError(errorCode);
            }
        }
        catch (org.json.JSONException e) {
            return Provider.Error.applicationError("De server heeft een ongeldig antwoord gegeven");
        }
        // Reached for any status that is neither "ok" nor "not_authenticated", so unknown statuses
        // are all reported with the same generic message.
        return Provider.Error.applicationError("De server heeft een ongeldig antwoord gegeven");
    }

    /**
     * Handles API authentication errors, in particular by logging out.
     * @param context A Context suitable for clearing cookies.
     */
    private void handleAuthenticationError(final @NonNull Context context) {
        // Kept as its own method so every authentication failure found by handleResponseStatus
        // goes through one logout path.
        logOut(context);
    }

    @Override
    public boolean userIsAuthenticated(final @NonNull Context context) {
        // The preferences file and the key share the name "userIsAuthenticated"; a device that
        // never stored the flag reads false.
        final SharedPreferences preferences = context.getSharedPreferences("userIsAuthenticated", Context.MODE_PRIVATE);
        return preferences.getBoolean("userIsAuthenticated", false);
    }
    
    @Override
    public void setUserIsAuthenticated(final @NonNull Context context, boolean isAuthenticated) {
        // Returning early when the value is unchanged means the "contentAvailabilityChanged"
        // broadcast below is sent only on a real transition between logged in and logged out.
        if (userIsAuthenticated(context) == isAuthenticated) {
            return;
        }
        final SharedPreferences preferences = context.getSharedPreferences("userIsAuthenticated", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("userIsAuthenticated", isAuthenticated);
        editor.apply();

        Intent intent = new Intent("contentAvailabilityChanged");
        // The application context is used for the broadcast so an Activity context passed in is
        // not tied to the broadcast manager.
        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
    }

    public void clearCookies(final @NonNull Context context) {
        // A new PersistentCookieJar is built over the same shared-preferences persistor; clear()
        // drops cached and persisted cookies and clearSession() drops the session cookies held in
        // its cache.
        ClearableCookieJar cookieJar = new PersistentCookieJar(
                new SetCookieCache(), new SharedPrefsCookiePersistor(context));
        cookieJar.clear();
        cookieJar.clearSession();
    }
    
    @Override
    public void logOut(final @NonNull Context context) {
        // Cookies are cleared and an empty string is passed as the token before the flags are
        // reset, so the session and token state are gone before listeners hear about the change.
        clearCookies(context);
        UserAgentInterceptorWithToken
                .setTokenAndNotifyContentAvailabilityChanged("", context);
        // The authenticated flag has to be false before setUserId runs: setUserId calls getUserId,
        // which starts a server fetch of the user ID when the stored ID is 0 and the user still
        // counts as authenticated.
        setUserIsAuthenticated(context, false);
        // Storing 0 as the user ID also reaches PushNotification.handleRegistration, but only if a
        // non-zero ID was stored before.
        setUserId(context, 0);
    }

    @Override
    public void showLoginDialog(final @NonNull Context context) {
        // Any other dialog still showing is dismissed first, then the new dialog is kept in the
        // field so a later show call can dismiss it in turn.
        closeAllShownDialogs();
        loginDialog = new LoginDialog(context, this);
        loginDialog.show();
    }
    
    @Override
    public void showPINDialog(final @NonNull Context context, PINDialog.PINContext pinContext) {
        // Follows the same close-then-replace order as showLoginDialog; the PIN context is handed
        // to the dialog unchanged.
        closeAllShownDialogs();
        pinDialog = new PINDialog(context, this, pinContext);
        pinDialog.show();
    }

    @Override
    public void login(final @NonNull Context context, final @NonNull String userIdentifier, final @Nullable String password, final @NonNull LoginListener listener) {
        // The request body has the shape {"user": {"email": ..., "password": ...}}. A null
        // password is dropped by JSONObject.put, so the "user" object then carries only "email".
        final String endpoint = "session";
        final String url = urlForEndpoint(endpoint);
        final JSONObject body = new JSONObject();
        {
            JSONObject userBody = new JSONObject();
            try {
                userBody.put("email", userIdentifier);
                userBody.put("password", password);
                body.put("user", userBody);
            } catch (JSONException e) {
                // The keys are fixed strings, so put is not expected to throw here; if it did, the
                // request would still be sent with whatever was added before.
                e.printStackTrace();
            }
        }
        AndroidNetworking.post(url)
                .addJSONObjectBody(body)
                .setOkHttpClient(buildOkHTTPClient(context))
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            final String status = response.getString("status");
                            // A missing "code" key is read as an empty string, so only a non-empty
                            // code counts as a failure below.
                            final String errorCode = response.has("code") ? response.getString("code") : "";
                            if (status.equals("ok")) {
                                // The user ID is stored before the code is checked, so it stays
                                // saved even when a non-empty code makes the listener receive a
                                // failure. A reply with status "ok" but no "user_id" throws and
                                // ends in the generic error.
                                setUserId(context, response.getInt("user_id"));
                                if (!errorCode.equals("")) {
                                    // A non-empty code on an "ok" reply is passed to the listener
                                    // as an authentication error carrying that code, and no token
                                    // is stored.
                                    listener.onFailure(Provider.Error.authenticationError(errorCode));
                                } else {
                                    // Only the presence of "authentication_mode" is checked, not
                                    // its value; the token itself is read from
                                    // "authentication_token", and if that key is missing getString
                                    // throws, which leads to the generic failure after the user ID
                                    // has already been stored.
                                    if (response.has("authentication_mode")) {
                                        UserAgentInterceptorWithToken
                                                .setTokenAndNotifyContentAvailabilityChanged(response.getString("authentication_token"), context);
                                    }
                                    // Also reached when the reply has no "authentication_mode", in
                                    // which case the stored token is left as it was.
                                    listener.onSuccess();
                                }
                                // Returning here keeps an "ok" reply from falling through to the
                                // generic failure at the end of onResponse.
                                return;
                            }
                            else if (status.equals("error")) {
                                // Indicates invalid username or password.
                                listener.onFailure(Provider.Error.applicationError("Gebruikersnaam of wachtwoord onjuist"));
                                return;
                            }
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Reached for any status other than "ok" or "error" and for any missing
                        // key, so the listener always gets exactly one callback per reply.
                        listener.onFailure(Provider.Error.applicationError("De server heeft een ongeldig antwoord gegeven"));
                    }

                    @Override
                    public void onError(ANError anError) {
                        // Transport and HTTP failures go through networkError; the reply body is
                        // not inspected in this case.
                        listener.onFailure(Provider.Error.networkError(anError));
                    }
                });
    }
    
    @Override
    public void setPin(final @NonNull Context context, final @NonNull String pin, final @NonNull LoginListener listener) {
        // The PIN is sent as a form parameter. The reply's status is not checked here; only the
        // presence of "auth_token" decides between success and failure.
        final String endpoint = "session/set_pin";
        final String url = urlForEndpoint(endpoint);
        AndroidNetworking.post(url)
            .addBodyParameter("pin", pin)
            .setOkHttpClient(buildOkHTTPClient(context))
            .build()
            .getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // If "auth_token" is absent, getString throws, and control reaches the generic
                    // failure below without any token being stored.
                    final String authToken = response.getString("auth_token");
                    UserAgentInterceptorWithToken
                            .setTokenAndNotifyContentAvailabilityChanged(authToken == null ? "" : authToken, context);
                    listener.onSuccess();
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                listener.onFailure(Provider.Error.applicationError("De server heeft een ongeldig antwoord gegeven"));
            }

            @Override
            public void onError(ANError anError) {
                listener.onFailure(Provider.Error.networkError(anError));
            }
        });
    }

    @Override
    public void changePin(final @NonNull Context context, final @NonNull String pin, final @NonNull String password, final @NonNull LoginListener listener) {
        // The PIN and the account password are sent together as a JSON body, so the server can
        // check the password before it replaces the PIN.
        final String endpoint = "session/change_pin";
        final String url = urlForEndpoint(endpoint);
        final JSONObject body = new JSONObject();
        try {
            body.put("pin", pin);
            body.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AndroidNetworking.post(url)
                .addJSONObjectBody(body)
                .setOkHttpClient(buildOkHTTPClient(context))
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            final String status = response.getString("status");
                            if (status.equals("ok")) {
                                // On an "ok" status the reply must also contain "auth_token";
                                // without it getString throws and the listener receives the
                                // generic failure instead of success.
                                final String authToken = response.getString("auth_token");
                                UserAgentInterceptorWithToken
                                        .setTokenAndNotifyContentAvailabilityChanged(authToken == null ? "" : authToken, context);
                                listener.onSuccess();
                                return;
                            } else if ("invalid password".equals(status)) {
                                listener.onFailure(Provider.Error.applicationError("Wachtwoord onjuist"));
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        listener.onFailure(Provider.Error.applicationError("De server heeft een ongeldig antwoord gegeven"));
                    }

                    @Override
                    public void onError(ANError anError) {
                        listener.onFailure(Provider.Error.networkError(anError));
                    }
                });
    }

    @Override
    public void getAuthToken(final @NonNull Context context, final @NonNull String pin, final @NonNull LoginListener listener) {
        // Exchanges a PIN for an authentication token; unlike setPin, this reply is accepted only
        // when its status is "ok".
        final String endpoint = "session/auth_token";
        final String url = urlForEndpoint(endpoint);
        AndroidNetworking.post(url)
                .addBodyParameter("pin", pin)
                .setOkHttpClient(buildOkHTTPClient(context))
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            final String status = response.getString("status");
                            if ("ok".equals(status)) {
                                // The token passed on here is read from "auth_token"; a missing
                                // key throws into the catch block and becomes the generic failure.
                                UserAgentInterceptorWithToken
                                        .setTokenAndNotifyContentAvailabilityChanged(response.getString("auth_token"), context);
                                listener.onSuccess();
                                return;
                            }
                            // A wrong PIN is reported with its own message; the stored token is
                            // left unchanged in that case.
                            if ("invalid pin".equals(status)) {
                                listener.onFailure(Provider.Error.applicationError("Pincode is onjuist"));
                                return;
                            }
                            // Any other status gets the generic error too.
                            listener.onFailure(Provider.Error.applicationError("De server heeft een ongeldig antwoord gegeven"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Unlike the other handlers, this one reports the failure inside the
                            // catch block, because the try block above already covers every other
                            // path.
                            listener.onFailure(Provider.Error.applicationError("De server heeft een ongeldig antwoord gegeven"));
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        listener.onFailure(Provider.Error.networkError(anError));
                    }
                });
    }

    public void setUserId(Context context, int userId) {
        // Negative IDs are stored as 0, the same value getUserId treats as no ID, so setting -5 on
        // a fresh device is a no-op.
        if (userId < 0) {
            userId = 0;
        }
        // getUserId may itself start a server fetch when the stored ID is 0 and the user is
        // authenticated; the comparison then uses the value stored before that fetch completes.
        if (getUserId(context) == userId) {
            return;
        }
        SharedPreferences preferences = context.getSharedPreferences("userId", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("userId", userId);
        editor.apply();
        // Runs only after the stored ID has actually changed, so repeated calls with the same ID
        // do not trigger it again.
        PushNotification.handleRegistration(context);
    }

    /**
     * Static so that code without a provider instance can read the stored ID; unlike getUserId it
     * never starts a server request and simply returns 0 when nothing is stored.
     */
    public static int getUserIdFromPreferences(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("userId", Context.MODE_PRIVATE);
        return preferences.getInt("userId", 0);
    }

    /**
     * Returns the stored ID of the user.
     * @param context The calling Context.
     * @return The stored user ID, or 0 if none is stored.
     */
    int getUserId(Context context) {
        // Fetch the user ID from local preferences.
        SharedPreferences preferences = context.getSharedPreferences("userId", Context.MODE_PRIVATE);
        // The first read only decides whether a server lookup is needed; 0 doubles as both no user
        // and no ID stored yet.
        int userId = preferences.getInt("userId", 0);
        if (userId == 0) {
            // If the user ID is not stored but the user is authenticated, fetch the user ID
            // from the server.
            if (userIsAuthenticated(context)) {
                // The lookup is asynchronous, so the read below normally still returns 0 on this
                // call; the fetched ID becomes visible to later calls once setUserId has stored
                // it.
                setUserIdForStatistics(context);
            }
        }
        // The preferences are read again instead of returning userId, which gives the newer value
        // if one was stored in the meantime.
        return preferences.getInt("userId", 0);
    }
    
    /**
     * Queries the API for the user ID of the currently logged in user and stores it.
     * @param context The calling Context.
     */
    void setUserIdForStatistics(final Context context) {
        // This URL is built by concatenating the base URL directly, not through urlForEndpoint, so
        // no "/api/" or version segment is added. Only a positive "user" value is stored, and
        // network errors are ignored, so a failed lookup leaves the stored ID at 0 and a later
        // getUserId call will try again.
        AndroidNetworking.get(this.apiBaseURL + "statistieken/user.json")
            .setOkHttpClient(buildOkHTTPClient(context))
            .build()
            .getAsJSONObject(new JSONObjectRequestListener() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        if (response.getInt("user") > 0) {
                            setUserId(context, response.getInt("user"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(ANError anError) {

                }
            });
    }

    @Override
    public void showChangePasswordDialog(final @NonNull Context context,
                                         final @NonNull ChangePasswordDialog.ChangePasswordContext changePasswordContext,
                                         final @Nullable String detailsMessage) {
        // Uses the same close-then-replace order as the other dialogs; the optional details
        // message is handed to the dialog unchanged.
        closeAllShownDialogs();
        changePasswordDialog = new ChangePasswordDialog(context, this, changePasswordContext, detailsMessage);
        changePasswordDialog.show();
    }

    @Override
    public void changePassword(final @NonNull Context context, final @NonNull String oldPassword, final @NonNull String newPassword, final @NonNull LoginListener listener) {
        final String endpoint = "session/change_password";
        final String url = urlForEndpoint(endpoint);
        // Both passwords are sent as form parameters, unlike changePin, which sends a JSON body.
        Map<String, String> params = new HashMap<>();
        params.put("old_password", oldPassword);
        params.put("new_password", newPassword);
        AndroidNetworking.post(url)
            .addBodyParameter(params)
            .setOkHttpClient(buildOkHTTPClient(context))
            .build()
            .getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A reply without "status" skips every branch and ends in the generic failure
                    // below.
                    if (response.has("status")) {
                        final String status = response.getString("status");
                        if ("ok".equals(status)) {
                            listener.onSuccess();
                            return;
                        }
                        // For "invoerfouten", the server's own "message" text is shown to the
                        // user; if "message" is missing, the reply falls through to the generic
                        // failure.
                        if ("invoerfouten".equals(status) && response.has("message")) {
                            listener.onFailure(Provider.Error.applicationError(response.getString("message")));
                            return;
                        }
                        else if ("invalid password".equals(status)) {
                            listener.onFailure(Provider.Error.applicationError("Wachtwoord onjuist"));
                            return;
                        }
                        else if ("missing password".equals(status)) {
                            listener.onFailure(Provider.Error.applicationError("Wachtwoord ontbreekt"));
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Reached on a missing or unknown status and on unparsable fields.
                listener.onFailure(Provider.Error.applicationError("De server heeft een ongeldig antwoord gegeven"));
            }

            @Override
            public void onError(ANError anError) {
                listener.onFailure(Provider.Error.networkError(anError));
            }
        });
    }

    @Override
    public void resetPassword(final @NonNull Context context, final @NonNull String token, final @NonNull String newPassword, final @NonNull LoginListener listener) {
        final String endpoint = "session/reset_password";
        final String url = urlForEndpoint(endpoint);
        // A reset token replaces the old password; the server's reply is mapped in the same way as
        // in changePassword, plus an extra branch for an expired token.
        Map<String, String> params = new HashMap<>();
        params.put("reset_password_token", token);
        params.put("new_password", newPassword);
        AndroidNetworking.post(url)
                .addBodyParameter(params)
                .setOkHttpClient(buildOkHTTPClient(context))
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.has("status")) {
                                final String status = response.getString("status");
                                if ("ok".equals(status)) {
                                    listener.onSuccess();
                                    return;
                                }
                                if ("invoerfouten".equals(status) && response.has("message")) {
                                    listener.onFailure(Provider.Error.applicationError(response.getString("message")));
                                    return;
                                }
                                else if ("invalid password".equals(status)) {
                                    listener.onFailure(Provider.Error.applicationError("Wachtwoord onjuist"));
                                    return;
                                }
                                else if ("missing password".equals(status)) {
                                    listener.onFailure(Provider.Error.applicationError("Wachtwoord ontbreekt"));
                                    return;
                                }
                                else if ("invalid token".equals(status)) {
                                    // An "invalid token" status is reported with a message asking
                                    // the user to request a new password change.
                                    listener.onFailure(Provider.Error.applicationError("Uw link is verlopen, vraag een nieuwe wachtwoordwijziging aan."));
                                    return;
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Reached on a missing or unknown status and on unparsable fields.
                        listener.onFailure(Provider.Error.applicationError("De server heeft een ongeldig antwoord gegeven"));
                    }

                    @Override
                    public void onError(ANError anError) {
                        listener.onFailure(Provider.Error.networkError(anError));
                    }
                });
    }

    @Override
    public void getDocuments(final @NonNull Context context, boolean inBackground, String[] documentTypes, final @NonNull GetDocumentsListener listener) {
        final String endpoint = "documents";
        final String url = urlForEndpoint(endpoint);
        // Each document type is sent, under the same key.
        ANRequest.GetRequestBuilder requestBuilder = AndroidNetworking.get(url);
        if (documentTypes != null) {
            for (String documentType : documentTypes) {
                requestBuilder.addQueryParameter("document_types", documentType);
            }
        }
        requestBuilder
            .setOkHttpClient(buildOkHTTPClient(context))
            .build()
            .getAsJSONObject(new JSONObjectRequestListener() {
                @Override
                public void onResponse(JSONObject response) {
                    // Every listing request handles its reply in two steps: handleResponseStatus
                    // turns a non-"ok" status into an error (logging out on an invalid session),
                    // and only then is the reply parsed with Provider.ResultSet.fromJSON, which
                    // also receives apiBaseURL.
                    Provider.Error error = handleResponseStatus(context, response);
                    if (error != null) {
                        listener.onFailure(error);
                        return;
                    }
                    // The base URL is handed to the parser together with the reply, so whatever
                    // fromJSON does with relative addresses uses the same server as the request.
                    Provider.ResultSet resultSet = Provider.ResultSet.fromJSON(response, apiBaseURL);
                    listener.onSuccess(resultSet);
                }

                @Override
                public void onError(ANError anError) {
                    listener.onFailure(Provider.Error.networkError(anError));
                }
            });
    }

    @Override
    public void getEvents(final @NonNull Context context, @Nullable UserGroupFilterCollectionItem scopeCollectionItem, boolean inBackground, final @NonNull GetEventsListener listener) {
        final String endpoint = "events";
        final String url = urlForEndpoint(endpoint);
        Map<String, String> queryParams = new HashMap<>();

        // The target-group parameter is sent only when a scope item is given; with a null item the
        // map stays empty and the request carries no query.
        if (scopeCollectionItem != null) queryParams.put("event_target_group", scopeCollectionItem.getValue());
        AndroidNetworking.get(url)
                .setOkHttpClient(buildOkHTTPClient(context))
                .addQueryParameter(queryParams)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Provider.Error error = handleResponseStatus(context, response);
                        if (error != null) {
                            listener.onFailure(error);
                            return;
                        }
                        Provider.ResultSet resultSet = Provider.ResultSet.fromJSON(response, apiBaseURL);
                        listener.onSuccess(resultSet);
                    }

                    @Override
                    public void onError(ANError anError) {
                        listener.onFailure(Provider.Error.networkError(anError));
                    }
                });
    }

    @Override
    public void getPrograms(final @NonNull Context context, boolean inBackground, final @NonNull GetProgramsListener listener) {
        // No query parameters are sent, so the server's default program list is requested.
        final String endpoint = "programs";
        final String url = urlForEndpoint(endpoint);
        AndroidNetworking.get(url)
                .setOkHttpClient(buildOkHTTPClient(context))
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Provider.Error error = handleResponseStatus(context, response);
                        if (error != null) {
                            listener.onFailure(error);
                            return;
                        }
                        Provider.ResultSet resultSet = Provider.ResultSet.fromJSON(response, apiBaseURL);
                        listener.onSuccess(resultSet);
                    }

                    @Override
                    public void onError(ANError anError) {
                        listener.onFailure(Provider.Error.networkError(anError));
                    }
                });
    }

    @Override
    public void getProgram(final @NonNull Context context, boolean inBackground, @NonNull int programId, final @NonNull GetScheduleListener listener) {
        // The ID is formatted into the path, so program 42 is requested at "programs/42/schedule"
        // under the versioned base.
        final String endpoint = String.format("programs/%d/schedule", programId);
        final String url = urlForEndpoint(endpoint);
        AndroidNetworking.get(url)
                .setOkHttpClient(buildOkHTTPClient(context))
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Provider.Error error = handleResponseStatus(context, response);
                        if (error != null) {
                            listener.onFailure(error);
                            return;
                        }
                        Provider.ResultSet resultSet = Provider.ResultSet.fromJSON(response, apiBaseURL);
                        listener.onSuccess(resultSet);
                    }

                    @Override
                    public void onError(ANError anError) {
                        listener.onFailure(Provider.Error.networkError(anError));
                    }
                });
    }

    @Override
    public void getNews(final @NonNull Context context, boolean inBackground, String[] categories, final @NonNull GetNewsListener listener) {
        final String endpoint = "news";
        final String url = urlForEndpoint(endpoint);
        // Each category is sent, under the same key.
        ANRequest.GetRequestBuilder requestBuilder = AndroidNetworking.get(url);
        if (categories != null) {
            for (String category : categories) {
                requestBuilder.addQueryParameter("categories", category);
            }
        }
        requestBuilder
            .setOkHttpClient(buildOkHTTPClient(context))
            .build()
            .getAsJSONObject(new JSONObjectRequestListener() {
                @Override
                public void onResponse(JSONObject response) {
                    Provider.Error error = handleResponseStatus(context, response);
                    if (error != null) {
                        listener.onFailure(error);
                        return;
                    }
                    Provider.ResultSet resultSet = Provider.ResultSet.fromJSON(response, apiBaseURL);
                    listener.onSuccess(resultSet);
                }

                @Override
                public void onError(ANError anError) {
                    listener.onFailure(Provider.Error.networkError(anError));
                }
            });
    }
    
    @Override
    public void registerForPushNotifications(final @NonNull Context context, @NonNull final String deviceToken) {
        // The device token is put into the path as it is, without URL encoding; a token "abc"
        // gives "notifications/register/gcm/abc".
        final String endpoint = "notifications/register/gcm/" + deviceToken;
        final String url = urlForEndpoint(endpoint);
        Map<String, String> queryParams = new HashMap<>();
        // getUserId may return 0 here and start a background lookup, in which case the
        // registration is sent with user_id "0".
        queryParams.put("user_id", Integer.toString(getUserId(context)));
        AndroidNetworking.post(url)
                .addQueryParameter(queryParams)
                .setOkHttpClient(buildOkHTTPClient(context))
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                // There is no listener for this call: every outcome, success or failure, is only
                // written to the log.
                Provider.Error error = handleResponseStatus(context, response);
                if (error != null) {
                    Log.e(App.DEBUG_TAG, "Error while registering for push notifications: " + error.getMessage());
                    error.printStackTrace();
                    return;
                }
                Log.i(App.DEBUG_TAG, "Registered for push notifications with device token " + deviceToken);
            }

            @Override
            public void onError(ANError anError) {
                Log.e(App.DEBUG_TAG, "Error while registering for push notifications: " + anError.getMessage());
                anError.printStackTrace();
            }
        });
    }

    @Override
    public void getPushNotifications(final @NonNull Context context, boolean inBackground, final @NonNull GetPushNotificationsListener listener) {
        // Same request and reply handling as the other listing methods, with no query parameters.
        final String endpoint = "notifications";
        String url = urlForEndpoint(endpoint);
        AndroidNetworking.get(url)
            .setOkHttpClient(buildOkHTTPClient(context))
            .build()
            .getAsJSONObject(new JSONObjectRequestListener() {
                @Override
                public void onResponse(JSONObject response) {
                    Provider.Error error = handleResponseStatus(context, response);
                    if (error != null) {
                        listener.onFailure(error);
                        return;
                    }
                    Provider.ResultSet resultSet = Provider.ResultSet.fromJSON(response, apiBaseURL);
                    listener.onSuccess(resultSet);
                }

                @Override
                public void onError(ANError anError) {
                    listener.onFailure(Provider.Error.networkError(anError));
                }
            });
    }

    /**
     * A cancellation handle returned by the contact, organization and search requests. As a
     * non-static inner class, each instance keeps a reference to its provider.
     */
    public class Request implements Provider.Request {

        /**
         * A random UUID per handle keeps tags unique, so cancelling one request does not cancel
         * another one that is still running.
         */
        private String tag = UUID.randomUUID().toString();

        public String getTag() {
            return tag;
        }

        @Override
        public void cancel() {
            // Cancels every AndroidNetworking request that carries this tag; the request's onError
            // then receives a "requestCancelledError" detail, which the callers ignore.
            AndroidNetworking.cancel(tag);
        }
    }

    @Override
    public Request getContacts(final @NonNull Context context, boolean inBackground, @Nullable String query, @Nullable ArrayList<Filter> filters, final @NonNull GetContactsListener listener) {
        final String endpoint = "contacts";
        final String url = urlForEndpoint(endpoint);
        Map<String, String> queryParams = new HashMap<>();
        // An empty query is left out, so the keyword parameter is sent only when there is text to
        // search for.
        if (query != null && !query.isEmpty()) {
            queryParams.put("keyword", query);
        }
        if (filters != null) {
            for (Filter filter : filters) {
                // Each filter becomes a key such as "filters[city]"; because the map is keyed by
                // name, two filters with the same key leave only the last value.
                queryParams.put("filters[" + filter.getKey() + "]", filter.getValue());
            }
        }

        // The handle is created before the request so its tag can be attached; it is returned at
        // once, before any reply arrives.
        Request request = new Request();
        AndroidNetworking.get(url)
            .addQueryParameter(queryParams)
            .setOkHttpClient(buildOkHTTPClient(context))
            .setTag(request.getTag())
            .build()
            .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Provider.Error error = handleResponseStatus(context, response);
                        if (error != null) {
                            listener.onFailure(error);
                            return;
                        }
                        Provider.ResultSet resultSet = Provider.ResultSet.fromJSON(response, apiBaseURL);
                        listener.onSuccess(resultSet);
                    }

                    @Override
                    public void onError(ANError anError) {
                        // Ignore onError's that are caused by a cancellation; they are NOT errors.
                        if (!anError.getErrorDetail().equals("requestCancelledError")) {
                            listener.onFailure(Provider.Error.networkError(anError));
                        }
                    }
                });
        return request;
    }

    @Override
    public Request getOrganizations(final @NonNull Context context, boolean inBackground, @Nullable String query, @Nullable ArrayList<Filter> filters, final @NonNull GetContactsListener listener) {
        final String endpoint = "organizations";
        final String url = urlForEndpoint(endpoint);
        Map<String, String> queryParams = new HashMap<>();
        // Unlike getContacts, an empty query string is still sent as an empty "keyword" parameter;
        // only null leaves it out.
        if (query != null) {
            queryParams.put("keyword", query);
        }
        if (filters != null) {
            for (Filter filter : filters) {
                // String.format produces the same "filters[key]" names as the concatenation in
                // getContacts.
                queryParams.put(String.format("filters[%s]", filter.getKey()), filter.getValue());
            }
        }

        Request request = new Request();

        AndroidNetworking.get(url)
                .addQueryParameter(queryParams)
                .setOkHttpClient(buildOkHTTPClient(context))
                .setTag(request.getTag())
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                Provider.Error error = handleResponseStatus(context, response);
                if (error != null) {
                    listener.onFailure(error);
                    return;
                }
                Provider.ResultSet resultSet = Provider.ResultSet.fromJSON(response, apiBaseURL);
                listener.onSuccess(resultSet);
            }

            @Override
            public void onError(ANError anError) {
                // Ignore onError's that are caused by a cancellation; they are NOT errors.
                if (!anError.getErrorDetail().equals("requestCancelledError")) {
                    listener.onFailure(Provider.Error.networkError(anError));
                }
            }
        });
        return request;
    }

    @Override
    public void getContactFilters(final @NonNull Context context, boolean inBackground, final @NonNull GetContactFiltersListener listener) {
        // Fetches the filter definitions for contacts; the reply goes through the same status
        // check and ResultSet parsing as the listings.
        final String endpoint = "contacts/filters";
        final String url = urlForEndpoint(endpoint);

        AndroidNetworking.get(url)
            .setOkHttpClient(buildOkHTTPClient(context))
            .build()
            .getAsJSONObject(new JSONObjectRequestListener() {
                @Override
                public void onResponse(JSONObject response) {
                    Provider.Error error = handleResponseStatus(context, response);
                    if (error != null) {
                        listener.onFailure(error);
                        return;
                    }
                    Provider.ResultSet resultSet = Provider.ResultSet.fromJSON(response, apiBaseURL);
                    listener.onSuccess(resultSet);
                }

                @Override
                public void onError(ANError anError) {
                    listener.onFailure(Provider.Error.networkError(anError));
                }
            });
    }

    @Override
    public void getLocations(final @NonNull Context context, boolean inBackground, final @NonNull GetLocationsListener listener) {
        // No parameters are sent; the full location listing is requested.
        final String endpoint = "locations";
        final String url = urlForEndpoint(endpoint);

        AndroidNetworking.get(url)
            .setOkHttpClient(buildOkHTTPClient(context))
            .build()
            .getAsJSONObject(new JSONObjectRequestListener() {
                @Override
                public void onResponse(JSONObject response) {
                    Provider.Error error = handleResponseStatus(context, response);
                    if (error != null) {
                        listener.onFailure(error);
                        return;
                    }
                    Provider.ResultSet resultSet = Provider.ResultSet.fromJSON(response, apiBaseURL);
                    listener.onSuccess(resultSet);
                }

                @Override
                public void onError(ANError anError) {
                    listener.onFailure(Provider.Error.networkError(anError));
                }
            });
    }

    @Override
    public void reportNoResultsFound(final @NonNull Context context, String resultType, List<Filter> filters, final @NonNull ReportNoResultsFoundListener listener) {
        // Despite the map's name, the values are sent as form body parameters of a POST.
        final String endpoint = "locations/report_no_results_found";
        final String url = urlForEndpoint(endpoint);
        final Map<String, String> queryParams = new HashMap<>();
        queryParams.put("result_type", resultType);
        // Filters are indexed by position, so two filters become four keys: filters[0][key],
        // filters[0][value], filters[1][key] and filters[1][value]. The list must not be null,
        // because the for-each loop would throw.
        int i = 0;
        for (Filter filter : filters) {
            queryParams.put(String.format("filters[%s][key]", i), filter.getKey());
            queryParams.put(String.format("filters[%s][value]", i), filter.getValue());
            i++;
        }

        AndroidNetworking.post(url)
            .setOkHttpClient(buildOkHTTPClient(context))
            .addBodyParameter(queryParams)
            .build()
            .getAsJSONObject(new JSONObjectRequestListener() {
                @Override
                public void onResponse(JSONObject response) {
                    Provider.Error error = handleResponseStatus(context, response);
                    if (error != null) {
                        listener.onFailure(error);
                        return;
                    }
                    // Success carries no result set; the listener only learns that the server
                    // answered "ok".
                    listener.onSuccess();
                }

                @Override
                public void onError(ANError anError) {
                    listener.onFailure(Provider.Error.networkError(anError));
                }
            });
    }

    @Override
    public Provider.Request search(final @NonNull Context context, boolean inBackground, @NonNull String query, @NonNull ArrayList<ConfigurationDefinition.SearchSource.ContentItem> contentItems, final @NonNull SearchListener listener) {
        final String encodedQuery;
        try {
            // URLEncoder uses form encoding, so a query "a b" becomes "a+b" and the path becomes
            // "search/a+b".
            encodedQuery = URLEncoder.encode(query, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            listener.onFailure(Provider.Error.applicationError("Er is een onbekende fout opgetreden"));
            // Returning null after reporting the failure means callers must handle a null request
            // handle.
            return null;
        }

        final String endpoint = "search/" + encodedQuery;
        String url = urlForEndpoint(endpoint);
        ANRequest.GetRequestBuilder requestBuilder;
        Request request = new Request();
        // The tag is attached before the content-type parameters are added, so any built request
        // can be cancelled through the returned handle.
        requestBuilder = AndroidNetworking.get(url).setTag(request.getTag());
        for (ConfigurationDefinition.SearchSource.ContentItem contentItem : contentItems) {
            // Each selected content item adds one "content_types[]" value; documents also add one
            // "document_types[]" value per configured document type. Any other content type adds
            // nothing.
            switch (contentItem.getContentType()) {
                case DOCUMENTS:
                    requestBuilder.addQueryParameter("content_types[]", "documents");
                    for (ConfigurationDefinition.SearchSource.ContentItem.DocumentType documentType : contentItem.getDocumentTypes()) {
                        requestBuilder.addQueryParameter("document_types[]", documentType.getName());
                    }
                    break;
                case PROGRAM_ITEMS:
                    requestBuilder.addQueryParameter("content_types[]", "program_items");
                    break;
                case CONTACTS:
                    requestBuilder.addQueryParameter("content_types[]", "contacts");
                    break;
                case ORGANIZATIONS:
                    requestBuilder.addQueryParameter("content_types[]", "organizations");
                    break;
                default:
                    break;
            }
        }

        requestBuilder
            .setOkHttpClient(buildOkHTTPClient(context))
            .build()
            .getAsJSONObject(new JSONObjectRequestListener() {
                @Override
                public void onResponse(JSONObject response) {
                    Provider.Error error = handleResponseStatus(context, response);
                    if (error != null) {
                        listener.onFailure(error);
                        return;
                    }
                    Provider.ResultSet resultSet = Provider.ResultSet.fromJSON(response, apiBaseURL);
                    listener.onSuccess(resultSet);
                }

                @Override
                public void onError(ANError anError) {
                    // Ignore onError's that are caused by a cancellation; they are NOT errors.
                    if (!anError.getErrorDetail().equals("requestCancelledError")) {
                        listener.onFailure(Provider.Error.networkError(anError));
                    }
                }
            });
        return request;
    }


    @Override
    public void recordStatistic(@NonNull Context context,
                                int resourceId,
                                @NonNull String resourceData,
                                @NonNull String resourceType,
                                int referrerID,
                                @NonNull String referrerType,
                                @NonNull String referrerData,
                                @NonNull RecordStatisticListener listener) {

        // setting user
        int userId = getUserId(context);

        // setting date
        Long date = System.currentTimeMillis() / 1000;

        // creating or opening the database
        SQLiteDatabase sqLiteDatabase = context.openOrCreateDatabase("statistics", Context.MODE_PRIVATE, null);

        // making a table
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS "
                + "statistics"
                +" (primary_key INTEGER PRIMARY KEY AUTOINCREMENT, resource_type VARCHAR(255),resource_id INT, resource_data TEXT, referrer_type VARCHAR(255), referrer_id INT, referrer_data TEXT, user_id INT, date REAL);");

        // entering the data
        sqLiteDatabase.execSQL("INSERT INTO " +
                "statistics" +"(resource_id, resource_data, resource_type, referrer_type, referrer_id, referrer_data, user_id, date)" +
                " VALUES (?,?,?,?,?,?,?,?);",
                new Object[] {
                        resourceId,
                        resourceData,
                        resourceType,
                        referrerType,
                        referrerID,
                        referrerData,
                        userId,
                        date
                });

        // Walks each stored row only to log the column count; no values are read and nothing is
        // changed. The listener is not called by this method.
        Cursor c=sqLiteDatabase.rawQuery("SELECT * FROM statistics",null);
        c.moveToFirst();
        while ( !c.isAfterLast() ) {
            Log.d("tag logging", "setStatistics: "+String.valueOf(c.getColumnNames().length));
            c.moveToNext();
        }
        c.close();
        sqLiteDatabase.close();
    }

    @Override
    public void submitStatistic(@NonNull Context context) {
        // user id
        int uId;

        // using ternary to set uid to zero if user is not authenticated
        uId= userIsAuthenticated(context) ? getUserId(context): 0;

        // url
        String url = urlForEndpoint("statistics");

        // opening the database
        SQLiteDatabase sqLiteDatabase = context.openOrCreateDatabase("statistics", Context.MODE_PRIVATE, null);

        // creating the table in case it does not exist
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS "
                + "statistics"
                +" (primary_key INTEGER PRIMARY KEY AUTOINCREMENT, resource_type VARCHAR(255),resource_id INT, resource_data TEXT, referrer_type VARCHAR(255), referrer_id INT, referrer_data TEXT, user_id INT, date REAL);");

        //making a cursor to fetch the data from table
        Cursor c=sqLiteDatabase.rawQuery("SELECT * FROM statistics",null);

        // making a json array to fill with the data points
        JSONArray array = new JSONArray();

        // setting date
        final Long date = System.currentTimeMillis() / 1000;

        // preparing the json to make a post request
        final JSONObject object = new JSONObject();

        // making sure the cursor has anything inside to not fetch null data
        if(c.getCount()>0){

            // moving cursor to first data point
            c.moveToFirst();

            // looping through the rows (data point)
            while ( !c.isAfterLast() ) {
                // Logs the column count, which is the same for every row, once per row.
                Log.d("tag logging", "setStatistics: "+String.valueOf(c.getColumnNames().length));

                // creating a data point to insert in the json
                JSONObject scanObject = new JSONObject();
                try {

                    // inserting data from cursor to json based on keys and values
                    scanObject.put("resource_id",c.getInt(c.getColumnIndex("resource_id")));
                    // Each row becomes one JSON object with the resource, referrer and date
                    // fields; the stored user_id column is not copied, because the user is sent
                    // once at the top level below.
                    scanObject.put("resource_data",c.getString(c.getColumnIndex("resource_data")));
                    scanObject.put("resource_type",c.getString(c.getColumnIndex("resource_type")));
                    scanObject.put("referrer_id",c.getInt(c.getColumnIndex("referrer_id")));
                    scanObject.put("referrer_data",c.getString(c.getColumnIndex("referrer_data")));
                    scanObject.put("referrer_type",c.getString(c.getColumnIndex("referrer_type")));
                    // The date is stored as seconds since the epoch in a REAL column and read back
                    // as a long.
                    scanObject.put("date",c.getLong(c.getColumnIndex("date")));
                } catch (JSONException e) {

                    // catching exceptions and showing their logs
                    Log.d("statistics Error", "handleStatistics: "+e.getMessage());
                }

                // putting the data point as an object to json array
                array.put(scanObject);
                // Advancing after each row ends the loop once isAfterLast becomes true, after the
                // last row has been added.
                c.moveToNext();
            }

            // closing the cursor to avoid memory issues
            c.close();
            // making checkpoint
            Log.d("start", "submitStatistic: "+array.length());
            // With at least one row in the table, the array is never empty, so this branch always
            // sends a request and the database stays open until one of the callbacks closes it.
            if(array.length()>0) {

                try {

                    // putting the array as an object named "statistics" in the greater json
                    object.put("statistics",array);

                    // putting the user data
                    object.put("user",uId);

                    // putting the device type
                    object.put("device_type","android");
                    // The full batch, including every data point, is written to the debug log
                    // before it is sent.
                    Log.d("statistics", object.toString());
                } catch (JSONException e) {

                    //catching exceptions and showing their logs
                    Log.d("statistics Error", "handleStatistics: "+e.getMessage());
                }

                // The batch is posted with AndroidNetworking's default client, not the one from
                // buildOkHTTPClient used by the other requests.
                AndroidNetworking.post(url)
                        .addJSONObjectBody(object)
                        .build()
                        .getAsJSONObject(new JSONObjectRequestListener() {
                            @Override
                            public void onResponse(JSONObject response) {
                                Log.d("start", "onResponse: Yes "+response);

                                // removing the submitted data points from the database
                                sqLiteDatabase.execSQL("DELETE FROM statistics WHERE date < "+String.valueOf(date));
                                sqLiteDatabase.close();
                            }

                            @Override
                            public void onError(ANError error) {
                                Log.d("start", "onResponse: No "+error);
                                // On failure nothing is deleted, so the whole batch is sent again
                                // on the next call.
                                sqLiteDatabase.close();
                            }
                        });
            }
        } else {
            // With an empty table, no request is made and both the cursor and the database are
            // closed at once.
            c.close();
            sqLiteDatabase.close();
        }
    }

    @Override
    public void getConversations(final @NonNull Context context, boolean inBackground, @NonNull final GetConversationsListener listener) {
        final String endpoint = "conversations";
        String url = urlForEndpoint(endpoint);
        AndroidNetworking.get(url)
            .setOkHttpClient(buildOkHTTPClient(context))
            .build()
            .getAsJSONObject(new JSONObjectRequestListener() {
                @Override
                public void onResponse(JSONObject response) {
                    Provider.Error error = handleResponseStatus(context, response);
                    if (error != null) {
                        listener.onFailure(error);
                        return;
                    }
                    Provider.ResultSet resultSet = Provider.ResultSet.fromJSON(response, apiBaseURL);
                    listener.onSuccess(resultSet);
                }

                @Override
                public void onError(ANError anError) {
                    listener.onFailure(Provider.Error.networkError(anError));
                }
            });
    }

    @Override
    public void startConversation(final @NonNull Context context, @NonNull List<Contact> users, final @NonNull StartConversationListener listener) {
        // Posts to the same "conversations" endpoint that getConversations reads from; the reply
        // is parsed into a result set describing what the server returns.
        final String endpoint = "conversations";
        String url = urlForEndpoint(endpoint);
        // Each user is sent, under the same key.
        ANRequest.PostRequestBuilder requestBuilder = AndroidNetworking.post(url);
        for (Contact user : users) {
            // Each contact's user ID is converted to a string and added as its own
            // "conversation[user_ids][]" value.
            requestBuilder.addBodyParameter("conversation[user_ids][]", "" + user.getUserID());
        }
        requestBuilder
            .setOkHttpClient(buildOkHTTPClient(context))
            .build()
            .getAsJSONObject(new JSONObjectRequestListener() {
                @Override
                public void onResponse(JSONObject response) {
                    Provider.Error error = handleResponseStatus(context, response);
                    if (error != null) {
                        listener.onFailure(error);
                        return;
                    }
                    Provider.ResultSet resultSet = Provider.ResultSet.fromJSON(response, apiBaseURL);
                    listener.onSuccess(resultSet);
                }

                @Override
                public void onError(ANError anError) {
                    listener.onFailure(Provider.Error.networkError(anError));
                }
            });
    }

    @Override
    public void uploadMessageWithAttachment(final @NonNull Context context, final @NonNull Conversation conversation, final @NonNull String messageBody, final @NonNull ArrayList<ConversationAttachment> attachments, final @NonNull UploadMessageWithAttachmentListener listener) {
        final String endpoint = "conversations/" + conversation.getCanonicalID() + "/messages";
        final String url = urlForEndpoint(endpoint);

        HashMap<String, File> multipleFiles = new HashMap<>();
        int i = 0;
        for (ConversationAttachment attachment : attachments) {
            // Attachments are keyed by their position, so three files become attachments[0],
            // attachments[1] and attachments[2] in the multipart form.
            multipleFiles.put("conversation_message[attachments][" + String.valueOf(i) + "]", attachment.getFile());
            i++;
        }
        AndroidNetworking.upload(url)
                .addMultipartFile(multipleFiles)
                .addMultipartParameter("conversation_message[text]", messageBody)
                .setOkHttpClient(buildOkHTTPClient(context))
                .build()
                .setUploadProgressListener(new UploadProgressListener() {
                    @Override
                    public void onProgress(long bytesUploaded, long totalBytes) {
                        // 512 of 2048 bytes gives 25.0, reported as 25; ceil rounds any partial
                        // percent up, so 1 of 1000 bytes reports 1. With a total of 0 the division
                        // gives NaN or infinity, and NaN casts to 0.
                        double percentage = bytesUploaded / (double) totalBytes * 100;
                        listener.onProgress((int) Math.ceil(percentage));
                    }
                })
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Provider.Error error = handleResponseStatus(context, response);
                        if (error != null) {
                            listener.onFailure(error);
                            return;
                        }
                        // The listener hears about success before the local files are deleted; on
                        // failure the files are kept, so they remain available for another
                        // attempt.
                        listener.onSuccess();
                        for (ConversationAttachment attachment : attachments) {
                            // The return value of delete is ignored, so a file that cannot be
                            // removed is left in place without any notice.
                            attachment.getFile().delete();
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        listener.onFailure(Provider.Error.networkError(anError));
                    }
                });
    }

    @Override
    public void getNewslettersIssues(final @NonNull Context context, boolean inBackground, final @NonNull GetNewslettersListener listener) {
        // Same request and reply handling as the other listings, with no query parameters.
        final String endpoint = "newsletter_issues";
        final String url = urlForEndpoint(endpoint);
        AndroidNetworking.get(url)
                .setOkHttpClient(buildOkHTTPClient(context))
                .build()

                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Provider.Error error = handleResponseStatus(context, response);
                        if (error != null) {
                            listener.onFailure(error);
                            return;
                        }
                        Provider.ResultSet resultSet = Provider.ResultSet.fromJSON(response, apiBaseURL);
                        listener.onSuccess(resultSet);
                    }

                    @Override
                    public void onError(ANError anError) {
                        listener.onFailure(Provider.Error.networkError(anError));
                    }
                });
    }

    @Override
    public String settingsURL() {
        // Only builds the address; no request is made. The result is the versioned API path ending
        // in "settings.html".
        return urlForEndpoint("settings.html");
    }
}
