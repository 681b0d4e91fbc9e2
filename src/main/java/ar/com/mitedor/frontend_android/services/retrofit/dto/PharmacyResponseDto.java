/*
 * Describes one pharmacy: its id, whether it is the preferred one, name, address, coordinates and
 * a list of text lines, which getFullText joins into one string.
 */
package ar.com.mitedor.frontend_android.services.retrofit.dto;

import java.io.Serializable;
import java.util.List;

public class PharmacyResponseDto implements Serializable {
    private String idPharmacy;
    private Boolean preferedPharmacy;
    private String name;
    private String address;
    private List<String> texts;

    private Double latitude;
    private Double longitude;

    public String getIdPharmacy() {
        return idPharmacy;
    }

    public Boolean getPreferedPharmacy() {
        return preferedPharmacy;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public List<String> getTexts() {
        return texts;
    }

    /**
     * Appends a newline after each line, the last one included: ["A", "B"] gives "A\nB\n", and an
     * empty list gives "". texts must not be null.
     */
    public String getFullText() {
        StringBuilder builder = new StringBuilder();
        for (String s : texts) {
            builder.append(s);
            builder.append("\n");
        }
        return builder.toString();
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }
}
