/*
 * Delivery status values; EN_PREPARACION is the only constant declared.
 */
package ar.com.mitedor.frontend_android.entities;

public enum DeliveryStatus {
    EN_PREPARACION
};
