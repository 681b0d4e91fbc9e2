/*
 * Lets the user link another affiliate to their account by entering an SAP id and a document
 * number. The submit button checks the form and, if it passes, sends both values through
 * UserService.relateUser. On success the returned User is added to UserManagerSingleton,
 * MainMenuActivity is asked to refresh its user list and the screen is popped. On failure the
 * server's error text is shown and the screen is also popped. onCreateView must run createControls
 * before setListeners, and once the view exists the host MainMenuActivity's toolbar is hidden.
 */
package ar.com.mitedor.frontend_android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;

import ar.com.mitedor.frontend_android.R;
import ar.com.mitedor.frontend_android.activities.menu.MainMenuActivity;
import ar.com.mitedor.frontend_android.entities.User;
import ar.com.mitedor.frontend_android.services.retrofit.RetrofitClient;
import ar.com.mitedor.frontend_android.services.retrofit.MitedorRequestObject;
import ar.com.mitedor.frontend_android.services.retrofit.dto.BindAffiliateDto;
import ar.com.mitedor.frontend_android.services.retrofit.dto.HomeResponseDto;
import ar.com.mitedor.frontend_android.services.retrofit.service.UserService;
import ar.com.mitedor.frontend_android.utils.NetworkCacheSingleton;
import ar.com.mitedor.frontend_android.utils.TextInputUtils;
import ar.com.mitedor.frontend_android.utils.UserManagerSingleton;

public class AddRelatedUserFragment extends BaseFragment {

    private EditText mSapId;
    private EditText mName;
    private EditText mLastname;
    private EditText mIdentification;
    private TextView mSubmitButton;
    /**
     * Upper limit on SAP id length used by isFormValid: exactly 8 characters passes, 9 or more is
     * rejected.
     */
    private int SAP_ID_LENGTH = 8;
    private AppCompatImageView mBackButton;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_related_user, container, false);
        // Must come before setListeners, because the listeners attach to the views found here and
        // would hit null fields otherwise.
        createControls(view);
        setListeners();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((MainMenuActivity) getActivity()).hideToolbar();
    }
    private void relateUser(){
        // isFormValid shows its own toast on failure, so nothing is sent and no other feedback is
        // needed here.
        if(isFormValid()) {
            BindAffiliateDto addAffiliateDto = new BindAffiliateDto();
            addAffiliateDto.setSapId(mSapId.getText().toString());
            addAffiliateDto.setDocumentNumber(mIdentification.getText().toString());

            UserService service = RetrofitClient.getRetrofitInstance(getActivity()).buildService(UserService.class);
            new MitedorRequestObject<User>(service.relateUser(addAffiliateDto)) {
                @Override
                protected void onSuccess(User user) {
                    // The new user is stored before refreshUserList so the refreshed list can
                    // include them.
                    UserManagerSingleton.getInstance().addRelatedUser(user);
                    Toast.makeText(getActivity(), R.string.vinculation_success, Toast.LENGTH_SHORT).show();
                    ((MainMenuActivity) getActivity()).refreshUserList();
                    getActivity().onBackPressed();
                }

                @Override
                protected void onError(String error) {
                    Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
                    // On failure the screen is left as well, so the user has to reopen it to try
                    // again.
                    getActivity().onBackPressed();
                }
            }.execute();
        }
    }

    public void createControls(View view){
        mSapId = view.findViewById(R.id.sap_id);
        mBackButton = view.findViewById(R.id.backButtonBlack);
        mIdentification = view.findViewById(R.id.documentNumber);
        mSubmitButton = view.findViewById(R.id.submit);
    }

    public void setListeners(){
        mSubmitButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                relateUser();
            }
        });
        TextInputUtils.setBackgroundFocusColor(mSapId, getActivity());
        TextInputUtils.setBackgroundFocusColor(mIdentification, getActivity());
        mBackButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
    }

    /**
     * Both fields must be non-empty by TextInputUtils.isEmpty, and only the SAP id is
     * length-checked. For example "123456789" fails with the SAP id error, while "12345678" passes
     * whatever the document number holds.
     */
    private boolean isFormValid(){
        if(!TextInputUtils.isEmpty(mSapId) && !TextInputUtils.isEmpty(mIdentification)){
            if(mSapId.getText().length() > SAP_ID_LENGTH){
                Toast.makeText(getActivity(), getString(R.string.sap_id_error), Toast.LENGTH_SHORT).show();
                return false;
            }
            return true;
        }else {
            Toast.makeText(getActivity(), getString(R.string.incomplete_form_error), Toast.LENGTH_SHORT).show();
            return false;
        }
    }


    @Override
    public void onStop() {
        super.onStop();
        // Cancels any queued network requests tagged with this fragment; the super call has
        // already done the same and cancelled BaseFragment's task.
        NetworkCacheSingleton.getQueue(getActivity()).cancelAll(this);
    }

    /**
     * Required by BaseFragment; this screen does nothing with home details.
     */
    @Override
    public void loadHomeDetails(HomeResponseDto response) {

    }
}
