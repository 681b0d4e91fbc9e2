/*
 * Lists the user's queries in a RecyclerView and lets the user delete a selected batch after a
 * confirmation dialog. getData fetches the list through QueryService and hands it to QueryAdapter;
 * it runs when the view is built, when a sticky active-user event arrives and when
 * onNewNotification is called. The requested flag is shared by loading and deleting, so only one
 * of these requests is sent at a time, and each success or error callback clears it. EventBus
 * registration is paired across onStart and onStop, and pause, stop and detach cancel queued
 * network work and close the progress dialog.
 */
package ar.com.mitedor.frontend_android.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ar.com.mitedor.frontend_android.R;
import ar.com.mitedor.frontend_android.activities.queries.QueriesActivity;
import ar.com.mitedor.frontend_android.adapters.QueryAdapter;
import ar.com.mitedor.frontend_android.entities.QueryResponse;
import ar.com.mitedor.frontend_android.events.ActiveUserChangeEvent;
import ar.com.mitedor.frontend_android.services.retrofit.RetrofitClient;
import ar.com.mitedor.frontend_android.services.retrofit.MitedorRequestObject;
import ar.com.mitedor.frontend_android.services.retrofit.dto.HomeResponseDto;
import ar.com.mitedor.frontend_android.services.retrofit.dto.QueryBatchDeleteRequestDto;
import ar.com.mitedor.frontend_android.services.retrofit.dto.QueryBatchDeleteResponseDto;
import ar.com.mitedor.frontend_android.services.retrofit.service.QueryService;
import ar.com.mitedor.frontend_android.utils.ConnectionChangeReceiver;
import ar.com.mitedor.frontend_android.utils.NetworkCacheSingleton;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class QueriesFragment extends BaseFragment {

    /**
     * Set only by newInstance. If the system recreates the fragment through its no-arg constructor
     * it stays null, so onCreate falls back to the hosting activity.
     */
    private QueriesActivity parent;

    private ProgressDialog mProgress;

    private RecyclerView mRequestList;
    private TextView mEmptyListInfo;
    private FloatingActionButton mNewQuery;

    private QueryAdapter mQueryAdapter;

    /**
     * True while a list load or a batch delete is in flight. getData and the confirm button both
     * check it, and every success and error callback resets it.
     */
    private boolean requested;

    /**
     * Copy of the last loaded list. Each successful load clears it and refills it, so it never
     * holds stale and new items together.
     */
    private ArrayList<QueryResponse> mData;

    /**
     * Use this factory method to create a new instance of this fragment using the provided parameters.
     *
     * @return A new instance of fragment QueriesFragment.
     */
    public static QueriesFragment newInstance(QueriesActivity parent) {
        QueriesFragment fragment = new QueriesFragment();
        fragment.parent = parent;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Covers recreation after a configuration change, where newInstance was not used and
        // parent was never assigned.
        if (parent == null) {
            parent = (QueriesActivity) getActivity();
        }
        mData = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_queries, container, false);

        mRequestList = rootView.findViewById(R.id.requests);
        mEmptyListInfo = rootView.findViewById(R.id.empty_list_message);

        mNewQuery = rootView.findViewById(R.id.create_request);
        mNewQuery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getActiveNetwork returning null means no network is up. In that case the
                // creation screen is not opened and a toast is shown instead.
                if (ConnectionChangeReceiver.getInstance().getActiveNetwork(parent) != null) {
                    ((QueriesActivity)getActivity()).initCreationFragment();
                } else {
                    Toast.makeText(parent, getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
                }
            }
        });

        mQueryAdapter = new QueryAdapter((QueriesActivity) getActivity());

        mRequestList.setLayoutManager(new LinearLayoutManager(getContext()));
        mRequestList.setAdapter(mQueryAdapter);

        // Starts the first load as soon as the views and adapter exist, because onSuccess writes
        // to mEmptyListInfo and mQueryAdapter.
        getData(true);

        mProgress = new ProgressDialog(getActivity());

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Being sticky, an event posted before onStart registered this fragment is still delivered on
     * registration. Removing it afterwards stops the same change from reloading the list again on
     * every later onStart.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onActiveUserChange(ActiveUserChangeEvent event) {
        getData(true);
        EventBus.getDefault().removeStickyEvent(event);
    }

    /**
     * The request object is always built, but it is only executed when no other request is
     * pending. For example, a notification that arrives while the first load is still running is
     * dropped rather than queued.
     */
    private void getData(Boolean reload){
        QueryService service = RetrofitClient.getRetrofitInstance(getActivity()).buildService(QueryService.class);
        MitedorRequestObject<List<QueryResponse>> requestQueries = new MitedorRequestObject<List<QueryResponse>>(
                service.getQueryList()) {
                    @Override
                    protected void onSuccess(List<QueryResponse> data) {
                        mData.clear();
                        // The empty-list message is shown only for a zero-length response. For any
                        // other size it is hidden.
                        mEmptyListInfo.setVisibility(data.size() == 0 ? View.VISIBLE : View.GONE);
                        mQueryAdapter.setData((ArrayList<QueryResponse>) data, reload);
                        mData.addAll(data);
                        requested = false;
                        mProgress.cancel();
                        if (getActivity() instanceof QueriesActivity) {
                            ((QueriesActivity) getActivity()).showProgress(false);
                        }
                    }

                    @Override
                    protected void onError(String error) {
                        mProgress.cancel();
                        requested = false;
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
                        }
                        if (getActivity() instanceof QueriesActivity) {
                            ((QueriesActivity) getActivity()).showProgress(false);
                        }
                    }
                };

        if (!requested) {
            requested = true;
            requestQueries.execute();
        }
    }

    /**
     * The delete request is built here but not sent. openConfirmDialog executes it only if the
     * user confirms, and the callbacks capture queriesToDelete so that the same items are removed
     * from the adapter on success.
     */
    public void deleteQueries() {

        ArrayList<QueryResponse> queriesToDelete = mQueryAdapter.getSelectedQueries();
        ArrayList<String> id = new ArrayList<>();

        for (QueryResponse item : queriesToDelete) {
            // Ids travel as strings in the batch request, one entry per selected item, in adapter
            // selection order.
            id.add(item.getIdQuery().toString());
        }

        QueryBatchDeleteRequestDto queriesRequest = new QueryBatchDeleteRequestDto();
        queriesRequest.setQueries(id);

        QueryService service = RetrofitClient.getRetrofitInstance(getActivity()).buildService(QueryService.class);

        MitedorRequestObject<QueryBatchDeleteResponseDto> request = new MitedorRequestObject<QueryBatchDeleteResponseDto>(
                service.deleteQueries(queriesRequest)) {
            @Override
            protected void onSuccess(QueryBatchDeleteResponseDto data) {
                // On success the local list is trimmed and selection mode is left without a
                // reload, and the delete button on the activity is hidden.
                mQueryAdapter.removeDeletedItems(queriesToDelete);
                mQueryAdapter.setListOnNormalMode();
                requested = false;
                if (getActivity() instanceof QueriesActivity) {
                    ((QueriesActivity) getActivity()).setDeleteButtonVisibility(false);
                    Toast.makeText(parent, getString(R.string.queries_deleted), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            protected void onError(String error) {
                if (getActivity() instanceof QueriesActivity) {
                    ((QueriesActivity) getActivity()).showProgress(false);
                }
                requested = false;
                if (getActivity() != null) {
                    Toast.makeText(parent, getString(R.string.query_deleted_error), Toast.LENGTH_SHORT).show();
                }
            }
        };

        openConfirmDialog(queriesToDelete, request);
    }

    /**
     * The prompt text depends on the count. With one item it reads "¿Desea eliminar esta
     * solicitud?"; with three it reads "¿Desea eliminar estas 3 solicitudes?"; with zero it takes
     * the plural branch and reads "estas 0 solicitudes?".
     */
    private void openConfirmDialog(ArrayList<QueryResponse> listToDelete, MitedorRequestObject request) {

        final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.confirmation_dialog, null);

        TextView txt = dialogView.findViewById(R.id.dialogText);

        String text = "¿Desea eliminar ";
        if (listToDelete.size() == 1) {
            text += "esta solicitud?";
        } else {
            text += "estas " + listToDelete.size() + " solicitudes?";
        }
        txt.setText(text);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(dialogView);
        final AlertDialog alertDialog = dialogBuilder.create();

        TextView confirmButton = dialogView.findViewById(R.id.confirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If a list load is still pending, tapping confirm does nothing and the dialog
                // stays open. The user can tap again once the load finishes.
                if (!requested) {
                    requested = true;
                    request.execute();

                    alertDialog.dismiss();
                }
            }
        });

        TextView cancelButton = dialogView.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancelling only closes the dialog. The prebuilt request is never executed and
                // the selection is kept.
                alertDialog.dismiss();
            }
        });

        alertDialog.show();
    }

    @Override
    public void onStart() {

        super.onStart();
        // Registration here is the point at which a sticky ActiveUserChangeEvent gets delivered.
        // It is undone in onStop, so events are handled only while the fragment is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {

        super.onStop();

        EventBus.getDefault().unregister(this);
        // Cancels the queue's requests tagged with this fragment. The same cleanup also runs in
        // onPause and onDetach, so whichever of these callbacks comes first drops the pending
        // work.
        NetworkCacheSingleton.getQueue(getActivity()).cancelAll(this);
        mProgress.cancel();
    }

    @Override
    public void onPause() {

        super.onPause();

        NetworkCacheSingleton.getQueue(getActivity()).cancelAll(this);
        mProgress.cancel();
    }

    @Override
    public void onDetach() {

        super.onDetach();

        NetworkCacheSingleton.getQueue(getActivity()).cancelAll(this);
        mProgress.cancel();
    }

    @Override
    public void loadHomeDetails(HomeResponseDto home) {
    }

    /**
     * Reloads the list, subject to the same requested guard as every other load.
     */
    public void onNewNotification() {
        getData(true);
    }
}
