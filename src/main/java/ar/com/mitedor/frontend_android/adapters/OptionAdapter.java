/*
 * Shows text options as cards, with one highlighted: the option whose text matches selectedText
 * when bound, or the one last clicked. The selection is held twice, as selectedText for binding
 * and as selectedOption for callers. A click first clears the highlight on every holder kept in
 * views and then marks its own row. setOptionEnabled dims every card and removes its click
 * handler, or restores both.
 */
package ar.com.mitedor.frontend_android.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import ar.com.mitedor.frontend_android.R;

import java.util.ArrayList;

public class OptionAdapter extends RecyclerView.Adapter<OptionAdapter.OptionViewHolder> {


    private ArrayList<String> mData = new ArrayList<>();
    private Context mContext;
    /**
     * Every holder created so far, filled in onCreateViewHolder; the click handler walks it to
     * clear highlights.
     */
    private ArrayList<OptionViewHolder> views = new ArrayList<>();
    private String selectedText;
    /**
     * Null until a row matching selectedText is bound or a row is clicked.
     */
    private OptionViewHolder selectedOption;
    private Boolean enabled;

    public OptionAdapter() {
        selectedText = "";
        views = new ArrayList<>();
        enabled = true;
    }

    /**
     * The option whose text equals selected is highlighted when its row is bound.
     */
    public OptionAdapter (String selected) {
        selectedText = selected;
        views = new ArrayList<>();
        enabled = true;
    }

    @Override
    public OptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        mContext = parent.getContext();
        // Inflated without a parent, so width MATCH_PARENT and height WRAP_CONTENT are
        // set explicitly.
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_delivery_option, null);
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        OptionViewHolder viewHolder = new OptionViewHolder(view, this);
        views.add(viewHolder);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(OptionViewHolder holder, int position) {
        String option = mData.get(position);
        holder.optionText.setText(option);
        // The matching row is highlighted, and any other row reset, as its holder may be a
        // recycled highlighted one.
        holder.setSelected(option.equals(selectedText));
        if (holder.selected) {
            selectedOption = holder;
        }
        // When disabled, the click handler is removed and the card is drawn at 30% opacity.
        // Enabling restores the listener built in the holder.
        if (enabled) {
            holder.optionView.setOnClickListener(holder.buttonListener);
            holder.optionView.setAlpha(1.0f);
        } else {
            holder.optionView.setOnClickListener(null);
            holder.optionView.setAlpha(0.3f);
        }
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public void setData(ArrayList<String> data) {
        mData = data;
        notifyDataSetChanged();
    }

    public class OptionViewHolder extends RecyclerView.ViewHolder {

        public TextView optionText;
        public CardView optionView;
        public boolean selected;
        public boolean enabled;
        private View.OnClickListener buttonListener;

        /**
         * The adapter is passed in so the click handler can reach its holder list and selection
         * fields.
         */
        public OptionViewHolder(View itemView, OptionAdapter adapter) {
            super(itemView);
            optionText = itemView.findViewById(R.id.option_text);
            optionView = itemView.findViewById(R.id.option_view);
            // Unselects every option and highlights the clicked one.
            buttonListener = view -> {
                for (OptionViewHolder _option:adapter.getViews()) {
                    _option.setSelected(false);
                }
                adapter.selectedOption = this;
                adapter.selectedText = optionText.getText().toString();
                setSelected(true);
            };

            optionView.setOnClickListener(buttonListener);
        }

        // Highlights the row when selected, and shows it plain otherwise.
        private void setSelected(boolean isSelected) {
            optionView.setCardBackgroundColor(Color.parseColor(isSelected ? "#FF01AAE8" : "#FFE3E3E3"));
            optionText.setTextColor(Color.parseColor(isSelected ? "#FFFFFF" : "#000000"));
            selected = isSelected;
        }
    }

    /**
     * Redraws every row so onBindViewHolder applies the new enabled state.
     */
    public void setOptionEnabled(Boolean isEnable) {
        this.enabled = isEnable;
        notifyDataSetChanged();
    }

    public OptionViewHolder getSelectedOption() {
        return selectedOption;
    }

    /**
     * Returns the adapter's own list, not a copy.
     */
    public ArrayList<OptionViewHolder> getViews() {
        return views;
    }
}
