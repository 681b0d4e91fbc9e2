/*
 * Shows one delivery passed as a serializable "delivery" argument: its number, status, medication
 * list, chosen address, date and shift, payment, and optionally the distributor and plate fetched
 * from the server. onViewCreated binds every view and then calls populateData, which reads the
 * argument and fills the views. When the delivery's location flag is set, getLocation requests
 * location data keyed by the delivery number and populateLocationData shows it on success. The
 * host is cast to OrdersActivity in several places, so the fragment depends on that activity.
 */
package ar.com.mitedor.frontend_android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ar.com.mitedor.frontend_android.R;
import ar.com.mitedor.frontend_android.activities.orders.OrdersActivity;
import ar.com.mitedor.frontend_android.adapters.DeliveryMedicationAdapter;
import ar.com.mitedor.frontend_android.entities.Delivery;
import ar.com.mitedor.frontend_android.services.retrofit.RetrofitClient;
import ar.com.mitedor.frontend_android.services.retrofit.MitedorRequestObject;
import ar.com.mitedor.frontend_android.services.retrofit.dto.DeliveryLocationResponseDto;
import ar.com.mitedor.frontend_android.services.retrofit.service.OrderService;
import ar.com.mitedor.frontend_android.views.DividerItemDecoration;

public class DeliveryDetailsFragment extends Fragment {

    /**
     * Read from the arguments in populateData, not in onCreateView, so it is only available after
     * the view is created.
     */
    private Delivery mDelivery;

    private TextView mDeliveryNumber, mDeliveryStatus;
    private DeliveryMedicationAdapter mMedicationAdapter;
    private TextView mDistributor, mPlateNumber;
    /**
     * Hidden when the delivery has no location to show; otherwise made visible by a successful
     * location request, and left as inflated when the request fails.
     */
    private View mLocationLayout;

    private AppCompatImageView mSelectedAddressImage, mSelectedDateImage, mSelectedPaymentImage;
    private TextView mSelectedAddressText, mSelectedDate, mSelectedAddressSubText, mSelectedDateSubText;
    private TextView mSelectedPaymentType, mSelectedPayment;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_delivery_details, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mDeliveryNumber = view.findViewById(R.id.delivery_number);
        mDeliveryStatus = view.findViewById(R.id.delivery_status);
        RecyclerView medicationList = view.findViewById(R.id.medications_list);
        medicationList.addItemDecoration(new DividerItemDecoration(getActivity(), null, false, false));
        // The adapter takes the host as an OrdersActivity, so this cast fails under any other
        // host.
        mMedicationAdapter = new DeliveryMedicationAdapter((OrdersActivity) getActivity());
        medicationList.setLayoutManager(new LinearLayoutManager(getActivity()));
        medicationList.setAdapter(mMedicationAdapter);

        mLocationLayout = view.findViewById(R.id.location_layout);
        mDistributor = view.findViewById(R.id.distributor);
        mPlateNumber = view.findViewById(R.id.plate);


        mSelectedAddressImage = view.findViewById(R.id.selected_address_image);
        mSelectedAddressText = view.findViewById(R.id.address_name);
        mSelectedAddressSubText = view.findViewById(R.id.address_text);
        mSelectedDateImage = view.findViewById(R.id.selected_date_image);
        mSelectedDate = view.findViewById(R.id.date_name);
        mSelectedDateSubText = view.findViewById(R.id.date_text);
        mSelectedPaymentImage = view.findViewById(R.id.selected_payment_image);
        mSelectedPaymentType = view.findViewById(R.id.payment_method);
        mSelectedPayment = view.findViewById(R.id.payment_text);

