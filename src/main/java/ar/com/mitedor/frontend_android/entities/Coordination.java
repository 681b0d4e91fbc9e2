/*
 * Holds one delivery coordination proposal: a delivery position, default date, address and payment
 * method, plus lists of drugs, dates, addresses and payment methods. coordinationFromJSON fills
 * only the four scalar values; the lists start empty and are filled through the add methods or
 * replaced by the setters. Getters hand out the stored lists themselves, so callers that change
 * them change this object.
 */
package ar.com.mitedor.frontend_android.entities;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Coordination extends BaseEntity {
    private int deliveryPosition;
    private String defaultDate;
    private String defaultAddress;
    private String defaultPaymentMethod;
    /**
     * Starting with empty lists lets the add methods work without calling a setter first; a setter
     * given null makes the matching add method throw.
     */
    private ArrayList<Medication> drugs = new ArrayList<>();
    private ArrayList<String> dates = new ArrayList<>();
    private ArrayList<String> addresses = new ArrayList<>();
    private ArrayList<String> paymentMethods = new ArrayList<>();

    public static Coordination coordinationFromJSON(JSONObject jsonObject) {
        Coordination coordination = new Coordination();

        try {
            // Keys are read in this order and the first missing or wrongly typed one jumps to the
            // catch. Example: without defaultAddress, deliveryPosition is set while the default
            // address, date and payment method all stay null.
            coordination.setDeliveryPosition(jsonObject.getInt("deliveryPosition"));
            coordination.setDefaultAddress(jsonObject.getString("defaultAddress"));
            coordination.setDefaultDate(jsonObject.getString("defaultDate"));
            coordination.setDefaultPaymentMethod(jsonObject.getString("defaultPaymentMethod"));
        } catch (JSONException e) {
            // The exception is not rethrown, so callers always get a Coordination, possibly only
            // partly filled.
            e.getStackTrace();
        }

        return coordination;
    }

    public int getDeliveryPosition() {
        return deliveryPosition;
    }

    public void setDeliveryPosition(int deliveryPosition) {
        this.deliveryPosition = deliveryPosition;
    }

    public String getDefaultDate() {
        return defaultDate;
    }

    public void setDefaultDate(String defaultDate) {
        this.defaultDate = defaultDate;
    }

    public String getDefaultAddress() {
        return defaultAddress;
    }

    public void setDefaultAddress(String defaultAddress) {
        this.defaultAddress = defaultAddress;
    }

    public String getDefaultPaymentMethod() {
        return defaultPaymentMethod;
    }

    public void setDefaultPaymentMethod(String defaultPaymentMethod) {
        this.defaultPaymentMethod = defaultPaymentMethod;
    }

    public ArrayList<Medication> getDrugs() {
        return drugs;
    }

    public void setDrugs(ArrayList<Medication> drugs) {
        this.drugs = drugs;
    }

    public ArrayList<String> getDates() {
        return dates;
    }

    public void setDates(ArrayList<String> dates) {
        this.dates = dates;
    }

    public ArrayList<String> getAddresses() {
        return addresses;
    }

    public void setAddresses(ArrayList<String> addresses) {
        this.addresses = addresses;
    }

    public ArrayList<String> getPaymentMethods() {
        return paymentMethods;
    }

    public void setPaymentMethods(ArrayList<String> paymentMethods) {
        this.paymentMethods = paymentMethods;
    }

    /**
     * Appends to whichever list is currently stored, including one passed in through setDrugs.
     */
    public void addDrug(Medication medication) {
        this.drugs.add(medication);
    }

    public void addAddress(String address) {
        this.addresses.add(address);
    }

    public void addDate(String date) {
        this.dates.add(date);
    }

    public void addPaymentMethod(String paymentMethod) {
        this.paymentMethods.add(paymentMethod);
    }
}
