/*
 * Shows notifications in a list where a tap opens the detail and a long press starts a
 * multi-select mode for deletion. Selection state lives in several places that move together: the
 * adapter's deletingMode flag, the selectedItems count and the mNotificationsToDelete list, plus
 * each Notification's own selectedForDelete and onDeletingMode flags. Rows read that state each
 * time they are bound, so every mode change calls notifyDataSetChanged to redraw all rows. The
 * hosting screen learns of mode changes through the listener. removeDeletedItems drops the given
 * rows and resets the selection.
 */
package ar.com.mitedor.frontend_android.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import ar.com.mitedor.frontend_android.R;
import ar.com.mitedor.frontend_android.activities.menu.MainMenuActivity;
import ar.com.mitedor.frontend_android.entities.Notification;
import ar.com.mitedor.frontend_android.fragments.NotificationDetailFragment;
import ar.com.mitedor.frontend_android.services.retrofit.RetrofitClient;
import ar.com.mitedor.frontend_android.services.retrofit.MitedorRequestObject;
import ar.com.mitedor.frontend_android.services.retrofit.service.NotificationService;
import ar.com.mitedor.frontend_android.utils.UnitUtils;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Iterator;

public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.ViewHolder> {

    /**
     * Backing list; setData stores the caller's list itself rather than a copy.
     */
    private ArrayList<Notification> mData = new ArrayList<>();
    /**
     * Taken from the parent in onCreateViewHolder, so it is null until the first row is created.
     * Row colors, the selector drawable, the detail request and the activity cast all use it.
     */
    private Context mContext;
    /**
     * True while rows show delete selectors. It stays null until a ViewHolder constructor or one
     * of the mode setters assigns it.
     */
    private Boolean deletingMode;
    private NotificationAdapterListener listener;
    /**
     * Every holder created so far, appended in onCreateViewHolder.
     */
    private ArrayList<ViewHolder> mViews = new ArrayList<>();
    /**
     * Number of rows currently marked for deletion. The long-click and click handlers move it in
     * step with mNotificationsToDelete, and removeDeletedItems resets it to 0.
     */
    private Integer selectedItems = 0;
    private ArrayList<Notification> mNotificationsToDelete = new ArrayList<>();

    /**
     * The listener is called on every mode change, so it must be non-null before any long press or
     * final unselect.
     */
    public NotificationAdapter(NotificationAdapterListener mListener) {
        this.listener = mListener;
    }

    /**
     * Implemented by the hosting screen to show the delete button in deleting mode and hide it on
     * leaving that mode.
     */
    public interface NotificationAdapterListener {

        void setDeleteButtonVisibility(Boolean visibility);

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Cached here because onBindViewHolder and the holder callbacks need a Context, and the
        // constructor receives none.
        mContext = parent.getContext();
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_notification, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        mViews.add(viewHolder);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.setNotification(mData.get(position));
        // Set alternate color for background of items.
        if (position % 2 == 0) {
            // Even positions are white and odd ones gray, e.g. rows 0, 1, 2 are white, gray,
            // white.
            holder.itemView.setBackgroundColor(Color.parseColor("#FFFFFF"));
        } else {
            holder.itemView.setBackgroundColor(mContext.getResources().getColor(R.color.gray_background));
        }
    }

    /**
     * Enters deleting mode and redraws the rows so setNotification shows the selector on each one.
     * A long press calls it before the pressed row is marked, so the long-click handler selects
     * that row directly.
     */
    private void setListOnDeletingMode() {
        deletingMode = true;
        listener.setDeleteButtonVisibility(deletingMode);
        notifyDataSetChanged();
    }

    /**
     * Leaves deleting mode. It first clears each notification's onDeletingMode flag, because
     * setNotification would otherwise keep showing that row's selector, then redraws every row
     * with the selector hidden. handleNotificationClick calls it when the last selection is
     * removed.
     */
    public void setListOnNormalMode() {
        deletingMode = false;
        listener.setDeleteButtonVisibility(deletingMode);
        for (Notification notificationToDelete:mData) {
            notificationToDelete.setOnDeletingMode(deletingMode);
        }
        notifyDataSetChanged();
    }

    /**
     * Returns the adapter's own list, not a copy, so the caller sees selection changes as they
     * happen.
     */
    public ArrayList<Notification> getmNotificationsToDelete() {
        return mNotificationsToDelete;
    }

    /**
     * Drops from mData every notification whose id equals the id of any entry in
     * notificationsToDelete. It removes through the iterator, so changing the list during the walk
     * does not throw ConcurrentModificationException. For example, ids [4, 7, 9] with [7] given
     * leave [4, 9]. The selection count and list are then reset and every row redrawn.
     */
    public void removeDeletedItems(ArrayList<Notification> notificationsToDelete) {
        Iterator<Notification> it = mData.iterator();
        while(it.hasNext()) {
            Notification notificationToEvaluate = it.next();
            for (Notification notificationToDelete : notificationsToDelete) {
                if (notificationToEvaluate.getNotificationId().equals(notificationToDelete.getNotificationId())) {
                    it.remove();     // Remove item of container with iterator.
                }
            }
        }
        selectedItems = 0;  // Restart count.
        mNotificationsToDelete.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * Stores the given list itself, not a copy, and redraws all rows.
     */
    public void setData(ArrayList<Notification> data) {
        mData = data;
        notifyDataSetChanged();
    }

    /**
     * Holds one notification row. As an inner class it reads and updates the adapter's selection
     * fields directly.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        private TextView mDateText;
        private TextView mNewText;
        private TextView mTitleNotif;
        private TextView mMessageNotif;
        private TextView mIdNotif;
        private ImageView mDeleteSelector;
        private Notification notification;
        /**
         * Set while a detail request for this row is in flight, so extra taps send nothing until
         * onSuccess or onError clears it.
         */
        private Boolean requested = false;

        public ViewHolder(View itemView) {
            super(itemView);
            // Keeps RecyclerView from reusing this holder for another position.
            setIsRecyclable(false);

            mDateText = itemView.findViewById(R.id.textOrDate);
            mNewText = itemView.findViewById(R.id.text_new);
            mTitleNotif = itemView.findViewById(R.id.title_notif);
            mMessageNotif = itemView.findViewById(R.id.message_notif);
            mIdNotif = itemView.findViewById(R.id.id_notif);
            mDeleteSelector = itemView.findViewById(R.id.selectItemIcon);
            // A new holder turns the mode on when some row is already selected; for example,
            // selectedItems 2 gives true. This also gives deletingMode its first non-null value
            // before the listeners unbox it.
            deletingMode = selectedItems > 0;
        }

        public void setNotification(Notification m_notification) {
            notification = m_notification;

            // Set view paddings.
            Resources r = itemView.getContext().getResources();
            // Paddings are converted from dp to pixels for the device's density.
            int paddingTop30 = UnitUtils.dpToPx(r, 30);
            int paddingBottom18 = UnitUtils.dpToPx(r, 18);
            int paddingLeft16 = UnitUtils.dpToPx(r, 16);
            // The first row gets 30dp top padding instead of 18dp. indexOf finds the first entry
            // equal to this notification.
            if (mData.indexOf(notification) == 0) {
                itemView.setPadding(paddingLeft16, paddingTop30, paddingLeft16, paddingBottom18);
            } else {
                itemView.setPadding(paddingLeft16, paddingBottom18, paddingLeft16, paddingBottom18);
            }

            mDateText.setText(notification.getDate());

            if (notification.isUnread()) {
                mNewText.setVisibility(View.VISIBLE);
            } else {
                mNewText.setVisibility(View.GONE);
            }

            mTitleNotif.setText(notification.getTitle());
            mMessageNotif.setText(notification.getMessage());
            mIdNotif.setText(String.valueOf(notification.getNotificationId()));

            // Opens the notification detail, or toggles its selection while in "deleteMode".
            itemView.setOnClickListener(view -> {
                handleNotificationClick(notification);
            });

            // This listener allows user to enter a "deleteMode" on this screen.
            itemView.setOnLongClickListener(view -> {
                // Only a long press outside deleting mode enters the mode. Later long presses are
                // consumed and do nothing, and selection then goes through taps.
                if (!deletingMode) {
                    // The mode is switched on and the rows redrawn before this row is marked. The
                    // direct selector calls below show the selection at once, and the
                    // notification's flag keeps it on later binds.
                    setListOnDeletingMode();
                    mDeleteSelector.setVisibility(View.VISIBLE);
                    mDeleteSelector.setSelected(true);
                    notification.setSelectedForDelete(true);
                    selectedItems++;
                    mNotificationsToDelete.add(notification);
                }
                // Returning true consumes the long press, so the click listener does not also fire
                // on release.
                return true;
            });

            // If user entered "deleteMode", show selector control to every notification.
            if (notification.getOnDeletingMode() || deletingMode) {
                // The selector shows when the adapter is in deleting mode or this notification
                // still carries its own onDeletingMode flag. Its selected state comes from the
                // notification, so it survives redraws.
                mDeleteSelector.setVisibility(View.VISIBLE);
                mDeleteSelector.setImageDrawable(mContext.getResources().getDrawable(R.drawable.item_delete_selector));
                mDeleteSelector.setSelected(notification.getSelectedForDelete());
            } else {
                mDeleteSelector.setVisibility(View.GONE);
            }
        }

        /**
         * Requests the full notification by its id and, on success, opens the detail fragment with
         * the server's response.
         */
        private void getNotificationDetails() {
            // This is to avoid sending multiple requests when
            // the user clicks multiple times on a notification.
            if (!this.requested) {
                this.requested = true;
                NotificationService service = RetrofitClient.getRetrofitInstance(mContext).buildService(NotificationService.class);

                // Only the id is sent. The object received in onSuccess, not the row's own
                // notification, is what gets passed on.
                new MitedorRequestObject<Notification>(service.getNotificationDetails(notification.getNotificationId())){
                    @Override
                    protected void onSuccess(Notification notification) {
                        // Send notification object as json to notification detail fragment.
                        Gson gson = new Gson();
                        NotificationDetailFragment notificationDetailFragment = new NotificationDetailFragment();
                        Bundle args = new Bundle();
                        // The fragment receives the notification as a JSON string under the key
                        // "notification".
                        String notificationJson = gson.toJson(notification);
                        args.putString("notification", notificationJson);
                        notificationDetailFragment.setArguments(args);
                        // Cleared before navigating so the row can send a new request later. The
                        // next call casts mContext, so the row's context must be a
                        // MainMenuActivity, or a ClassCastException is thrown.
                        requested = false;
                        // Change Fragment.
                        ((MainMenuActivity)mContext).changeFragment(notificationDetailFragment, R.id.active_fragment, true);
                    }

                    @Override
                    protected void onError(String errorMessage) {
                        // Cleared so a later tap can retry. The server's message is shown as a
                        // short toast.
                        requested = false;
                        Toast.makeText(mContext, errorMessage, Toast.LENGTH_SHORT).show();
                    }
                }.execute();
            }
        }

        /**
         * In deleting mode a tap toggles this row's selection and keeps selectedItems and
         * mNotificationsToDelete in step. Otherwise it opens the detail.
         */
        private void handleNotificationClick(Notification clickedNotification) {
            if (deletingMode || clickedNotification.getOnDeletingMode()) {
                if (!clickedNotification.getSelectedForDelete()) {
                    mDeleteSelector.setSelected(true);
                    clickedNotification.setSelectedForDelete(true);
                    mNotificationsToDelete.add(clickedNotification);
                    selectedItems++;
                } else {
                    mDeleteSelector.setSelected(false);
                    clickedNotification.setSelectedForDelete(false);
                    mNotificationsToDelete.remove(clickedNotification);
                    // Example: with two rows selected, unselecting one leaves 1 and the mode stays
                    // on; unselecting the other reaches 0 and the list returns to normal mode.
                    selectedItems--;
                    // When all selected items are unselected, hide selector in every notification and
                    // hide delete button in activity, then, set adapter in normal mode.
                    if (selectedItems == 0) {
                        setListOnNormalMode();
                    }
                }
            } else {
                getNotificationDetails();
            }
        }
    }

}
