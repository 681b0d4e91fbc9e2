/*
 * Shows a list of PDF files in a RecyclerView, with one row per file holding its name and a
 * download button. Rows are bound from mData, which setData replaces and setNewItem prepends to.
 * Each holder keeps the file it was last bound to, so a button press downloads that file. The
 * press passes the file's URL to the system DownloadManager from a background task, which saves it
 * under the app's external Downloads directory and shows a system notification during the
 * transfer.
 */
package ar.com.mitedor.frontend_android.adapters;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ar.com.mitedor.frontend_android.R;
import ar.com.mitedor.frontend_android.entities.PDFFile;

import java.util.ArrayList;

public class PDFAdapter extends RecyclerView.Adapter<PDFAdapter.PDFViewHolder> {

    /**
     * Taken from the parent in onCreateViewHolder, so it is null until the first row is created.
     * downloadFile relies on it for the toast, the system service and the destination directory.
     */
    private Context mContext;
    private ArrayList<PDFFile> mData;
    private DownloadManager downloadManager;
    private AsyncTask<Void, Void, Void> downloadTask;

    @NonNull
    @Override
    public PDFViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        mContext = parent.getContext();
        // Inflated without a parent, so the layout params set next are what make the row span the
        // list width and wrap its content height.
        View itemView = LayoutInflater.from(mContext).inflate(R.layout.item_pdf, null);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        itemView.setLayoutParams(layoutParams);
        return new PDFViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull PDFViewHolder holder, int position) {
        holder.setPdf(mData.get(position));
    }

    @Override
    public int getItemCount() {
        // A list never set by setData or setNewItem counts as empty.
        return mData == null ? 0 : mData.size();
    }

    public void setData(ArrayList<PDFFile> data) {
        mData = data;
        notifyDataSetChanged();
    }

    /**
     * Inserts at index 0 so the newest file shows first, and creates the list if none has been
     * set.
     */
    public void setNewItem(PDFFile pdfFile) {
        if (mData == null) {
            mData = new ArrayList<>();
        }
        mData.add(0, pdfFile);
        notifyDataSetChanged();
    }

    class PDFViewHolder extends RecyclerView.ViewHolder {

        private TextView mFileName;
        private ImageButton mDownloadFile;
        private PDFFile pdfFile;

        private PDFViewHolder(@NonNull View itemView) {
            super(itemView);

            mFileName = itemView.findViewById(R.id.filename);
            mDownloadFile = itemView.findViewById(R.id.download_button);
            // Set once per holder. The click reads pdfFile when it fires, so after rebinding it
            // downloads the row's current file.
            mDownloadFile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    downloadFile();
                }
            });
        }

        private void setPdf(PDFFile pdfFile) {
            this.pdfFile = pdfFile;
            mFileName.setText(pdfFile.getFileName());
        }

        private void downloadFile() {
            Toast.makeText(mContext, "Descargando...", Toast.LENGTH_SHORT).show();
            downloadTask = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    downloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);

                    Uri url = Uri.parse(pdfFile.getFileUrl());

                    DownloadManager.Request request = new DownloadManager.Request(url);
                    // The file name serves both as the notification title and as the saved file's
                    // name inside the app-specific Downloads directory. enqueue returns at once
                    // and the system performs the transfer.
                    request.setTitle(pdfFile.getFileName())
                            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                            .setDestinationInExternalFilesDir(mContext, Environment.DIRECTORY_DOWNLOADS, pdfFile.getFileName());

                    downloadManager.enqueue(request);
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    cancel(true);
                }
            }
                    .execute();
        }
    }
}
