/*
 * Serializable holder for one delivery: shift, number, date, address, status text and status code,
 * a location flag, drugs, pharmacy, payment method and amount. Only the shift has a setter; the
 * other fields have only getters, and no code in this class assigns them.
 */
package ar.com.mitedor.frontend_android.entities;

import java.io.Serializable;
import java.util.ArrayList;

public class Delivery extends BaseEntity implements Serializable {
    private String deliveryShift;
    private String deliveryNumber;
    private String deliveryDate;
    private String deliveryAddress;
    private String status;
    private String statusCode;
    /**
     * Boxed, so it is null when never assigned, and unboxing it then throws.
     */
    private Boolean showLocation;
    private ArrayList<Medication> drugs;
    private String deliveryPharmacy;
    private String paymentMethod;
    /**
     * Boxed amount, null when never assigned.
     */
    private Float payment;

    public String getDeliveryShift() {
        return deliveryShift;
    }

    public void setDeliveryShift(String deliveryShift) {
        this.deliveryShift = deliveryShift;
    }

    public String getDeliveryNumber() {
        return deliveryNumber;
    }

    public String getDeliveryDate() {
        return deliveryDate;
    }

    public String getDeliveryAddress() {
        return deliveryAddress;
    }

    public String getStatus() {
        return status;
    }

    public Boolean getShowLocation() {
        return showLocation;
    }

    public ArrayList<Medication> getDrugs() {
        return drugs;
    }

    public String getDeliveryPharmacy() {
        return deliveryPharmacy;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public Float getPayment() {
        return payment;
    }
}
