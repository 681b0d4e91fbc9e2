/*
 * Shows the terms and conditions page in a WebView, with a spinning wheel until the page finishes
 * loading. onCreateView inflates the layout and createControls binds the views, wires the back
 * button and starts the load, so every view field is set before onViewCreated runs. The page is
 * requested only when an active network is found; otherwise, and on a load error, loadErrorView
 * blanks the WebView and shows a connection-error toast. With LoginActivity as host the layout's
 * own toolbar is made visible; any other host is asked to show its toolbar.
 */
package ar.com.mitedor.frontend_android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;

import ar.com.mitedor.frontend_android.R;
import ar.com.mitedor.frontend_android.activities.main.LoginActivity;
import ar.com.mitedor.frontend_android.activities.menu.MainMenuActivity;
import ar.com.mitedor.frontend_android.services.retrofit.dto.HomeResponseDto;
import ar.com.mitedor.frontend_android.utils.ConnectionChangeReceiver;
import ar.com.mitedor.frontend_android.views.ProgressWheel;

import com.google.android.material.appbar.AppBarLayout;

public class TermsAndConditionsFragment extends BaseFragment {

    private WebView mTermsAndConditionsView;
    private AppBarLayout mToolbar;
    private AppCompatImageView mBackButton;
    private ProgressWheel mProgress;

    public TermsAndConditionsFragment() {
        // Empty constructor required for fragment subclasses
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_terms_and_conditions, container, false);
        createControls(rootView);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Any host other than LoginActivity is cast to MainMenuActivity, so this fragment must be
        // hosted by one of those two activities.
        if (getActivity() instanceof LoginActivity){
            mToolbar.setVisibility(View.VISIBLE);
        } else {
            ((MainMenuActivity)getActivity()).showToolbarInOtherFragments();
        }
    }

    /**
     * Must run before onViewCreated, which reads mToolbar, and it binds mProgress and
     * mTermsAndConditionsView before its own showProgress call reads them.
     */
    public void createControls(View rootView) {
        mToolbar = rootView.findViewById(R.id.toolbar);
        mTermsAndConditionsView = rootView.findViewById(R.id.terms_and_conditions_view);
        mBackButton = rootView.findViewById(R.id.backButtonBlack);
        mProgress = rootView.findViewById(R.id.loadingWheel);

        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the back press to the host activity, so leaving this screen follows that
                // activity's back handling.
                getActivity().onBackPressed();
            }
        });

        // Muestro progress loading
        showProgress(true);

        // Solo carga la pagina si hay conexion
        if (ConnectionChangeReceiver.getInstance().getActiveNetwork(getActivity()) != null) {
            // JavaScript and DOM storage are set before loadUrl so they already apply to the first
            // load of the page.
            mTermsAndConditionsView.getSettings().setJavaScriptEnabled(true);
            mTermsAndConditionsView.getSettings().setDomStorageEnabled(true);
            mTermsAndConditionsView.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    // Loading about:blank fires onPageFinished again, so the WebView ends up
                    // visible and showing a blank page next to the toast. An error that arrives
                    // after the user left the screen shows nothing.
                    if (getActivity() != null) {
                        loadErrorView();
                    }
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);

                    // Oculto progress loading
                    showProgress(false);
                }
            });

            mTermsAndConditionsView.loadUrl("https://app.example/terms-and-conditions");
        } else {
            loadErrorView();
        }
    }

    /**
     * Shared by the no-network branch and onReceivedError; it hides the wheel itself because with
     * no network no load is started that would reach onPageFinished.
     */
    private void loadErrorView() {
        mTermsAndConditionsView.loadUrl("about:blank");
        showProgress(false);
        Toast.makeText(getActivity(), getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
    }

    /**
     * Muestra o oculta el progressBar del login
     *
     * @param loading - Si se esta cargando
     */
    private void showProgress(Boolean loading) {
        // The wheel and the WebView always have opposite visibility: true shows the wheel and
        // hides the page, false does the reverse. Callers here pass only the literals true and
        // false.
        mProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
        mTermsAndConditionsView.setVisibility(loading ? View.GONE : View.VISIBLE);
        // startSpinning and stopSpinning follow the same flag, so the animation state matches the
        // wheel's visibility.
        if (loading){
            mProgress.startSpinning();
        } else {
            mProgress.stopSpinning();
        }
    }

    @Override
    public void loadHomeDetails(HomeResponseDto homeResponse) {
        // Do nothing
    }
}
