/*
 * Lists, shows and uploads a user's prescription images and PDFs, filling in the request builders
 * that BaseHistoryActivity calls; it follows the same flow as the clinic-history screen but talks
 * to PrescriptionService and updates the prescriptions count. The list response is parsed on a
 * background thread into historyImages and pdfFiles, which onPostExecute then passes to the
 * adapters along with count labels. Uploads send the file as a base64 data URI and append the item
 * the server returns to the matching adapter. mProgress is closed by each callback's
 * PostServiceAction, on a missing connection, or when encoding an image runs out of memory.
 */
package ar.com.mitedor.frontend_android.activities.documentation;

import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import ar.com.mitedor.frontend_android.R;
import ar.com.mitedor.frontend_android.entities.ClinicHistoryImage;
import ar.com.mitedor.frontend_android.entities.PDFFile;
import ar.com.mitedor.frontend_android.events.LoadMenuDetailsEvent;
import ar.com.mitedor.frontend_android.exceptions.NoConnectionException;
import ar.com.mitedor.frontend_android.services.PostServiceAction;
import ar.com.mitedor.frontend_android.services.PrescriptionService;
import ar.com.mitedor.frontend_android.services.ServiceCallback;
import ar.com.mitedor.frontend_android.utils.NetworkCacheSingleton;
import ar.com.mitedor.frontend_android.utils.ScreenInterface;
import ar.com.mitedor.frontend_android.utils.UserManagerSingleton;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrescriptionActivity extends BaseHistoryActivity implements ScreenInterface {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Setting the layout first means the base onCreate already runs with this screen's views
        // in place.
        setContentView(R.layout.activity_prescription);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void buildPDFSendRequest(File file, String base64) {

        JSONObject data = new JSONObject();
        // A failed put is only printed; the request is still sent with the keys that were added.
        try {
            data.put("fileName", file.getName());
            data.put("file", "data:application/pdf;base64," + base64);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // ServiceCallback runs this as its post step, which closes the progress dialog.
        PostServiceAction postServiceAction = new PostServiceAction() {
            @Override
            public void onPost(JSONObject object) {
                mProgress.cancel();
            }
        };

        ServiceCallback callback = new ServiceCallback(this, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {

                    // The new document comes from the response's body object; without it a
                    // JSONException is printed and none of the updates below happen.
                    PDFFile clinicHistoryFile = PDFFile.pdfFileFromJSON(response.getJSONObject("body"));
                    mPdfAdapter.setNewItem(clinicHistoryFile);
                    // Plural chosen from the adapter's count: 1 gives "1 documento", 2 gives "2
                    // documentos".
                    mPdfCount.setText(mPdfAdapter.getItemCount()>1?mPdfAdapter.getItemCount() + " documentos":mPdfAdapter.getItemCount() + " documento");
                    Toast.makeText(PrescriptionActivity.this, "Su receta fue enviada exitosamente", Toast.LENGTH_SHORT).show();
                    // The prescriptions total is the sum of the two base-class list sizes, not the
                    // adapter counts.
                    UserManagerSingleton.getInstance().setPrescriptionsCount(historyImages.size() + pdfFiles.size());
                    // Sticky posting lets subscribers that register later still get the most
                    // recent LoadMenuDetailsEvent.
                    EventBus.getDefault().postSticky(new LoadMenuDetailsEvent());

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, postServiceAction);

        try {
            NetworkCacheSingleton.sendRequest(PrescriptionService.getInstance().buildPDFSendRequest(this, data, callback), this);
        } catch (NoConnectionException e) {
            e.printStackTrace();
            // No response will come without a connection, so the dialog is closed here.
            mProgress.cancel();
        }

    }

    @Override
    protected void buildImageSendRequest(String fileName) {
        JSONObject data = new JSONObject();
        try {
            data.put("fileName", fileName);
            // Encoding holds both a byte copy of the image and a base64 string about a third
            // larger, which is where a large photo can exhaust the heap.
            data.put("image", "data:image/jpeg;base64," + android.util.Base64.encodeToString(stream.toByteArray(), android.util.Base64.DEFAULT));
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            Toast.makeText(mContext, "El dispositivo no tiene suficiente memoria", Toast.LENGTH_SHORT).show();
            mProgress.cancel();
            return;
        }

        PostServiceAction postServiceAction = new PostServiceAction() {
            @Override
            public void onPost(JSONObject object) {
                mProgress.cancel();
            }
        };

        ServiceCallback callback = new ServiceCallback(this, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {

                    ClinicHistoryImage image = new ClinicHistoryImage(response.getJSONObject("body"));
                    mImageAdapter.setNewItem(image);
                    Toast.makeText(PrescriptionActivity.this, "Su receta fue enviada exitosamente", Toast.LENGTH_SHORT).show();
                    // Label from the adapter's count: 1 gives "1 foto", 5 gives "5 fotos".
                    mImageCount.setText(mImageAdapter.getItemCount() > 1 ? mImageAdapter.getItemCount() + " fotos" : mImageAdapter.getItemCount() + " foto");
                    // Only the PDF upload posts LoadMenuDetailsEvent; the image upload updates the
                    // count alone.
                    UserManagerSingleton.getInstance().setPrescriptionsCount(historyImages.size() + pdfFiles.size());

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, postServiceAction);

        try {
            // The stream is no longer needed once data holds the encoded image; an IOException
            // from flush or close is printed and the request is not sent.
            stream.flush();
            stream.close();
            // System.gc is only a hint to the runtime to reclaim the freed buffers.
            System.gc();
            NetworkCacheSingleton.sendRequest(PrescriptionService.getInstance().buildImageSendRequest(this, data, callback), this);
        } catch (NoConnectionException e) {
            e.printStackTrace();
            mProgress.cancel();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    @Override
    protected JsonObjectRequest buildListRequest() {

        // A non-cancelable dialog blocks the screen until postServiceAction closes it.
        mProgress.setMessage(getResources().getString(R.string.get_list_prescriptions));
        mProgress.setCancelable(false);
        mProgress.show();

        PostServiceAction postServiceAction = new PostServiceAction() {
            @Override
            public void onPost(JSONObject object) {
                mProgress.cancel();
            }
        };

        ServiceCallback callback = new ServiceCallback(this, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    final JSONObject body = response.getJSONObject("body");
                    // The parsed lists are built in doInBackground, and onPostExecute applies them
                    // on the UI thread; the task is kept in listTask.
                    listTask = new AsyncTask<JSONObject, Void, Void>() {
                        @Override
                        protected Void doInBackground(JSONObject... voids) {

                            // New lists are created on each load, so results from an earlier
                            // response are dropped.
                            historyImages = new ArrayList<>();
                            pdfFiles = new ArrayList<>();

                            try {
                                JSONArray images = voids[0].getJSONArray("images");
                                for (int i = 0; i < images.length(); i++) {
                                    JSONObject item = images.getJSONObject(i);
                                    ClinicHistoryImage image = new ClinicHistoryImage(item);
                                    historyImages.add(image);
                                }

                                // Files are parsed after images; any JSONException stops both
                                // loops at that point and keeps only what was added so far.
                                JSONArray files = voids[0].getJSONArray("files");
                                for (int i = 0; i < files.length(); i++) {
                                    JSONObject item = files.getJSONObject(i);
                                    PDFFile file = PDFFile.pdfFileFromJSON(item);
                                    pdfFiles.add(file);
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void params) {

                            // 0 items show "No hay imagenes", 1 shows "1 foto", 3 show "3 fotos";
                            // the documents label uses the same rule.
                            mImageCount.setText(historyImages.size()>0?(historyImages.size()>1?historyImages.size() + " fotos":historyImages.size() + " foto"):"No hay imagenes");
                            mPdfCount.setText(pdfFiles.size()>0?(pdfFiles.size()>1?pdfFiles.size() + " documentos":pdfFiles.size() + " documento"):"No hay documentos");

                            mImageAdapter.setData(historyImages);
                            mPdfAdapter.setData(pdfFiles);

                        }
                    };
                    listTask.execute(body);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, postServiceAction);

        // The built request is returned without being sent.
        return PrescriptionService.getInstance().buildListPrescriptionRequest(this, callback);
    }

    @Override
    protected String getConfirmationText() {
        // The @name@ placeholder in the prescription upload text becomes the selected user's first
        // name.
        return getString(R.string.prescription_upload).replace("@name@", UserManagerSingleton.getInstance().getSelectedUser().getFirstName());
    }
}
