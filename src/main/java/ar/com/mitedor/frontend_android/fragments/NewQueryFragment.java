/*
 * Form for creating a query. Once the view exists, the query types are fetched and fill the type
 * spinner. Choosing a type rebuilds the category spinner from the same list at that position, and
 * choosing a category enables the send button. Sending validates the form and then posts the
 * chosen category id with the description; on success, a hosting QueriesActivity opens the details
 * of the new query. The requested flag is shared by the type load and the submit, so neither
 * starts while a request from either is in flight.
 */
package ar.com.mitedor.frontend_android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import ar.com.mitedor.frontend_android.R;
import ar.com.mitedor.frontend_android.activities.queries.QueriesActivity;
import ar.com.mitedor.frontend_android.adapters.QueryTypeAdapter;
import ar.com.mitedor.frontend_android.services.retrofit.RetrofitClient;
import ar.com.mitedor.frontend_android.services.retrofit.MitedorRequestObject;
import ar.com.mitedor.frontend_android.services.retrofit.dto.QueryCreationDto;
import ar.com.mitedor.frontend_android.services.retrofit.dto.QueryTypeResponseDto;
import ar.com.mitedor.frontend_android.services.retrofit.service.QueryService;
import ar.com.mitedor.frontend_android.utils.TextInputUtils;

import java.util.List;

public class NewQueryFragment extends Fragment {

    private List<QueryTypeResponseDto> mData;
    private Spinner mQueryType;
    private Spinner mQueryCategory;
    private EditText mQueryDescription;
    private Button mSend;
    private QueryTypeAdapter mQueryTypeAdapter;
    private QueryTypeAdapter mQueryCategoryAdapter;
    private QueryTypeResponseDto mSelectedType;
    private QueryTypeResponseDto.QueryCategoryDto mSelectedCategory;
    /**
     * Set to true when a request is executed and reset by its callback. After a successful submit
     * it stays true.
     */
    private boolean requested = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_new_query, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Controls must exist before listeners are attached, and listeners must be attached before
        // getStatics, whose response selects the first type.
        createControls(view);
        setListeners();
        getStatics();
    }

    private void createControls(View view) {
        mQueryType = view.findViewById(R.id.query_type);
        TextInputUtils.setBackgroundFocusColor(mQueryType, getActivity());
        mQueryCategory = view.findViewById(R.id.query_category);
        TextInputUtils.setBackgroundFocusColor(mQueryCategory, getActivity());
        mQueryDescription = view.findViewById(R.id.query_description);
        TextInputUtils.setBackgroundFocusColor(mQueryDescription, getActivity());
        mSend = view.findViewById(R.id.submit);
        // Stays disabled until the category listener reports a selection.
        mSend.setEnabled(false);

        // Drops focus from whichever activity view holds it when the form is built.
        View focus = getActivity().getCurrentFocus();
        if (focus != null) {
            focus.clearFocus();
        }
    }

    private void setListeners() {
        mQueryType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
                // pos indexes both the adapter and mData, because the adapter was built from
                // mData. populateCategories uses it to pick the categories of that type.
                mSelectedType = (QueryTypeResponseDto) mQueryTypeAdapter.getItem(pos);
                populateCategories(pos);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        mQueryCategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
                mSelectedCategory = (QueryTypeResponseDto.QueryCategoryDto) mQueryCategoryAdapter.getItem(pos);
                mSend.setEnabled(true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // Sending is enabled even when no category is selected; formIsValid then rejects
                // the null selection.
                mSend.setEnabled(true);
            }
        });
        mSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While a request is in flight the tap is ignored and gives no feedback.
                if (formIsValid()) {
                    if (!requested) {
                        mSend.setEnabled(false);
                        mSend.setTextColor(getResources().getColor(R.color.primaryTextColor));
                        submit();
                    }
                } else {
                    Toast.makeText(getActivity(), "Debe completar todos los campos", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private boolean formIsValid() {
        // Null selections are checked first so that the equals calls below cannot throw.
        if (mQueryType.getSelectedItem() == null || mQueryCategory.getSelectedItem() == null) {
            Toast.makeText(getActivity(), "Debe completar todos los campos", Toast.LENGTH_SHORT).show();
            return false;
        }

        if (mQueryType.getSelectedItem().equals("") ||
                mQueryCategory.getSelectedItem().equals("") ||
                TextInputUtils.isEmpty(mQueryDescription)) {
            Toast.makeText(getActivity(), "Debe completar todos los campos", Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    /**
     * requested is set before execute and reset by both callbacks, so a second call while the list
     * is loading does nothing.
     */
    private void getStatics() {

        var retrofitClient = RetrofitClient.getRetrofitInstance(getActivity());
        var service = retrofitClient.buildService(QueryService.class);

        MitedorRequestObject<List<QueryTypeResponseDto>> cliente = new MitedorRequestObject<List<QueryTypeResponseDto>>(service.getQueryTypes()) {

            @Override
            protected void onSuccess(List<QueryTypeResponseDto> response) {
                requested = false;
                mData = response;
                populateTypes();
            }

            @Override
            protected void onError(String message) {
                requested = false;
                // The fragment may be detached by the time the response arrives; in that case the
                // toast is skipped.
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                }
            }

        };
        if (!requested) {
            requested = true;
            cliente.execute();
        }
    }

    private void populateTypes() {
        // Rebuilds the adapter from the whole list. setSelection(0) picks the first type, and the
        // type listener then fills the categories for it.
        mQueryTypeAdapter = new QueryTypeAdapter(getContext(), mData);
        mQueryType.setAdapter(mQueryTypeAdapter);
        mQueryType.setSelection(0);
    }

    private void populateCategories(int index) {
        // The three-argument adapter takes the categories of the type at index. Selecting 0 leads
        // the category listener to store the first category and enable sending.
        mQueryCategoryAdapter = new QueryTypeAdapter(getContext(), mData, index);
        mQueryCategory.setAdapter(mQueryCategoryAdapter);
        mQueryCategory.setSelection(0);
    }

    /**
     * Reads mSelectedCategory, which only the category listener sets. It is reached only after
     * formIsValid has confirmed that a category is selected.
     */
    private void submit() {
        var retrofitClient = RetrofitClient.getRetrofitInstance(getActivity());
        var service = retrofitClient.buildService(QueryService.class);

        var query = new QueryCreationDto();

        query.setIdCategoryType(mSelectedCategory.getId());
        query.setDescription(mQueryDescription.getText().toString());

        MitedorRequestObject<QueryCreationDto> cliente = new MitedorRequestObject<QueryCreationDto>(service.createQuery(query)) {

            @Override
            protected void onSuccess(QueryCreationDto response) {
                if (getActivity() instanceof QueriesActivity) {
                    Toast.makeText(getActivity(), "Consulta creada correctamente.", Toast.LENGTH_SHORT).show();
                    ((QueriesActivity) getActivity()).initDetailsFragment(response.getIdQuery());
                }
            }

            @Override
            protected void onError(String message) {
                requested = false;
                // Sending is enabled again, so the user can retry.
                mSend.setEnabled(true);
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                }
            }

        };
        // This guard also covers submit calls that do not pass through onClick's requested check.
        if (!requested) {
            requested = true;
            cliente.execute();
        }
    }
}
