/*
 * Holds the message and time views of one chat row for PubSubListAdapter.
 */
package ar.com.mitedor.frontend_android.pubsub;

import android.widget.TextView;

public class PubSubListRowUi {
    public TextView message;
    public TextView time;
}
