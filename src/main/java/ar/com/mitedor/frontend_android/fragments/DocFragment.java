/*
 * Documentation page inside MainMenuActivity: two tappable frames open the clinic history and
 * prescription screens, and two labels show photo counts read from UserManagerSingleton. The
 * counts are refreshed when the view is created, on every resume, and when a sticky
 * ActiveUserChangeEvent arrives while the fragment is registered on the EventBus between onStart
 * and onStop. onAttach posts a sticky NoDocumentationPermissionEvent when the selected user cannot
 * upload documents. It also requires the host to implement OnFragmentInteractionListener.
 */
package ar.com.mitedor.frontend_android.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import ar.com.mitedor.frontend_android.R;
import ar.com.mitedor.frontend_android.activities.documentation.ClinicHistoryActivity;
import ar.com.mitedor.frontend_android.activities.documentation.PrescriptionActivity;
import ar.com.mitedor.frontend_android.activities.menu.MainMenuActivity;
import ar.com.mitedor.frontend_android.events.ActiveUserChangeEvent;
import ar.com.mitedor.frontend_android.events.NoDocumentationPermissionEvent;
import ar.com.mitedor.frontend_android.services.retrofit.dto.HomeResponseDto;
import ar.com.mitedor.frontend_android.utils.UserManagerSingleton;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Documentation screen with access to the clinic history and the prescriptions.
 * Activities that contain this fragment must implement
 * {@link OnFragmentInteractionListener}.
 * Use the {@link DocFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class DocFragment extends BaseFragment {

    private FrameLayout mFrameHistory;
    private FrameLayout mFramePrescription;
    private TextView mPrescriptionCount, mOtherStudiesCount;

    /**
     * Set in onAttach and cleared in onDetach; onButtonPressed forwards only while it is non-null.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Set only through newInstance; an instance created through the empty constructor keeps it
     * null.
     */
    private MainMenuActivity parent;

    /**
     * Rebuilt on every user change event, holding the new user's getSapId value under the key
     * "mSapId".
     */
    private Bundle bundle;

    private final int CLINIC_HISTORY_CODE = 1;
    private final int PRESCRIPTION_CODE = 2;

    public DocFragment() {
        // Required empty public constructor
    }

    public static DocFragment newInstance(MainMenuActivity activity) {
        DocFragment fragment = new DocFragment();
        fragment.parent = activity;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_doc, container, false);
        mFrameHistory = view.findViewById(R.id.frame_history);
        mFramePrescription = view.findViewById(R.id.frame_prescription);
        mPrescriptionCount = view.findViewById(R.id.prescription_count);
        mOtherStudiesCount = view.findViewById(R.id.other_studies_count);

        // Both calls need the views found just above; loadHomeDetails would fail on null TextViews
        // if called earlier.
        setOnclickActions();
        loadHomeDetails();

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((MainMenuActivity) getActivity()).showToolbarInOtherFragments();
    }

    private void setOnclickActions() {
        mFrameHistory.setOnClickListener(view -> {
            startActivity(new Intent(getActivity(), ClinicHistoryActivity.class));
        });

        mFramePrescription.setOnClickListener(view -> {
            startActivity(new Intent(getActivity(), PrescriptionActivity.class));
        });
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * Being sticky, an event posted before registration is still delivered when onStart registers.
     * Removing it afterwards keeps the same change from being delivered again on the next
     * registration. MAIN mode runs it on the main thread, where the TextViews may be updated.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onActiveUserChange(ActiveUserChangeEvent event) {
        this.bundle = new Bundle();
        this.bundle.putString("mSapId", event.getUser().getSapId());
        loadHomeDetails();
        EventBus.getDefault().removeStickyEvent(event);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration here and unregistration in onStop keep events arriving only while the
        // fragment is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Posted as sticky so that a subscriber registering after this point still receives the
        // missing permission notice.
        if(!UserManagerSingleton.getInstance().getSelectedUser().getCanUploadDocs()) {
             EventBus.getDefault().postSticky(new NoDocumentationPermissionEvent());
        }

        // A host without the listener interface makes attach fail with a RuntimeException naming
        // the context.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * The base class's dto variant does nothing here; this page takes its counts from the
     * singleton instead.
     */
    @Override
    public void loadHomeDetails(HomeResponseDto dto) { }

    /**
     * Singular only for exactly one: 1 gives "1 foto", while 0 or 3 give "0 fotos" and "3 fotos".
     * Prescriptions and other studies use the same rule.
     */
    public void loadHomeDetails() {
        int count = UserManagerSingleton.getInstance().getPrescriptionsCount();
        if(count == 1) {
            mPrescriptionCount.setText(count+ " foto");
        } else {
            mPrescriptionCount.setText(count+ " fotos");
        }

        count = UserManagerSingleton.getInstance().getOtherStudiesCount();
        if(count == 1) {
            mOtherStudiesCount.setText(count+ " foto");
        } else {
            mOtherStudiesCount.setText(count+ " fotos");
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing on resume picks up counts that changed while another screen, such as the ones
        // opened from this page, was in front.
        loadHomeDetails();
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
