/*
 * Main menu screen whose tiles each call a navigation method on the hosting MainMenuActivity. The
 * documents tile is visible and clickable only when the selected user can upload documents.
 * showDocFrame re-applies that rule when the view is built, on every resume, and when a sticky
 * ActiveUserChangeEvent arrives. Each resume also asks the host for home info, and loadHomeDetails
 * applies the pending-coordination flag to the order tile colours and the unread count to the
 * notification badge. EventBus registration lasts from onStart to onStop.
 */
package ar.com.mitedor.frontend_android.fragments;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import ar.com.mitedor.frontend_android.R;
import ar.com.mitedor.frontend_android.activities.menu.MainMenuActivity;
import ar.com.mitedor.frontend_android.events.ActiveUserChangeEvent;
import ar.com.mitedor.frontend_android.services.retrofit.dto.HomeResponseDto;
import ar.com.mitedor.frontend_android.utils.NetworkCacheSingleton;
import ar.com.mitedor.frontend_android.utils.UserManagerSingleton;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Use the {@link MenuFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class MenuFragment extends BaseFragment {

    private ConstraintLayout mLinearOrder;
    private TextView mOrderFrameLabel;
    private ImageView mOrderFrameIcon;
    private ConstraintLayout mLinearTraces;
    private ConstraintLayout mFrameNotif;
    private ConstraintLayout mFrameRequests;
    private RelativeLayout mNotificationCountLayout;
    private RelativeLayout mQueryCountLayout;
    private TextView mNotificationCount;
    private TextView mQueryCount;
    private ConstraintLayout mLinearFaqs;
    private ConstraintLayout mLinearDoc;
    private OnFragmentInteractionListener mListener;
    /**
     * Assigned by newInstance, or from the host in onCreate when the system recreated the
     * fragment. All tile click handlers call it.
     */
    private MainMenuActivity parent;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment MenuFragment.
     */
    public static MenuFragment newInstance(MainMenuActivity parent) {
        var fragment = new MenuFragment();
        fragment.parent = parent;

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (parent == null) {
            // The cast throws ClassCastException if the fragment is hosted by any other activity.
            parent = (MainMenuActivity) getActivity();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        var layout = inflater.inflate(R.layout.fragment_menu, container, false);

        mLinearOrder = layout.findViewById(R.id.linear_order);
        mLinearFaqs = layout.findViewById(R.id.linear_faqs);
        mOrderFrameLabel = layout.findViewById(R.id.order_frame_label);
        mOrderFrameIcon = layout.findViewById(R.id.order_image);
        mLinearDoc = layout.findViewById(R.id.linear_doc);
        mFrameNotif = layout.findViewById(R.id.frame_notification);
        mFrameRequests = layout.findViewById(R.id.linear_requests);
        mLinearTraces = layout.findViewById(R.id.linear_traces);
        mNotificationCountLayout = layout.findViewById(R.id.notification_count_layout);
        mNotificationCount = layout.findViewById(R.id.notification_count);

        // mLinearDoc is assigned just above, so the null guard inside showDocFrame passes here.
        showDocFrame();
        // getSelectedUser must return a user at this point, because its result is dereferenced
        // directly.
        if (UserManagerSingleton.getInstance().getSelectedUser().getCanUploadDocs()) {
            mLinearDoc.setVisibility(View.VISIBLE);
            mLinearDoc.setOnClickListener(v -> parent.goToDocFragment());
        } else {
            mLinearDoc.setVisibility(View.GONE);
            mLinearDoc.setOnClickListener(null);
        }

        // Every tile click goes through parent, which newInstance or onCreate has set before the
        // view is created.
        mLinearOrder.setOnClickListener(v -> parent.goToOrderFragment());

        mFrameNotif.setOnClickListener(v -> parent.goToNotifFragment());

        mFrameRequests.setOnClickListener(v -> parent.goToQueriesOutbound());

        mLinearTraces.setOnClickListener(v -> parent.goToTracesFragment());

        mLinearFaqs.setOnClickListener(v -> parent.goToFAQFragment());

        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((MainMenuActivity) getActivity()).showToolbarInMenuFragment();
    }

    /**
     * Sticky delivery hands over the latest event even if it was posted before registration in
     * onStart. MAIN mode runs this on the UI thread, so views can be changed here. Removing the
     * sticky event afterwards means each change is handled once and is not delivered again at the
     * next registration.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onUserChange(ActiveUserChangeEvent message) {
        showDocFrame();
        EventBus.getDefault().removeStickyEvent(message);
    }

    public void showDocFrame() {
        // Does nothing until onCreateView has assigned mLinearDoc; in that case the tile is set
        // when the view is built.
        if (mLinearDoc != null) {
            if (UserManagerSingleton.getInstance().getSelectedUser().getCanUploadDocs()) {
                mLinearDoc.setVisibility(View.VISIBLE);
                mLinearDoc.setOnClickListener(view -> parent.goToDocFragment());
            } else {
                mLinearDoc.setVisibility(View.GONE);
                mLinearDoc.setOnClickListener(null);
            }
        }
    }

    /**
     * Shows the badge only for positive counts and caps its text. 7 shows "7", 99 shows "99", and
     * 100 or 250 show "99+". A count of 0 or below hides the badge. A null count throws on
     * unboxing.
     */
    private void setNotificationCount(Integer notificationCount) {
        if (notificationCount > 0) {
            String txtCount;
            if (notificationCount >= 100)
                txtCount = "99+";
            else
                txtCount = notificationCount.toString();

            mNotificationCount.setText(txtCount);
            mNotificationCountLayout.setVisibility(View.VISIBLE);
        } else {
            mNotificationCountLayout.setVisibility(View.GONE);
        }
    }

    private void setOrderFrameColor(Boolean activeColor) {
        // Only a true flag recolours the tile background, label and icon. false leaves the current
        // colours, so once the tile is coloured it stays coloured for the life of this view.
        if (activeColor) {
            mLinearOrder.setBackgroundColor(Color.parseColor("#FF016991"));
            mOrderFrameLabel.setTextColor(Color.parseColor("#FFFFFFFF"));
            mOrderFrameIcon.setColorFilter(Color.parseColor("#FFFFFFFF"));
        }
    }

    /**
     * Forwards the URI only when a listener is set; onDetach clears it.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void loadHomeDetails(HomeResponseDto home) {
        setOrderFrameColor(home.getPendingCoordination());
        setNotificationCount(home.getUnreadNotifications());
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels queued requests tagged with this fragment, then drops the EventBus registration.
        NetworkCacheSingleton.getQueue(getActivity()).cancelAll(this);
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-checks the documents tile each time the screen resumes, then asks the host to fetch
        // home info.
        showDocFrame();
        ((MainMenuActivity) getActivity()).getHomeInfo();
    }

    /**
     * Callback target for onButtonPressed; URIs reach a host only through mListener.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

}
