package ar.com.mitedor.frontend_android.activities.documentation;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ar.com.mitedor.frontend_android.R;
import ar.com.mitedor.frontend_android.activities.BaseActivity;
import ar.com.mitedor.frontend_android.adapters.ImageAdapter;
import ar.com.mitedor.frontend_android.adapters.PDFAdapter;
import ar.com.mitedor.frontend_android.entities.ClinicHistoryImage;
import ar.com.mitedor.frontend_android.entities.PDFFile;
import ar.com.mitedor.frontend_android.exceptions.NoConnectionException;
import ar.com.mitedor.frontend_android.utils.FileChooser;
import ar.com.mitedor.frontend_android.utils.NetworkCacheSingleton;
import ar.com.mitedor.frontend_android.utils.PermissionsUtil;
import ar.com.mitedor.frontend_android.utils.ScreenInterface;

import com.android.volley.toolbox.JsonObjectRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

/**
 * Base of the documentation screens. It lists the selected user's photos and PDFs, and uploads a
 * photo from the camera or the gallery, or a PDF picked with FileChooser, after the user confirms.
 * Subclasses set their layout before super.onCreate and build the requests for their service.
 */
public abstract class BaseHistoryActivity extends BaseActivity implements ScreenInterface {

    private static final int CAMERA_CODE = 1;
    private static final int GALLERY_CODE = 2;
    private static final int PDF_CODE = 3;
    private static final int CAMERA_PERMISSION_CODE = 4;
    private static final int STORAGE_PERMISSION_CODE = 5;
    private static final String[] CAMERA_PERMISSION = {Manifest.permission.CAMERA};
    private static final String[] STORAGE_PERMISSION = {Manifest.permission.READ_EXTERNAL_STORAGE};

    protected Context mContext;
    /**
     * Shown while the list loads and while an upload runs. The subclasses' callbacks cancel it.
     */
    protected ProgressDialog mProgress;
    protected ImageAdapter mImageAdapter;
    protected PDFAdapter mPdfAdapter;
    protected TextView mImageCount;
    protected TextView mPdfCount;
    protected ArrayList<ClinicHistoryImage> historyImages = new ArrayList<>();
    protected ArrayList<PDFFile> pdfFiles = new ArrayList<>();
    protected AsyncTask<JSONObject, Void, Void> listTask;
    /**
     * JPEG bytes of the photo being uploaded, read by buildImageSendRequest.
     */
    protected ByteArrayOutputStream stream;

    private RecyclerView mImageList;
    private RecyclerView mPdfList;
    private Button mAddImageButton;
    private Button mAddPdfButton;

    /**
     * Returns the request for the photo and PDF lists. The base class sends it.
     */
    protected abstract JsonObjectRequest buildListRequest();

    /**
     * Sends the photo held in stream, under the given file name.
     */
    protected abstract void buildImageSendRequest(String fileName);

    protected abstract void buildPDFSendRequest(File file, String base64);

    /**
     * Text of the dialog shown before choosing what to upload.
     */
    protected abstract String getConfirmationText();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        mProgress = new ProgressDialog(this);
        createControls();
        setListeners();
        // The list is asked for once. Coming back from the camera, the gallery or the file
        // chooser, the subclasses' callbacks add the sent item to it: a reload then would race
        // with the upload and could drop or repeat the new item.
        try {
            NetworkCacheSingleton.sendRequest(buildListRequest(), this);
        } catch (NoConnectionException e) {
            e.printStackTrace();
            mProgress.cancel();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (listTask != null) {
            listTask.cancel(true);
        }
        NetworkCacheSingleton.getQueue(this).cancelAll(this);
    }

