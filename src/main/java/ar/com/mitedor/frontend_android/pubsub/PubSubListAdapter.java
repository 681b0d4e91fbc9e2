/*
 * Feeds a chat list from the messages of a QueryResponse plus any added later, keeping them in its
 * own values list rather than ArrayAdapter's storage, which is why getCount, add and clear are
 * overridden too. Each row is inflated anew as a sent or received bubble, chosen by the from field
 * or, when that is null, by sapId.
 */
package ar.com.mitedor.frontend_android.pubsub;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import ar.com.mitedor.frontend_android.R;
import ar.com.mitedor.frontend_android.entities.QueryResponse;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class PubSubListAdapter extends ArrayAdapter<PubSubPojo> {

    private final List<PubSubPojo> values = new ArrayList<>();
    private final LayoutInflater inflater;
    private final Context context;

    /**
     * The initial messages come from queryResponse.getMessages(); the context is kept for the
     * runOnUiThread cast in add.
     */
    public PubSubListAdapter(Context context, QueryResponse queryResponse) {
        super(context, R.layout.item_sent_message);
        notifyDataSetChanged();

        values.addAll(queryResponse.getMessages());
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public void add(PubSubPojo object) {

        // May be called from the PubNub callback thread. The list changes on the UI thread with its
        // refresh, so never while the list draws. The context must be an Activity for this cast.
        ((Activity)context).runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        values.add(object);
                        notifyDataSetChanged();
                    }
                });
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        // A new row view is inflated on every call; the recycled view passed in is returned as is
        // only when from and sapId are both null.
        PubSubPojo pojo = values.get(position);
        PubSubListRowUi pubSubListRowUi = new PubSubListRowUi();

        if(pojo.getFrom() != null){

            // Only the exact string "AFILIA" gives the sent layout; any other non-null from gives
            // the received one.
            if (pojo.getFrom().equals("AFILIA")) {
                view = inflater.inflate(R.layout.item_sent_message, parent, false);
            } else {
                view = inflater.inflate(R.layout.item_recieved_message, parent, false);
            }

            pubSubListRowUi.message = view.findViewById(R.id.message);
            pubSubListRowUi.time = view.findViewById(R.id.time);
            pubSubListRowUi.time.setText(pojo.getDate());
            pubSubListRowUi.message.setText(pojo.getMessage());

        } else if(pojo.getSapId() != null){

            // Any sapId but -1 gives the sent layout: 5 is sent, -1 is received.
            if (pojo.getSapId() != -1) {
                view = inflater.inflate(R.layout.item_sent_message, parent, false);
            } else {
                view = inflater.inflate(R.layout.item_recieved_message, parent, false);
            }

            pubSubListRowUi.message = view.findViewById(R.id.message);
            pubSubListRowUi.time = view.findViewById(R.id.time);

            // This branch ignores the pojo's date: the time shown is the device clock when the row
            // is drawn, in HH:mm, so 14:05 becomes 14:07 if the row is redrawn two minutes later.
            Calendar calendar = Calendar.getInstance();
            String now = new SimpleDateFormat("HH:mm").format(calendar.getTime());
            pubSubListRowUi.time.setText(now);
            pubSubListRowUi.message.setText(pojo.getDescription());
        }
        return view;
    }

    @Override
    public int getCount() {
        return values.size();
    }

    @Override
    public void clear() {
        values.clear();
        notifyDataSetChanged();
    }
}
