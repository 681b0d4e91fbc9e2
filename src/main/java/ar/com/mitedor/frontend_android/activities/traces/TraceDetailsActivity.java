/*
 * Shows the details of one traced product, received as a JSON string in the "traceDetails" intent
 * extra. onCreate parses it before views are looked up and filled. fillData copies top-level
 * fields and the nested "origin" and "destination" objects into text views. When the screen stops,
 * pending requests registered under this activity in the shared network queue are cancelled.
 */
package ar.com.mitedor.frontend_android.activities.traces;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import ar.com.mitedor.frontend_android.R;
import ar.com.mitedor.frontend_android.activities.BaseActivity;
import ar.com.mitedor.frontend_android.utils.NetworkCacheSingleton;
import ar.com.mitedor.frontend_android.utils.ScreenInterface;

import org.json.JSONException;
import org.json.JSONObject;

public class TraceDetailsActivity extends BaseActivity implements ScreenInterface {
    private String URL_PARAMS = "code=@code@&QRcode=@qrcode@";

    private AppCompatImageView mBackButton;
    private TextView mProduct, mLaboratory, mBatch, mDueDate, mProvider, mReceipt, mOriginDate, mGln, mDestination, mOrderNumber,
                        mDestinationReceipt, mDestinationDate, mClient, mProvince;

    /**
     * Stays null if the extra cannot be parsed, because the parse exception is only printed.
     */
    private JSONObject traceDetails;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trace_details);
        Bundle bundle = this.getIntent().getExtras();

        try {
            traceDetails = new JSONObject(bundle.getString("traceDetails"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Parsing must come before fillData, and createControls before fillData, since fillData
        // writes into both.
        createControls();
        setListeners();
        fillData();
    }

    @Override
    public void createControls() {
        mBackButton = findViewById(R.id.backButton);

        mProduct = findViewById(R.id.product);
        mLaboratory = findViewById(R.id.laboratory);
        mBatch = findViewById(R.id.batch);
        mDueDate = findViewById(R.id.due_date);
        mProvider = findViewById(R.id.provider);
        mReceipt = findViewById(R.id.receipt);
        mOriginDate = findViewById(R.id.origin_date);
        mGln = findViewById(R.id.gln);
        mDestination = findViewById(R.id.destination);
        mOrderNumber = findViewById(R.id.destination_order_number);
        mDestinationReceipt = findViewById(R.id.destination_receipt);
        mDestinationDate = findViewById(R.id.destination_date);
        mClient = findViewById(R.id.client);
        mProvince = findViewById(R.id.province);
    }

    @Override
    public void setListeners() {
        mBackButton.setOnClickListener(view->onBackPressed());
    }

    /**
     * Every field is read with getString or getJSONObject, which throw JSONException when a key is
     * missing. One catch covers them all, so a missing key stops the remaining fields. For
     * example, without "provider", product, laboratory, batch and due date are set and the later
     * views keep their layout text.
     */
    private void fillData() {
        try {
            mProduct.setText(traceDetails.getString("product"));
            mLaboratory.setText(traceDetails.getString("laboratory"));
            mBatch.setText(traceDetails.getString("batch"));
            mDueDate.setText(traceDetails.getString("expirationDate"));
            mProvider.setText(traceDetails.getString("provider"));
            // Nested values are looked up again from the root object for each field. The
            // destination block needs gln, destination, orderNumber, receipt, date, client and
            // province.
            mReceipt.setText(traceDetails.getJSONObject("origin").getString("receipt"));
            mOriginDate.setText(traceDetails.getJSONObject("origin").getString("dateTime"));
            mGln.setText(traceDetails.getJSONObject("destination").getString("gln"));
            mDestination.setText(traceDetails.getJSONObject("destination").getString("destination"));
            mOrderNumber.setText(traceDetails.getJSONObject("destination").getString("orderNumber"));
            mDestinationReceipt.setText(traceDetails.getJSONObject("destination").getString("receipt"));
            mDestinationDate.setText(traceDetails.getJSONObject("destination").getString("date"));
            mClient.setText(traceDetails.getJSONObject("destination").getString("client"));
            mProvince.setText(traceDetails.getJSONObject("destination").getString("province"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancelling on stop uses this activity as the tag, so requests it started do not deliver
        // results to a screen that is no longer visible.
        NetworkCacheSingleton.getQueue(this).cancelAll(this);
    }
}
