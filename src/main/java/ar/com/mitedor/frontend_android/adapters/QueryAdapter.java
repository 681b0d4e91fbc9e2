/*
 * Lists queries in a RecyclerView and lets closed ones be selected for deletion. A tap opens a
 * query's details, except in deleting mode, where taps toggle selection. A long press on a closed
 * query enters deleting mode with that query selected. Every holder created is tracked in mViews
 * so mode changes reach all rows at once, while per-query flags on each QueryResponse let rows
 * bound later show the same state. The activity is told when to show the delete button,
 * getSelectedQueries exposes the selection, and removeDeletedItems drops given queries by id.
 */
package ar.com.mitedor.frontend_android.adapters;

import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import ar.com.mitedor.frontend_android.R;
import ar.com.mitedor.frontend_android.activities.queries.QueriesActivity;
import ar.com.mitedor.frontend_android.entities.QueryResponse;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class QueryAdapter extends RecyclerView.Adapter<QueryAdapter.QueryViewHolder> {

    private QueriesActivity mContext;
    private ArrayList<QueryResponse> mData;
    /**
     * Null until the first holder is built, because each holder's constructor sets it from
     * selectedItems > 0. A long press sets it to true and setListOnNormalMode sets it to false.
     */
    private Boolean deletingMode;
    /**
     * Every holder created since the last setData, minus those pruned by removeDeletedItems.
     * Holders are not recyclable, so this grows as new rows are created.
     */
    private ArrayList<QueryViewHolder> mViews;
    /**
     * Selected queries, kept in step with selectedItems: each select adds to both and each
     * deselect removes from both.
     */
    private ArrayList<QueryResponse> mQueriesToDelete;
    private Integer selectedItems = 0;

    public QueryAdapter(QueriesActivity context) {
        mContext = context;
        mData = new ArrayList<>();
        mViews = new ArrayList<>();
        mQueriesToDelete = new ArrayList<>();
    }

    @NonNull
    @Override
    public QueryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_query, null);
        itemView.setLayoutParams(new ConstraintLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        QueryViewHolder queryViewHolder = new QueryViewHolder(itemView);
        mViews.add(queryViewHolder);
        return queryViewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull QueryViewHolder holder, final int position) {
        QueryResponse element = mData.get(position);
        holder.setQuery(element);
    }

    @Override
    public int getItemCount() {
        return mData == null ? 0 : mData.size();
    }

    /**
     * An empty current list is replaced by the given list object itself. Otherwise a fresh fetch
     * starts a new list before appending. With 10 items held, a fresh fetch of 5 leaves 5 rows,
     * and a non-fresh fetch of 5 leaves 15.
     */
    public void setData(ArrayList<QueryResponse> data, Boolean isFreshFetch) {
        // Drops tracking of existing holders. Holders created after the refresh register again in
        // onCreateViewHolder.
        mViews.clear();
        if (mData.size() == 0) {
            mData = data;
        } else {
            if (isFreshFetch) {
                mData = new ArrayList<>();
            }
            mData.addAll(data);
        }
        notifyDataSetChanged();
    }

    /**
     * Reaches only tracked holders; rows bound later pick up the mode in setQuery. Only closed
     * queries get the selector image. The caller sets deletingMode.
     */
    private void setListOnDeletingMode() {
        for (QueryViewHolder view : mViews) {
            view.mDeleteSelector.setVisibility(View.VISIBLE);

            if (view.query != null) {
                view.query.setOnDeletingMode(true);
            }

            if (view.query != null && view.query.getClosed()) {
                view.mDeleteSelector.setImageDrawable(mContext.getResources().getDrawable(R.drawable.item_delete_selector));
            }
        }
    }

    /**
     * Clears the deleting flag on every query in mData, not only those with a tracked holder, so
     * rows bound later render normally. Selection flags and mQueriesToDelete are not touched here.
     */
    public void setListOnNormalMode() {
        deletingMode = false;
        for (QueryViewHolder view : mViews) {
            view.mDeleteSelector.setVisibility(View.GONE);
            if (view.query != null) {
                view.query.setOnDeletingMode(false);
            }
        }
        for (QueryResponse query : mData) {
            query.setOnDeletingMode(false);
        }
    }

    /**
     * Matches by getIdQuery rather than by object identity, drops both the rows and the holders of
     * those queries, then resets the selection count and list.
     */
    public void removeDeletedItems(ArrayList<QueryResponse> deletedQueries) {
        Iterator<QueryResponse> queryIterator = mData.iterator();
        while (queryIterator.hasNext()) {
            QueryResponse query = queryIterator.next();
            for (QueryResponse deletedQuery : deletedQueries) {
                if (query.getIdQuery().equals(deletedQuery.getIdQuery())) {
                    queryIterator.remove();
                }
            }
        }

        Iterator<QueryViewHolder> viewsIterator = mViews.iterator();
        while (viewsIterator.hasNext()) {
            QueryViewHolder viewHolder = viewsIterator.next();
            for (QueryResponse deletedQuery : deletedQueries) {
                if (viewHolder.query != null && viewHolder.query.getIdQuery().equals(deletedQuery.getIdQuery())) {
                    viewsIterator.remove();
                }
            }
        }

        selectedItems = 0;
        mQueriesToDelete.clear();
        notifyDataSetChanged();
    }

    public ArrayList<QueryResponse> getSelectedQueries() {
        return mQueriesToDelete;
    }

    public class QueryViewHolder extends RecyclerView.ViewHolder {

        private TextView mQueryNumber, mQueryDate, mQueryType, mQueryCategory, mLastMessage;
        private View mQueryLayout;
        private ImageView mDeleteSelector;
        private TextView mUnreadMessagesIcon;
        private QueryResponse query;
        private JSONObject details;


        QueryViewHolder(@NonNull View itemView) {
            super(itemView);

            // Rows leaving the screen are not returned to the recycle pool, so new holders are
            // created for rows that scroll in.
            setIsRecyclable(false);

            mQueryLayout = itemView.findViewById(R.id.itemConstraint);
            mQueryNumber = itemView.findViewById(R.id.ticketNumber);
            mQueryDate = itemView.findViewById(R.id.queryDate);
            mQueryType = itemView.findViewById(R.id.queryType);
            mQueryCategory = itemView.findViewById(R.id.queryCategory);
            mLastMessage = itemView.findViewById(R.id.lastMessage);
            mDeleteSelector = itemView.findViewById(R.id.selectItemIcon);
            mUnreadMessagesIcon = itemView.findViewById(R.id.unreadMessagesIcon);
            deletingMode = selectedItems > 0;

            mQueryLayout.setOnClickListener(view -> {
                // In normal mode a tap opens the query's details by id. In deleting mode it
                // toggles selection, and an unfinished query shows a message instead of being
                // selected.
                if (!deletingMode && !query.getOnDeletingMode()) {
                    mContext.initDetailsFragment(query.getIdQuery());
                } else {
                    if (!query.getSelectedForDelete()) {
                        if (query.getClosed()) {
                            mDeleteSelector.setSelected(true);
                            query.setSelectedForDelete(true);
                            mQueriesToDelete.add(query);
                            selectedItems++;
                        } else {
                            Toast.makeText(mContext, "Esta consulta no puede ser eliminada porque no ha sido finalizada", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        query.setSelectedForDelete(false);
                        mQueriesToDelete.remove(query);
                        mDeleteSelector.setSelected(false);
                        // Deselecting the last item leaves deleting mode. With two selected, the
                        // first deselect leaves 1 and stays in the mode; the second reaches 0,
                        // restores normal mode and hides the delete button.
                        selectedItems--;
                        if (selectedItems == 0) {
                            setListOnNormalMode();
                            mContext.setDeleteButtonVisibility(false);
                        }
                    }
                }
            });

            mQueryLayout.setOnLongClickListener(view -> {

                // Ignored while already in deleting mode, where the tap listener handles
                // selection. Returning true consumes the press, so the tap listener does not also
                // fire.
                if (!deletingMode) {

                    if (query.getClosed()) {
                        setListOnDeletingMode();
                        mDeleteSelector.setImageDrawable(mContext.getResources().getDrawable(R.drawable.item_delete_selector));
                        selectedItems++;
                        query.setSelectedForDelete(true);
                        mQueriesToDelete.add(query);
                        mDeleteSelector.setSelected(true);

                        deletingMode = true;
                        mContext.setDeleteButtonVisibility(true);
                    } else {
                        Toast.makeText(mContext, "Solicitud en curso. No puede ser eliminada.", Toast.LENGTH_SHORT).show();
                    }
                }

                return true;
            });
        }

        public void setQuery(QueryResponse queryResponse) {
            query = queryResponse;

            // Stripes rows by the query's index in mData, found with indexOf. Index 0 or 2 gets
            // white, and index 1 or 3 gets the gray background.
            if (mData.indexOf(query) % 2 == 0) {
                mQueryLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
            } else {
                mQueryLayout.setBackgroundColor(mContext.getResources().getColor(R.color.gray_background));
            }
            mQueryNumber.setText("#" + query.getTicket());
            mQueryDate.setText(query.getQueryDate());
            mQueryType.setText(query.getQueryType());
            mQueryCategory.setText(query.getCategoryType());
            mLastMessage.setText(query.getLastMessage());

            Log.d("DEBUG", "Unread messages" + query.getUnreadMessages());
            // The badge is made visible with the count only when the count is above zero.
            if (query.getUnreadMessages() > 0) {
                mUnreadMessagesIcon.setVisibility(View.VISIBLE);
                mUnreadMessagesIcon.setText(query.getUnreadMessages().toString());
            }

            // A row bound while deleting mode is on, either globally or for this query, reapplies
            // the mode to every tracked holder. It then shows the selector image only for closed
            // queries and mirrors the query's selection flag.
            if (query.getOnDeletingMode() || deletingMode) {
                setListOnDeletingMode();

                if (query.getClosed()) {
                    mDeleteSelector.setImageDrawable(mContext.getResources().getDrawable(R.drawable.item_delete_selector));
                } else {
                    mDeleteSelector.setImageResource(android.R.color.transparent);
                }

                mDeleteSelector.setSelected(query.getSelectedForDelete());
            } else {
                mDeleteSelector.setVisibility(View.GONE);
                query.setOnDeletingMode(false);
            }
        }
    }
}
