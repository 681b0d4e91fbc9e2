/*
 * Carries a coordination response: the amount to pay, the proposal id, the drugs, the proposal
 * options and the payment methods. Apart from plain accessors, it only derives whether payment is
 * needed.
 */
package ar.com.mitedor.frontend_android.services.retrofit.dto;

import ar.com.mitedor.frontend_android.entities.Medication;

import java.io.Serializable;
import java.util.ArrayList;

public class CoordinationResponseDto implements Serializable {

    private Float payment;

    private Integer proposalId;

    private ArrayList<Medication> drugs;

    private ArrayList<CoordinationProposalDto> proposalList;

    private ArrayList<CoordinationProposalPaymentMethodDto> paymentMethods;

    public Integer 	getProposalId() {
        return proposalId;
    }

    public void setProposalId(Integer proposalId) {
        this.proposalId = proposalId;
    }

    public Float getPayment() {
        return payment;
    }

    public void setPayment(Float payment) {
        this.payment = payment;
    }

    public ArrayList<Medication> getDrugs() {
        return drugs;
    }

    public void setDrugs(ArrayList<Medication> drugs) {
        this.drugs = drugs;
    }

    public ArrayList<CoordinationProposalDto> getProposalList() {
        return proposalList;
    }

    public void setProposalList(ArrayList<CoordinationProposalDto> proposalList) {
        this.proposalList = proposalList;
    }

    public ArrayList<CoordinationProposalPaymentMethodDto> getPaymentMethods() {
        return paymentMethods;
    }

    public void setPaymentMethods(ArrayList<CoordinationProposalPaymentMethodDto> paymentMethods) {
        this.paymentMethods = paymentMethods;
    }

    /**
     * Unboxes payment, so payment must be set. A value above 0, such as 150.5, gives true, while 0
     * or a negative amount gives false.
     */
    public Boolean needsPayment(){
        return this.payment > 0;
    }
}
