/*
 * One dialog serves three PIN flows, chosen by the PINContext given at construction. The title,
 * whether the password field shows, and which provider call OK makes all follow from it. SET sends
 * the PIN to setPin, UNLOCK sends it to getAuthToken, and RESET sends it with the typed password
 * to changePin. All three share one listener that closes the dialog on success and shows the
 * friendly error text on failure.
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

/**
 * Asks for a PIN: to choose one (SET), to unlock the app with it (UNLOCK), or to change it, which
 * also asks for the password (RESET).
 */
public class PINDialog extends Dialog {

    public enum PINContext {
        SET,
        UNLOCK,
        RESET
    }

    public PINDialog(Context context, final LoginProvider provider, final PINContext pinContext) {
        super(context);
        setTitle(pinContext == PINContext.SET ? "Kies een pincode" : pinContext == PINContext.UNLOCK ? "Voer uw pincode in" : "Wijzig uw pincode");
        setContentView(R.layout.dialog_pin);

        final EditText pinEditText = findViewById(R.id.pinEditText);
        final EditText passwordEditText = findViewById(R.id.passwordEditText);
        final TextView messageTextView = findViewById(R.id.messageTextView);
        // Shown only for RESET, the one flow whose call reads the password.
        passwordEditText.setVisibility(pinContext == PINContext.RESET ? View.VISIBLE : View.GONE);

        // Built once and reused by every press and every flow, since all three answers are handled
        // alike.
        final LoginProvider.LoginListener listener = new LoginProvider.LoginListener() {
            @Override
            public void onSuccess() {
                dismiss();
            }

            @Override
            public void onFailure(Provider.Error error) {
                messageTextView.setText(error.getFriendlyMessage());
            }
        };
        findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sent as typed. No trimming or length check happens here.
                String pin = pinEditText.getText().toString();
                // Each PINContext value has a case here and a branch in the title. A new value
                // needs both, or OK would make no call for it.
                switch (pinContext) {
                    case SET:
                        provider.setPin(getContext(), pin, listener);
                        break;
                    case UNLOCK:
                        provider.getAuthToken(getContext(), pin, listener);
                        break;
                    case RESET:
                        provider.changePin(getContext(), pin, passwordEditText.getText().toString(), listener);
                        break;
                }
            }
        });
    }
}
