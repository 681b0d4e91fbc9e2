/*
 * Shows a list of trace strings in a RecyclerView, with each row numbered by a one-based label.
 */
package ar.com.mitedor.frontend_android.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ar.com.mitedor.frontend_android.R;

import java.util.ArrayList;

class TracesAdapter extends RecyclerView.Adapter<TracesAdapter.ViewHolder> {

    /**
     * Starts empty so getItemCount works before setData. setData then replaces it with the given
     * list object.
     */
    private ArrayList<String> mData = new ArrayList<>();

    public TracesAdapter() {}

    @NonNull
    @Override
    public TracesAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflating against the parent without attaching lets the row take its layout params from
        // the list.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_trace, parent, false);

        return new TracesAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TracesAdapter.ViewHolder holder, int position) {
        holder.bind(mData.get(position), position);
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public void setData(ArrayList<String> data) {
        mData = data;
        notifyDataSetChanged();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        private TextView mTrace;
        private TextView mTraceLabel;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            mTraceLabel = itemView.findViewById(R.id.trace_label);
            mTrace = itemView.findViewById(R.id.trace_number);
        }

        public void bind(String element, int position) {
            // Labels are one-based: position 0 reads "Traza 1" and position 4 reads "Traza 5".
            String label = "Traza " + (position + 1);
            mTraceLabel.setText(label);
            mTrace.setText(element);
        }
    }
}
