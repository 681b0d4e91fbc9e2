/*
 * Order states that Order's setStatusCode maps its status code strings to.
 */
package ar.com.mitedor.frontend_android.entities;

public enum OrderStatus {
    IN_REVISION,
    AUDITING,
    COORDINABLE,
    COORDINATED,
    PARTIALLY_DELIVERED,
    DELIVERED
}
