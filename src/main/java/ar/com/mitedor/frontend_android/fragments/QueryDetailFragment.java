/*
 * Shows one query and a live message thread for it. getQuery loads the query whose id comes from
 * the fragment arguments. On success it sets up the toolbar and footer, builds a
 * PubSubListAdapter, and creates a PubNub client from the query's keys that is subscribed to the
 * query's channel. Incoming traffic is routed through PubSubPnCallback into the adapter and back
 * into onAssign, onFinish or onError, which update the toolbar and footer and can close the input.
 * Sending publishes a MESSAGE map on the same channel. Every pause, stop, detach and back press
 * tears the client down, and each getQuery success builds a fresh one.
 */
package ar.com.mitedor.frontend_android.fragments;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import ar.com.mitedor.frontend_android.R;
import ar.com.mitedor.frontend_android.activities.queries.QueriesActivity;
import ar.com.mitedor.frontend_android.entities.QueryResponse;
import ar.com.mitedor.frontend_android.pubsub.HandlerMessageCallBack;
import ar.com.mitedor.frontend_android.pubsub.PubSubListAdapter;
import ar.com.mitedor.frontend_android.pubsub.PubSubPnCallback;
import ar.com.mitedor.frontend_android.pubsub.PubSubPojo;
import ar.com.mitedor.frontend_android.services.retrofit.RetrofitClient;
import ar.com.mitedor.frontend_android.services.retrofit.MitedorRequestObject;
import ar.com.mitedor.frontend_android.services.retrofit.service.QueryService;
import ar.com.mitedor.frontend_android.utils.JsonUtil;
import ar.com.mitedor.frontend_android.utils.UserManagerSingleton;

import com.google.common.collect.ImmutableMap;
import com.pubnub.api.PNConfiguration;
import com.pubnub.api.PubNub;
import com.pubnub.api.callbacks.PNCallback;
import com.pubnub.api.models.consumer.PNPublishResult;
import com.pubnub.api.models.consumer.PNStatus;

import java.util.ArrayList;
import java.util.Map;

public class QueryDetailFragment extends Fragment implements HandlerMessageCallBack {

    /**
     * Log entries from this fragment appear under the activity's class name.
     */
    private static final String TAG = QueriesActivity.class.getName();

    private Bundle extras;
    /**
     * The query this screen loaded. The click listeners read it, and it is set only when getQuery
     * succeeds, so it is null until then.
     */
    private QueryResponse mQuery;

    private PubSubListAdapter mPubSubAdapter;
    private ListView mMessageList;
    private Context mContext;
    private PubSubPnCallback mPubSubPnCallback;
    private PubNub mPubnub_DataStream;
    /**
     * Passed to both subscribe and unsubscribe, so teardown leaves every channel that was added.
     */
    private ArrayList<String> channels = new ArrayList<>();

    private TextView mQueryState;
    private EditText mInputMessage;
    private ImageView mSendMessageButton;

