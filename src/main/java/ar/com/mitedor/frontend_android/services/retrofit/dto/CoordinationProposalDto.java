package ar.com.mitedor.frontend_android.services.retrofit.dto;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One delivery address option of a coordination, filled by Gson. addressText labels the option
 * ("Afiliado" or "Farmacia"), and addressCode is what a confirmation sends back.
 */
public class CoordinationProposalDto implements Serializable {

    private String addressText;

    /**
     * Dirección de entrega; may be null, and the row then hides its text
     */
    private String address;

    /**
     * Farmacia que entrega; may be null
     */
    private String pharmacy;

    private Integer addressCode;

    /**
     * Fechas y turnos posibles para esta dirección
     */
    private ArrayList<CoordinationProposalDateDto> dateList;

    public String getAddressText() {
        return addressText;
    }

    public String getAddress() {
        return address;
    }

    public String getPharmacy() {
        return pharmacy;
    }

    public Integer getAddressCode() {
        return addressCode;
    }

    public ArrayList<CoordinationProposalDateDto> getDateList() {
        return dateList;
    }
}
