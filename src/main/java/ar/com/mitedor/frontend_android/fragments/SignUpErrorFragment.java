/*
 * Collects name, last name, phone and email on a fallback registration form and sends them as a
 * register-error request, together with the SAP id, identification and password received as
 * fragment arguments. onCreate keeps the arguments, and onCreateView binds the views and their
 * listeners. On submit, the fragment checks that all four fields are filled, shows the loading
 * wheel and queues the request through NetworkCacheSingleton. A response's body message is toasted
 * and the host navigates to LoginFragment, while the PostServiceAction hides the wheel again.
 */
package ar.com.mitedor.frontend_android.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;

import ar.com.mitedor.frontend_android.R;
import ar.com.mitedor.frontend_android.activities.main.Navigation;
import ar.com.mitedor.frontend_android.entities.User;
import ar.com.mitedor.frontend_android.exceptions.NoConnectionException;
import ar.com.mitedor.frontend_android.services.PostServiceAction;
import ar.com.mitedor.frontend_android.services.ServiceCallback;
import ar.com.mitedor.frontend_android.services.UserService;
import ar.com.mitedor.frontend_android.utils.NetworkCacheSingleton;
import ar.com.mitedor.frontend_android.utils.TextInputUtils;

import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUpErrorFragment extends Fragment {

    // Layout components
    private AppCompatImageView mBackButton;
    private EditText mNameView;
    private EditText mLastnameView;
    private EditText mEmailView;
    private EditText mPhoneView;
    private TextView mSubmitButton;
    private View mRegistrationView;
    private View mProgressView;

    /**
     * Arguments read only when the request is built, under the User.SAP_ID, User.IDENTIFICATION
     * and User.PASSWORD keys that SignUpFragment.goToErrorScreen puts.
     */
    private Bundle mExtras;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mExtras = getArguments();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_sign_up_error, container, false);

        createControls(root);
        setListeners();

        return root;
    }

    private void submit() {

        // Nothing is sent and the wheel stays hidden unless every field passes isFormValid, which
        // toasts the reason itself.
        if(isFormValid()) {
            showProgress(true);

            try {
                NetworkCacheSingleton.sendRequest(buildRegisterErrorRequest(), getActivity());
            } catch (NoConnectionException e) {
                e.printStackTrace();
                showProgress(false);
            }
        }

    }

    /**
     * Typed fields are read at call time and the three argument values are copied as they are. A
     * JSONException is only logged, and the request is still built from whatever keys were put.
     */
    private JsonObjectRequest buildRegisterErrorRequest() {
        JSONObject error = new JSONObject();

        try {
            error.put(User.NAME, mNameView.getText().toString());
            error.put(User.LASTNAME, mLastnameView.getText().toString());
            // Bundle.get returns an Object, so JSONObject stores each argument value with the type
            // it was put under (Strings from SignUpFragment).
            error.put(User.SAP_ID, mExtras.get(User.SAP_ID));
            error.put(User.IDENTIFICATION, mExtras.get(User.IDENTIFICATION));
            error.put(User.PASSWORD, mExtras.get(User.PASSWORD));
            error.put(User.PHONE, mPhoneView.getText().toString());
            error.put(User.EMAIL, mEmailView.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ServiceCallback callback = new ServiceCallback(getActivity(),
            response -> {
                try {
                    // Expects a reply shaped like {"body":{"message":"..."}}. If either key is
                    // missing, the JSONException is logged and no toast or navigation happens.
                    JSONObject body = response.getJSONObject("body");
                    String message = body.getString("message");

                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                    ((Navigation) getActivity()).changeFragment(new LoginFragment(), R.id.login_container, true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            },
            (PostServiceAction) response -> showProgress(false));

        // UserService builds the actual Volley request from the JSON body and the callback. submit
        // then hands that request to the shared queue.
        return UserService
                .getInstance()
                .buildRegisterErrorRequest(getActivity(), error, callback);
    }

    public void createControls(View view) {
        // Layout components
        mBackButton = view.findViewById(R.id.backButtonBlack);
        mRegistrationView = view.findViewById(R.id.registration_form);
        mProgressView = view.findViewById(R.id.loading_wheel);
        mNameView = view.findViewById(R.id.name);
        mLastnameView = view.findViewById(R.id.lastname);
        mPhoneView = view.findViewById(R.id.phone);
        mEmailView = view.findViewById(R.id.email);
        mSubmitButton = view.findViewById(R.id.submit);

    }

    public void setListeners() {
        mSubmitButton.setOnClickListener(view -> submit());

        TextInputUtils.setBackgroundFocusColor(mNameView, getActivity());
        TextInputUtils.setBackgroundFocusColor(mLastnameView, getActivity());
        TextInputUtils.setBackgroundFocusColor(mPhoneView, getActivity());
        TextInputUtils.setBackgroundFocusColor(mEmailView, getActivity());
        mBackButton.setOnClickListener(view -> getActivity().onBackPressed());
    }

    /**
     * Shows the progress UI and hides the registration form
     * @param show boolean for showing or hiding the loading wheel
     */
    private void showProgress(final boolean show) {
        // The system's short animation duration, used for both fades below.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // Visibility is set at once and set again in the end listener, so the final state holds
        // after the alpha fade finishes.
        mRegistrationView.setVisibility(show ? View.GONE : View.VISIBLE);
        mRegistrationView.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mRegistrationView.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        // The wheel always takes the opposite state of the form, so exactly one of the two is
        // visible.
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        mProgressView.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    // Form validation

    private boolean isFormValid() {

        // Any empty field fails the whole form with one incomplete-form toast. Formats such as the
        // email are not checked here.
        if (TextInputUtils.isEmpty(mNameView) ||
                TextInputUtils.isEmpty(mLastnameView)||
                TextInputUtils.isEmpty(mPhoneView) ||
                TextInputUtils.isEmpty(mEmailView)) {

            Toast.makeText(getActivity(), getString(R.string.incomplete_form_error),
                    Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }
}
