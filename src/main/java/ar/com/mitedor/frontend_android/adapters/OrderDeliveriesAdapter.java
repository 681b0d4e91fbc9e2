/*
 * Lists the deliveries of one order, each with its number, status, date and an icon picked from
 * its status code. Tapping a row's details view hands that Delivery to a DeliveryDetailsFragment,
 * shown in the orders container of the owning OrdersActivity. The order passed to the constructor
 * decides whether the first row draws its top gray line.
 */
package ar.com.mitedor.frontend_android.adapters;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ar.com.mitedor.frontend_android.R;
import ar.com.mitedor.frontend_android.activities.orders.OrdersActivity;
import ar.com.mitedor.frontend_android.entities.Delivery;
import ar.com.mitedor.frontend_android.fragments.DeliveryDetailsFragment;
import ar.com.mitedor.frontend_android.services.retrofit.dto.OrderResponseDto;

import java.util.ArrayList;

public class OrderDeliveriesAdapter extends RecyclerView.Adapter<OrderDeliveriesAdapter.ViewHolder> {

    private OrdersActivity mContext;
    private ArrayList<Delivery> mData = new ArrayList<>();
    /**
     * Read on every bind; its drugs-to-deliver list must be non-null.
     */
    private OrderResponseDto mCurrentOrder;

    public OrderDeliveriesAdapter(OrdersActivity context, OrderResponseDto currentOrder) {
        mContext = context;
        mCurrentOrder = currentOrder;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with the parent but not attached, so the layout's own parameters apply.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_delivery, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        final Delivery delivery = mData.get(position);

        /* If there are no drugs to deliver, gray line on top should be invisible for the first delivery */
        if (mCurrentOrder.getDrugsToDeliver().size() == 0 && position == 0) {
            // Example: with no drugs to deliver, only row 0 hides the line; with any drugs, every
            // row shows it. The else branch resets a holder that was bound at another position
            // before.
            holder.mGrayLine.setVisibility(View.GONE);
        } else {
            holder.mGrayLine.setVisibility(View.VISIBLE);
        }

        holder.mOrderNumber.setText(delivery.getDeliveryNumber());
        holder.mOrderStatus.setText(delivery.getStatus());
        holder.mOrderDate.setText(delivery.getDeliveryDate());

        // Al hacer clic en la lupita, dirigir al detalle
        holder.mDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DeliveryDetailsFragment df = new DeliveryDetailsFragment();
                Bundle bundle = new Bundle();
                // The Delivery is passed as a Serializable under the key "delivery", and the
                // fragment is placed in orders_container.
                bundle.putSerializable("delivery", delivery);
                df.setArguments(bundle);
                mContext.changeFragment(df, R.id.orders_container, true);
            }
        });

        // getStatusCode() must not be null. "EN_DISTRIBUCION" has its own icon, and any other code
        // the order icon of the row's layout.
        if (delivery.getStatusCode().equals("EN_DISTRIBUCION"))
            holder.mDeliveryIcon.setImageResource(R.drawable.ic_delivery_distribution);
        else
            holder.mDeliveryIcon.setImageResource(R.drawable.ic_order_image);
    }

    @Override
    public int getItemCount() {
        // Returns 0 when setData was given null.
        if (mData == null) return 0;
        return mData.size();
    }

    /**
     * Stores the given list itself, not a copy, and redraws all rows.
     */
    public void setData(ArrayList<Delivery> data) {
        mData = data;
        notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private View mGrayLine;
        private ImageView mDeliveryIcon;
        private TextView mOrderNumber;
        private TextView mOrderStatus;
        private TextView mOrderDate;
        private TextView mDetails;

        public ViewHolder(View itemView) {
            super(itemView);

            mGrayLine = itemView.findViewById(R.id.grayLine);
            mDeliveryIcon = itemView.findViewById(R.id.delivery_icon);
            mOrderNumber = itemView.findViewById(R.id.orderNumber);
            mOrderStatus = itemView.findViewById(R.id.text_state);
            mOrderDate = itemView.findViewById(R.id.textOrDate);
            mDetails = itemView.findViewById(R.id.delivery_details);
        }
    }
}
