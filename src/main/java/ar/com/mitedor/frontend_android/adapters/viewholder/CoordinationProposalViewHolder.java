/*
 * Shows one selectable option row that can present an address, a date or a payment-method
 * proposal. build inflates the row layout and gives it full width and wrapped height. Each bind
 * overload stores its DTO and the callback and chooses which text views are visible. Clicking the
 * row toggles the selection, restyles it through setSelected and reports this holder, or null
 * after deselecting, to the callback. Each bind sets only its own DTO field, so the other getters
 * keep whatever earlier binds stored.
 */
package ar.com.mitedor.frontend_android.adapters.viewholder;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import ar.com.mitedor.frontend_android.R;
import ar.com.mitedor.frontend_android.services.retrofit.dto.CoordinationProposalDateDto;
import ar.com.mitedor.frontend_android.services.retrofit.dto.CoordinationProposalDto;
import ar.com.mitedor.frontend_android.services.retrofit.dto.CoordinationProposalPaymentMethodDto;

public class CoordinationProposalViewHolder extends RecyclerView.ViewHolder {

    private Context mContext;
    /**
     * Set by every bind overload; the click listener relies on a bind having happened first.
     */
    private AdapterCallback adapter;

    private ConstraintLayout mLayout;
    private AppCompatImageView mOptionImage;
    private TextView mOptionType;
    private TextView mOptionText;
    private TextView mOptionSubtext;
    private CoordinationProposalDto mAddress;
    private CoordinationProposalDateDto mDate;
    private CoordinationProposalPaymentMethodDto mPaymentMethod;

    private int textDefaultColor;
    /**
     * Boxed flag that the constructor sets to false through setSelected, so the click toggle never
     * sees an unset value.
     */
    private Boolean mSelected;

    public static CoordinationProposalViewHolder build(Context context) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_coordination_option, null);
        // Inflating without a parent leaves no layout params, so they are set here explicitly.
        v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return new CoordinationProposalViewHolder(v, context);
    }

    private CoordinationProposalViewHolder(View itemView, Context context) {
        super(itemView);
        mContext = context;
        mLayout =  itemView.findViewById(R.id.constraintLayout);
        mOptionImage = itemView.findViewById(R.id.option_image);
        mOptionType = itemView.findViewById(R.id.option_type);
        mOptionText = itemView.findViewById(R.id.option_text);
        mOptionSubtext = itemView.findViewById(R.id.option_subtext);
        // Must be read before setSelected runs, because setSelected uses this value to restore the
        // unselected text color.
        textDefaultColor = mOptionText.getCurrentTextColor();
        setSelected(false);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: first click turns false into true and passes this holder; a second
                // click turns it back to false and passes null.
                setSelected(!mSelected);
                adapter.onItemSelected(mSelected ? CoordinationProposalViewHolder.this : null);
            }
        });
    }

    public void bind(CoordinationProposalDto address, AdapterCallback cb) {
        adapter = cb;
        mAddress = address;
        // INVISIBLE rather than GONE keeps the row height the same when the address is null.
        mOptionText.setVisibility(address.getAddress() == null ? View.INVISIBLE : View.VISIBLE);
        mOptionSubtext.setVisibility(address.getPharmacy() != null ? View.VISIBLE : View.INVISIBLE);
        mOptionType.setVisibility(View.VISIBLE);
        // The type line shows getAddressText as a label above the address itself.
        mOptionType.setText(address.getAddressText());
        mOptionText.setText(address.getAddress());
        mOptionSubtext.setText(address.getPharmacy());
        // Every bind clears the padding so rows look the same whichever DTO type was bound before.
        mOptionText.setPadding(0,0,0,0);
    }

    public void bind(CoordinationProposalDateDto date, AdapterCallback cb) {
        adapter = cb;
        mDate = date;
        // Date rows hide the type line and show the date text with the shift as subtext.
        mOptionType.setVisibility(View.GONE);
        mOptionText.setVisibility(View.VISIBLE);
        mOptionSubtext.setVisibility(View.VISIBLE);
        mOptionText.setText(date.getDateText());
        mOptionSubtext.setText(date.getShiftText());
        mOptionText.setPadding(0,0,0,0);
    }

    public void bind(CoordinationProposalPaymentMethodDto paymentMethod, AdapterCallback cb) {
        adapter = cb;
        mPaymentMethod = paymentMethod;
        mOptionText.setVisibility(View.VISIBLE);
        mOptionType.setVisibility(View.GONE);
        // Payment rows show only the main text line.
        mOptionSubtext.setVisibility(View.GONE);
        mOptionText.setText(paymentMethod.getPaymentText());
        mOptionText.setPadding(0,0,0,0);
    }

    // region Getters & Setters
    public void setSelected(Boolean selected) {
        mSelected = selected;
        mOptionImage.setSelected(selected);
        // Both drawables and the highlight color are loaded from resources on every call.
        Drawable selectedDrawable = mContext.getResources().getDrawable(R.drawable.coordination_option_background_accent);
        Drawable defaultDrawable = mContext.getResources().getDrawable(R.drawable.coordination_option_background);
        int fontSelectedColor = mContext.getResources().getColor(R.color.primaryTextColor);
        mLayout.setBackground(selected ? selectedDrawable : defaultDrawable);
        // Selected rows use primaryTextColor on all three text views; unselected rows return to
        // the color captured in the constructor.
        mOptionSubtext.setTextColor(selected ? fontSelectedColor : textDefaultColor);
        mOptionText.setTextColor(selected ? fontSelectedColor : textDefaultColor);
        mOptionType.setTextColor(selected ? fontSelectedColor : textDefaultColor);
    }

    /**
     * Null unless the address bind was used on this holder.
     */
    public CoordinationProposalDto getmAddress() {
        return mAddress;
    }

    public CoordinationProposalDateDto getmDate() {
        return mDate;
    }

    public CoordinationProposalPaymentMethodDto getmPaymentMethod() {
        return mPaymentMethod;
    }


    //endregion

}
