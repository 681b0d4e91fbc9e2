/*
 * Shows one remote image, loading the URL passed in the intent's "url" extra through the shared
 * Volley image loader, with a progress wheel visible until the view's response observer reports
 * success or error. Stopping the activity cancels pending requests in the shared queue that are
 * tagged with this activity.
 */
package ar.com.mitedor.frontend_android.activities.documentation;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import ar.com.mitedor.frontend_android.R;
import ar.com.mitedor.frontend_android.activities.BaseActivity;
import ar.com.mitedor.frontend_android.utils.NetworkCacheSingleton;
import ar.com.mitedor.frontend_android.utils.ScreenInterface;
import ar.com.mitedor.frontend_android.views.VolleyImageView;

public class ShowImageActivity extends BaseActivity implements ScreenInterface {

    private VolleyImageView mNetworkImage;
    private ProgressBar mProgressWheel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_image);

        createControls();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Requests in the shared queue whose tag is this activity are cancelled, so none of them
        // deliver results after the screen stops.
        NetworkCacheSingleton.getQueue(this).cancelAll(this);
    }

    @Override
    public void createControls() {
        mProgressWheel = findViewById(R.id.loading_wheel);
        mProgressWheel.setVisibility(View.VISIBLE);

        mNetworkImage = findViewById(R.id.image_clinic);
        mNetworkImage.setImageUrl(getIntent().getStringExtra("url"), NetworkCacheSingleton.getImageLoader(this));
        // Both outcomes hide the wheel, so it does not stay on screen once the load ends either
        // way.
        mNetworkImage.setResponseObserver(new VolleyImageView.ResponseObserver() {
            @Override
            public void onError() {
                mProgressWheel.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess() {
                mProgressWheel.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void setListeners() {

    }
}
