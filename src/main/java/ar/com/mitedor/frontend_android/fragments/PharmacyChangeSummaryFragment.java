/*
 * Shows a summary of moving an order to another pharmacy and sends the user's confirmation.
 * newInstance stores the order id, the coordination proposal and the chosen pharmacy as arguments;
 * onCreate reads them back, and onViewCreated shows the pharmacy's address and name and the
 * proposal's drugs. Confirming sends buildConfirmationDto through
 * OrderService.confirmOrRejectCoordination. Success opens CoordinationResultActivity for a result,
 * and an error restores the form and shows a toast. While the call runs, the requested flag and
 * the progress wheel keep further taps from sending anything.
 */
package ar.com.mitedor.frontend_android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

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
import ar.com.mitedor.frontend_android.services.retrofit.dto.CoordinationResponseDto;
import ar.com.mitedor.frontend_android.services.retrofit.dto.PharmacyResponseDto;
import ar.com.mitedor.frontend_android.services.retrofit.service.OrderService;
import ar.com.mitedor.frontend_android.utils.UserManagerSingleton;
import ar.com.mitedor.frontend_android.views.DividerItemDecoration;
import ar.com.mitedor.frontend_android.views.ProgressWheel;

public class PharmacyChangeSummaryFragment extends Fragment {

    private CoordinationResponseDto proposal;
    private PharmacyResponseDto pharmacy;
    private RecyclerView mMedicationsList;
    private MedicationAdapter mMedicationAdapter;
    private Button mContinueButton;
    private TextView mPharmacyChangeInfo;
    private TextView mSelectedAddressSubtext;
    private TextView mSelectedAddressText;
    private ConstraintLayout mProgressWheelLayout;
    private ProgressWheel mProgressWheel;
    private ScrollView mMainLayout;
    private Integer orderId;
    /**
     * True while a confirmation call is out. It starts false so that the first tap goes through.
     */
    private Boolean requested = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onViewCreated reads pharmacy and proposal without checks, and here only the arguments
        // set by newInstance supply them.
        if (getArguments() != null) {
            pharmacy = (PharmacyResponseDto) getArguments().getSerializable("pharmacy");
            proposal = (CoordinationResponseDto) getArguments().getSerializable("proposal");
            // getInt returns 0 when the key is missing, so orderId is never null inside this
            // branch.
            orderId = getArguments().getInt("orderId");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pharmacy_change_summary, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mMainLayout = view.findViewById(R.id.main_layout);
        mProgressWheelLayout = view.findViewById(R.id.progress_wheel_layout);
        mProgressWheel = view.findViewById(R.id.progress_wheel);
        // The wheel layout is hidden first so that the summary is visible before any confirmation.
        showProgress(false);
        mPharmacyChangeInfo = view.findViewById(R.id.pharmacy_change_info);
        mSelectedAddressText = view.findViewById(R.id.selectedAddressText);
        mSelectedAddressSubtext = view.findViewById(R.id.selectedAddressSubtext);
        mMedicationsList = view.findViewById(R.id.medicationsList);
        mContinueButton = view.findViewById(R.id.confirm);

        // The legend uses the first name of UserManagerSingleton's selected user, so a user must
        // already be selected when this screen opens.
        mPharmacyChangeInfo.setText(UserManagerSingleton.getInstance().getSelectedUser().getFirstName() + getString(R.string.pharmacy_change_legend));
        mSelectedAddressText.setText(pharmacy.getAddress());
        mSelectedAddressSubtext.setText(pharmacy.getName());

        mMedicationsList.addItemDecoration(new DividerItemDecoration(getActivity(), null, false, false));
        mMedicationsList.setLayoutManager(new LinearLayoutManager(getActivity()));
        mMedicationAdapter = new MedicationAdapter(true);
        mMedicationsList.setAdapter(mMedicationAdapter);
        mMedicationAdapter.setData(proposal.getDrugs());
        mContinueButton.setOnClickListener(v -> confirmPharmacyChange());
    }

    private void confirmPharmacyChange() {
        // A tap while requested is true does nothing, so a double tap sends one confirmation.
        if(!requested) {


            OrderService service = RetrofitClient.getRetrofitInstance(getActivity()).buildService(OrderService.class);
            // The DTO is built at tap time from the stored order id, proposal and pharmacy.
            MitedorRequestObject<Void> obj = new MitedorRequestObject<Void>(service.confirmOrRejectCoordination(buildConfirmationDto())) {

                @Override
                protected void onSuccess(Void response) {
                    Intent startCoordinationResult = new Intent(getActivity(), CoordinationResultActivity.class);
                    startCoordinationResult.putExtra("orderId", orderId);
                    startCoordinationResult.putExtra("mode", "pharmacy_change");
                    requested = false;
                    // PHARMACY_CHANGE_REQUEST_CODE identifies this result in the activity's onActivityResult.
                    // The progress wheel stays shown while the result screen opens.
                    getActivity().startActivityForResult(startCoordinationResult, OrdersActivity.PHARMACY_CHANGE_REQUEST_CODE);
                }

                @Override
                protected void onError(String errorMessage) {
                    requested = false;
                    // Passing requested after clearing it hides this fragment's wheel. The host's
                    // progress is also hidden when the host is an OrdersActivity, and the server
                    // message uses LENGTH_LONG.
                    showProgress(requested);
                    if (getActivity() instanceof OrdersActivity) {
                        ((OrdersActivity) getActivity()).showProgress(false);
                    }
                    Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
                }
            };
            // The flag is set before execute, so even an immediate reply finds it set and clears
            // it.
            requested = true;
            showProgress(requested);
            obj.execute();
        }
    }

    /**
     * Swaps the form and the wheel: true hides main_layout and spins the wheel, and false does the
     * reverse.
     */
    private void showProgress(Boolean show) {
        mMainLayout.setVisibility(show ? View.GONE : View.VISIBLE);
        mProgressWheelLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            mProgressWheel.startSpinning();
        } else {
            mProgressWheel.stopSpinning();
        }
    }

    /**
     * The pharmacy change is sent as a proposal that is not accepted, with changePharmacy true,
     * and the chosen pharmacy's id goes in the reject comment.
     */
    private CoordinationConfirmationRequestDto buildConfirmationDto() {
        CoordinationConfirmationRequestDto requestDto = new CoordinationConfirmationRequestDto();
        requestDto.setOrderId(orderId);
        requestDto.setProposalId(proposal.getProposalId());
        requestDto.setChangePharmacy(true);
        requestDto.setAccepted(false);
        requestDto.setRejectComment(pharmacy.getIdPharmacy());
        return requestDto;
    }

    /**
     * putInt unboxes orderId, so a null id throws a NullPointerException here. pharmacy and
     * proposal are stored as Serializable.
     */
    public static PharmacyChangeSummaryFragment newInstance(Integer orderId, CoordinationResponseDto proposal, PharmacyResponseDto pharmacy) {
        PharmacyChangeSummaryFragment fragment = new PharmacyChangeSummaryFragment();
        Bundle args = new Bundle();
        args.putInt("orderId", orderId);
        args.putSerializable("pharmacy", pharmacy);
        args.putSerializable("proposal", proposal);
        fragment.setArguments(args);
        return fragment;
    }
}
