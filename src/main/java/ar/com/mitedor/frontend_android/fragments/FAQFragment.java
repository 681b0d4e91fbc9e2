/*
 * Shows the FAQ page in a WebView built in code that is the fragment's whole view. The
 * connectivity receiver decides between loading the remote page and showing a blank page with a
 * connection error toast. MainMenuActivity's progress indicator is turned on first. It is turned
 * off when the page finishes or a load error occurs, or at once when there is no network.
 */
package ar.com.mitedor.frontend_android.fragments;

import android.content.Context;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;

import ar.com.mitedor.frontend_android.R;
import ar.com.mitedor.frontend_android.activities.menu.MainMenuActivity;
import ar.com.mitedor.frontend_android.services.retrofit.dto.HomeResponseDto;
import ar.com.mitedor.frontend_android.utils.ConnectionChangeReceiver;

/**
 * Vista para FAQ con WebView.
 * Deteccion de falta de conexion a Internet por medio de un receptor de cambios en la conectividad.
 *
 */

public class FAQFragment extends BaseFragment {
    /**
     * Takes no arguments; everything the page needs is set up in onCreateView.
     */
    public static FAQFragment newInstance() { return new FAQFragment(); }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Created with the fragment's context and returned as the root view, so no layout resource
        // is inflated.
        final WebView mFAQView = new WebView(getContext());
        if(getActivity() instanceof MainMenuActivity) {
            ((MainMenuActivity) getActivity()).showProgress(true);
            ((MainMenuActivity) getActivity()).showToolbarInOtherFragments();
        }

        // A null active network counts as offline, and the offline branch below runs instead of
        // configuring the client.
        if(ConnectionChangeReceiver.getInstance().getActiveNetwork(getContext()) != null) {
            mFAQView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
            // JavaScript is enabled for the loaded page, and the chrome client is the default
            // WebChromeClient.
            mFAQView.getSettings().setJavaScriptEnabled(true);
            mFAQView.setWebChromeClient(new WebChromeClient());
            mFAQView.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    // On a load error the view is switched to a blank page, progress is hidden and
                    // the same connection error toast as the offline branch is shown.
                    mFAQView.loadUrl("about:blank");
                    if (getActivity() instanceof MainMenuActivity) {
                        ((MainMenuActivity) getActivity()).showProgress(false);
                    }
                    Toast.makeText(getContext(), getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    // Any SSL error cancels the load, so the page is never shown over a connection
                    // with certificate problems.
                    handler.cancel();
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // Progress is hidden only while attached, since the load can finish after the
                    // user has left this page.
                    if (getActivity() != null) {
                        ((MainMenuActivity) getActivity()).showProgress(false);
                    }
                }
            });
            // Loading starts after the client is set, so the callbacks above apply to this load.
            mFAQView.loadUrl("https://app.example/faq");
        } else {
            // Offline, the blank page keeps the view empty and progress is hidden immediately,
            // since no load will finish to hide it.
            mFAQView.loadUrl("about:blank");
            Toast.makeText(getContext(), getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
            if(getActivity() instanceof MainMenuActivity) {
                ((MainMenuActivity) getActivity()).showProgress(false);
            }
        }
        return mFAQView;
    }

    @Override
    public void loadHomeDetails(HomeResponseDto dto) {

    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((MainMenuActivity) getActivity()).showToolbarInOtherFragments();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
