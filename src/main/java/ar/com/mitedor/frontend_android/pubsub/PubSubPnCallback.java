/*
 * Turns PubNub subscription messages into PubSubPojo values and routes them by type: chat messages
 * to the list adapter, and assign, finish and error events to the HandlerMessageCallBack. Status
 * and presence events are ignored.
 */
package ar.com.mitedor.frontend_android.pubsub;

import android.util.Log;

import ar.com.mitedor.frontend_android.fragments.QueryDetailFragment;
import ar.com.mitedor.frontend_android.utils.JsonUtil;

import com.pubnub.api.PubNub;
import com.pubnub.api.callbacks.SubscribeCallback;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult;

@SuppressWarnings("ALL")
public class PubSubPnCallback extends SubscribeCallback {

    private static final String TAG = PubSubPnCallback.class.getName();
    private final PubSubListAdapter pubSubListAdapter;
    private QueryDetailFragment fragment;
    private HandlerMessageCallBack callBack;

    public PubSubPnCallback(PubSubListAdapter pubSubListAdapter, HandlerMessageCallBack callBack) {
        this.pubSubListAdapter = pubSubListAdapter;
        this.callBack = callBack;
    }

    @Override
    public void status(final PubNub pn, final PNStatus status) {

    }

    @Override
    public void message(PubNub pubNub, PNMessageResult message) {
        try {
            // Logs the whole message as JSON at verbose level before it is decoded, so a payload
            // that fails to decode still shows in the log.
            Log.v(TAG, "message(" + JsonUtil.asJson(message) + ")");

            PubSubPojo pubSubPojo = JsonUtil.convert(message.getMessage(), PubSubPojo.class);

            String type = pubSubPojo.getType();

            fragment = new QueryDetailFragment();

            // Types other than these four are ignored; a payload with no type makes the switch
            // throw NullPointerException, which the catch below prints, and the message is
            // dropped.
            switch (type) {
                case "MESSAGE":
                    pubSubListAdapter.add(pubSubPojo);
                    break;
                case "ASSIGN":
                    // The callbacks run on the thread that delivered the message; unlike the
                    // adapter's add, nothing here moves them to the UI thread.
                    callBack.onAssign(pubSubPojo);
                    break;
                case "FINISH":
                    callBack.onFinish(pubSubPojo);
                    break;
                case "ERROR":
                    callBack.onError(pubSubPojo);
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void presence(PubNub pubNub, PNPresenceEventResult presence) {
    }
}
