/*
 * Handles sign-in: the login button validates the identification and password fields, swaps the
 * button for a spinner, and sends the credentials through a session service built on the Retrofit
 * client without a token. A successful response is posted on the EventBus as HTTPLoginSuccess and
 * comes back to onLoginSuccess, which this fragment receives only while registered, between
 * onStart and onStop. The register and password-recovery links ask the host, which must be
 * castable to both LoginActivity and Navigation, to replace the login container with another
 * fragment. The help link opens a dialog.
 */
package ar.com.mitedor.frontend_android.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import ar.com.mitedor.frontend_android.R;
import ar.com.mitedor.frontend_android.activities.main.LoginActivity;
import ar.com.mitedor.frontend_android.activities.main.Navigation;
import ar.com.mitedor.frontend_android.activities.menu.MainMenuActivity;
import ar.com.mitedor.frontend_android.events.HTTPLoginSuccess;
import ar.com.mitedor.frontend_android.services.retrofit.RetrofitClient;
import ar.com.mitedor.frontend_android.services.retrofit.MitedorRequestObject;
import ar.com.mitedor.frontend_android.services.retrofit.dto.LoginRequestDto;
import ar.com.mitedor.frontend_android.services.retrofit.dto.LoginResponseDto;
import ar.com.mitedor.frontend_android.services.retrofit.service.SessionService;
import ar.com.mitedor.frontend_android.utils.NetworkCacheSingleton;
import ar.com.mitedor.frontend_android.views.ProgressWheel;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;

public class LoginFragment extends Fragment {

