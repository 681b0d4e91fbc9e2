/*
 * Registration screen where the user enters SAP id, document number and password twice, and
 * accepts the terms. register validates the form, shows the host LoginActivity's wheel and sends a
 * Retrofit signUp through SessionService. On success an HTTPLoginSuccess is posted on EventBus,
 * and this fragment, subscribed between onStart and onStop, resolves it and opens
 * MainMenuActivity. A binding error sends the user to SignUpErrorFragment with the typed values,
 * and other errors are only toasted. The casts require the host to be a LoginActivity that also
 * implements Navigation.
 */
package ar.com.mitedor.frontend_android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;

import ar.com.mitedor.frontend_android.R;
import ar.com.mitedor.frontend_android.activities.main.LoginActivity;
import ar.com.mitedor.frontend_android.activities.main.Navigation;
import ar.com.mitedor.frontend_android.activities.menu.MainMenuActivity;
import ar.com.mitedor.frontend_android.entities.User;
import ar.com.mitedor.frontend_android.events.HTTPLoginSuccess;
import ar.com.mitedor.frontend_android.services.retrofit.RetrofitClient;
import ar.com.mitedor.frontend_android.services.retrofit.MitedorRequestObject;
import ar.com.mitedor.frontend_android.services.retrofit.dto.LoginResponseDto;
import ar.com.mitedor.frontend_android.services.retrofit.dto.RegisterRequestDto;
import ar.com.mitedor.frontend_android.services.retrofit.service.SessionService;
import ar.com.mitedor.frontend_android.utils.NetworkCacheSingleton;
import ar.com.mitedor.frontend_android.utils.TextInputUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;

public class SignUpFragment extends Fragment {

    // Layout components
    private AppCompatImageView mBackButton;
    private EditText mIdentificationView;
    private View mRegistrationView;
    private View mProgressView;
    private EditText mPasswordConfirmView;
    private EditText mPasswordView;
    private Button mRegisterButton;
    private EditText mSapIdView;
    private TextView mTermsAndConditionsLabel;
    private CheckBox mTermsAndConditionsCheckBox;

    /**
     * Maximum SAP id length. A 9-character id such as "123456789" is rejected, while 8 characters
     * or fewer pass.
     */
    private int SAP_ID_LENGTH = 8;

    /**
     * Hides the host LoginActivity's wheel when the fragment is created, so the form is not
     * covered by a leftover wheel.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((LoginActivity)getActivity()).showProgress(false);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_sign_up, container, false);

        createControls(root);
        setListeners();

        return root;
    }

    private void register() {
        if (isFormValid()) {
            ((LoginActivity)getActivity()).showProgress(true);
            // Only reached after every check in isFormValid passed and the wheel is already
            // showing.
            sendRegisterRequest();
        }
    }

    /**
     * The arguments use the same User keys that SignUpErrorFragment reads back into its request.
     * This keeps the SAP id, document and password the user already typed.
     */
    public void goToErrorScreen() {
        SignUpErrorFragment fragment = new SignUpErrorFragment();

        Bundle args = new Bundle();
        args.putString(User.SAP_ID, mSapIdView.getText().toString());
        args.putString(User.IDENTIFICATION, mIdentificationView.getText().toString());
        args.putString(User.PASSWORD, mPasswordView.getText().toString());

        fragment.setArguments(args);

        ((Navigation) getActivity()).changeFragment(fragment, R.id.login_container, true);
    }

