/*
 * A login dialog that, on OK, passes the trimmed e-mail and the password to the provider's login,
 * and lets the LoginListener answer decide the next step. On success it closes itself, marks the
 * user as authenticated, and, when the token held by UserAgentInterceptorWithToken is empty, has
 * the provider show the PIN dialog in SET mode. On failure it shows the error's friendly message
 * and stays open for another try.
 */
package com.velderex.ConferenceApp.Dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velderex.ConferenceApp.Providers.LoginProvider;
import com.velderex.ConferenceApp.Providers.Provider;
import com.velderex.ConferenceApp.R;
import com.velderex.ConferenceApp.UserAgentInterceptorWithToken;

/**
 * Asks for an e-mail address and password and logs in with them. A user without a PIN is then
 * asked to choose one.
 */
public class LoginDialog extends Dialog {

    public LoginDialog(Context context, final LoginProvider provider) {
        super(context);
        setTitle("Inloggen");
        setContentView(R.layout.dialog_login);

        final EditText emailEditText = findViewById(R.id.emailEditText);
        final EditText passwordEditText = findViewById(R.id.passwordEditText);
        final TextView messageTextView = findViewById(R.id.messageTextView);
        findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the e-mail is trimmed. Spaces at either end of the password are sent as
                // typed.
                provider.login(getContext(), emailEditText.getText().toString().trim(), passwordEditText.getText().toString(), new LoginProvider.LoginListener() {
                    @Override
                    public void onSuccess() {
                        dismiss();
                        // Set only on success, after the dialog is closed. getContext still
                        // returns the dialog's context after dismiss.
                        provider.setUserIsAuthenticated(getContext(), true);
                        // The token is checked only after a successful login, so the PIN prompt
                        // never opens for a failed attempt.
                        if (UserAgentInterceptorWithToken.getToken().equals("")) {
                            provider.showPINDialog(getContext(), PINDialog.PINContext.SET);
                        }
                    }

                    @Override
                    public void onFailure(Provider.Error error) {
                        messageTextView.setText(error.getFriendlyMessage());
                    }
                });
            }
        });
    }
}
