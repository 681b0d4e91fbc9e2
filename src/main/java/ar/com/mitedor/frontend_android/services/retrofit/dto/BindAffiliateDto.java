package ar.com.mitedor.frontend_android.services.retrofit.dto;

/**
 * Request body naming, by SAP id and document number, the affiliate to bind to the account.
 */
public class BindAffiliateDto {

    private String sapId;

    private String documentNumber;

    public void setSapId(String sapId) {
        this.sapId = sapId;
    }

    public void setDocumentNumber(String documentNumber) {
        this.documentNumber = documentNumber;
    }
}