        // Must run after all lookups above, since populateData writes into every one of these
        // fields.
        populateData();
    }

    private void populateData() {
        mDelivery = (Delivery) getArguments().getSerializable("delivery");

        if(mDelivery.getShowLocation()) {
            getLocation();
        } else {
            mLocationLayout.setVisibility(View.GONE);
        }

        mDeliveryNumber.setText(mDelivery.getDeliveryNumber());
        mDeliveryStatus.setText(mDelivery.getStatus());

        mMedicationAdapter.setData(mDelivery.getDrugs());

        // A null address means no selection was made, so the whole address, date and payment block
        // is hidden instead of filled.
        if(mDelivery.getDeliveryAddress() == null) {
            hideSelections();
        } else {
            // getDeliveryPharmacy must be non-null whenever an address exists. The address text is
            // set in both branches; only a non-empty pharmacy fills the subtext, otherwise it
            // keeps its layout value.
            if(mDelivery.getDeliveryPharmacy().isEmpty()) {
                mSelectedAddressText.setText(mDelivery.getDeliveryAddress());
            } else {
                mSelectedAddressText.setText(mDelivery.getDeliveryAddress());
                mSelectedAddressSubText.setText(mDelivery.getDeliveryPharmacy());
            }

            mSelectedDate.setText(mDelivery.getDeliveryDate());
            mSelectedDateSubText.setText(mDelivery.getDeliveryShift());

            if(mDelivery.getPaymentMethod() != null) {
                mSelectedPaymentType.setText(mDelivery.getPaymentMethod());
                // The amount is prefixed with a dollar sign by string concatenation, e.g. a
                // payment of 150 shows "$150".
                mSelectedPayment.setText("$"+mDelivery.getPayment());
            } else {
                // Without a payment method, the amount, icon and type are all hidden rather than
                // shown empty.
                mSelectedPayment.setVisibility(View.GONE);
                mSelectedPaymentImage.setVisibility(View.GONE);
                mSelectedPaymentType.setVisibility(View.GONE);
            }
        }

        ((OrdersActivity) getActivity()).showProgress(false);
    }

    private void getLocation() {
        OrderService orderService = RetrofitClient.getRetrofitInstance(getActivity()).buildService(OrderService.class);
        // The delivery number is stored as text and parsed with Integer.valueOf; a non-numeric
        // number throws NumberFormatException before any request is sent.
        MitedorRequestObject<DeliveryLocationResponseDto> transaction = new MitedorRequestObject<DeliveryLocationResponseDto>(orderService.getDeliveryLocation(Integer.valueOf(mDelivery.getDeliveryNumber()))) {

            @Override
            protected void onSuccess(DeliveryLocationResponseDto result) {
                populateLocationData(result);

                if(getActivity() instanceof OrdersActivity) {
                    ((OrdersActivity) getActivity()).showProgress(false);
                }

                mLocationLayout.setVisibility(View.VISIBLE);
            }

            @Override
            protected void onError(String errorMessage) {
                // A failure only hides progress: no message is shown and the location section
                // keeps its current visibility.
                if(getActivity() instanceof OrdersActivity) {
                    ((OrdersActivity) getActivity()).showProgress(false);
                }
            }
        };

        if (getActivity() instanceof OrdersActivity) {
            ((OrdersActivity) getActivity()).showProgress(true);
        }
        transaction.execute();
    }

    /**
     * The plate comes from the dto's getPatent value; the section is shown as soon as both fields
     * are set.
     */
    private void populateLocationData(DeliveryLocationResponseDto dto) {
        mDistributor.setText(dto.getDistributor());
        mPlateNumber.setText(dto.getPatent());
        mLocationLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Hides all nine selection views: icon, title and subtext for address and date, and icon, type
     * and amount for payment.
     */
    private void hideSelections() {
        mSelectedAddressImage.setVisibility(View.GONE);
        mSelectedAddressText.setVisibility(View.GONE);
        mSelectedAddressSubText.setVisibility(View.GONE);
        mSelectedDateImage.setVisibility(View.GONE);
        mSelectedDate.setVisibility(View.GONE);
        mSelectedDateSubText.setVisibility(View.GONE);
        mSelectedPaymentImage.setVisibility(View.GONE);
        mSelectedPaymentType.setVisibility(View.GONE);
        mSelectedPayment.setVisibility(View.GONE);

    }
}
