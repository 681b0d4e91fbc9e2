/*
 * Drives a three-step selection list over one RecyclerView: address, then date, then payment
 * method. The current step decides which list from the response is counted and bound. The fragment
 * loads the response with setData and moves between steps with setStep. Each view holder reports
 * taps back through onItemSelected, which records the tapped row's value for the current step and
 * unselects every other holder. The choices made so far stay in fields and are read back through
 * the getters, and the date step lists the dates of the address chosen in the first step.
 */
package ar.com.mitedor.frontend_android.adapters;

import android.app.Activity;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import ar.com.mitedor.frontend_android.adapters.viewholder.AdapterCallback;
import ar.com.mitedor.frontend_android.adapters.viewholder.CoordinationProposalViewHolder;
import ar.com.mitedor.frontend_android.fragments.CoordinationFragment;
import ar.com.mitedor.frontend_android.fragments.CoordinationInterface;
import ar.com.mitedor.frontend_android.services.retrofit.dto.CoordinationProposalDateDto;
import ar.com.mitedor.frontend_android.services.retrofit.dto.CoordinationProposalDto;
import ar.com.mitedor.frontend_android.services.retrofit.dto.CoordinationProposalPaymentMethodDto;
import ar.com.mitedor.frontend_android.services.retrofit.dto.CoordinationResponseDto;

import java.util.ArrayList;

public class CoordinationAdapter extends
        RecyclerView.Adapter<CoordinationProposalViewHolder> implements AdapterCallback {

    /**
     * Passed to the view holder factory for each new row.
     */
    private Activity mContext;
    private CoordinationInterface fragmentCallback;
    private CoordinationResponseDto mData;
    private CoordinationProposalDto mSelectedAddress;
    private CoordinationProposalDto mUnselectedAddress;
    private CoordinationProposalDateDto mSelectedDate;
    private CoordinationProposalPaymentMethodDto mSelectedPaymentMethod;
    private CoordinationProposalViewHolder mSelectedViewHolder;
    /**
     * Every holder created by onCreateViewHolder, kept so selection can be cleared across all
     * rows, including ones not on screen.
     */
    private ArrayList<CoordinationProposalViewHolder> views = new ArrayList<>();
    /**
     * Current step; starts at ADDRESS and changes only through setStep.
     */
    private CoordinationFragment.SelectionSteps actualStep;

    public CoordinationAdapter(Activity context, CoordinationInterface callback) {
        actualStep = CoordinationFragment.SelectionSteps.ADDRESS;
        mContext = context;
        fragmentCallback = callback;
    }

    public void setData(CoordinationResponseDto data) {
        mData = data;
        notifyDataSetChanged();

        // Get Farmacia
        for (CoordinationProposalDto coordinationProposalDto : mData.getProposalList() ) {
            // The first proposal whose address text is exactly "Farmacia" is kept; if none
            // matches, the value from an earlier call stays as it was.
            if (coordinationProposalDto.getAddressText().equals("Farmacia") ) {
                mUnselectedAddress = coordinationProposalDto;
                break;
            }
        }
    }


    @Override
    public CoordinationProposalViewHolder onCreateViewHolder(
            ViewGroup parent, int viewType) {
        // The parent and view type are not used, so every row gets a holder from the same build
        // call.
        CoordinationProposalViewHolder holder = CoordinationProposalViewHolder.build(mContext);
        views.add(holder);
        return holder;
    }

    @Override
    public void onItemSelected(CoordinationProposalViewHolder holder) {
        // A null holder skips recording a value but still runs the loop below, which then clears
        // the selection on every row.
        mSelectedViewHolder = holder;
        if(mSelectedViewHolder != null) {
            switch (actualStep) {
                case ADDRESS:
                    mSelectedAddress = mSelectedViewHolder.getmAddress();
                    break;
                case DATE:
                    mSelectedDate = mSelectedViewHolder.getmDate();
                    break;
                case PAYMENT_METHOD:
                    mSelectedPaymentMethod = mSelectedViewHolder.getmPaymentMethod();
            }
        }

        for (CoordinationProposalViewHolder coordinationProposalViewHolder : views) {
            // The tapped holder is left as it is so its own selected state stays.
            if(mSelectedViewHolder != coordinationProposalViewHolder) {
                coordinationProposalViewHolder.setSelected(false);
            }
        }
    }

    public void setStep(CoordinationFragment.SelectionSteps step) {
        actualStep = step;
        mSelectedViewHolder = null;
        for (CoordinationProposalViewHolder coordinationProposalViewHolder : views) {
            coordinationProposalViewHolder.setSelected(false);
        }

        // The cases fall through with no break: ADDRESS clears all three choices, DATE clears date
        // and payment, and PAYMENT_METHOD clears only the payment, so choices from earlier steps
        // survive moving forward.
        switch (step) {
            case ADDRESS:
                mSelectedAddress = null;
            case DATE:
                mSelectedDate = null;
            case PAYMENT_METHOD:
                mSelectedPaymentMethod = null;
        }

        // Rebinding is needed because getItemCount and onBindViewHolder now read a different list.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Returns 0 until setData has run. For DATE, the count is the size of the date list of the
        // address picked at the ADDRESS step.
        if(mData != null) {
            switch (actualStep) {
                case ADDRESS:
                    return mData.getProposalList().size();
                case DATE:
                    return mSelectedAddress.getDateList().size();
                case PAYMENT_METHOD:
                    return mData.getPaymentMethods().size();
            }
        }

        return 0;
    }

    @Override
    public void onBindViewHolder(CoordinationProposalViewHolder viewHolder, int position) {
        // position indexes the same list that getItemCount counted for this step, so both switch
        // on the same step value.
        switch (actualStep){
            case ADDRESS:
                viewHolder.bind(mData.getProposalList().get(position), this);
                break;
            case DATE:
                viewHolder.bind(mSelectedAddress.getDateList().get(position), this);
                break;
            case PAYMENT_METHOD:
                viewHolder.bind(mData.getPaymentMethods().get(position), this);
                break;
        }
    }


    /**
     * Returns the "Farmacia" proposal found by setData, or null if none has been found.
     */
    public CoordinationProposalDto getmUselectedAddress() {
        return mUnselectedAddress;
    }


    public CoordinationProposalDto getmSelectedAddress() {
        return mSelectedAddress;
    }

    public CoordinationProposalDateDto getmSelectedDate() {
        return mSelectedDate;
    }

    public CoordinationProposalPaymentMethodDto getmSelectedPaymentMethod() {
        return mSelectedPaymentMethod;
    }

    public CoordinationProposalViewHolder getmSelectedViewHolder() {
        return mSelectedViewHolder;
    }
}
