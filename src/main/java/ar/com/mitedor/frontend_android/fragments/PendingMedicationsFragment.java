/*
 * Shows a list of medications under a header that starts with the active user's first name. The
 * caller hands the list over with setData before the view is created. onViewCreated passes mData
 * to the adapter only once, so data set after that point does not reach the list.
 */
package ar.com.mitedor.frontend_android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ar.com.mitedor.frontend_android.R;
import ar.com.mitedor.frontend_android.adapters.MedicationAdapter;
import ar.com.mitedor.frontend_android.entities.Medication;
import ar.com.mitedor.frontend_android.utils.UserManagerSingleton;

import java.util.ArrayList;

public class PendingMedicationsFragment extends Fragment {

    private TextView mPendingMedicationsHeader;
    private MedicationAdapter mMedicationsAdapter;
    private RecyclerView mPendingMedicationList;
    private ArrayList<Medication> mData;

    /**
     * Fragments need a public no-argument constructor so that the framework can recreate them.
     */
    public PendingMedicationsFragment(){
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pending_medications, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        mPendingMedicationList = view.findViewById(R.id.medicationsList);
        mMedicationsAdapter = new MedicationAdapter();
        mPendingMedicationList.setLayoutManager(new LinearLayoutManager(getActivity()));
        mPendingMedicationList.setAdapter(mMedicationsAdapter);
        mMedicationsAdapter.setData(mData);
        mPendingMedicationsHeader = view.findViewById(R.id.pending_medications_header);
        // The first name is joined directly to the string resource, so any space between them must
        // come from the resource.
        mPendingMedicationsHeader.setText(UserManagerSingleton.getInstance().getActiveUser().getFirstName() + getActivity().getResources().getString(R.string.pending_medications_header));
    }
    public void setData(ArrayList<Medication> data){
        this.mData = data;
    }
}
