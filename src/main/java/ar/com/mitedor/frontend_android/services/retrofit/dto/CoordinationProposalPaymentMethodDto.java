/*
 * Holds one payment method option as a code paired with its display text. Both are plain strings
 * with getters and setters and no validation.
 */
package ar.com.mitedor.frontend_android.services.retrofit.dto;

import java.io.Serializable;

public class CoordinationProposalPaymentMethodDto implements Serializable {
    private String paymentCode;
    private String paymentText;

    public String getPaymentCode() {
        return paymentCode;
    }

    public void setPaymentCode(String paymentCode) {
        this.paymentCode = paymentCode;
    }

    public String getPaymentText() {
        return paymentText;
    }

    public void setPaymentText(String paymentText) {
        this.paymentText = paymentText;
    }
}
