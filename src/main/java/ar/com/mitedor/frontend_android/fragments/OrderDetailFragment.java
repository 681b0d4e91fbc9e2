/*
 * Loads one order, chosen by the orderId argument, and lays out its detail screen inside
 * OrdersActivity. The screen covers the toolbar title, order number and image, the medication and
 * deliveries lists, and buttons leading to pending medications or coordination. When the order is
 * not partial and has exactly one delivery, this layout is skipped and the fragment is replaced by
 * that delivery's details. Host progress is turned on before the request and off on error or after
 * the layout is built; the error path also shows a toast and navigates back. mOrder keeps the
 * loaded order for the click handlers set during layout.
 */
package ar.com.mitedor.frontend_android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ar.com.mitedor.frontend_android.R;
import ar.com.mitedor.frontend_android.activities.orders.OrdersActivity;
import ar.com.mitedor.frontend_android.adapters.MedicationAdapter;
import ar.com.mitedor.frontend_android.adapters.OrderDeliveriesAdapter;
import ar.com.mitedor.frontend_android.services.retrofit.RetrofitClient;
import ar.com.mitedor.frontend_android.services.retrofit.MitedorRequestObject;
import ar.com.mitedor.frontend_android.services.retrofit.dto.OrderResponseDto;
import ar.com.mitedor.frontend_android.services.retrofit.service.OrderService;
import ar.com.mitedor.frontend_android.utils.UnitUtils;
import ar.com.mitedor.frontend_android.utils.UserManagerSingleton;
import ar.com.mitedor.frontend_android.views.DividerItemDecoration;

import com.mikhaellopez.circularimageview.CircularImageView;

import java.io.Serializable;

public class OrderDetailFragment extends Fragment {

    private ConstraintLayout mAddPrescriptionArea;
    private TextView mMedicationListTitle;
    private CircularImageView mToolbarImage;

    private RecyclerView mMedicationList;
    private RecyclerView mDeliveriesList;
    private MedicationAdapter mMedicationsAdapter;
    private OrderDeliveriesAdapter mDeliveriesAdapter;

    private TextView mPendingMedicationsButton;
    private TextView mPendingMedicationsInfo;
    private TextView mAddPrescriptionInfo;
    private ConstraintLayout mPendingMedicationsLayout;
    private View fragmentView;

