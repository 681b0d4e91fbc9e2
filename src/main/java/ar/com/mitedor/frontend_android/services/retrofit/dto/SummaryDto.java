/*
 * Gathers a coordination's data into one summary: the drugs, the selected address proposal, date
 * and shift, and payment method, a second address proposal in mUselectedAddress, the amount to pay
 * and the order id. It only stores and returns these values through paired getters and setters,
 * with no checks or derived data.
 */
package ar.com.mitedor.frontend_android.services.retrofit.dto;

import ar.com.mitedor.frontend_android.entities.Medication;

import java.util.ArrayList;

public class SummaryDto {

    private ArrayList<Medication> drugs;

    /**
     * mSelectedAddress and mUselectedAddress share the type CoordinationProposalDto, so only the
     * field used keeps them apart.
     */
    private CoordinationProposalDto mSelectedAddress;

    private CoordinationProposalDateDto mSelectedDate;

    private CoordinationProposalPaymentMethodDto mSelectedPaymentMethod;

    private CoordinationProposalDto mUselectedAddress;

    /**
     * payment is a boxed Float, as in CoordinationResponseDto, and is null until set.
     */
    private Float payment;

    private Integer orderId;

    public ArrayList<Medication> getDrugs() {
        return drugs;
    }

    public void setDrugs(ArrayList<Medication> drugs) {
        this.drugs = drugs;
    }

    public CoordinationProposalDto getmSelectedAddress() {
        return mSelectedAddress;
    }

    public void setmSelectedAddress(CoordinationProposalDto mSelectedAddress) {
        this.mSelectedAddress = mSelectedAddress;
    }

    public CoordinationProposalDateDto getmSelectedDate() {
        return mSelectedDate;
    }

    public void setmSelectedDate(CoordinationProposalDateDto mSelectedDate) {
        this.mSelectedDate = mSelectedDate;
    }

    public CoordinationProposalPaymentMethodDto getmSelectedPaymentMethod() {
        return mSelectedPaymentMethod;
    }

    public void setmSelectedPaymentMethod(CoordinationProposalPaymentMethodDto mSelectedPaymentMethod) {
        this.mSelectedPaymentMethod = mSelectedPaymentMethod;
    }

    public CoordinationProposalDto getmUselectedAddress() {
        return mUselectedAddress;
    }

    public void setmUselectedAddress(CoordinationProposalDto mUselectedAddress) {
        this.mUselectedAddress = mUselectedAddress;
    }

    public Float getPayment() {
        return payment;
    }

    public void setPayment(Float payment) {
        this.payment = payment;
    }

    public Integer getOrderId() {
        return orderId;
    }

    public void setOrderId(Integer orderId) {
        this.orderId = orderId;
    }
}
