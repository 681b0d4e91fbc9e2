package ar.com.mitedor.frontend_android.entities;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A PDF document of the clinic history or the prescriptions, downloadable from its URL.
 */
public class PDFFile {
    private String fileName;
    private String fileUrl;

    /**
     * Never returns null. A missing key leaves that field and the later one null.
     */
    public static PDFFile pdfFileFromJSON(JSONObject json) {
        PDFFile file = new PDFFile();
        try {
            file.setFileName(json.getString("fileName"));
            file.setFileUrl(json.getString("fileURL"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return file;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }
}
