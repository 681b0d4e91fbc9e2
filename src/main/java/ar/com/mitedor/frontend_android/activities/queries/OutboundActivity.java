/*
 * Shows a portrait-only screen that offers to start a chat. One button goes back and the other
 * passes a fixed number to MainMenuActivity.setClickToChat.
 */
package ar.com.mitedor.frontend_android.activities.queries;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import ar.com.mitedor.frontend_android.R;
import ar.com.mitedor.frontend_android.activities.BaseActivity;
import ar.com.mitedor.frontend_android.activities.menu.MainMenuActivity;
import ar.com.mitedor.frontend_android.utils.ScreenInterface;

public class OutboundActivity extends BaseActivity implements ScreenInterface {
    private Toolbar mToolbar;
    private ImageView mBackButton;
    private Button mInitConversation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_outbound);
        // Views must be looked up before setListeners and setSupportActionBar use them.
        createControls();
        setListeners();
        setSupportActionBar(mToolbar);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void createControls() {
        mBackButton = findViewById(R.id.backButtonMain);
        mToolbar = findViewById(R.id.toolbarOutbound);
        mInitConversation = findViewById(R.id.initConversation);
    }

    @Override
    public void setListeners() {
        mBackButton.setOnClickListener(view->onBackPressed());
        // The clicked view and the fixed number string are handed to the shared chat helper, which
        // does the actual launch.
        mInitConversation.setOnClickListener(view -> MainMenuActivity.setClickToChat(view,"541100000000"));
    }

    /**
     * Only delegates to the default behaviour, which finishes this screen.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {}
}
