/*
 * Displays one notification passed as a JSON string under the "notification" argument. The title
 * goes into a text view, and the message is loaded as HTML into a WebView after line breaks and
 * tabs are stripped and background-color values are rewritten. Links in that HTML with the
 * "pedido:" scheme open OrdersActivity for the given order id; any other link shows a toast and is
 * left for the WebView to load. The back button uses the activity's back handling, and the host's
 * toolbar is hidden once the view is created.
 */
package ar.com.mitedor.frontend_android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import ar.com.mitedor.frontend_android.R;
import ar.com.mitedor.frontend_android.activities.menu.MainMenuActivity;
import ar.com.mitedor.frontend_android.activities.orders.OrdersActivity;
import ar.com.mitedor.frontend_android.entities.Notification;
import ar.com.mitedor.frontend_android.services.retrofit.dto.HomeResponseDto;
import ar.com.mitedor.frontend_android.utils.NetworkCacheSingleton;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationDetailFragment extends BaseFragment {

    private Notification notification;
    private TextView mTextTitle;
    private WebView mWebView;
    private MainMenuActivity parent;
    private ImageView backButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        var layout = inflater.inflate(R.layout.fragment_notification_detail, container, false);
        createControls(layout);
        setListeners();

        // The arguments must contain the "notification" key. On a JSONException only the stack
        // trace is printed, and fillData still reads notification right after.
        String jsonNotification = getArguments().getString("notification");
        try {
            notification = Notification.notificationFromJSON(new JSONObject(jsonNotification));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        fillData();

        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((MainMenuActivity) getActivity()).hideToolbar();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Read view used in layout
     */
    public void createControls(View layout) {
        mTextTitle = layout.findViewById(R.id.title_notif);
        mWebView = layout.findViewById(R.id.web_view);
        backButton = layout.findViewById(R.id.back_button);
    }

    private void fillData() {
        mTextTitle.setText(notification.getTitle());

        mWebView.setWebChromeClient(new WebChromeClient());
        mWebView.setWebViewClient(new CustomWebViewClient());

        WebSettings webSettings = mWebView.getSettings();
        // DOM storage lets scripts in the message HTML use localStorage and sessionStorage.
        webSettings.setDomStorageEnabled(true);

        // The two background-color replacements run in order. "background-color: #FFFFFF" first
        // becomes "background-color:#FFFFFF" and then "background-color:FFFFFF", so no '#' from
        // those declarations reaches loadData.
        var parseMessage = notification.getMessage()
                .replace("\n", "")
                .replace("\t", "")
                .replace("\r", "")
                .replace("background-color: #", "background-color:#")
                .replace("background-color:#", "background-color:");

        mWebView.loadData(parseMessage, "text/html", "UTF-8");
    }

    /**
     * Assign listeners to all view
     */
    public void setListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels queued requests tagged with this fragment.
        NetworkCacheSingleton.getQueue(getActivity()).cancelAll(this);
    }

    @Override
    public void loadHomeDetails(HomeResponseDto home) {
    }

    private class CustomWebViewClient extends WebViewClient {

        /**
         * "pedido:42" splits into ["pedido", "42"], so order 42 is opened; a non-numeric id throws
         * NumberFormatException. Returning true stops the WebView from loading the URL itself. The
         * "reload" extra is put on the host's own intent.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith("pedido:")) {
                var arrayStr = url.split(":");
                var orderId = arrayStr[1];
                Intent intent = new Intent(getActivity(), OrdersActivity.class);
                intent.putExtra("orderId", Integer.parseInt(orderId));
                startActivity(intent);
                getActivity().getIntent().putExtra("reload", true);
                return true;
            } else {
                // Any other URL only shows a toast, and returning false lets the WebView load it.
                Toast.makeText(getActivity(), String.format("URL: %s", url), Toast.LENGTH_SHORT).show();
                return false;
            }
        }
    }

}
