package ar.com.mitedor.frontend_android.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws a horizontal divider between the rows of a vertical list. The divider above the first row
 * and the one below the last row are drawn only when asked for.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private Drawable mDivider;
    private boolean mShowFirstDivider;
    private boolean mShowLastDivider;

    /**
     * Uses the theme's list divider (android:listDivider), styled by attrs when given.
     */
    public DividerItemDecoration(Context context, AttributeSet attrs, boolean showFirstDivider,
                                 boolean showLastDivider) {
        this(context, null, attrs, showFirstDivider, showLastDivider);
    }

    /**
     * Uses divider, or the theme's list divider when divider is null.
     */
    public DividerItemDecoration(Context context, Drawable divider, AttributeSet attrs,
                                 boolean showFirstDivider, boolean showLastDivider) {
        if (divider != null) {
            mDivider = divider;
        } else {
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
            mDivider = a.getDrawable(0);
            a.recycle();
        }
        mShowFirstDivider = showFirstDivider;
        mShowLastDivider = showLastDivider;
    }

    /**
     * Each row makes room for the divider above it, except the first one unless showFirstDivider.
     * With showLastDivider the last row also makes room below it.
     */
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        if (mDivider == null) {
            return;
        }

        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION) {
            return;
        }

        int height = mDivider.getIntrinsicHeight();
        if (position > 0 || mShowFirstDivider) {
            outRect.top = height;
        }
        if (mShowLastDivider && position == state.getItemCount() - 1) {
            outRect.bottom = height;
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        if (mDivider == null) {
            return;
        }

        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        int height = mDivider.getIntrinsicHeight();

        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION) {
                continue;
            }
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            if (position > 0 || mShowFirstDivider) {
                int bottom = child.getTop() - params.topMargin;
                mDivider.setBounds(left, bottom - height, right, bottom);
                mDivider.draw(canvas);
            }
            if (mShowLastDivider && position == state.getItemCount() - 1) {
                int top = child.getBottom() + params.bottomMargin;
                mDivider.setBounds(left, top, right, top + height);
                mDivider.draw(canvas);
            }
        }
    }
}
