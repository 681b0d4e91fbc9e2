/*
 * Runs the delivery coordination for one order inside OrdersActivity. It reads orderId from the
 * arguments, fetches the coordination proposal, and then walks the user through address, date and,
 * only when the proposal needs payment, payment method. At the end it hands a summary DTO and a
 * confirmation DTO to the activity and opens SummaryFragment. actualStep holds the current step.
 * CoordinationAdapter lists the options for that step and keeps the selection, and the
 * CoordinationInterface callbacks copy the selection into fields and move forward. previousStep
 * undoes one step, and isFirstStep reports when none is left. Choosing another pharmacy or
 * rejecting leaves this flow for PharmacyChangeActivity or CoordinationRejectFragment.
 */
package ar.com.mitedor.frontend_android.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ar.com.mitedor.frontend_android.R;
import ar.com.mitedor.frontend_android.activities.orders.OrdersActivity;
import ar.com.mitedor.frontend_android.activities.orders.PharmacyChangeActivity;
import ar.com.mitedor.frontend_android.adapters.CoordinationAdapter;
import ar.com.mitedor.frontend_android.adapters.MedicationAdapter;
import ar.com.mitedor.frontend_android.services.retrofit.RetrofitClient;
import ar.com.mitedor.frontend_android.services.retrofit.MitedorRequestObject;
import ar.com.mitedor.frontend_android.services.retrofit.dto.CoordinationConfirmationRequestDto;
import ar.com.mitedor.frontend_android.services.retrofit.dto.CoordinationProposalDateDto;
import ar.com.mitedor.frontend_android.services.retrofit.dto.CoordinationProposalDto;
import ar.com.mitedor.frontend_android.services.retrofit.dto.CoordinationProposalPaymentMethodDto;
import ar.com.mitedor.frontend_android.services.retrofit.dto.CoordinationResponseDto;
import ar.com.mitedor.frontend_android.services.retrofit.dto.SummaryDto;
import ar.com.mitedor.frontend_android.services.retrofit.service.OrderService;
import ar.com.mitedor.frontend_android.utils.UserManagerSingleton;
import ar.com.mitedor.frontend_android.views.DividerItemDecoration;

import com.mikhaellopez.circularimageview.CircularImageView;

public class CoordinationFragment extends Fragment implements CoordinationInterface {

    private RecyclerView mMedicationsList;
    private RecyclerView mCoordinationOptionsList;
    private MedicationAdapter mMedicationAdapter;
    private CoordinationAdapter mCoordinationAdapter;
    private AppCompatImageView mProgressIcon;
    private TextView mSeeMoreText;
    private TextView mChoosePharmacy;
    private TextView mSelectedAddressText;
    private TextView mSelectedAddressSubtext;
    private TextView mSelectedDateText;
    private TextView mSelectedDateSubtext;
    private TextView mRejectText;
    private View mSelectedAddressLayout;
    private View mSelectedDateLayout;
    private TextView mPaymentRequired;
    private TextView mPaymentAmount;
    private Bundle extras;
    private Button mContinueButton;
    private Button mRejectButton;
    private Integer mOrderId;
    private CircularImageView mToolbarImage;
    /**
     * Blocks starting PharmacyChangeActivity twice from repeated taps; onResume clears it once the
     * fragment is visible again.
     */
    private Boolean mapOpened = false;

    /**
     * Set only in the request's onSuccess. The step, reject and summary code read it, so they
     * depend on the response having arrived.
     */
    private CoordinationResponseDto mCoordinationProposal;

    /**
     * Steps in flow order. PAYMENT_METHOD is skipped when the proposal does not need payment, and
     * SUMMARY is reached when goToSummary leaves the fragment.
     */
    public enum SelectionSteps{
        ADDRESS,
        DATE,
        PAYMENT_METHOD,
        SUMMARY
    }

    private SelectionSteps actualStep;

    private CoordinationProposalDto mSelectedAddress;

    /**
     * The address option that was not chosen. It is kept because an "Afiliado" selection shows
     * this option's pharmacy as its subtext.
     */
    private CoordinationProposalDto mUnselectedAddress;

    private CoordinationProposalDateDto mSelectedDate;

