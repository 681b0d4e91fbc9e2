/*
 * Lists orders as cards with alternating backgrounds and asks for an order's details when its card
 * is tapped. A holder fills its views only once its views are found and an order is assigned,
 * which screenBuilt and dataLoaded track. setData adopts, replaces or appends to the list, so it
 * also serves loading further pages. The Context given to the constructor inflates the rows and,
 * on a tap, is cast to OrdersActivity to load the details.
 */
package ar.com.mitedor.frontend_android.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ar.com.mitedor.frontend_android.R;
import ar.com.mitedor.frontend_android.activities.orders.OrdersActivity;
import ar.com.mitedor.frontend_android.entities.Order;
import ar.com.mitedor.frontend_android.utils.UnitUtils;
import ar.com.mitedor.frontend_android.utils.UserManagerSingleton;

import java.util.ArrayList;

public class OrderAdapter extends RecyclerView.Adapter<OrderAdapter.ViewHolder> {

    private ArrayList<Order> mData = new ArrayList<>();
    private Context mContext;
    private int RELOAD_LIST_CODE = 200;

    /**
     * The context must be an OrdersActivity, because a tap casts it to one.
     */
    public OrderAdapter(Context context) {
        this.mContext = context;
    }

    @Override
    public OrderAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without a parent, so the next line sets the row's width to MATCH_PARENT and
        // height to WRAP_CONTENT explicitly.
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_order, null);
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(OrderAdapter.ViewHolder holder, int position) {
        Order order = mData.get(position);
        // Set alternate color for background of items.
        if (position % 2 == 0) {
            // Even positions are white and odd ones gray, e.g. rows 0, 1, 2 are white, gray,
            // white.
            holder.itemView.setBackgroundColor(Color.parseColor("#FFFFFF"));
        } else {
            holder.itemView.setBackgroundColor(mContext.getResources().getColor(R.color.gray_background));
        }

        holder.setOrder(order);
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * With an empty list, the given list itself is stored. Otherwise isRefresh starts a fresh list
     * before adding, and without it the items are appended. Example: with 10 orders shown, 10 more
     * and isRefresh false give 20, while isRefresh true gives just the 10 new ones.
     */
    public void setData(ArrayList<Order> data, Boolean isRefresh) {

        // If adapter has no items yet, set data as initial array.
        // Else, add items one by one.
        if (mData.size() == 0) {
            this.mData = data;
        } else {
            // Initialize array before adding items.
            if (isRefresh) {
                mData = new ArrayList<>();
            }
            mData.addAll(data);
        }

        notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private TextView mTextState;
        private TextView mOrderNumber;
        private TextView mTextOrDate;
        private TextView mNewOrderTitle;
        private TextView mStartCoordinationTitle;
        private TextView mOrderDetailTitle;
        private Order order;
        private Boolean dataLoaded = false;
        private Boolean screenBuilt = false;
        private Boolean requested = false;
        private View card;

        public ViewHolder(View itemView) {
            super(itemView);
            // Keeps RecyclerView from reusing this holder for another position.
            setIsRecyclable(false);

            mTextState = itemView.findViewById(R.id.text_state);
            mOrderNumber = itemView.findViewById(R.id.number_order);
            mTextOrDate = itemView.findViewById(R.id.textOrDate);
            mNewOrderTitle = itemView.findViewById(R.id.newOrder);
            mStartCoordinationTitle = itemView.findViewById(R.id.startTitle);
            mOrderDetailTitle = itemView.findViewById(R.id.orderDetailTitle);
            card = itemView.findViewById(R.id.card);

            // The views are ready. Since order is still null at this point, filling happens from
            // setOrder.
            screenBuilt = true;

            if (order != null && dataLoaded) {
                fillData();
            }
        }

        public void setOrder(Order m_order){
            order = m_order;
            // screenBuilt is already true by now, so each bind with a non-null order fills the
            // row.
            dataLoaded = true;

            if (order != null && screenBuilt) {
                fillData();
            }
        }

        // Fill all order data.
        public void fillData() {
            // Appending an empty string turns the order number into text.
            mOrderNumber.setText(order.getOrderNumber() + "");

            int black = Color.parseColor("#000000");

            // The status must be non-null, because it is upper-cased before display.
            mTextState.setText(order.getStatus().toUpperCase());

            // Set paddings.
            Resources r = itemView.getContext().getResources();
            int paddingTop30 = UnitUtils.dpToPx(r, 30);
            int paddingBottom18 = UnitUtils.dpToPx(r, 18);
            int paddingLeft16 = UnitUtils.dpToPx(r, 16);
            // The first row's card gets 30dp top padding instead of 18dp, with 16dp at the sides
            // and 18dp at the bottom.
            if (mData.indexOf(order) == 0) {
                card.setPadding(paddingLeft16, paddingTop30, paddingLeft16, paddingBottom18);
            } else {
                card.setPadding(paddingLeft16, paddingBottom18, paddingLeft16, paddingBottom18);
            }

            // Set date or title for order.
            if (order.getCoordinable()) {
                // This section is for NEW ORDER to create.
                mOrderDetailTitle.setVisibility(View.GONE);
                // A coordinable order shows the new-order and start-coordination titles and a
                // message built from the selected user's first name, so a user must be selected.
                mNewOrderTitle.setVisibility(View.VISIBLE);
                mStartCoordinationTitle.setVisibility(View.VISIBLE);
                mOrderNumber.setTextColor(black);
                mTextState.setTextColor(black);
                mTextOrDate.setTextColor(black);
                mTextOrDate.setText(UserManagerSingleton.getInstance().getSelectedUser().getFirstName() + ", tiene disponible una nueva entrega para coordinar.");

            } else if (order.getDeliveryDate() != null && !order.getDeliveryDate().equals("null")) {
                // The date is shown only when it is present and not the literal text "null". When
                // neither case applies, the date line is hidden.
                mTextOrDate.setText(order.getDeliveryDate());
                mNewOrderTitle.setVisibility(View.GONE);
                mStartCoordinationTitle.setVisibility(View.GONE);
            } else {
                mTextOrDate.setVisibility(View.GONE);
            }

            itemView.setOnClickListener(view -> {
                // Keeps repeated taps on this card from starting more than one details request.
                if (!this.requested) {
                    this.requested = true;
                    ((OrdersActivity)mContext).getOrderDetails(order.getIdOrder());
                }
            });
        }
    }
}