    /**
     * ThreadMode.ASYNC runs this on an EventBus background thread, not the main thread. It is
     * delivered only while registered between onStart and onStop, so a success posted while
     * stopped is not handled here.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onRegisterSuccess(HTTPLoginSuccess event) {
        try {
            // resolve may throw JSONException. In that case the exception is only logged and the
            // user stays on this screen.
            event.resolve(getActivity());

            Intent mainMenuActivity = new Intent(getActivity(), MainMenuActivity.class);
            // The activity is kept in a local before startActivity, so finish closes the same
            // activity that launched the main menu.
            Activity currentActivity = getActivity();
            startActivity(mainMenuActivity);
            currentActivity.finish();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void sendRegisterRequest() {
        // Uses the no-token Retrofit instance, since signUp happens before the user has a session.
        SessionService sessionService = RetrofitClient
                .getRetrofitNoTokenInstance(getActivity())
                .buildService(SessionService.class);

        RegisterRequestDto registerRequestDto = new RegisterRequestDto();
        registerRequestDto.setSapId(mSapIdView.getText().toString());
        registerRequestDto.setDocumentNumber(mIdentificationView.getText().toString());
        registerRequestDto.setPassword(mPasswordView.getText().toString());
        // The wheel is the host's, which stays when the user leaves this screen before the answer.
        LoginActivity host = (LoginActivity) getActivity();

        // MitedorRequestObject wraps the Retrofit call and routes its outcome to exactly one of
        // the three overrides below.
        MitedorRequestObject<LoginResponseDto> request = new MitedorRequestObject<LoginResponseDto>(sessionService.signUp(registerRequestDto)) {
            @Override
            protected void onSuccess(LoginResponseDto payload) {
                host.showProgress(false);
                // Hands the payload to onRegisterSuccess through EventBus instead of navigating
                // directly from this callback.
                EventBus.getDefault().post(new HTTPLoginSuccess(payload));
            }

            @Override
            protected void onError(String error) {
                // Other errors leave the user on this form with the message toasted, so they can
                // edit and submit again.
                Toast.makeText(host, error, Toast.LENGTH_SHORT).show();
                host.showProgress(false);
            }

            @Override
            protected void onBindingError(String bindError) {
                Toast.makeText(host, bindError, Toast.LENGTH_SHORT).show();
                // The fields are read for the arguments before the wheel is hidden. The user
                // continues on the error screen, unless they left this one.
                if (getActivity() != null) {
                    goToErrorScreen();
                }
                host.showProgress(false);
            }
        };
        // Starts the request. The answer arrives later through the overrides above, while the
        // wheel stays visible.
        request.execute();
    }

    private void createControls(View view) {
        // Layout components
        mBackButton = view.findViewById(R.id.backButtonBlack);
        mRegistrationView = view.findViewById(R.id.registration_form);
        mProgressView = view.findViewById(R.id.loading_wheel);
        mIdentificationView = view.findViewById(R.id.documentNumber);
        mPasswordView = view.findViewById(R.id.password);
        mPasswordConfirmView = view.findViewById(R.id.password_confirm);
        mSapIdView = view.findViewById(R.id.sap_id);
        mRegisterButton = view.findViewById(R.id.submit);
        mTermsAndConditionsLabel = view.findViewById(R.id.terms_and_conditions_label);
        mTermsAndConditionsCheckBox = view.findViewById(R.id.terms_and_conditions_checkbox);

        // Both password fields take the document field's typeface so that all inputs render in the
        // same font.
        mPasswordView.setTypeface(mIdentificationView.getTypeface());
        mPasswordConfirmView.setTypeface(mIdentificationView.getTypeface());

        // Focus moves to the form container, then whatever view holds the activity's focus is
        // cleared, so no input starts focused.
        mRegistrationView.requestFocus();

        View focus = getActivity().getCurrentFocus();
        if (focus != null) focus.clearFocus();
    }

    private void setListeners() {
        // Click listener that tells if the credentials are valid
        mRegisterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If the credentials are correct, show loading wheel
                register();
            }
        });

        // Opens the terms in the same login container that this fragment occupies.
        mTermsAndConditionsLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Navigation) getActivity()).changeFragment(new TermsAndConditionsFragment(), R.id.login_container, true);
            }
        });

        // EditText components change colors on focus
        TextInputUtils.setBackgroundFocusColor(mIdentificationView, getActivity());
        TextInputUtils.setBackgroundFocusColor(mPasswordView, getActivity());
        TextInputUtils.setBackgroundFocusColor(mSapIdView, getActivity());
        TextInputUtils.setBackgroundFocusColor(mPasswordConfirmView, getActivity());

        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration here pairs with the unregister in onStop. Outside that window
        // HTTPLoginSuccess events are not delivered to this fragment.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        // Cancels requests in the shared NetworkCacheSingleton queue that are tagged with this
        // fragment.
        NetworkCacheSingleton.getQueue(getActivity()).cancelAll(this);
    }

    // Form validation

    private boolean isFormValid() {
        // Checks run in order and only the first failure is toasted. For example, a 5-character
        // password with an empty confirmation reports the incomplete form, not the short password.
        // A password needs at least 6 characters, so "abcdef" passes.
        if (TextInputUtils.isEmpty(mIdentificationView) ||
                TextInputUtils.isEmpty(mSapIdView) ||
                TextInputUtils.isEmpty(mPasswordView) ||
                TextInputUtils.isEmpty(mPasswordConfirmView)) {
            Toast.makeText(getActivity(), getString(R.string.incomplete_form_error),
                    Toast.LENGTH_SHORT).show();
        } else if (mPasswordView.getText().toString().length() < 6) {
            Toast.makeText(getActivity(), getString(R.string.short_password_error),
                    Toast.LENGTH_SHORT).show();
        } else if (!mPasswordView.getText().toString().equals(mPasswordConfirmView.getText().toString())) {
            Toast.makeText(getActivity(), getString(R.string.password_match_error),
                    Toast.LENGTH_SHORT).show();
        } else if (mSapIdView.getText().length() > SAP_ID_LENGTH) {
            Toast.makeText(getActivity(), getString(R.string.sap_id_error),
                    Toast.LENGTH_SHORT).show();
        } else if (!mTermsAndConditionsCheckBox.isChecked()) {
            Toast.makeText(getActivity(), getString(R.string.terms_and_conditions_error),
                    Toast.LENGTH_SHORT).show();
        } else {
            return true;
        }

        return false;
    }
}
