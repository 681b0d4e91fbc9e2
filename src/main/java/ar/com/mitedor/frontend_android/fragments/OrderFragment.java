/*
 * Shows a paged list of orders inside OrdersActivity. Pages come from OrderService.getOrderList
 * with lastOrderId as a cursor: null asks for the first page, and each non-empty reply moves the
 * cursor to the id of its last order. onCreateView asks for the first page, the scroll listener
 * asks for the next page when the list reaches the bottom, and reloadList or a sticky
 * ActiveUserChangeEvent reset the cursor and start over. getData only starts a request while the
 * requested flag is clear. Both replies clear the flag, and so do onPause and onStop.
 */
package ar.com.mitedor.frontend_android.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ar.com.mitedor.frontend_android.R;
import ar.com.mitedor.frontend_android.activities.orders.OrdersActivity;
import ar.com.mitedor.frontend_android.adapters.OrderAdapter;
import ar.com.mitedor.frontend_android.entities.Order;
import ar.com.mitedor.frontend_android.entities.User;
import ar.com.mitedor.frontend_android.events.ActiveUserChangeEvent;
import ar.com.mitedor.frontend_android.services.retrofit.RetrofitClient;
import ar.com.mitedor.frontend_android.services.retrofit.MitedorRequestObject;
import ar.com.mitedor.frontend_android.services.retrofit.dto.HomeResponseDto;
import ar.com.mitedor.frontend_android.services.retrofit.service.OrderService;
import ar.com.mitedor.frontend_android.utils.UserManagerSingleton;

import com.mikhaellopez.circularimageview.CircularImageView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class OrderFragment extends BaseFragment {




    private RecyclerView mRecyclerView;
    private OrderAdapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * Orders loaded so far, across all pages. It is created in onCreate, so it outlives view
     * recreation and lets onCreateView refill the adapter without a request.
     */
    private ArrayList<Order> mData;
    /**
     * True from the start of a request until its reply, pause or stop. getData starts nothing
     * while it is set.
     */
    private boolean requested;
    private ProgressDialog mProgress;
    private ImageView mImageToolbar;
    private TextView mEmptyListInfo;
    private User selectedUser;

    /**
     * Paging cursor. While it is null, the next reply is treated as a first page: it clears mData
     * and decides whether the empty-list message shows.
     */
    private Integer lastOrderId;

    public static OrderFragment newInstance() {
        OrderFragment fragment = new OrderFragment();
        return fragment;
    }


    /**
     * Left empty because this list takes nothing from the home response.
     */
    @Override
    public void loadHomeDetails(HomeResponseDto response) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mData = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_order, container, false);
        selectedUser = UserManagerSingleton.getInstance().getUser(getArguments().getString("mSapId"));
        mRecyclerView = v.findViewById(R.id.order_recycler);
        mEmptyListInfo = v.findViewById(R.id.empty_list_message);
        ((CircularImageView) getActivity().findViewById(R.id.orderPicture)).setImageResource(R.drawable.ic_order_image);

        // These views belong to the host activity's layout, not the fragment's. The list shows the
        // order picture and hides the detail picture.
        getActivity().findViewById(R.id.orderPictureDetail).setVisibility(View.GONE);

        mLayoutManager = new LinearLayoutManager(getActivity());
        mAdapter = new OrderAdapter(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // canScrollVertically(1) is false once the list cannot move further down, so
                // reaching the end asks for the page after lastOrderId. While a request is
                // running, the flag keeps each further scroll event from repeating it.
                if (!requested && !recyclerView.canScrollVertically(1)) {
                    getData(false);
                }
            }
        });

        // mData and lastOrderId survive view recreation, so a returning view reuses the loaded
        // orders instead of asking again.
        if (mData.isEmpty()) {
            getData(true);
        } else {

            mAdapter.setData(mData, false);

        }
        return v;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        ((OrdersActivity)getActivity()).setmToolbarTitle(getString(R.string.orders_title));
        ((OrdersActivity)getActivity()).setmOrderNumberOrText(getActivity().getResources().getString(R.string.order_appbar_sub_text));
    }

    /**
     * Sticky, so an event posted before onStart registers this fragment is still delivered at
     * registration. Removing it afterwards means it is handled once. Resetting the cursor makes
     * the request a first page, so the previous user's orders are cleared when the reply arrives.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onActiveUserChange(ActiveUserChangeEvent event) {
        selectedUser = event.getUser();
        lastOrderId = null;
        getData(true);
        EventBus.getDefault().removeStickyEvent(event);
    }

    // Loads the next page of orders after lastOrderId, unless a request is already running
    private void getData(Boolean reload){
        if (getActivity() instanceof OrdersActivity) {
            ((OrdersActivity) getActivity()).showProgressOnOrdersList(true);
        }
        OrderService service = RetrofitClient.getRetrofitInstance(getActivity()).buildService(OrderService.class);
        MitedorRequestObject<List<Order>> obj = new MitedorRequestObject<List<Order>>(service.getOrderList(lastOrderId)) {
            @Override
            protected void onSuccess(List<Order> response) {
                // Only a first-page reply drops the old list and sets the empty-list message.
                // Later pages leave both alone.
                if (lastOrderId == null) {
                    mData.clear();
                    mEmptyListInfo.setVisibility(response.size() == 0 ? View.VISIBLE : View.GONE);
                }
                // An empty page leaves the cursor where it was, so the next scroll to the bottom
                // asks again from the same order. For example, a page ending with order 41 makes
                // the next call getOrderList(41).
                if( response.size() > 0) {
                    lastOrderId = response.get(response.size() - 1).getIdOrder();
                    // The adapter gets just this page and the reload flag, while mData collects
                    // every page for view recreation.
                    mAdapter.setData((ArrayList<Order>) response, reload);
                    mData.addAll(response);
                    mProgress.cancel();
                }
                requested = false;

                if (getActivity() instanceof OrdersActivity) {
                    ((OrdersActivity) getActivity()).showProgress(false);
                    ((OrdersActivity) getActivity()).showProgressOnOrdersList(false);
                }
            }

            @Override
            protected void onError(String errorMessage) {
                mProgress.cancel();
                requested = false;
                if (getActivity() instanceof OrdersActivity) {
                    ((OrdersActivity) getActivity()).showProgress(false);
                    ((OrdersActivity) getActivity()).showProgressOnOrdersList(false);
                }
                // The fragment may already be detached when the error arrives, so the toast is
                // shown only while there is an activity.
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
                }
            }
        };

        // The request object is built on every call but executes only when nothing is running.
        // requested is cleared once the answer arrives, whether it succeeded or failed.
        if (!requested) {
            requested = true;
            obj.execute();
        }

    }

    /**
     * Entry point for the host to restart from the first page. mData is cleared when the reply
     * comes, not here.
     */
    public void reloadList() {
        lastOrderId = null;
        getData(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Events, the sticky user change included, reach this fragment only between onStart and
        // onStop.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        mProgress.cancel();
        requested = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        mProgress.cancel();
        // Clearing the flag lets the list request again after the fragment returns, even if an
        // earlier reply is still outstanding.
        requested = false;
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Built here because it needs the activity. The cancel calls in pause, stop, detach and
        // the callbacks depend on it existing.
        mProgress = new ProgressDialog(getActivity());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mProgress.cancel();
    }

}
