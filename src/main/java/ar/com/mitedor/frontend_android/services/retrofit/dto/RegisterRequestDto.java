package ar.com.mitedor.frontend_android.services.retrofit.dto;

/**
 * Request body shared by sign-up and password recovery: the affiliate's SAP id and document
 * number, and the password to set. The keys are the same as User.SAP_ID, User.IDENTIFICATION and
 * User.PASSWORD.
 */
public class RegisterRequestDto {

    private String sapId;

    private String documentNumber;

    private String password;

    public void setSapId(String sapId) {
        this.sapId = sapId;
    }

    public void setDocumentNumber(String documentNumber) {
        this.documentNumber = documentNumber;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
