/*
 * Shows a web page in a cancelable dialog. onCreateView prepares the WebView: its user agent gains
 * a "; wv" marker, navigation stays inside the view, and page scripts can call close() under the
 * name "android". Each time the dialog starts, updateWindowSize sizes the window from the display,
 * so the retained instance resizes after a rotation.
 */
package com.velderex.ConferenceApp.Fragments;

import android.app.Dialog;
import android.graphics.Point;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.velderex.ConferenceApp.Providers.WebContentProvider;
import com.velderex.ConferenceApp.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A dialog fragment for displaying websites as modals.
 */
public class ModalFragment extends DialogFragment {

    @Nullable
    private WebContentProvider       provider;

    private WebView                  webView;

    private String                   url;

    public ModalFragment() {
        setRetainInstance(true);
        setCancelable(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_modal, container, false);

        webView = (WebView) view.findViewById(R.id.webView);
        String oldUserAgent = webView.getSettings().getUserAgentString();
        // Matches "Build/" plus word characters only where a closing parenthesis follows, so "...
        // Build/ABC1)" becomes "... Build/ABC1; wv)". Without a match the user agent is left as it
        // was.
        Pattern pattern = Pattern.compile("Build\\/\\w+(?=\\))");
        Matcher matcher = pattern.matcher(oldUserAgent);
        if (matcher.find()) {
            String newUserAgent  = oldUserAgent.replace(matcher.group(0), matcher.group(0) + "; wv");
            webView.getSettings().setUserAgentString(newUserAgent);
        }
        // An empty WebViewClient keeps link navigation inside this WebView instead of handing it
        // to another app.
        webView.setWebViewClient(new WebViewClient() {});
        webView.addJavascriptInterface(this, "android");
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        updateWindowSize();
    }

    @Override
    public void onDestroyView() {

        // With a retained instance, clearing the dismiss message stops the dialog from being
        // dismissed when its view is torn down on a configuration change.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    public void updateWindowSize() {
        Display display = this.getActivity().getWindowManager().getDefaultDisplay();
        Point windowSize = new Point();
        display.getSize(windowSize);

        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        float logicalDensity = metrics.density;

        // Converts pixels to dp and keeps 90%. The next lines cap the result at 512 by 640 dp and
        // then scale it back to pixels. For example, 1080x1920 px at density 2.625 gives 370 by
        // 658 dp, which is capped to 370 by 640 and set as 971 by 1680 px.
        windowSize.x = (int) (windowSize.x/logicalDensity*0.9F);
        windowSize.y = (int) (windowSize.y/logicalDensity*0.9F);

        windowSize.x = Math.min(windowSize.x, 512);
        windowSize.y = Math.min(windowSize.y, 640);

        Dialog dialog = this.getDialog();
        if (dialog != null)
            dialog.getWindow().setLayout((int)(windowSize.x*logicalDensity), (int)(windowSize.y*logicalDensity));

    }

    /**
     * Page scripts call this as android.close(), and it finishes the host activity, not only the
     * dialog.
     */
    @JavascriptInterface
    public void close(){
        getActivity().finish();
    }

}
