/*
 * Lets a user set a new password inside LoginActivity by giving a document number, a SAP id and
 * the password twice. The code casts the host to LoginActivity for its progress wheel. Submitting
 * runs isFormValid, then sends the data through SessionService.recoverPassword. A successful reply
 * is posted as an HTTPLoginSuccess event, which onLoginSuccess receives while the fragment is
 * between onStart and onStop; it resolves the event with the activity and replaces the login
 * screen with MainMenuActivity. An error hides the wheel and shows the server message in a toast.
 */
package ar.com.mitedor.frontend_android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import ar.com.mitedor.frontend_android.R;
import ar.com.mitedor.frontend_android.activities.main.LoginActivity;
import ar.com.mitedor.frontend_android.activities.menu.MainMenuActivity;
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

public class PasswordRecoveryFragment extends Fragment {

    private View mLoadingView;
    private EditText mIdentificationView;
    private EditText mPasswordView;
    private EditText mPasswordConfirmView;
    private EditText mSapIdView;
    private TextView mSubmitButton;
    private ImageView mBackButton;
    private View mRecoverPasswordFormView;
    /**
     * This is an upper bound, not an exact length: isFormValid rejects SAP ids longer than 8
     * characters and accepts shorter ones.
     */
    private int SAP_ID_LENGTH = 8;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The host's wheel is switched off as soon as this screen is created, so the form starts
        // without it.
        super.onCreate(savedInstanceState);
        ((LoginActivity) getActivity()).showProgress(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_password_recovery, container, false);
        // createControls must run before setListeners, which uses the fields it fills.
        createControls(v);
        setListeners();
        return v;
    }

    private void sendRecoveryRequest() {
        // The wheel is shown only once the form passes. A failed check shows a toast and nothing
        // more.
        if (isFormValid()) {
            ((LoginActivity) getActivity()).showProgress(true);
            sendPasswordRecoveryRequest();
        }
    }

    public void createControls(View view) {
        mLoadingView = view.findViewById(R.id.loading_wheel);
        mIdentificationView = view.findViewById(R.id.documentNumber);
        mPasswordView = view.findViewById(R.id.password);
        mPasswordConfirmView = view.findViewById(R.id.password_confirm);
        mSapIdView = view.findViewById(R.id.sap_id);
        mSubmitButton = view.findViewById(R.id.submit);
        mBackButton = view.findViewById(R.id.backButtonBlack);

        // The password fields copy the document field's typeface so that all inputs share one
        // font.
        mPasswordView.setTypeface(mIdentificationView.getTypeface());
        mPasswordConfirmView.setTypeface(mIdentificationView.getTypeface());
    }

    public void setListeners() {
        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendRecoveryRequest();
            }
        });

        TextInputUtils.setBackgroundFocusColor(mIdentificationView, getActivity());
        TextInputUtils.setBackgroundFocusColor(mPasswordView, getActivity());
        TextInputUtils.setBackgroundFocusColor(mSapIdView, getActivity());
        TextInputUtils.setBackgroundFocusColor(mPasswordConfirmView, getActivity());

        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back goes through the activity's own back handling, the same as the system back
                // key.
                getActivity().onBackPressed();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        // Also cancels any requests in the shared network queue that are tagged with this
        // fragment.
        NetworkCacheSingleton.getQueue(getActivity()).cancelAll(this);
    }

    /**
     * ASYNC makes EventBus call this on a background thread. The event is not sticky, so a reply
     * that arrives after onStop is not delivered here.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoginSuccess(HTTPLoginSuccess event) {
        try {
            // If resolve throws a JSONException, the menu is not opened and the user stays on this
            // screen.
            event.resolve(getActivity());
            Intent startHome = new Intent(getActivity(), MainMenuActivity.class);
            startActivity(startHome);
            // finish closes LoginActivity, so going back from the menu does not return to it.
            getActivity().finish();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks run in order, and only the first failure is reported: an empty field, mismatched
     * passwords, a password under 6 characters, then a SAP id longer than SAP_ID_LENGTH. For
     * example, matching passwords "abc12" fail on length, even if the SAP id has 9 characters.
     */
    private boolean isFormValid() {
        boolean isValid = false;
        if (TextInputUtils.isEmpty(mIdentificationView) || TextInputUtils.isEmpty(mSapIdView) || TextInputUtils.isEmpty(mPasswordView) || TextInputUtils.isEmpty(mPasswordConfirmView)) {
            Toast.makeText(getActivity(), getString(R.string.incomplete_form_error), Toast.LENGTH_SHORT).show();
        } else if(mPasswordView.getText().toString().equals(mPasswordConfirmView.getText().toString())) {
            if(mPasswordView.getText().toString().length() < 6) {
                Toast.makeText(getActivity(), getString(R.string.short_password_error), Toast.LENGTH_SHORT).show();
            } else if (mSapIdView.getText().length() > SAP_ID_LENGTH){
                Toast.makeText(getActivity(), getString(R.string.sap_id_error), Toast.LENGTH_SHORT).show();
            } else {
                isValid = true;
            }
        } else {
            Toast.makeText(getActivity(), getString(R.string.password_match_error), Toast.LENGTH_SHORT).show();
        }
        
        return isValid;
    }

    private void sendPasswordRecoveryRequest() {
        SessionService service = RetrofitClient.getRetrofitNoTokenInstance(getActivity()).buildService(SessionService.class);
        // The request reuses RegisterRequestDto, filled with the SAP id, new password and document
        // number exactly as typed, with no trimming.
        RegisterRequestDto req = new RegisterRequestDto();
        req.setSapId(mSapIdView.getText().toString());
        req.setPassword(mPasswordView.getText().toString());
        req.setDocumentNumber(mIdentificationView.getText().toString());
        // The wheel is the host's, which stays when the user leaves this screen before the answer.
        LoginActivity host = (LoginActivity) getActivity();

        MitedorRequestObject<LoginResponseDto> request = new MitedorRequestObject<LoginResponseDto>(service.recoverPassword(req)) {
            @Override
            protected void onSuccess(LoginResponseDto response) {
                host.showProgress(false);
                // The response is not stored here. It goes out as an event, so onLoginSuccess
                // handles it only while the fragment is registered.
                EventBus.getDefault().post(new HTTPLoginSuccess(response));
            }

            @Override
            protected void onError(String errorMessage) {
                host.showProgress(false);
                Toast.makeText(host, errorMessage, Toast.LENGTH_SHORT).show();
            }
        };

        request.execute();
    }
}
