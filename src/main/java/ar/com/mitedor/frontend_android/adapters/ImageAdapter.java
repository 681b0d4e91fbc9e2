/*
 * Lists clinical history images as thumbnails with a date caption, and tapping one opens
 * ShowImageActivity with the full-size URL. Thumbnails load into a VolleyImageView through the
 * image loader from NetworkCacheSingleton. The view's response observer hides the row's loading
 * wheel when the request ends, whether it succeeds or fails. Data arrives whole through setData,
 * and setNewItem adds single images at the top.
 */
package ar.com.mitedor.frontend_android.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ar.com.mitedor.frontend_android.R;
import ar.com.mitedor.frontend_android.activities.documentation.ShowImageActivity;
import ar.com.mitedor.frontend_android.entities.ClinicHistoryImage;
import ar.com.mitedor.frontend_android.utils.NetworkCacheSingleton;
import ar.com.mitedor.frontend_android.views.VolleyImageView;

import java.util.ArrayList;

public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ViewHolder> {

    private ArrayList<ClinicHistoryImage> mData = new ArrayList<>();
    /**
     * Taken from the parent in onCreateViewHolder, so it is null until the first row is created;
     * the click handler and image loader both use it.
     */
    private Context mContext;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        mContext = parent.getContext();
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_image, null);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Final so the click listener below can capture it.
        final ClinicHistoryImage image = mData.get(position);
        // Set again on every bind so a reused row opens the image now at its position.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, ShowImageActivity.class);
                // The extra "url" carries the full image URL, while the thumbnail below loads the
                // small URL.
                intent.putExtra("url", image.getmUrl());
                mContext.startActivity(intent);
            }
        });

        holder.mNetworkImage.
                setImageUrl(image.getmSmallUrl(),NetworkCacheSingleton.getImageLoader(mContext));
        // Both outcomes hide the wheel, so a failed load also stops it.
        holder.mNetworkImage.setResponseObserver(new VolleyImageView.ResponseObserver() {
            @Override
            public void onError() {
                holder.mProgressWheel.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess() {
                holder.mProgressWheel.setVisibility(View.GONE);
            }
        });
        holder.mTextDate.setText(image.getmTextDate());
    }


    @Override
    public int getItemCount() {
        return mData.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        private VolleyImageView mNetworkImage;
        private TextView mTextDate;
        private ProgressBar mProgressWheel;

        public ViewHolder(View itemView) {
            super(itemView);
            mProgressWheel = itemView.findViewById(R.id.loading_wheel);
            // The wheel starts visible when the holder is created, before any image request.
            mProgressWheel.setVisibility(View.VISIBLE);
            mNetworkImage = itemView.findViewById(R.id.image_medical);
            mTextDate = itemView.findViewById(R.id.textOrDate);
        }
    }


    public void setData(ArrayList<ClinicHistoryImage> data) {
        mData = data;
        notifyDataSetChanged();
    }

    public void setNewItem(ClinicHistoryImage newImage) {
        // Covers the case where setData was given null.
        if(mData == null) {
            mData = new ArrayList<>();
        }
        // Index 0 puts the newest image first; the full notify redraws all rows because every
        // position shifts by one.
        mData.add(0, newImage);
        notifyDataSetChanged();
    }
}
