/*
 * Shows delivered medications in a RecyclerView, one card per medication, with a nested list of
 * traces on each card. The owning activity supplies the list through setData, and onBindViewHolder
 * fills a card from the item at its position. Each card holds its own TracesAdapter, which is
 * given that medication's traces on every bind. A "see more" label shows or hides the card's
 * detail section.
 */
package ar.com.mitedor.frontend_android.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ar.com.mitedor.frontend_android.R;
import ar.com.mitedor.frontend_android.activities.orders.OrdersActivity;
import ar.com.mitedor.frontend_android.entities.Medication;

import java.util.ArrayList;

public class DeliveryMedicationAdapter extends
        RecyclerView.Adapter<DeliveryMedicationAdapter.ViewHolder> {

    /**
     * Used as the context for each nested list's layout manager.
     */
    private OrdersActivity mContext;
    /**
     * Starts empty so the count is zero before setData.
     */
    private ArrayList<Medication> mData;

    public DeliveryMedicationAdapter(OrdersActivity context) {
        mContext = context;
        mData = new ArrayList<>();
    }

    @Override
    public DeliveryMedicationAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_delivery_medication, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(
            DeliveryMedicationAdapter.ViewHolder holder, int position) {
        holder.bind(mData.get(position));
    }


    @Override
    public int getItemCount() {
       return mData.size();
    }

    /**
     * Not static, because the constructor reads the outer mContext.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        private ConstraintLayout mDetailsView;
        private TextView mMedicationQuantity;
        private TextView mMedicationName;
        private TextView mLaboratory;
        private TextView mSeeMore;
        private TextView mMonodrug;
        private TextView mBatch;
        private TextView mExpirationDate;
        private RecyclerView mTracesList;

        /**
         * One per card, created with the holder and reused across binds.
         */
        private TracesAdapter mTracesAdapter;

        public ViewHolder(View itemView) {
            super(itemView);
            mDetailsView = itemView.findViewById(R.id.medication_details_layout);
            mMedicationQuantity = itemView.findViewById(R.id.medication_quantity);
            mMedicationName = itemView.findViewById(R.id.medication_name);
            mLaboratory = itemView.findViewById(R.id.medication_laboratory);
            mSeeMore     = itemView.findViewById(R.id.see_more);
            mMonodrug = itemView.findViewById(R.id.monodrug);
            mBatch = itemView.findViewById(R.id.batch);
            mExpirationDate = itemView.findViewById(R.id.expire_date);
            mTracesList = itemView.findViewById(R.id.traces);
            mTracesAdapter = new TracesAdapter();
            mTracesList.setLayoutManager(new LinearLayoutManager(mContext));
            mTracesList.setAdapter(mTracesAdapter);

            mSeeMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The current visibility decides the next state: a shown section is hidden and
                    // the label becomes see_more, while a gone or invisible section is shown and
                    // the label becomes see_less.
                    boolean visible = mDetailsView.getVisibility() == View.VISIBLE;
                    mDetailsView.setVisibility(visible ? View.GONE : View.VISIBLE);
                    mSeeMore.setText(visible ? R.string.see_more : R.string.see_less);
                }
            });
        }

        public void bind(Medication medication) {
            mMedicationName.setText(medication.getName());
            // Concatenating with an empty string turns the amount into text, so the CharSequence
            // overload of setText runs instead of the one taking a resource id.
            mMedicationQuantity.setText("" + medication.getAmount());
            mLaboratory.setText(medication.getLaboratory());
            mMonodrug.setText(medication.getMonodrug());
            mBatch.setText(medication.getBatch());
            mExpirationDate.setText(medication.getExpirationDate());
            // Replaces the nested list's data so a reused card shows this medication's traces.
            mTracesAdapter.setData(medication.getTraces());
        }
    }


    /**
     * Replaces the whole list and redraws every row.
     */
    public void setData(ArrayList<Medication> data) {
        mData = data;
        notifyDataSetChanged();
    }
}
