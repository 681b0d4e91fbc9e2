/*
 * Lets the user type or scan a product code and then opens a screen with that product's trace
 * details. Sending a typed code stores it with the format "code" on the TraceDetailsService
 * singleton, builds a Volley request from that singleton and sends it through
 * NetworkCacheSingleton; a successful response's "body" object goes to TraceDetailsActivity as a
 * string extra. The scan card only starts a Data Matrix scan through the host activity. Pending
 * requests are cancelled in onStop, and the host must be a MainMenuActivity.
 */
package ar.com.mitedor.frontend_android.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import ar.com.mitedor.frontend_android.R;
import ar.com.mitedor.frontend_android.activities.menu.MainMenuActivity;
import ar.com.mitedor.frontend_android.activities.traces.TraceDetailsActivity;
import ar.com.mitedor.frontend_android.exceptions.NoConnectionException;
import ar.com.mitedor.frontend_android.services.PostServiceAction;
import ar.com.mitedor.frontend_android.services.ServiceCallback;
import ar.com.mitedor.frontend_android.services.TraceDetailsService;
import ar.com.mitedor.frontend_android.services.retrofit.dto.HomeResponseDto;
import ar.com.mitedor.frontend_android.utils.NetworkCacheSingleton;
import ar.com.mitedor.frontend_android.utils.TextInputUtils;

import com.android.volley.toolbox.JsonObjectRequest;
import com.google.zxing.integration.android.IntentIntegrator;
import com.journeyapps.barcodescanner.CaptureActivity;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ALL")
public class TracesFragment extends BaseFragment {

    private CardView mScanQR;
    private EditText mCode;
    private Button mSendButton;
    /**
     * Set only through setContext and read in onCreateView, so setContext must be called before
     * the view is created; newInstance does not set it.
     */
    private Context context;
    /**
     * scanFormat and scanContent hold the last sent code; initService copies them into the service
     * singleton.
     */
    private String scanFormat;
    private String scanContent;

    public TracesFragment() {
        // Empty constructor required for fragment subclasses
    }

    public static TracesFragment newInstance() {
        return new TracesFragment();
    }

    public void setContext(Context context){
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_traces, container, false);

        // se settea con un activity context desde fuera
        mCode = rootView.findViewById(R.id.code);
        TextInputUtils.setBackgroundFocusColor(mCode, context);

        ((MainMenuActivity)getActivity()).showToolbarInOtherFragments();

        mCode.setText("");

        mScanQR = rootView.findViewById(R.id.scan_qr);
        mSendButton = rootView.findViewById(R.id.send);

        mSendButton.setOnClickListener(view -> {
            // clicking this button will send a request to the server (volley)
            // which will return a json with traceability info for the scanned product.
            // then we'll launch a new activity with this info
            if(!mCode.getText().toString().equals("")){
                scanContent = String.valueOf(mCode.getText());
                scanFormat = "code";
                // initService runs first so the singleton already holds this code and format when
                // getData asks it for the request.
                initService();
                getData();
            } else {
                Toast.makeText(getContext(), "Ingrese el código del medicamento", Toast.LENGTH_SHORT ).show();            }
        });

        mScanQR.setOnClickListener(view -> {
            // IntentIntegrator is built with the host activity, so the scan result is delivered to
            // that activity's onActivityResult rather than to this fragment.
            IntentIntegrator intentIntegrator = new IntentIntegrator(getActivity());
            intentIntegrator.setPrompt("Scan");
            intentIntegrator.setBeepEnabled(true);
            intentIntegrator.setDesiredBarcodeFormats(IntentIntegrator.DATA_MATRIX_TYPES);
            intentIntegrator.setCaptureActivity(CaptureActivity.class);
            intentIntegrator.setOrientationLocked(true);
            intentIntegrator.setBarcodeImageEnabled(true);
            intentIntegrator.initiateScan();
        });

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((MainMenuActivity)getActivity()).showToolbarInOtherFragments();
    }

    private void initService() {
        TraceDetailsService.getInstance().setParams(scanFormat, scanContent);
    }

    private void getData() {

        // Shadows the field: the request and callbacks use the current activity, not the context
        // given through setContext.
        Context context = getActivity();

        ServiceCallback successCallback = new ServiceCallback(context, response -> {
            //callback on success
            try {
                // Only the "body" object is passed on; a response without it throws JSONException,
                // which is printed, and no screen opens.
                JSONObject dto = response.getJSONObject("body");
                String rta = dto.toString();

                Intent intent = new Intent(getActivity(), TraceDetailsActivity.class);
                Bundle bundle = new Bundle();
                // TraceDetailsActivity receives the body as JSON text under the "traceDetails"
                // key, so the key must match what that activity reads.
                bundle.putString("traceDetails", rta);
                intent.putExtras(bundle);
                startActivity(intent);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, (PostServiceAction) response -> {
            //callback on error
            if(response.optJSONObject("header").optInt("code") != 0){
                Toast.makeText(getActivity(), "No se encontraron resultados.", Toast.LENGTH_SHORT).show();
            }
        });
        JsonObjectRequest req = TraceDetailsService.getInstance().getRequest(context, successCallback);

        // Access the RequestQueue through your singleton class.
        try {
            // With no connection, printStackTrace also shows the connection-error toast.
            NetworkCacheSingleton.sendRequest(req, context, this);
        } catch (NoConnectionException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancel any pending responses.
        NetworkCacheSingleton.getQueue(getActivity()).cancelAll(this);
    }

    @Override
    public void loadHomeDetails(HomeResponseDto homeResponse) {
        // Do nothing
    }
}
