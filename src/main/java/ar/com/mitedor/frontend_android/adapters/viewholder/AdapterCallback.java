/*
 * Receives the selected option holder, or null when it is deselected.
 */
package ar.com.mitedor.frontend_android.adapters.viewholder;

public interface AdapterCallback {
    void onItemSelected(CoordinationProposalViewHolder viewHolder);
}
