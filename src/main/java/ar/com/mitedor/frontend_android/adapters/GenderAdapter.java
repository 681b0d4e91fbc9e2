/*
 * Feeds a spinner with the fixed gender names from ProfileFragment.GENDERS, drawing each option in
 * the fragment's font and in black. getView reuses an old row when one is passed in and finds its
 * label through a holder stored in the view's tag.
 */
package ar.com.mitedor.frontend_android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ar.com.mitedor.frontend_android.R;
import ar.com.mitedor.frontend_android.fragments.ProfileFragment;

public class GenderAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    private ProfileFragment mFragment;

    /**
     * The fragment must already have an activity, since the inflater and the resources come from
     * it.
     */
    public GenderAdapter(ProfileFragment fragment) {
           mFragment = fragment;
           mContext = fragment.getActivity();
           mInflater = LayoutInflater.from(mContext);
    }

    /**
     * Kept in the row's tag so reused rows skip findViewById.
     */
    static class ListContent {
        TextView name;
    }

    @Override
    public int getCount() {
        return ProfileFragment.GENDERS.length;
    }

    @Override
    public Object getItem(int position) {
        return ProfileFragment.GENDERS[position];
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, since the list is fixed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListContent holder;
        View view = convertView;
        if (view == null) {
            // Inflated with no parent, so the root layout params from the XML are not applied.
            view = mInflater.inflate(R.layout.spinner_style, null);
            holder = new ListContent();
            holder.name = view.findViewById(R.id.spinnerOption);
            view.setTag(holder);
        } else {
            holder = (ListContent) view.getTag();
        }
        // Set on every call, not only on first inflation, so reused rows get the same look.
        holder.name.setTypeface(mFragment.getFont());
        holder.name.setTextColor(mContext.getResources().getColor(R.color.black_color));
        holder.name.setText(ProfileFragment.GENDERS[position]);
        return view;
    }
}
