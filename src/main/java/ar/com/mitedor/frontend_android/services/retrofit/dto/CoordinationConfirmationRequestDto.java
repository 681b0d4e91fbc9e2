package ar.com.mitedor.frontend_android.services.retrofit.dto;

import java.io.Serializable;

/**
 * Request body with setters only. Gson serializes the fields by name, so renaming a field changes
 * the JSON key sent to the server.
 */
public class CoordinationConfirmationRequestDto implements Serializable {

    /**
     * id de la orden
     */
    private Integer orderId;

    /**
     * id de la propuesta
     */
    private Integer proposalId;

    /**
     * determina si aprueba o no la propuesta
     */
    private Boolean accepted;

    /**
     * determina si cambio de farmacia
     */
    private Boolean changePharmacy;

    /**
     * id de la direccion de farmacia
     */
    private Integer addressCode;

    /**
     * id de fecha
     */
    private String dateCode;

    /**
     * Shift code picked from a CoordinationProposalDateDto option.
     */
    private String shiftCode;

    /**
     * Payment code picked from a CoordinationProposalPaymentMethodDto option.
     */
    private String paymentCode;

    private String rejectComment;

    public void setOrderId(Integer orderId) {
        this.orderId = orderId;
    }

    public void setProposalId(Integer proposalId) {
        this.proposalId = proposalId;
    }

    public void setAccepted(Boolean accepted) {
        this.accepted = accepted;
    }

    public void setChangePharmacy(Boolean changePharmacy) {
        this.changePharmacy = changePharmacy;
    }

    public void setAddressCode(Integer addressCode) {
        this.addressCode = addressCode;
    }

    public void setDateCode(String dateCode) {
        this.dateCode = dateCode;
    }

    public void setShiftCode(String shiftCode) {
        this.shiftCode = shiftCode;
    }

    public void setPaymentCode(String paymentCode) {
        this.paymentCode = paymentCode;
    }

    public void setRejectComment(String rejectComment){ this.rejectComment = rejectComment; }
}
