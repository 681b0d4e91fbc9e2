package ar.com.mitedor.frontend_android.activities.main;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import ar.com.mitedor.frontend_android.R;
import ar.com.mitedor.frontend_android.activities.BaseActivity;
import ar.com.mitedor.frontend_android.fragments.LoginFragment;
import ar.com.mitedor.frontend_android.views.ProgressWheel;

/**
 * Hosts the screens used before a session exists: login, sign-up, its error form, password
 * recovery and the terms, all in login_container.
 */
public class LoginActivity extends BaseActivity {

    private FrameLayout mLoginContainer;
    private ProgressWheel mProgressWheel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mLoginContainer = findViewById(R.id.login_container);
        mProgressWheel = findViewById(R.id.loadingWheel);

        // After a recreation the fragment manager restores the screen that was showing.
        if (savedInstanceState == null) {
            changeFragment(new LoginFragment(), R.id.login_container, false);
        }
    }

    /**
     * The wheel and the fragment container are never visible together.
     */
    public void showProgress(Boolean value) {
        if (value) {
            mProgressWheel.setVisibility(View.VISIBLE);
            mLoginContainer.setVisibility(View.GONE);
            mProgressWheel.startSpinning();
        } else {
            mProgressWheel.stopSpinning();
            mProgressWheel.setVisibility(View.GONE);
            mLoginContainer.setVisibility(View.VISIBLE);
        }
    }
}