    @Override
    public void createControls() {
        mImageCount = findViewById(R.id.image_count);
        mImageList = findViewById(R.id.image_list);
        mAddImageButton = findViewById(R.id.add_image);
        mPdfCount = findViewById(R.id.pdf_count);
        mPdfList = findViewById(R.id.pdf_list);
        mAddPdfButton = findViewById(R.id.add_pdf);

        mImageAdapter = new ImageAdapter();
        mImageList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        mImageList.setAdapter(mImageAdapter);

        mPdfAdapter = new PDFAdapter();
        mPdfList.setLayoutManager(new LinearLayoutManager(this));
        mPdfList.setAdapter(mPdfAdapter);
    }

    @Override
    public void setListeners() {
        mAddImageButton.setOnClickListener(view -> openConfirmDialog(this::chooseImageSource));
        mAddPdfButton.setOnClickListener(view -> openConfirmDialog(this::choosePdf));
    }

    private void openConfirmDialog(Runnable onConfirm) {
        View popupView = LayoutInflater.from(this).inflate(R.layout.confirmation_dialog, null);
        ((TextView) popupView.findViewById(R.id.dialogText)).setText(getConfirmationText());

        AlertDialog dialog = new AlertDialog.Builder(this).setView(popupView).create();

        popupView.findViewById(R.id.confirm).setOnClickListener(view -> {
            dialog.dismiss();
            onConfirm.run();
        });
        popupView.findViewById(R.id.cancel).setOnClickListener(view -> dialog.dismiss());
        dialog.show();
    }

    private void chooseImageSource() {
        CharSequence[] sources = {getString(R.string.history_camera), getString(R.string.history_gallery)};
        new AlertDialog.Builder(this)
                .setTitle(R.string.history_add_image)
                .setItems(sources, (dialog, which) -> {
                    if (which == 0) {
                        openCamera();
                    } else {
                        openGallery();
                    }
                })
                .show();
    }

    /**
     * The camera intent throws SecurityException while the declared CAMERA permission is not
     * granted, so it is asked for first.
     */
    private void openCamera() {
        if (PermissionsUtil.getInstance().hasPermissions(CAMERA_PERMISSION, this)) {
            // Without EXTRA_OUTPUT the camera answers with a small bitmap under "data".
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), CAMERA_CODE);
        } else {
            PermissionsUtil.getInstance().askForPermissions(CAMERA_PERMISSION_CODE, CAMERA_PERMISSION, this, null);
        }
    }

    private void openGallery() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, GALLERY_CODE);
    }

    /**
     * FileChooser lists /sdcard, which needs the storage permission before Android 13.
     */
    private void choosePdf() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                || PermissionsUtil.getInstance().hasPermissions(STORAGE_PERMISSION, this)) {
            Intent intent = new Intent(this, FileChooser.class);
            intent.putStringArrayListExtra("filterFileExtension", new ArrayList<>(Collections.singletonList(".pdf")));
            startActivityForResult(intent, PDF_CODE);
        } else {
            PermissionsUtil.getInstance().askForPermissions(STORAGE_PERMISSION_CODE, STORAGE_PERMISSION, this, null);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (requestCode == CAMERA_PERMISSION_CODE) {
            openCamera();
        } else if (requestCode == STORAGE_PERMISSION_CODE) {
            choosePdf();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null) {
            return;
        }

        switch (requestCode) {
            case CAMERA_CODE:
                sendImage((Bitmap) data.getExtras().get("data"));
                break;
            case GALLERY_CODE:
                try (InputStream input = getContentResolver().openInputStream(data.getData())) {
                    sendImage(BitmapFactory.decodeStream(input));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            case PDF_CODE:
                sendPdf(new File(data.getStringExtra("fileSelected")));
                break;
        }
    }

    private void sendImage(Bitmap bitmap) {
        stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
        showUploadProgress();
        buildImageSendRequest("IMG_" + System.currentTimeMillis() + ".jpg");
    }

    private void sendPdf(File file) {
        try (FileInputStream input = new FileInputStream(file)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
            }
            String base64 = Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT);
            showUploadProgress();
            buildPDFSendRequest(file, base64);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void showUploadProgress() {
        mProgress.setMessage(getString(R.string.history_uploading));
        mProgress.setCancelable(false);
        mProgress.show();
    }
}
