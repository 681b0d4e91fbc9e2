/*
 * Lists the users from UserManagerSingleton followed by one extra row for adding a new user, and
 * keeps those rows in step through EventBus events. Each getView call builds a new ViewHolder that
 * registers itself on EventBus, and the holder is stored as the view's tag so it can be
 * unregistered when that view is handed back for reuse. The holders react to sticky show and hide
 * delete-button events. A delete click posts a sticky UnrelateUserRequestEvent for that row's
 * user. The user list is shared with the singleton and is reloaded by refreshList.
 */
package ar.com.mitedor.frontend_android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import ar.com.mitedor.frontend_android.R;
import ar.com.mitedor.frontend_android.entities.User;
import ar.com.mitedor.frontend_android.events.ActiveUserChangeEvent;
import ar.com.mitedor.frontend_android.events.HideUserDeleteButtonEvent;
import ar.com.mitedor.frontend_android.events.ShowUserDeleteButtonEvent;
import ar.com.mitedor.frontend_android.events.UnrelateUserRequestEvent;
import ar.com.mitedor.frontend_android.utils.UserManagerSingleton;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UserListAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * List reference obtained from the singleton; it is replaced, not copied, each time
     * refreshList runs.
     */
    private ArrayList<User> userList;

    public UserListAdapter(Context context) {
        this.mContext = context;
        userList = UserManagerSingleton.getInstance().getUsers();
    }

    @Override
    public int getCount() {
        // One row more than the user count makes room for the trailing creation row; a null list
        // gives zero rows, so even the creation row is not shown.
        if (this.userList != null) {
            return userList.size() + 1;
        }

        return 0;
    }

    @Override
    public User getItem(int position) {
        // Only valid for positions below the user count, because the trailing creation row has no
        // User behind it.
        return userList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they change whenever the list is reloaded.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // No view recycling: a new holder, registered on EventBus, is built for every call and
        // convertView is not reused, but the holder it was built with is taken off EventBus.
        if (convertView != null) {
            EventBus.getDefault().unregister(convertView.getTag());
        }
        ViewHolder viewHolder = new ViewHolder(parent.getContext());

        // Example: with 3 users getCount is 4, positions 0 to 2 bind users, and position 3 (equal
        // to size) becomes the creation row.
        if (position < userList.size()) {
            viewHolder.setUser(userList.get(position));
        } else {
            viewHolder.initCreationItem();
        }

        // The tag is what the next getView call unregisters when this view comes back as
        // convertView.
        viewHolder.getView().setTag(viewHolder);
        return viewHolder.getView();
    }

    public void refreshList() {
       this.userList = UserManagerSingleton.getInstance().getUsers();
       // Triggers new getView calls, each of which builds and registers fresh holders.
       notifyDataSetChanged();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onUserChange(ActiveUserChangeEvent event) {
        notifyDataSetChanged();
        // Removing the sticky copy stops the same change from being delivered again to a later
        // registration.
        EventBus.getDefault().removeStickyEvent(event);
    }

    /**
     * A holder with a null user is the creation row; a holder with a user is a normal profile row.
     */
    public class ViewHolder {
        private View view;
        private TextView mName;
        private ImageView mProfilePicture;
        private ImageView mProfileDeleteButton;
        private ImageButton mDeleteButton;
        private ImageView mAddProfile;
        private User user;
        private Context mContext;

        public ViewHolder(Context context) {
            this.mContext = context;
            // Registration happens before any layout is inflated, so view and its children are
            // still null at this point.
            EventBus.getDefault().register(this);
        }

        public void setUser(User user) {
            this.user = user;
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Each call inflates a brand-new layout, so a holder's view is never reused across
            // positions.
            this.view = inflater.inflate(R.layout.item_user, null);
            this.mName = view.findViewById(R.id.name);
            this.mName.setText(this.user.getFirstName());
            this.mProfilePicture = view.findViewById(R.id.profile_picture);
            this.mProfileDeleteButton = view.findViewById(R.id.delete_button);
            this.mProfileDeleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sticky posting keeps the request available to a subscriber that registers
                    // after the click; it carries the user bound to this holder.
                    EventBus.getDefault().postSticky(new UnrelateUserRequestEvent(ViewHolder.this.user));
                }
            });
        }

        @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
        public void onShowDeleteButton(ShowUserDeleteButtonEvent event) {
            // The reference comparison (not equals) keeps the delete button hidden for the active
            // user only.
            if (this.user != null && this.user != UserManagerSingleton.getInstance().getActiveUser()) {
                this.mProfileDeleteButton.setVisibility(View.VISIBLE);
            }
            if (this.user == null) {
                // While delete buttons are shown, the creation row is hidden.
                this.view.setVisibility(View.GONE);
            }
            // Every subscriber registered at post time has already received the event; removing it
            // only stops later registrations from getting it.
            EventBus.getDefault().removeStickyEvent(event);
        }

        @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
        public void onHideDeleteButton(HideUserDeleteButtonEvent event) {
            if (this.user != null) {
                this.mProfileDeleteButton.setVisibility(View.GONE);
                // Calls the outer adapter's refreshList, which reloads users and redraws; this
                // runs once for every user row that receives the event.
                refreshList();
            } else if (this.view != null) {
                this.view.setVisibility(View.VISIBLE);
            }
            EventBus.getDefault().removeStickyEvent(event);
        }

        public void initCreationItem() {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The creation layout never assigns user, so the event handlers treat this holder as
            // the creation row.
            this.view = inflater.inflate(R.layout.new_user_item, null);
            this.mName = view.findViewById(R.id.add_new);
            this.mAddProfile = view.findViewById(R.id.add_affiliate);
        }

        public View getView() {
            return this.view;
        }
    }
}