    /**
     * A boxed Boolean that starts false. It guards publish and is cleared in the publish callback.
     */
    private Boolean requested = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Holds the "idQuery" int read by getQuery. If the key is absent, Bundle.getInt yields 0.
        extras = getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_query_detail, container, false);

        createControls(rootView);
        setListeners();

        getQuery();

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // Shows the activity spinner while getQuery runs. Only the success path of getQuery hides
        // it, and only when the host is a QueriesActivity.
        if (getActivity() instanceof QueriesActivity) {
            ((QueriesActivity) getActivity()).showProgress(true);
        }
    }

    public void createControls(View rootView) {

        mMessageList = rootView.findViewById(R.id.messagesList);
        mQueryState = rootView.findViewById(R.id.queryState);
        mInputMessage = rootView.findViewById(R.id.inputMessage);
        mSendMessageButton = rootView.findViewById(R.id.sendMessageButton);
    }

    /**
     * The callback may arrive off the main thread, so runOnUiThread posts the view changes there.
     * An assignment updates the toolbar state and hides the footer text.
     */
    @Override
    public void onAssign(PubSubPojo message) {

            getActivity().runOnUiThread(() -> {
                        ((TextView) getActivity().findViewById(R.id.toolbarState)).setText(message.getToolbarDescription());
                        mQueryState.setVisibility(View.GONE);
            });
    }

    /**
     * A finished query shows its footer text and hides the input and send button, so no further
     * messages can be typed.
     */
    @Override
    public void onFinish(PubSubPojo message) {

        getActivity().runOnUiThread(() -> {

                    mQueryState.setVisibility(View.VISIBLE);
                    ((TextView)getActivity().findViewById(R.id.toolbarState))
                            .setText(message.getToolbarDescription());
                    mQueryState.setText(message.getFooterDescription());
                    mInputMessage.setVisibility(View.GONE);
                    mSendMessageButton.setVisibility(View.GONE);
                });
    }

    /**
     * Has the same effect on the screen as onFinish: it shows the toolbar and footer descriptions
     * from the message and closes the input.
     */
    @Override
    public void onError(PubSubPojo message) {

        getActivity().runOnUiThread(() -> {

            mQueryState.setVisibility(View.VISIBLE);
            ((TextView)getActivity().findViewById(R.id.toolbarState))
                    .setText(message.getToolbarDescription());
            mQueryState.setText(message.getFooterDescription());
            mInputMessage.setVisibility(View.GONE);
            mSendMessageButton.setVisibility(View.GONE);
        });
    }

    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(
                Context.CONNECTIVITY_SERVICE);
        // Only checks that some network is active; it does not test whether the server is
        // reachable.
        return cm.getActiveNetworkInfo() != null;
    }

    public void setListeners() {

        // Checks run in this order: no network gives the error toast; non-blank text is published;
        // blank text gives the "empty" toast while the query is unknown or unfinished; otherwise
        // it gives the "finalized" toast. Text of only spaces counts as blank after trim.
        mSendMessageButton.setOnClickListener(view -> {

            if (isNetworkConnected()) {
                if (!mInputMessage.getText().toString().trim().equals("")) {
                    publish();
                } else if (mQuery == null || !mQuery.getFinished()) {
                    Toast.makeText(
                            getActivity(),
                            getResources().getString(R.string.message_input_empty),
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(
                            getActivity(),
                            getResources().getString(R.string.message_input_finalized),
                            Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(
                        getActivity(),
                        getResources().getString(R.string.message_error),
                        Toast.LENGTH_SHORT).show();
            }
        });

        // Tapping the field of a loaded, finished query explains why nothing can be sent. Before
        // the load, mQuery is null and nothing is shown.
        mInputMessage.setOnClickListener(view -> {
            if (mQuery != null && mQuery.getFinished()) {
                Toast.makeText(
                        getActivity(),
                        getResources().getString(R.string.message_input_finalized),
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void getQuery(){

        QueryService service = RetrofitClient.getRetrofitInstance(getActivity()).buildService(QueryService.class);
        MitedorRequestObject<QueryResponse> requestQueries = new MitedorRequestObject<QueryResponse>(
                service.getQuery(extras.getInt("idQuery"))) {
                    @Override
                    protected void onSuccess(QueryResponse data) {

                        // All updates, including storing mQuery, happen only when the host is a
                        // QueriesActivity. Under any other host the response is dropped and mQuery
                        // stays null.
                        if (getActivity() instanceof QueriesActivity) {

                            ((QueriesActivity) getActivity()).showProgress(false);

                            mQuery = data;

                            ((QueriesActivity) getActivity()).setDetailsToolbar(mQuery);

                            // The footer is shown only when the server sent a description;
                            // otherwise it is hidden.
                            if (mQuery.getFooterDescription() != null) {
                                mQueryState.setVisibility(View.VISIBLE);
                                mQueryState.setText(data.getFooterDescription());
                            } else {
                                mQueryState.setVisibility(View.GONE);
                            }

                            if (mQuery.getFinished()) {
                                mInputMessage.setVisibility(View.GONE);
                                mSendMessageButton.setVisibility(View.GONE);
                            }

                            // The adapter and the callback are created before initChannels,
                            // because initChannels registers mPubSubPnCallback as the listener.
                            mPubSubAdapter = new PubSubListAdapter(getActivity(), mQuery);

                            mPubSubPnCallback = new PubSubPnCallback(mPubSubAdapter,
                                                                     QueryDetailFragment.this);
                            mMessageList.setAdapter(mPubSubAdapter);
                            // Each success appends the channel and builds a new client. getQuery
                            // runs from both onCreateView and onResume, so this happens more than
                            // once on first display; the client built before is released first.
                            disconnectAndCleanup();
                            channels.add(mQuery.getChannel());
                            // initPubNub must run before initChannels, since initChannels calls
                            // methods on the client that initPubNub assigns.
                            initPubNub();
                            initChannels();
                        }
                    }

                    @Override
                    protected void onError(String error) {
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
                        }
                    }
                };

        requestQueries.execute();
    }

    @Override
    public void onResume() {

        super.onResume();
        // onPause tears the client down, so this reload is what rebuilds it when the screen
        // returns to the foreground.
        getQuery();
    }

    private void initPubNub() {

        PNConfiguration pnConfiguration = new PNConfiguration();
        // The keys come from the loaded query, so this runs only after mQuery is set.
        pnConfiguration.setPublishKey(mQuery.getPublishKey());
        pnConfiguration.setSubscribeKey(mQuery.getSubscribeKey());
        // The member's SAP id, which each message carries too, is the PubNub uuid, and
        // setSecure(true) makes the client use TLS.
        pnConfiguration.setUuid(UserManagerSingleton.getInstance().getSelectedUser().getSapId());
        pnConfiguration.setSecure(true);
        mPubnub_DataStream = new PubNub(pnConfiguration);
    }

    private void initChannels() {

        // The listener is attached before subscribing, so traffic that arrives just after the
        // subscribe reaches the callback. withPresence also subscribes to presence events on the
        // same channels.
        mPubnub_DataStream.addListener(mPubSubPnCallback);
        mPubnub_DataStream.subscribe()
                .channels(channels)
                .withPresence()
                .execute();
    }

    private void publish() {

        // Blocks a second publish until the callback for the first one arrives. The flag is reset
        // there whether or not the publish failed. Nothing is sent while no client is connected.
        if (!requested && mPubnub_DataStream != null) {
            requested = true;
            // sapId is sent as a number, so getSapId must return a decimal integer string or
            // parseInt throws NumberFormatException. The description is the raw text, untrimmed.
            Map<String, Object> messageData = ImmutableMap.<String, Object>of(
                    "type", "MESSAGE",
                    "sapId", Integer.parseInt(UserManagerSingleton.getInstance().getSelectedUser().getSapId()),
                    "description", mInputMessage.getText().toString());

            mPubnub_DataStream.publish()
                    .channel(mQuery.getChannel())
                    .message(messageData)
                    .async(new PNCallback<PNPublishResult>() {
                        @Override
                        public void onResponse(PNPublishResult result, PNStatus status) {
                            requested = false;
                            try {
                                if (!status.isError()) {
                                    // The input is cleared only on success. After an error the
                                    // text stays, so the user can send it again.
                                    mInputMessage.setText("");
                                    Log.v(TAG, "publish(" + JsonUtil.asJson(result) + ")");
                                } else {
                                    Log.v(TAG, "publishErr(" + JsonUtil.asJson(status) + ")");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
        }
    }

    /**
     * Called from onPause, onStop, onDetach, onBackPressed and before getQuery builds a new
     * client. The null check and reset make the PubNub teardown run once per client, while the
     * preferences file is cleared on every call.
     */
    private void disconnectAndCleanup() {

        getActivity().getSharedPreferences("com.pubnub.example.android.datastream.pubnubdatastreams.DATASTREAM_PREFS", Context.MODE_PRIVATE)
                .edit()
                .clear()
                .apply();

        if (mPubnub_DataStream != null) {
            // Leaves all collected channels, detaches the callback so the adapter stops receiving
            // events, then stops the client. Clearing the field is what makes later calls skip
            // this block.
            mPubnub_DataStream.unsubscribe().channels(channels).execute();
            mPubnub_DataStream.removeListener(mPubSubPnCallback);
            mPubnub_DataStream.stop();
            mPubnub_DataStream = null;
        }
    }

    @Override
    public void onStop() {

        super.onStop();
        disconnectAndCleanup();
    }

    @Override
    public void onPause() {

        super.onPause();
        disconnectAndCleanup();
    }

    /**
     * This is not a Fragment callback and runs only when other code calls it. It tears the client
     * down before handing back navigation to the activity.
     */
    public void onBackPressed() {

        disconnectAndCleanup();
        getActivity().onBackPressed();
    }

    @Override
    public void onDetach() {

        super.onDetach();
        // Runs after super.onDetach, as the last of the teardown points.
        disconnectAndCleanup();
    }
}
