/*
 * Shows the coordination summary that the host OrdersActivity holds (address, date and shift,
 * payment, drugs) and sends its confirmation. onViewCreated fetches the SummaryDto and the
 * confirmation DTO from the activity before createControls, which feeds the drug list to the
 * adapter. Confirm sends confirmOrRejectCoordination, with the requested flag allowing one request
 * at a time. Success opens CoordinationResultActivity for a result with the order id. An error
 * toasts the message and hides the activity's wheel.
 */
package ar.com.mitedor.frontend_android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ar.com.mitedor.frontend_android.R;
import ar.com.mitedor.frontend_android.activities.orders.CoordinationResultActivity;
import ar.com.mitedor.frontend_android.activities.orders.OrdersActivity;
import ar.com.mitedor.frontend_android.adapters.MedicationAdapter;
import ar.com.mitedor.frontend_android.services.retrofit.RetrofitClient;
import ar.com.mitedor.frontend_android.services.retrofit.MitedorRequestObject;
import ar.com.mitedor.frontend_android.services.retrofit.dto.CoordinationConfirmationRequestDto;
import ar.com.mitedor.frontend_android.services.retrofit.dto.SummaryDto;
import ar.com.mitedor.frontend_android.services.retrofit.service.OrderService;
import ar.com.mitedor.frontend_android.views.DividerItemDecoration;

public class SummaryFragment extends Fragment {

    // Layout components
    private ConstraintLayout mConstraintLayout;
    private View fragmentView;
    private View mFragmentBack;
    private TextView mSelectedAddressText;
    private TextView mSelectedAddressSubtext;
    private TextView mSelectedDateText;
    private TextView mSelectedDateSubtext;
    private View mSelectedPaymentLayout;
    private TextView mSelectedPaymentText;
    private TextView mSelectedPaymentSubtext;
    private RecyclerView mMedicationsList;
    private Button mConfirmButton;

    // Adapters
    private MedicationAdapter mMedicationAdapter;

    private SummaryDto summaryDto;

    private CoordinationConfirmationRequestDto coordinationConfirmationRequestDto;

    /**
     * Set to true just before the request starts and back to false in either callback. Taps in
     * between send nothing.
     */
    private Boolean requested = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        return inflater.inflate(R.layout.fragment_summary, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Both DTOs must be fetched here before createControls and fillData, which read
        // summaryDto. The cast requires an OrdersActivity host.
        summaryDto = ((OrdersActivity)getActivity()).getmSummaryDto();
        coordinationConfirmationRequestDto = ((OrdersActivity)getActivity()).getmConfirmationDto();

        createControls(view);
        setListeners();
        fillData();
    }

    private void createControls(View view) {
        // Layout components
        mConstraintLayout = view.findViewById(R.id.constraintLayout);
        fragmentView = view.findViewById(R.id.fragmentView);
        mFragmentBack = view.findViewById(R.id.fragmentBack);
        mSelectedAddressText = view.findViewById(R.id.selectedAddressText);
        mSelectedAddressSubtext = view.findViewById(R.id.selectedAddressSubtext);
        mSelectedDateText = view.findViewById(R.id.selectedDateText);
        mSelectedDateSubtext = view.findViewById(R.id.selectedDateSubtext);
        mSelectedPaymentLayout = view.findViewById(R.id.selectedPaymentLayout);
        mSelectedPaymentText = view.findViewById(R.id.selectedPaymentText);
        mSelectedPaymentSubtext = view.findViewById(R.id.selectedPaymentSubtext);
        mMedicationsList = view.findViewById(R.id.medicationsList);
        mConfirmButton = view.findViewById(R.id.confirm);

        mMedicationsList.addItemDecoration(new DividerItemDecoration(getActivity(), null, false, false));
        mMedicationsList.setLayoutManager(new LinearLayoutManager(getActivity()));
        mMedicationAdapter = new MedicationAdapter(true);
        mMedicationsList.setAdapter(mMedicationAdapter);
        // The adapter receives the drug list once, when the view is built. Later changes to the
        // DTO are not shown.
        mMedicationAdapter.setData(summaryDto.getDrugs());
    }

    private void setListeners() {
        mConfirmButton.setOnClickListener(view -> {
            // The background turns white on every tap, including taps ignored because a request is
            // still running.
            mFragmentBack.setBackgroundColor(getResources().getColor(android.R.color.white));

            confirmCoordination();
        });
    }

    private void confirmCoordination() {
        if (!requested) {
            OrderService service = RetrofitClient
                    .getRetrofitInstance(getActivity())
                    .buildService(OrderService.class);

            MitedorRequestObject<Void> request = new MitedorRequestObject<Void>(service.confirmOrRejectCoordination(coordinationConfirmationRequestDto)) {
                @Override
                protected void onSuccess(Void payload) {
                    Intent coordinationSuccessIntent;
                    // instanceof is also false when the fragment is detached and getActivity
                    // returns null. In that case nothing happens and requested stays true.
                    if (getActivity() instanceof OrdersActivity) {
                        coordinationSuccessIntent = new Intent(getActivity(), CoordinationResultActivity.class);
                        // The result screen receives the order id and mode "success" as extras.
                        coordinationSuccessIntent.putExtra("orderId", summaryDto.getOrderId());
                        coordinationSuccessIntent.putExtra("mode", "success");
                        requested = false;
                        // The result goes to the activity's onActivityResult under
                        // SUMMARY_REQUEST_CODE. The wheel shown before the request is not hidden on this path.
                        getActivity().startActivityForResult(coordinationSuccessIntent, OrdersActivity.SUMMARY_REQUEST_CODE);
                    }
                }

                @Override
                protected void onError(String error) {
                    requested = false;
                    // The toast is skipped once the fragment has no activity, although requested
                    // is still reset so a later tap can retry.
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
                    }
                    if (getActivity() instanceof OrdersActivity)
                        ((OrdersActivity)getActivity()).showProgress(false);
                }
            };
            // Set after the request object is built but before execute, so a tap during the
            // request is ignored.
            requested = true;

            // This wheel is hidden again in onError.
            if (getActivity() instanceof OrdersActivity)
                ((OrdersActivity)getActivity()).showProgress(true);

            request.execute();
        }
    }

    /**
     * Fills data with values from objects saved attached to the activity
     */
    private void fillData() {
        // When the selected address's text is "Afiliado", the subtext shows the pharmacy of
        // getmUselectedAddress instead of the selected one. The main line always shows the
        // selected address.
        if (summaryDto.getmSelectedAddress().getAddressText().equals("Afiliado")) {
            mSelectedAddressText.setText(summaryDto.getmSelectedAddress().getAddress());
            mSelectedAddressSubtext.setText(summaryDto.getmUselectedAddress().getPharmacy());
        } else {
            mSelectedAddressText.setText(summaryDto.getmSelectedAddress().getAddress());
            mSelectedAddressSubtext.setText(summaryDto.getmSelectedAddress().getPharmacy());
        }

        mSelectedDateText.setText(summaryDto.getmSelectedDate().getDateText());
        mSelectedDateSubtext.setText(summaryDto.getmSelectedDate().getShiftText());

        // Only a positive payment is shown, as "$" followed by String.valueOf of the amount. A
        // payment of 0 or less hides the whole payment row, including its method text.
        if (summaryDto.getPayment() > 0) {
            mSelectedPaymentText.setText("$" + String.valueOf(summaryDto.getPayment()));
            mSelectedPaymentSubtext.setText(summaryDto.getmSelectedPaymentMethod().getPaymentText());

        } else {
            mSelectedPaymentLayout.setVisibility(View.GONE);
        }
    }
}
