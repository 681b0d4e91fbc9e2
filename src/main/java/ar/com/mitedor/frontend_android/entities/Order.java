/*
 * Holds one order: its id, number, type, status text and derived OrderStatus, delivery details,
 * drug, delivery and coordination lists, and several flags. orderFromJSON reads seven keys and
 * turns the statusCode string into an OrderStatus through the private setStatusCode. jsonFromOrder
 * writes six of the fields back, not including the status code. Most of the other fields are
 * filled only through setters, and allowUploads and coordinable have no setter here.
 */
package ar.com.mitedor.frontend_android.entities;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Order {
    private int idOrder;
    private String type;
    private String status;
    /**
     * Derived from the statusCode string; stays null when that string matches no known value.
     */
    private OrderStatus statusCode;
    private int orderNumber;
    private String deliveryDate;
    private String deliveryAddress;
    private String deliveryNumber;
    private String dispatchNumber;
    private ArrayList<Medication> drugs;
    private ArrayList<Coordination> coordinations;
    private String paymentMethod;
    private ArrayList<Delivery> deliveries;
    private float partialCoverageAmount;
    private boolean allowUploads;
    private Boolean partial;
    private Boolean coordinable;

    public static Order orderFromJSON(JSONObject jsonObject) {
        Order order = new Order();

        try {
            // Keys are read in this order and the first failure skips the rest. Example: if
            // statusCode is missing, idOrder, orderNumber and status are set but partial, type and
            // deliveryDate stay unset.
            order.setIdOrder(jsonObject.getInt("idOrder"));
            order.setOrderNumber(jsonObject.getInt("orderNumber"));
            order.setStatus(jsonObject.getString("status"));
            // Goes through the private string-to-enum mapping instead of storing the raw code.
            order.setStatusCode(jsonObject.getString("statusCode"));
            order.setPartial(jsonObject.getBoolean("partial"));
            order.setType(jsonObject.getString("type"));
            order.setDeliveryDate(jsonObject.getString("deliveryDate"));
        } catch (JSONException e) {
            // The exception is printed and swallowed, so a partly filled Order is returned.
            e.printStackTrace();
        }

        return order;
    }

    public static JSONObject jsonFromOrder(Order order) {
        try {
            // The org.json put with a null value removes the key, so an order with no delivery
            // address produces JSON without deliveryAddress.
            return new JSONObject()
                .put("idOrder", order.getIdOrder())
                .put("status", order.getStatus())
                .put("orderNumber", order.getOrderNumber())
                .put("type", order.getType())
                .put("deliveryDate", order.getDeliveryDate())
                .put("deliveryAddress", order.getDeliveryAddress());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Reached only when one of the puts throws JSONException.
        return null;
    }

    public int getIdOrder() {
        return idOrder;
    }

    public void setIdOrder(int idOrder) { this.idOrder = idOrder; }

    public String getType() {
        return type;
    }

    public void setType(String type) {  this.type = type; }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) { this.status = status; }

    public int getOrderNumber() {  return orderNumber; }

    public void setOrderNumber(int orderNumber) {  this.orderNumber = orderNumber; }

    public String getDeliveryDate() { return deliveryDate; }

    public void setDeliveryDate(String deliveryDate) {  this.deliveryDate = deliveryDate; }

    public String getDeliveryAddress() { return deliveryAddress; }

    public void setDeliveryAddress(String deliveryAddress) { this.deliveryAddress = deliveryAddress; }

    public float getPartialCoverageAmount() {
        return partialCoverageAmount;
    }

    public void setPartialCoverageAmount(float partialCoverageAmount) {
        this.partialCoverageAmount = partialCoverageAmount;
    }

    public OrderStatus getStatusCode() { return statusCode; }

    private void setStatusCode(String statusCode) {
        // No default branch: a code such as "ENTREGADO" becomes DELIVERED, while an unknown code
        // leaves the field as it was.
        switch (statusCode) {
            case "ENTREGADO":
                this.statusCode = OrderStatus.DELIVERED; break;
            case "AUDITORIA":
                this.statusCode = OrderStatus.AUDITING; break;
            case "PARA_COORDINAR":
                this.statusCode = OrderStatus.COORDINABLE; break;
            case "ENTREGA_PARCIAL":
                this.statusCode = OrderStatus.PARTIALLY_DELIVERED; break;
            case "REVISION":
                this.statusCode = OrderStatus.IN_REVISION; break;
            case "COORDINADO":
                this.statusCode = OrderStatus.COORDINATED; break;
        }
    }

    public String getDeliveryNumber() { return deliveryNumber; }

    public void setDeliveryNumber(String deliveryNumber) { this.deliveryNumber = deliveryNumber; }

    public String getDispatchNumber() { return dispatchNumber; }

    public void setDispatchNumber(String dispatchNumber) { this.dispatchNumber = dispatchNumber; }

    public ArrayList<Medication> getDrugs() { return drugs; }

    public void setDrugs(ArrayList<Medication> drugs) { this.drugs = drugs; }

    public void setDeliveries(ArrayList<Delivery> deliveries) { this.deliveries = deliveries; }

    public ArrayList<Delivery> getDeliveries() {
        return deliveries;
    }

    public String getPaymentMethod() { return paymentMethod; }

    public void setPaymentMethod(String paymentMethod) {this.paymentMethod = paymentMethod; }

    /**
     * Returns the same field as getPartial, which is null when partial was never set.
     */
    public Boolean isPartial() { return partial; }

    public Boolean getPartial() {
        return partial;
    }

    public void setPartial(Boolean partial) {
        this.partial = partial;
    }

    /**
     * No method in this class assigns coordinable, so it stays null unless set some other way.
     */
    public Boolean getCoordinable() {
        return coordinable;
    }

    /**
     * The coordinations list has a setter but no getter in this class.
     */
    public void setCoordinations(ArrayList<Coordination> coordinations) {
        this.coordinations = coordinations;
    }

    /**
     * Primitive flag with no setter here, so it defaults to false.
     */
    public boolean isAllowUploads() {
        return allowUploads;
    }

}
