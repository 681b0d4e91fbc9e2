/*
 * Lists the users held by UserManagerSingleton, showing each one's first name, document number and
 * avatar. Tapping the picture, name or document reports that user to the owning activity through
 * UserListCallback. The delete button posts a sticky UnrelateUserRequestEvent on EventBus. The
 * list is read from the singleton at construction and in refreshList, and an ActiveUserChangeEvent
 * delivered through EventBus redraws the rows.
 */
package ar.com.mitedor.frontend_android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import ar.com.mitedor.frontend_android.R;
import ar.com.mitedor.frontend_android.activities.UserListCallback;
import ar.com.mitedor.frontend_android.activities.menu.MainMenuActivity;
import ar.com.mitedor.frontend_android.entities.User;
import ar.com.mitedor.frontend_android.events.ActiveUserChangeEvent;
import ar.com.mitedor.frontend_android.events.UnrelateUserRequestEvent;
import ar.com.mitedor.frontend_android.utils.UserManagerSingleton;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UserAdapter extends RecyclerView.Adapter<UserAdapter.UserViewHolder> {

    private Context mContext;
    /**
     * The same activity passed as context; MainMenuActivity must implement UserListCallback for
     * this assignment to compile.
     */
    private UserListCallback callback;
    private ArrayList<User> userList;

    public UserAdapter(MainMenuActivity mainMenuActivity) {
        mContext = mainMenuActivity;
        callback = mainMenuActivity;
        userList =  UserManagerSingleton.getInstance().getUsers();
    }

    @NonNull
    @Override
    public UserViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated without a parent, so the explicit params make each row fill the list width.
        View itemView = LayoutInflater.from(mContext).inflate(R.layout.item_user, null);
        itemView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        return new UserViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull UserViewHolder holder, int position) {
        holder.bindUser(userList.get(position));
        // The first user gets no delete button. Both branches set visibility because a bound
        // holder may be reused for another position.
        if (position == 0) {
            holder.mDeleteButton.setVisibility(View.GONE);
        } else {
            holder.mDeleteButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Takes whatever list the singleton returns now and redraws every row.
     */
    public void refreshList() {
        userList =  UserManagerSingleton.getInstance().getUsers();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return  userList != null ? userList.size(): 0;
    }

    /**
     * EventBus calls this on the main thread while the adapter is registered. As a sticky
     * subscriber it also receives an event posted before registration. Removing the sticky event
     * afterwards keeps it from being delivered again on later registrations.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onUserChange(ActiveUserChangeEvent activeUserChangeEvent) {
        notifyDataSetChanged();
        EventBus.getDefault().removeStickyEvent(activeUserChangeEvent);
    }

    class UserViewHolder extends RecyclerView.ViewHolder {

        private View view;
        private TextView mName;
        private ImageView mProfilePicture;
        private TextView mIdentification;
        private User user;
        private AppCompatImageView mDeleteButton;

        public UserViewHolder(@NonNull View itemView) {
            super(itemView);

            this.view = itemView;
            mName = view.findViewById(R.id.name);
            mProfilePicture = view.findViewById(R.id.profile_picture);
            mIdentification = view.findViewById(R.id.identification);
            mDeleteButton = view.findViewById(R.id.delete_button);
        }

        public void bindUser(User user) {
            this.user = user;
            mName.setText(this.user.getFirstName());
            // Shows the document number after a "DNI " prefix, so 123 is shown as "DNI 123".
            mIdentification.setText(String.format("DNI %s", this.user.getDocumentNumber()));
            setProfilePicture();
            // Listeners are reassigned on every bind and read this.user when clicked, so they act
            // on the user the row currently shows. The event is posted sticky, so a subscriber
            // registered later still receives it.
            mDeleteButton.setOnClickListener(view -> EventBus.getDefault().postSticky(new UnrelateUserRequestEvent(this.user)));
            View.OnClickListener goToUserListener = (view) -> callback.onUserSelected(this.user);
            mProfilePicture.setOnClickListener(goToUserListener);
            mName.setOnClickListener(goToUserListener);
            mIdentification.setOnClickListener(goToUserListener);
        }

        private void setProfilePicture() {
            // Avatar codes not listed here, or none, leave the current image unchanged.
            if (user.getAvatarCode() == null) {
                return;
            }
            switch (user.getAvatarCode()) {
                case BOY:
                    mProfilePicture.setImageResource(R.drawable.ic_profile_boy);
                    break;
                case GIRL:
                    mProfilePicture.setImageResource(R.drawable.ic_profile_girl);
                    break;
                case MAN:
                    mProfilePicture.setImageResource(R.drawable.ic_profile_man);
                    break;
                case WOMAN:
                    mProfilePicture.setImageResource(R.drawable.ic_profile_woman);
                    break;
                default:
                    break;
            }
        }
    }
}
