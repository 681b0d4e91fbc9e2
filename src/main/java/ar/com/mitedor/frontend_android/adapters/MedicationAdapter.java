/*
 * Lists medications in a RecyclerView, showing each one's name, laboratory and quantity.
 * Simplified mode is chosen at construction and makes each row hide its laboratory field. The flag
 * is read when a holder is built, so it applies to every row the adapter creates.
 */
package ar.com.mitedor.frontend_android.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ar.com.mitedor.frontend_android.R;
import ar.com.mitedor.frontend_android.entities.Medication;

import java.util.ArrayList;

public class MedicationAdapter extends RecyclerView.Adapter<MedicationAdapter.ViewHolder> {

    private ArrayList<Medication> mData = new ArrayList<>();

    /**
     * False when the no-argument constructor is used.
     */
    private Boolean  simplifiedMode;

    public MedicationAdapter() {
        simplifiedMode = false;
    }

    public MedicationAdapter(Boolean simplifiedMode) {
        this.simplifiedMode = simplifiedMode;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_medication, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Medication medication = mData.get(position);
        holder.mName.setText(medication.getName());
        holder.mLaboratory.setText(medication.getLaboratory());
        // Concatenating with "" gives text, so setText shows the amount instead of treating it as
        // a resource id.
        holder.mQuantity.setText("" + medication.getAmount());
    }

    @Override
    public int getItemCount() {
        // setData may have been given null, and the count is then zero.
        if(mData == null) return 0;

        return mData.size();
    }

    public void setData(ArrayList<Medication> data) {
        mData = data;
        notifyDataSetChanged();
    }

    /**
     * Inner rather than static, so each holder can read simplifiedMode from the adapter.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        private TextView mName;
        private TextView mLaboratory;
        private TextView mQuantity;

        public ViewHolder(View itemView) {
            super(itemView);
            mQuantity = itemView.findViewById(R.id.medication_quantity);
            mName = itemView.findViewById(R.id.medication_name);
            mLaboratory = itemView.findViewById(R.id.medication_laboratory);

            // Simplified mode hides the laboratory
            if (simplifiedMode) {
                mLaboratory.setVisibility(View.GONE);
            }
        }
    }
}
