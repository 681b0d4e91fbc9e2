/*
 * Holds one clinic history image record read from a JSON object: its documentation id, small and
 * full image URLs and creation date text. The constructor throws JSONException when any of the
 * four keys is missing or the id is not an int, so no partly filled object is returned; the fields
 * have only getters.
 */
package ar.com.mitedor.frontend_android.entities;

import org.json.JSONException;
import org.json.JSONObject;

 public class ClinicHistoryImage {
     private Integer mIdDocumentation;
     private String  mSmallUrl;
     private String  mUrl;
     private String  mTextDate;

     public ClinicHistoryImage(JSONObject jsonObject) throws JSONException {
         mIdDocumentation = jsonObject.getInt("idDocumentation");
         mSmallUrl = jsonObject.getString("smallImageURL");
         mUrl = jsonObject.getString("imageURL");
         mTextDate = jsonObject.getString("dateCreation");
     }

    public Integer getmIdDocumentation() {
        return mIdDocumentation;
    }

    public String getmSmallUrl() {
        return mSmallUrl;
    }

    public String getmUrl() {
        return mUrl;
    }

    public String getmTextDate() {
        return mTextDate;
    }
}
