/*
 * Shows the end screen of an order coordination, choosing the title, subtitle and images from the
 * "mode" extra of the launching intent. Pressing the accept button and pressing back both go
 * through exit. exit returns the launching intent's "orderId" to the caller with RESULT_OK and
 * closes the screen.
 */
package ar.com.mitedor.frontend_android.activities.orders;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;

import ar.com.mitedor.frontend_android.R;
import ar.com.mitedor.frontend_android.utils.UserManagerSingleton;

import com.mikhaellopez.circularimageview.CircularImageView;

public class CoordinationResultActivity extends AppCompatActivity {

    private Button mAcceptButton;
    private TextView mResultText;
    private TextView mResultSubText;
    private CircularImageView mImageDetail;
    private AppCompatImageView mImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_coordination_success);

        this.mAcceptButton = findViewById(R.id.confirm_button);
        this.mResultText = findViewById(R.id.result_info);
        this.mResultSubText = findViewById(R.id.result_sub_info);
        this.mImageDetail = findViewById(R.id.image_detail);
        this.mImage = findViewById(R.id.coordination_image);

        Bundle extras = getIntent().getExtras();

        // The "mode" extra must be present for the switch below. A value other than the three
        // handled cases leaves the texts and images as the layout defines them.
        String mode = extras.getString("mode");
        Log.d("Coordination", "Coordinacion terminada, modo: " + mode );
        switch (mode) {
            case "success":
                mResultText.setText(R.string.success_coordination_info);
                // The selected user's first name is joined straight to the string resource with no
                // separator added here, so any spacing has to come from the resource.
                mResultSubText.setText(UserManagerSingleton.getInstance().getSelectedUser().getFirstName() + getResources().getString(R.string.preparing_order_info));
                break;
            case "pharmacy_change":
                mResultText.setText(R.string.pharmacy_change_title);
                mImage.setImageResource(R.drawable.ic_pharmacy_change_icon);
                mImageDetail.setImageResource(R.drawable.ic_pharmacy_change_detail_icon);
                mResultSubText.setText(UserManagerSingleton.getInstance().getSelectedUser().getFirstName() + getResources().getString(R.string.pharmacy_change_info));
                break;
            case "reject":
                mResultText.setText(R.string.rejected_coordination_info);
                mImage.setImageResource(R.drawable.ic_coordination_image);
                mResultSubText.setText(R.string.rejected_info);
                mImageDetail.setImageResource(R.drawable.ic_fail);
        }

        // Accept and back share exit, so the caller gets the same result either way.
        this.mAcceptButton.setOnClickListener(view -> exit());
    }

    @Override
    public void onBackPressed() {
        exit();
    }

    private void exit(){
        Intent data = new Intent();
        // Bundle.getInt gives 0 when the launching intent had no "orderId", and that 0 is what the
        // caller then receives.
        data.putExtra("orderId", getIntent().getExtras().getInt("orderId"));
        setResult(RESULT_OK, data);

        finish();
    }

}