    private CoordinationProposalPaymentMethodDto mSelectedPaymentMethod;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reset here and in onAttach, so a recreated fragment always starts at the address step.
        actualStep = SelectionSteps.ADDRESS;
        extras = getArguments();
        if (extras != null) {
            // Bundle.getInt yields 0 when the key is absent; mOrderId stays null only when there
            // are no arguments at all.
            mOrderId = extras.getInt("orderId");
        }
        ((OrdersActivity) getActivity()).setmToolbarTitle(getString(R.string.coordination_toolbar_title));
        ((OrdersActivity) getActivity()).setmOrderNumberOrText("Pedido #" + mOrderId.toString());
        // The toolbar picture belongs to the activity layout, so it is looked up through the
        // activity and not this fragment's view.
        mToolbarImage = (CircularImageView) ((OrdersActivity) getActivity()).findViewById(R.id.orderPicture);
        mToolbarImage.setImageResource(R.drawable.ic_coordination_image);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_coordination, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        createControls(view);
        getCoordinationDetails();
        setListeners();
    }

    public void createControls(View view){
        // Hides the activity's order detail picture while coordinating.
        getActivity().findViewById(R.id.orderPictureDetail).setVisibility(View.GONE);
        if (getActivity() instanceof OrdersActivity){
            ((OrdersActivity) getActivity()).showProgress(true);
        }
        mSeeMoreText = view.findViewById(R.id.seeMore);
        mProgressIcon = view.findViewById(R.id.progressIcons);
        mMedicationsList = view.findViewById(R.id.medicationsToDeliverList);
        mCoordinationOptionsList = view.findViewById(R.id.coordinationOptionsList);
        mContinueButton = view.findViewById(R.id.continueButton);
        mChoosePharmacy = view.findViewById(R.id.choosePharmacy);
        mRejectButton = view.findViewById(R.id.rejectButton);
        mMedicationsList.addItemDecoration(new DividerItemDecoration(getActivity(), null, false, false));
        mMedicationsList.setLayoutManager(new LinearLayoutManager(getActivity()));
        mMedicationAdapter = new MedicationAdapter();
        mMedicationsList.setAdapter(mMedicationAdapter);
        mSelectedAddressLayout = view.findViewById(R.id.selectedAddressLayout);
        mSelectedAddressText = view.findViewById(R.id.selectedAddressText);
        mSelectedAddressSubtext = view.findViewById(R.id.selectedAddressSubtext);
        mSelectedDateLayout = view.findViewById(R.id.selectedDateLayout);
        mSelectedDateText = view.findViewById(R.id.selectedDateText);
        mSelectedDateSubtext = view.findViewById(R.id.selectedDateSubtext);
        mCoordinationAdapter = new CoordinationAdapter(getActivity(), this);
        mCoordinationOptionsList.setLayoutManager(new LinearLayoutManager(getActivity()));
        mCoordinationOptionsList.setAdapter(mCoordinationAdapter);
        mPaymentRequired = view.findViewById(R.id.paymentRequired);
        // Builds the sentence by putting the selected user's first name in front of the resource
        // text; the reject text below is built the same way.
        mPaymentRequired.setText(UserManagerSingleton.getInstance().getSelectedUser().getFirstName() + getActivity().getResources().getString(R.string.payment_required));
        mPaymentAmount = view.findViewById(R.id.paymentAmount);
        mRejectText = view.findViewById(R.id.rejectText);
        mRejectText.setText(UserManagerSingleton.getInstance().getSelectedUser().getFirstName() + getActivity().getResources().getString(R.string.reject_coordination_text));
    }

    public void setListeners(){
        mSeeMoreText.setOnClickListener(v -> {
            // Toggles the medications list: if it is visible it is hidden and the label switches
            // to "show more", otherwise it is shown and the label switches to "show less".
            boolean isVisible = (mMedicationsList.getVisibility() == View.VISIBLE);

            mMedicationsList.setVisibility(isVisible ? View.GONE : View.VISIBLE);

            mSeeMoreText.setText((isVisible ? "Ver m\u00e1s" : "Ver menos"));
        });
        mChoosePharmacy.setOnClickListener(v -> {
            if (!mapOpened) {
                mapOpened = true;
                Intent intent = new Intent(getActivity(), PharmacyChangeActivity.class);
                intent.putExtra("orderId", mOrderId);
                intent.putExtra("proposal", mCoordinationProposal);
                // Started through the activity, so PHARMACY_CHANGE_REQUEST_CODE is delivered to the
                // activity's result handler.
                getActivity().startActivityForResult(intent, OrdersActivity.PHARMACY_CHANGE_REQUEST_CODE);
            }
        });
        mRejectButton.setOnClickListener(v -> {
            CoordinationRejectFragment fragment = new CoordinationRejectFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("orderId", mOrderId);
            // Reads the proposal id, so this relies on the proposal having loaded.
            bundle.putInt("proposalId", mCoordinationProposal.getProposalId());
            fragment.setArguments(bundle);
            ((OrdersActivity) getActivity()).changeFragment(fragment, R.id.orders_container, true);
        });
        mContinueButton.setOnClickListener(v -> nextStep());
    }

    /**
     * Fills both adapters from the response. The progress icon uses its three-step variant when
     * payment is needed and the two-step one otherwise, and the same rule is applied at every step
     * change below.
     */
    public void fillData(CoordinationResponseDto responseDto){
        mMedicationAdapter.setData(responseDto.getDrugs());
        mCoordinationAdapter.setData(responseDto);
        mProgressIcon.setImageResource(responseDto.needsPayment() ? R.drawable.ic_three_steps_address : R.drawable.ic_two_steps_address);
        if (getActivity() instanceof OrdersActivity){
            ((OrdersActivity) getActivity()).showProgress(false);
        }
    }

    /**
     * Continuing requires an option chosen in the adapter, otherwise a toast asks for one. SUMMARY
     * falls to default and does nothing, since the fragment has already been replaced by then.
     */
    private void nextStep(){
        if (mCoordinationAdapter.getmSelectedViewHolder() != null){
            switch (actualStep){
                case ADDRESS:
                    onConfirmAddress();
                    break;
                case DATE:
                    onConfirmDate();
                    break;
                case PAYMENT_METHOD:
                    onConfirmPaymentMethod();
                    break;
                default:
                    break;
            }
        } else {
            Toast.makeText(getActivity(), "Para continuar, debe seleccionar una opci\u00f3n.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * DATE goes back to ADDRESS by restoring the address icon and pharmacy button, hiding the
     * chosen address and clearing it. PAYMENT_METHOD goes back to DATE by clearing the date and
     * hiding the date and payment views. SUMMARY only resets actualStep, to PAYMENT_METHOD or DATE
     * depending on needsPayment, and changes no views. ADDRESS has no earlier step and does
     * nothing.
     */
    public void previousStep(){
        switch (actualStep){
            case DATE:
                mProgressIcon.setImageResource(mCoordinationProposal.needsPayment() ? R.drawable.ic_three_steps_address : R.drawable.ic_two_steps_address);
                mCoordinationAdapter.setStep(SelectionSteps.ADDRESS);
                mSelectedAddressLayout.setVisibility(View.GONE);
                mChoosePharmacy.setVisibility(View.VISIBLE);
                mSelectedAddress = null;
                actualStep = SelectionSteps.ADDRESS;
                break;
            case PAYMENT_METHOD:
                mProgressIcon.setImageResource(mCoordinationProposal.needsPayment() ? R.drawable.ic_three_steps_date : R.drawable.ic_two_steps_date);
                mCoordinationAdapter.setStep(SelectionSteps.DATE);
                mSelectedDate = null;
                mSelectedDateLayout.setVisibility(View.GONE);
                actualStep = SelectionSteps.DATE;
                mPaymentRequired.setVisibility(View.GONE);
                mPaymentAmount.setVisibility(View.GONE);
                break;
            case SUMMARY:
                if (mCoordinationProposal.needsPayment()) {
                    actualStep = SelectionSteps.PAYMENT_METHOD;
                } else {
                    actualStep = SelectionSteps.DATE;
                }
                break;
            default:
                break;
        }
    }

    public Boolean isFirstStep(){
        return actualStep == SelectionSteps.ADDRESS;
    }

    @Override
    public void onConfirmAddress() {
        mChoosePharmacy.setVisibility(View.GONE);
        // Both the chosen and the other option are read from the adapter before it switches to the
        // date step.
        mSelectedAddress = mCoordinationAdapter.getmSelectedAddress();
        mUnselectedAddress = mCoordinationAdapter.getmUselectedAddress();
        mCoordinationAdapter.setStep(SelectionSteps.DATE);
        mProgressIcon.setImageResource(mCoordinationProposal.needsPayment() ? R.drawable.ic_three_steps_date : R.drawable.ic_two_steps_date);
        mSelectedAddressLayout.setVisibility(View.VISIBLE);
        // For the affiliate's own address the pharmacy shown comes from the other option;
        // otherwise the chosen option supplies both lines.
        if (mSelectedAddress.getAddressText().equals("Afiliado")){
            mSelectedAddressText.setText(mSelectedAddress.getAddress());
            mSelectedAddressSubtext.setText(mUnselectedAddress.getPharmacy());
        } else {
            mSelectedAddressText.setText(mSelectedAddress.getAddress());
            mSelectedAddressSubtext.setText(mSelectedAddress.getPharmacy());
        }
        actualStep = SelectionSteps.DATE;
    }

    @Override
    public void onConfirmDate() {
        mSelectedDate = mCoordinationAdapter.getmSelectedDate();
        // With payment, the flow moves on to the payment step, shows the amount prefixed with a
        // dollar sign and fills the chosen date. Without payment, it goes straight to the summary.
        if (mCoordinationProposal.needsPayment()){
            mProgressIcon.setImageResource(R.drawable.ic_three_steps_payment);
            mCoordinationAdapter.setStep(SelectionSteps.PAYMENT_METHOD);
            actualStep = SelectionSteps.PAYMENT_METHOD;
            mPaymentRequired.setVisibility(View.VISIBLE);
            mPaymentAmount.setText("$" + mCoordinationProposal.getPayment().toString());
            mPaymentAmount.setVisibility(View.VISIBLE);
            mSelectedDateLayout.setVisibility(View.VISIBLE);
            mSelectedDateText.setText(mSelectedDate.getDateText());
            mSelectedDateSubtext.setText(mSelectedDate.getShiftText());
        } else {
            actualStep = SelectionSteps.SUMMARY;
            goToSummary();
        }
    }

    @Override
    public void onConfirmPaymentMethod() {
        // The step is set before leaving so that previousStep can step back to PAYMENT_METHOD from
        // SUMMARY.
        actualStep = SelectionSteps.SUMMARY;
        mSelectedPaymentMethod = mCoordinationAdapter.getmSelectedPaymentMethod();
        goToSummary();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        actualStep = SelectionSteps.ADDRESS;
    }

    /**
     * Stores the summary and confirmation DTOs on the activity before swapping in SummaryFragment.
     * The selections read by the builders must already be set.
     */
    private void goToSummary(){
        ((OrdersActivity)getActivity()).setmToolbarTitle(getString(R.string.coordination_summary_title));
        ((OrdersActivity) getActivity()).setmSummaryDto(buildSummaryDto());
        ((OrdersActivity) getActivity()).setmConfirmationDto(buildConfirmationDto());
        SummaryFragment fragment = new SummaryFragment();
        ((OrdersActivity) getActivity()).changeFragment(fragment, R.id.orders_container, true);
    }

    /**
     * Builds an acceptance: no pharmacy change, no reject comment, and address, date and shift
     * codes from the selections. The payment code is set only when payment is needed, since
     * mSelectedPaymentMethod is otherwise never filled.
     */
    private CoordinationConfirmationRequestDto buildConfirmationDto(){
        CoordinationConfirmationRequestDto confirmationDto = new CoordinationConfirmationRequestDto();
        confirmationDto.setOrderId(mOrderId);
        confirmationDto.setProposalId(mCoordinationProposal.getProposalId());
        confirmationDto.setChangePharmacy(false);
        confirmationDto.setAccepted(true);
        confirmationDto.setRejectComment(null);
        confirmationDto.setAddressCode(mSelectedAddress.getAddressCode());
        confirmationDto.setDateCode(mSelectedDate.getDateCode());
        confirmationDto.setShiftCode(mSelectedDate.getShiftCode());
        if (mCoordinationProposal.needsPayment()){
            confirmationDto.setPaymentCode(mSelectedPaymentMethod.getPaymentCode());
        }
        return confirmationDto;
    }

    private SummaryDto buildSummaryDto(){
        SummaryDto summaryDto = new SummaryDto();
        summaryDto.setOrderId(mOrderId);
        summaryDto.setDrugs(mCoordinationProposal.getDrugs());
        summaryDto.setmSelectedAddress(mSelectedAddress);
        summaryDto.setmUselectedAddress(mUnselectedAddress);
        summaryDto.setmSelectedDate(mSelectedDate);
        // Null when the proposal needed no payment, because the payment step never ran.
        summaryDto.setmSelectedPaymentMethod(mSelectedPaymentMethod);
        summaryDto.setPayment(mCoordinationProposal.getPayment());
        return summaryDto;
    }

    /**
     * On success the proposal is stored before fillData uses it. On failure a connection error is
     * shown and the screen is popped.
     */
    private void getCoordinationDetails(){
        OrderService service = RetrofitClient.getRetrofitInstance(getActivity()).buildService(OrderService.class);
        new MitedorRequestObject<CoordinationResponseDto>(service.getCoordinationDetails(mOrderId)) {
            @Override
            protected void onSuccess(CoordinationResponseDto response) {
                mCoordinationProposal = response;
                fillData(mCoordinationProposal);
            }
            @Override
            protected void onError(String error) {
                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
                getActivity().onBackPressed();
            }
        }.execute();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-enables the pharmacy button after returning, for example from PharmacyChangeActivity.
        mapOpened = false;
    }
}
