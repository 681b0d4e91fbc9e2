/*
 * Shows the selected user's avatar with a continue button that opens ProfileFragment for that
 * user. onCreate reads the selected user once from UserManagerSingleton; onCreateView binds the
 * views, then sets the picture and attaches the listener, in that order, since the last two use
 * the bound views. The host must be a MainMenuActivity that also implements Navigation, and it is
 * told to hide its toolbar once the view exists.
 */
package ar.com.mitedor.frontend_android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.widget.AppCompatImageView;

import ar.com.mitedor.frontend_android.R;
import ar.com.mitedor.frontend_android.activities.main.Navigation;
import ar.com.mitedor.frontend_android.activities.menu.MainMenuActivity;
import ar.com.mitedor.frontend_android.entities.User;
import ar.com.mitedor.frontend_android.services.retrofit.dto.HomeResponseDto;
import ar.com.mitedor.frontend_android.utils.UserManagerSingleton;

public class VerificationFragment extends BaseFragment {

    private AppCompatImageView mImageProfile;
    private Button mButtonContinue;
    private User mSelectedUser;

    public VerificationFragment() {
        // Empty constructor required for fragment subclasses
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Captured once, here. The sapId sent to ProfileFragment comes from the selected user,
        // whose picture is shown.
        mSelectedUser = UserManagerSingleton.getInstance().getSelectedUser();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_verificaion, container, false);
        createControls(rootView);
        setProfilePicture();
        setListeners();

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((MainMenuActivity)getActivity()).hideToolbar();
    }

    public void createControls(View rootView) {
        mImageProfile = rootView.findViewById(R.id.imageProfile);
        mButtonContinue = rootView.findViewById(R.id.continueButton);
    }

    /**
     * Reads getSelectedUser, the same user whose sapId the button sends.
     */
    private void setProfilePicture() {
        // Fetched from the singleton each time the view is created, while mSelectedUser stays
        // fixed from onCreate.
        User selectedUser = UserManagerSingleton.getInstance().getSelectedUser();
        // Without an avatar code the layout's image stays.
        if (selectedUser.getAvatarCode() == null) {
            return;
        }
        switch (selectedUser.getAvatarCode()) {
            case BOY:
                mImageProfile.setImageResource(R.drawable.ic_profile_boy);
                break;
            case GIRL:
                mImageProfile.setImageResource(R.drawable.ic_profile_girl);
                break;
            case MAN:
                mImageProfile.setImageResource(R.drawable.ic_profile_man);
                break;
            case WOMAN:
                mImageProfile.setImageResource(R.drawable.ic_profile_woman);
                break;
            // Any other avatar code also keeps the layout's image.
            default:

                break;
        }
    }

    public void setListeners() {
        mButtonContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Muestra el fragment de profile
                ProfileFragment profileFragment = new ProfileFragment();
                Bundle bundle = new Bundle();
                // The sapId comes from the user captured in onCreate, and mustEdit is always true
                // from this screen.
                bundle.putString("sapId", mSelectedUser.getSapId());
                bundle.putBoolean("mustEdit", true);
                profileFragment.setArguments(bundle);
                ((Navigation) getActivity()).changeFragment(profileFragment, R.id.active_fragment, true);
            }
        });
    }

    @Override
    public void loadHomeDetails(HomeResponseDto homeResponse) {
        // Do nothing
    }
}
