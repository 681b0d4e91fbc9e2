/*
 * Lets the user reject a proposed coordination for an order, with a mandatory comment.
 * onCreateView reads the order and proposal ids from the fragment arguments. onViewCreated wires
 * the confirm button and a live character counter. A confirm with text sends a rejection through
 * the order service, with the OrdersActivity progress indicator shown while waiting; on success it
 * opens the result screen in reject mode. The host is cast to OrdersActivity without a check in
 * onViewCreated, so this fragment only works inside that activity.
 */
package ar.com.mitedor.frontend_android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import ar.com.mitedor.frontend_android.R;
import ar.com.mitedor.frontend_android.activities.orders.CoordinationResultActivity;
import ar.com.mitedor.frontend_android.activities.orders.OrdersActivity;
import ar.com.mitedor.frontend_android.services.retrofit.RetrofitClient;
import ar.com.mitedor.frontend_android.services.retrofit.MitedorRequestObject;
import ar.com.mitedor.frontend_android.services.retrofit.dto.CoordinationConfirmationRequestDto;
import ar.com.mitedor.frontend_android.services.retrofit.service.OrderService;
import ar.com.mitedor.frontend_android.utils.UserManagerSingleton;

public class CoordinationRejectFragment extends Fragment {

    /**
     * Both ids come from the arguments; Bundle.getInt yields 0 for a missing key, so an absent id
     * is sent as 0 rather than null.
     */
    private Integer mOrderId;
    private Integer mProposalId;

    private Button mConfirmButton;
    private TextView mRejectInfo;
    private EditText mRejectText;
    private TextView mCountdown;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getArguments must be non-null here, so callers have to supply an arguments Bundle with
        // "orderId" and "proposalId".
        Bundle bundle = getArguments();
        this.mOrderId = bundle.getInt("orderId");
        this.mProposalId = bundle.getInt("proposalId");
        View root = inflater.inflate(R.layout.fragment_reject, container, false);
        return root;
    }

    public Integer getmOrderId() {
        return mOrderId;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((OrdersActivity) getActivity()).setmToolbarTitle(getString(R.string.coordination_reject_title));
        getActivity().findViewById(R.id.orderPictureDetail).setVisibility(View.VISIBLE);
        mConfirmButton = view.findViewById(R.id.confirm);
        mRejectText = view.findViewById(R.id.rejectText);
        mRejectInfo = view.findViewById(R.id.rejectInfo);
        // The first name and the resource text are joined directly, with no separator added, so
        // any spacing has to live in the resource string.
        mRejectInfo.setText(((UserManagerSingleton.getInstance().getActiveUser().getFirstName())+getActivity().getResources().getString(R.string.coordination_reject_info)));
        mConfirmButton.setOnClickListener((event)-> {
            // Only an empty field is refused; text made of spaces alone is not empty and is sent
            // as the comment.
            if (!mRejectText.getText().toString().isEmpty()) {
                this.rejectConfirmation();
            } else {
               Toast.makeText(getActivity(),"Para continuar, debe escribir un comentario.", Toast.LENGTH_SHORT).show();
            }
        });
        mCountdown = view.findViewById(R.id.countdown);
        mRejectText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Shows how many of 500 characters remain, e.g. 120 typed characters display
                // "380/500"; it is recomputed from the full text after every edit.
                mCountdown.setText((500-s.toString().length())+"/500");
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
        });
    }

    private void rejectConfirmation() {
        // The request marks the proposal as not accepted and without a pharmacy change, and
        // carries the typed text as the reject comment.
        CoordinationConfirmationRequestDto requestDto = new CoordinationConfirmationRequestDto();
        requestDto.setOrderId(mOrderId);
        requestDto.setProposalId(mProposalId);
        requestDto.setAccepted(false);
        requestDto.setChangePharmacy(false);
        requestDto.setRejectComment(mRejectText.getText().toString());

        OrderService orderService = RetrofitClient.getRetrofitInstance(getActivity()).buildService(OrderService.class);
        MitedorRequestObject<Void> transaction = new MitedorRequestObject<Void>(orderService.confirmOrRejectCoordination(requestDto)) {

            @Override
            protected void onSuccess(Void result) {
                // getActivity is null once the fragment is detached, so the instanceof check also
                // skips navigation if the response arrives after the user left.
                if(getActivity() instanceof OrdersActivity) {
                    Intent intent = new Intent(CoordinationRejectFragment.this.getActivity(), CoordinationResultActivity.class);
                    intent.putExtra("orderId", mOrderId);
                    intent.putExtra("mode", "reject");
                    if (getActivity() instanceof OrdersActivity) {
                        ((OrdersActivity) getActivity()).showProgress(false);
                    }
                    // The result screen is started from the activity, so request code 9000 comes
                    // back to OrdersActivity's onActivityResult, not to this fragment.
                    getActivity().startActivityForResult(intent, 9000);
                }
            }

            @Override
            protected void onError(String errorMessage) {
                // Progress is hidden first so the indicator does not stay up on failure; the toast
                // is shown only while still attached.
                if (getActivity() instanceof OrdersActivity) {
                    ((OrdersActivity) getActivity()).showProgress(false);
                }
                if (getActivity() != null) {
                    Toast.makeText(CoordinationRejectFragment.this.getActivity(),errorMessage, Toast.LENGTH_SHORT).show();
                }

            }
        };

        // Progress is turned on before execute so that either callback can turn it off.
        if (getActivity() instanceof OrdersActivity) {
            ((OrdersActivity) getActivity()).showProgress(true);
        }
        transaction.execute();
    }
}
