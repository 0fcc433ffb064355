/*
 * A dialog that sends the typed current and new password to the provider's changePassword when OK
 * is pressed. The provider answers through a LoginListener: success closes the dialog, and failure
 * writes the error's friendly message into the message view and leaves the dialog open.
 */
package com.velderex.ConferenceApp.Dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.velderex.ConferenceApp.Providers.LoginProvider;
import com.velderex.ConferenceApp.Providers.Provider;
import com.velderex.ConferenceApp.R;

/**
 * Asks for the current and a new password and changes the password.
 */
public class ChangePasswordDialog extends Dialog {

    public enum ChangePasswordContext {
        CHANGE
    }

    /**
     * @param detailsMessage Shown above the fields when given.
     */
    public ChangePasswordDialog(Context context, final LoginProvider provider, ChangePasswordContext changePasswordContext, @Nullable String detailsMessage) {
        super(context);
        setTitle("Wachtwoord wijzigen");
        setContentView(R.layout.dialog_change_password);

        final EditText oldPasswordEditText = findViewById(R.id.oldPasswordEditText);
        final EditText newPasswordEditText = findViewById(R.id.newPasswordEditText);
        final TextView messageTextView = findViewById(R.id.messageTextView);
        TextView detailsTextView = findViewById(R.id.detailsTextView);
        // A null message sets empty text, and GONE hides the view so it takes no space above the
        // fields.
        detailsTextView.setText(detailsMessage);
        detailsTextView.setVisibility(detailsMessage != null ? View.VISIBLE : View.GONE);

        findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The fields are read at the moment OK is pressed, so each press sends what is
                // typed then. Each press also starts a new request. Both passwords are sent
                // untrimmed.
                provider.changePassword(getContext(), oldPasswordEditText.getText().toString(), newPasswordEditText.getText().toString(), new LoginProvider.LoginListener() {
                    @Override
                    public void onSuccess() {
                        dismiss();
                    }

                    @Override
                    public void onFailure(Provider.Error error) {
                        // The dialog stays open on failure, so the user can correct the fields and
                        // press OK again.
                        messageTextView.setText(error.getFriendlyMessage());
                    }
                });
            }
        });
    }
}
