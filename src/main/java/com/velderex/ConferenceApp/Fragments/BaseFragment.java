package com.velderex.ConferenceApp.Fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.Toast;

import com.velderex.ConferenceApp.Dialogs.PINDialog;
import com.velderex.ConferenceApp.Providers.LoginProvider;
import com.velderex.ConferenceApp.Providers.Provider;

/**
 * A screen that loads its content from a provider, showing a loading message meanwhile and the
 * provider's errors when loading fails.
 */
public abstract class BaseFragment extends Fragment {

    private ProgressDialog loadingDialog;

    public void showLoadingMessage() {
        showLoadingMessage("Bezig met laden…");
    }

    /**
     * Hides the main content and shows the message until hideLoadingMessage is called.
     */
    public void showLoadingMessage(String message) {
        if (getActivity() == null) {
            return;
        }
        View mainContentView = mainContentView();
        if (mainContentView != null) {
            mainContentView.setVisibility(View.INVISIBLE);
        }
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(getActivity());
        }
        loadingDialog.setMessage(message);
        loadingDialog.show();
    }

    /**
     * Also called when an answer arrives after the fragment has left its activity; then only the
     * message is hidden.
     */
    public void hideLoadingMessage() {
        View mainContentView = getActivity() != null ? mainContentView() : null;
        if (mainContentView != null) {
            mainContentView.setVisibility(View.VISIBLE);
        }
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * An authentication error from a provider that can log in is shown and asks the user to log in,
     * or, when the server wants the PIN of the logged-in user, to unlock; any other error is shown in
     * a dialog.
     */
    public void showError(Provider.Error error, Provider provider) {
        hideLoadingMessage();
        if (getActivity() == null) {
            return;
        }
        if (error.getType() == Provider.Error.Type.AUTHENTICATION && provider instanceof LoginProvider) {
            Toast.makeText(getActivity(), error.getFriendlyMessage(), Toast.LENGTH_LONG).show();
            if ("pin_required".equals(error.getCode())) {
                ((LoginProvider) provider).showPINDialog(getActivity(), PINDialog.PINContext.UNLOCK);
            } else {
                ((LoginProvider) provider).showLoginDialog(getActivity());
            }
        } else {
            new AlertDialog.Builder(getActivity())
                    .setMessage(error.getFriendlyMessage())
                    .setPositiveButton("Ok", null)
                    .show();
        }
    }

    /**
     * The view that is hidden while loading; none by default.
     */
    public View mainContentView() {
        return null;
    }

    public abstract void loadContent();
}
