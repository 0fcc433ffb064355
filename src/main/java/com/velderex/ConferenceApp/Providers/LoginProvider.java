/*
 * Contract for sign-in state and credentials: a flag for whether the user is authenticated,
 * dialogs for login, PIN and password change, and server calls for login, PIN, token and password.
 * Every server call reports through the same LoginListener, whose success callback carries no
 * data.
 */
package com.velderex.ConferenceApp.Providers;

import android.content.Context;

import androidx.annotation.Nullable;

import com.velderex.ConferenceApp.Dialogs.ChangePasswordDialog;
import com.velderex.ConferenceApp.Dialogs.PINDialog;

/**
 * Signs the user in and out, and manages the PIN and password of the signed-in user.
 */
public interface LoginProvider extends Provider {

    interface LoginListener {
        void onSuccess();
        void onFailure(Provider.Error error);
    }

    boolean userIsAuthenticated(Context context);

    void setUserIsAuthenticated(Context context, boolean isAuthenticated);

    void logOut(Context context);

    void showLoginDialog(Context context);

    void showPINDialog(Context context, PINDialog.PINContext pinContext);

    void showChangePasswordDialog(Context context, ChangePasswordDialog.ChangePasswordContext changePasswordContext, @Nullable String detailsMessage);

    /**
     * password may be null, so a login can be attempted with the user identifier alone.
     */
    void login(Context context, String userIdentifier, @Nullable String password, LoginListener listener);

    void setPin(Context context, String pin, LoginListener listener);

    void changePin(Context context, String pin, String password, LoginListener listener);

    /**
     * Takes only the PIN; no password is passed.
     */
    void getAuthToken(Context context, String pin, LoginListener listener);

    void changePassword(Context context, String oldPassword, String newPassword, LoginListener listener);

    void resetPassword(Context context, String token, String newPassword, LoginListener listener);
}