	private EditText mIdentificationView;
	private EditText mPasswordView;
	private View mLoginFormView;
	private ImageView mLoginButton;
	private TextView mRegisterText;
	private TextView mPasswordRecovery;
	private ProgressWheel mProgressWheel;
	private TextView mHelpText;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_login, container, false);

		createControls(layout);
		setListeners();

		return layout;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * ASYNC mode runs this on a background thread, not the main thread. MainMenuActivity is
	 * started and the host is finished only after resolve returns. If resolve throws
	 * JSONException, only the stack trace is printed and the host activity keeps running.
	 */
	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onLoginSuccess(final HTTPLoginSuccess message) {

		try {
			message.resolve(getActivity());
			startActivity(new Intent(getActivity(), MainMenuActivity.class));
			getActivity().finish();

		} catch (final JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Shows the host's own progress indicator, then replaces the login container with the sign-up
	 * fragment. The casts throw ClassCastException unless the host is both a LoginActivity and a
	 * Navigation.
	 */
	private void createAccount() {
		((LoginActivity) getActivity()).showProgress(true);
		((Navigation) getActivity()).changeFragment(new SignUpFragment(), R.id.login_container, true);
	}

	/**
	 * Same sequence as createAccount, but with the password-recovery fragment.
	 */
	private void recoverPassword() {
		((LoginActivity) getActivity()).showProgress(true);
		((Navigation) getActivity()).changeFragment(new PasswordRecoveryFragment(), R.id.login_container, true);
	}

	/**
	 * Nothing is sent when validation fails; isFormValid has already shown the reason as a toast.
	 */
	private void attemptLogin() {
		if (isFormValid()) {
			// Hiding the login button here means it cannot be tapped again until a response
			// callback calls showProgress(false).
			showProgress(true);
			this.login();
		}
	}

	/**
	 * Both fields are sent exactly as typed, with no trimming. Each callback restores the button
	 * before acting. On success the response is not handled here but is posted to onLoginSuccess
	 * through the EventBus; on error the message is shown as a toast.
	 */
	private void login() {
		var loginRequest = new LoginRequestDto();

		loginRequest.setUsername(mIdentificationView.getText().toString());
		loginRequest.setPassword(mPasswordView.getText().toString());

		var httpClient = RetrofitClient.getRetrofitNoTokenInstance(getActivity());
		var service = httpClient.buildService(SessionService.class);

		new MitedorRequestObject<LoginResponseDto>(service.login(loginRequest)) {

			@Override
			protected void onSuccess(LoginResponseDto response) {
				showProgress(false);
				EventBus.getDefault().post(new HTTPLoginSuccess(response));
			}

			@Override
			protected void onError(String message) {
				showProgress(false);
				Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
			}
		}.execute();
	}

	public void createControls(View layout) {
		mIdentificationView = layout.findViewById(R.id.documentNumber);
		mPasswordView = layout.findViewById(R.id.password);
		mLoginFormView = layout.findViewById(R.id.login_form);
		mLoginButton = layout.findViewById(R.id.login);
		mRegisterText = layout.findViewById(R.id.registrationText);
		mHelpText = layout.findViewById(R.id.helpText);
		mPasswordRecovery = layout.findViewById(R.id.passwordRecovery);
		// Copies the identification field's typeface so both inputs render with the same font.
		mPasswordView.setTypeface(mIdentificationView.getTypeface());
		mProgressWheel = layout.findViewById(R.id.progressWheelFragment);
	}

	public void setListeners() {
		mLoginButton.setOnClickListener(view -> attemptLogin());
		mRegisterText.setOnClickListener(view -> createAccount());
		mPasswordRecovery.setOnClickListener(view -> recoverPassword());
		mHelpText.setOnClickListener(view -> openHelpDialog());
	}

	/**
	 * Inflates with a null parent and lets the AlertDialog host the view. The confirm view in that
	 * layout only dismisses the dialog.
	 */
	private void openHelpDialog() {
		var dialogView = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.help_dialog, null);
		var builder = new AlertDialog.Builder(getActivity());

		builder.setView(dialogView);
		var dialog = builder.create();


		var confirm = (TextView) dialogView.findViewById(R.id.confirm);
		confirm.setOnClickListener(view -> dialog.dismiss());

		dialog.show();
	}

	/**
	 * true hides the login button and recovery link and shows the spinning wheel in their place;
	 * false reverses this. A null argument throws NullPointerException on unboxing.
	 */
	public void showProgress(Boolean value) {
		if (value) {
			mProgressWheel.setVisibility(View.VISIBLE);
			mProgressWheel.startSpinning();
			mLoginButton.setVisibility(View.GONE);
			mPasswordRecovery.setVisibility(View.GONE);
		} else {
			mProgressWheel.stopSpinning();
			mProgressWheel.setVisibility(View.GONE);
			mLoginButton.setVisibility(View.VISIBLE);
			mPasswordRecovery.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Registers for HTTPLoginSuccess while the fragment is started; a success posted after
		// onStop finds no subscriber here.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EventBus.getDefault().unregister(this);
		// Cancels queued network requests that were tagged with the host activity.
		NetworkCacheSingleton.getQueue(getActivity()).cancelAll(getActivity());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
		NetworkCacheSingleton.getQueue(getActivity()).cancelAll(getActivity());
	}

	/**
	 * Accepts identifiers of 6 to 8 characters inclusive, counting any character. "1234567" (7)
	 * passes, while "12345" (5) and "123456789" (9) fail.
	 */
	private boolean isIdentificationValid() {
		var identification = mIdentificationView.getText().toString();

		return identification.length() >= 6 && identification.length() <= 8;
	}

	/**
	 * When it returns false it shows exactly one toast. That is the incomplete-form message if
	 * either field is empty, otherwise the invalid-identification message when the length check
	 * fails.
	 */
	private boolean isFormValid() {
		var identification = mIdentificationView.getText().toString();
		var password = mPasswordView.getText().toString();

		if (identification.equals("") || password.equals("")) {
			Toast.makeText(getActivity(), getString(R.string.incomplete_form_error), Toast.LENGTH_SHORT).show();
		} else {
			if (isIdentificationValid()) {
				return true;
			}

			Toast.makeText(getActivity(), getString(R.string.invalid_identification_error), Toast.LENGTH_SHORT).show();
		}

		return false;

	}

}