    /**
     * Set in onSuccess before fillData runs; the click listeners and goToDeliveryDetails read it,
     * so they depend on a completed load.
     */
    private OrderResponseDto mOrder;
    private Button mCoordinateOrderButton;
    /**
     * The arguments must not be null and should carry an int under "orderId"; Bundle.getInt
     * returns 0 when the key is absent.
     */
    private Bundle extras;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        extras = this.getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_order_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Controls are bound before the request so the success callback has views to write into.
        createControls(view);
        getOrderDetails();
    }

    public void createControls(View view) {
        fragmentView = view.findViewById(R.id.view);
        mAddPrescriptionArea = view.findViewById(R.id.addPrescriptionArea);
        // The toolbar image lives in the host's layout, so it is looked up on the activity; the
        // cast requires an OrdersActivity host.
        mToolbarImage = ((OrdersActivity)getActivity()).findViewById(R.id.orderPicture);
        mMedicationList = view.findViewById(R.id.medicationsList);
        mMedicationListTitle = view.findViewById(R.id.medicationsTitle);
        mDeliveriesList = view.findViewById(R.id.deliveriesList);
        mCoordinateOrderButton = view.findViewById(R.id.coordinateOrderButton);
        mPendingMedicationsLayout = view.findViewById(R.id.pending_medications_layout);
        mPendingMedicationsInfo = view.findViewById(R.id.pending_medications_info);
        mPendingMedicationsButton = view.findViewById(R.id.pendingMedicationsButton);
        mAddPrescriptionInfo = view.findViewById(R.id.addPrescriptionInfo);

        mMedicationList.addItemDecoration(new DividerItemDecoration(getActivity(), null, false, false));
        mMedicationList.setLayoutManager(new LinearLayoutManager(getActivity()));
        mMedicationsAdapter = new MedicationAdapter();
        mMedicationList.setAdapter(mMedicationsAdapter);

        // The active user's first name is prefixed with no separator, so any spacing must come
        // from the string resource.
        mPendingMedicationsInfo.setText(UserManagerSingleton.getInstance().getActiveUser().getFirstName() + getActivity().getResources().getString(R.string.pending_medications_info));
        mAddPrescriptionInfo.setText(UserManagerSingleton.getInstance().getActiveUser().getFirstName() + getActivity().getResources().getString(R.string.add_prescription_info));
    }

    private void getOrderDetails(){
        OrderService service = RetrofitClient.getRetrofitInstance(getActivity()).buildService(OrderService.class);
        MitedorRequestObject<OrderResponseDto> getOrderObject = new MitedorRequestObject<OrderResponseDto>(service.getOrder(extras.getInt("orderId"))) {
            @Override
            protected void onSuccess(OrderResponseDto result) {
                mOrder = result;
                fillData(result);
            }

            @Override
            protected void onError(String error) {
                // A callback that runs after detach sees a null activity, which fails instanceof,
                // so nothing is shown and no navigation happens.
                if (getActivity() instanceof OrdersActivity) {
                    ((OrdersActivity)getActivity()).showProgress(false);
                    Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
                    getActivity().onBackPressed();
                }
            }
        };

        if (getActivity() instanceof OrdersActivity) {
            ((OrdersActivity)getActivity()).showProgress(true);
        }
        getOrderObject.execute();
    }

    private void fillData(OrderResponseDto order){

        // mOrder was set to this same object in onSuccess, so the header reads the freshly loaded
        // order.
        if (getActivity() instanceof OrdersActivity) {
            ((OrdersActivity)getActivity()).setmToolbarTitle(mOrder.getStatus());
            ((OrdersActivity)getActivity()).setmOrderNumberOrText("Pedido #" + mOrder.getOrderNumber());
        }

        // A non-partial order with one delivery goes to the else branch. A partial order, or one
        // with zero or two deliveries, is laid out here. getDeliveries() is dereferenced on this
        // line, so it must be non-null on this path.
        if (order.getPartial() || order.getDeliveries().size() != 1) {

            mAddPrescriptionArea.setVisibility(order.getAllowUploads() ? View.VISIBLE : View.GONE);
            mToolbarImage.setImageResource(order.getCoordinable() ? R.drawable.ic_coordination_image : R.drawable.ic_order_image);

        // The pending button appears only for a partial order with at least one drug, and the
        // medication list is then hidden in its place.
        boolean showPendingMedicationsButton = order.getPartial() && order.getDrugs().size() > 0;
        // Status codes are compared literally, so getStatusCode() must be non-null.
        boolean pendingMedicationOnReview = order.getStatusCode().equals("REVISION") || order.getStatusCode().equals("AUDITORIA");

           mPendingMedicationsLayout.setVisibility(showPendingMedicationsButton ? View.VISIBLE : View.GONE);
           mMedicationList.setVisibility(showPendingMedicationsButton ? View.GONE : View.VISIBLE);

           mPendingMedicationsButton.setOnClickListener(v -> {
               PendingMedicationsFragment pendingMedicationsFragment = new PendingMedicationsFragment();
               pendingMedicationsFragment.setData(mOrder.getDrugs());
               if (getActivity() instanceof OrdersActivity) {
                   ((OrdersActivity)getActivity()).changeFragment(pendingMedicationsFragment, R.id.orders_container, true);
               }
           });

           // Adds 20dp of top padding when there is no pending button or the medications are under
           // review. The isAdded guard is needed because getResources requires an attached
           // fragment.
           if((!showPendingMedicationsButton || pendingMedicationOnReview) && isAdded() && getActivity() != null) {
                int paddingPixels = (int) UnitUtils.dpToPx(getResources(), 20);
                fragmentView.setPadding(0, paddingPixels, 0, 0);
            }

            // Finished orders are matched by their display status text, not the status code. The
            // padding is reset to 0, the title is hidden and the deliveries list loses its
            // margins.
            if( order.getStatus().equals("Finalizado") && getActivity() instanceof OrdersActivity){
                if (isAdded() && getActivity() != null) {
                    int paddingPixels = (int) UnitUtils.dpToPx(getResources(), 0);
                    fragmentView.setPadding(0, paddingPixels, 0, 0);
                }
                mMedicationListTitle.setVisibility(View.GONE);
                ViewGroup.MarginLayoutParams deliveriesListMargins = (ViewGroup.MarginLayoutParams) mDeliveriesList.getLayoutParams();
                deliveriesListMargins.setMargins(0, 0, 0, 0);
                mDeliveriesList.setLayoutParams(deliveriesListMargins);
            }


            // This runs after the finished-order block, so a coordinable order with drugs to
            // deliver shows the title again. A partial, non-coordinable order keeps the list
            // visibility set earlier.
            if (order.getCoordinable() && order.getDrugsToDeliver().size() > 0) {
                mCoordinateOrderButton.setVisibility(View.VISIBLE);
                mMedicationsAdapter.setData(order.getDrugsToDeliver());
                mMedicationList.setVisibility(View.VISIBLE);
                mMedicationListTitle.setVisibility(View.VISIBLE);
            } else if (!order.getPartial()) {
                mMedicationsAdapter.setData(order.getDrugs());
                mMedicationList.setVisibility(order.getDrugs().size() > 0 ? View.VISIBLE : View.GONE);
                mMedicationListTitle.setVisibility(order.getDrugs().size() > 0 ? View.VISIBLE : View.GONE);
            }

            // The deliveries adapter is rebuilt on each load, and its host cast is unconditional
            // here, so this path needs an OrdersActivity host.
            if (order.getDeliveries() != null && order.getDeliveries().size() > 0) {
                mDeliveriesList.setLayoutManager(new LinearLayoutManager(getActivity()));
                mDeliveriesAdapter = new OrderDeliveriesAdapter(((OrdersActivity)getActivity()), order);
                mDeliveriesList.setAdapter(mDeliveriesAdapter);
                mDeliveriesAdapter.setData(order.getDeliveries());

            }

            // The coordination screen gets the order id under the same "orderId" key that this
            // fragment reads.
            mCoordinateOrderButton.setOnClickListener(v -> {
                CoordinationFragment coordinationFragment = new CoordinationFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("orderId", mOrder.getIdOrder());
                coordinationFragment.setArguments(bundle);
                if (getActivity() instanceof OrdersActivity) {
                    ((OrdersActivity)getActivity()).changeFragment(coordinationFragment, R.id.orders_container, true);
                }
            });

            // Progress is turned off only on this branch; the else branch navigates away without
            // turning it off here.
            if (getActivity() instanceof OrdersActivity) {
                ((OrdersActivity)getActivity()).showProgress(false);
            }
        } else {
            goToDeliveryDetails();
        }

    }

    /**
     * Passes the first delivery as a Serializable, so its class must implement Serializable or the
     * cast throws. It calls changeFragment with false where the other navigations pass true.
     */
    private void goToDeliveryDetails() {
        DeliveryDetailsFragment deliveriesFragment = new DeliveryDetailsFragment();
        Bundle delivery = new Bundle();
        delivery.putSerializable("delivery", (Serializable) mOrder.getDeliveries().get(0));
        deliveriesFragment.setArguments(delivery);
        if (getActivity() instanceof OrdersActivity) {
            ((OrdersActivity)getActivity()).changeFragment(deliveriesFragment, R.id.orders_container, false);
        }
    }

}
