/*
 * Feeds a spinner with the phone companies that a profile fragment holds as a JSON array, showing
 * each entry's description text in the fragment's font. The array reference is taken from the
 * fragment once, in the constructor, and every row reads its text from it by position.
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
import ar.com.mitedor.frontend_android.utils.TextInputUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhoneCompaniesAdapter extends BaseAdapter {

    /**
     * Row holder cached on the view's tag. company records the entry for the position the row was
     * first inflated for and is not updated when the row is reused.
     */
    static class phoneCompany {
        TextView name;
        JSONObject company;
    }

    private Context mContext;
    private ProfileFragment mFragment;
    private LayoutInflater mInflater;
    private JSONArray phoneCompanies;

    public PhoneCompaniesAdapter(ProfileFragment fragment) {
        mFragment       = fragment;
        mContext        = mFragment.getActivity();
        mInflater       = LayoutInflater.from(mContext);
        phoneCompanies  = mFragment.getPhoneCompanies();
    }

    @Override
    public int getCount() {
        return phoneCompanies.length();
    }

    @Override
    public JSONObject getItem(int i) {
        // Returns null instead of throwing when the entry is not a JSON object.
        try {
            return phoneCompanies.getJSONObject(i);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        final phoneCompany holder;
        if (view == null) {
            view = mInflater.inflate(R.layout.spinner_style, null);
            holder = new phoneCompany();
            holder.name = view.findViewById(R.id.spinnerOption);
            try {
                holder.company = phoneCompanies.getJSONObject(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            view.setTag(holder);
        } else {
            holder = (phoneCompany) view.getTag();
        }
        holder.name.setTypeface(mFragment.getFont());
        holder.name.setTextColor(mContext.getResources().getColor(R.color.black_color));
        // The text is read from the array for the current position on every call, so reused rows
        // show the right company. A missing description key throws here, and the row keeps its
        // previous text.
        try {
            holder.name.setText(TextInputUtils.nullToString(phoneCompanies.getJSONObject(i).getString("description")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return view;
    }
}
