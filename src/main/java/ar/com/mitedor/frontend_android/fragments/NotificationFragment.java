/*
 * Shows the active user's notifications in a list, reloading them from the server on each resume
 * and when a sticky active-user change event arrives after registration in onStart. A load runs
 * only when the host reports this fragment as its active one. It counts the unread entries, pushes
 * that count to the host's badge, fills the adapter and toggles an empty-list message. The adapter
 * reports selection changes through setDeleteButtonVisibility, whose button builds a batch delete
 * request and holds it until the user confirms in a dialog. The shared requested flag keeps a
 * confirmed delete from being sent twice and is cleared when a request finishes or the fragment
 * stops.
 */
package ar.com.mitedor.frontend_android.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ar.com.mitedor.frontend_android.R;
import ar.com.mitedor.frontend_android.activities.menu.MainMenuActivity;
import ar.com.mitedor.frontend_android.adapters.NotificationAdapter;
import ar.com.mitedor.frontend_android.entities.Notification;
import ar.com.mitedor.frontend_android.events.ActiveUserChangeEvent;
import ar.com.mitedor.frontend_android.services.retrofit.RetrofitClient;
import ar.com.mitedor.frontend_android.services.retrofit.MitedorRequestObject;
import ar.com.mitedor.frontend_android.services.retrofit.dto.HomeResponseDto;
import ar.com.mitedor.frontend_android.services.retrofit.dto.NotificationBatchDeleteRequestDto;
import ar.com.mitedor.frontend_android.services.retrofit.dto.NotificationBatchDeleteResponseDto;
import ar.com.mitedor.frontend_android.services.retrofit.service.NotificationService;
import ar.com.mitedor.frontend_android.views.DividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NotificationFragment extends BaseFragment implements NotificationAdapter.NotificationAdapterListener {

    private Context mContext;
    private MainMenuActivity parent;
    private RecyclerView mNotificationList;
    private ProgressDialog mProgress;
    private TextView mEmptyListInfo;
    private ImageView mBackButton;
    private ImageView mDeleteNotificationsButton;
    private RecyclerView.LayoutManager layoutManager;
    private NotificationAdapter adapter;
    /**
     * While true, getNotificationList skips loading and the confirm button does nothing. It is set
     * only on a confirmed delete and reset by either request callback or onStop; the boxed Boolean
     * is unboxed when passed to setDeleteButtonVisibility.
     */
    private Boolean requested = false;
    /**
     * Recomputed from zero on each successful load; for example, five notifications with three
     * unread give 3, which goes to the host badge.
     */
    private int unreadNotificationsCount;

    /**
     * The parent is kept only in a field, which onCreate fills from the host when the system
     * recreated the fragment. The load and delete paths use it to check the active fragment, show
     * progress and update the unread badge.
     */
    public static NotificationFragment newInstance(MainMenuActivity parent) {
        NotificationFragment notificationFragment = new NotificationFragment();
        notificationFragment.parent = parent;
        return notificationFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any host other than MainMenuActivity would throw ClassCastException on this cast.
        if (parent == null) {
            parent = (MainMenuActivity) getActivity();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_notification, container, false);
        createControls(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Once the view exists, the host hides its toolbar; this layout supplies its own back and
        // delete icons.
        super.onViewCreated(view, savedInstanceState);
        ((MainMenuActivity)getActivity()).hideToolbarInNotificationsFragment();
    }

    /**
     * Home data pushed through BaseFragment is ignored on this screen.
     */
    @Override
    public void loadHomeDetails(HomeResponseDto home) {
    }

    /**
     * Binds the views and sets this fragment as the adapter's listener, so selection changes come
     * back through setDeleteButtonVisibility. It must run before any load, because onSuccess
     * writes into adapter and mEmptyListInfo.
     */
    public void createControls(View view){

        mBackButton = view.findViewById(R.id.back_button);
        mContext = getActivity().getBaseContext();
        mNotificationList = view.findViewById(R.id.notif_recycler);
        mEmptyListInfo = view.findViewById(R.id.empty_list_message);
        mDeleteNotificationsButton = view.findViewById(R.id.deleteIcon);

        mNotificationList.setLayoutManager(new LinearLayoutManager(getContext()));
        RecyclerView.ItemDecoration itemDecoration = new DividerItemDecoration(mNotificationList.getContext(), null, false, false);
        layoutManager = new LinearLayoutManager(view.getContext());
        mNotificationList.setLayoutManager(layoutManager);
        adapter = new NotificationAdapter(this);
        mNotificationList.setAdapter(adapter);

        // Loads show progress through parent.showProgress; this dialog is only cancelled in onStop
        // and onDetach.
        mProgress = new ProgressDialog(getActivity());

        // The back icon delegates to the activity's own back handling.
        mBackButton.setOnClickListener(v -> getActivity().onBackPressed());
    }

    /**
     * Because the subscription is sticky, an event posted before registration in onStart is
     * delivered when the fragment registers. Removing it afterwards keeps that same event from
     * reloading the list again at the next onStart.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onActiveUserChange(ActiveUserChangeEvent event){
        getNotificationList();
        EventBus.getDefault().removeStickyEvent(event);
    }

    private void getNotificationList(){

        // An event or resume that arrives while another fragment is active neither loads the list
        // nor changes the badge.
        if (parent.getActiveFragment() == this){

            if(!requested){
                parent.showProgress(true);
                NotificationService service = RetrofitClient.getRetrofitInstance(getActivity()).buildService(NotificationService.class);
                new MitedorRequestObject<List<Notification>>(service.getNotificationList()) {
                    @Override
                    protected void onSuccess(List<Notification> result) {

                        // Reset before counting, so the badge reflects only this response and not
                        // earlier loads.
                        unreadNotificationsCount = 0;

                        for (Notification n : result) {
                            if (n.isUnread())
                                unreadNotificationsCount++;
                            requested = false;
                        }
                        parent.setNewNotificationCount(unreadNotificationsCount);

                        // The raw cast assumes the service hands back an ArrayList; any other List
                        // type would throw ClassCastException.
                        adapter.setData((ArrayList) result);

                        // The empty message shows only when zero notifications came back.
                        mEmptyListInfo.setVisibility(result.isEmpty() ? View.VISIBLE : View.GONE);

                        parent.showProgress(false);
                    }

                    @Override
                    protected void onError(String error) {
                        requested = false;
                        parent.showProgress(false);
                        // The toast is shown only while attached, since getActivity returns null
                        // once the fragment is detached.
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
                        }
                    }
                }.execute();
            }
        }
    }

    /**
     * Builds the request from the adapter's selection but does not send it; openConfirmDialog
     * executes it only when the user confirms. On success, the items of this same list object are
     * removed from the adapter.
     */
    private void deleteNotifications(){

        ArrayList<Notification> notificationList = adapter.getmNotificationsToDelete();
        ArrayList<String> notificationIds = new ArrayList<>();

        for (Notification notification : notificationList) {
            // IDs are sent as strings, so an id of 42 goes out as "42".
            notificationIds.add(String.valueOf(notification.getNotificationId()));
        }

        NotificationBatchDeleteRequestDto notifications = new NotificationBatchDeleteRequestDto();
        notifications.setNotifications(notificationIds);

        NotificationService service = RetrofitClient.getRetrofitInstance(getActivity()).buildService(NotificationService.class);

        MitedorRequestObject<NotificationBatchDeleteResponseDto> req = new MitedorRequestObject<NotificationBatchDeleteResponseDto>(service.deleteNotifications(notifications)) {
            @Override
            protected void onSuccess(NotificationBatchDeleteResponseDto result) {
                requested = false;
                // Passing the just-cleared flag hides the delete button before the deleted rows
                // are removed and the list leaves selection mode.
                setDeleteButtonVisibility(requested);
                adapter.removeDeletedItems(notificationList);
                adapter.setListOnNormalMode();
                if (getActivity() != null) {
                    Toast.makeText(parent, getString(R.string.notifications_deleted), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            protected void onError(String error) {
                // On failure, the list and its selection are left unchanged, so the user can try
                // again.
                requested = false;
                if (getActivity() != null) {
                    Toast.makeText(parent, getString(R.string.notification_deleted_error), Toast.LENGTH_SHORT).show();
                }
            }
        };

        openConfirmDialog(notificationList, req);
    }

    /**
     * The dialog uses a custom layout with its own confirm and cancel text views, so each is wired
     * here and must dismiss the dialog itself.
     */
    private void openConfirmDialog(ArrayList<Notification> notificationList, MitedorRequestObject req) {

            LayoutInflater li = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View promptsView = li.inflate(R.layout.confirmation_dialog, null);

        TextView text = promptsView.findViewById(R.id.dialogText);

            // One selected item gets the singular wording; otherwise the count is inlined, so 3
            // selected reads as a question about 3 notifications.
            if (notificationList.size() == 1) {
                text.setText("¿Desea eliminar esta notificación?");
            } else {
                text.setText("¿Desea eliminar estas " + notificationList.size() + " notificaciones?");
            }

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
            alertDialogBuilder.setView(promptsView);

            final AlertDialog alertDialog = alertDialogBuilder.create();

            TextView confirm = promptsView.findViewById(R.id.confirm);
            confirm.setOnClickListener(v -> {
                // Setting requested before execute means a second tap, or a second dialog, cannot
                // resend the request until a callback clears the flag.
                if (!requested) {
                    requested = true;
                    req.execute();
                    alertDialog.dismiss();
                }

            });

            TextView cancel = promptsView.findViewById(R.id.cancel);
            cancel.setOnClickListener(v -> alertDialog.dismiss());

            alertDialog.show();
    }

    /**
     * Called by the adapter and after a successful delete. The click listener is set again on
     * every call, replacing the previous one.
     */
    @Override
    public void setDeleteButtonVisibility(Boolean visibility) {
        mDeleteNotificationsButton.setVisibility(visibility ? View.VISIBLE : View.GONE);
        mDeleteNotificationsButton.setOnClickListener(v -> deleteNotifications());
    }

    //Lifecycle--------------------------------------------------------------------------------------

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cancels the dialog if it is still showing; mProgress exists only if createControls has
        // run.
        mProgress.cancel();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here delivers any pending sticky ActiveUserChangeEvent at once.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        // Clears requested so the next resume can load, even if a pending request's callback has
        // not run yet.
        requested = false;
        mProgress.cancel();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume; the active-fragment and requested checks decide whether a
        // request is actually sent.
        getNotificationList();
    }

}
