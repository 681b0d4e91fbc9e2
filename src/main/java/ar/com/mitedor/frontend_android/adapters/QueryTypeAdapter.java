/*
 * Supplies spinner rows for query types or for the categories of one type, depending on which
 * constructor built it. Each row shows the item's name in black, passed through nullToString.
 */
package ar.com.mitedor.frontend_android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ar.com.mitedor.frontend_android.R;
import ar.com.mitedor.frontend_android.services.retrofit.dto.QueryTypeResponseDto;
import ar.com.mitedor.frontend_android.utils.TextInputUtils;

import java.util.List;

/**
 * Serves either all query types, via the two-argument constructor, or the categories of one type.
 * A null mTypeIndex selects type mode.
 */
public class QueryTypeAdapter extends BaseAdapter {

    private Context mContext;
    private List<QueryTypeResponseDto> mTypes;
    /**
     * Null in type mode. In category mode, it holds the categories list of the chosen type, read
     * once at construction.
     */
    private List<QueryTypeResponseDto.QueryCategoryDto> mCategories;
    private Integer mTypeIndex;

    public QueryTypeAdapter(Context context, List<QueryTypeResponseDto> types, int typeIndex) {
        mContext    = context;
        mTypes      = types;
        // typeIndex must be within types' range.
        mCategories = types.get(typeIndex).getCategories();
        mTypeIndex  = typeIndex;
    }

    public QueryTypeAdapter(Context context, List<QueryTypeResponseDto> types) {
        mContext    = context;
        mTypes      = types;
        mCategories = null;
    }

    @Override
    public int getCount() {
        // Counts the types in type mode, and the chosen type's categories otherwise.
        if (mTypeIndex == null) {
            return mTypes.size();
        }
        return mCategories.size();
    }

    @Override
    public Object getItem(int position) {
        if (mTypeIndex == null) {
            return mTypes.get(position);
        }
        return mCategories.get(position);
    }

    /**
     * Returns the item's own id converted to int, not its position. For example, a type with id 7
     * at position 0 gives 7 for getItemId(0).
     */
    @Override
    public long getItemId(int position) {
        return (mTypeIndex == null) ? mTypes.get(position).getId().intValue() : mCategories.get(position).getId().intValue();
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        QueryTypeHolder holder;
        // The holder caches the name view on the row tag. type or category records the item the
        // row was first inflated for and is not refreshed on reuse, while the text below is reread
        // for the current position.
        if (row == null) {
            row = LayoutInflater.from(mContext).inflate(R.layout.spinner_style, null);
            holder = new QueryTypeHolder();
            holder.name = row.findViewById(R.id.spinnerOption);
            if (mTypeIndex == null) {
                holder.type = mTypes.get(position);
            } else {
                holder.category = mCategories.get(position);
            }
            row.setTag(holder);
        } else {
            holder = (QueryTypeHolder) row.getTag();
        }
        holder.name.setTextColor(mContext.getResources().getColor(R.color.black_color));
        if (mTypeIndex == null) {
            holder.name.setText(TextInputUtils.nullToString(mTypes.get(position).getName()));
        } else {
            holder.name.setText(TextInputUtils.nullToString(mCategories.get(position).getName()));
        }
        return row;
    }

    private class QueryTypeHolder {
        TextView name;
        QueryTypeResponseDto type;
        QueryTypeResponseDto.QueryCategoryDto category;
    }
}
